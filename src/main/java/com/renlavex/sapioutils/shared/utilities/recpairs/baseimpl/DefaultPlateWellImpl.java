/*
 * Wraps one plate well's data record and its field map, exposing the sample id, control flag,
 * volume, concentration and plate position read from named fields. The field map is the working
 * state: position, volume and sample data are read from it and written into it, and addChild
 * copies it into the backing record. Aliquoting moves volume and sample details from this well's
 * fields into another well's fields without touching any record. The record may be null until
 * addChild or setDataRecord binds one. Rows are kept as a letter and columns one-based, and the
 * column becomes zero-based when a PlatePosition is built.
 */
package com.renlavex.sapioutils.shared.utilities.recpairs.baseimpl;

import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.recpairs.AliquotingException;
import com.renlavex.sapioutils.shared.utilities.recpairs.AlreadyChildException;
import com.renlavex.sapioutils.shared.utilities.recpairs.DataRecordException;
import com.renlavex.sapioutils.shared.utilities.recpairs.IsDataRecord;
import com.renlavex.sapioutils.shared.utilities.recpairs.Plate;
import com.renlavex.sapioutils.shared.utilities.recpairs.PlatePosition;
import com.renlavex.sapioutils.shared.utilities.recpairs.PlateWell;

import java.util.HashMap;
import java.util.Map;

public class DefaultPlateWellImpl implements PlateWell {
    /**
     * May be null, for example on wells created by aliquot; getRecordId and equals allow for that.
     */
    private DataRecord dataRecord;
    private Map<String, Object> fields;
    private static final String KEY_SAMPLE_ID = "SampleId";
    private static final String KEY_SAMPLE_REC_ID = "SampleRecordId";
    private static final String KEY_PLATE_ROW = "RowPosition";
    private static final String KEY_PLATE_COL = "ColPosition";
    private static final String KEY_SAMPLE_VOLUME = "Volume";
    private static final String KEY_SAMPLE_CONCENTRATION = "Concentration";



    /**
     * Keeps the caller's map object itself, so later changes made through either reference are
     * shared.
     */
    public DefaultPlateWellImpl(DataRecord dataRecord, Map<String, Object> fields) {
        if(fields == null) {
            throw new NullPointerException("Fields cannot be null");
        }
        this.dataRecord = dataRecord;
        this.fields = fields;
    }

    @Override
    public DataRecord getDataRecord() {
        return this.dataRecord;
    }

    @Override
    public Map<String, Object> getFields() {
        return this.fields;
    }

    /**
     * A well counts as empty only when it has no non-blank sample id and is not flagged as a
     * control.
     */
    @Override
    public boolean isEmpty() {
        return !isSample() && !isControl();
    }

    @Override
    public Plate getPlate() {
        throw new UnsupportedOperationException("GetPlate() has not been implemented.");
    }

    @Override
    public String getSampleId() {
        return (String) fields.get(KEY_SAMPLE_ID);
    }

    /**
     * Returns 0 when the field is absent; a value stored as another number type fails the Long
     * cast.
     */
    @Override
    public long getSampleRecordId() {
        Long sampleRecordId = (Long) fields.get(KEY_SAMPLE_REC_ID);
        return sampleRecordId == null? 0 :sampleRecordId;
    }

    /**
     * Only a stored Boolean true counts; a missing field or any other value reads as false.
     */
    @Override
    public boolean isControl() {
        return Boolean.TRUE.equals(fields.get("IsControl"));
    }

    @Override
    public boolean isSample() {
        String sampleId = getSampleId();
        return sampleId != null && !sampleId.trim().isEmpty();
    }

    @Override
    public String getDataTypeName() {
        return "Sample";
    }

    /**
     * Prefers the bound record's id and falls back to the RecordId field, returning 0 when neither
     * gives one.
     */
    @Override
    public long getRecordId() {
        Long recId = null;
        if(dataRecord!=null) {
            recId = dataRecord.getRecordId();
        }
        else if(fields != null) {
            recId = (Long)fields.get("RecordId");
        }

        return recId == null? 0L: recId;
    }

    /**
     * Aliquots into a fresh well with no record and an empty map, so the result carries only what
     * aliquotToPair copies.
     */
    @Override
    public PlateWell aliquot(double aliquotVolume) throws AliquotingException {
        PlateWell plateWellImpl = new DefaultPlateWellImpl(null, new HashMap<String, Object>());
        return aliquotToPair(aliquotVolume, plateWellImpl);
    }

    /**
     * A volume of -1 means the whole current volume; other negatives are rejected. For example,
     * with Volume 50, aliquoting 20 sets the target to 20 and the source to 30, while -1 sets the
     * target to 50 and the source to 0. Asking for 60 throws and changes neither map. A missing
     * source Volume counts as 0, so only requests of 0 or -1 succeed then.
     */
    @Override
    public PlateWell aliquotToPair(double aliquotVolume, PlateWell recMapPair) throws AliquotingException {
        if(aliquotVolume < 0 && aliquotVolume!=-1) {
            throw new AliquotingException("Aliquot Volume is negative");
        }
        Map<String, Object> sourceFields = this.getFields();
        Map<String, Object> targetFields = recMapPair.getFields();
        double sourceVolume = 0;
        if(sourceFields.containsKey("Volume")) {
            sourceVolume = (Double)sourceFields.get("Volume");
        }
        // if -1, transfer the volume from the source map pair to the destination map pair
        if(aliquotVolume == -1) {
            aliquotVolume = sourceVolume;
        }

        // Concentration, units and sample identity fields are copied only when present in the
        // source. The target's SampleRecordId is set to this well's own record id, not to the
        // source's SampleRecordId value.
        if(sourceVolume >= aliquotVolume) {
            targetFields.put("Volume", aliquotVolume);
            sourceFields.put("Volume", sourceVolume-aliquotVolume);
            if(sourceFields.containsKey("Concentration")) {
                targetFields.put("Concentration", sourceFields.get("Concentration"));
            }
            if(sourceFields.containsKey("ConcentrationUnits")) {
                targetFields.put("ConcentrationUnits", sourceFields.get("ConcentrationUnits"));
            }

            // populate sample info
            if(sourceFields.containsKey(KEY_SAMPLE_REC_ID)) {
                targetFields.put(KEY_SAMPLE_REC_ID, this.getRecordId());
            }
            if(sourceFields.containsKey("ExemplarSampleType")) {
                targetFields.put("ExemplarSampleType", sourceFields.get("ExemplarSampleType"));
            }
            if(sourceFields.containsKey(KEY_SAMPLE_ID)) {
                targetFields.put(KEY_SAMPLE_ID, this.getSampleId());
            }
            if(sourceFields.containsKey("OtherSampleId")) {
                targetFields.put("OtherSampleId", sourceFields.get("OtherSampleId"));
            }
        } else {
            throw new AliquotingException("One or more Plate Wells do not have enough volume to perform this aliquotting operation");
        }

        return recMapPair;
    }

    /**
     * Unlike DefaultPlateImpl, an existing child record is attached first, then overwritten with
     * the wrapper's fields and reread, so the wrapper's values win. Without a record, a new child
     * of the wrapper's type is created and bound. AlreadyExists maps to AlreadyChildException and
     * anything else to DataRecordException. On a well with no record, the null dereference happens
     * inside the try and also ends as DataRecordException.
     */
    @Override
    public <T extends IsDataRecord & RecMapPair> T addChild(T dataRecord, User user) throws DataRecordException, AlreadyChildException {
        DataRecord childRecord = dataRecord.getDataRecord();
        if(childRecord != null) {
            try {
                this.dataRecord.addChild(dataRecord.getDataRecord(), user);
                dataRecord.getDataRecord().setFields(dataRecord.getFields(), user);
                dataRecord.setFields(dataRecord.getDataRecord().getFields(user));
            } catch (AlreadyExists e) {
                throw new AlreadyChildException(e.getMessage(), e);
            }catch (Exception e) {
                throw new DataRecordException(e.getMessage(), e);
            }
        } else {
            try {
                DataRecord child = this.dataRecord.addChild(dataRecord.getDataTypeName(), user);
                child.setFields(dataRecord.getFields(), user);
                dataRecord.setDataRecord(child);
                dataRecord.setFields(child.getFields(user));
            } catch (AlreadyExists e) {
                throw new AlreadyChildException(e.getMessage(), e);
            }catch (Exception e) {
                throw new DataRecordException(e.getMessage(), e);
            }
        }

        return dataRecord;
    }

    @Override
    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    @Override
    public void setDataRecord(DataRecord dataRecord) {
        this.dataRecord = dataRecord;
    }

    /**
     * Builds a position from the stored row letter and the zero-based column; if either field is
     * missing, NullPointerException is thrown.
     */
    @Override
    public PlatePosition getPlatePosition() {
        short plateCol = getPlateColumn();
        char plateRow = getPlateRow();
        return new PlatePosition(plateRow, plateCol);
    }

    /**
     * Only the first character of the row text is used, so "A" and "AB" both give 'A'.
     */
    private char getPlateRow() {
        String plateRow = (String) fields.get(KEY_PLATE_ROW);
        if(plateRow == null || plateRow.trim().isEmpty()) {
            throw new NullPointerException("No Row position for this Plate Well");
        }
        return plateRow.charAt(0);
    }

    private short getPlateColumn() {
        // Written as a Short by setPlatePosition, as an Integer by Location; any number is read.
        Number plateCol = (Number) fields.get(KEY_PLATE_COL);
        // Stored columns are one-based: 1 becomes column 0, and 0 or below is treated as missing.
        if(plateCol==null || plateCol.shortValue()<1) {
            throw new NullPointerException("No Column position for this Plate Well");
        }
        return (short)(plateCol.shortValue()-1);
    }

    @Override
    public Object get(String key) {
        return fields.get(key);
    }

    /**
     * Stores the row as a one-character string and the column value as the position gives it,
     * which DefaultPlateImpl.setPlateWell passes one-based.
     */
    @Override
    public void setPlatePosition(PlatePosition platePosition) {
        // Row position is in alphabets
        fields.put(KEY_PLATE_ROW,Character.toString(platePosition.getRowCharacter()));
        // column is in integers
        fields.put(KEY_PLATE_COL, platePosition.getColumn());
    }

    @Override
    public void set(String key, Object value) {
        this.fields.put(key, value);
    }

    /**
     * Uses the same -1 convention as aliquotToPair. For example, from 10, reducing by 4 leaves 6,
     * -1 leaves 0, and 12 throws without changing the field.
     */
    public void reduceVolume(double volumeToReduce){
        if(volumeToReduce < 0 && volumeToReduce!=-1) {
            throw new IllegalArgumentException("Volume to reduce is negative");
        }
        double currentVolume = getVolume();
        // if -1, reduce by the whole current volume
        if(volumeToReduce == -1) {
            volumeToReduce = currentVolume;
        }
        if(currentVolume>= volumeToReduce) {
            this.set(KEY_SAMPLE_VOLUME, currentVolume-volumeToReduce);
        } else {
            throw new IllegalArgumentException("Plate Wells do not have enough volume to perform this volume reduction operation");
        }
    }

    public void setVolume(double volume) {
        this.set(KEY_SAMPLE_VOLUME, volume);
    }

    /**
     * There is no sign check, so a negative increment lowers the stored volume.
     */
    public void addVolume(double volumeToIncrement) {
        double currentVolume = this.getVolume();
        this.setVolume(currentVolume+volumeToIncrement);
    }

    /**
     * A missing Volume reads as 0; a value stored as another number type fails the Double cast.
     */
    @Override
    public double getVolume() {
        Double volField = (Double)this.get(KEY_SAMPLE_VOLUME);
        if(volField == null) {
            volField = (double)0;
        }
        return volField;
    }

    /**
     * A missing Concentration reads as 0, and the field must hold a Double.
     */
    @Override
    public double getConcentration() {
        Double concField = (Double)this.get(KEY_SAMPLE_CONCENTRATION);
        if(concField == null) {
            concField = (double)0;
        }
        return concField;
    }

    /**
     * Equal when the other pair is this same object, or when this well has a record that equals
     * the other's record; a well with no record equals only itself.
     */
    @Override
    public boolean equals(RecMapPair pair) {
        return this == pair || (this.getDataRecord() != null && this.getDataRecord().equals(pair.getDataRecord()));
    }
}
