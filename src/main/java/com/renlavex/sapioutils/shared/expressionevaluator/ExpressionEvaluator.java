package com.renlavex.sapioutils.shared.expressionevaluator;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Takes either a string containing an arithmetic expression in Rule Derived
 * field syntax to be evaluated , or a list of study data records and a list of
 * data field names for which rules exist. In the former case the expression is
 * evaluated and the result returned. In the latter case, for each dataRecord,
 * each field is retrieved, its rule parsed and evaluated and the DataRecord's
 * field set to the result. The caller is responsible for saving the study data
 * records in the latter case.
 * </p>
 * <p>
 * Note that this class uses the Parser class to do the heavy lifting.
 * </p>
 * 
 */
public class ExpressionEvaluator extends ManagerBase {

  /**
   * Constant representing the STATEMENT_DELIMITER.
   */
  private static final String STATEMENT_DELIMITER = ";";

  /**
   * Constructs a new ExpressionEvaluator instance.
   * 
   * @param managerContext
   *          The manager context used for the new instance.
   */
  public ExpressionEvaluator(ManagerContext managerContext) {
    setManagerContext(managerContext);
  }

  /**
   * Evaluates a formula using the values in the variable list as the variables
   * the the formula. The variable names are expected to be included in the
   * formula
   * inside <code>[...]</code> brackets. Here, &quot;<code>[ ]</code>&quot;
   * brackets refer to the literal square bracket &quot;<code>[</code>&quot; and
   * &quot;<code>]</code>&quot; characters.
   * 
   * @param formula
   *          prameters
   * @param variablesAndValues
   *          prameters
   * @return Result
   * @throws NumberFormatException
   *           NumberFormatException
   * @throws Exception
   *           Exception
   */
  @SuppressWarnings("boxing")
  public Double evaluateExpression(String formula, Map<String, Number> variablesAndValues)
      throws NumberFormatException, Exception {
    // A copy is taken so each substitution below rewrites this local text and the caller's formula
    // stays as given.
    String modifiedFormula = new String(formula);

    for (String variable : variablesAndValues.keySet()) {
      // The variable name goes into the regex unquoted, so its characters act as pattern syntax;
      // matching ignores case and allows spaces inside the brackets, so "[ Mass ]" matches the key
      // "mass".
      Pattern bracketedVariable = Pattern.compile("\\[\\s*" + variable + "\\s*\\]", Pattern.CASE_INSENSITIVE);
      Matcher matcher = bracketedVariable.matcher(modifiedFormula);
      while (matcher.find()) {
        // replace() swaps every copy of the matched text at once, so later find() calls on the
        // stale matcher see positions in the old string; the loop relies on the first replacement
        // covering them all. A key mapped to null is written as the text "null".
        modifiedFormula = modifiedFormula.replace(matcher.group(0), "" + variablesAndValues.get(variable));
      }
    }

    return evaluateExpression(modifiedFormula);
  }

  /**
   * Parse and evaluate a rule expression.
   * 
   * @param formula
   *          parameters
   * @return Result
   * @throws NumberFormatException
   *           when no parse to Double.
   * @throws Exception
   *           from Parser
   */
  public Double evaluateExpression(String formula) throws NumberFormatException, Exception {
    Double result = null;
    Parser prs = new Parser(null, dataMgmtServer, user, pluginLogger);
    // Statements are run in order on one Parser; only the last statement's value is returned, so
    // earlier ones matter only through what the Parser keeps between them, such as assignments. An
    // empty formula still yields one empty statement.
    String[] statements = formula.split(STATEMENT_DELIMITER);
    for (String statement : statements) {
      // May need to handle comments here as well
      prs.setExpression(statement);
      // Expression, character and position are all reset per statement so parsing starts at the
      // start of the new text.
      prs.initExprCharacter();
      prs.initPosition();

      // Throws NumberFormatException if the parser returns text that is not a number, and
      // NullPointerException if it returns null.
      result = Double.parseDouble(prs.parse());
    }

    return result;
  }

  /**
   * Evaluates all the Rule Derived DataFields in a list of StudyDataRecords.
   * 
   * @param dataRecordList
   *          parameters
   * @param fieldNames
   *          parameters
   * @return Result
   * @throws NumberFormatException
   *           when number format is invalid.
   * @throws Exception
   *           from Parser
   */
  public PluginResult evaluateRuleDerivedDataFields(List<DataRecord> dataRecordList, List<String> fieldNames)
      throws NumberFormatException, Exception {
    // The cast picks the Double[] overload; a null array adds no prepended variables.
    return evaluateRuleDerivedDataFields(dataRecordList, fieldNames, (Double[]) null, false);
  }

  /**
   * Evaluates all the Rule Derived DataFields in a list of StudyDataRecords
   * with variables.
   * 
   * @param dataRecordList
   *          parameters
   * @param fieldNames
   *          parameters
   * @param values
   *          parameters
   * @return Result
   * @throws NumberFormatException
   *           when number format is invalid.
   * @throws Exception
   *           from Parser
   */
  public PluginResult evaluateRuleDerivedDataFields(List<DataRecord> dataRecordList, List<String> fieldNames,
      double[] values) throws NumberFormatException, Exception {
    return evaluateRuleDerivedDataFields(dataRecordList, fieldNames, values, false);
  }

  /**
   * Evaluates all the Rule Derived DataFields in a list of StudyDataRecords
   * with variables.
   * 
   * @param dataRecordList
   *          parameters
   * @param fieldNames
   *          parameters
   * @param values
   *          parameters
   * @return Result
   * @throws NumberFormatException
   *           when number format is invalid.
   * @throws Exception
   *           from Parser
   */
  public PluginResult evaluateRuleDerivedDataFields(List<DataRecord> dataRecordList, List<String> fieldNames,
      Double[] values) throws NumberFormatException, Exception {
    return evaluateRuleDerivedDataFields(dataRecordList, fieldNames, values, false);
  }

  /**
   * 
   * @param dataRecordList
   *          parameters
   * @param fieldNames
   *          parameters
   * @param values
   *          parameters
   * @param skipFieldsWithValues
   *          parameters
   * @return Result
   * @throws NumberFormatException
   *           when number format is invalid.
   * @throws Exception
   *           from Parser
   * @throws IllegalArgumentException
   *           when dataRecordList is null or empty.
   */
  public PluginResult evaluateRuleDerivedDataFields(List<DataRecord> dataRecordList, List<String> fieldNames,
      double[] values, boolean skipFieldsWithValues) throws NumberFormatException, Exception {
    // Throws NullPointerException if values is null, unlike the Double[] path, which accepts null.
    Double[] formulaVariables = new Double[values.length];
    for (int index = 0; index < values.length; index++) {
      formulaVariables[index] = values[index];
    }
    return evaluateRuleDerivedDataFields(dataRecordList, fieldNames, formulaVariables, skipFieldsWithValues);
  }

  /**
   * Evaluates all the Rule Derived DataFields in a list of Data Records.
   * 
   * @param dataRecordList
   *          parameters
   * @param fieldNames
   *          parameters
   * @param formulaVariables
   *          parameters
   * @param skipFieldsWithValues
   *          parameters
   * @return Result
   * @throws NumberFormatException
   *           when number format is invalid.
   * @throws Exception
   *           from Parser
   * @throws IllegalArgumentException
   *           when dataRecordList is null or empty.
   */
  @SuppressWarnings("null")
  public PluginResult evaluateRuleDerivedDataFields(final List<DataRecord> dataRecordList, List<String> fieldNames,
      final Double[] formulaVariables, boolean skipFieldsWithValues) throws NumberFormatException, Exception {

    // An empty record list is an error, while an empty field list below is a successful no-op.
    if (dataRecordList == null || dataRecordList.isEmpty()) {
      pluginLogger.logInfo("No Data Records provided to ExpressionEvaluator");
      throw new IllegalArgumentException("No Data Records provided to ExpressionEvaluator");
    }

    if (fieldNames == null || fieldNames.isEmpty()) {
      pluginLogger.logInfo("No fields passed to method");
      return new PluginResult(true);
    }

    // All records are assumed to share the first record's data type; field definitions come only
    // from that type.
    String dataTypeName = dataRecordList.get(0).getDataTypeName();
    DataFieldDefinitionManager dataFieldDefinitionManager = dataMgmtServer.getDataFieldDefManager(user);
    DataFieldDefinitions dataFieldDefintions = dataFieldDefinitionManager.getDataFieldDefinitions(dataTypeName);
    List<DataFieldDefinition> dataFieldDefinitionList = dataFieldDefintions.getDataFieldDefinitionList();

    // Built once and put in front of every rule, so the same a, b, c... values are seen by all
    // fields and records.
    String prependRule = generatePrependRules(formulaVariables);

    List<Map<String, Object>> fieldMaps = null;
    // Stored values are read only when skipping is asked for; otherwise fieldMaps stays null and
    // the check below short-circuits before using it.
    if (skipFieldsWithValues)
      fieldMaps = dataRecordManager.getFieldsForRecords(dataRecordList, user);

    // Get all the changes.
    List<Map<String, Object>> changedFieldMaps = new ArrayList<Map<String, Object>>(dataRecordList.size());
    // One change map per record, at the same index, so results can be written in one batch call at
    // the end.
    for (int recIndex = 0; recIndex < dataRecordList.size(); recIndex++) {
      changedFieldMaps.add(new HashMap<String, Object>());
    }

    // Process the fields with derived field rules
    for (DataFieldDefinition dataFieldDefinition : dataFieldDefinitionList) {
      // Fields are handled in definition order, not fieldNames order; names with no matching
      // definition are ignored.
      if (fieldNames.contains(dataFieldDefinition.dataFieldName)) {
        String dataFieldTag = dataFieldDefinition.tag;
        dataFieldTag = dataFieldTag == null ? "" : dataFieldTag;
        // Only fields whose whole tag matches the rule pattern are evaluated; an untagged field is
        // treated as an empty tag.
        Matcher ruleMatcher = Rule.FORMULA_PATTERN.matcher(dataFieldTag);

        if (ruleMatcher.matches()) {
          String ruleText = prependRule + ruleMatcher.group(1);
          Rule rule = new Rule(ruleText);
          RuleDerivedField ruleDerivedField = new RuleDerivedField(dataFieldDefinition, rule);

          for (int recIndex = 0; recIndex < dataRecordList.size(); recIndex++) {
            DataRecord dataRecord = dataRecordList.get(recIndex);
            // With skipping on, a field is computed only where its stored value is null, so
            // existing values are kept.
            if (!skipFieldsWithValues
                || (fieldMaps.get(recIndex).get(dataFieldDefinition.dataFieldName) == null)) {// Not
                                                                                              // set
                ruleDerivedField.evaluate(dataRecord, dataMgmtServer, user, pluginLogger,
                    changedFieldMaps.get(recIndex));
            }
          }
        }
      }
    }

    // Now that we have all the changes, update all the dataRecords
    dataRecordManager.setFieldsForRecords(dataRecordList, changedFieldMaps, user);
    // Any parse failure leaves the method by exception before this batch write, so no record is
    // updated.
    return new PluginResult(true);
  }

  /**
   * Generates the prepend rule.
   * 
   * @param values
   *          Values may be null; null entries are skipped.
   * @return Result
   */
  private String generatePrependRules(final Double[] values) {
    StringBuilder stringBuilder = new StringBuilder();
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        final Double value = values[i];
        if (value != null) {
          // Index i names the variable: entry 0 becomes a, 1 becomes b, so {2.0, null, 5.0} gives
          // "a=2.0;c=5.0;". Skipped nulls keep later letters in place; past 26 entries the names
          // run beyond z.
          stringBuilder.append((char) ('a' + i)).append("=").append(values[i]).append(";");
        }
      }
    }
    return stringBuilder.toString();
  }
}
