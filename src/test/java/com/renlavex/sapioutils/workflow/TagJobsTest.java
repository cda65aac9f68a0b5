/*
 * Exercises tag support. TagManager maps tags to registered server plugins and describes when each
 * runs. TagUtilities resolves option keys and values from task, workflow, notebook experiment and
 * entry options through regex-based keys. Field definitions are matched by their tag text and then
 * filtered to the fields a task's form shows. The nested plugin and tag classes are fixtures whose
 * settings the assertions read back, and each test builds and closes its own HostFixture and
 * context.
 */
package com.renlavex.sapioutils.workflow;

import static org.junit.jupiter.api.Assertions.*;

import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.eln.experimententry.EnbEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.HostNotebookExperimentManager;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.DefaultServerPlugin;
import com.renlavex.api.plugin.HostServerPluginManager;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.Task;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.tags.*;
import com.renlavex.sapioutils.tags.support.TagManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;

import java.util.*;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Tags: the tag manager, option look-ups by tag and matching fields. */
class TagJobsTest {

	/**
	 * Order 80 with task entry set, which RunTag's run order is expected to describe as "late on
	 * entry".
	 */
	public static class LatePlugin extends DefaultServerPlugin {
		public LatePlugin() {
			setOrder(80);
			setTaskEntry(true);
		}
	}

	/**
	 * Order 100 with action menu and task submit set, which is expected to be described as "last
	 * action menu, on task submit".
	 */
	public static class LastPlugin extends DefaultServerPlugin {
		public LastPlugin() {
			setOrder(100);
			setActionMenu(true);
			setTaskSubmit(true);
		}
	}

	public static class RunTag extends AbstractTag implements Tag {
		public String getTagName() { return "Run"; }
		public String getWorkflowBuilderHelpText() { return ""; }
		public String getTagDocumentation() { return ""; }
		public String getCategory() { return "Test"; }
		/**
		 * The third name matches no registered plugin, and the test expects it to add nothing:
		 * only the two registered plugins appear in the run order.
		 */
		public List<String> getPluginNames() {
			return List.of(LatePlugin.class.getName(), LastPlugin.class.getName(), "no.such.Plugin");
		}
	}

	public static class QcTag extends AbstractTag {
		/**
		 * Group 2 captures the word after "QC ", so the option "QC DNA" yields "DNA". The second
		 * argument is the plain key text, which is tried before the regex.
		 */
		public List<TaskKey> getTaskOptions() { return List.of(new TaskKey(Pattern.compile("QC( (\\w+))?"), "QC STEP")); }
		public List<WorkflowKey> getWorkflowOptions() { return List.of(new WorkflowKey(Pattern.compile("PROCESS.*"), "PROCESS")); }
		public List<NotebookExperimentKey> getNotebookExperimentKey() {
			return List.of(new NotebookExperimentKey(Pattern.compile("ELN QC.*"), "ELN QC"));
		}
	}

	HostFixture host;
	ManagerContext ctx;

	@BeforeEach
	void setUp() throws Exception {
		host = new HostFixture();
		ctx = host.managerContext(new ArrayList<>());
	}

	@AfterEach
	void tearDown() {
		host.close();
	}

	@Test
	void tagManagerRunOrderAndTypes() throws Exception {
		HostServerPluginManager plugins = (HostServerPluginManager) host.server.getServerPluginManager(host.user);
		plugins.registerPlugin(LatePlugin.class);
		plugins.registerPlugin(LastPlugin.class);
		// Tag instances are expected to be cached per class, so two look-ups return the same
		// object.
		assertSame(TagManager.getTagInstance(QcTag.class), TagManager.getTagInstance(QcTag.class));
		try (TagManager tags = new TagManager(ctx)) {
			// The map is looked up by RunTag's class name, and the first tag of that collection is
			// used.
			Tag tag = tags.getFullyQualifiedPluginIdsAndTags().get(RunTag.class.getName()).iterator().next();
			// Compared as sets, so the order in which the two descriptions come back doesn't
			// matter.
			assertEquals(Set.of("late on entry", "last action menu, on task submit"), new HashSet<>(tags.getRunOrderAndTypes(tag)));
		}
	}

	@Test
	void optionLookUpsByTag() throws Exception {
		WorkflowManager wm = host.server.getWorkflowManager(host.user);
		Workflow wf = wm.createWorkflow(host.user);
		wf.getWorkflowOptions().put("PROCESS NAME", "WGS");
		Task task = wm.createTask(host.user);
		task.setTaskName("Quant");
		task.getTaskOptions().put("QC DNA", "Qubit");
		wf.addTask(task);
		// The options are read through the task of the active workflow, not from the task object
		// built above.
		ActiveTask active = wm.createActiveWorkflow(host.user, wf).getActiveTaskList().get(0);
		Map<String, String> options = active.getTask().getTaskOptions();

		// No option is literally "QC STEP", so the key comes from the regex, which matches "QC
		// DNA".
		assertEquals("QC DNA", TagUtilities.getTaskOptionKey(QcTag.class, options));
		assertEquals("Qubit", TagUtilities.getTaskOptionValue(QcTag.class, options));
		assertEquals("DNA", TagUtilities.getTagMatcher(new QcTag().getTaskOptions().get(0), options).group(2));
		// With the flag true, every listed tag must be present. Here only QcTag is listed, and it
		// matches.
		assertTrue(TaskUtilManager.hasTaskTags(active, true, QcTag.class));
		// QcTag's "PROCESS.*" regex matches the workflow option "PROCESS NAME".
		assertEquals("PROCESS NAME", TagUtilities.getWorkflowOptionKey(QcTag.class, wf.getWorkflowOptions()));
		assertEquals("WGS", TagUtilities.getWorkflowOptionValue(QcTag.class, wf.getWorkflowOptions()));

		HostNotebookExperimentManager eln = host.server.getNotebookExperimentManager(host.user);
		NotebookExperiment exp = eln.createNotebookExperiment("Quant run", 0L, null);
		exp.getNotebookExperimentOptionMap().put("ELN QC KIT", "HS");
		ExperimentEntry entry = eln.addEntry(exp, "Results", EnbEntry.EnbEntryType.TemplateForm);
		entry.getEntryOptions().put("ENTRY QC", "yes");
		NotebookExperimentKey expKey = new QcTag().getNotebookExperimentKey().get(0);
		// The key and value look-ups take the experiment and the key in opposite argument order.
		assertEquals("ELN QC KIT", TagUtilities.getNotebookExperimentOptionKey(expKey, exp, host.user));
		assertEquals("HS", TagUtilities.getNotebookExperimentOptionValue(exp, expKey, host.user));
		// Checks the experiment key of a QcTag instance directly against the option map, without a
		// user.
		assertTrue(TagUtilities.isNotebookExperimentKeyInExperiment(new QcTag(), exp.getNotebookExperimentOptionMap()));
		NotebookExperimentEntryKey entryKey = new NotebookExperimentEntryKey(Pattern.compile("ENTRY QC.*"), "ENTRY QC");
		// Entry look-ups read the entry's own options, where "ENTRY QC" fits the "ENTRY QC.*"
		// pattern.
		assertTrue(TagUtilities.isExperimentEntryKeyInEntry(entryKey, exp, entry, host.user));
		assertEquals("yes", TagUtilities.getExperimentEntryOptionValue(exp, entry, host.user, entryKey));
		assertEquals("ENTRY QC", TagUtilities.getExperimentEntryOptionKey(entryKey, exp, entry, host.user));
		// keys built from a regex alone: a miss of the pattern text goes on to the regex match
		assertEquals(List.of("QC DNA", "PROCESS NAME", "ELN QC KIT"), Arrays.asList(
				TagUtilities.getTaskOptionKey(new TaskKey(Pattern.compile("QC .*")), options),
				TagUtilities.getWorkflowOptionKey(new WorkflowKey(Pattern.compile("PROCESS .*")), wf.getWorkflowOptions()),
				TagUtilities.getNotebookExperimentOptionKey(new NotebookExperimentKey(Pattern.compile("ELN .*")), exp, host.user)));
	}

	@Test
	void matchingFieldsAndVisibleTags() throws Exception {
		DataFieldDefinitions defs = host.server.getDataFieldDefManager(host.user).getDataFieldDefinitions("Sample");
		// All three tags fit the pattern, yet only CONC and VOL are expected back, so SampleId is
		// excluded even though its tag text matches.
		defs.get("Concentration").tag = "<!-- QC CONC -->";
		defs.get("Volume").tag = "<!-- QC VOL -->";
		// Volume sits on the Volumes form, which the task below doesn't show, so filtering to
		// visible fields drops it and keeps Concentration.
		defs.get("Volume").formName = "Volumes";
		defs.get("SampleId").tag = "<!-- QC ID -->";
		FieldTag fieldTag = new FieldTag(Pattern.compile("<!-- QC (\\w+) -->"), new ArrayList<>(List.of((short) 1)));
		List<MatchingFieldTag> matches = TagUtilities.getMatchingFields(fieldTag, defs);
		assertEquals(Set.of("CONC", "VOL"), matches.stream().map(m -> m.getTagMatcher().group(1)).collect(Collectors.toSet()));

		WorkflowManager wm = host.server.getWorkflowManager(host.user);
		Workflow wf = wm.createWorkflow(host.user);
		Task task = wm.createTask(host.user);
		task.addTaskDataForm("Sample", "General", 0);
		wf.addTask(task);
		ActiveTask active = wm.createActiveWorkflow(host.user, wf).getActiveTaskList().get(0);
		List<MatchingFieldTag> visible = MatchingFieldTag.filterTagsToVisisble(matches, active);
		assertEquals(List.of("Concentration"), visible.stream().map(MatchingFieldTag::getDataFieldName).collect(Collectors.toList()));

		// getValues maps a <name> placeholder to candidate values. <dataTypeName> is expected to
		// list data type names including Sample, while a lone <fieldName> gives null.
		assertTrue(AbstractTagComponent.getValues("Pick a <dataTypeName>", ctx).get("dataTypeName").contains("Sample"));
		assertNull(AbstractTagComponent.getValues("<fieldName>", ctx));
	}
}
