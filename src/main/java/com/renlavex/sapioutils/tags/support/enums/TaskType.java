/*
 * Defines the task kinds with display labels; toString gives the label and getEnumFromNameString
 * turns a label back into its constant, returning null when the text is null or matches none.
 */
package com.renlavex.sapioutils.tags.support.enums;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.TaskTypeSup;

/**
 * Enum Values used by Tag Exemplar
 */
public enum TaskType implements TaskTypeSup {

    ALL("All"),
    INFORMATION("Information"),
    INPUT_SELECTION("Input Selection"),
    ACTION("Action"),
    PLUGIN("Plugin"),
    DATA_COLLECTION("Data Collection");

    private String name;

    TaskType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static TaskType getEnumFromNameString(String taskTypeName) {
        TaskType enumVal = null;

        if (taskTypeName == null)
            return enumVal;

        TaskType[] vals = TaskType.values();
        for (TaskType val : vals) {
            String valText = val.toString();

            // Compares against the display label, not the constant name, so "Input Selection"
            // matches but "INPUT_SELECTION" gives null.
            if (taskTypeName.equals(valText)) {
                enumVal = val;
                break;
            }
        }

        return enumVal;
    }

}
