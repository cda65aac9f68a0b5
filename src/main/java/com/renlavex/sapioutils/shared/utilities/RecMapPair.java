package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datarecord.DataRecord;

import java.util.Map;

/**
 * This interface represents a pair of a DataRecord (obtained from Sapio), and its corresponding fields
 */
public interface RecMapPair {

        public DataRecord getDataRecord();
        public Map<String,Object> getFields();
        public void setFields( Map<String,Object> newFields ) ;
        public void setDataRecord( DataRecord dataRecord);
        public Object get(String key);
        public void set(String key, Object value);
        /**
         * This overload takes a RecMapPair and does not override Object.equals, so hash-based
         * collections do not use it.
         */
        public boolean equals(RecMapPair recMapPair);


}
