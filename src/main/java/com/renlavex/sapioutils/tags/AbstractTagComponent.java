/*
 * Matches text against a tag component's regular expression and keeps the literal permutations it
 * was built from. The constructors settle both together: with permutations and no pattern, the
 * first permutation becomes the pattern; with only a pattern, its source string becomes the sole
 * permutation. getValues scans a string for angle-bracket tokens and, for a dataTypeName token,
 * looks up every data type name through the manager context.
 */
package com.renlavex.sapioutils.tags;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractTagComponent implements
        com.renlavex.sapio.commons.exemplar.tag.interfaces.AbstractTagComponent {

    private ArrayList<String> permutations;

    private Pattern regex;

    protected AbstractTagComponent(String... permutation) {
        this(null, permutation);
    }

    protected AbstractTagComponent(Pattern regex) {
        this(regex, new String[0]);
    }

    /**
     * If the first permutation is not valid regex, the empty fallback matches only an empty
     * string, which matches() rejects as blank, so such a component matches nothing.
     */
    protected AbstractTagComponent(Pattern regex, String... permutation) {
        this.regex = regex;

        int permutationSize = 1;
        if (permutation != null && permutation.length != 0) {
            permutationSize = permutation.length;
        }
        permutations = new ArrayList<>(permutationSize);

        if (permutation != null && permutation.length != 0) {

            for (String permutationVal : permutation) {
                permutations.add(permutationVal);
            }

            if (regex == null) {
                try {
                    this.regex = Pattern.compile(permutation[0]);
                } catch (Exception ex) {
                    //the first permutation is not a valid regex, so fall back to an empty pattern
                    this.regex = Pattern.compile("");
                }
            }

        } else if (regex != null) {
            // The pattern source stands in as the one permutation, e.g. Pattern.compile("a.b")
            // gives permutations ["a.b"]; with neither given, the list stays empty and regex stays
            // null.
            permutations.add(regex.pattern());
        }
    }

    public Pattern getRegex() {
        return regex;
    }

    /**
     * Null flags return the stored pattern; otherwise a new pattern is compiled from the same
     * source on every call, e.g. with Pattern.CASE_INSENSITIVE. matches() checks for a null
     * pattern before calling this.
     */
    public Pattern getRegex(Integer patternFlags) {
        if (patternFlags == null) {
            return this.regex;
        }

        return Pattern.compile(this.regex.pattern(), patternFlags);
    }

    public boolean matches(String value) {
        return matches(value, null);
    }

    /**
     * The whole value must fit the pattern, not just contain it; null, empty or whitespace-only
     * values give false.
     */
    public boolean matches(String value, Integer patternFlags) {
        if (getRegex() != null && !StringUtils.isBlank(value)) {
            return getRegex(patternFlags).matcher(value).matches();
        }
        return false;
    }

    @Override
    public List<String> getPermutations() {
        // The live list, so changes made by a caller change this component.
        return permutations;
    }

    /**
     * Returns null for blank input or when no dataTypeName token is found. Tokens are the shortest
     * text between < and >, so "<a><dataTypeName>" yields "a" then "dataTypeName"; the first
     * dataTypeName hit ends the scan.
     */
    public static Multimap<String, String> getValues(String tokenizedString, ManagerContext managerContext)
            throws Exception {

        Pattern token = Pattern.compile("\\<(.*?)\\>");
        if (StringUtils.isBlank(tokenizedString)) {
            return null;
        }
        Matcher matcher = token.matcher(tokenizedString);

        while (matcher.find()) {
            String foundToken = matcher.group(1);

            if ("dataTypeName".equals(foundToken)) {
                Multimap<String, String> map = HashMultimap.create();
                // Names are fetched for the context's user, and any failure of that call
                // propagates out of this method.
                List<String> dataTypeNames = managerContext.getDataMgmtServer()
                        .getDataTypeManager(managerContext.getUser())
                        .getDataTypeNameList();
                map.putAll("dataTypeName", dataTypeNames);
                return map;
            }
        }
        return null;
    }

}
