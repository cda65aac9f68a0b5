/*
 * Base for reprocessing tables. It holds the sample-to-process and process-to-return-point
 * multimaps plus an index of processes by record id, and it turns a collection of return points
 * into unique display names. generateReturnPointOptions loads the sample each return point refers
 * to in a single query and throws a WorkflowException if any sample is missing. It then drops
 * return points whose sample lacks enough material and names the remaining ones in record id
 * order. ReturnPointIdentifiers gives value equality over the four fields that make up those
 * names, so subclasses can group return points that would display the same way.
 */
package com.renlavex.sapioutils.shared.utilities.managers.tracker.reprocessing.display;

import com.google.common.collect.Multimap;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.NumberUtil;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.comparator.RecMapPairComparator;
import com.renlavex.sapioutils.shared.utilities.dataentry.DataEntryTableDisplay;
import com.renlavex.sapioutils.shared.utilities.recpairs.RecMapPairManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

public abstract class ReprocessingTableDisplayBase<SP extends RecMapPair, AP extends RecMapPair, RP extends RecMapPair> extends DataEntryTableDisplay {

	// PROTECTED
	
	// Protected Data Structures involved in gathering Return Point information
	protected final Multimap<SP, AP> assignedProcsBySample;
	/**
	 * Built once in the constructor from the multimap's values. Subclasses look up the record ids
	 * parsed from submitted rows here.
	 */
	protected final Map<Long, AP> assignedProcsByRecId;
	protected final Multimap<AP, RP> returnPointsByAssignedProc;
	
	public ReprocessingTableDisplayBase(Multimap<SP, AP> assignedProcsBySample, Multimap<AP, RP> returnPointsByAssignedProc, ManagerContext managerContext) {
		super(managerContext);
		this.assignedProcsBySample = assignedProcsBySample;
		this.returnPointsByAssignedProc = returnPointsByAssignedProc;
		
		this.assignedProcsByRecId = RecMapPairManager.mapByRecordId(assignedProcsBySample.values());
	}
	
	/**
	 * Example: "S1", "DNA", "Extraction", "2" gives "S1 - DNA(Extraction: 2)". A blank type and a
	 * blank attach point are left out, which gives "S1(Extraction)". The workflow part is always
	 * appended, even when it is blank.
	 */
	protected static String getReturnPointName(String sampleId, String sampleType, String nextWorkflow, String attachPointId) {
		
		String returnPointName = sampleId;
		if (!StringUtils.isBlank(sampleType)) {
			returnPointName += " - " + sampleType;
		}
		returnPointName += "(" + nextWorkflow;
		if (!StringUtils.isBlank(attachPointId)) {
			returnPointName += ": " + attachPointId;
		}
		returnPointName += ")";
		
		return returnPointName;
	}
	
	public abstract Map<AP, RP> getSelectedReturnPointsByAssignedProccess();
	
	/**
	 * Generate unique names for every return point and map it to the return point itself
	 * @throws Throwable
	 */
	protected static <RP extends RecMapPair> Map<String, RP> generateReturnPointOptions(Collection<RP> returnPoints, ManagerContext managerContext) throws Throwable {
		// Passes the ExemplarContext from the manager context, so the call resolves to the
		// overload below.
		return ReprocessingTableDisplayBase.generateReturnPointOptions(returnPoints, managerContext.getExemplarContext());
	}
	
	protected static <RP extends RecMapPair> Map<String, RP> generateReturnPointOptions(Collection<RP> returnPoints, ExemplarContext managerContext) throws Throwable {
		// Get the samples attached to the return points and filter out the invalid return points
		Map<RP, DataRecordMapPair> returnPointSamples = getSamplesForReturnPoints(returnPoints, managerContext);
		// Removes invalid entries from the map in place, so only its remaining keys become
		// options.
		filterValidReturnPoints(returnPointSamples);
		
		List<RP> sortedFilteredReturnPoints = new ArrayList<>(returnPointSamples.keySet());
		// Sorting by RecordId makes the space suffixes below deterministic: the lowest id keeps
		// the bare name.
		Collections.sort(sortedFilteredReturnPoints, new RecMapPairComparator("RecordId"));
		// Map each return point by name so that return points with the same options can be differentiated in choice selection
		Map<String, RP> mappedReturnPoints = new HashMap<>();
		for (RP returnPoint : sortedFilteredReturnPoints) {
			
			String returnPointName = getReturnPointName((String) returnPoint.get("SampleId"), (String) returnPoint.get("ExemplarSampleType"), (String) returnPoint.get("NextWorkflow"), (String) returnPoint.get("AttachPointId"));
			
			// Append until it's a unique entry in the map
			while (mappedReturnPoints.containsKey(returnPointName)) {
				returnPointName += " ";
			}
			
			mappedReturnPoints.put(returnPointName, returnPoint);
		}
		
		return mappedReturnPoints;
	}
	
	// Map return points to the samples they are associated with
	private static <RP extends RecMapPair> Map<RP, DataRecordMapPair> getSamplesForReturnPoints(Collection<RP> returnPoints, ExemplarContext managerContext) throws RemoteException, NotFound, IoError, ServerException, WorkflowException {
		DataRecordManager dataRecordManager = managerContext.getDataRecordManager();
		User user = managerContext.getUser();
		
		Map<RP, DataRecordMapPair> mappedSamples = new HashMap<>();
		// Null SampleRecordId values are removed only from the query list. The loop below still
		// visits every return point.
		List<Object> sampleRecordIds = ListUtils.removeNullValues(RecMapPairManager.getValueList(returnPoints, "SampleRecordId"));
		
		// Load all samples into memory at once and map them to return point records
		List<DataRecord> sampleRecords = dataRecordManager.queryDataRecords("Sample", "RecordId", sampleRecordIds, user);
		// Each return point's raw SampleRecordId field value is looked up in this map, so it
		// matches only when that value equals the key used here.
		Map<Long, DataRecordMapPair> recordIdSamples = DataRecordMapPair.toMapFieldAndPair("RecordId", sampleRecords, managerContext);
		
		// Map all samples onto the original return points, keys will be identical
		// Also check if any of the listed sampleRecordIds were invalid / do not exist
		List<String> errors = new ArrayList<>();
		// Every return point without a matching sample is collected before anything is thrown, so
		// one exception lists all of them.
		for (RP returnPoint : returnPoints) {
			DataRecordMapPair returnPointSample = recordIdSamples.get(returnPoint.get("SampleRecordId"));
			if (returnPointSample != null) {
				mappedSamples.put(returnPoint, returnPointSample);
				continue;
			}
			
			StringBuilder errorMessage = new StringBuilder("");
			// Sample Record is invalid
			errorMessage.append("ReturnPoint: ");
			errorMessage.append(returnPoint.get("DataRecordName"));
			errorMessage.append(" RecordId: ");
			errorMessage.append(returnPoint.getDataRecord().getRecordId());
			errorMessage.append(" contains a invalid sample: ");
			errorMessage.append(returnPoint.get("SampleRecordId"));
			errors.add(errorMessage.toString());
		}
		
		
		if (!errors.isEmpty()) {
			// One line per return point that has no matching sample, joined with newlines.
			throw new WorkflowException(StringUtils.join(errors, '\n') + " don't have Sample RecordIds associated with them, Remove these return Points");
		}
		
		
		return mappedSamples;
	}
	
	private static <RP extends RecMapPair, SP extends RecMapPair> void filterValidReturnPoints(Map<RP, SP> returnPointSamples) throws WorkflowException {
		// Declared outside the loop and reassigned for each entry.
		Double futureVolume;
		Double futureConcentration;
		Double futureMass;
		
		// An explicit iterator is used so entries can be removed during the loop through
		// Iterator.remove.
		Iterator<Entry<RP, SP>> returnPointSampleItr = returnPointSamples.entrySet().iterator();
		while (returnPointSampleItr.hasNext()) {
			Entry<RP, SP> assignedProcReturnPointEntry = returnPointSampleItr.next();
			RP returnPoint = assignedProcReturnPointEntry.getKey();
			SP returnPointSample = assignedProcReturnPointEntry.getValue();
			
			// Validate that the mapped sample record id actually correlates with the return point that expects to have this sample tied to it.
			if (!Long.valueOf(returnPointSample.getDataRecord().getRecordId()).equals(returnPoint.get("SampleRecordId"))) {
				throw new WorkflowException("ReturnPoint SampleRecordId (" + returnPoint.get("SampleRecordId") + ") "
						+ " doesn't equal given Sample RecordId (" + returnPointSample.getDataRecord().getRecordId() + ")");
			}
			
			// Filter out the return points that are sub-optimal or just bad
			futureVolume = (Double) returnPointSample.get("Volume");
			futureConcentration = (Double) returnPointSample.get("Concentration");
			futureMass = (Double) returnPoint.get("RequiredTotalMass");
			
			boolean valid = false;
			// If mass, concentration, or volume is not set, just check if volume is there
			if (futureMass == null || futureConcentration == null || futureVolume == null) {
				if (futureVolume == null || futureVolume > NumberUtil.EPSILON) {
					valid = true;
				}
			}
			// Otherwise, check that the volume and concentration together satisfy the required mass
			else {
				if (futureVolume * futureConcentration >= futureMass) {
					valid = true;
				}
			}
			
			if (!valid) {
				returnPointSampleItr.remove();
			}
		} 
	}
	
	
	// INNER CLASSES
	
	protected static class ReturnPointIdentifiers {
		/**
		 * The same four fields that getReturnPointName uses. Two instances are equal when all four
		 * match, with null matching only null.
		 */
		private final String attachPointId, nextWorkflow, sampleId, sampleType;
		
		public ReturnPointIdentifiers(RecMapPair returnPoint) {
			attachPointId = (String) returnPoint.get("AttachPointId");
			nextWorkflow = (String) returnPoint.get("NextWorkflow");
			sampleId = (String) returnPoint.get("SampleId");
			sampleType = (String) returnPoint.get("ExemplarSampleType");
		}
		
		/**
		 * Combines the same four fields that equals compares, so equal instances hash alike in
		 * HashSets and in set-valued multimap keys.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((attachPointId == null) ? 0 : attachPointId.hashCode());
			result = prime * result + ((nextWorkflow == null) ? 0 : nextWorkflow.hashCode());
			result = prime * result + ((sampleId == null) ? 0 : sampleId.hashCode());
			result = prime * result + ((sampleType == null) ? 0 : sampleType.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ReturnPointIdentifiers other = (ReturnPointIdentifiers) obj;
			if (attachPointId == null) {
				if (other.attachPointId != null)
					return false;
			} else if (!attachPointId.equals(other.attachPointId))
				return false;
			if (nextWorkflow == null) {
				if (other.nextWorkflow != null)
					return false;
			} else if (!nextWorkflow.equals(other.nextWorkflow))
				return false;
			if (sampleId == null) {
				if (other.sampleId != null)
					return false;
			} else if (!sampleId.equals(other.sampleId))
				return false;
			if (sampleType == null) {
				if (other.sampleType != null)
					return false;
			} else if (!sampleType.equals(other.sampleType))
				return false;
			return true;
		}

		public String getAttachPointId() {
			return attachPointId;
		}

		public String getNextWorkflow() {
			return nextWorkflow;
		}

		public String getSampleId() {
			return sampleId;
		}

		public String getSampleType() {
			return sampleType;
		}
	}
	
	
}
