package com.renlavex.sapioutils.fieldmaps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.managers.CustomReportHelper;
import com.renlavex.sapioutils.shared.managers.CustomReportManagerExtender;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.PluginManager;
import com.renlavex.sapioutils.shared.utilities.datagrid.CustomDataGridUtilities;
import com.renlavex.sapioutils.shared.utilities.reportiterable.CustomReportRow;
import com.renlavex.sapioutils.shared.utilities.reportiterable.IterableCustomReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Reports, data grids and the plug-in manager. */
class ReportJobsTest {

	private final HostFixture host = new HostFixture();
	private final ManagerContext ctx = host.managerContext(List.of());

	ReportJobsTest() throws Exception {
	}

	@AfterEach
	void close() {
		host.close();
	}

	private List<DataRecord> samples() throws Exception {
		return host.add("Sample", Map.of("SampleId", "S1", "Volume", 1.0), Map.of("SampleId", "S2", "Volume", 2.0),
				Map.of("SampleId", "S3", "Volume", 3.0), Map.of("SampleId", "S4", "Volume", 4.0));
	}

	private CustomReport volumeReport() {
		CustomReport report = new CustomReport("Volumes");
		report.addTerm("Sample", "Volume", ReportTerm.GREATER_THAN, "0");
		report.addColumns("Sample", "SampleId", "Volume");
		return report;
	}

	@Test
	void changedReportsRunOverTheGivenRecordsOnly() throws Exception {
		List<DataRecord> samples = samples();
		CustomReportManager reports = host.server.getCustomReportManager(host.user);
		CustomReportHelper helper = ctx.getManager(CustomReportHelper.class);
		CustomReport changed = helper.changeCustomReport(volumeReport(), List.of(samples.get(3), samples.get(0),
				samples.get(2)));
		List<Map<String, Object>> rows = CustomReportHelper.getListOfFieldsFromReportResult(
				reports.runCustomReport(host.user, changed));
		assertEquals(List.of("S1", "S3", "S4"), rows.stream().map(row -> row.get("SampleId")).sorted().toList());

		CustomReportManagerExtender extender = new CustomReportManagerExtender(reports);
		CustomReport single = extender.runCustomReport(host.user, extender.changeCustomReport(volumeReport(),
				List.of(samples.get(1))));
		assertEquals(List.of(Map.of("SampleId", "S2", "Volume", 2.0)),
				CustomReportManagerExtender.getListOfFieldsFromReportResult(single));

		List<Object> volumes = new ArrayList<>();
		for (CustomReportRow row : new IterableCustomReport(reports.runCustomReport(host.user, volumeReport()))) {
			volumes.add(row.get("Sample", "Volume"));
		}
		assertEquals(List.of(1.0, 2.0, 3.0, 4.0), volumes);
	}

	@Test
	void dataGridShowsTheRecordsAndGivesBackTheSelectedOnes() throws Exception {
		List<DataRecord> samples = samples();
		CustomDataGridUtilities grid = new CustomDataGridUtilities(ctx);
		Map<String, Object> data = grid.getCustomDataSelectionData(samples.subList(0, 2), List.of("SampleId", "NoSuch"),
				List.of(samples.get(0).getRecordId()));
		assertEquals(List.of("SampleId"), data.get("HeadersFieldNames"));
		assertEquals(Map.of("SampleId", "Sample ID"), data.get("HeadersFieldNamesToDisplayNames"));
		assertEquals(Map.of("DataTypeName", "Sample", "RecordId", samples.get(1).getRecordId(), "SampleId", "S2"),
				((List<?>) data.get("RowData")).get(1));

		Map<String, List<Long>> selection = Map.of("Sample", List.of(samples.get(2).getRecordId(), 999L));
		assertEquals(List.of(samples.get(2)), grid.getSelectedRecords(selection));
	}

	/** What the plug-in manager finds and runs. */
	public interface Marker {
		String mark();
	}

	public static class FirstMarker implements Marker {
		@Override
		public String mark() {
			return "first";
		}
	}

	public static class SecondMarker implements Marker {
		@Override
		public String mark() {
			return "second";
		}
	}

	public static class MarkPlugin extends DefaultGenericPlugin {
		@Override
		protected PluginResult run() throws Throwable {
			for (DataRecord record : managerContext.getDataRecordList()) {
				record.setDataField("OtherSampleId", getUserObject(), managerContext.getUser());
			}
			return new PluginResult(true);
		}
	}

	@Test
	void pluginManagerRunsPluginsAndFindsImplementations() throws Exception {
		List<DataRecord> samples = samples();
		PluginManager plugins = host.managerContext(samples.subList(0, 1)).getManager(PluginManager.class);
		assertEquals(true, plugins.runPlugin(MarkPlugin.class.getName(), "marked").isPassed());
		assertEquals("marked", samples.get(0).getDataField("OtherSampleId", host.user));

		List<Class<Marker>> found = plugins.getImplementingClasses(Marker.class, true);
		assertEquals(List.of(FirstMarker.class, SecondMarker.class), found.stream()
				.sorted((a, b) -> a.getName().compareTo(b.getName())).toList());
		assertEquals(List.of("first", "second"), plugins.getInstances(found).stream().map(Marker::mark).sorted()
				.toList());
	}
}
