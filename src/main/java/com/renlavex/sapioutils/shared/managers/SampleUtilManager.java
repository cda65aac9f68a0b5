/*
 * Gives workflow code sample-level lookups on the "Sample" data type: queries, parent, child,
 * ancestor and descendant traversal, index lookup and storage checks. Most calls go through the
 * manager context's dataRecordManager and user, while the list form of getIndices also uses
 * record-model managers fetched in the constructor to reach plate well indexes. The index results
 * feed setIndexFields, which writes IndexTag and IndexId values into caller-supplied field maps.
 * getSamplesByStartingSampleId builds a sorted, prefix-matching map of sample pairs, and
 * getSampleLevelPairsBySamplePairs uses that map to group sample-level records under their sample.
 * List-taking methods return results position-aligned with their input.
 */
package com.renlavex.sapioutils.shared.managers;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.exception.recoverability.serverexception.UnrecoverableServerException;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.ExemplarAncestors;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.RecordModelExemplarAncestorManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RelationshipPath;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapio.commons.recordmodels.ngs.PlateModel;
import com.renlavex.sapio.commons.recordmodels.ngs.PlateWellIndexModel;
import com.renlavex.sapio.commons.recordmodels.ngs.PlateWellModel;
import com.renlavex.sapio.commons.recordmodels.ngs.SampleModel;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.sampleidcompare.SampleIdComparator;
import com.renlavex.sapioutils.shared.utilities.sampleidcompare.SampleIdStringComparator;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SampleUtilManager extends ManagerBase {

  private final RecordModelManager recMan;
  private final RecordModelInstanceManager instMan;
  private final RecordModelRelationshipManager relationshipMan;
  private final RecordModelExemplarAncestorManager ancestorMan;

  public SampleUtilManager(ManagerContext managerContext) {
    setManagerContext(managerContext);

    // The context is set first, and the three record-model managers are then taken from the single
    // RecordModelManager fetched here.
    recMan = getExemplarContext().getInstance(RecordModelManager.class);
    instMan = recMan.getInstanceManager();
    relationshipMan = recMan.getRelationshipManager();
    ancestorMan = recMan.getModelManager(RecordModelExemplarAncestorManager.class);
  }

  /**
   * Returns the Sample records attached to the active task, as seen by the context's user.
   */
  public List<DataRecord> getAttachedSamples() throws RemoteException, ServerException {
    return activeTask.getAttachedDataRecords("Sample", user);
  }

  public List<DataRecord> querySamples(final String whereClause) throws RemoteException,
      IoError, NotFound, ServerException {
    final List<DataRecord> samples =
        dataRecordManager.queryDataRecords("Sample", whereClause, user);
    return samples;
  }

  public List<DataRecord> querySamples(String fieldName, List<Object> valueList)
      throws RemoteException, IoError, NotFound, ServerException {
    List<DataRecord> samples =
        dataRecordManager.queryDataRecords("Sample", fieldName, valueList, user);
    return samples;
  }

  public List<List<DataRecord>> getChildrenOfTypeSample(List<DataRecord> parents)
      throws RemoteException, ServerException {
    List<List<DataRecord>> samples =
        dataRecordManager.getChildrenOfType(parents, "Sample", user);
    return samples;
  }

  public DataRecord[] getChildrenOfTypeSample(DataRecord parent) throws RemoteException, IoError,
      UnrecoverableServerException {
    return parent.getChildrenOfType("Sample", user);
  }

  public List<List<DataRecord>> getParentsOfTypeSample(List<DataRecord> children)
      throws RemoteException, ServerException {
    List<List<DataRecord>> samples =
        dataRecordManager.getParentsOfType(children, "Sample", user);
    return samples;
  }

  public List<DataRecord> getParentsOfTypeSample(DataRecord child) throws RemoteException,
      IoError, ServerException {
    return child.getParentsOfType("Sample", user);
  }

  /**
   * Gathers the IndexBarcode children of the sample and of every Sample ancestor into one set, so
   * an index reached through several generations is counted once.
   */
  public Set<DataRecord> getIndices(DataRecord sample) throws RemoteException, ServerException,
      IoError {
    Set<DataRecord> indices = new HashSet<>();

    List<DataRecord> ancestorSamples = sample.getAncestorsOfType("Sample", user);
    // The sample is added to its own ancestor list so its direct IndexBarcode children are
    // included; this changes the list returned by getAncestorsOfType.
    ancestorSamples.add(sample);

    List<List<DataRecord>> parentIndicesLists =
        dataRecordManager.getChildrenOfType(ancestorSamples, "IndexBarcode", user);

    for (int parentIndex = 0; parentIndex < parentIndicesLists.size(); parentIndex++) {
      List<DataRecord> parentIndices = parentIndicesLists.get(parentIndex);
      if (parentIndices.size() > 0) {
        indices.addAll(parentIndices);
      }
    }

    return indices;
  }

  /**
   * Result entry i holds the indexes for samples.get(i): IndexBarcode children of that sample and
   * its Sample ancestors, plus any indexes on wells of plates it descends from.
   */
  public List<Set<DataRecord>> getIndices(List<DataRecord> samples) throws RemoteException,
      ServerException, IoError {
    List<List<DataRecord>> ancestorSampleLists = getAncestorsOfTypeSample(samples);

    int sampleIdx = 0;
    for (DataRecord sample : samples) {
      // Relies on the ancestor lists being position-aligned with samples, so each sample is added
      // to its own list.
      ancestorSampleLists.get(sampleIdx).add(sample);
      sampleIdx++;
    }

    DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
    // Three levels: per sample, per ancestor-or-self record, the IndexBarcode children of that
    // record.
    List<List<List<DataRecord>>> ancestorsSampleIndicesLists =
        dataRecordUtils.getChildrenOfType(ancestorSampleLists, "IndexBarcode");

    List<Set<DataRecord>> indexLists = new ArrayList<>(samples.size());

    for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
      Set<DataRecord> indices = new HashSet<>();
      for (List<DataRecord> indexList : ancestorsSampleIndicesLists.get(sampleIndex)) {
        indices.addAll(indexList);
      }
      indexLists.add(indices);
    }

    // also collect the indexes assigned to the wells of any plate the samples descend from
    var sampleModels = instMan.addExistingRecordsOfType(samples, SampleModel.class);
    // Plate ancestors for all samples are loaded in one batch, so the per-sample get calls below
    // can read them.
    ancestorMan.loadAncestors(sampleModels, PlateModel.class);
    // Wells and their well indexes are loaded once for the distinct plates, so a plate shared by
    // several samples is loaded a single time.
    relationshipMan.loadPath(
        sampleModels.stream()
            .flatMap(sampleModel -> sampleModel.get(ExemplarAncestors.ofType(PlateModel.class)).stream())
            .distinct()
            .collect(Collectors.toList()),
        RelationshipPath.child(PlateWellModel.class).child(PlateWellIndexModel.class));

    // Position i pairs sampleModels with indexLists, so sampleModels must follow the order of
    // samples.
    for (int i = 0; i < sampleModels.size(); i++) {
      var sample = sampleModels.get(i);
      var indexSet = indexLists.get(i);
      var plates = sample.get(ExemplarAncestors.ofType(PlateModel.class));
      Set<PlateWellIndexModel> plateWellIndexes =
          plates.stream()
              .flatMap(plate -> plate.get(Children.ofType(PlateWellModel.class)).stream())
              .map(well -> well.get(Child.ofType(PlateWellIndexModel.class)))
              .filter(Objects::nonNull)
              .collect(Collectors.toSet());
      // The well indexes are converted back to DataRecords and merged into the same set as the
      // barcode indexes.
      indexSet.addAll(RecordModelUtil.getDataRecordList(plateWellIndexes));
    }

    return indexLists;
  }

  public void setIndexFields(DataRecord sample, Map<String, Object> mapToPutIndexFields)
      throws RemoteException, ServerException, IoError {
    Set<DataRecord> indices = getIndices(sample);
    setIndexFields(mapToPutIndexFields, indices);
  }

  /**
   * Fills IndexTag and IndexId from the index set. With none, both become ""; with one, they hold
   * that index's values; with several, comma-joined lists. A combo tag such as "A:B" gives IndexId
   * "A" and IndexTag "B", and because of the split limit "A:B:C" gives "A" and "B:C".
   */
  public void setIndexFields(Map<String, Object> mapToPutIndexFields, Set<DataRecord> indices)
      throws RemoteException, ServerException {
    String indexBarcodeToIndexTagFieldName = "IndexBarcode->IndexTag";
    String indexBarcodeToIndexIdFieldName = "IndexBarcode->IndexId";
    // The "IndexBarcode->..." fields are only filled when the caller's map already has one of
    // those keys.
    boolean hasIndexWithArrow = mapToPutIndexFields.containsKey(indexBarcodeToIndexTagFieldName)
        || mapToPutIndexFields.containsKey(indexBarcodeToIndexIdFieldName);

    if (indices.size() == 1) {
      DataRecord index = indices.iterator().next();
      Map<String, Object> indexFields = index.getFields(user);
      String indexTag = (String) indexFields.get("IndexTag");
      String indexId = "";

      // an indexTag containing ":" is a combo index "id:tag", split it
      if (indexTag != null && indexTag.contains(":")) {
        String[] split = indexTag.split(":", 2);
        indexId = split[0];
        indexTag = split[1];
      } else {
        // Without a combo tag the id comes from the IndexId field, which may be null.
        indexId = (String) indexFields.get("IndexId");
      }

      mapToPutIndexFields.put("IndexTag", indexTag);
      mapToPutIndexFields.put("IndexId", indexId);
      // Existing non-null arrow values are kept, and only null ones are filled.
      if (hasIndexWithArrow) {
        updateIndexBarcodeExtensionFields(mapToPutIndexFields, indexBarcodeToIndexTagFieldName,
            indexTag, indexBarcodeToIndexIdFieldName, indexId);
      }
    } else if (indices.size() > 1) {
      String indexTags = "";
      String indexIds = "";
      // Records whether the arrow fields were null before the loop, because the per-index update
      // below fills them with the first index's values.
      boolean indexTagArrowUnset = mapToPutIndexFields.get(indexBarcodeToIndexTagFieldName) == null;
      boolean indexIdArrowUnset = mapToPutIndexFields.get(indexBarcodeToIndexIdFieldName) == null;
      for (DataRecord index : indices) {
        Map<String, Object> indexFields = index.getFields(user);
        String indexTag = (String) indexFields.get("IndexTag");
        String indexId = "";

        // an indexTag containing ":" is a combo index "id:tag", split it
        if (indexTag != null && indexTag.contains(":")) {
          String[] split = indexTag.split(":", 2);
          indexId = split[0];
          indexTag = split[1];
        } else {
          indexId = (String) indexFields.get("IndexId");
        }

        // These per-index puts are overwritten by the joined lists after the loop.
        mapToPutIndexFields.put("IndexTag", indexTag);
        mapToPutIndexFields.put("IndexId", indexId);
        if (hasIndexWithArrow) {
          updateIndexBarcodeExtensionFields(mapToPutIndexFields, indexBarcodeToIndexTagFieldName,
              indexTag, indexBarcodeToIndexIdFieldName, indexId);
        }

        // The first tag starts the list without a leading comma. For example, tags T1 then T2 give
        // "T1,T2".
        if (StringUtils.isEmpty(indexTags)) {
          indexTags = indexTag;
        } else {
          indexTags = indexTags + "," + indexTag;
        }

        // this could be null, don't need to append anything
        if (indexId != null) {
          // Null ids are skipped, so if every id is null IndexId ends up "".
          if (indexIds.equals("")) {
            indexIds = indexId;
          } else {
            indexIds = indexIds + "," + indexId;
          }
        }
      }

      mapToPutIndexFields.put("IndexTag", indexTags);
      mapToPutIndexFields.put("IndexId", indexIds);
      if (hasIndexWithArrow) {
        // Arrow fields that were null before the loop are reset to null, so the final update
        // writes the joined lists instead of the first index's values.
        if (indexTagArrowUnset) {
          mapToPutIndexFields.put(indexBarcodeToIndexTagFieldName, null);
        }
        if (indexIdArrowUnset) {
          mapToPutIndexFields.put(indexBarcodeToIndexIdFieldName, null);
        }
        updateIndexBarcodeExtensionFields(mapToPutIndexFields, indexBarcodeToIndexTagFieldName,
            indexTags, indexBarcodeToIndexIdFieldName, indexIds);
      }
    } else {
      // No indexes: both fields are blanked and any arrow fields are left untouched.
      mapToPutIndexFields.put("IndexTag", "");
      mapToPutIndexFields.put("IndexId", "");
    }
  }

  /**
   * Sets the extension fields with indexTag and indexId only if they are not set yet (null), so a
   * value already set is not overwritten.
   */
  private void updateIndexBarcodeExtensionFields(Map<String, Object> mapToPutIndexFields,
      String indexBarcodeToIndexTagFieldName, String indexTag,
      String indexBarcodeToIndexIdFieldName, String indexId) {
    if (mapToPutIndexFields.get(indexBarcodeToIndexTagFieldName) == null) {
      mapToPutIndexFields.put(indexBarcodeToIndexTagFieldName, indexTag);
    }

    if (mapToPutIndexFields.get(indexBarcodeToIndexIdFieldName) == null) {
      mapToPutIndexFields.put(indexBarcodeToIndexIdFieldName, indexId);
    }
  }

  public void setIndexFields(List<DataRecord> samples, List<Map<String, Object>> fieldMapsToSet)
      throws RemoteException, ServerException, IoError {
    // Indexes for all samples are fetched in one batch. fieldMapsToSet must hold at least
    // samples.size() maps, one per sample in the same order.
    List<Set<DataRecord>> indexSets = getIndices(samples);
    for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
      setIndexFields(fieldMapsToSet.get(sampleIndex), indexSets.get(sampleIndex));
    }
  }

  public List<DataRecord> getDescendantsOfTypeSample(DataRecord record) throws RemoteException,
      IoError, UnrecoverableServerException {
    return record.getDescendantsOfType("Sample", user);
  }

  /**
   * Returns one descendant list per input record, in input order.
   */
  public List<List<DataRecord>> getDescendantsOfTypeSample(List<DataRecord> records)
      throws RemoteException, IoError, ServerException {
    List<List<DataRecord>> samples =
        dataRecordManager.getDescendantsOfType(records, "Sample", user);
    return samples;
  }

  public List<DataRecord> getAncestorsOfTypeSample(DataRecord record) throws RemoteException,
      IoError, ServerException {
    return record.getAncestorsOfType("Sample", user);
  }

  /**
   * Returns one ancestor list per input record; the list form of getIndices depends on this
   * alignment.
   */
  public List<List<DataRecord>> getAncestorsOfTypeSample(List<DataRecord> records)
      throws RemoteException, IoError, ServerException {
    List<List<DataRecord>> samples =
        dataRecordManager.getAncestorsOfType(records, "Sample", user);
    return samples;
  }

  /**
   * Returns a Map view over a TreeMultimap: keys are ordered by SampleIdStringComparator and
   * values by SampleIdComparator. get returns one pair whose SampleId starts with the key, so
   * several samples can share a key under the comparator.
   */
  public Map<String, DataRecordMapPair> getSamplesByStartingSampleId(List<DataRecord> samples)
      throws RemoteException, ServerException {

    Map<String, DataRecordMapPair> samplePairsById =
        new Map<String, DataRecordMapPair>() {

          protected TreeMultimap<String, DataRecordMapPair> treeMultimap =
              TreeMultimap.create(new SampleIdStringComparator(managerContext, true),
                  new SampleIdComparator(managerContext));

          @Override
          public int size() {
            // Counts stored pairs, not distinct keys.
            return treeMultimap.size();
          }

          @Override
          public boolean isEmpty() {
            return treeMultimap.isEmpty();
          }

          @Override
          public boolean containsKey(Object key) {
            // Key equality follows the tree's key comparator, not String.equals.
            return treeMultimap.containsKey(key);
          }

          @Override
          public boolean containsValue(Object value) {
            return treeMultimap.containsValue(value);
          }

          @Override
          public DataRecordMapPair get(Object key) {
            if (!(key instanceof String)) {
              return null;
            }

            // Gets every pair whose stored key the comparator treats as equal to the key, in
            // value-comparator order.
            Collection<DataRecordMapPair> samplePairs = treeMultimap.get((String) key);
            if (samplePairs == null) {
              return null;
            }

            for (DataRecordMapPair samplePair : samplePairs) {
              // The first pair whose own SampleId starts with the key is returned; a key that
              // matches under the comparator but is not a prefix gives null.
              if (StringUtils.startsWith((String) samplePair.get("SampleId"), (String) key)) {
                return samplePair; // exit here since this is "get" method, only return 1st one found
              }
            }

            return null;
          }

          @Override
          public DataRecordMapPair put(String key, DataRecordMapPair value) {
            // Returns null when the pair was added and returns the given value when that exact
            // pair was already stored, not a previous mapping.
            if (treeMultimap.put(key, value)) {
              return null; // true means the pair was added
            }
            return value; // false means the pair was already present
          }

          @Override
          public DataRecordMapPair remove(Object key) {
            // Only the single pair found by get is removed, so the other pairs under the same key
            // stay for later calls.
            DataRecordMapPair samplePair = get(key);
            if (samplePair == null) {
              return null;
            }

            treeMultimap.remove(key, samplePair);
            return samplePair;
          }

          @Override
          public void putAll(Map<? extends String, ? extends DataRecordMapPair> m) {
            for (String key : m.keySet()) {
              treeMultimap.put(key, m.get(key));
            }
          }

          @Override
          public void clear() {
            treeMultimap.clear();
          }

          @Override
          public Set<String> keySet() {
            // Distinct keys only; values() and entrySet() still hold one entry per pair.
            return treeMultimap.keys().elementSet();
          }

          @Override
          public Collection<DataRecordMapPair> values() {
            return treeMultimap.values();
          }

          @Override
          public Set<Map.Entry<String, DataRecordMapPair>> entrySet() {
            return treeMultimap.entries();
          }
        };

    List<DataRecordMapPair> samplePairs =
        DataRecordMapPair.toDataRecordMapPairList(samples, managerContext);
    Collections.sort(samplePairs, new SampleIdComparator(managerContext));
    for (DataRecordMapPair samplePair : samplePairs) {
      // Each pair is keyed by its own SampleId.
      samplePairsById.put((String) samplePair.get("SampleId"), samplePair);
    }

    return samplePairsById;
  }

  /**
   * Groups sample-level records by SampleId and attaches each group to the sample pair whose
   * SampleId matches through the prefix lookup. Groups with no matching sample are dropped.
   */
  public Multimap<DataRecordMapPair, DataRecordMapPair> getSampleLevelPairsBySamplePairs(
      List<DataRecord> samples, List<DataRecord> sampleLevelRecords)
      throws RemoteException, ServerException {
    Map<String, DataRecordMapPair> samplePairsById = getSamplesByStartingSampleId(samples);

    List<DataRecordMapPair> sampleLevelPairs =
        DataRecordMapPair.toDataRecordMapPairList(sampleLevelRecords, managerContext);
    Collections.sort(sampleLevelPairs, new SampleIdComparator(managerContext));

    // Insertion order is kept, so each SampleId's sample-level pairs stay in sorted order.
    LinkedHashMultimap<String, DataRecordMapPair> multimap = LinkedHashMultimap.create();

    for (DataRecordMapPair pair : sampleLevelPairs) {
      multimap.put((String) pair.get("SampleId"), pair);
    }

    // create() orders keys and values by natural ordering, so DataRecordMapPair must be
    // Comparable.
    TreeMultimap<DataRecordMapPair, DataRecordMapPair> sortedMultimap = TreeMultimap.create();
    for (String sampleId : multimap.keySet()) {
      // remove takes the matched sample pair out of the lookup map, so a later SampleId cannot
      // match the same sample pair.
      DataRecordMapPair samplePair = samplePairsById.remove(sampleId);
      Collection<DataRecordMapPair> sampleLevelCollection = multimap.get(sampleId);
      if (samplePair != null) {
        sortedMultimap.putAll(samplePair, sampleLevelCollection);
      }
    }

    return sortedMultimap;
  }

  /**
   * True when the sample has a StorageUnit parent, or when it has a Plate parent that has a
   * StorageUnit parent. Null or non-Sample input gives false.
   */
  boolean isInStorage(final DataRecord sample) throws ServerException {
    if (sample == null) {
      return false;
    }
    Boolean isInStorage = false;
    try {
      String dataTypeName = sample.getDataTypeName();
      if (!dataTypeName.equals("Sample")) {
        logError("isInStorage: Not a valid sample record.");
        return false;
      }

      DataRecord plateParent =
          ListUtils.getOne("Plate",
              sample.getParentsOfType("Plate", user), false);

      // a sample on a plate does not itself have to be in a storage unit, but then the plate
      // must belong to a storage unit
      if (plateParent == null || plateParent.getParentsOfType("StorageUnit", user).size() == 0) {
        isInStorage = false;
      } else {
        isInStorage = true;
      }

      // OR, the sample record itself is in the storage unit
      if (sample.getParentsOfType("StorageUnit", user).size() != 0) {
        isInStorage = true;
      }

    } catch (Exception e) {
      logError("Unknown error in isInStorage in sampleUtilManager, returning false. "
          + e.getMessage());
    }
    return isInStorage;
  }
}
