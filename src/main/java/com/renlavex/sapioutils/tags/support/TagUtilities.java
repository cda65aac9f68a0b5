/*
 * Static helpers that decide whether a tag's regex-based keys occur among the option keys of a
 * notebook experiment, an experiment entry, a task or a workflow, and return the matching key or
 * its value. Overloads that take server objects fetch the option map for the given user and
 * delegate to the map-based version. Overloads that take a tag class get the shared cached
 * instance from TagManager.getTagInstance and delegate to the instance version. Where a pattern is
 * applied directly it must match the whole key, and when several keys match, the map's iteration
 * order decides which one wins.
 */
package com.renlavex.sapioutils.tags.support;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.eln.experimententry.EnbEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.AbstractTagComponent;
import com.renlavex.sapioutils.tags.FieldTag;
import com.renlavex.sapioutils.tags.MatchingFieldTag;
import com.renlavex.sapioutils.tags.NotebookExperimentEntryKey;
import com.renlavex.sapioutils.tags.NotebookExperimentKey;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.WorkflowKey;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class TagUtilities {


	//Notebook Experiment

	public static boolean isNotebookExperimentKeyInExperiment(NotebookExperimentKey key, Map<String, String> experimentOptions) {
		// Blank option keys are skipped, and matches() requires the regex to cover the whole key,
		// so a key that merely contains the pattern does not count; an empty map gives false.
		return experimentOptions.keySet()
				.stream()
				.filter(option -> !StringUtils.isBlank(option))
				.anyMatch(option -> key.getRegex().matcher(option).matches());
	}

	public static boolean isNotebookExperimentKeyInExperiment(NotebookExperimentKey key, NotebookExperiment notebookExperiment, User user) throws
			RemoteException,
			ServerException {
		Map<String, String> experimentOptions = notebookExperiment.getNotebookExperimentOptionMap(user);

		return isNotebookExperimentKeyInExperiment(key, experimentOptions);
	}

	public static String getNotebookExperimentOptionKey(NotebookExperimentKey key, NotebookExperiment notebookExperiment, User user)
			throws RemoteException,
			ServerException {
		return getNotebookExperimentOptionKey(key, notebookExperiment.getNotebookExperimentOptionMap(user));
	}


	/**
	 * Returns null for a null key or a null or empty map. Example: with pattern text Sample and
	 * first permutation sample, the case-insensitive test passes, so a map holding exactly sample
	 * returns it without a scan, while a map holding only SAMPLE falls through. The scan uses the
	 * key's own matches() and takes the first hit in the map's iteration order.
	 */
	public static String getNotebookExperimentOptionKey(NotebookExperimentKey key, Map<String, String> notebookOptions) {
		if (key == null || notebookOptions == null || notebookOptions.isEmpty()) {
			return null;
		}

		String optionKey = null;
		// Shortcut: when the regex text equals the first permutation, ignoring case, the key is
		// first looked up exactly, case-sensitively; a miss goes on to the regex match.
		// getPermutations() must not be empty, or next() throws.
		if (StringUtils.equalsIgnoreCase(key.getRegex().pattern(), optionKey = key.getPermutations().iterator().next()) && notebookOptions.containsKey(optionKey)) {
			return optionKey;
		}
		optionKey = notebookOptions.keySet()
				.stream()
				.filter(keyStr -> key.matches(keyStr))
				.findFirst()
				.orElse(null);
		return optionKey;
	}

	public static String getNotebookExperimentOptionValue(NotebookExperiment notebookExperiment, NotebookExperimentKey key, User user)
			throws RemoteException,
			ServerException {
		Map<String, String> notebookOptions = notebookExperiment.getNotebookExperimentOptionMap(user);
		return getNotebookExperimentOptionValue(key, notebookOptions);
	}
	/**
	 * Has no literal-key shortcut: it skips blank keys, applies the regex to each remaining key
	 * and returns the mapped value of the first full match, or null when none matches.
	 */
	public static String getNotebookExperimentOptionValue(NotebookExperimentKey key, Map<String, String> notebookOptions) {
		return notebookOptions.keySet()
				.stream()
				.filter(keyStr -> !StringUtils.isBlank(keyStr))
				.filter(keyStr -> key.getRegex().matcher(keyStr).matches())
				.map(keyStr -> notebookOptions.get(keyStr))
				.findFirst()
				.orElse(null);
	}

	/**
	 * True when any of the tag's notebook experiment keys is present; a tag with no such keys
	 * gives false.
	 */
	public static boolean isNotebookExperimentKeyInExperiment(AbstractTag tag, Map<String, String> notebookOptions) {
		return tag.getNotebookExperimentKey()
				.stream()
				.anyMatch(key -> isNotebookExperimentKeyInExperiment(key, notebookOptions));
	}
	
	


	//experiment entry option

	public static boolean isExperimentEntryKeyInEntry(NotebookExperimentEntryKey key, Map<String, String> experimentEntryOptions) {
		// Same blank-skipping, whole-key test as the notebook experiment version, applied to one
		// entry's options.
		return experimentEntryOptions.keySet()
				.stream()
				.filter(option -> !StringUtils.isBlank(option))
				.anyMatch(option -> key.getRegex().matcher(option).matches());
	}

	public static boolean isExperimentEntryKeyInEntry(NotebookExperimentEntryKey key,
			NotebookExperiment notebookExperiment,
			ExperimentEntry entry,
			User user) throws RemoteException,
			ServerException {

		EnbEntry.EnbEntryType entryType = entry.getEnbEntryType();
		//template entry types are checked as their plain counterparts
		if (entryType == EnbEntry.EnbEntryType.TemplateAttachment) {
			entryType = EnbEntry.EnbEntryType.Attachment;
		} else if (entryType == EnbEntry.EnbEntryType.TemplateForm) {
			entryType = EnbEntry.EnbEntryType.Form;
		} else if (entryType == EnbEntry.EnbEntryType.TemplatePlugin) {
			entryType = EnbEntry.EnbEntryType.Plugin;
		} else if (entryType == EnbEntry.EnbEntryType.TemplateTable) {
			entryType = EnbEntry.EnbEntryType.Table;
		}

		// The type filter runs before getEntryOptions, so an entry of an unlisted type returns
		// false without fetching its options; for example a TemplateTable entry passes a key whose
		// list contains Table.
		if (!key.getEntryTypeList().contains(entryType)) {
			return false;
		}

		Map<String, String> entryOptions = notebookExperiment.getEntryOptions(entry, user);

		return isExperimentEntryKeyInEntry(key, entryOptions);
	}

	public static String getExperimentEntryOptionValue(NotebookExperiment notebookExperiment,
			ExperimentEntry entry,
			User user,
			NotebookExperimentEntryKey key) throws RemoteException, ServerException{
		Map<String, String> options = notebookExperiment.getEntryOptions(entry, user);
		return getExperimentEntryOptionValue(key, options);
	}

	/**
	 * Takes the first entry, in the map's iteration order, whose non-blank key the regex fully
	 * matches and returns its value, which may itself be null; no match or an empty map gives
	 * null.
	 */
	public static String getExperimentEntryOptionValue(NotebookExperimentEntryKey key,
			Map<String, String> experimentEntryOptions) {
		Map.Entry<String, String> matchingEntry = experimentEntryOptions.entrySet()
				.stream()
				.filter(entry -> !StringUtils.isBlank(entry.getKey()))
				.filter(entry -> key.getRegex().matcher(entry.getKey()).matches())
				.findFirst()
				.orElse(null);
		if (matchingEntry != null) {
			return matchingEntry.getValue();
		}
		return null;
	}

	public static String getExperimentEntryOptionKey(NotebookExperimentEntryKey key,
			NotebookExperiment notebookExperiment,
			ExperimentEntry entry,
			User user) throws RemoteException,
			ServerException{
		Map<String, String> options = notebookExperiment.getEntryOptions(entry, user);
		return getExperimentEntryOptionKey(key, options);
	}
	/**
	 * Returns the matched option key, not its value, by forwarding to getExperimentEntryOptionKey.
	 */
	public static String getExperimentEntryOptionValueKey(NotebookExperiment notebookExperiment,
			ExperimentEntry entry,
			User user,
			NotebookExperimentEntryKey key) throws RemoteException, ServerException{
		return getExperimentEntryOptionKey(key, notebookExperiment, entry, user);
	}

	/**
	 * Applies the same blank filter and full regex match as getExperimentEntryOptionValue but
	 * returns the key of the first matching entry instead of its value.
	 */
	public static String getExperimentEntryOptionKey(NotebookExperimentEntryKey key,
			Map<String, String> experimentEntryOptions) {
		Map.Entry<String, String> matchingEntry = experimentEntryOptions.entrySet()
				.stream()
				.filter(entry -> !StringUtils.isBlank(entry.getKey()))
				.filter(entry -> key.getRegex().matcher(entry.getKey()).matches())
				.findFirst()
				.orElse(null);
		if (matchingEntry != null) {
			return matchingEntry.getKey();
		}
		return null;
	}
	public static String getExperimentEntryOptionValueKey(NotebookExperimentEntryKey key,
			Map<String, String> experimentEntryOptions) {
		return getExperimentEntryOptionKey(key, experimentEntryOptions);
	}

	/**
	 * True when any of the tag's entry keys matches; no entry-type check is made here, unlike the
	 * overload that takes an ExperimentEntry.
	 */
	public static boolean isExperimentEntryKeyInEntry(AbstractTag tag, Map<String, String> experimentEntryOptions) {
		return tag.getNotebookExperimentEntryKey()
				.stream()
				.anyMatch(key -> isExperimentEntryKeyInEntry(key, experimentEntryOptions));
	}


	//tags

	public static List<MatchingFieldTag> getMatchingFields(FieldTag fieldTag, DataFieldDefinitions defs) {
		List<MatchingFieldTag> matches = new ArrayList<>();
		List<Short>	validTypes	= fieldTag.getValidFieldTypes();
		Pattern		pattern		= fieldTag.getRegex();
		for (DataFieldDefinition def : defs.getDataFieldDefinitionList()) {
			if (validTypes.contains(def.dataFieldType)) {
				String tag = def.tag;
				if (StringUtils.isNotBlank(tag)) {
					Matcher matcher = pattern.matcher(tag);
					if (!StringUtils.isBlank(tag) && matcher.matches()) {
						MatchingFieldTag match = new MatchingFieldTag(fieldTag, def, matcher);
						matches.add(match);
					}
				}
			}
		}
		return matches;
	}


	//tasks

	/**
	 * Returns a matcher for the first key found that matches the pattern in the
	 * task key, from @link{TaskKey.getRegex}.
	 */
	public static Matcher getTagMatcher(TaskKey taskKey, Map<String, String> taskOptions) {
		if (taskKey.getRegex() == null || taskOptions == null || taskOptions.isEmpty()) {
			return null;
		}

		// No blank filter or literal shortcut here; the returned Matcher has already run
		// matches(), so its groups are ready to read, and the first full match in the map's
		// iteration order wins.
		for (String taskOptionKey : taskOptions.keySet()) {
			Matcher keyMatcher = taskKey.getRegex().matcher(taskOptionKey);
			if (keyMatcher.matches()) {
				return keyMatcher;
			}
		}

		return null;
	}

	/**
	 * Returns the option key found that matches the pattern in the task key,
	 * from @link{TaskKey.getRegex}.
	 */
	public static String getTaskOptionKey(TaskKey taskKey, Map<String, String> taskOptions) {
		// Returns null for a null key or a null or empty map; getPermutations() must not be empty,
		// or next() throws.
		if (taskKey == null || taskOptions == null || taskOptions.isEmpty()) {
			return null;
		}

		String taskOptionKey = null;
		// Same literal-key shortcut as the notebook lookup. An exact, case-sensitive containsKey
		// is tried first when the pattern text equals the first permutation.
		if (StringUtils.equalsIgnoreCase(taskKey.getRegex().pattern(), taskOptionKey = taskKey.getPermutations().iterator().next()) && taskOptions.containsKey(taskOptionKey)) {
			return taskOptionKey;
		}
		// Fallback scan over every key, blank ones included, returning the first key the regex
		// fully matches in the map's iteration order.
		for (String optionKey : taskOptions.keySet()) {
			Matcher matcher = taskKey.getRegex().matcher(optionKey);
			if (matcher.matches()) {
				return optionKey;
			}
		}

		return null;
	}

	public static String getWorkflowOptionKey(WorkflowKey workflowKey, Map<String, String> workflowOptions) {
		if (workflowKey == null || workflowOptions == null || workflowOptions.isEmpty()) {
			return null;
		}

		String workflowOptionKey = null;
		// Applies getTaskOptionKey's literal-key shortcut to workflow options: the exact key equal
		// to the first permutation is returned when the pattern text equals that permutation,
		// ignoring case.
		if (StringUtils.equalsIgnoreCase(workflowKey.getRegex().pattern(), workflowOptionKey = workflowKey.getPermutations().iterator().next()) && workflowOptions.containsKey(workflowOptionKey)) {
			return workflowOptionKey;
		}
		for (String optionKey : workflowOptions.keySet()) {
			Matcher matcher = workflowKey.getRegex().matcher(optionKey);
			if (matcher.matches()) {
				return optionKey;
			}
		}

		return null;
	}

	/**
	 * Present exactly when the key lookup returns non-null, so null or empty options give false.
	 */
	public static boolean isTaskKeyInTask(TaskKey taskKey, Map<String, String> taskOptions) {
		return getTaskOptionKey(taskKey, taskOptions) != null;
	}

	public static boolean isWorkflowKeyInWorkflow(WorkflowKey workflowKey, Map<String, String> workflowOptions) {
		return getWorkflowOptionKey(workflowKey, workflowOptions) != null;
	}

	public static String getTaskOptionKey(AbstractTag tag, Map<String, String> taskOptions) {
		if (tag == null || taskOptions == null || taskOptions.isEmpty() || tag.getTaskOptions().isEmpty()) {
			return null;
		}

		String mentionedKey = null;
		// Tries the tag's task keys in collection order and returns the first non-blank key found;
		// if none is found, the result is whatever the last lookup returned, which is null or a
		// blank key.
		for (TaskKey taskKey : tag.getTaskOptions()) {
			if (StringUtils.isNotBlank(mentionedKey = getTaskOptionKey(taskKey, taskOptions))) {
				return mentionedKey;
			}
		}

		return mentionedKey;
	}

	public static String getWorkflowOptionKey(AbstractTag tag, Map<String, String> workflowOptions) {
		if (tag == null || workflowOptions == null || workflowOptions.isEmpty() || tag.getWorkflowOptions().isEmpty()) {
			return null;
		}

		String mentionedKey = null;
		// Same first-non-blank search as the task version, over the tag's workflow keys.
		for (WorkflowKey workflowKey : tag.getWorkflowOptions()) {
			if (StringUtils.isNotBlank(mentionedKey = getWorkflowOptionKey(workflowKey, workflowOptions))) {
				return mentionedKey;
			}
		}

		return mentionedKey;
	}

	public static String getTaskOptionKey(Class<? extends AbstractTag> clazz, Map<String, String> taskOptions)
			throws InstantiationException,
			IllegalAccessException {
		// Uses the single cached instance for the class, so any state the tag holds is shared with
		// every other caller of getTagInstance; instantiation failures surface here.
		return getTaskOptionKey(TagManager.getTagInstance(clazz), taskOptions);
	}

	public static String getWorkflowOptionKey(Class<? extends AbstractTag> clazz, Map<String, String> workflowOptions)
			throws InstantiationException,
			IllegalAccessException {
		return getWorkflowOptionKey(TagManager.getTagInstance(clazz), workflowOptions);
	}

	public static boolean isTaskKeyInTask(AbstractTag tag, Map<String, String> taskOptions) {
		return getTaskOptionKey(tag, taskOptions) != null;
	}

	public static boolean isWorkflowKeyInWorkflow(AbstractTag tag, Map<String, String> workflowOptions) {
		return getWorkflowOptionKey(tag, workflowOptions) != null;
	}

	public static boolean isTaskKeyInTask(Class<? extends AbstractTag> clazz, Map<String, String> taskOptions) throws InstantiationException,
			IllegalAccessException {
		return isTaskKeyInTask(TagManager.getTagInstance(clazz), taskOptions);
	}

	public static boolean isWorkflowKeyInWorkflow(Class<? extends AbstractTag> clazz, Map<String, String> workflowOptions)
			throws InstantiationException,
			IllegalAccessException {
		return isWorkflowKeyInWorkflow(TagManager.getTagInstance(clazz), workflowOptions);
	}

	public static String getTaskOptionValue(TaskKey taskKey, Map<String, String> taskOptions) {
		String taskOptionKey = getTaskOptionKey(taskKey, taskOptions);

		// A null or blank key yields null without a map lookup; otherwise the mapped value is
		// returned, which can itself be null.
		return StringUtils.isBlank(taskOptionKey) ? null : taskOptions.get(taskOptionKey);
	}

	public static String getWorkflowOptionValue(WorkflowKey workflowKey, Map<String, String> workflowOptions) {
		String workflowOptionKey = getWorkflowOptionKey(workflowKey, workflowOptions);

		return StringUtils.isBlank(workflowOptionKey) ? null : workflowOptions.get(workflowOptionKey);
	}

	public static String getTaskOptionValue(AbstractTag tag, Map<String, String> taskOptions) {
		String taskOptionKey = getTaskOptionKey(tag, taskOptions);

		// A null or blank key, which the tag-level lookup returns when none of the tag's keys
		// found a non-blank match, gives null.
		return StringUtils.isBlank(taskOptionKey) ? null : taskOptions.get(taskOptionKey);
	}

	public static String getWorkflowOptionValue(AbstractTag tag, Map<String, String> workflowOptions) {
		String workflowOptionKey = getWorkflowOptionKey(tag, workflowOptions);

		return StringUtils.isBlank(workflowOptionKey) ? null : workflowOptions.get(workflowOptionKey);
	}

	public static String getTaskOptionValue(Class<? extends AbstractTag> clazz, Map<String, String> taskOptions)
			throws InstantiationException,
			IllegalAccessException {
		return getTaskOptionValue(TagManager.getTagInstance(clazz), taskOptions);
	}
	public static String getWorkflowOptionValue(Class<? extends AbstractTag> clazz, Map<String, String> workflowOptions)
			throws InstantiationException,
			IllegalAccessException {
		return getWorkflowOptionValue(TagManager.getTagInstance(clazz), workflowOptions);
	}

	/**
	 * Finds the first {@link AbstractTagComponent} in <code>tagCollection</code>
	 * that matches the given <code>tagValue</code>.
	 *
	 * @param tagCollection
	 *            A {@link Collection} of tag components.
	 * @param tagValue
	 *            A {@link String} which contains the tag value.
	 * @param <T>
	 *            The type of {@link AbstractTagComponent} that is in
	 *            <code>tagCollection</code>.
	 * @return the first component whose
	 *         {@link AbstractTagComponent#matches(String)} accepts
	 *         <code>tagValue</code>, or <code>null</code> if none does or
	 *         <code>tagValue</code> is blank.
	 */
	public static <T extends AbstractTagComponent> T getMatchingTagComponent(Collection<T> tagCollection, String tagValue) {
		if (StringUtils.isNotBlank(tagValue)) {
			// Components are tried in the collection's iteration order, so when several match, the
			// first one iterated is returned.
			for (T tag : tagCollection) {
				if (tag.matches(tagValue)) {
					return tag;
				}
			}
		}
		return null;
	}

	/**
	 * Checks if <code>tagCollection</code> contains an
	 * {@link AbstractTagComponent} that matches the given <code>tagValue</code>.
	 *
	 * @param tagCollection
	 *            A {@link Collection} of tag components.
	 * @param tagValue
	 *            A {@link String} which contains the tag value.
	 * @param <T>
	 *            The type of {@link AbstractTagComponent} that is in
	 *            <code>tagCollection</code>.
	 * @return <code>true</code> if <code>tagValue</code> matches any component
	 *         in the collection based on that component's
	 *         {@link AbstractTagComponent#matches(String)}. <code>false</code>
	 *         otherwise.
	 */
	public static <T extends AbstractTagComponent> boolean containsMatchingTagComponent(Collection<T> tagCollection, String tagValue) {
		return getMatchingTagComponent(tagCollection, tagValue) != null;
	}
}
