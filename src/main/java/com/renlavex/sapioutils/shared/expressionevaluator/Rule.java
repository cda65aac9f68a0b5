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
 * written, e.g. <code>&lt;!-- RULE: [Volume]*[Concentration] --&gt;</code>
 * (also <code>RULE=text</code> or <code>RULE text</code>); the comment may
 * stand among other text and tags of the field. A tag that is only
 * <code>RULE: text</code>, without the comment, holds a rule too.
 * </p>
 */
public class Rule {

  /**
   * Matches a whole field tag that holds a rule (with {@link java.util.regex.Matcher#matches()});
   * group 1 is the rule text, up to the end of its comment. The keyword is matched ignoring case.
   */
  public static final Pattern FORMULA_PATTERN = Pattern.compile(
      "(?:.*?<!--)?\\s*RULE(?:\\s*[:=]|\\s)\\s*((?:(?!-->).)+?)\\s*(?:-->.*)?",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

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
