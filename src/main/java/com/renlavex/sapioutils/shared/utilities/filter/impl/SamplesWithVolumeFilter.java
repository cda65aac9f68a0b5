/*
 * Removes pairs whose Volume field is a nonzero Double, keeping those whose volume is null or
 * zero.
 */
package com.renlavex.sapioutils.shared.utilities.filter.impl;

import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.filter.Filter;

import java.util.Map;

public class SamplesWithVolumeFilter extends Filter<RecMapPair> {

   @Override
   public boolean shouldRemove(RecMapPair object) {
      return hasVolume(object);
   }
   
   private boolean hasVolume(RecMapPair object) {
      boolean hasVolume = true;
      Map<String,Object> fieldMap = object.getFields();
      Double volume = (Double) fieldMap.get("Volume");
      // Any nonzero value counts as volume, so -1.5 is removed while 0.0 and -0.0 are kept.
      if (volume == null || volume.doubleValue() == 0) {
         hasVolume = false;
      }
      return hasVolume;
   }
}
