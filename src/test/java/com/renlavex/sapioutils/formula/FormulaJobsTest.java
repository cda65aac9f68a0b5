/*
 * Exercises the ExpressionEvaluator manager, taken from a ManagerContext built over records of a
 * HostFixture, which each test opens and closes with try-with-resources. The first test covers
 * free expressions: semicolon-separated statements, variables and bracketed field names resolved
 * from a map, plus parse errors, and a single RuleDerivedField. The second runs the bulk path,
 * which fills rule-backed fields on lists of records.
 */
package com.renlavex.sapioutils.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.expressionevaluator.ExpressionEvaluator;
import com.renlavex.sapioutils.shared.expressionevaluator.Rule;
import com.renlavex.sapioutils.shared.expressionevaluator.RuleDerivedField;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Rules come from the field tags of the host schema: Sample.TotalMass and ReturnPoint.RequiredTotalMass. */
class FormulaJobsTest {

	@Test
	void evaluatesFormulasWithStatementsVariablesAndRecordFields() throws Exception {
		try (HostFixture host = new HostFixture()) {
			DataRecord sample = host.add("Sample", Map.of("SampleId", "S1", "Volume", 20.0, "Concentration", 1.5)).get(0);
			ManagerContext context = host.managerContext(List.of(sample));
			ExpressionEvaluator evaluator = context.getManager(ExpressionEvaluator.class);

			// The bracketed names "[ Volume ]" and "[conc]" must resolve to the map keys "volume"
			// and "Conc" despite the spaces and case. So total = 250 * 6 = 1500, and the last
			// statement gives 1500 / 1000 + 1 = 2.5.
			assertEquals(2.5, evaluator.evaluateExpression("total = [ Volume ] * [conc]; total / 1000 + 1",
					Map.of("volume", 250, "Conc", 6)));
			// Variables from earlier statements carry forward: x = 3, then y = 9, then -(9 - 3) /
			// 1.5 = -4.0.
			assertEquals(-4.0, evaluator.evaluateExpression("x=3; y=x*x; -(y-x)/1.5"));
			// An unclosed parenthesis must raise ParseException, and its message must quote the
			// failing source.
			ParseException error = assertThrows(ParseException.class, () -> evaluator.evaluateExpression("2*(3+"));
			assertTrue(error.getMessage().contains("2*(3+"), error.getMessage());

			// Pairs the schema definition of Sample.TotalMass with an explicit rule, giving 20.0 *
			// 1.5 = 30.0 for this sample.
			RuleDerivedField field = new RuleDerivedField(
					host.server.getDataFieldDefManager(host.user).getDataFieldDefinitions("Sample").get("TotalMass"),
					new Rule("[Volume]*[Concentration]"));
			assertEquals(30.0, field.evaluate(sample, host.server, host.user, context.getPluginLogger()));
			// evaluate both returns the value and writes it to the record.
			assertEquals(30.0, sample.getValue("TotalMass", host.user));
		}
	}

	@Test
	void fillsRuleDerivedFieldsFromTheirTags() throws Exception {
		try (HostFixture host = new HostFixture()) {
			List<DataRecord> samples = host.add("Sample", Map.of("SampleId", "S1", "Volume", 20.0, "Concentration", 1.5),
					Map.of("SampleId", "S2", "Volume", 4.0, "Concentration", 2.5, "TotalMass", 7.0));
			ExpressionEvaluator evaluator = host.managerContext(samples).getManager(ExpressionEvaluator.class);
			// Both samples get TotalMass from their own fields: 20 * 1.5 = 30 and 4 * 2.5 = 10.
			// The 7.0 already on S2 is replaced by this overload.
			evaluator.evaluateRuleDerivedDataFields(samples, List.of("TotalMass", "Volume"));
			assertEquals(30.0, samples.get(0).getValue("TotalMass", host.user));
			assertEquals(10.0, samples.get(1).getValue("TotalMass", host.user));

			List<DataRecord> points = host.add("ReturnPoint", Map.of("Volume", 10.0, "Concentration", 2.0),
					Map.of("Volume", 5.0, "Concentration", 3.0, "RequiredTotalMass", 1.0));
			// In this overload with the array and flag, the point that starts with
			// RequiredTotalMass 1.0 must keep it, while the empty one gets filled.
			evaluator.evaluateRuleDerivedDataFields(points, List.of("RequiredTotalMass"), new double[] {10}, true);
			// The values are committed before they are read back, and the delta of 1e-9 absorbs
			// floating-point rounding in the 22.0.
			host.records.storeAndCommit("rules", host.user);
			assertEquals(22.0, (Double) points.get(0).getValue("RequiredTotalMass", host.user), 1e-9);
			assertEquals(1.0, points.get(1).getValue("RequiredTotalMass", host.user));
		}
	}
}
