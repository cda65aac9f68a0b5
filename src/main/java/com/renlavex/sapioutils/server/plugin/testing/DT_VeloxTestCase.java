/*
 * Holds string constants for the VeloxTestCase data type: its type name, its field names and its
 * audit log field names. Each value is the exact key string, so changing one changes the key used
 * wherever that constant is referenced.
 */
package com.renlavex.sapioutils.server.plugin.testing;

public interface DT_VeloxTestCase {
  public static final String DATA_TYPE = "VeloxTestCase";

  // Fields
  public static final String IMPORTING = "Importing";
  public static final String CREATE_IN_INTERNAL = "CreateInInternal";
  /**
   * TrackedItemId and TestName, like the audit log names below, have the same string values in
   * DT_VeloxTestExecution.
   */
  public static final String TRACKED_ITEM_ID = "TrackedItemId";
  public static final String TEST_NAME = "TestName";
  public static final String RESTRICT_TO_ASSIGNED = "RestrictToAssigned";
  public static final String ENABLED = "Enabled";
  public static final String ASSIGNED_TO = "AssignedTo";
  public static final String STATUS = "Status";
  public static final String DUE_DATE = "DueDate";
  public static final String VERSION = "Version";
  public static final String DESCRIPTION = "Description";
  public static final String ASSUMPTIONS = "Assumptions";
  public static final String TAGS = "Tags";


  // Auditlog fields
  public static final String DATA_RECORD_NAME = "DataRecordName";
  public static final String RECORD_ID = "RecordId";
  public static final String DATE_CREATED = "DateCreated";
  public static final String CREATED_BY = "CreatedBy";
  public static final String DEV_TRACK_RECORD_ID = "DevTrackRecordId";
}
