package com.renlavex.sapioutils.shared.utilities.sampleidcompare;

import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.util.Comparator;

/**
 * Utility for comparing SampleIDs of some class, X, that implements SampleIdComparable
 * 
 *
 */
public class SampleIdComparator<X> extends ManagerBase implements Comparator<SampleIdComparable<X>> {

    private boolean treatSameStartingIdsAsEqual;

    SampleIdStringComparator sampleIdStringComparator;

    /** Constructor for SampleIdComparator that includes a ManagerContext */
    public SampleIdComparator(final ManagerContext managerContext) {
        this.setManagerContext(managerContext);
        // treatSameStartingIdsAsEqual has not been assigned here, so it holds its default of
        // false.
        sampleIdStringComparator = new SampleIdStringComparator(this.managerContext, treatSameStartingIdsAsEqual);
    }
    
    /** Constructor for SampleIdComparator that includes a ManagerContext and determines if SampleIDs with the same starting numbers are equal */
    public SampleIdComparator(final ManagerContext managerContext, final boolean treatSameStartingIdsAsEqual) {
        this.setManagerContext(managerContext);
        this.treatSameStartingIdsAsEqual = treatSameStartingIdsAsEqual;
        
        sampleIdStringComparator = new SampleIdStringComparator(this.managerContext, this.treatSameStartingIdsAsEqual);
    }


    /** {@inheritDoc} */
    @Override
    public int compare(SampleIdComparable<X> o1, SampleIdComparable<X> o2) {

        // A null item sorts first; if both are null this returns -1 instead of 0.
        if (o1 == null) {
            return -1;
        }
        else if (o2 == null) {
            return 1;
        }

        final String sampleId1 = o1.getSampleId();
        final String sampleId2 = o2.getSampleId();

        // Only the sample ID strings are compared, so nulls returned by getSampleId() are handled
        // by the string comparator.
        return sampleIdStringComparator.compare(sampleId1, sampleId2);
    }
}
