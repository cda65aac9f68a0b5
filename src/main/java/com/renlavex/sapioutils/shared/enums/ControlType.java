/*
 * Generates identifiers for control samples and builds the field values that mark a record as a
 * control. createControlId joins the type's prefix, optional text and a number from
 * getNextControlNumber. That number comes from a counter kept in server preferences, which is read
 * and advanced on each call. The id is retried until no Sample record already has that SampleId.
 * The createControlMap overloads put that id and control flags only into fields the target data
 * type defines, and createControl adds a new Sample record and applies such a map to it.
 */
package com.renlavex.sapioutils.shared.enums;

import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.system.SystemManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public enum ControlType
{
	NONE(""), 
	POSITIVE_CONTROL("Pos"), 
	NEGATIVE_CONTROL("Neg"), 
	EXTRACTION_CONTROL("EC"), 
	OTHER("CTRL");
	
	/**
	 * Leading part of generated SampleIds; NONE's empty prefix makes the id start directly with
	 * the additional text or number.
	 */
	public final String prefix;

	private ControlType(String prefix)
	{
		this.prefix = prefix;
	}

	public static String getPrefixForControl(final ControlType controlType)
	{
		return controlType.prefix;
	}

	/**
	 * Synchronized on the enum class so two callers in the same process cannot read the same
	 * stored counter and return equal numbers.
	 */
	public static synchronized int getNextControlNumber(final ManagerContext managerContext) throws RemoteException, ServerException
	{
		User user = managerContext.getUser();
		DataMgmtServer dataMgmtServer = managerContext.getDataMgmtServer();

		Map<String, String> preferences = new HashMap<String, String>();
		int controlNumber = 0;
		try
		{
			SystemManager systemManager = dataMgmtServer.getSystemManager(user);
			preferences = systemManager.getPreferences(2, "0");
			String controlNumberString = preferences.get("ControlSampleIdSequenceNumber");
			// A missing counter, like an unparseable one caught below, starts from 1000, so the
			// first number handed out is 1001. A stored "1005" yields 1006, which is also written
			// back as the new stored value.
			if (controlNumberString == null)
			{
				controlNumber = 1000;
			} else
			{
				controlNumber = Integer.parseInt(controlNumberString);
			}
		} catch (NumberFormatException e)
		{
			controlNumber = 1000;
		}
		controlNumber++;
		preferences.put("ControlSampleIdSequenceNumber", controlNumber + "");

		//set the next available control number back in the database
		dataMgmtServer.getSystemManager(user).setPreferences(2, "0", preferences);

		return controlNumber;
	}

	public static DataRecord createControl(final ControlType controlType, final String dataTypeName,
			final String additionalNamingText, final ManagerContext managerContext) throws RemoteException, IoError,
			NotFound, AlreadyExists, InvalidValue, ServerException
	{
		final User user = managerContext.getUser();
		final String type = "Sample";
		// The new record is always of type Sample, while the field map below is built from the
		// definitions of dataTypeName, so only fields that type defines are set.
		final DataRecord control = managerContext.getDataRecordManager().addDataRecord(type, user);

		final Map<String, Object> controlMap = createControlMap(controlType, dataTypeName, additionalNamingText,
				managerContext);
		control.setFields(controlMap, user);
		return control;
	}

	public static Map<String, Object> createControlMap(final ControlType controlType, final String sampleType,
			final String additionalNamingText, final ManagerContext managerContext) throws RemoteException,
			ServerException, NotFound, IoError
	{
		final DataFieldDefinitionManager defManager = managerContext.getDataMgmtServer().getDataFieldDefManager(
				managerContext.getUser());
		final DataFieldDefinitions defs = defManager.getDataFieldDefinitions(sampleType);

		final Map<String, Object> fields = new HashMap<>();
		// Returns null when the type has no field definitions. Otherwise only fields present in
		// the definitions are set, so a type without SampleId gets no id and consumes no control
		// number.
		if (defs == null)
		{
			return null;
		}

		final List<String> fieldNames = defs.getDataFieldNameList();

		if (fieldNames.contains("IsControl"))
			fields.put("IsControl", true);

		if (fieldNames.contains("SampleId"))
			fields.put("SampleId", createControlId(controlType, additionalNamingText, managerContext));

		// OtherSampleId mirrors the id only when SampleId was set just above.
		if (fieldNames.contains("OtherSampleId") && fields.containsKey("SampleId"))
			fields.put("OtherSampleId", fields.get("SampleId"));

		if (fieldNames.contains("IsPooled"))
			fields.put("IsPooled", false);

		return fields;
	}

	/**
	 * 
	 * @param controlType
	 * @param sampleType
	 * @param additionalNamingText - if no text is to be added then pass in ""
	 * @param managerContext
	 * @param volume
	 * @param concentration
	 * @return the control field map, or null if the data type has no field definitions
	 * @throws RemoteException
	 * @throws ServerException
	 * @throws NotFound
	 * @throws IoError
	 */
	public static Map<String, Object> createControlMap(final ControlType controlType, final String sampleType,
			final String additionalNamingText, final ManagerContext managerContext, final Double volume, final Double concentration)
			throws RemoteException, ServerException, NotFound, IoError
	{
		DataFieldDefinitionManager defManager = managerContext.getDataMgmtServer().getDataFieldDefManager(
				managerContext.getUser());
		DataFieldDefinitions defs = defManager.getDataFieldDefinitions(sampleType);
		Map<String, Object> fields = new HashMap<String, Object>();
		if (defs == null)
		{
			return null;
		}
		List<String> fieldNames = defs.getDataFieldNameList();

		if (fieldNames.contains("IsControl"))
			fields.put("IsControl", true);

		if (fieldNames.contains("SampleId"))
			fields.put("SampleId", createControlId(controlType, additionalNamingText, managerContext));

		if (fieldNames.contains("OtherSampleId") && fields.containsKey("SampleId"))
			fields.put("OtherSampleId", fields.get("SampleId"));

		// preset others
		if (fieldNames.contains("Volume"))
			fields.put("Volume", volume);
		// Volume and ControlVolumeUsed both get the given volume. A null volume or concentration
		// is stored as null for fields the type defines.
		if (fieldNames.contains("ControlVolumeUsed"))
			fields.put("ControlVolumeUsed", volume);
		if (fieldNames.contains("Concentration"))
			fields.put("Concentration", concentration);
		if (fieldNames.contains("IsPooled"))
			fields.put("IsPooled", false);
		return fields;
	}

	public static String createControlId(final ControlType type, final ManagerContext managerContext)
			throws RemoteException, ServerException, NotFound, IoError
	{
		return createControlId(type, null, managerContext);
	}

	/**
	 * Ensures SampleId is unique
	 * 
	 * @param type
	 * @param additionalText
	 * @param managerContext
	 * @return
	 * @throws RemoteException
	 * @throws ServerException
	 * @throws NotFound
	 * @throws IoError
	 */
	public static String createControlId(final ControlType type, final String additionalText,
			final ManagerContext managerContext) throws RemoteException, ServerException, NotFound, IoError
	{
		StringBuilder whereClause = null;
		String sampleId = "";
		User user = managerContext.getUser();
		List<DataRecord> alreadyNamed;
		do
		{
			// Each pass rebuilds the id and its where clause from scratch, so text from a rejected
			// attempt is not carried over.
			whereClause = new StringBuilder("SAMPLE.SampleId = '").append(type.prefix);
			sampleId = "";
			sampleId += type.prefix;
			if (StringUtils.isBlank(additionalText) == false)
			{
				// quotes are doubled so the text stays inside the SQL literal
				whereClause.append(sampleId.isEmpty() ? "" : "-").append(additionalText.replace("'", "''"));
				if (sampleId.equals("") == false)
				{
					sampleId += "-";
				}
				sampleId += additionalText;
			}
			// Each attempt takes a new number from the shared counter, so a clash skips numbers.
			// With prefix Pos and text Plate1, one attempt may build Pos-Plate1-1001; if a Sample
			// already has it, the next builds Pos-Plate1-1002.
			int nextControlNumber = getNextControlNumber(managerContext);
			// The hyphen goes in only when something precedes the number, so NONE with blank text
			// gives just the number, such as 1001.
			whereClause.append(sampleId.isEmpty() ? "" : "-").append(nextControlNumber);
			if (sampleId.equals("") == false)
			{
				sampleId += "-";
			}
			sampleId += nextControlNumber;

			DataRecordManager drm = managerContext.getDataRecordManager();
			whereClause.append('\'');
			// Any Sample whose SampleId equals the built id forces another pass; an empty result
			// ends the loop and the id is returned.
			alreadyNamed = drm.queryDataRecords("Sample", whereClause.toString(), user);
		} while (alreadyNamed.isEmpty() == false);
		return sampleId;
	}
}
