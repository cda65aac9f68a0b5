/*
 * Builds an experiment record whose fields hold instrument names and puts it on a task in a
 * workflow context. It then checks that the instrument manager finds instrument names and records
 * from that experiment, by name and by a field label.
 */
package com.renlavex.sapioutils.samples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.managers.InstrumentUtilManager;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class InstrumentJobsTest {

	@Test
	void instrumentsAreFoundFromTaggedExperimentFields() throws Exception {
		try (HostFixture host = new HostFixture()) {
			// Two records are named Bal-1. Lookups return the active one at index 2, not the
			// inactive one.
			List<DataRecord> instruments = host.add("Instrument", Map.of("InstrumentName", "TC-1", "IsActive", true),
					Map.of("InstrumentName", "Bal-1", "IsActive", false), Map.of("InstrumentName", "Bal-1", "IsActive", true));
			DataRecord experiment = host.add("LibraryPrepExperiment", Map.of("ExperimentId", "E-1", "Thermocycler", "TC-1", "Balance", "Bal-1")).get(0);
			Task task = new Task(7);
			task.setDataTypeName("LibraryPrepExperiment");
			task.setInputDataTypeName("LibraryPrepExperiment");
			// Adds a data form for the experiment type to the task, which the task-based lookups
			// below run against.
			task.addTaskDataForm("LibraryPrepExperiment", "Instruments", 0);
			ActiveTask activeTask = TaskContext.activeTask(host, task, experiment);
			ActiveWorkflow workflow = new ActiveWorkflow(1, "Library Prep", null);
			workflow.addActiveTask(activeTask);
			InstrumentUtilManager manager = TaskContext.of(host, host.user, workflow, activeTask).getManager(InstrumentUtilManager.class);

			assertEquals("TC-1", manager.getInstrumentNameFromRecord(experiment));
			assertEquals("TC-1", manager.getInstrumentName(activeTask, experiment));
			assertEquals(instruments.get(0), manager.getInstrumentByName("TC-1"));
			assertEquals(instruments.get(0), manager.getActiveInstrument(activeTask, experiment));
			// A blank name finds no instrument and returns null.
			assertNull(manager.getInstrumentByName(" "));
			// The lowercase label "balance" still finds the Balance field's active instrument. A
			// label with no matching field gives null.
			assertEquals(instruments.get(2), manager.getSelectedInstrument("balance"));
			assertNull(manager.getSelectedInstrument("Centrifuge"));
		}
	}
}
