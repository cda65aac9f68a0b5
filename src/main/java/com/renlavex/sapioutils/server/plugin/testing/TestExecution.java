/*
 * Defines a test execution as a RecMapPair that also logs messages, reports whether an error was
 * logged, links to a parent test case record id, and tracks display, storage and changed fields.
 * TestExecutionStub implements it with methods that mostly do nothing and return false, null or a
 * new empty map.
 */
package com.renlavex.sapioutils.server.plugin.testing;

import com.renlavex.sapioutils.shared.utilities.RecMapPair;

import java.util.Map;

public interface TestExecution extends RecMapPair {

  void logTestMessage( String message );

  void logTestWarning( String message );

  void logTestError( String message );

  void logTestError( Throwable cause );

  void logTestError( String message, Throwable cause );

  public boolean wasErrorLogged();

  public boolean isStoredOnDataRecord();

  public Long getParentTestCaseRecordId();

  public void setParentTestCaseRecordId( Long parentTestCaseRecordId );

  public boolean isUnderTestCase();

  boolean isDisplayable();

  // Mark this as shown so we don't keep displaying the same test result ad nauseam
  void markDisplayShown();

  boolean isStorable();

  void setFields( Map<String, Object> fields );

  void putFields( Map<String, Object> fields );

  Map<String, Object> getChangedFields();

  void markChangedFieldsStored();

}
