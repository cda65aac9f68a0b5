/*
 * Checks field-definition lookups, data-type descriptions, form building, temporary definitions,
 * pick lists and data-entry displays against a HostFixture and its ManagerContext. Answers for
 * dialogs are given to host.client before the call that shows them, and what each dialog showed is
 * read back from host.client afterwards. The inner display classes and the anonymous table add
 * every submitted row list to the shared submitted list, so the last test can check the
 * submissions by their position.
 */
package com.renlavex.sapioutils.fieldmaps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlavex.api.datafielddefinition.BooleanFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.IntegerFieldDefinition;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datatype.datatypelayout.DataFormComponent;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.datadefinitions.DataEntryTable;
import com.renlavex.sapioutils.shared.utilities.datadefinitions.DataFieldDefsUtils;
import com.renlavex.sapioutils.shared.utilities.datadefinitions.TempFieldDefUtils;
import com.renlavex.sapioutils.shared.utilities.dataentry.DataEntryDisplay;
import com.renlavex.sapioutils.shared.utilities.dataentry.DataEntryFormDisplay;
import com.renlavex.sapioutils.shared.utilities.dataentry.DataEntryHybridDisplay;
import com.renlavex.sapioutils.shared.utilities.dataentry.DataEntryReturnStatus;
import com.renlavex.sapioutils.shared.utilities.dataentry.impl.SimpleErrorTable;
import com.renlavex.sapioutils.shared.utilities.datatype.DataTypeInfo;
import com.renlavex.sapioutils.shared.utilities.datatype.DataTypeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Field definitions, forms, pick lists and entry dialogs. */
class FormJobsTest {

	/**
	 * JUnit makes a new instance for each test by default, so every test gets its own host, which
	 * close() shuts again.
	 */
	private final HostFixture host = new HostFixture();
	/**
	 * Field initialisers run in textual order, so host already exists when this context is built
	 * from it.
	 */
	private final ManagerContext ctx = host.managerContext(List.of());

	/**
	 * The field initialisers run as part of this constructor, and Java requires any checked
	 * exception they can throw to be declared by it.
	 */
	FormJobsTest() throws Exception {
	}

	@AfterEach
	void close() {
		host.close();
	}

	@Test
	void fieldDefinitionsAndDataTypeInfoDescribeTheSchema() throws Exception {
		FieldDefinitions sample = new FieldDefinitions("Sample", ctx);
		// The Sample type is expected to hold Volume as a double field and ExemplarSampleType as a
		// string field.
		assertTrue(sample.isDoubleField("Volume") && sample.isStringField("ExemplarSampleType"));
		// Padded text is converted to the field's type: " 2.5 " for the double field Volume comes
		// back as 2.5.
		assertEquals(2.5, sample.getConvertedValueForFieldType("Volume", " 2.5 "));
		// The default value comes back as the text "true", not as a Boolean.
		assertEquals("true", new FieldDefinitions("VeloxTestCase", ctx).getDefaultValue("Enabled"));
		List<String> fields = FieldDefinitions.getFields(List.of("Sample", "Plate"), ctx);
		// The combined field list of Sample and Plate is expected to include StorageUnitPath but
		// to leave out both SampleId and RecordId.
		assertTrue(fields.contains("StorageUnitPath") && !fields.contains("SampleId") && !fields.contains("RecordId"));

		DataTypeInfo info = DataTypeUtils.getDataTypeInfo("Sample", host.server, host.user);
		assertEquals("Samples", info.toMap().get("DataTypePluralDisplayName"));
		// HiddenFields is read from the map as a list of field names.
		assertTrue(((List<?>) info.toMap().get("HiddenFields")).contains("ActiveWorkflowId"));
		// an unknown type maps to null and the other types are still described
		Map<String, Map<String, Object>> maps = DataTypeUtils.getDataTypeInfoAsMapByDataTypeName(
				new ArrayList<>(List.of("Sample", "NoSuchType")), host.server, host.user);
		assertEquals("Samples", maps.get("Sample").get("DataTypePluralDisplayName"));
		// containsKey together with a null value shows the unknown type is kept as a key rather
		// than dropped.
		assertTrue(maps.containsKey("NoSuchType") && maps.get("NoSuchType") == null);
		// Descendants of Request are expected to include Sample, Plate and IndexBarcode.
		assertTrue(DataTypeUtils.getDescendantsOfDataType("Request", host.server, host.user)
				.containsAll(List.of("Sample", "Plate", "IndexBarcode")));
		List<DataFieldDefinitions> ordered = DataFieldDefsUtils.getDataFieldDefsOrdered(List.of("Plate", "Sample"), ctx);
		// The definitions follow the order of the names asked for, so Plate comes first and Sample
		// second.
		assertEquals("Sample", ordered.get(1).getDataTypeName());
		// formatSystemFieldsForm changes the stored default layout of Plate, so the layout is read
		// back from the server: the "System Fields" component is expected to be 4 columns wide,
		// with RecordId in form column 2.
		DataFieldDefsUtils.formatSystemFieldsForm("Plate", ctx);
		DataFormComponent systemFields = (DataFormComponent) host.server.getDataTypeManager(host.user)
				.getDataTypeDefinition("Plate").getDefaultDataTypeLayout(host.user).getDataTypeLayoutComponent("System Fields");
		assertEquals(List.of(4, 2), List.of(systemFields.getColumnSpan(), systemFields.getFieldPosition("RecordId").getFormColumn()));
	}

	@Test
	void formBuilderBuildsFormsAndShowsTheEntryDialog() throws Exception {
		FormBuilder builder = new FormBuilder(ctx, "Entry");
		// FieldDefinitionValues is an inner class, so it is created through builder and belongs to
		// that builder.
		FormBuilder.FieldDefinitionValues count = builder.new FieldDefinitionValues("Count");
		count.setFieldType(FormBuilder.FIELD_INTEGER);
		count.setDefaultValue(3);
		builder.addFieldDefinitions(Map.of("Count", count), "Counts");
		IntegerFieldDefinition built = (IntegerFieldDefinition) builder.getDataFieldDefinitions().get("Count");
		// The integer default 3 is stored as the text "3", and the form name comes from the second
		// argument of addFieldDefinitions.
		assertEquals(List.of("3", "Counts"), List.of(built.defaultValue, built.formName));

		DataFieldDefinitions location = builder.getFieldsWithValues("Sample", Map.of("StorageUnitPath", "Freezer A"),
				List.of("Location"));
		// Values in the map become default values of the matching fields; SampleId is expected to
		// be missing from the definitions for the Location form.
		assertEquals("Freezer A", ((StringFieldDefinition) location.get("StorageUnitPath")).defaultValue);
		assertEquals(null, location.get("SampleId"));

		// Reads definitions from the resource path, resolved through this test class; the fields
		// keep the order Barcode, Received, Notes.
		DataFieldDefinitions synergy = builder.fetchDataFieldDefinitionsFromSynergy(getClass(), "Intake",
				"fieldmaps/entry-form.txt");
		assertEquals(List.of("Barcode", "Received", "Notes"), synergy.getDataFieldNameList());

		DataRecord record = host.add("Sample", Map.of("SampleId", "S1", "Volume", 2.0)).get(0);
		host.client.answer(Map.of("Volume", 5.0));
		// The dialog returns the record's fields merged with the answer: SampleId S1 is kept from
		// the record, and Volume 2.0 is replaced by the answered 5.0.
		Map<String, Object> entered = builder.showFieldEntryDialog(record, true);
		assertEquals(List.of("S1", 5.0), List.of(entered.get("SampleId"), entered.get("Volume")));
	}

	@Test
	void tempDefinitionsLayOutFormsAndDisableDependentFields() throws Exception {
		BooleanFieldDefinition pooled = TempFieldDefUtils.setDefFields(new BooleanFieldDefinition(), "Pooled", "Pooled",
				true, true);
		// The list to disable includes Pooled itself, yet the checks below expect only Index to be
		// disabled.
		TempFieldDefUtils.addDisableOtherFieldsWhenTrue(pooled, List.of("Pooled", "Index"));
		StringFieldDefinition index = TempFieldDefUtils.setDefFields(new StringFieldDefinition(), "Index", "Index", true,
				true);
		// Index is given three lines of text; the Pooling form is then expected to be 3 high.
		index.numLines = 3;
		List<DataFieldDefinition> defs = List.of(TempFieldDefUtils.setDefFormFields(pooled, "Pooling", 2, 2, 1),
				TempFieldDefUtils.setDefFormFields(index, "Pooling", 0, 2, 0));
		DataFieldDefinitions built = TempFieldDefUtils.buildDataFieldDefinitions("Temp", defs);
		assertEquals(3, built.getDataForm("Pooling").getHeight());
		// With Pooled true, Index is disabled; with Pooled false, nothing is.
		assertEquals(Set.of("Index"), DataFieldDefsUtils.getDisabledFieldNames(defs, Map.of("Pooled", true), false));
		assertEquals(Set.of(), DataFieldDefsUtils.getDisabledFieldNames(defs, Map.of("Pooled", false), false));
	}

	@Test
	void pickListsReturnTheRecordsPickedAndNothingWhenCancelled() throws Exception {
		List<DataRecord> samples = host.add("Sample", Map.of("SampleId", "S1", "OtherSampleId", "A"),
				Map.of("SampleId", "S2", "OtherSampleId", "B"));
		// The first answer picks S2 in the pick list; the second selects both rows of the
		// selection list, each named as SampleId and OtherSampleId joined by " :: ".
		host.client.answers("S2", List.of("S1 :: A", "S2 :: B"));
		assertEquals(samples.get(1), ListUtils.showDataRecordPickList(samples, "SampleId", null, ctx));
		assertEquals(samples, ListUtils.showDataRecordSelectionList(samples,
				new ArrayList<>(List.of("SampleId", "OtherSampleId")), null, ctx));
		// The pick list showed the SampleId values of both records, in list order.
		assertEquals(List.of("S1", "S2"), host.client.getDisplays("showListDialog").get(0).getDetail());
		// With both answers used, the next dialogs end with no choice: the pick list returns null
		// and the selection list an empty list.
		assertEquals(null, ListUtils.showDataRecordPickList(samples, "SampleId", null, ctx));
		assertEquals(List.of(), ListUtils.showDataRecordSelectionList(samples, "SampleId", null, ctx));
	}

	/**
	 * Shared by the display classes below; each submission is added in call order, so the last
	 * test reads them by index.
	 */
	private List<List<Map<String, Object>>> submitted = new ArrayList<>();

	/**
	 * Builds a single string column named Volume; a new list is returned on each call.
	 */
	private List<DataFieldDefinition> volumeColumn() {
		return List.of(TempFieldDefUtils.setDefFields(new StringFieldDefinition(), "Volume", "Volume", true, true));
	}

	/** A form display of volume rows that keeps what was submitted. */
	class FormDisplay extends DataEntryFormDisplay {
		private final List<Map<String, Object>> rows;

		FormDisplay(List<Map<String, Object>> rows) {
			super(ctx);
			this.rows = rows;
		}

		@Override public List<Map<String, Object>> getInitialFieldsList() { return rows; }
		/**
		 * ArrayList.add always returns true, so submitted always returns true here.
		 */
		@Override protected boolean submitted(List<Map<String, Object>> fieldsList) { return submitted.add(fieldsList); }
		@Override public List<DataFieldDefinition> getInitialDataFieldDefinitions() { return volumeColumn(); }
		@Override public String getTitle() { return "Volumes"; }
		@Override public String getMessage() { return ""; }
	}

	/** The same as a hybrid display: a form for one row, a table for more. */
	class HybridDisplay extends DataEntryHybridDisplay {
		/**
		 * Held only to reuse its rows and to send submissions into the same submitted list.
		 */
		private final FormDisplay form;

		HybridDisplay(List<Map<String, Object>> rows) {
			super(ctx);
			form = new FormDisplay(rows);
		}

		@Override public List<Map<String, Object>> getInitialFieldsList() { return form.rows; }
		@Override protected boolean submitted(List<Map<String, Object>> fieldsList) { return form.submitted(fieldsList); }
		@Override public List<DataFieldDefinition> getInitialDataFieldDefinitions() { return volumeColumn(); }
		@Override public String getTitle() { return "Volumes"; }
		@Override public String getMessage() { return ""; }
	}

	@Test
	void entryDisplaysShowFormsAndTablesAndEndOnSubmitOrCancel() throws Throwable {
		List<Map<String, Object>> two = List.of(Map.of("Volume", "1"), Map.of("Volume", "2"));
		host.client.answers(Map.of("Volume", "10"), Map.of("Volume", "20"));
		// A form display with two rows shows one form per row; the answers 10 and 20 replace the
		// values 1 and 2 and are submitted together.
		assertEquals(DataEntryReturnStatus.SUBMITTED, new FormDisplay(two).display(true));
		host.client.answer(Map.of("Volume", "30"));
		// With one row the hybrid display is expected to show a form, which takes the single map
		// answer 30.
		assertEquals(DataEntryReturnStatus.SUBMITTED, new HybridDisplay(List.of(Map.of("Volume", "3"))).display(true));
		// With two rows it takes a table answer: the empty map keeps row one at "1" and the second
		// map sets row two to "40".
		host.client.answer(List.of(Map.of(), Map.of("Volume", "40")));
		assertEquals(DataEntryReturnStatus.SUBMITTED, new HybridDisplay(two).display(true));
		assertEquals(List.of(List.of(Map.of("Volume", "10"), Map.of("Volume", "20")), List.of(Map.of("Volume", "30")),
				List.of(Map.of("Volume", "1"), Map.of("Volume", "40"))), submitted);
		// The second field-entry dialog is the form for the second row of the first display, so
		// its default is "2".
		DataFieldDefinitions secondForm = (DataFieldDefinitions) host.client.getDisplays("showFieldEntryDialog").get(1)
				.getDetail();
		assertEquals("2", ((StringFieldDefinition) secondForm.get("Volume")).defaultValue);

		SimpleErrorTable errors = new SimpleErrorTable(ctx);
		errors.addErrors(List.of("No volume", "No plate"));
		// With no answer left the error table returns CANCELLED rather than throwing; it is the
		// second table dialog of this test, after the hybrid display's table, and shows one
		// ErrorMessage row per error.
		assertEquals(DataEntryReturnStatus.CANCELLED, errors.display(true));
		assertEquals(List.of(Map.of("ErrorMessage", "No volume"), Map.of("ErrorMessage", "No plate")),
				host.client.getDisplays("showTableEntryDialog").get(1).getDetail());
		host.client.answer(List.of(Map.of(), Map.of()));
		// Answering both rows, even with empty maps, gives SUBMITTED for display(false).
		assertEquals(DataEntryReturnStatus.SUBMITTED, errors.display(false));
		// A form display with no answers left throws CancelException from display(true), unlike
		// the error table.
		assertThrows(CancelException.class, () -> new FormDisplay(two).display(true));

		// This table reports cancelled() as true; with an answer it is still expected to submit,
		// and without one it returns CANCELLED.
		DataEntryTable table = new DataEntryTable(ctx, "Volumes") {
			@Override protected boolean cancelled() { return true; }
			@Override protected boolean submitted(List<Map<String, Object>> rows) { return submitted.add(rows); }
			@Override public String getTitle() { return "Volumes"; }
			@Override public String getMessage() { return ""; }
			@Override public List<DataFieldDefinition> getInitialColumns() { return volumeColumn(); }
			@Override public List<Map<String, Object>> getInitialRows() { return List.of(Map.of("Volume", "5")); }
		};
		host.client.answer(Map.of("Volume", "50"));
		assertEquals(DataEntryTable.ReturnStatus.SUBMITTED, table.display(true));
		assertEquals(DataEntryTable.ReturnStatus.CANCELLED, table.display(true));
		// Index 3 is this table's submission, after the three from the form and hybrid displays;
		// the error table adds nothing to submitted.
		assertEquals(List.of(Map.of("Volume", "50")), submitted.get(3));
	}
}
