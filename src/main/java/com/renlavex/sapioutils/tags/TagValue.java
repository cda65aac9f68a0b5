/*
 * Concrete tag component adding nothing of its own; each constructor hands the pattern and
 * permutations to the base class unchanged.
 */
package com.renlavex.sapioutils.tags;

import java.util.regex.Pattern;

public class TagValue extends AbstractTagComponent implements com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue {

    public TagValue(Pattern regex, String... permutation) {
        super(regex, permutation);
    }

    public TagValue(Pattern regex) {
        super(regex);
    }

    public TagValue(String... permutation) {
        super(permutation);
    }

}
