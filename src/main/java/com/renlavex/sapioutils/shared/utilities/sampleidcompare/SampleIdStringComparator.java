/*
 * Orders sample ID strings part by part: each ID is split on the configured sample delimiter, and
 * parts at the same position are compared as numbers when both are integers and as strings
 * otherwise. The first differing part decides; if all shared parts match, the ID with fewer parts
 * sorts first unless the flag makes such IDs equal.
 */
package com.renlavex.sapioutils.shared.utilities.sampleidcompare;

import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.sapioutils.shared.utilities.NumberUtil;

import java.util.Comparator;
import java.util.regex.Pattern;

/**
 * Utility for comparing SampleID strings, split on the configured sample delimiter
 * 
 *
 */
public class SampleIdStringComparator extends ManagerBase implements Comparator<String> {

    /**
     * When true, IDs whose shared leading parts all match compare as 0 even if one has extra
     * parts, e.g. "S-1" and "S-1-2" with delimiter "-".
     */
    private boolean treatSameStartingIdsAsEqual;

    String delimiter;

    /** Constructor for SampleIdStringComparator that includes a ManagerContext */
    public SampleIdStringComparator(final ManagerContext managerContext) {
        this.setManagerContext(managerContext);
        this.treatSameStartingIdsAsEqual = false;
        
        delimiter = getDelimiter(managerContext);
    }
    
    /** Constructor for SampleIdStringComparator that includes a ManagerContext and determines if SampleIDs with the same starting numbers are equal */
    public SampleIdStringComparator(final ManagerContext managerContext, final boolean treatSameStartingIdsAsEqual) {
        this.setManagerContext(managerContext);
        this.treatSameStartingIdsAsEqual = treatSameStartingIdsAsEqual;
        
        delimiter = getDelimiter(managerContext);
    }
    
    private static String getDelimiter(ManagerContext managerContext) {
        
        // String.split takes a regular expression, so quoting makes a delimiter such as "." or "|"
        // match literally.
        return Pattern.quote(ExemplarConfig.getSampleDelimiter(managerContext));
    }

    @Override
    public int compare(final String sampleId1, final String sampleId2) {
        
        // A null first argument sorts before anything; a null second argument, with a non-null
        // first, sorts after.
        if (sampleId1 == null) {
            return -1;
        }
        else if (sampleId2 == null) {
            return 1;
        }
        
        //Split the sampleId on the delimiter, and compare the parts of the split
        final String[] sampleId1Split = sampleId1.split(delimiter);
        final String[] sampleId2Split = sampleId2.split(delimiter);
        // Only shared positions are compared here; extra parts are settled by length below.
        // String.split drops trailing empty strings, so "S-1-" splits like "S-1".
        int minLength = Math.min(sampleId1Split.length, sampleId2Split.length);
        
        for (int index = 0; index < minLength; index++) {
            final String sampleId1Value = sampleId1Split[index];
            final String sampleId2Value = sampleId2Split[index];
            
            final boolean value1IsInt = NumberUtil.isInteger(sampleId1Value);
            final boolean value2IsInt = NumberUtil.isInteger(sampleId2Value);
            
            // Numeric comparison keeps "S-9" before "S-10": 9 < 10, whereas a string comparison
            // would put "10" first because '1' < '9'.
            if (value1IsInt && value2IsInt) {
                Long sampleId1IntValue = Long.parseLong(sampleId1Value);
                Long sampleId2IntValue = Long.parseLong(sampleId2Value);

                int compareValue = Long.compare(sampleId1IntValue, sampleId2IntValue);
                
                if (compareValue != 0) {
                    return compareValue;
                }
            } //Default to string compare
            else if (sampleId1Value.compareTo(sampleId2Value) != 0) {
                return sampleId1Value.compareTo(sampleId2Value);
            }
        }
        

        if (!treatSameStartingIdsAsEqual) {
            // Shorter ID first: "S-1" (2 parts) versus "S-1-2" (3 parts) gives Integer.compare(2,
            // 3), a negative result.
            return Integer.compare(sampleId1Split.length, sampleId2Split.length);
        }
        
        return 0;
    }
}
