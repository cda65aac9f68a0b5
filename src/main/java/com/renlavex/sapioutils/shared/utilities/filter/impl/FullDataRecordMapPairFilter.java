/*
 * Removes record/field-map pairs that carry no usable sample identifier, reading SampleId and
 * SampleRecordId from the pair's field map.
 */
package com.renlavex.sapioutils.shared.utilities.filter.impl;

import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.filter.Filter;

import java.util.Map;

public class FullDataRecordMapPairFilter extends Filter <DataRecordMapPair> {
   private static final String KEY_SAMPLE_ID = "SampleId";
   private static final String KEY_SAMPLE_REC_ID = "SampleRecordId";

   @Override
   public boolean shouldRemove(DataRecordMapPair object) {
      return !isFull(object);
   }
   
   private boolean isFull(DataRecordMapPair pair) {
      boolean isFull = true;
      Map<String, Object> pairFields = pair.getFields();
      // A value of another type under either key throws ClassCastException here.
      String sampleId = (String) pairFields.get(KEY_SAMPLE_ID);
      Long sampleRecordId = (Long) pairFields.get(KEY_SAMPLE_REC_ID);
      
      // Zero or negative record ids count as absent, as do blank or whitespace-only SampleId
      // strings.
      boolean sampleRecIdEmpty = sampleRecordId == null || sampleRecordId <= 0;
      boolean sampleIdIsEmpty = sampleId == null || sampleId.trim().isEmpty();
      
      // A pair is kept if either identifier is usable; for example, SampleId "  " with
      // SampleRecordId 12 is kept, while null with 0 is removed.
      if (sampleRecIdEmpty && sampleIdIsEmpty) {
         isFull = false;
      }
      
      return isFull;
   }

}
