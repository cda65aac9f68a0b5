/*
 * Holds fixed display-label strings as interface constants, which Java makes implicitly public,
 * static and final, so code can read them without implementing the interface.
 */
package com.renlavex.sapioutils.tags.support.strings;

public interface TagCategories
{
    /**
     * These are compile-time constants, so other classes copy the text in when compiled, and
     * editing a label needs those classes recompiled.
     */
    String MATERIALS_MANAGEMENT = "Materials Management";

    String STORAGE = "Storage";

    String ALIQUOTING = "Aliquoting";

    String PROCESS_TRACKING = "Process Tracking";

    String MULTIPLEXING = "Multiplexing";

    String RECEIVING = "Receiving";

    String EXPERIMENTS_AND_PROTOCOLS = "Experiments and Protocols";

    String SEQUENCING = "Sequencing";

    String INSTRUMENTATION = "Instrumentation";

    String FIELD_SETTING = "Field Setting";

    String FILE_EXPORT = "File Export";

    String ATTACHMENT_RECORDS = "Attachment Records";

    String RECORD_CREATION = "Record Creation";

    String FIELD_VALIDATION = "Field Validation";

    String SELECTION_LIST = "Selection List";

    String WORKFLOW_CONTROL = "Workflow Control";

    String WORK_QUEUE = "Work Queue";

    String TASK_ATTACHMENTS = "Task Attachments";

    String TASK_VIEW = "Task View";

    String ELN_TEMPLATE = "ELN Template";
}
