package com.renlavex.sapioutils.shared.managers;

/**
 * Each optional setting stays null until its setter runs, so "not set" can be told apart from
 * false or zero. Every setter also marks the criteria as modified.
 */
public class TaskStatusCriteria {
    private String startIntervalTaskName;
    private String endIntervalTaskName;
    private Boolean isLinear;
    private Boolean clearAttachments;
    private Integer newStatus;
    /**
     * This is never reset to false, so once any setter has run it stays true, even if the same
     * value is set again.
     */
    private boolean isModified = false;

    /**
     * Set the starting and ending task to be the same to represent a point operation. <br>
     * Set a different name for ending task to represent an interval operation.
     *
     * @return true if starting task is defined.
     */
    public boolean isStartingTaskDefined() {
        return this.startIntervalTaskName != null;
    }

    public void setStartingTaskName(String taskName) {
        this.startIntervalTaskName = taskName;
        this.isModified = true;
    }

    public String getStartingTaskName() {
        return startIntervalTaskName;
    }

    /**
     * Set the starting and ending task to be the same to represent a point operation.
     *
     * @return true if ending task is defined.
     */
    public boolean isEndingTaskDefined() {
        return this.endIntervalTaskName != null;
    }

    public void setEndingTaskName(String taskName) {
        this.endIntervalTaskName = taskName;
        this.isModified = true;
    }

    public String getEndingTaskName() {
        return endIntervalTaskName;
    }

    /**
     * The default is nonlinear (e.g branching) operation.
     *
     * @return true if it's linear.
     */
    public boolean isLinearOperation() {
        // An unset flag counts as false, so a fresh instance describes a nonlinear operation.
        return this.isLinear != null && this.isLinear;
    }

    public void setLinearOperation(boolean isLinear) {
        this.isLinear = isLinear;
        this.isModified = true;
    }

    public boolean isNewStatusDefined() {
        return this.newStatus != null;
    }

    public void setNewStatus(int newStatus) {
        this.newStatus = newStatus;
        this.isModified = true;
    }

    public Integer getNewStatus() {
        return newStatus;
    }

    public boolean isClearingOperation() {
        // Like isLinearOperation, a null flag counts as false, so attachments are kept unless
        // setClearAttachments(true) was called.
        return clearAttachments != null && clearAttachments;
    }

    public void setClearAttachments(boolean clearAttachments) {
        this.clearAttachments = clearAttachments;
        this.isModified = true;
    }

    public boolean isModified() {
        return isModified;
    }
}
