package com.renlavex.sapioutils.shared.managers;

import com.renlavex.accessionservice.AccessionService;
import com.renlavex.accessionservice.AccessionServiceDescriptor;
import com.renlavex.accessionservice.operators.definitions.AccessionOperatorGlobal;
import com.renlavex.accessionservice.operators.sapio.AccessionRequestId;

import java.util.List;

/**
 * Static helpers that draw batches of unique string ids from the accession service.
 */
final class DataRecordUtilManagerAccessionService {
	private DataRecordUtilManagerAccessionService() {
		// Nothing to do
	}
	
	/**
	 * Gets N number of unique String-based IDs. This uses the accession service to generate the IDs.
	 * @param numberOfCharacters - Length setting for the generated IDs. (Minimum of 2, maximum of 10.)
	 * @param numberOfIds - The size of the List of IDs to be returned.
	 * @param managerContext
	 * @return A List of ID Strings.
	 * @throws Exception
	 */
	public static List<String> getNextRequestIdList(int numberOfCharacters, int numberOfIds, ManagerContext managerContext) throws Exception {
		// The id length must be between 2 and 10 inclusive; anything else is rejected before the
		// service is called.
		if (numberOfCharacters > 10)
			throw new Exception("numberOfCharacters cannot exceed 10");
		
		if (numberOfCharacters < 2) {
			throw new Exception ("numberOfCharacters cannot be less than 2");
		}
		
		// All callers share this one fixed key, so ids from this method never repeat across calls.
		String mapKey = "SapioNextRequestIdMap";
		AccessionRequestId op = new AccessionRequestId(numberOfCharacters, mapKey);
		AccessionServiceDescriptor desc = new AccessionServiceDescriptor(mapKey, numberOfIds, op.getClass().getName(), op);
		return AccessionService.accessionInBatch(managerContext.getExemplarContext(), desc);
	}
	
	/**
	 * Gets N number of unique String-based IDs. This uses the accession service to generate the IDs.
	 * @param numberOfCharacters - Length setting for the generated IDs. (Minimum of 2, maximum of 10.)
	 * @param numberOfIds - The size of the List of IDs to be returned.
	 * @param mapName - The Key for the map that will be used.
	 * @param managerContext
	 * @return A List of ID Strings.
	 * @throws Exception
	 */
	public static synchronized List<String> getNextIdListByMapName(int numberOfCharacters, int numberOfIds, String mapName,
			ManagerContext managerContext) throws Exception {
		if (numberOfCharacters > 10)
			throw new Exception("numberOfCharacters cannot exceed 10");
		
		if (numberOfCharacters < 2) {
			throw new Exception ("numberOfCharacters cannot be less than 2");
		}
		
		// Ids are unique only within the given map name. Two different names can hand out the same
		// id.
		String mapKey = mapName;
		AccessionOperatorGlobal op = new AccessionRequestId(numberOfCharacters, mapKey);
		AccessionServiceDescriptor desc = new AccessionServiceDescriptor(mapKey, numberOfIds, op.getClass().getName(), op);
		return AccessionService.accessionInBatch(managerContext.getExemplarContext(), desc);
	}
	
}
