package com.renlavex.sapioutils.shared.expressionevaluator;

import java.util.regex.Pattern;

/**
 * <p>
 * The rule of a Rule Derived field: arithmetic statements separated by
 * <code>;</code>, where the last statement gives the field's value, for
 * example <code>total=[Volume]*[Concentration];total/1000</code>.
 * </p>
 * <p>
 * A field carries its rule in its tag as an HTML comment, as field tags are
 * written, e.g. <code>&lt;!-- RULE [Volume]*[Concentration] --&gt;</code>;
 * the comment may stand among other text and tags of the field.
 * </p>
 */
public class Rule {

  /**
   * Whole-tag match; group 1 is the text between "&lt;!-- RULE " and the first " --&gt;".
   */
  public static final Pattern FORMULA_PATTERN = Pattern.compile("(?s:.*<!-- RULE (.+?(?= -->)) -->.*)");

  /**
   * Variable ruleText.
   */
  private final String ruleText;

  /**
   * Creates a new Rule with the given text.
   * 
   * @param ruleText
   *          the statements of the rule
   */
  public Rule(String ruleText) {
    this.ruleText = ruleText;
  }

  /**
   * Gets the ruleText.
   * 
   * @return the ruleText.
   */
  public String getRuleText() {
    return ruleText;
  }

  @Override
  public String toString() {
    return ruleText;
  }
}
