/*
 * Tag component for notebook experiments that holds its own ordered list of tag values, filled
 * from ready-made values or from TagValue components built from a pattern and permutations.
 * Construction goes straight to the base class, which settles the pattern and permutation list.
 */
package com.renlavex.sapioutils.tags;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class NotebookExperimentKey extends AbstractTagComponent
        implements com.renlavex.sapio.commons.exemplar.tag.interfaces.NotebookExperimentKey {

    public NotebookExperimentKey(Pattern regex, String... permutation) {
        super(regex, permutation);
    }

    public NotebookExperimentKey(Pattern regex) {
        super(regex);
    }

    public NotebookExperimentKey(String... permutation) {
        super(permutation);
    }

    private List<com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue> tagValues = new ArrayList<>(1);

    /**
     * Returns the live list, so a caller's changes affect this key.
     */
    @Override
    public List<com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue> getTagValues() {
        return tagValues;
    }

    /**
     * Null input leaves the list unchanged; duplicates are appended again.
     */
    public void addTagValues(List<com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue> tagValues) {
        if (tagValues == null) {
            return;
        }

        this.tagValues.addAll(tagValues);
    }

    @Override
    public void addTagValue(com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue tagValue) {
        this.tagValues.add(tagValue);
    }

    @Override
    public com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue addTagValue(String... permutation) {
        // The null pattern makes the new value compile its first permutation as its pattern.
        return addTagValue(null, permutation);
    }

    @Override
    public com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue addTagValue(Pattern regex) {
        return addTagValue(regex, new String[0]);
    }

    @Override
    public com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue addTagValue(Pattern regex, String... permutation) {
        // Created, appended, then returned so the caller can keep working with it.
        com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue tagValue = new TagValue(regex, permutation);

        this.addTagValue(tagValue);
        return tagValue;
    }

}
