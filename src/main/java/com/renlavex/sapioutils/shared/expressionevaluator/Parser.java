package com.renlavex.sapioutils.shared.expressionevaluator;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.user.User;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * <p>
 * A small recursive-descent parser that evaluates one arithmetic statement of
 * a rule at a time. Set the statement with {@link #setExpression(String)},
 * reset the reading point with {@link #initExprCharacter()} and
 * {@link #initPosition()}, then call {@link #parse()}, which gives the value
 * as text (as {@link Double#toString(double)} writes it).
 * </p>
 * <p>
 * Grammar:
 * </p>
 * 
 * <pre>
 * statement  := name '=' expression | expression
 * expression := term (('+' | '-') term)*
 * term       := unary (('*' | '/') unary)*
 * unary      := ('+' | '-') unary | primary
 * primary    := number | '(' expression ')' | '[' field ']' | name
 * </pre>
 * <p>
 * An assignment stores the value under the name and gives it as the
 * statement's value; the values stay for the following statements parsed by
 * the same Parser. Names are matched ignoring case. <code>[Field]</code> reads
 * that field of the record given to the constructor; numbers are used as they
 * are and text must hold a number.
 * </p>
 */
public class Parser {

  /**
   * Character value past the end of the expression.
   */
  private static final char END = '\0';

  /**
   * Variable dataRecord; the record whose fields <code>[Field]</code> reads,
   * may be null.
   */
  private final DataRecord dataRecord;

  /**
   * Variable user.
   */
  private final User user;

  /**
   * Values assigned so far, by lower-cased name.
   */
  private final Map<String, Double> variables = new HashMap<String, Double>();

  /**
   * Variable expression; the statement being parsed.
   */
  private String expression = "";

  /**
   * Variable position; the index of exprCharacter in the expression.
   */
  private int position;

  /**
   * Variable exprCharacter; the character being read, END past the end.
   */
  private char exprCharacter = END;

  /**
   * Creates a parser.
   * 
   * @param dataRecord
   *          the record whose fields the rule reads, or null for none
   * @param dataMgmtServer
   *          parameters
   * @param user
   *          the user reading the record's fields
   * @param pluginLogger
   *          parameters
   */
  public Parser(DataRecord dataRecord, DataMgmtServer dataMgmtServer, User user, PluginLogger pluginLogger) {
    this.dataRecord = dataRecord;
    this.user = user;
  }

  /**
   * Sets the statement to parse next; null counts as an empty statement.
   * 
   * @param expression
   *          parameters
   */
  public void setExpression(String expression) {
    this.expression = expression == null ? "" : expression;
  }

  /**
   * Sets the current character to the first character of the expression.
   */
  public void initExprCharacter() {
    exprCharacter = charAt(0);
  }

  /**
   * Sets the reading position to the start of the expression.
   */
  public void initPosition() {
    position = 0;
  }

  /**
   * Evaluates the statement from the current position to its end.
   * 
   * @return the value as text, e.g. "6.0".
   * @throws ParseException
   *           when the statement is empty or not well formed, names an unknown
   *           variable, or a field cannot be read as a number.
   */
  public String parse() throws ParseException {
    skipBlanks();
    if (exprCharacter == END) {
      throw new ParseException("Empty expression", position);
    }
    double value = parseStatement();
    skipBlanks();
    if (exprCharacter != END) {
      throw new ParseException("Unexpected '" + exprCharacter + "' in expression: " + expression, position);
    }
    return Double.toString(value);
  }

  private double parseStatement() throws ParseException {
    if (isNameStart(exprCharacter)) {
      int start = position;
      String name = readName();
      skipBlanks();
      if (exprCharacter == '=') {
        nextChar();
        double value = parseExpression();
        variables.put(name.toLowerCase(Locale.ROOT), value);
        return value;
      }
      // Not an assignment: read the statement again from its start.
      position = start;
      exprCharacter = charAt(start);
    }
    return parseExpression();
  }

  private double parseExpression() throws ParseException {
    double value = parseTerm();
    while (true) {
      skipBlanks();
      if (exprCharacter == '+') {
        nextChar();
        value += parseTerm();
      } else if (exprCharacter == '-') {
        nextChar();
        value -= parseTerm();
      } else {
        return value;
      }
    }
  }

  private double parseTerm() throws ParseException {
    double value = parseUnary();
    while (true) {
      skipBlanks();
      if (exprCharacter == '*') {
        nextChar();
        value *= parseUnary();
      } else if (exprCharacter == '/') {
        nextChar();
        value /= parseUnary();
      } else {
        return value;
      }
    }
  }

  private double parseUnary() throws ParseException {
    skipBlanks();
    if (exprCharacter == '+') {
      nextChar();
      return parseUnary();
    }
    if (exprCharacter == '-') {
      nextChar();
      return -parseUnary();
    }
    return parsePrimary();
  }

  private double parsePrimary() throws ParseException {
    skipBlanks();
    if (exprCharacter == '(') {
      nextChar();
      double value = parseExpression();
      expect(')');
      return value;
    }
    if (exprCharacter == '[') {
      return readField();
    }
    if (Character.isDigit(exprCharacter) || exprCharacter == '.') {
      return readNumber();
    }
    if (isNameStart(exprCharacter)) {
      int start = position;
      String name = readName();
      Double value = variables.get(name.toLowerCase(Locale.ROOT));
      if (value == null) {
        throw new ParseException("Unknown variable " + name + " in expression: " + expression, start);
      }
      return value;
    }
    if (exprCharacter == END) {
      throw new ParseException("Unexpected end of expression: " + expression, position);
    }
    throw new ParseException("Unexpected '" + exprCharacter + "' in expression: " + expression, position);
  }

  private double readNumber() throws ParseException {
    int start = position;
    while (Character.isDigit(exprCharacter) || exprCharacter == '.') {
      nextChar();
    }
    // An exponent as Double.toString writes it, e.g. 1.0E-5.
    if ((exprCharacter == 'e' || exprCharacter == 'E')
        && (Character.isDigit(charAt(position + 1))
            || ((charAt(position + 1) == '-' || charAt(position + 1) == '+') && Character.isDigit(charAt(position + 2))))) {
      nextChar();
      nextChar();
      while (Character.isDigit(exprCharacter)) {
        nextChar();
      }
    }
    String text = expression.substring(start, position);
    try {
      return Double.parseDouble(text);
    } catch (NumberFormatException e) {
      throw new ParseException("Bad number " + text + " in expression: " + expression, start);
    }
  }

  private double readField() throws ParseException {
    int start = position;
    int close = expression.indexOf(']', position);
    if (close < 0) {
      throw new ParseException("Missing ] in expression: " + expression, start);
    }
    String fieldName = expression.substring(position + 1, close).trim();
    position = close;
    nextChar();
    if (dataRecord == null) {
      throw new ParseException("No record to read field [" + fieldName + "] from", start);
    }
    Object value;
    try {
      value = dataRecord.getValue(fieldName, user);
    } catch (Exception e) {
      ParseException parseException = new ParseException("Cannot read field [" + fieldName + "]: " + e.getMessage(), start);
      parseException.initCause(e);
      throw parseException;
    }
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    if (value instanceof String) {
      try {
        return Double.parseDouble(((String) value).trim());
      } catch (NumberFormatException e) {
        throw new ParseException("Field [" + fieldName + "] does not hold a number: " + value, start);
      }
    }
    if (value == null) {
      throw new ParseException("Field [" + fieldName + "] has no value", start);
    }
    throw new ParseException("Field [" + fieldName + "] does not hold a number: " + value, start);
  }

  private String readName() {
    int start = position;
    while (Character.isLetterOrDigit(exprCharacter) || exprCharacter == '_') {
      nextChar();
    }
    return expression.substring(start, position);
  }

  private void expect(char expected) throws ParseException {
    skipBlanks();
    if (exprCharacter != expected) {
      throw new ParseException("Expected '" + expected + "' in expression: " + expression, position);
    }
    nextChar();
  }

  private static boolean isNameStart(char c) {
    return Character.isLetter(c) || c == '_';
  }

  private void skipBlanks() {
    while (exprCharacter != END && Character.isWhitespace(exprCharacter)) {
      nextChar();
    }
  }

  private void nextChar() {
    position++;
    exprCharacter = charAt(position);
  }

  private char charAt(int index) {
    return index < expression.length() ? expression.charAt(index) : END;
  }
}
