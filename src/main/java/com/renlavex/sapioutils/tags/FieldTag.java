/*
 * Tag component for fields whose permutations are put into HTML-comment form before the base class
 * stores them, and which carries a mutable list of allowed field type codes. Constructors that
 * take no list start it empty.
 */
package com.renlavex.sapioutils.tags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FieldTag extends AbstractTagComponent implements com.renlavex.sapio.commons.exemplar.tag.interfaces.FieldTag {

    private List<Short> validFieldTypes;

    public FieldTag(Pattern regex, String... permutation) {
        this(regex, new ArrayList<>(), permutation);
    }

    /**
     * The given list is stored as is, so later additions through this tag also appear in the
     * caller's list.
     */
    public FieldTag(Pattern regex, List<Short> validFieldTypes, String... permutation) {
        super(regex, postProcessPermutations(permutation));
        setValidFieldTypes(validFieldTypes);
    }

    public FieldTag(Pattern regex) {
        super(regex);
        setValidFieldTypes(new ArrayList<>());
    }

    public FieldTag(String... permutation) {
        super(postProcessPermutations(permutation));
        setValidFieldTypes(new ArrayList<>());
    }

    /**
     * Trims each value and adds whichever comment delimiter is missing, e.g. "amount" becomes
     * "<!-- amount -->" and "<!--x" becomes "<!--x -->". When no pattern is given, the base class
     * compiles the first wrapped value as the pattern.
     */
    private static String[] postProcessPermutations(String... permutation) {
        if (permutation == null || permutation.length == 0) {
            return new String[0];
        }

        String[] processedPermutations = new String[permutation.length];
        int index = 0;
        for (String permutationValue : permutation) {
            String val = permutationValue.trim();

            if (!val.startsWith("<!--")) {
                val = "<!-- " + val;
            }

            if (!val.endsWith("-->")) {
                val = val + " -->";
            }

            processedPermutations[index++] = val;
        }
        return processedPermutations;
    }

    @Override
    public List<Short> getValidFieldTypes() {
        return validFieldTypes;
    }

    @Override
    public void setValidFieldTypes(List<Short> newVal) {
        this.validFieldTypes = newVal;
    }

    /**
     * The stored list must be non-null and modifiable for the add methods to work.
     */
    @Override
    public void addValidFieldType(Short fieldType) {
        this.validFieldTypes.add(fieldType);
    }

    @Override
    public void addValidFieldTypes(Short... fieldType) {
        this.validFieldTypes.addAll(Arrays.asList(fieldType));
    }


}
