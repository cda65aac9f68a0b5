/*
 * Holds a table of named columns and rows, and keeps three things in step: the column list, a map
 * from field name to column number, and a two-dimensional value array. Columns must be added
 * before setRowCount, because that call sizes each row to the current column count. Rows are then
 * filled either by index or in sequence through a shared nextRow cursor. toJreObjectMap turns the
 * grid into header lists and per-row maps keyed by field name, treating the first two columns as
 * data type name and record id, and adds the previous selection ids and the attached report.
 */
package com.renlavex.sapioutils.shared.utilities.datagrid;

import com.renlavex.api.report.CustomReport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomDataGrid implements Serializable {

	private static final long serialVersionUID = -6874409430446196244L;

	private String description;

	private List<GridColumn> columnList;

	/**
	 * Maps each field name to its column number; addColumn refuses a second column with the same
	 * field name, so each name maps to exactly one column.
	 */
	private Map<String, Integer> columnMap;

	private Object[][] dataGrid;

	/**
	 * Cursor for the setRow overloads that take no row index. It is never reset, not by clearData
	 * and not by setRowCount, so it keeps counting from where earlier fills stopped.
	 */
	private int nextRow = 0;

	private List<Long> previousSelectionRecordIds;

	private CustomReport gridReport;

	public CustomDataGrid() {
		columnList = new ArrayList<GridColumn>();
		columnMap = new HashMap<String, Integer>();
		previousSelectionRecordIds = new ArrayList<Long>();
		// Starts as an empty grid with zero rows until setRowCount allocates storage.
		dataGrid = new Object[0][0];
	}

	public void addColumn(GridColumn reportColumn) {
		String fieldName = reportColumn.getDataFieldName();
		// A column that equals one already present, or whose field name is already mapped, is
		// dropped silently and its column number is left as it was.
		if (!columnList.contains(reportColumn) && !columnMap.containsKey(fieldName)) {
			// The new column's number is the list size before insertion; with three existing
			// columns it gets 3, which matches its list index.
			reportColumn.setColumnNumber(getColumnCount());
			columnList.add(reportColumn);
			columnMap.put(fieldName, reportColumn.getColumnNumber());
		}
	}

	public void removeColumn(GridColumn reportColumn) {
		if (columnList.contains(reportColumn)) {
			// Later columns are renumbered and their columnMap entries updated, so column numbers
			// keep matching list positions.
			int index = columnList.indexOf(reportColumn);
			columnList.remove(index);
			String fieldName = reportColumn.getDataFieldName();
			if (columnMap.containsKey(fieldName))
				columnMap.remove(fieldName);
			for (int i = index; i < columnList.size(); i++) {
				GridColumn column = columnList.get(i);
				column.setColumnNumber(i);
				columnMap.put(column.getDataFieldName(), i);
			}
		}
	}

	public int getColumnCount() {
		return columnList.size();
	}

	public int getRowCount() {
		return dataGrid.length;
	}

	public void setRowCount(int rowCount) {
		// Replaces any existing data with a fresh array of nulls sized rows by current column
		// count. Columns added afterwards have no slot, so setValueAt on them throws
		// ArrayIndexOutOfBoundsException.
		dataGrid = new Object[rowCount][getColumnCount()];
	}

	/**
	 * Leaves dataGrid untouched, so existing rows keep their old width.
	 */
	public void removeAllColumns() {
		columnList.clear();
		columnMap.clear();
	}

	public void clearData() {
		dataGrid = new Object[0][0];
	}

	public void setValueAt(int row, int col, Object value) {
		dataGrid[row][col] = value;
	}

	public void setRow(int row, Object[] valueList) {
		// Stores the given array itself, not a copy, and does not check its length against the
		// column count.
		dataGrid[row] = valueList;
	}

	public void setRow(Object[] valueList) {
		dataGrid[nextRow++] = valueList;
	}

	public void setRow(int row, Map<String, Object> valueMap) {
		// Every key must be a column field name: for an unknown key columnMap returns null, and
		// unboxing it throws NullPointerException.
		for (String key : valueMap.keySet())
			this.setValueAt(row, columnMap.get(key), valueMap.get(key));
	}

	public void setRow(Map<String, Object> valueMap) {
		// Unlike the indexed map overload, this skips keys that have no column; nextRow still
		// advances once per call even if no key matched.
		for (String key : valueMap.keySet())
			if (columnMap.containsKey(key))
				this.setValueAt(nextRow, columnMap.get(key), valueMap.get(key));
		nextRow++;
	}

	public Object[] getRow(int row) {
		return dataGrid[row];
	}

	public Object getValueAt(int row, int col) {
		return dataGrid[row][col];
	}

	public GridColumn getColumn(int columnNumber) {
		return columnList.get(columnNumber);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public List<GridColumn> getColumnList() {
		return columnList;
	}

	/**
	 * Appends through addColumn rather than replacing the list, so existing columns stay and
	 * duplicates are skipped.
	 */
	public void setColumnList(List<GridColumn> columnList) {
		for (GridColumn column : columnList)
			addColumn(column);
	}

	public GridColumn getColumn(String dataFieldName) {
		for (GridColumn gridColumn : columnList) {
			// Linear search that returns the first column with a matching field name, or null;
			// dataFieldName must not be null because equals is called on it.
			if (dataFieldName.equals(gridColumn.getDataFieldName()))
				return gridColumn;
		}
		return null;
	}

	/**
	 * The returned column is new even when addColumn rejected it as a duplicate; in that case it
	 * is not in the grid and has no column number set.
	 */
	public GridColumn addColumn(String dataFieldName) {
		GridColumn gridColumn = new GridColumn();
		gridColumn.setDataFieldName(dataFieldName);
		addColumn(gridColumn);
		return gridColumn;
	}

	/**
	 * Returns every created column, including any that addColumn rejected as duplicates and left
	 * out of the grid.
	 */
	public List<GridColumn> addColumns(String[] dataFieldNameList) {
		List<GridColumn> newColumnList = new ArrayList<GridColumn>();
		for (String dataFieldName : dataFieldNameList) {
			GridColumn gridColumn = new GridColumn();
			gridColumn.setDataFieldName(dataFieldName);
			addColumn(gridColumn);
			newColumnList.add(gridColumn);
		}
		return newColumnList;
	}

	public List<Long> getPreviousSelectionRecordIds() {
		return previousSelectionRecordIds;
	}

	public void setPreviousSelectionRecordIds(List<Long> newVal) {
		previousSelectionRecordIds = newVal;
	}

	public CustomReport getGridReport() {
		return gridReport;
	}

	public void setGridReport(CustomReport gridReport) {
		this.gridReport = gridReport;
	}

	public Map<String,Object> toJreObjectMap() {

		Map<String, Object> clientSideMap = new HashMap<String, Object>();//input to client

		List<String> headersFieldNames = new ArrayList<String>();
		Map<String,String> headersFieldNamesToDisplayNames = new HashMap<String,String>();
		Map<String,Integer> headersFieldNamesToFieldTypes = new HashMap<String,Integer>();

		List<Map<String, Object>> rowData = new ArrayList<Map<String, Object>>();

		int index=0;

		for (GridColumn column : this.getColumnList()) {
			// the first two columns hold the data type name and record id, not displayed fields
			if (index>=2) {
				String dataFieldInternalName=column.getDataFieldName();
				String dataFieldDisplayName=column.getDataFieldDisplayName();
				Integer dataFieldType=column.getDataFieldType();
				headersFieldNames.add(dataFieldInternalName);
				headersFieldNamesToDisplayNames.put(dataFieldInternalName,dataFieldDisplayName);//eg ProjectId (internal name, display name)
				headersFieldNamesToFieldTypes.put(dataFieldInternalName, dataFieldType); //dataFieldType is Integer from DataFieldDefinition
			}
			index++;
		}

		// Each row becomes a map keyed by field name, with columns 0 and 1 stored under
		// "DataTypeName" and "RecordId" whatever their own field names are.
		for(int i = 0;i<this.getRowCount();i++){
			Map<String, Object> row = new HashMap<String,Object>();

			for (int j = 0;j<this.getColumnCount();j++){
				GridColumn currentColumn = this.getColumn(j);
				Object gridValue = this.getValueAt(i,j);

				if (j==0){row.put("DataTypeName",gridValue);}
				else if (j==1) {row.put("RecordId",gridValue);}
				else {row.put(currentColumn.getDataFieldName(),gridValue);}
			}

			rowData.add(row);
		}

		clientSideMap.put("HeadersFieldNames",headersFieldNames);
		clientSideMap.put("HeadersFieldNamesToDisplayNames", headersFieldNamesToDisplayNames);
		clientSideMap.put("HeadersFieldNameToFieldTypes",headersFieldNamesToFieldTypes);
		clientSideMap.put("RowData",rowData);
		clientSideMap.put("PreviouslySelectedRecordIds",this.previousSelectionRecordIds);
		clientSideMap.put("GridReport",this.gridReport);

		return clientSideMap;
	}
}
