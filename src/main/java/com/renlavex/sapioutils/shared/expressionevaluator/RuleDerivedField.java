package com.renlavex.sapioutils.shared.expressionevaluator;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.user.User;

import java.util.Map;

/**
 * <p>
 * A data structure of Rule Derived Field, which is a Data Field in a Study Data
 * Definition that has a rule with respect to the value of other data fields in
 * the same data type.
 * </p>
 */
public class RuleDerivedField {

  /**
   * Variable rule.
   */
  private Rule rule;

  /**
   * Variable dataFieldDefinition.
   */
  private DataFieldDefinition dataFieldDefinition;

  /**
   * Creates a new Rule Derived Field for the given data field definition and
   * with the given rule.
   * 
   * @param dataFieldDefinition
   *          parameters
   * @param rule
   *          parameters
   */
  public RuleDerivedField(DataFieldDefinition dataFieldDefinition, Rule rule) {
    setDataFieldDefinition(dataFieldDefinition);
    setRule(rule);
  }

  /**
   * Gets the rule.
   * 
   * @return the rule.
   */
  public Rule getRule() {
    return rule;
  }

  /**
   * Sets the rule.
   * 
   * @param rule
   *          parameters
   */
  public void setRule(Rule rule) {
    this.rule = rule;
  }

  /**
   * Sets the dataFieldDefinition.
   * 
   * @param dataFieldDefinition
   *          parameters
   */
  private void setDataFieldDefinition(DataFieldDefinition dataFieldDefinition) {
    this.dataFieldDefinition = dataFieldDefinition;
  }

  /**
   * Gets the dataFieldType.
   * 
   * @return the dataFieldType.
   */
  public short getDataFieldType() {
    return dataFieldDefinition.dataFieldType;
  }

  /**
   * Gets the dataFieldName.
   * 
   * @return the dataFieldName.
   */
  public String getDataFieldName() {
    return dataFieldDefinition.dataFieldName;
  }

  /**
   * Parses rule, retrieves variables and their values from the given data
   * record substitutes the variables for their values and calls the Parser to
   * evaluate the result. Note that it will throw a NumberFormatException if the
   * expression results in a null or un-parsable string.
   * 
   * @param dataRecord
   *          parameters
   * @param dataMgmtServer
   *          parameters
   * @param user
   *          parameters
   * @param pluginLogger
   *          parameters
   * @return Result
   * @throws NumberFormatException
   *           if the rule evaluates to a null or a bad number.
   * @throws Exception
   *           from parser.
   */
  // TODO Check for errors
  public Double evaluate(DataRecord dataRecord, DataMgmtServer dataMgmtServer, User user, PluginLogger pluginLogger)
      throws NumberFormatException, Exception {
    Double result = null;
    // The record is passed to the Parser so the rule can read that record's field values.
    Parser prs = new Parser(dataRecord, dataMgmtServer, user, pluginLogger);
    String ruleText = rule.getRuleText();
    // Rule text is split on ";" and each statement evaluated in order; the last statement's value
    // is the field's value.
    String[] statements = ruleText.split(";");
    for (String statement : statements) {
      // May need to handle comments here as well
      pluginLogger.logInfo("theRule: " + ruleText);
      prs.setExpression(statement);
      pluginLogger.logInfo("setExpression: " + ruleText);
      prs.initExprCharacter();
      pluginLogger.logInfo("initExprCharacter: " + ruleText);
      prs.initPosition();
      pluginLogger.logInfo("initPosition: " + ruleText);

      // Throws NumberFormatException for non-numeric parser output and NullPointerException for
      // null output; the field is then left unset.
      result = Double.parseDouble(prs.parse());
      pluginLogger.logInfo("result: " + ruleText);
    }

    // Writes straight to the record, unlike the map-based overload, which only records the value
    // for a later batch write.
    dataRecord.setDataField(getDataFieldName(), result, user);

    return result;
  }

  /**
   * Parses rule, retrieves variables and their values from the given data
   * record substitutes the variables for their values and calls the Parser to
   * evaluate the result. Note that it will throw a NumberFormatException if the
   * expression results in a null or un-parsable string.
   * 
   * @param dataRecord
   *          parameters
   * @param dataMgmtServer
   *          parameters
   * @param user
   *          parameters
   * @return Result
   * @param pluginLogger
   *          parameters
   * @param fieldMap
   *          parameters
   * @throws NumberFormatException
   *           if the rule evaluates to a null or a bad number.
   * @throws Exception
   *           from parser.
   */
  // TODO Check for errors
  public Double evaluate(DataRecord dataRecord, DataMgmtServer dataMgmtServer, User user, PluginLogger pluginLogger,
      Map<String, Object> fieldMap) throws NumberFormatException, Exception {
    Double result = null;
    Parser prs = new Parser(dataRecord, dataMgmtServer, user, pluginLogger);
    String ruleText = rule.getRuleText();
    String[] statements = ruleText.split(";");
    for (String statement : statements) {
      // May need to handle comments here as well
      pluginLogger.logInfo("theRule: " + ruleText);
      prs.setExpression(statement);
      pluginLogger.logInfo("setExpression: " + ruleText);
      prs.initExprCharacter();
      pluginLogger.logInfo("initExprCharacter: " + ruleText);
      prs.initPosition();
      pluginLogger.logInfo("initPosition: " + ruleText);

      // Throws NumberFormatException for non-numeric parser output and NullPointerException for
      // null output; fieldMap then gets no entry for this field.
      result = Double.parseDouble(prs.parse());
      pluginLogger.logInfo("result: " + ruleText);
    }

    // Only stores the value; the caller must write fieldMap to the record.
    fieldMap.put(getDataFieldName(), result);

    return result;
  }
}
