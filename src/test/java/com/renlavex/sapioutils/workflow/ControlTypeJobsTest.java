/*
 * Checks control-sample id creation, QC experiment type lookups, and the invocation points
 * reported for a plug-in. Every test gets a fresh host and manager context from setUp, so control
 * numbers start again at 1001. Within a test, each id-creating call consumes the next number.
 * Existing Sample ids are skipped when a new control id is created.
 */
package com.renlavex.sapioutils.workflow;

import static org.junit.jupiter.api.Assertions.*;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.ControlType;
import com.renlavex.sapioutils.shared.enums.PluginInvocationPoint;
import com.renlavex.sapioutils.shared.enums.QcExperimentType;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Control samples, QC experiment types and a plug-in's invocation points. */
class ControlTypeJobsTest {

	public static class SampleToolbarPlugin extends DefaultGenericPlugin {
		public SampleToolbarPlugin() {
			// These two flags, together with onFormToolbar answering true for Sample, produce
			// exactly the three invocation points expected below.
			setTaskEntry(true);
			setTaskSubmit(true);
		}

		@Override
		public boolean onFormToolbar(String dataTypeName) {
			return "Sample".equals(dataTypeName);
		}
	}

	HostFixture host;
	ManagerContext ctx;

	@BeforeEach
	void setUp() throws Exception {
		// A new host for each test keeps records and the control counter from leaking between
		// tests.
		host = new HostFixture();
		ctx = host.managerContext(new ArrayList<>());
	}

	@AfterEach
	void tearDown() {
		host.close();
	}

	@Test
	void controls() throws Exception {
		// Each later call takes the next number in turn, which is why the expected ids run 1002,
		// 1003 and 1004.
		assertEquals(1001, ControlType.getNextControlNumber(ctx));
		assertEquals("Pos-Plate1-1002", ControlType.createControlId(ControlType.POSITIVE_CONTROL, "Plate1", ctx));
		// An empty parent name gives an id with no middle part, and the control map also sets
		// IsControl and IsPooled.
		Map<String, Object> map = ControlType.createControlMap(ControlType.NEGATIVE_CONTROL, "Sample", "", ctx);
		assertEquals(Map.of("IsControl", true, "SampleId", "Neg-1003", "OtherSampleId", "Neg-1003", "IsPooled", false), map);
		DataRecord control = ControlType.createControl(ControlType.EXTRACTION_CONTROL, "Sample", null, ctx);
		assertEquals("Sample", control.getDataTypeName());
		assertEquals("EC-1004", control.getDataField("SampleId", host.user));
		// With extra numbers passed, the first one lands in Volume.
		assertEquals(2.5, ControlType.createControlMap(ControlType.OTHER, "Sample", "", ctx, 2.5, 10.0).get("Volume"));
	}

	@Test
	void controlIdSkipsTakenIds() throws Exception {
		host.add("Sample", Map.of("SampleId", "Neg-1001"), Map.of("SampleId", "1003"));
		// Neg-1001 is taken, so the negative control moves on to 1002. NONE has no prefix: its
		// next number, 1003, clashes with a stored bare id, so it becomes 1004.
		assertEquals("Neg-1002", ControlType.createControlId(ControlType.NEGATIVE_CONTROL, ctx));
		assertEquals("1004", ControlType.createControlId(ControlType.NONE, ctx));
	}

	@Test
	void qcExperimentTypes() throws Exception {
		assertEquals(QcExperimentType.QUBIT, QcExperimentType.getExperimentTypeForExperimentString("qubit"));
		// The whole string must name one experiment, with case ignored. Extra words give UNKNOWN,
		// and a string naming two experiments throws.
		assertEquals(QcExperimentType.UNKNOWN, QcExperimentType.getExperimentTypeForExperimentString("Qubit run 2"));
		assertThrows(UnsupportedOperationException.class,
				() -> QcExperimentType.getExperimentTypeForExperimentString("Qubit and Nanodrop"));
		assertEquals(QcExperimentType.NANODROP, QcExperimentType.getExperimentTypeForDataTypeName("nanodropqcdatum"));
		assertEquals("TapeStation DNA", QcExperimentType.getExperimentNameForPrefix("TSDNA"));
		// In this host setup, Gel Image is the only experiment type returned, and there are no
		// consumable names.
		assertEquals(List.of(QcExperimentType.GEL_IMAGE), QcExperimentType.getExperimentTypeList(ctx));
		assertEquals(List.of("Gel Image"), QcExperimentType.getExperimentNames(ctx));
		assertTrue(QcExperimentType.getPossibleConsumableNames(ctx).isEmpty());
	}

	@Test
	void invocationPointsOfPlugin() throws Throwable {
		SampleToolbarPlugin plugin = new SampleToolbarPlugin();
		plugin.setServerPluginContext(ServerPluginContext.builder().dataMgmtServer(host.server).user(host.user)
				.dataTypeName("Sample").clientCallback(host.client.toOperations()).build());
		assertEquals(List.of(PluginInvocationPoint.TASK_ENTRY, PluginInvocationPoint.TASK_SUBMIT,
				PluginInvocationPoint.FORM_TOOLBAR), PluginInvocationPoint.getInvocationPoints(plugin));
	}
}
