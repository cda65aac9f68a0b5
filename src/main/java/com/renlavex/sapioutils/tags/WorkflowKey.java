/*
 * Tag component for workflows that holds concrete TagValue objects rather than the interface type.
 * Values are appended one at a time, as a list, or built from a pattern and permutations and
 * returned for further use.
 */
package com.renlavex.sapioutils.tags;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class WorkflowKey extends AbstractTagComponent implements com.renlavex.sapio.commons.exemplar.tag.interfaces.WorkflowKey {

    public WorkflowKey(Pattern regex, String... permutation) {
        super(regex, permutation);
    }

    public WorkflowKey(Pattern regex) {
        super(regex);
    }

    public WorkflowKey(String... permutation) {
        super(permutation);
    }

    private List<TagValue> tagValues = new ArrayList<>(1);

    /**
     * The live list, so a caller's changes affect this key.
     */
    public List<TagValue> getTagValues(){
        return tagValues;
    }

    /**
     * A null list is ignored; duplicates are appended again.
     */
    public void addTagValues(List<TagValue> tagValues) {
        if (tagValues == null){
            return;
        }

        this.tagValues.addAll(tagValues);
    }

    public void addTagValue(TagValue tagValue) {
        this.tagValues.add(tagValue);
    }

    public TagValue addTagValue(String... permutation) {
        // The null pattern makes the new value compile its first permutation, or fall back to an
        // empty pattern if that text is not valid regex.
        return addTagValue(null, permutation);
    }

    public TagValue addTagValue(Pattern regex) {
        return addTagValue(regex, new String[0]);
    }

    public TagValue addTagValue(Pattern regex, String... permutation) {
        TagValue tagValue = new TagValue(regex, permutation);

        this.addTagValue(tagValue);
        return tagValue;
    }

}
