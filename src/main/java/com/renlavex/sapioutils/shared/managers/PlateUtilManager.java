package com.renlavex.sapioutils.shared.managers;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.enums.Order;
import com.renlavex.sapioutils.shared.utilities.ArgsCheck;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.Location;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.shared.utilities.recpairs.AliquotingException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * This class is intended to capture plate and plate well manipulations, accepting and returning DataRecords (or
 * DataRecordMapPairs) in collections as input and output.
 */
public class PlateUtilManager extends ManagerBase {

   public static final Order ROW_ORDER = Order.ROW;
   public static final Order COL_ORDER = Order.COLUMN;

   private AliquotHelper aliquotHelper = null;

   // Non-required, user defined plate well fields, cached on first use by clearWell
   private static Map<String, Object> fieldsToNull;

   public PlateUtilManager(ManagerContext managerContext) throws RemoteException, NotFound, IoError, ServerException {
      setManagerContext(managerContext);
      user = managerContext.getUser();
      aliquotHelper = new AliquotHelper(managerContext);
   }

   public static Pair<String, Integer> getRowCol(String rowColLocation) {

      return new Location(rowColLocation);
   }

   public void setRowCol(DataRecord target, String rowColLocation) throws RemoteException, ServerException {

      Pair<String, Integer> pair = getRowCol(rowColLocation);
      setRowCol(target, pair);
   }

   public void setRowCol(DataRecord target, Pair<String, Integer> rowColLocation) throws RemoteException,
         ServerException {

      ArgsCheck.isNull(target, rowColLocation);
      Map<String, Object> rowColToSet = new HashMap<String, Object>();
      rowColToSet.put("RowPosition", rowColLocation.getLeft());
      rowColToSet.put("ColPosition", rowColLocation.getRight());
      target.setFields(rowColToSet, user);
   }

   /**
    * Creates an aliquot of each given sample or well in the next empty well of the given plate, iterating the empty
    * wells in column order. The location of each new well is set, and its sample id is derived from the ids of
    * similar siblings of the parent.
    * 
    * @param samplesOrWells
    *           List of DataRecord Samples or Wells
    * @param changedFieldsForNewPlateWells
    *           The overrides for the copy
    * @param thePlate
    *           The target plate
    * @throws RemoteException
    * @throws IoError
    * @throws FilterException
    * @throws NotFound
    * @throws ServerException
    * @throws AliquotingException
    * @throws InvalidValue
    * @throws AlreadyExists
    */
   // Field maps allow customized fields to be added to aliquots
   public void aliquotToPlate(List<DataRecord> samplesOrWells,
         List<Map<String, Object>> changedFieldsForNewPlateWells, DataRecord thePlate) throws RemoteException, IoError,
         ServerException, NotFound, FilterException, AliquotingException, AlreadyExists, InvalidValue {

      if (samplesOrWells == null || samplesOrWells.isEmpty())
         throw new AliquotingException("No samples or wells given to aliquot.");

      List<DataRecordMapPair> samplesOrWellPairs = DataRecordMapPair.toDataRecordMapPairList(samplesOrWells, managerContext);

      // Empty wells are filled in column order: A1, B1, ... H1, then A2 on a 96-well plate.
      List<Location> emptyWells = getEmptyWellsInOrder(thePlate, COL_ORDER);
      if (emptyWells.size() < samplesOrWellPairs.size())
         throw new AliquotingException("Not enough empty wells for the provided parent samples.");
      Iterator<Location> emptyWellItr = emptyWells.iterator();
      Iterator<DataRecordMapPair> sampleOrWellPairItr = samplesOrWellPairs.iterator();

      if (changedFieldsForNewPlateWells == null)
         changedFieldsForNewPlateWells = new ArrayList<>();

      Iterator<Map<String, Object>> fieldsItr = changedFieldsForNewPlateWells.iterator();

      // Names already given per parent pair
      Multimap<DataRecordMapPair, Object> samplePairAndNames = HashMultimap.create();

      // Prepare for bulk record insertion
      List<DataRecord> usedWells = new ArrayList<DataRecord>();
      List<Map<String, Object>> newAliquotFields = new ArrayList<>();
      // The loop stops at whichever runs out first. The empty well count is checked before any
      // child is created, so no parents are left over.
      while (sampleOrWellPairItr.hasNext() && emptyWellItr.hasNext()) {
         DataRecordMapPair sampleOrWellPair = sampleOrWellPairItr.next(); // the next given sample or well
         Location targetLocation = emptyWellItr.next(); // Next column-wise empty well of the target

         // Create and attach a new sample
         DataRecord targetWell = thePlate.addChild("Sample", user); // Add Child and aliquot the parent to it
         usedWells.add(targetWell);
         sampleOrWellPair.getDataRecord().addChild(targetWell, user);

         // Map the initial values; the given overrides are applied last
         Map<String, Object> newFields = aliquotHelper.mapFieldsToAliquotFields(sampleOrWellPair.getFields(), sampleOrWellPair.getDataRecord().getDataTypeName(), "Sample");

         targetLocation.setLocationOn(newFields, false);

         // Find the sample ids of similar siblings
         List<Object> similarNames = aliquotHelper.getSimilarSampleIds(sampleOrWellPair.getDataRecord());

         // Add the new names
         if (samplePairAndNames.containsKey(sampleOrWellPair))
            similarNames.addAll(samplePairAndNames.get(sampleOrWellPair));

         String newName = aliquotHelper.getNextSampleId((String) sampleOrWellPair.get("SampleId"), similarNames);
         newFields.put("SampleId", newName);
         samplePairAndNames.put(sampleOrWellPair, newName);

         // Override maps are matched by position to the parents. When the list is shorter, the
         // later aliquots get no overrides, and extra maps are ignored.
         if (fieldsItr.hasNext())
            newFields.putAll(fieldsItr.next());

         // Add to the list of fields to set
         newAliquotFields.add(newFields);

      }

      // Add all of the values in one batch
      dataRecordManager.setFieldsForRecords(usedWells, newAliquotFields, user);

   }

   /**
    * 
    * @param plate
    * @return mapping of well sampleIds to wells in plate.
    * @throws RemoteException
    * @throws IoError
    * @throws ServerException
    */
   public Map<String, DataRecord> getWellsBySampleId(DataRecord plate) throws RemoteException, IoError, ServerException {

      List<DataRecord> childrenWells = Arrays.asList(plate.getChildrenOfType("Sample", user));
      List<Object> values = dataRecordManager.getValueList(childrenWells, "SampleId", user);

      HashMap<String, DataRecord> mapping = new HashMap<String, DataRecord>();
      int itr = 0;
      for (Object value : values) {
         // Wells with a null or blank SampleId are skipped. itr still advances so that values stay
         // aligned with childrenWells. When two wells share a SampleId, the later one wins.
         if (value == null || ((String) value).isEmpty()) {
            itr++;
            continue;
         }
         mapping.put((String) value, childrenWells.get(itr++));
      }

      return mapping;
   }

   /**
    * 
    * @param plateWells
    * @return map between plate id and a list of wells on that plate
    * @throws RemoteException
    * @throws NotFound
    * @throws ServerException
    */
   public Map<Object, List<DataRecord>> getWellsByPlateId(List<DataRecord> plateWells)
         throws RemoteException, NotFound, ServerException {

      Map<Object, List<DataRecord>> wellsByPlateId = new HashMap<Object, List<DataRecord>>();
      DataTypeManager dataTypeManager = dataMgmtServer.getDataTypeManager(user);
      final long dataTypeId = dataTypeManager.getDataTypeId("Plate");
      // The field holding a well's related plate is named from the Plate data type id, for example
      // "RelatedRecord" + 42 gives "RelatedRecord42".
      final String relatedPlateIdField = "RelatedRecord" + dataTypeId;
      for (DataRecord plateWell : plateWells) {
         final Object plateId = plateWell.getValue(relatedPlateIdField, user);
         // Wells with no related plate are grouped under a null key.
         List<DataRecord> wellsOnPlate = wellsByPlateId.get(plateId);
         if (wellsOnPlate == null) {
            wellsOnPlate = new ArrayList<DataRecord>();
         }
         wellsOnPlate.add(plateWell);
         wellsByPlateId.put(plateId, wellsOnPlate);
      }

      return wellsByPlateId;
   }

   /**
    * 
    * @param plateWells
    * @return map between each well and its plate id
    * @throws RemoteException
    * @throws NotFound
    * @throws ServerException
    */
   Map<DataRecord, Object> getPlateIdByWell(List<DataRecord> plateWells)
         throws RemoteException, NotFound, ServerException {

      Map<DataRecord, Object> plateIdByWell = new HashMap<DataRecord, Object>();
      Map<Object, List<DataRecord>> wellsByPlateId = getWellsByPlateId(plateWells);
      for (Object plateId : wellsByPlateId.keySet()) {
         List<DataRecord> wellsOnPlate = wellsByPlateId.get(plateId);
         for (DataRecord well : wellsOnPlate) {
            plateIdByWell.put(well, plateId);
         }
      }

      return plateIdByWell;
   }

   /**
    * 
    * @param plate
    * @return mapping of rowCol values to wells
    * @throws RemoteException
    * @throws IoError
    * @throws ServerException
    */
   public Map<String, DataRecord> getWellsByPlateRowCol(DataRecord plate) throws RemoteException, IoError, ServerException {

      DataRecord[] childrenWells = plate.getChildrenOfType("Sample", user);

      HashMap<String, DataRecord> mapping = new HashMap<String, DataRecord>();

      List<DataRecordMapPair> childrenPairs = DataRecordMapPair.toDataRecordMapPairList(Arrays.asList(childrenWells), managerContext);

      for (DataRecordMapPair childPair : childrenPairs) {
         // The key is RowPosition + ColPosition, for example "B" + 7 gives "B7". When two wells
         // share a location, the later one wins.
         mapping.put((String) childPair.get("RowPosition") + childPair.get("ColPosition"), childPair.getDataRecord());
      }

      return mapping;
   }

   /**
    * 
    * @param plateWells
    * @return mapping of rowCol values to wells
    * @throws RemoteException
    * @throws IoError
    * @throws ServerException
    */
   public Multimap<String, DataRecord> getWellsByPlateRowCol(List<DataRecord> plateWells)
         throws RemoteException, IoError, ServerException {

      Multimap<String, DataRecord> mapping = HashMultimap.create();

      List<DataRecordMapPair> childrenPairs = DataRecordMapPair.toDataRecordMapPairList(plateWells, managerContext);

      for (DataRecordMapPair childPairs : childrenPairs) {
         mapping.put((String) childPairs.getFields().get("RowPosition") + childPairs.getFields().get("ColPosition"),
               childPairs.getDataRecord());
      }

      return mapping;
   }

   /**
    * 
    * @param plateWells
    * @return mapping of rowCol values to well pairs
    * @throws RemoteException
    * @throws IoError
    * @throws ServerException
    */
   public Multimap<String, DataRecordMapPair> getWellPairsByPlateRowCol(List<DataRecord> plateWells)
         throws RemoteException, IoError, ServerException {

      Multimap<String, DataRecordMapPair> mapping = HashMultimap.create();

      List<DataRecordMapPair> childrenPairs = DataRecordMapPair.toDataRecordMapPairList(plateWells, managerContext);

      for (DataRecordMapPair childPairs : childrenPairs) {
         mapping.put((String) childPairs.getFields().get("RowPosition") + childPairs.getFields().get("ColPosition"),
               childPairs);
      }

      return mapping;
   }

   /**
    * 
    * @return The occupied well pairs of a given plate, mapped on sample ID
    * @throws RemoteException
    * @throws IoError
    * @throws ServerException
    */
   public Map<String, DataRecordMapPair> getWellPairsBySampleId(DataRecord plate)
         throws RemoteException, IoError, ServerException {

      DataRecord[] childrenWells = plate.getChildrenOfType("Sample", user);

      HashMap<String, DataRecordMapPair> mapping = new HashMap<String, DataRecordMapPair>();

      List<DataRecordMapPair> childrenPairs = DataRecordMapPair.toDataRecordMapPairList(Arrays.asList(childrenWells), managerContext);

      for (DataRecordMapPair childPairs : childrenPairs) {
         mapping.put((String) childPairs.getFields().get("SampleId"), childPairs);
      }

      // Wells without a SampleId collapse onto the "" or null key and are dropped here, which
      // leaves only occupied wells.
      mapping.remove(""); // remove the empty field
      mapping.remove(null);

      return mapping;
   }

   /**
    * 
    * @param plate
    * @return mapping of rowCol values to well pairs
    * @throws RemoteException
    * @throws IoError
    * @throws ServerException
    */
   public Map<String, DataRecordMapPair> getWellPairsByPlateRowCol(DataRecord plate)
         throws RemoteException, IoError, ServerException {

      DataRecord[] childrenWells = plate.getChildrenOfType("Sample", user);

      HashMap<String, DataRecordMapPair> mapping = new HashMap<String, DataRecordMapPair>();

      List<DataRecordMapPair> childrenPairs = DataRecordMapPair.toDataRecordMapPairList(Arrays.asList(childrenWells), managerContext);

      for (DataRecordMapPair childPairs : childrenPairs) {
         mapping.put((String) childPairs.getFields().get("RowPosition") + childPairs.getFields().get("ColPosition"),
               childPairs);
      }

      return mapping;
   }

   public Map<Location, DataRecordMapPair> getWellPairsByLocation(DataRecord plate)
         throws RemoteException, IoError, ServerException {

      DataRecord[] childrenWells = plate.getChildrenOfType("Sample", user);

      HashMap<Location, DataRecordMapPair> mapping = new HashMap<Location, DataRecordMapPair>();

      List<DataRecordMapPair> childrenPairs = DataRecordMapPair.toDataRecordMapPairList(Arrays.asList(childrenWells), managerContext);

      for (DataRecordMapPair childPairs : childrenPairs) {
         mapping.put(new Location(childPairs), childPairs);
      }

      return mapping;
   }

   /**
    * 
    * @param plate
    * @return the empty locations of the plate in row order
    * @throws RemoteException
    * @throws IoError
    * @throws ServerException
    * @throws NotFound
    */
   List<Location> getEmptyWellLocations(DataRecord plate) throws RemoteException, IoError, ServerException, NotFound {

      return getEmptyWellsInOrder(plate, Order.ROW);
   }

   /**
    * 
    * @param plate
    * @return the locations of the occupied wells of the plate
    * @throws RemoteException
    * @throws IoError
    * @throws ServerException
    */
   List<Location> getFilledWellLocations(DataRecord plate) throws RemoteException, IoError, ServerException {
      List<DataRecordMapPair> nonEmptyPairs = getNonEmptyWellPairs(plate);
      return Location.getLocations(nonEmptyPairs);
   }

   /**
    * 
    * @param plateWell
    *           The plate well to add to a plate. If the well has a parent plate, it will be removed.
    * @param plate
    *           The plate to receive a new child
    * @return the removed well at location, if it was removed.
    * @throws RemoteException
    * @throws IoError
    * @throws NotFound
    * @throws AlreadyExists
    * @throws ServerException
    */
   public DataRecord replaceWell(DataRecord plate, DataRecord plateWell) throws RemoteException, IoError, NotFound, AlreadyExists, ServerException {

      // Remove existing parent
      List<DataRecord> parentPlates = plateWell.getParentsOfType("Plate", user);
      // The well is detached only when it has exactly one parent plate. With two or more it stays
      // on all of them.
      if (parentPlates.size() == 1) {
         DataRecord parentPlate = parentPlates.get(0);
         parentPlate.removeChild(plateWell, null, user);
      }

      // Remove plate occupant.
      String plateWellLocation = plateWell.getStringVal("RowPosition", user) + plateWell.getShortVal("ColPosition", user);
      Map<String, DataRecord> mappedbyLocation = getWellsByPlateRowCol(plate);
      DataRecord targetWell = mappedbyLocation.get(plateWellLocation);

      if (targetWell != null)
         plate.removeChild(targetWell, null, user);

      // Add well to plate
      plate.addChild(plateWell, user);

      return targetWell;

   }

   /**
    * Swap two wells belonging to the same or different plates.
    * 
    * @param plateWellA
    * @param plateWellB
    * @throws RemoteException
    * @throws IoError
    * @throws NotFound
    * @throws ServerException
    * @throws AlreadyExists
    */
   public void swapWells(DataRecord plateWellA, DataRecord plateWellB)
         throws RemoteException, IoError, NotFound, ServerException, AlreadyExists {

      if (plateWellA == null || plateWellB == null) {
         throw new IllegalArgumentException("Swap wells cannot work with null DataRecords.");
      }

      // Parents
      DataRecord parentPlateA = (DataRecord) plateWellA.getParentsOfType("Plate", user).get(0);
      Map<String, Object> wellAFields = plateWellA.getFields(user);
      String plateWellAPlateRow = (String) wellAFields.get("RowPosition");
      Object plateWellAPlateCol = wellAFields.get("ColPosition"); // kept in the type it was written

      // Now we have to set B's fields
      Map<String, Object> newWellBPosition = new HashMap<String, Object>();
      newWellBPosition.put("RowPosition", plateWellAPlateRow);
      newWellBPosition.put("ColPosition", plateWellAPlateCol);

      DataRecord parentPlateB = (DataRecord) plateWellB.getParentsOfType("Plate", user).get(0);
      Map<String, Object> wellBFields = plateWellB.getFields(user);
      String plateWellBPlateRow = (String) wellBFields.get("RowPosition");
      Object plateWellBPlateCol = wellBFields.get("ColPosition");

      Map<String, Object> newWellAPosition = new HashMap<String, Object>();
      newWellAPosition.put("RowPosition", plateWellBPlateRow);
      newWellAPosition.put("ColPosition", plateWellBPlateCol);

      // Set the new positions before moving the wells between plates
      plateWellA.setFields(newWellAPosition, user);
      plateWellB.setFields(newWellBPosition, user);

      parentPlateA.removeChild(plateWellA, null, user);
      parentPlateB.removeChild(plateWellB, null, user);
      parentPlateA.addChild(plateWellB, user);
      parentPlateB.addChild(plateWellA, user);

   }

   /**
    * 
    * @param plates
    * @return all occupied wells of the supplied plates
    * @throws RemoteException
    * @throws IoError
    * @throws ServerException
    */
   List<DataRecord> getNonEmptyWells(List<DataRecord> plates) throws RemoteException, IoError, ServerException {
      List<DataRecord> nonEmpties = new ArrayList<DataRecord>();
      for (DataRecord plate : plates) {
         nonEmpties.addAll(getNonEmptyWells(plate));
      }

      return nonEmpties;
   }

   /**
    * 
    * @param plates
    * @return an array list of lists, each index link to the plate list, each sublist corresponding to the list of
    *         non-empty wells for that given plate
    * @throws RemoteException
    * @throws IoError
    * @throws ServerException
    */
   List<List<DataRecord>> getNonEmptyWellsPerPlate(List<DataRecord> plates) throws RemoteException, IoError, ServerException {

      List<List<DataRecord>> nonEmptiesList = new ArrayList<List<DataRecord>>();
      for (DataRecord plate : plates) {
         List<DataRecord> nonEmpties = new ArrayList<DataRecord>();
         nonEmpties.addAll(getNonEmptyWells(plate));
         nonEmptiesList.add(nonEmpties);
      }

      return nonEmptiesList;
   }

   /**
    * 
    * @param plates
    * @return a map from each plate's PlateId to the list of non-empty well pairs of that plate
    * @throws RemoteException
    * @throws IoError
    * @throws ServerException
    * @throws NotFound
    */
   Map<String, List<DataRecordMapPair>> getNonEmptyWellPairsPerPlateByName(List<DataRecord> plates)
         throws RemoteException, IoError, ServerException, NotFound {

      Map<String, List<DataRecordMapPair>> nonEmptiesList = new HashMap<>();
      for (DataRecord plate : plates) {
         List<DataRecordMapPair> nonEmpties = new ArrayList<DataRecordMapPair>();
         nonEmpties.addAll(getWellPairsBySampleId(plate).values());
         nonEmptiesList.put(plate.getStringVal("PlateId", user), nonEmpties);
      }

      return nonEmptiesList;
   }

   /**
    * 
    * @param plate
    * @return all occupied wells
    * @throws RemoteException
    * @throws IoError
    * @throws ServerException
    */
   public List<DataRecordMapPair> getNonEmptyWellPairs(DataRecord plate)
         throws RemoteException, IoError, ServerException {

      List<DataRecordMapPair> nonEmpties = new ArrayList<DataRecordMapPair>();

      // everything in the map is not empty, because it was mapped on sampleIds that have values
      nonEmpties.addAll(getWellPairsBySampleId(plate).values());

      return nonEmpties;

   }

   /**
    * 
    * @param plate
    * @return all occupied wells
    * @throws RemoteException
    * @throws IoError
    * @throws ServerException
    */
   public List<DataRecord> getNonEmptyWells(DataRecord plate) throws RemoteException, IoError, ServerException {

      // everything in the map is not empty, because it mapped on sampleIds
      return new ArrayList<DataRecord>(getWellsBySampleId(plate).values());
   }

   /**
    * 
    * @param plate
    * @return an iterator through all occupied wells
    * @throws RemoteException
    * @throws IoError
    * @throws ServerException
    */
   public Iterator<DataRecord> nonEmptyIterator(DataRecord plate) throws RemoteException, IoError, ServerException {

      // everything in the map is not empty, because it mapped on sampleIds
      ArrayList<DataRecord> nonEmpty = new ArrayList<DataRecord>(getWellsBySampleId(plate).values());
      return nonEmpty.iterator();
   }

   /**
    * 
    * @param plate
    * @param order
    * @return an iterator through all unoccupied wells, using the defined order
    * @throws RemoteException
    * @throws IoError
    * @throws ServerException
    * @throws NotFound
    */
   public Iterator<Location> getEmptyLocationIterator(DataRecord plate, String order) throws RemoteException, IoError, ServerException, NotFound {

      return getEmptyWellsInOrder(plate, order).iterator();
   }

   /**
    * 
    * @param plate
    * @param order
    * @return an iterator through all unoccupied wells, using the defined order parameter
    * @throws RemoteException
    * @throws IoError
    * @throws ServerException
    * @throws NotFound
    */
   public Iterator<Location> getEmptyLocationIterator(DataRecord plate, Order order)
         throws RemoteException, IoError, ServerException, NotFound {

      return getEmptyWellsInOrder(plate, order).iterator();
   }

   /**
    * 
    * @param plate
    * @param order
    * @return the empty locations of the plate, in the given order
    * @throws NotFound
    * @throws RemoteException
    */
   public List<Location> getEmptyWellsInOrder(DataRecord plate, Order order)
         throws RemoteException, IoError, ServerException, NotFound {

      return getEmptyWellsInOrder(plate, order.stringValue);
   }

   /**
    * 
    * @param plateRec
    * @param order
    * @return the existing wells of the plate in the given order, or null if a custom plate has no row or column count
    * @throws NotFound
    * @throws RemoteException
    */
   public List<DataRecord> getWellsInOrder(DataRecord plateRec, Order order) throws RemoteException, IoError, NotFound, ServerException {

      DataRecordMapPair plate = new DataRecordMapPair(plateRec, plateRec.getFields(user));

      ArrayList<DataRecord> plateWellsInOrder = new ArrayList<DataRecord>();

      Map<String, DataRecord> wellsByRowCol = getWellsByPlateRowCol(plateRec);

      int plateSize = this.getPlateSize(plate);
      int maxRow = 0;
      int maxCol = 0;
      if (plateSize == 96) {
         maxRow = 8;
         maxCol = 12;
      } else if (plateSize == 384) {
         maxRow = 16;
         maxCol = 24;
      } else if ((plate.get("PlateRows") == null) || (plate.get("PlateColumns") == null)) {
         return null;
      }

      else {
         maxRow = (int) plate.get("PlateRows");
         maxCol = (int) plate.get("PlateColumns");
      }

      if (order.equals(ROW_ORDER)) {
         for (int rowItr = 0; rowItr < maxRow; rowItr++) {

            for (int colItr = 1; colItr <= maxCol; colItr++) {

               // Rows are letters counted from 'A' and columns start at 1, so rowItr 2 with colItr
               // 5 gives "C5". The key has no zero padding, so it matches only unpadded
               // RowPosition + ColPosition keys.
               String loc = "" + (char) ('A' + rowItr) + colItr;

               // if a record exists at the location, add it

               if (wellsByRowCol.get(loc) != null) {

                  plateWellsInOrder.add(wellsByRowCol.get(loc));

               }
            }

         }
      } else if (order.equals(COL_ORDER)) {
         for (int colItr = 1; colItr <= maxCol; colItr++) {

            for (int rowItr = 0; rowItr < maxRow; rowItr++) {

               String loc = "" + (char) ('A' + rowItr) + colItr;

               // if a record exists at the location, add it

               if (wellsByRowCol.get(loc) != null) {

                  plateWellsInOrder.add(wellsByRowCol.get(loc));

               }
            }
         }
      }

      return plateWellsInOrder;
   }

   /**
    * 
    * @param plateRec
    *           The plate
    * @param order
    *           The order string of ROW_ORDER or COL_ORDER
    * @return empty locations, or null if a custom plate has no row or column count
    * @throws RemoteException
    * @throws IoError
    * @throws ServerException
    * @throws NotFound
    */
   public List<Location> getEmptyWellsInOrder(DataRecord plateRec, String order)
         throws RemoteException, IoError, ServerException, NotFound {
      DataRecordMapPair plate = new DataRecordMapPair(plateRec, plateRec.getFields(user));

      ArrayList<Location> emptyPlateWellsInOrder = new ArrayList<Location>();

      List<DataRecord> nonEmpties = getNonEmptyWells(plate.getDataRecord());

      Map<String, DataRecord> wellsByRowCol = getWellsByPlateRowCol(plate.getDataRecord());

      int plateSize = this.getPlateSize(plate);
      int maxRow = 0;
      int maxCol = 0;
      if (plateSize == 96) {
         maxRow = 8;
         maxCol = 12;
      } else if (plateSize == 384) {
         maxRow = 16;
         maxCol = 24;
      } else if ((plate.get("PlateRows") == null) || (plate.get("PlateColumns") == null)) {
         return null;
      }

      else {
         maxRow = (int) plate.get("PlateRows");
         maxCol = (int) plate.get("PlateColumns");
      }

      // An order string that is neither the row nor the column value matches no branch and gives
      // an empty list, not an error.
      if (order.equals(ROW_ORDER.stringValue)) {
         for (int rowItr = 0; rowItr < maxRow; rowItr++) {

            for (int colItr = 1; colItr <= maxCol; colItr++) {

               String loc = "" + (char) ('A' + rowItr) + colItr;

               // if no occupied well is at the location, the location is empty

               if (!nonEmpties.contains(wellsByRowCol.get(loc)))
                  emptyPlateWellsInOrder.add(new Location(loc));
            }

         }
      } else if (order.equals(COL_ORDER.stringValue)) {
         for (int colItr = 1; colItr <= maxCol; colItr++) {

            for (int rowItr = 0; rowItr < maxRow; rowItr++) {

               String loc = "" + (char) ('A' + rowItr) + colItr;

               // if no occupied well is at the location, the location is empty

               if (!nonEmpties.contains(wellsByRowCol.get(loc)))
                  emptyPlateWellsInOrder.add(new Location(loc));

            }
         }
      }

      return emptyPlateWellsInOrder;
   }


   /**
    * 
    * @param plate
    * @return 96 or 384 for supported defaults, otherwise PlateRows * PlateColumns
    * @throws NotFound
    * @throws RemoteException
    */
   public int getPlateSize(DataRecord plate) throws RemoteException, NotFound {

      return getPlateSize(new DataRecordMapPair(plate, plate.getFields(user)));
   }

   /**
    * 
    * @param plate
    * @return 96 or 384 for supported defaults, otherwise PlateRows * PlateColumns
    * @throws RemoteException
    */
   public int getPlateSize(DataRecordMapPair plate) throws RemoteException {

      // PlateWellCnt is a code, not a count: 0 means a 96-well plate and 1 means a 384-well plate.
      // Any other value falls back to PlateRows * PlateColumns, for example 6 rows * 10 columns
      // gives 60. If the value is null, unboxing it for the comparison throws a
      // NullPointerException.
      Short plateWellCnt = (Short) plate.get("PlateWellCnt");
      if (plateWellCnt == 0) {
         return 96;
      }
      if (plateWellCnt == 1) {
         return 384;
      } else {
         Integer numCols = (Integer) plate.get("PlateColumns");
         Integer numRows = (Integer) plate.get("PlateRows");
         if ((numCols != null) && (numRows != null)) {
            return numRows * numCols;
         }
      }
      // This is reached only for a code other than 0 or 1 when either PlateRows or PlateColumns is
      // null.
      throw new UnsupportedOperationException("Plate Util Manager does not support anything other than 96, 384, or (PlateColumns * PlateRows) well plates.");
   }

   /**
    * 
    * @param plateWell
    * @return true if a well has a blank sample Id field, indicating it is not occupied
    * @throws RemoteException
    * @throws NotFound
    */
   public boolean isEmpty(DataRecord plateWell) throws RemoteException, NotFound {

      String sampleId = plateWell.getStringVal("SampleId", user);

      if (sampleId == null || sampleId.isEmpty()) {
         return true;
      }

      return false;
   }

   public void clearWell(DataRecord plateWell) throws RemoteException, ServerException {

      // The cache is static, so the first caller's field definitions are shared by every instance.
      // It is filled without synchronization, and later changes to the Sample definitions are not
      // picked up.
      if (fieldsToNull == null) {
         fieldsToNull = new HashMap<String, Object>();
         DataFieldDefinitionManager definitionManager = dataMgmtServer.getDataFieldDefManager(user);
         DataFieldDefinitions plateWellDefs = definitionManager.getDataFieldDefinitions("Sample");

         List<DataFieldDefinition> plateWellDefList = plateWellDefs.getDataFieldDefinitionList();
         for (DataFieldDefinition def : plateWellDefList) {
            // Location, system and required fields are kept, so a cleared well still sits at the
            // same place.
            if (!def.dataFieldName.equals("RowPosition") && !def.dataFieldName.equals("ColPosition")
                  && !def.isSystemDefined() && !def.required) {
               fieldsToNull.put(def.dataFieldName, null);
            }
         }
      }

      plateWell.setFields(fieldsToNull, user);
   }

   /**
    * 
    * @param index
    *           The index to convert to a location.
    * @param plateSize
    *           The size of the plate. Either 96 or 384.
    * @param padding
    *           Produces 01,02,03...09 when true.
    * @return The string location of the supplied parameters.
    */
   public static String indexToLocation(int index, int plateSize, boolean padding) {

      // Only 96 (8x12) and 384 (16x24) plates are accepted. A negative index is not rejected.
      if (plateSize != 96 && plateSize != 384) {
         throw new IllegalArgumentException(plateSize + " is not a supported platesize");
      } else if (index >= plateSize) {
         throw new IllegalArgumentException(
               "The index(" + index + ") of this location exceeds the platesize(" + plateSize + ").");
      }

      int maxCol = 12;
      if (plateSize == 384)
         maxCol = 24;

      // Row-major: on a 96-well plate, index 13 gives col 13 % 12 + 1 = 2 and row 13 / 12 = 1,
      // which is 'B', so the location is "B2" ("B02" when padded).
      int col = (index % maxCol + 1);
      int row = (index / maxCol);
      row += 65;
      char cRow = (char) (row);

      String fullRowCol = "";
      if (padding && col < 10)
         fullRowCol += cRow + "0" + col;
      else
         fullRowCol += cRow + Integer.toString(col);

      return fullRowCol;
   }

   /**
    * 
    * @param index
    *           The index to convert to a location.
    * @param plateSize
    *           The size of the plate. Either 96 or 384.
    * @param padding
    *           Produces 01,02,03...09 when true.
    * @param order
    *           The preset String acronyms for ROW_ORDER and COL_ORDER
    * @return The string location of the supplied parameters.
    */
   public static String indexToLocation(int index, int plateSize, boolean padding, String order) {

      if (plateSize != 96 && plateSize != 384) {
         throw new IllegalArgumentException(plateSize + " is not a supported platesize");
      } else if (index >= plateSize) {
         throw new IllegalArgumentException(
               "The index(" + index + ") of this location exceeds the platesize(" + plateSize + ").");
      }

      int maxRow = 8;
      int maxCol = 12;
      if (plateSize == 384) {
         maxRow = 16;
         maxCol = 24;
      }
      if (COL_ORDER.stringValue.equalsIgnoreCase(order)) {
         // Column-major: on a 96-well plate, index 13 gives col 13 / 8 + 1 = 2 and row 13 % 8 = 5,
         // which is 'F', so the location is "F2".
         int col = (index / maxRow + 1);
         int row = (index % maxRow);
         row += 65;
         char cRow = (char) (row);

         String fullRowCol = "";
         if (padding && col < 10)
            fullRowCol += cRow + "0" + col;
         else
            fullRowCol += cRow + Integer.toString(col);

         return fullRowCol;
      } else {
         int col = (index % maxCol + 1);
         int row = (index / maxCol);
         row += 65;
         char cRow = (char) (row);

         String fullRowCol = "";
         if (padding && col < 10)
            fullRowCol += cRow + "0" + col;
         else
            fullRowCol += cRow + Integer.toString(col);

         return fullRowCol;
      }
   }

   public static Integer locationToIndex(String location, int plateSize, String order) {

      Pair<String, Integer> loc = getRowCol(location);

      // Any order that is not the column value, including null, uses row order.
      if (COL_ORDER.stringValue.equals(order))
         return (colRowtoIndex(loc.getLeft(), loc.getRight(), plateSize));
      else
         return (rowColtoIndex(loc.getLeft(), loc.getRight(), plateSize));
   }

   public static Integer locationToIndex(String location, int plateSize, Order order) {

      Pair<String, Integer> loc = getRowCol(location);

      if (COL_ORDER.equals(order))
         return (colRowtoIndex(loc.getLeft(), loc.getRight(), plateSize));
      else
         return (rowColtoIndex(loc.getLeft(), loc.getRight(), plateSize));
   }

   /**
    * 
    * @param row
    *           The literal row
    * @param col
    *           The literal col
    * @param plateSize
    *           The total size of the plate.
    * @return An index from a row & col.
    */
   public static int rowColtoIndex(String row, int col, int plateSize) {

      if (plateSize != 96 && plateSize != 384) {
         throw new IllegalArgumentException(plateSize + " is not a supported platesize");
      }

      int maxCol = 12;
      if (plateSize == 384)
         maxCol = 24;

      char charRow = row.charAt(0);
      // Only the first character of the row is read, so rows past 'Z' cannot be expressed.
      // Example: "C" with col 5 on a 96-well plate gives 2 * 12 + 4 = 28.
      int charIntRow = ((int) charRow) - 65;
      return charIntRow * maxCol + (col - 1);
   }

   public static int colRowtoIndex(String row, int col, int plateSize) {

      if (plateSize != 96 && plateSize != 384) {
         throw new IllegalArgumentException(plateSize + " is not a supported platesize");
      }

      int maxRow = 8;
      if (plateSize == 384)
         maxRow = 16;

      char charRow = row.charAt(0);
      int charIntRow = ((int) charRow) - 65;
      // Example: "C" with col 5 on a 96-well plate gives 4 * 8 + 2 = 34, the inverse of
      // column-order indexToLocation.
      return (col - 1) * maxRow + charIntRow;
   }

}
