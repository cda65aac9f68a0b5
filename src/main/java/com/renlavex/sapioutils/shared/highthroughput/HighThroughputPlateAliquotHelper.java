/*
 * Creates high-throughput aliquot (daughter) plates from source plates and stores them in one
 * transaction. createPlateAliquots first draws one new plate ID per plate and loads the sample IDs
 * of existing child wells for every source well; only then does it build the plates. Each plate
 * wrapper gets a child plate record, and each of its wells gets a new well that copies the source
 * well's fields, minus a picklist of excluded fields, and takes a fresh sample ID. The child-ID
 * map is shared state: getNextSampleId reads it and appends to it, so it must be built before any
 * well is created. The excluded-field list and the AliquotHelper are loaded lazily and cached per
 * helper.
 */
package com.renlavex.sapioutils.shared.highthroughput;

import com.renlavex.accessionservice.AccessionServiceBasicManager;
import com.renlavex.accessionservice.configmanager.AccessioningWithConfigManager;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.exception.recoverability.serverexception.UnrecoverableServerException;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.servermanager.PickListConfig;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;
import com.renlavex.sapio.commons.exemplar.context.singleton.IgnoreAccessRestriction;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.RecordModelExemplarAncestorManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;
import com.renlavex.sapio.commons.exemplar.report.datarecordquery.DataRecordQuery;
import com.renlavex.sapio.commons.recordmodels.ngs.PlateModel;
import com.renlavex.sapio.commons.recordmodels.ngs.PlateWellModel;
import com.renlavex.sapioutils.server.ServerManagerContext;
import com.renlavex.sapioutils.shared.managers.AliquotHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;

public class HighThroughputPlateAliquotHelper extends ManagerBase {

    protected RecordModelManager recMan;
    protected RecordModelInstanceManager instMan;
    protected RecordModelTransactionManager transMan;
    protected RecordModelRelationshipManager relationshipMan;
    protected RecordModelExemplarAncestorManager ancestorMan;
    /**
     * Source sample ID to the sample IDs of its child wells, both existing and newly assigned;
     * rebuilt on each createPlateAliquots call.
     */
    private Map<String, List<String>> childSampleIdsByParentSampleId;
    private Collection<String> blacklistedFields;
    private AliquotHelper aliquotHelper;


    @IgnoreAccessRestriction
    private HighThroughputPlateAliquotHelper(ExemplarContext exemplarContext) {
        setExemplarContext(exemplarContext);
        this.recMan = (RecordModelManager) exemplarContext.getSingletonManager().getInstance(RecordModelManager.class);
        this.instMan = recMan.getInstanceManager();
        this.transMan = recMan.getTransactionManager();
        this.relationshipMan = recMan.getRelationshipManager();
        this.ancestorMan = (RecordModelExemplarAncestorManager) recMan.getModelManager(RecordModelExemplarAncestorManager.class);
    }

    /**
     * Creates aliquot plates from the given source plates and stores the changes.
     */
    public Collection<HighThroughputPlate> createDaughterPlates(Collection<PlateModel> sourcePlates) throws Exception {
        Collection<HighThroughputPlate> platePojos = HighThroughputPlate.from(sourcePlates, exemplarContext);
        return createPlateAliquots(platePojos);
    }

    public Collection<HighThroughputPlate> createPlateAliquots(
            Collection<? extends HighThroughputPlate> plateAliquotDefinitions
    ) throws Exception {
        List<PlateModel> aliquotPlates = new ArrayList<>(plateAliquotDefinitions.size());
        // Sorts by HighThroughputPlate's natural order, so plate IDs are handed out in that order.
        List<HighThroughputPlate> sortedIndexedPlates = plateAliquotDefinitions.stream()
                .sorted()
                .collect(Collectors.toList());
        // One ID per plate, fetched in a single batch; the loop takes exactly one per plate.
        Iterator<String> plateIdIterator = getPlateIdIteratorForNewPlates(sortedIndexedPlates.size());
        // Must run before the loop, because getNextSampleId looks up and extends the map this
        // fills.
        buildParentSampleIdToChildIdMapForAliquoting(plateAliquotDefinitions);

        for (HighThroughputPlate indexedPlate : sortedIndexedPlates) {
            aliquotPlates.add( createLibraryPlate(indexedPlate, plateIdIterator.next()) );
        }
        // A single store commits the new plates, the new wells and the zeroed source wells
        // together.
        this.transMan.storeChanges();
        // Returns the same definitions, which now carry references to the aliquot plates and wells
        // set during creation.
        return (Collection<HighThroughputPlate>)plateAliquotDefinitions;
    }

    private Iterator<String> getPlateIdIteratorForNewPlates(int numberOfPlates) throws Exception {
        DataTypeManager dataTypeManager = dataMgmtServer.getDataTypeManager(user);
        VeloxFieldDefinition<?> plateIdField = dataTypeManager
                .getDataTypeDefinition("Plate")
                .getVeloxFieldDefinition("PlateId", user);

        if (plateIdField == null) {
            throw new UnrecoverableServerException(
                "Plate ID field in Plate datatype does not exist."
            );
        }

        Boolean isUniquePlateId = plateIdField.isUniqueValue();
        // isUniqueValue may return null; BooleanUtils.isTrue treats null as false, so that case
        // takes the basic accession path.
        if (BooleanUtils.isTrue(isUniquePlateId)) {
            return AccessioningWithConfigManager.getAccessionList(exemplarContext, "Plate", "PlateId", numberOfPlates).iterator();
        } else {
            AccessionServiceBasicManager asm = (AccessionServiceBasicManager) getInstance(AccessionServiceBasicManager.class);
            Iterable<String> accessionStrings = asm
                    .getGlobalAffixedIDsInBatch(numberOfPlates, "", "", 4, 1000);
            return accessionStrings.iterator();
        }
    }

    private void buildParentSampleIdToChildIdMapForAliquoting(
            Collection<? extends HighThroughputPlate> indexedPlates
    ) throws Exception {
        Collection<HighThroughputPlateWell> allWellsFromPlates = HighThroughputPlate.getAllWellsFromPlates(indexedPlates);
        this.childSampleIdsByParentSampleId = new HashMap<>(allWellsFromPlates.size());
        // Seeds an empty list for each source sample; several wells with the same sample ID share
        // one key.
        allWellsFromPlates.forEach(sourceWell -> childSampleIdsByParentSampleId.put(
                sourceWell.getSourceSampleId(), new ArrayList<>()
        ));
        // If the same source well record appears twice, toMap throws IllegalStateException.
        Map<Long, HighThroughputPlateWell> sourceWellsByRecId = allWellsFromPlates.stream()
                .collect(Collectors.toMap(
                        well -> well.getSourcePlateWell().getRecordId(),
                        well -> well
                ));

        // Finds every existing PlateWell whose parent link is one of the source wells, so sample
        // IDs already used by earlier aliquots are counted.
        Collection<Map<String, Object>> childPlateWellResults = DataRecordQuery
                .select("ParentWellOrSampleRecordId", "SampleId")
                .from("PlateWell")
                .where("ParentWellOrSampleRecordId")
                .equalsTo(sourceWellsByRecId.keySet())
                .run(exemplarContext);
        for (Map<String, Object> resultMap: childPlateWellResults) {
            // The parent link is stored as text (createLibraryWell writes "" + recordId), so it is
            // parsed back to a Long here.
            String sourceRecIdStr = (String)resultMap.get("ParentWellOrSampleRecordId");
            String childSampleId = (String)resultMap.get("SampleId");
            try {
                Long sourceRecId = Long.parseLong(sourceRecIdStr);
                String sourceSampleId = sourceWellsByRecId.get(sourceRecId).getSourceSampleId();
                this.childSampleIdsByParentSampleId.get(sourceSampleId).add(childSampleId);
            } catch (java.lang.NumberFormatException err) {
                String errorMsg = "Failed to extract a numeric record ID value from the source record ID "
                        + sourceRecIdStr + " that's set on a plate well with sample ID " + childSampleId;
                throw new Exception(errorMsg, err);
            }
        }

    }

    private PlateModel createLibraryPlate(HighThroughputPlate platePojo, String nextPlateId) throws Exception {
        Collection<PlateModel> sourcePlates = platePojo.getSourcePlates();
        PlateModel childPlate;
        if (sourcePlates.size() == 1) {
            // we have only one source plate, make a child of it and copy fields
            PlateModel sourcePlate = sourcePlates.iterator().next();
            // A single source gets the new plate as its child and passes on its rows, columns and
            // well count.
            childPlate = sourcePlate.add(Child.create(PlateModel.class) );
            childPlate.setPlateRows( sourcePlate.getPlateRows() );
            childPlate.setPlateColumns( sourcePlate.getPlateColumns() );
            childPlate.setPlateWellCnt( sourcePlate.getPlateWellCnt() );
        } else {
            // we have multiple source plates, make a new plate that is a child of them all;
            // rows, columns and well count are not set here
            childPlate = instMan.addNewRecord(PlateModel.class);
            for (PlateModel sourcePlate: sourcePlates) {
                sourcePlate.add(Child.ref(childPlate));
            }
        }
        childPlate.setPlateId( nextPlateId );
        childPlate.setIsHighThroughput( true );
        // Stored on the wrapper so the caller can read the new plate from the returned
        // definitions.
        platePojo.setAliquotPlate(childPlate);

        // Sample IDs are drawn in the order the wells are visited, so this order decides which
        // well gets which ID.
        for (HighThroughputPlateWell indexedWell : platePojo.getSortedWells()) {
            createLibraryWell(indexedWell, childPlate);
        }
        return childPlate;
    }

    private void createLibraryWell(HighThroughputPlateWell indexedWell, PlateModel childPlate) throws Exception {
        // Wells without a destination get no new well and consume no sample ID.
        if (indexedWell == null || indexedWell.getDestinationWellLocation() == null) {
            return;
        }
        PlateWellModel newPlateWell = childPlate.add( Child.create(PlateWellModel.class) );
        indexedWell.setAliquotPlateWell(newPlateWell);
        PlateWellModel sourcePlateWell = indexedWell.getSourcePlateWell();
        // Copies the map so that removing excluded keys leaves the source well's fields untouched.
        Map<String, Object> plateWellFields = new HashMap<>(sourcePlateWell.getFields());
        plateWellFields.keySet().removeAll(getBlackListedFields());
        newPlateWell.setFields(plateWellFields);
        // These setters run after setFields, so their values replace any copied ones.
        newPlateWell.setPlateId( childPlate.getPlateId() );
        newPlateWell.setExemplarSampleType( getOutputSampleType(sourcePlateWell) );
        newPlateWell.setSampleId( getNextSampleId( sourcePlateWell.getSampleId() ) );
        // This text link is what a later run's query at the parent-ID lookup matches on.
        newPlateWell.setParentWellOrSampleRecordId("" + sourcePlateWell.getRecordId());
        newPlateWell.setSourceSampleRecordId( sourcePlateWell.getSourceSampleRecordId() );
        // Row and column come from the destination location.
        newPlateWell.setRowPosition( indexedWell.getDestinationWellLocation().getRow() );
        newPlateWell.setColPosition( indexedWell.getDestinationWellLocation().getColumn() );

        // Empties the source well by setting volume and concentration to 0; a null volume leaves
        // both unchanged.
        if (sourcePlateWell.getVolume() != null) {
            sourcePlateWell.setVolume(0d);
            sourcePlateWell.setConcentration(0d);
        }
    }

    /**
     * Loaded once per helper; if the picklist is missing, the list is empty and every field is
     * copied.
     */
    protected Collection<String> getBlackListedFields() throws Exception {
        if (this.blacklistedFields != null) {
            return blacklistedFields;
        }
        blacklistedFields = Optional.ofNullable(dataMgmtServer.getPickListManager(user)
                .getPickListConfig("Blacklisted Aliquot Fields"))
                .map(PickListConfig::getEntryList)
                .orElseGet(ArrayList::new);
        return blacklistedFields;
    }

    /**
     * Protected hook; by default the aliquot keeps the source well's sample type.
     */
    protected String getOutputSampleType(PlateWellModel sourcePlateWell) throws Exception {
        return sourcePlateWell.getExemplarSampleType();
    }

    protected String getNextSampleId(String sourceSampleId) throws Exception {
        // The source sample must be a key from the map built before the loop; otherwise the list
        // is null and the add below throws NullPointerException.
        List<String> childSampleIds = this.childSampleIdsByParentSampleId.get(sourceSampleId);
        String nextSampleId = getAliquotHelper().getNextSampleId(sourceSampleId, childSampleIds);
        // Recording the new ID means a later call for the same parent already sees it in the list.
        childSampleIds.add(nextSampleId);
        return nextSampleId;
    }

    private AliquotHelper getAliquotHelper() throws Exception {
        if (this.aliquotHelper == null) {
            this.aliquotHelper = new AliquotHelper(ServerManagerContext.from(exemplarContext));
        }
        return this.aliquotHelper;
    }

}
