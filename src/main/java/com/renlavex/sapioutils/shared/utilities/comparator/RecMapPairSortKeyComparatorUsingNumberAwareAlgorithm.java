/*
 * Orders record/field-map pairs by the sort key fields of one data type. The constructor looks up
 * that type's field definitions once and keeps the names flagged as sort keys, in definition
 * order. Each comparison then reads those fields from both pairs' maps and compares their string
 * forms with the alpha-integer comparator. The first field that differs decides the order.
 */
package com.renlavex.sapioutils.shared.utilities.comparator;

import com.google.common.collect.ComparisonChain;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RecMapPairSortKeyComparatorUsingNumberAwareAlgorithm extends ManagerBase implements Comparator<RecMapPair>{
	
	/**
	 * Filled only by setFieldSortOrder and read on every comparison; each call appends, so calling
	 * it again would list the same fields twice.
	 */
	private List<String> fieldSortOrder = new ArrayList<>();
	
	public RecMapPairSortKeyComparatorUsingNumberAwareAlgorithm(String dataTypeName, ManagerContext managerContext) 
			throws RemoteException, ServerException {
		// The manager context is set before the sort keys are loaded, since setFieldSortOrder
		// reads the inherited dataMgmtServer and user.
		this.setManagerContext(managerContext);
		setFieldSortOrder(dataTypeName);
	}
	
	/**
	 * Collects the names of the data type's sort key fields, in definition order.
	 */
	protected void setFieldSortOrder(String dataTypeName) 
			throws RemoteException, ServerException{
		DataFieldDefinitionManager dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user);
		DataFieldDefinitions dataFieldDefs = dataFieldDefManager.getDataFieldDefinitions(dataTypeName);
		
		for (DataFieldDefinition dataFieldDef : dataFieldDefs.getDataFieldDefinitionList()) {
			if (dataFieldDef.sortKey) {
				fieldSortOrder.add(dataFieldDef.dataFieldName);
			}
		}
	}

	/**
	 * This compare delegates to {@link #compareUsingNumberAwareAlgorithm(Map, Map)}
	 */
	@Override
	public int compare(RecMapPair pair1, RecMapPair pair2){
		return compareUsingNumberAwareAlgorithm(pair1.getFields(), pair2.getFields());
	}
	
	/**
	 * Compares the sort key fields in order, using the string form of each value and the
	 * alpha-integer comparator, so numeric values are compared as strings.
	 */
	public int compareUsingNumberAwareAlgorithm(Map<String, Object> fields1, Map<String, Object> fields2){
		ComparisonChain chain = ComparisonChain.start();
		for (String fieldName : fieldSortOrder){
			// A missing key or a null value becomes the text "null", so it is compared like any
			// other string.
			String value1 = String.valueOf(fields1.get(fieldName));
			String value2 = String.valueOf(fields2.get(fieldName));
			// Later fields only matter when every earlier one ties; with no sort key fields the
			// result is 0.
			chain = chain.compare(value1, value2 , AlphaIntegerStringComparator.ALPHA_INTEGER);
		}
		return chain.result();
	}
}
