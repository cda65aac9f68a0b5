/*
 * Defines the named task set categories, each with a display label. toString returns that label,
 * and getEnumFromNameString maps a label back to its constant by comparing it with each constant's
 * toString in declaration order, returning null when the text is null or matches none.
 */
package com.renlavex.sapioutils.tags.support.enums;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.TaskSetTypeSup;

public enum TaskSetType implements TaskSetTypeSup {
    ALL("All"),
    START("Start"),
    ALIQUOT("Aliquot"),
    STORAGE("Storage"),
    QUALITY_CONTROL("Quality Control"),
    GATHER_DATA("Gather Data"),
    INDEX_ASSIGNMENT("Index Assignment"),
    END("End");

    public String taskSetName;

    TaskSetType(String taskSetName) {
        this.taskSetName = taskSetName;
    }

    @Override
    public String toString() {
        return taskSetName;
    }

    public static TaskSetType getEnumFromNameString(String taskSetName) {
        TaskSetType enumVal = null;

        if (taskSetName == null)
            return enumVal;

        TaskSetType[] vals = TaskSetType.values();
        for (TaskSetType val : vals) {
            String valText = val.toString();

            // The match is exact and case-sensitive: "Quality Control" returns QUALITY_CONTROL,
            // while "quality control" or "QUALITY_CONTROL" fall through and yield null.
            if (taskSetName.equals(valText)) {
                enumVal = val;
                break;
            }
        }

        return enumVal;
    }
}
