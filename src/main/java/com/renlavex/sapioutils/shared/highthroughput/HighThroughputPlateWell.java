/*
 * Wraps one source plate well for aliquoting. It holds the source well, its sample ID and location
 * as captured at wrap time, a destination location, and the aliquot well that the plate helper
 * fills in later. Destination starts equal to the source location, and ordering is by destination.
 */
package com.renlavex.sapioutils.shared.highthroughput;

import com.renlavex.sapio.commons.recordmodels.ngs.PlateWellModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HighThroughputPlateWell implements Comparable<HighThroughputPlateWell> {
    private HighThroughputWellLocation sourceWellLocation;
    private HighThroughputWellLocation destinationWellLocation;
    private PlateWellModel sourcePlateWell;
    private PlateWellModel aliquotPlateWell;
    private String sourceSampleId;


    public static HighThroughputPlateWell from(PlateWellModel plateWell) {
        // Delegates to the collection version and returns its single element.
        return from( Collections.singletonList(plateWell) ).iterator().next();
    }

    public static Collection<HighThroughputPlateWell> from(Collection<PlateWellModel> plateWells) {
        List<HighThroughputPlateWell> pojos = new ArrayList<>( plateWells.size() );
        for (PlateWellModel plateWell: plateWells) {
            HighThroughputPlateWell pojo = new HighThroughputPlateWell();
            pojo.sourcePlateWell = plateWell;
            // Captured once; later changes to the model's sample ID are not reflected.
            pojo.sourceSampleId = plateWell.getSampleId();
            pojo.sourceWellLocation = HighThroughputWellLocation.from(plateWell);
            // The same location object serves as source and destination, so calling setRow or
            // setColumn on it changes both. setDestinationWellLocation replaces only the
            // reference.
            pojo.destinationWellLocation = pojo.sourceWellLocation;
            pojos.add( pojo );
        }
        return pojos;
    }


    @Override
    public int compareTo(@NotNull HighThroughputPlateWell o) {
        // Compares destination locations only, so two wells bound for the same position compare as
        // 0.
        return HighThroughputWellLocation.compare( this.getDestinationWellLocation(), o.getDestinationWellLocation() );
    }


    public HighThroughputWellLocation getSourceWellLocation() {
        return sourceWellLocation;
    }

    public HighThroughputWellLocation getDestinationWellLocation() {
        return destinationWellLocation;
    }

    public PlateWellModel getSourcePlateWell() {
        return sourcePlateWell;
    }

    public PlateWellModel getAliquotPlateWell() {
        return aliquotPlateWell;
    }

    public String getSourceSampleId() {
        return sourceSampleId;
    }

    public void setDestinationWellLocation(HighThroughputWellLocation destinationWellLocation) {
        this.destinationWellLocation = destinationWellLocation;
    }

    public void setAliquotPlateWell(PlateWellModel aliquotPlateWell) {
        this.aliquotPlateWell = aliquotPlateWell;
    }
}
