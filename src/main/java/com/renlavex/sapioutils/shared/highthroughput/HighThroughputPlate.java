/*
 * Wraps plate records into in-memory plates that hold their source plates, an optional aliquot
 * plate and wrapped wells. The static factory loads the well children of every given plate in one
 * batch, then builds one plate per record with that record as its only source and its wells
 * converted through HighThroughputPlateWell. Plates order by their lowest source plate ID, so
 * several source plates can share one wrapper.
 */
package com.renlavex.sapioutils.shared.highthroughput;

import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Relationships;
import com.renlavex.sapio.commons.recordmodels.ngs.PlateModel;
import com.renlavex.sapio.commons.recordmodels.ngs.PlateWellModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import org.jetbrains.annotations.NotNull;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString from all three fields.
 */
@Data
public class HighThroughputPlate implements Comparable<HighThroughputPlate> {

  /**
   * Starts empty; addSourcePlate and addSourcePlates only append, so duplicates are kept.
   */
  private Collection<PlateModel> sourcePlates = new ArrayList<PlateModel>(4);
  private PlateModel aliquotPlate;
  private Collection<HighThroughputPlateWell> wells = new ArrayList<HighThroughputPlateWell>(96);

  /**
   * Wraps the plate in a one-element list; the batch factory yields one wrapper per input plate,
   * so next() always finds exactly one.
   */
  public static HighThroughputPlate from(PlateModel plate, ExemplarContext exemplarContext) throws Exception {
    return from(Collections.singletonList(plate), exemplarContext).iterator().next();
  }

  public static Collection<HighThroughputPlate> from(Collection<PlateModel> plates, ExemplarContext exemplarContext)
      throws Exception {
    RecordModelManager recMan = exemplarContext.getSingletonManager().getInstance(RecordModelManager.class);
    RecordModelRelationshipManager relationshipMan = recMan.getRelationshipManager();
    // Loads well children for all plates in one call so the per-plate Children lookup below reads
    // already loaded relationships.
    relationshipMan.loadChildren(plates, PlateWellModel.class);

    List<HighThroughputPlate> platePojos = new ArrayList<HighThroughputPlate>(plates.size());
    for (PlateModel plate : plates) {
      Relationships<PlateWellModel> plateWellRecords = plate.get(Children.ofType(PlateWellModel.class));
      HighThroughputPlate platePojo = new HighThroughputPlate();
      platePojo.addSourcePlate(plate);
      platePojo.addWells(HighThroughputPlateWell.from(plateWellRecords));
      platePojos.add(platePojo);
    }
    return platePojos;
  }

  public void addSourcePlate(PlateModel sourcePlate) {
    addSourcePlates(Collections.singletonList(sourcePlate));
  }

  public void addSourcePlates(Collection<PlateModel> sourcePlates) {
    this.sourcePlates.addAll(sourcePlates);
  }

  public void addWell(HighThroughputPlateWell well) {
    addWells(Collections.singletonList(well));
  }

  public void addWells(Collection<HighThroughputPlateWell> wells) {
    this.wells.addAll(wells);
  }

  /**
   * Sorts by the wells' natural ordering into a new list; the stored collection keeps insertion
   * order.
   */
  public List<HighThroughputPlateWell> getSortedWells() {
    return getWells().stream().sorted().collect(Collectors.toList());
  }

  public static Collection<HighThroughputPlateWell> getAllWellsFromPlates(
      Collection<? extends HighThroughputPlate> indexedPlates) {
    // Capacity is only a sizing hint taken from the first plate: 3 plates of 96 wells give 288,
    // and the list still grows if later plates hold more; an empty input gives 0.
    final int totalWellCount = indexedPlates.size()
        * (indexedPlates.isEmpty() ? 0 : indexedPlates.iterator().next().getWells().size());
    List<HighThroughputPlateWell> allWells = new ArrayList<HighThroughputPlateWell>(totalWellCount);
    indexedPlates.forEach((plate) -> allWells.addAll(plate.getWells()));
    return allWells;
  }

  public Collection<String> getSourcePlateIds() {
    return getSourcePlates().stream().map((plate) -> plate.getPlateId()).collect(Collectors.toList());
  }

  /**
   * Compares with 1st source plate IDs.
   */
  @Override
  public int compareTo(@NotNull HighThroughputPlate o) {
    // A plate with no source plates compares as the empty string, so it sorts before a plate whose
    // first ID is "P1".
    String firstPlateId_1 = getSourcePlateIds().stream().sorted(AlphaIntegerStringComparator.ALPHA_INTEGER).findFirst()
        .orElse("");
    String firstPlateId_2 = o.getSourcePlateIds().stream().sorted(AlphaIntegerStringComparator.ALPHA_INTEGER)
        .findFirst().orElse("");
    return AlphaIntegerStringComparator.ALPHA_INTEGER.compare(firstPlateId_1, firstPlateId_2);
  }

}
