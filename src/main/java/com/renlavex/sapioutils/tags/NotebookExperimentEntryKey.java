/*
 * Tag component for notebook experiment entries that records which entry types it applies to and
 * holds a list of tag values. The pattern-and-permutations constructor allows all four types, the
 * comma-separated-string constructor allows those whose names it recognizes, and the others allow
 * none. Getters return immutable snapshots, while the add methods append to the underlying lists,
 * building a TagValue when given a pattern or permutations.
 */
package com.renlavex.sapioutils.tags;

import com.google.common.collect.ImmutableList;
import com.renlavex.api.eln.experimententry.EnbEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class NotebookExperimentEntryKey extends AbstractTagComponent
        implements com.renlavex.sapio.commons.exemplar.tag.interfaces.NotebookExperimentEntryKey {

    /**
     * Field initializers run before this body although the fields are declared below, so
     * entryTypes is already a list here.
     */
    public NotebookExperimentEntryKey(Pattern regex, String... permutation) {
        super(regex, permutation);
        entryTypes.add(EnbEntry.EnbEntryType.Attachment);
        entryTypes.add(EnbEntry.EnbEntryType.Form);
        entryTypes.add(EnbEntry.EnbEntryType.Plugin);
        entryTypes.add(EnbEntry.EnbEntryType.Table);
    }

    public NotebookExperimentEntryKey(Pattern regex) {
        super(regex);
    }

    public NotebookExperimentEntryKey(String... permutation) {
        super(permutation);
    }

    /**
     * Mapped types, in input order; duplicates in the input string are kept.
     */
    private List<EnbEntry.EnbEntryType> entryTypes = new ArrayList<>();
    private List<String> entryTypeStrs = new ArrayList<>();
    /**
     * Each comma-separated piece is kept verbatim in entryTypeStrs even if it maps to no type, so
     * "Form,Table,Note" stores three strings but only Form and Table as types. Pieces are not
     * trimmed, so "Form, Table" leaves " Table" unmapped.
     */
    public NotebookExperimentEntryKey(String entryTypeStrsRaw, Pattern regex, String... permutation) {
        super(regex, permutation);
        if (!StringUtils.isBlank(entryTypeStrsRaw)) {
            String[] entryTypeStrs = entryTypeStrsRaw.split(",");
            for (String entryTypeStr : entryTypeStrs) {
                this.entryTypeStrs.add(entryTypeStr);
                EnbEntry.EnbEntryType type = internalEntryTypeToApiEntryType(entryTypeStr);
                if (type != null) {
                    entryTypes.add(type);
                }
            }
        }
    }

    /**
     * Exact, case-sensitive names; anything else yields null and is skipped by the caller.
     */
    private EnbEntry.EnbEntryType internalEntryTypeToApiEntryType(String entryTypeStr) {
        switch (entryTypeStr) {
            case "Attachment":
                return EnbEntry.EnbEntryType.Attachment;
            case "Form":
                return EnbEntry.EnbEntryType.Form;
            case "Plugin":
                return EnbEntry.EnbEntryType.Plugin;
            case "Table":
                return EnbEntry.EnbEntryType.Table;
            default:
                return null;
        }
    }

    @Override
    public List<EnbEntry.EnbEntryType> getEntryTypeList() {
        // A snapshot, so callers cannot change the stored types through it.
        return ImmutableList.copyOf(this.entryTypes);
    }

    @Override
    public List<String> getEntryTypeStrList() {
        return ImmutableList.copyOf(this.entryTypeStrs);
    }


    /**
     * ImmutableList.copyOf in getTagValues throws on null elements, so values added here must not
     * be null.
     */
    private List<com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue> tagValues = new ArrayList<>(1);

    @Override
    public List<com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue> getTagValues() {
        return ImmutableList.copyOf(tagValues);
    }

    /**
     * A null list is ignored; duplicates are appended again.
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
