/*
 * Models a microtiter plate record as a fixed grid of well objects, sized from a plate-size code
 * in the record's field map. The grid is filled through setPlateWell and read back through
 * getPlateWell or the row-wise and column-wise iterators. Both iterators turn a single running
 * index into a grid position with the two private index helpers and read the shared plateLayout
 * array directly, so wells placed after an iterator is created are still seen by it. addChild
 * keeps a child wrapper and its backing data record in step, creating the record when the wrapper
 * has none.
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

import java.util.Iterator;
import java.util.Map;

public class DefaultPlateImpl implements Plate {
    /**
     * Well counts reported by getNumberOfWells for the two supported layouts.
     */
    private static int PLATE_96_WELL = 96;
    private static int PLATE_384_WELL = 384;
    /**
     * Field holding the plate-size code as a Short: 0 selects an 8 by 12 grid, 1 selects 16 by 24.
     */
    private static String KEY_PLATE_SIZE = "PlateWellCnt";
    /**
     * Grid indexed [row][column], both zero-based; unset cells stay null, so the iterators and
     * getPlateWell can return null.
     */
    private PlateWell[][] plateLayout;
    private DataRecord dataRecord;
    private Map<String, Object> fields;
    private int plateSize;
    private int numRows;
    private int numCols;


    /**
     * The size code is cast to Short, so a field stored as another number type fails with
     * ClassCastException; the record itself may be null, since only the field map is checked.
     */
    public DefaultPlateImpl(DataRecord dataRecord, Map<String, Object> fields) {
        if(fields == null) {
            throw new NullPointerException("Fields are null for this Plate");
        }

        Short plateSize = (Short)fields.get(KEY_PLATE_SIZE);
        if(plateSize == null) {
            throw new NullPointerException("Plate size is null");
        }

        // For example code 1 gives 384 wells in a 16 by 24 grid; any other code throws before any
        // instance state is set.
        switch(plateSize) {
            case 0:
                this.plateSize = PLATE_96_WELL;
                numRows = 8;
                numCols = 12;
                break;
            case 1:
                this.plateSize = PLATE_384_WELL;
                numRows = 16;
                numCols = 24;
                break;
            default:
                throw new IllegalArgumentException("Plate size is unsupported");
        }

        this.dataRecord = dataRecord;
        this.fields = fields;
        plateLayout = new PlateWell[numRows][numCols];
        // initialize all with nulls
        for(int row= 0;row<numRows;row++)
            for(int col=0;col<numCols;col++)
                plateLayout[row][col] = null;
    }

    @Override
    public String getDataTypeName() {
        return "Plate";
    }

    /**
     * Reads the id from the field map rather than the record, returning 0 when the field is
     * absent.
     */
    @Override
    public long getRecordId() {
        Long recId = (Long)fields.get("RecordId");
        return recId == null? 0: recId;
    }

    /**
     * When the child wrapper already has a record, its fields are first refreshed from that record
     * and the record is then attached under this plate's record. Otherwise a new child record of
     * the wrapper's type is created, given the wrapper's fields and bound to the wrapper, and the
     * wrapper's fields are reloaded from it. AlreadyExists becomes AlreadyChildException and any
     * other failure becomes DataRecordException.
     */
    @Override
    public <T extends IsDataRecord & RecMapPair> T addChild(T dataRecord, User user) throws DataRecordException, AlreadyChildException {
        DataRecord childRecord = dataRecord.getDataRecord();
        if(childRecord != null) {
            try {
                dataRecord.setFields(dataRecord.getDataRecord().getFields(user));
                this.dataRecord.addChild(dataRecord.getDataRecord(), user);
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
    public Plate aliquot(double aliquotVolume) throws AliquotingException {
        return null;
    }

    @Override
    public Plate aliquotToPair(double aliquotVolume, Plate recMapPair) throws AliquotingException {
        return null;
    }

    @Override
    public DataRecord getDataRecord() {
        return this.dataRecord;
    }

    @Override
    public Map<String, Object> getFields() {
        return this.fields;
    }

    @Override
    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    @Override
    public void setDataRecord(DataRecord dataRecord) {
        this.dataRecord = dataRecord;
    }

    @Override
    public Object get(String key) {
        return fields.get(key);
    }

    @Override
    public Iterator<PlateWell> iterator() {
        return iterateRows();
    }

    @Override
    public Iterator<PlateWell> iterateColumns() {
        return new ColIterator();
    }

    @Override
    public Iterator<PlateWell> iterateRows() {
        return new RowIterator();
    }

    /**
     * The position is used zero-based with no range check, so an out-of-grid position throws
     * ArrayIndexOutOfBoundsException. The well is then given its position with the column raised
     * by one, because the well stores columns one-based and DefaultPlateWellImpl subtracts one
     * when reading them back.
     */
    @Override
    public void setPlateWell(PlatePosition platePosition, PlateWell plateWell) {
        int row = platePosition.getRow();
        short column = platePosition.getColumn();
        plateLayout[row][column] = plateWell;
        plateWell.setPlatePosition(new PlatePosition(row, (short)(column+1)));
    }

    /**
     * Walks across each row before moving down; hasNext tests the position of the next index,
     * which leaves the grid once the index reaches rows times columns.
     */
    private class RowIterator implements Iterator<PlateWell> {
        private int index = 0;

        @Override
        public boolean hasNext() {
            PlatePosition position = getRowWisePositionForIndex(index);
            return position.getRow()<numRows && position.getColumn()<numCols;
        }

        @Override
        public PlateWell next() {
            PlatePosition position = getRowWisePositionForIndex(index++);
            return plateLayout[position.getRow()][position.getColumn()];
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Cannot remove plate wells");
        }
    }

    /**
     * Walks down each column before moving right, with the same end test as RowIterator.
     */
    private class ColIterator implements Iterator<PlateWell> {
        private int index = 0;

        @Override
        public boolean hasNext() {
            PlatePosition position = getColWisePositionForIndex(index);
            return position.getRow()<numRows && position.getColumn()<numCols;
        }

        @Override
        public PlateWell next() {
            PlatePosition position = getColWisePositionForIndex(index++);
            return plateLayout[position.getRow()][position.getColumn()];
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Cannot remove plate wells");
        }
    }

    /**
     * Column-major mapping: in a 96-well plate, index 13 gives row 13%8=5 and column 13/8=1, and
     * index 96 gives column 12, which ends iteration.
     */
    private PlatePosition getColWisePositionForIndex(int index) {
        // switch to column major
        int row = index%numRows;
        short col = (short)(index/numRows);
        return new PlatePosition(row, col);
    }

    /**
     * Row-major mapping: in a 96-well plate, index 13 gives row 13/12=1 and column 13%12=1, and
     * index 96 gives row 8, which ends iteration.
     */
    private PlatePosition getRowWisePositionForIndex(int index) {
        // switch to row major traversal
        int row = index/numCols;
        short col = (short)(index%numCols);
        return new PlatePosition(row, col);
    }

    @Override
    public int getNumberOfWells() {
        return plateSize;
    }

    @Override
    public int getNumberOfRows() {
        return this.numRows;
    }

    @Override
    public int getNumberOfColumns() {
        return this.numCols;
    }

    @Override
    public void set(String key, Object value) {
        this.fields.put(key, value);
    }

    /**
     * Unlike setPlateWell, this checks both zero-based coordinates and throws
     * IllegalArgumentException when either lies outside the grid.
     */
    @Override
    public PlateWell getPlateWell(PlatePosition platePosition) {
        int row = platePosition.getRow();
        short col = platePosition.getColumn();
        if(row <0 || row>=numRows) {
            throw new IllegalArgumentException("Row value is out of range");
        }
        if(col <0 || col>=numCols) {
            throw new IllegalArgumentException("Column value is out of range");
        }
        return plateLayout[row][col];
    }

    /**
     * Compares backing records only, so a plate whose record is null throws NullPointerException
     * here.
     */
    @Override
    public boolean equals(RecMapPair pair) {
        return this.getDataRecord().equals(pair.getDataRecord());
    }
}
