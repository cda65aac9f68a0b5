package com.renlavex.sapioutils.shared.managers;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.report.ReportColumn;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.servermanager.PickListConfig;
import com.renlavex.api.system.SystemManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.report.CustomReportUtils;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.shared.utilities.reportiterable.CustomReportException;

import java.rmi.RemoteException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class just contains common routines for setting sample IDs and mapping fields on
 * aliquots when the aliquots are created in different ways (through the GUI or programmatically).
 *
 * Requires ExemplarConfig settings. See ExemplarConfig API for details.
 *
 * WARNING: This manager is not thread-safe. Consider using per-user instances.
 */

public class AliquotHelper extends ManagerBase {

    private String delimiter;

    //Just keeping reusable instances around
    private DataRecordUtilManager drum = null;
    private SampleUtilManager sum = null;
    private CustomReportManager crm = null;
    private SystemManager systemManager = null;

    // Fields that are never copied from a source record to its aliquot.
    public static final String[] BLACKLIST = { "SampleId", "DataRecordName", "RecordId", "CreatedBy", "DateCreated",
            "ExemplarSampleStatus"

    };

    // Addition to blacklist applying only to Sample aliquots.  Aliquots don't inherit the storage location.
    public static final String[] SAMPLES_BLACKLIST = getSamplesBlacklist();

    private static String[] getSamplesBlacklist() {
        List<String> blacklist = new ArrayList<>(Arrays.asList(BLACKLIST));
        blacklist.add("StorageLocationBarcode");
        blacklist.add("StorageUnitPath");
        blacklist.add("RowPosition");
        blacklist.add("ColPosition");
        return blacklist.toArray(new String[blacklist.size()]);
    }

    public AliquotHelper(ManagerContext managerContext) throws RemoteException, NotFound, IoError, ServerException {
        super();
        setManagerContext(managerContext);
        // The delimiter is read once here, so every ID built or parsed by this instance uses the
        // value configured when it was created.
        this.delimiter = ExemplarConfig.getSampleDelimiter(managerContext);
    }

    /**
     * The Sample-only extras apply only when a Sample is aliquoted into a Sample. Entries from the
     * "Blacklisted Aliquot Fields" pick list are appended to whichever base list applies, and
     * duplicates are not removed.
     */
    public String[] getBlacklist(String sourceType, String aliquotType) throws RemoteException, ServerException {
        String[] blackList = null;
        if (!sourceType.equals(aliquotType)) {
            blackList = BLACKLIST;
        } else {
            if (sourceType.equals("Sample")) {
                blackList = SAMPLES_BLACKLIST;
            } else {
                blackList = BLACKLIST;
            }
        }
        // The pick list is read on every call, but getSourceFieldNames caches its result per type
        // pair, so later pick list edits are not seen by an instance that has already cached that
        // pair.
        PickListConfig blackListList = dataMgmtServer.getPickListManager(user)
                .getPickListConfig("Blacklisted Aliquot Fields");
        if (blackListList != null) {
            List<String> blackListEntries = blackListList.getEntryList();
            blackList = ArrayUtils.addAll(blackList,
                    blackListEntries.toArray(new String[blackListEntries.size()]));
        }
        return blackList;
    }

    private Map<String, List<String>> sourceFieldNamesMap = new HashMap<String, List<String>>();

    /**
     * Cached per "source:aliquot" pair because the blacklist depends on both types, so Sample to
     * Sample and Sample to other types give different lists.
     */
    private List<String> getSourceFieldNames(String sourceType, String aliquotType) throws RemoteException,
            ServerException {
        String key = sourceType + ":" + aliquotType;
        List<String> sourceFieldNames = sourceFieldNamesMap.get(key);
        if (sourceFieldNames == null) {
            DataTypeManager dataTypeManager = dataMgmtServer.getDataTypeManager(user);
            sourceFieldNames = new ArrayList<String>(dataTypeManager.getDataTypeDefinition(sourceType)
                    .getVeloxFieldDefinitionMap(user).keySet());
            // The blacklist is removed before caching, so blacklisted fields never reach
            // mapFieldsToFieldsSkipBlanks.
            sourceFieldNames.removeAll(Arrays.asList(getBlacklist(sourceType, aliquotType)));
            sourceFieldNamesMap.put(key, sourceFieldNames);
        }
        return sourceFieldNames;
    }

    private Map<String, List<String>> aliquotFieldNamesMap = new HashMap<String, List<String>>();

    /**
     * Cached per aliquot type for the life of this instance; data type changes made afterwards are
     * not picked up.
     */
    private List<String> getAliquotFieldNames(String aliquotType) throws RemoteException, ServerException {
        List<String> aliquotFieldNames = aliquotFieldNamesMap.get(aliquotType);
        if (aliquotFieldNames == null) {
            DataTypeManager dataTypeManager = dataMgmtServer.getDataTypeManager(user);
            aliquotFieldNames = new ArrayList<String>(dataTypeManager.getDataTypeDefinition(aliquotType)
                    .getVeloxFieldDefinitionMap(user).keySet());
            aliquotFieldNamesMap.put(aliquotType, aliquotFieldNames);
        }
        return aliquotFieldNames;
    }

    /**
     * Lookup order is the per-user preference, then the general "SampleIdSequenceNumber"
     * preference, then 1000. A value that is blank or not an integer counts as missing and falls
     * through to the next source. The number returned is the one before the increment, and the
     * incremented value is always written back to the per-user preference, even when it came from
     * the general one or the default. Example: with no preferences this returns 1000 and stores
     * "1001", so the next call returns 1001. synchronized only serializes calls on this instance.
     */
    public synchronized int getSampleIdSequenceNumber() throws RemoteException, ServerException {
        Integer controlNumber = null;
        systemManager = getSystemManager();
        String prefName = "_SAPIO_AliquotHelper_SampleIdSequenceNumber";
        // The name is passed both as the preference key and as the map key read below.
        Map<String, String> sampleIdSequenceNumberPrefs = systemManager.getPreferences(2,
                prefName);

        // First try getting the user-specific preference.
        try {
            String controlNumberString = sampleIdSequenceNumberPrefs.get(prefName);
            if (!StringUtils.isBlank(controlNumberString)) {
                controlNumber = Integer.parseInt(controlNumberString);
            }
        } catch (NumberFormatException e) {
        }

        if (controlNumber == null) {
            // If the user-specific preference doesn't exist, try getting the general preference.
            Map<String, String> preferences = systemManager.getPreferences(2, "0");
            try {
                String controlNumberString = preferences.get("SampleIdSequenceNumber");
                if (!StringUtils.isBlank(controlNumberString)) {
                    controlNumber = Integer.parseInt(controlNumberString);
                }
            } catch (NumberFormatException e) {
            }
        }

        if (controlNumber == null) {
            // If neither preference exists, set the control number equal to 1000.
            controlNumber = 1000;
        }

        // Set the user preference for the next control number.
        Map<String, String> newPrefs = new HashMap<String, String>(1);
        // Stored as a string because preferences are string-valued.
        newPrefs.put(prefName, Integer.toString(controlNumber + 1));
        systemManager.setPreferences(2, prefName, newPrefs);

        return controlNumber;
    }

    /**
     * Maps one set of fields to another, from a source to destination type. Typically like all other
     * methods in this class this would be used for drawing common fields from a Sample to an Aliquot.
     * Skipped fields are iniatiated from blacklist. By default
     * this skips blank fields in the source.
     *
     * @param sourceFields
     * @param sourceType
     * @param sourceChildrenIds
     * @param aliquotType
     * @return
     * @throws RemoteException
     * @throws ServerException
     */
    public Map<String, Object> mapFieldsToAliquotFields(Map<String, Object> sourceFields, String sourceType,
            List<Object> sourceChildrenIds, String aliquotType) throws RemoteException, ServerException, NotFound,
            IoError {
        return mapFieldsToAliquotFields(sourceFields, sourceType, sourceChildrenIds, new HashMap(), aliquotType);
    }

    public Map<String, Object> mapFieldsToAliquotFields(Map<String, Object> sourceFields, String sourceType,
            String aliquotType) throws RemoteException, ServerException, NotFound, IoError {
        return mapFieldsToAliquotFields(sourceFields, sourceType, null, new HashMap(), aliquotType);
    }

    public Map<String, Object> mapFieldsToAliquotFields(Map<String, Object> sourceFields, String sourceType,
            Map<String, Object> aliquotFields, String aliquotType) throws RemoteException, ServerException, NotFound,
            IoError {
        return mapFieldsToAliquotFields(sourceFields, sourceType, null, aliquotFields, aliquotType);
    }

    /**
     * Map fields to aliquot, and create a sample ID based on children of the source record, if supplied
     * @param sourceFields The map from the source record's fields
     * @param sourceType  "Sample", "DataRecord", etc.
     * @param sourceChildrenIds may be null. Sample IDs of pre-existing children, used to pick the next free
     *                          Sample ID.
     * @param aliquotFields Any fields already filled in, to start.  May not have SampleId filled in.
     * @param aliquotType
     * @return
     * @throws RemoteException
     * @throws ServerException
     * @throws NotFound
     * @throws IoError
     */
    public Map<String, Object> mapFieldsToAliquotFields(Map<String, Object> sourceFields, String sourceType,
            List<Object> sourceChildrenIds, Map<String, Object> aliquotFields, String aliquotType)
            throws RemoteException, ServerException, NotFound, IoError {

        // Both name lists are cached per instance, so repeated calls do not query the data type
        // definitions again.
        List<String> sourceFieldNames = getSourceFieldNames(sourceType, aliquotType);
        List<String> aliquotFieldNames = getAliquotFieldNames(aliquotType);
        DataRecordUtilManager dataRecordUtils = getDataRecordUtilManager();
        aliquotFields = dataRecordUtils.mapFieldsToFieldsSkipBlanks(sourceFields, aliquotFields, sourceFieldNames,
                aliquotFieldNames);
        // A SampleId is assigned only when the child ID list is non-null. If the source has no
        // SampleId, getNextSampleId returns null, and any SampleId already in aliquotFields is
        // kept.
        if (sourceChildrenIds != null) {
            String sampleId = (String) sourceFields.get("SampleId");
            String nextSampleId = getNextSampleId(sampleId, sourceChildrenIds);
            if (nextSampleId != null) {
                aliquotFields.put("SampleId", nextSampleId);
            }
        }
        return aliquotFields;
    }

    /**
     * Return next available numeric SampleId for a base SampleId and one or more sample IDs.
     * Examines only sample IDs of the form <baseSampleId><delimiter><number>
     * NOTE: Will return next available number greater than any found IDs, not necessarily the next one in sequence.
     * Numbers don't have to be contiguous.
     * This requires a delimiter configured in ExemplarConfig.
     *
     * @param baseSampleId The base parent sample ID to return new child IDs for, e.g. FR-503.
     * @param existingSampleIds Any other, existing sample IDs that need to be given consideration when numbering.
     * @return The next available sample ID based on the incoming records.
     * @throws RemoteException
     */
    public String getNextSampleId(String baseSampleId, List<? extends Object> existingSampleIds) throws RemoteException,
            NotFound, IoError, ServerException {
        // Returns the highest numeric ending among IDs of the exact form base + delimiter +
        // digits, plus one, starting from 1. Other IDs and nulls are ignored, and gaps are never
        // filled. Example: base "FR-503", delimiter ".", existing ["FR-503.1", "FR-503.4",
        // "FR-503.2.1"] gives "FR-503.5". With no matches it gives "FR-503.1".
        if (baseSampleId == null) {
            return null;
        }
        int max = 1;
        // The base and delimiter are quoted so regex characters in either are matched literally.
        // The digit group is the whole remainder, so deeper IDs such as "FR-503.2.1" do not match.
        Pattern sampleIdPattern = Pattern.compile(Pattern.quote(baseSampleId + delimiter) + "(\\d+)");
        for (Object existingId : existingSampleIds) {
            if (existingId != null) {
                // Every non-null element must be a String, or this cast throws ClassCastException.
                Matcher matcher = sampleIdPattern.matcher((String) existingId);
                if (matcher.matches()) {
                    // A digit run too long for an int makes parseInt throw NumberFormatException.
                    int ending = Integer.parseInt(matcher.group(1));
                    if (ending >= max) {
                        max = ending + 1;
                    }
                }
            }
        }
        return baseSampleId + delimiter + max;
    }

    /**
     * Returns next available alphabetic SampleId for a given parent sample id and a list of sample ids to exclude
     * Sequence is of concatenated upper case characters, read as a base-26 number with A-Z standing for 0-25.
     * Numbers don't have to be contiguous
     * This requires a delimiter configured in ExemplarConfig
     * @param baseSampleId The parent sample id to return new child IDs for, i.e. FR-503
     * @param existingSampleIds any other existing sample ids that need to be known before constructing a new sample id
     * @return
     * @throws RemoteException
     * @throws NotFound
     * @throws IoError
     */
    public String getNextSampleAlphabeticId(String baseSampleId, List<Object> existingSampleIds)
            throws RemoteException, NotFound, IoError, ServerException {
        // Counterpart of getNextSampleId for letter endings. It returns "A" when nothing matches
        // and never fills gaps.
        if (baseSampleId == null) {
            return null;
        }
        int max = 0;
        // \w also matches digits, lowercase and underscore. Such endings are dropped by
        // getCharacterArrayFromString returning null, so only all-uppercase endings count.
        Pattern sampleIdPattern = Pattern.compile(Pattern.quote(baseSampleId + delimiter) + "(\\w+)");
        for (Object existingId : existingSampleIds) {
            if (existingId != null) {
                Matcher matcher = sampleIdPattern.matcher((String) existingId);
                if (matcher.matches()) {
                    Character[] sequence = getCharacterArrayFromString(matcher.group(1));
                    if (sequence == null || sequence.length == 0) {
                        continue;
                    }
                    int value = 0;
                    int multiplier = 1;
                    //compute value of string in base26, using 0-25 for A-Z
                    for (int i = sequence.length - 1; i >= 0; i--) {
                        // Character.getNumericValue maps the letters A to Z to 10 through 35, so
                        // subtracting the value of 'A' gives 0 through 25.
                        int x = (Character.getNumericValue(sequence[i].charValue()) - Character.getNumericValue('A'));
                        value = value + (multiplier * x);
                        multiplier = multiplier * 26;
                    }
                    // Either branch leaves max one past the largest value seen. Example: endings
                    // "A" (0) and "C" (2) give max 3, which converts to "D".
                    if (value > max) {
                        max = value + 1;
                    } else if (value == max) {
                        max++;
                    }
                }
            }
        }

        //we have the value of max which should be converted from base-10 to base-26 to A-Z
        if (max == 0) {
            return baseSampleId + delimiter + "A";
        } else {
            int remainder = 0;
            int x = 0;
            Deque<Character> nextSequenceStack = new ArrayDeque<Character>();
            // Letters are produced least significant first, appended to the tail, and read back
            // from the tail below so the most significant letter comes first. Example: max 28
            // gives 28 % 26 = 2, then 'C', then 1, then 'B', so the result is "BC".
            while (max != 0) {
                x = max % 26;
                remainder = max / 26;
                max = remainder;
                nextSequenceStack.add((char) ((int) 'A' + x));
                x = 0;
            }
            String nextSequence = "";
            while (!nextSequenceStack.isEmpty()) {
                nextSequence = nextSequence + nextSequenceStack.removeLast();
            }
            return baseSampleId + delimiter + nextSequence;
        }

    }

    /**
     * Returns null as soon as any character is not uppercase, which tells the caller to skip that
     * ID. An empty string gives an empty array.
     */
    private Character[] getCharacterArrayFromString(String value) {
        Character[] charArray = new Character[value.length()];
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isUpperCase(value.charAt(i))) {
                return null;
            }
            charArray[i] = value.charAt(i);
        }
        return charArray;
    }

    /**
     * Returns a list of sample ids that are similar to the record passed in. This means they have the same prefix
     * up to the delimiter.
     * @param parentRecord
     * @return
     * @throws RemoteException
     * @throws IoError
     * @throws NotFound
     * @throws ServerException
     */
    public List<Object> getSimilarSampleIds(DataRecord parentRecord) throws RemoteException, IoError, NotFound,
            ServerException, FilterException {
        // The parent's own SampleId is the prefix base, and its Sample children are included as
        // well.
        return getSimilarSampleIds(parentRecord.getStringVal("SampleId", user), parentRecord);
    }

    /**
     * Returns a list of sample ids that are similar to the list of record passed in. This means they have the same
     * prefix up to the delimiter. It also includes children of the specified samples.
     *
     * @param parentSampleIds
     * @param parentRecords
     * @return
     * @throws RemoteException
     * @throws IoError
     * @throws NotFound
     * @throws ServerException
     */
    public List<List<Object>> getSimilarSampleIds(List<String> parentSampleIds, List<DataRecord> parentRecords)
            throws RemoteException, IoError, NotFound, ServerException, FilterException, CustomReportException {
        // A Set is used for membership tests only. The output below still follows the order of
        // parentSampleIds, one list per entry.
        Set<String> parentSampleIdsSet = new HashSet<>(parentSampleIds);

        // Gather Sample IDs of all aliquots and children under the proper hierarchy "x.y" rather than "x.y.z".
        Set<Object> allSampleIds = new HashSet<>();

        // Add Sample IDs of all aliquots derived from the given parent sample IDs.
        allSampleIds.addAll(getDescendantAliquotSampleIds(parentSampleIds));

        // Add Sample IDs of all children of type Sample of the given parent records.
        List<List<DataRecord>> childRecords = getSampleUtilManager().getChildrenOfTypeSample(parentRecords);
        List<List<Object>> childSampleIds = getDataRecordUtilManager().getValueLists(childRecords, "SampleId");
        // Both sources go into one Set, so an ID found as a descendant and as a child appears only
        // once.
        Iterables.addAll(allSampleIds, Iterables.concat(childSampleIds));

        // Filter the gathered sample IDs to only those with the "SampleIdx." prefix.
        // Create a map of parent sample ID to its children.
        Multimap<String, Object> sampleIdsMap = HashMultimap.create();
        for (Object sampleIdObj : allSampleIds) {
            String currentSampleId = (String) sampleIdObj;
            if (!StringUtils.isBlank(currentSampleId)) {
                // The parent is taken up to the last delimiter, so only direct children count.
                // "x.y.z" is grouped under "x.y", which is kept only if "x.y" itself is one of the
                // parents.
                int lastDelimIndex = currentSampleId.lastIndexOf(delimiter);
                if (lastDelimIndex >= 0) {
                    // Limit processing to sample IDs with the proper prefix.
                    String parentId = currentSampleId.substring(0, lastDelimIndex);
                    if (parentSampleIdsSet.contains(parentId)) {
                        sampleIdsMap.put(parentId, currentSampleId);
                    }
                }
            }
        }

        // Build list of children per parent, if extant.
        List<List<Object>> similarSampleIdsPerParent = new ArrayList<>(parentSampleIds.size());
        for (String parentSampleId : parentSampleIds) {
            // Parents with no matches get an empty list, so the result always has the same size
            // and order as parentSampleIds. A parent listed twice gets the same list twice.
            similarSampleIdsPerParent.add(new ArrayList<Object>(sampleIdsMap.get(parentSampleId)));
        }
        return similarSampleIdsPerParent;
    }

    /**
     * Returns a list of sample ids that are similar to the sample id passed in. This means they have
     * the same prefix up to the delimiter.
     *
     * It also includes children of the specified sample.
     *
     * @param parentSampleId
     * @param parentRecord
     * @return
     * @throws RemoteException
     * @throws IoError
     * @throws NotFound
     * @throws ServerException
     */
    public List<Object> getSimilarSampleIds(String parentSampleId, DataRecord parentRecord) throws RemoteException,
            IoError, NotFound, ServerException, FilterException {

        // Add Sample IDs of all aliquots derived from the given parent sample ID.
        Set<Object> similarSampleIds = new HashSet<>();
        // The report matches every ID starting with parent + delimiter, deeper levels included.
        // filterToSimilarSampleIds then trims the result to direct children.
        similarSampleIds.addAll(getDescendantAliquotSampleIds(Collections.singleton(parentSampleId)));

        // Add Sample IDs of all children of type Sample of the given parent record.
        if (parentRecord != null) {
            // The copy gives getValueList a mutable list instead of the fixed-size view from
            // Arrays.asList.
            ArrayList<DataRecord> children = new ArrayList<DataRecord>(Arrays.asList(getSampleUtilManager()
                    .getChildrenOfTypeSample(parentRecord)));

            similarSampleIds.addAll(dataRecordManager.getValueList(new ArrayList<DataRecord>(children), "SampleId",
                    user));
        }

        // Filter the gathered sample IDs to only those with the "SampleIdx." prefix and return.
        return filterToSimilarSampleIds(Collections.singleton(parentSampleId), new ArrayList<>(similarSampleIds));
    }

    /**
     * Returns a list of sample ids that are similar to the list of sample ids passed in. This
     * means they have the same prefix up to the delimiter.
     *
     * @param parentSampleIds
     * @return
     * @throws RemoteException
     * @throws IoError
     * @throws NotFound
     * @throws ServerException
     */
    public List<Object> getSimilarSampleIds(List<String> parentSampleIds) throws RemoteException, IoError, NotFound,
            ServerException, FilterException {
        // This overload only uses the report results. Sample children that are not found under the
        // prefix are not included.
        return filterToSimilarSampleIds(new HashSet<>(parentSampleIds), getDescendantAliquotSampleIds(parentSampleIds));
    }

    /**
     * Return all Sample IDs of aliquots descending from the passed-in, parent Sample IDs.
     * @param parentSampleIds The parent Sample IDs from which to aliquot samples.
     * @return All Sample IDs of aliquots descending from the passed-in, parent Sample IDs.
     * @throws RemoteException
     * @throws ServerException
     */
    private List<String> getDescendantAliquotSampleIds(Collection<String> parentSampleIds) throws RemoteException,
            ServerException {
        CustomReport report = new CustomReport();

        // Want the SampleId column to return.
        ReportColumn sampleIdCol = report.addColumn("Sample", "SampleId");

        // Build up a list of "SampleId", "like", "__.__.%" terms for the given parent sample IDs and combine them with "or".
        ReportTerm rootTerm = null;
        // Null or blank parent IDs add no term, so they never match every ID that starts with just
        // the delimiter. The terms are chained pairwise, so N parents give N - 1 combine steps.
        for (String parentSampleId : parentSampleIds) {
            if (parentSampleId != null && !parentSampleId.trim().isEmpty()) {
                ReportTerm sampleIdTerm = report.addTerm("Sample", "SampleId", 2, parentSampleId
                        + delimiter + "%");
                if (rootTerm != null) {
                    rootTerm = report.combineTerms(rootTerm, 5, sampleIdTerm);
                } else {
                    rootTerm = sampleIdTerm;
                }
            }
        }

        // Return the generated list.
        return CustomReportUtils.getResultValueList(getManager(CustomReportManager.class).runCustomReport(user, report),
                sampleIdCol);
    }

    /**
     * Return just the sample IDs among a given list of sample IDs that are similar to some set of parent sample IDs.
     * In other words, their Sample IDs are of the form PARENT_SAMPLE_ID + delimiter + "blah".
     * @param parentSampleIds Set of parent Sample IDs of which to find similar sample IDs.
     * @param sampleIds The sample IDs from which to find similar sample IDs.
     * @return Just the SampleIds that are similar to the passed in parent sample IDs.
     */
    private List<Object> filterToSimilarSampleIds(Set<String> parentSampleIds, Collection<? extends Object> sampleIds) {
        // Same direct-child rule as in the list version: the prefix before the last delimiter must
        // be one of the parents. IDs without the delimiter are dropped, and so are children not
        // yet given an ID (null). Every element must be a String or null.
        List<Object> similarSampleIds = new ArrayList<>();
        for (Object sampleIdObj : sampleIds) {
            String sampleId = (String) sampleIdObj;
            int lastDelimIndex = sampleId == null ? -1 : sampleId.lastIndexOf(delimiter);
            if (lastDelimIndex >= 0) {
                String parentId = sampleId.substring(0, lastDelimIndex);
                if (parentSampleIds.contains(parentId)) {
                    similarSampleIds.add(sampleId);
                }
            }
        }
        return similarSampleIds;
    }

    /**
     * Children reached through more than one source are flattened and de-duplicated first, so
     * repeats do not affect the result.
     */
    public Map<String, Integer> getNextSampleIdDigitsForRecords(List<DataRecord> sourceSamples) throws RemoteException,
            ServerException, NotFound {
        // The source IDs are passed on so parents with no numbered children still get an entry
        // starting at 1.
        List<Object> sourceSampleIds = dataRecordManager.getValueList(sourceSamples, "SampleId", user);
        DataRecordUtilManager dataRecordUtils = getDataRecordUtilManager();
        List<List<DataRecord>> childSampleLists = dataRecordUtils.getSampleChildren(sourceSamples);
        List<DataRecord> allChildSamples = ListUtils.flattenListRemoveDuplicates(childSampleLists);
        List<Object> childSampleIds = dataRecordManager.getValueList(allChildSamples, "SampleId", user);
        return getNextSampleIdDigits(sourceSampleIds, ListUtils.removeDuplicates(childSampleIds));
    }

    /**
     * Returns, per parent sample ID, the next free numeric ending for child sample IDs, based on the given
     * child sample IDs.
     *
     * @param childSampleIds
     * @return
     * @throws RemoteException
     * @throws ServerException
     */
    @Deprecated
    public Map<String, Integer> getNextSampleIdDigits(List<Object> childSampleIds) throws RemoteException,
            ServerException {
        return getNextSampleIdDigits(new ArrayList<Object>(), childSampleIds);
    }

    /**
     * Returns, per parent sample ID, the next free numeric ending for child sample IDs, based on the given
     * child sample IDs and checked against the Sample IDs already in the system.
     *
     * @param sourceSampleIds
     * @param childSampleIds
     * @return
     * @throws RemoteException
     * @throws ServerException
     */
    public Map<String, Integer> getNextSampleIdDigits(List<Object> sourceSampleIds, List<Object> childSampleIds)
            throws RemoteException, ServerException {
        Map<String, Integer> sourceSampleChildIdMap = new HashMap<String, Integer>();
        // The greedy (.*) splits at the last delimiter that is followed only by digits. For
        // example, "FR-503.2.7" gives parent "FR-503.2" with ending 7.
        String pattern = "(.*)" + Pattern.quote(delimiter) + "([0-9]+)$";
        Pattern endingDigits = Pattern.compile(pattern);
        for (Object childSampleIdObject : childSampleIds) {
            String childSampleId = (String) childSampleIdObject;
            if (childSampleId == null) {
                continue;
            }
            Matcher m = endingDigits.matcher(childSampleId);
            if (m.matches()) {
                try {
                    String parentSampleId = m.group(1);
                    int digits = Integer.parseInt(m.group(2));
                    Integer childDigits = sourceSampleChildIdMap.get(parentSampleId);
                    // Only the largest ending per parent is kept. Example: "FR-503.2" and
                    // "FR-503.7" keep 7, which the loop below turns into 8.
                    if (childDigits == null || childDigits < digits) {
                        sourceSampleChildIdMap.put(parentSampleId, digits);
                    }
                } catch (Throwable t) {
                    ; // Don't bother throwing
                }
            }
        }

        // Replacing values for existing keys does not change the key set, so this loop does not
        // hit ConcurrentModificationException.
        for (String sampleId : sourceSampleChildIdMap.keySet()) {
            Integer maxDigits = sourceSampleChildIdMap.get(sampleId);
            sourceSampleChildIdMap.put(sampleId, ++maxDigits);
        }

        return verifyNextSampleIdDigits(sourceSampleIds, sourceSampleChildIdMap);
    }

    /**
     * The passed map is changed in place and returned. Sources with no numbered children start at
     * 1. Each candidate parent + delimiter + ending is then checked against Sample records already
     * in the system, case-sensitively.
     */
    public Map<String, Integer> verifyNextSampleIdDigits(List<Object> sourceSampleIds,
            Map<String, Integer> sourceSampleChildIdMap) throws RemoteException, ServerException {
        for (Object sourceSampleId : sourceSampleIds) {
            if (!sourceSampleChildIdMap.containsKey((String) sourceSampleId)) {
                sourceSampleChildIdMap.put((String) sourceSampleId, 1);
            }
        }
        if (sourceSampleChildIdMap.isEmpty()) {
            return sourceSampleChildIdMap;
        } else {
            String pattern = "(.*)" + Pattern.quote(delimiter) + "([0-9]+)$";

            customReport = new CustomReport();
            customReport.setCaseSensitive(true);
            List<Object> sampleIds = new ArrayList<Object>();
            for (String parentSampleId : sourceSampleChildIdMap.keySet()) {
                // One candidate per parent, sent as a single "{a,b,...}" list term so all parents
                // are checked in one report.
                sampleIds.add(parentSampleId + delimiter + sourceSampleChildIdMap.get(parentSampleId));
            }
            customReport.addTerm("Sample", "SampleId", 2,
                    "{" + StringUtils.join(sampleIds, ",") + "}");
            customReport.addColumn("Sample", "SampleId");

            sampleIds = ListUtils.getValueList(CustomReportManagerExtender
                    .getListOfFieldsFromReportResult(getCustomReportManager().runCustomReport(user, customReport)),
                    "SampleId");

            // Keep bumping the ending of every candidate that already exists until none is taken.
            while (!sampleIds.isEmpty()) {
                customReport = new CustomReport();
                customReport.setCaseSensitive(true);
                List<Object> newSampleIds = new ArrayList<Object>();
                for (Object sampleId : sampleIds) {
                    // Every returned ID was built as parent + delimiter + digits, so it always
                    // matches and group(1) gives back the map key.
                    Matcher parentSampleIdMatcher = Pattern.compile(pattern).matcher(String.valueOf(sampleId));
                    parentSampleIdMatcher.matches();
                    String parentSampleId = parentSampleIdMatcher.group(1);
                    Integer endingDigits = sourceSampleChildIdMap.get(parentSampleId);
                    sourceSampleChildIdMap.put(parentSampleId, ++endingDigits);
                    newSampleIds.add(parentSampleId + delimiter + endingDigits);
                }
                sampleIds = new ArrayList<Object>(newSampleIds);
                // A single candidate is sent as a plain value rather than a one-item list.
                if (sampleIds.size() == 1) {
                    customReport.addTerm("Sample", "SampleId", 2, String.valueOf(sampleIds.get(0)));
                } else {
                    customReport.addTerm("Sample", "SampleId", 2,
                            "{" + StringUtils.join(sampleIds, ",") + "}");
                }
                customReport.addColumn("Sample", "SampleId");

                sampleIds = ListUtils.getValueList(
                        CustomReportManagerExtender.getListOfFieldsFromReportResult(getCustomReportManager()
                                .runCustomReport(user, customReport)), "SampleId");
            }

            return sourceSampleChildIdMap;
        }
    }

    /**
     * Generate one sample aliquot for each passed in Sample. Copies fields from parent sample using blacklist.
     * @param samples
     * @return
     * @throws RemoteException
     * @throws ServerException
     * @throws IoError
     * @throws NotFound
     * @throws AlreadyExists
     * @throws InvalidValue
     */
    public List<List<DataRecord>> createSampleAliquots(List<DataRecord> samples) throws RemoteException,
            ServerException, IoError, NotFound, AlreadyExists, InvalidValue {
        return createSampleAliquots(samples, null);
    }

    /**
     * Generate one sample aliquot for each passed in Sample and optionally recalculate the
     * volumes for the aliquoted samples. Copies fields from parent sample using blacklist.
     * @param samples
     * @param aliquotVolumes - may be null
     * @return
     * @throws RemoteException
     * @throws ServerException
     * @throws IoError
     * @throws NotFound
     * @throws AlreadyExists
     * @throws InvalidValue
     */
    public List<List<DataRecord>> createSampleAliquots(List<DataRecord> samples, List<Double> aliquotVolumes)
            throws RemoteException, IoError, NotFound, AlreadyExists, InvalidValue, ServerException {
        List<Map<String, Object>> sampleMaps = dataRecordManager.getFieldsForRecords(samples, user);
        DataRecordUtilManager dataRecordUtils = getDataRecordUtilManager();

        // Keyed by record, so repeated parents share one collection of child IDs.
        Multimap<DataRecord, Object> childSampleIdsByParent = HashMultimap.create();
        // Handle possibility that parent samples repeat
        List<DataRecord> uniqSamples = ListUtils.removeDuplicates(samples);

        // Since we'll be adding aliquots, need child SampleIds for all parents
        List<List<DataRecord>> sampleChildren = dataRecordManager.getChildrenOfType(uniqSamples, "Sample", user);
        List<List<Object>> sampleChildIdLists = dataRecordUtils.getValueLists(sampleChildren, "SampleId");
        for (int i = 0; i < uniqSamples.size(); i++) {
            childSampleIdsByParent.putAll(uniqSamples.get(i), sampleChildIdLists.get(i));
        }

        List<List<Map<String, Object>>> aliquotMapLists = new ArrayList<List<Map<String, Object>>>(samples.size());
        for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
            DataRecord sample = samples.get(sampleIndex);
            Map<String, Object> sampleFields = sampleMaps.get(sampleIndex);

            // HashMultimap.get returns a live view, so the add below updates the shared child IDs
            // for this parent.
            Collection<Object> sampleChildIds = childSampleIdsByParent.get(sample);
            Map<String, Object> aliquotFields = mapFieldsToAliquotFields(sampleFields, "Sample",
                    new ArrayList<Object>(sampleChildIds), "Sample");
            if (aliquotVolumes != null) {
                // aliquotVolumes must be index-aligned with samples, including repeated parents.
                aliquotFields.put("Volume", aliquotVolumes.get(sampleIndex));
            }
            // Recording the new ID before the next loop step means a parent that appears twice in
            // samples gets two different IDs, for example FR-503.3 and then FR-503.4.
            sampleChildIds.add(aliquotFields.get("SampleId"));
            aliquotMapLists.add(Collections.singletonList(aliquotFields));
        }

        // Modify the original volumes now (if required).
        if (aliquotVolumes != null) {
            // A parent listed twice starts from its volume left by its earlier entry, so the last
            // value written for it holds the reductions of all its entries.
            Map<DataRecord, Double> remainingVolumes = new HashMap<DataRecord, Double>();
            List<Object> reducedSampleVolumes = new ArrayList<Object>(samples.size());
            for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
                Map<String, Object> sampleFields = sampleMaps.get(sampleIndex);
                Double volume = remainingVolumes.getOrDefault(samples.get(sampleIndex), (Double) sampleFields.get("Volume"));
                if (volume != null) {
                    volume = volume - aliquotVolumes.get(sampleIndex);
                    // A remaining volume below zero is stored as 0.0. A null volume stays null.
                    if (volume < 0) {
                        volume = 0.0;
                    }
                }
                remainingVolumes.put(samples.get(sampleIndex), volume);
                reducedSampleVolumes.add(volume);
            }
            dataRecordUtils.setValuesForRecords(samples, "Volume", reducedSampleVolumes);
        }
        // One aliquot is created per entry in samples, returned as one single-item list per sample
        // in the same order.
        return dataRecordManager.addChildren("Sample", samples, aliquotMapLists, user);
    }

    // Mini helper methods for reusing instances
    private DataRecordUtilManager getDataRecordUtilManager() {
        // Created lazily and reused for the life of this instance. Each of these getters is not
        // thread-safe.
        if (drum == null) {
            drum = new DataRecordUtilManager(managerContext);
        }
        return drum;
    }

    private SampleUtilManager getSampleUtilManager() {
        if (sum == null) {
            sum = new SampleUtilManager(managerContext);
        }
        return sum;
    }

    private SystemManager getSystemManager() throws RemoteException, ServerException {
        if (systemManager == null) {
            systemManager = dataMgmtServer.getSystemManager(user);
        }
        return systemManager;
    }

    private CustomReportManager getCustomReportManager() throws RemoteException, ServerException {
        if (crm == null) {
            crm = dataMgmtServer.getCustomReportManager(user);
        }
        return crm;
    }
}
