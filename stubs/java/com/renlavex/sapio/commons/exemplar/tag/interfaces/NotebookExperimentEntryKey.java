/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

import com.renlavex.api.eln.experimententry.EnbEntry;

import java.util.List;
import java.util.regex.Pattern;

/**
 * A key among the options of a notebook experiment entry, limited to some entry types.
 */
public interface NotebookExperimentEntryKey extends AbstractTagComponent {

	List<EnbEntry.EnbEntryType> getEntryTypeList();

	List<String> getEntryTypeStrList();

	List<TagValue> getTagValues();

	void addTagValue(TagValue tagValue);

	TagValue addTagValue(String... permutation);

	TagValue addTagValue(Pattern regex);

	TagValue addTagValue(Pattern regex, String... permutation);
}
