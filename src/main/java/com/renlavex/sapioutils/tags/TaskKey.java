/*
 * Tag component for workflow tasks that holds tag values and the workflow builder locations where
 * it applies. Locations are added as ready-made objects or built from a task-set type plus a set
 * of task types, and util-package enums are translated to their same-named commons counterparts
 * through their name strings before storing. toStepKey turns the pattern and permutations into a
 * step key.
 */
package com.renlavex.sapioutils.tags;

import com.renlavex.sapio.commons.collection.list.ListUtil;
import com.renlavex.sapio.commons.exemplar.tag.StepKeyImpl;
import com.renlavex.sapio.commons.exemplar.tag.WfBldrTaskTypeImpl;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.StepKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class TaskKey extends AbstractTagComponent implements com.renlavex.sapio.commons.exemplar.tag.interfaces.TaskKey {

    public TaskKey(Pattern regex, String... permutation) {
        super(regex, permutation);
    }

    public TaskKey(Pattern regex) {
        super(regex);
    }

    public TaskKey(String... permutation) {
        super(permutation);
    }

    /**
     * Both lists are returned directly by their getters, so callers share them with this key.
     */
    private List<com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue> tagValues = new ArrayList<>(1);
    private List<com.renlavex.sapio.commons.exemplar.tag.interfaces.WfBldrTaskType> validLocations = new ArrayList<>();

    @Override
    public List<com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue> getTagValues() {
        return tagValues;
    }

    @Override
    public List<com.renlavex.sapio.commons.exemplar.tag.interfaces.WfBldrTaskType> getValidWfBldrTaskTypesList() {
        return validLocations;
    }

    /**
     * A null list is ignored; duplicates are appended again.
     */
    public void addTagValues(List<com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue> tagValues) {
        if (tagValues == null) {
            return;
        }

        this.tagValues.addAll(tagValues);
    }

    @Override
    public void addTagValue(com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue tagValue) {
        this.tagValues.add(tagValue);
    }

    @Override
    public com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue addTagValue(String... permutation) {
        // The null pattern makes the new value compile its first permutation as its pattern.
        return addTagValue(null, permutation);
    }

    @Override
    public com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue addTagValue(Pattern regex) {
        return addTagValue(regex, new String[0]);
    }

    @Override
    public com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue addTagValue(Pattern regex, String... permutation) {
        com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue tagValue = new TagValue(regex, permutation);

        this.addTagValue(tagValue);
        return tagValue;
    }

    /**
     * Each util value is looked up by its toString text, so a util constant and its commons
     * counterpart must carry the same name.
     */
    public void addValidWfBldrTaskType(TaskSetType type, EnumSet<TaskType> taskTypesWithinTaskSet) {
        // Both the util API and the commons API have enums that have the same name. We need to use different versions
        // of the enum between the API's so use a LUT based off of the string value. 

        com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskSetType commonsTaskSetType =
                com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskSetType.
                        getEnumFromNameString(type.toString());

        // Duplicates collapse in this plain set before it is turned into an EnumSet below.
        Set<com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskType> commonsTaskTypeSet =
                taskTypesWithinTaskSet.stream()
                        .map(utilTaskType -> {
                            return com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskType
                                    .getEnumFromNameString(utilTaskType.toString());
                        })
                        .collect(Collectors.toSet());

        // EnumSet.copyOf rejects an empty non-EnumSet collection
        EnumSet<com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskType> commonsTaskTypes =
                commonsTaskTypeSet.isEmpty()
                        ? EnumSet.noneOf(com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskType.class)
                        : EnumSet.copyOf(commonsTaskTypeSet);

        // Delegates to the commons overload, so both paths store a WfBldrTaskTypeImpl.
        this.addValidWfBldrTaskType(commonsTaskSetType, commonsTaskTypes);
    }

    @Override
    public void addValidWfBldrTaskType(com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskSetType type,
            EnumSet<com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskType> taskTypesWithinTaskSet) {
        // Appended with no check for an equal location already in the list.
        this.validLocations.add(new WfBldrTaskTypeImpl(type, taskTypesWithinTaskSet));

    }

    @Override
    public void addValidWfBldrTaskType(
            com.renlavex.sapio.commons.exemplar.tag.interfaces.WfBldrTaskType newVal) {
        this.validLocations.add(newVal);
    }

    public void addValidWfBldrTaskTypes(
            com.renlavex.sapio.commons.exemplar.tag.interfaces.WfBldrTaskType... newVal) {
        // Passing no arguments adds nothing.
        this.validLocations.addAll(Arrays.asList(newVal));
    }

    /**
     * A key built from a pattern alone has that pattern's source as a permutation, so it takes the
     * second form; the first form is for keys whose permutation list ListUtil.isBlank reports as
     * blank.
     */
    public StepKey toStepKey (){
        if (ListUtil.isBlank(getPermutations())){
            return new StepKeyImpl(getRegex());
        }
        // Permutations are passed in insertion order.
        return new StepKeyImpl(getRegex(), getPermutations().toArray(new String[0]));
    }


}
