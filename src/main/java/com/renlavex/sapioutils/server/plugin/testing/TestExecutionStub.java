package com.renlavex.sapioutils.server.plugin.testing;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;

import java.util.HashMap;
import java.util.Map;

/**
 * A single no-op execution for callers that need one: nothing is recorded, displayed or stored.
 */
public final class TestExecutionStub implements TestExecution {
  private static final TestExecutionStub INSTANCE = new TestExecutionStub();
  
  public static TestExecution getInstance() {
    return INSTANCE;
  }
  
  private TestExecutionStub() {
    // Do nothing
  }

  @Override
  public DataRecord getDataRecord() {
    // Do nothing
    return null;
  }

  @Override
  public void setDataRecord( DataRecord dataRecord ) {
    // Do nothing
  }

  /**
   * A new empty map is returned on every call, so callers can change it without affecting anything
   * else.
   */
  @Override
  public Map<String, Object> getFields() {
    // Return an empty Map.  This will be safer than returning null, but it
    // might be a better bet to re-implement this to throw an exception.
    return new HashMap<String, Object>();
  }

  @Override
  public Object get( String key ) {
    // Do nothing
    return null;
  }

  @Override
  public void set( String key, Object value ) {
    // Do nothing
  }

  @Override
  public void setFields( Map<String, Object> fields ) {
    // Do nothing
  }

  @Override
  public void putFields( Map<String, Object> fields ) {
    // Do nothing
  }

  @Override
  public Map<String, Object> getChangedFields() {
    // Return an empty Map.  This will be safer than returning null, but it
    // might be a better bet to re-implement this to throw an exception.
    return new HashMap<String, Object>();
  }

  @Override
  public void markChangedFieldsStored() {
    // Do nothing
  }
  
  /**
   * Identity comparison, so the stub equals only itself.
   */
  @Override
  public boolean equals( RecMapPair pair ) {
    return super.equals( pair );
  }
  
  
  @Override
  public void logTestMessage( String message ) { }

  @Override
  public void logTestWarning( String message ) { }

  @Override
  public void logTestError( String message ) { }

  @Override
  public void logTestError( Throwable cause ) { }

  @Override
  public void logTestError( String message, Throwable cause ) { }

  @Override
  public boolean wasErrorLogged() {
    return false;
  }

  @Override
  public boolean isStoredOnDataRecord() {
    return false;
  }

  @Override
  public Long getParentTestCaseRecordId() {
    return null;
  }

  @Override
  public void setParentTestCaseRecordId( Long parentTestCaseRecordId ) {
  }

  @Override
  public boolean isUnderTestCase() {
    return false;
  }

  @Override
  public boolean isDisplayable() {
    return false;
  }

  @Override
  public void markDisplayShown() { }

  @Override
  public boolean isStorable() { return false; }
}
