/*
 * Pairs a field tag with the field definition it matched and the matcher that found it, copying
 * the field's type, field, column and display names at construction. filterTagsToVisisble keeps
 * only pairs whose field lies on a form the given active task displays, comparing form names
 * exactly.
 */
package com.renlavex.sapioutils.tags;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.TaskDataForm;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

public class MatchingFieldTag {

    private FieldTag fieldTag;
    private DataFieldDefinition field;
    private String dataTypeName;
    private String dataFieldName;
    private String columnName;
    private String fieldDisplayName;
    private Matcher tagMatcher;

    public boolean isDisplayedByTask(Collection<String> formsDisplayed) {
        if (formsDisplayed.contains(field.formName)) {
            return true;
        }

        return false;
    }

    /**
     * Returns an empty list when there is no task or the task displays no forms; otherwise matches
     * keep the collection's iteration order. Calls on the task can throw RemoteException or
     * ServerException.
     */
    public static List<MatchingFieldTag> filterTagsToVisisble(Collection<MatchingFieldTag> originalTags,
            ActiveTask task) throws RemoteException, ServerException {

        if (task == null) {
            return new ArrayList<>();
        }

        List<TaskDataForm> displayedForms = task.getTaskDataFormList();
        List<String> displayed = displayedForms.stream().map((displayedForm) -> displayedForm.getDataFormName())
                .collect(Collectors.toList());
        if (displayed == null || displayed.isEmpty()) {
            return new ArrayList<>();
        }

        List<MatchingFieldTag> filtered = originalTags.stream()
                .filter(match -> {
                    return match.isDisplayedByTask(displayed);
                })
                .collect(Collectors.toList());

        return filtered;
    }

    /**
     * Names are read from the field once here, so later changes to the definition do not show
     * through the getters.
     */
    public MatchingFieldTag(FieldTag fieldTag, DataFieldDefinition field, Matcher matcher) {
        this.fieldTag = fieldTag;
        this.field = field;
        this.tagMatcher = matcher;
        this.buildObjectCache();
    }

    public FieldTag getFieldTag() {
        return fieldTag;
    }

    public DataFieldDefinition getField() {
        return field;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }

    public String getDataFieldName() {
        return dataFieldName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getFieldDisplayName() {
        return fieldDisplayName;
    }

    public Matcher getTagMatcher() {
        return tagMatcher;
    }

    private void buildObjectCache() {
        dataTypeName = field.dataTypeName;
        dataFieldName = field.dataFieldName;
        columnName = field.columnName;
        fieldDisplayName = field.displayName;
    }

    @Override
    public String toString() {
        // Renders as matched text, "~>", then field name, e.g. "<!-- amount -->~>Amount"; group(0)
        // throws IllegalStateException unless the matcher holds a successful match.
        return this.tagMatcher.group(0) + "~>" + dataFieldName;
    }


}
