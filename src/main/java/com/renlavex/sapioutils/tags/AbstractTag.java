/*
 * Base for tag definitions that supplies empty defaults: each list getter returns a new empty list
 * per call, a tag is not hidden, and its ID is the runtime class's qualified name.
 */
package com.renlavex.sapioutils.tags;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTag implements com.renlavex.sapio.commons.exemplar.tag.interfaces.Tag {

    public List<TaskKey> getTaskOptions() {
        return new ArrayList<>(1);
    }

    public List<FieldTag> getFieldTags() {
        return new ArrayList<>(1);
    }

    public List<WorkflowKey> getWorkflowOptions() {
        return new ArrayList<>(1);
    }

    public List<NotebookExperimentEntryKey> getNotebookExperimentEntryKey() {
        return new ArrayList<>(1);
    }

    public List<NotebookExperimentKey> getNotebookExperimentKey() {
        return new ArrayList<>(1);
    }

    public boolean isHidden() {
        return false;
    }

    public String getId() {
        // Every instance of one subclass shares this ID.
        return this.getClass().getName();
    }

}
