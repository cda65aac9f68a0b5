package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Task;
import com.renlavex.api.workflow.TaskDataForm;
import com.renlavex.api.workflow.TaskEnabler;
import com.renlavex.api.workflow.TaskUsage;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.api.workflow.WorkflowData;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.utilities.ArgsCheck;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.Function;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.shared.utilities.filter.FilterableList;
import com.renlavex.sapioutils.shared.utilities.filter.impl.FailedRecMapPairFilter;
import com.renlavex.sapioutils.shared.utilities.filter.impl.FullDataRecordMapPairFilter;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class TaskUtilManager extends ManagerBase {

	public TaskUtilManager(ManagerContext managerContext) {
		setManagerContext(managerContext);
	}

	/**
	 * checks if task have tags
	 * 
	 * @param activeTask
	 * @param requiresAllOfTheseTags
	 *            does the given list of tags need to be in the task, or just one
	 *            of them?
	 * @param tags
	 *            tags to check against the task options
	 * @return true if tags are found
	 * @throws RemoteException
	 */
	public static boolean hasTaskTags(ActiveTask activeTask, boolean requiresAllOfTheseTags, String... tags)
			throws RemoteException {
		// A null task, null tags or an empty tag list always give false, whatever the mode.
		if (activeTask == null || tags == null || tags.length == 0)
			return false;
		Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
		// A task without options has none of the tags in either mode.
		if (taskOptions.isEmpty())
			return false;
		for (String tag : tags) {
			if (tag.length() != 0) {
				if (!taskOptions.containsKey(tag))
					if (requiresAllOfTheseTags)
						// returns false that the task has all the tag
						return false;
					else
						// get another tag b/c the current tag is not found in
						// the options
						continue;
			}
			if (!requiresAllOfTheseTags)
				// returns true because it has atleast one of the tags
				return true;
		}
		if (requiresAllOfTheseTags)
			// returns true because all tags were found
			return true;
		else
			// returns false because none of the tags were found
			return false;
	}

	/**
	 * checks if task have tags
	 * 
	 * @param activeTask
	 * @param requiresAllOfTheseTags
	 *            does the given list of tags need to be in the task, or just one
	 *            of them?
	 * @param tags
	 *            tags to check against the task options
	 * @return true if tags are found
	 * @throws RemoteException
	 */
	public static boolean hasTaskTags(ActiveTask activeTask, boolean requiresAllOfTheseTags, Pattern... tags)
			throws RemoteException {
		if (activeTask == null || tags == null || tags.length == 0)
			return false;
		Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
		if (taskOptions.isEmpty())
			return false;
		// In this variant a tag counts as found when any option key fully matches the pattern.
		// Patterns with an empty source are skipped entirely.
		for (Pattern tag : tags) {
			if (!tag.toString().isEmpty()) {
				// don't look for "" strings

				boolean matchFound = false;
				for (String key : taskOptions.keySet()) {
					if (tag.matcher(key).matches()) {
						matchFound = true;
						break;
					}
				}

				if (!matchFound) {
					if (requiresAllOfTheseTags) {
						// returns false because it didn't have all the tag
						return false;
					} else {
						// get another tag b/c the current tag is not found in
						// the options
						continue;
					}
				}
				if (!requiresAllOfTheseTags)
					// returns true because it has at least one of the tags
					return true;
			}
		}
		// In all-mode, reaching the end means no pattern failed. In any-mode, it means no pattern
		// matched.
		if (requiresAllOfTheseTags)
			// returns true onlyu if it had all of the tags
			return true;
		else
			// returns false because none of the tags were found
			return false;
	}

	/**
	 * checks if task has tags
	 * 
	 * @param activeTask
	 * @param requiresAllOfTheseTags
	 *            does the given list of tags need to be in the task, or just one
	 *            of them?
	 * @param tags
	 *            tags to check against the task options
	 * @return true if tags are found
	 * @throws RemoteException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	@SafeVarargs
	public static boolean hasTaskTags(ActiveTask activeTask, boolean requiresAllOfTheseTags,
			Class<? extends AbstractTag>... tags) throws RemoteException, InstantiationException, IllegalAccessException {
		if (activeTask == null || tags == null || tags.length == 0)
			return false;
		Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
		if (taskOptions.isEmpty())
			return false;
		for (Class<? extends AbstractTag> tag : tags) {
			// Tag presence is decided by TagUtilities against the option map. The first hit ends
			// any-mode, and the first miss ends all-mode.
			if (TagUtilities.isTaskKeyInTask(tag, taskOptions)) {
				if (!requiresAllOfTheseTags)
					// returns true because it has at least one of the tags
					return true;
			} else if (requiresAllOfTheseTags)
				// returns false that the task does not have all the tag
				return false;
		}
		// An empty class list never reaches this line, because of the guard above.
		return requiresAllOfTheseTags; // returns true only if
										// all the tags were
										// found
	}

				/**
				 * checks if task has tag
				 * 
				 * @param activeTask
				 * 
				 * @param tag
				 *            tag to check against the task options
				 * @return true if tag is found
				 * @throws RemoteException
				 * @throws IllegalAccessException
				 * @throws InstantiationException
				 */
				public static boolean isTagInTask(ActiveTask activeTask, Class<? extends AbstractTag> tag)
						throws RemoteException, InstantiationException, IllegalAccessException {
					// A single tag is checked in any-mode, which for one tag means simply
					// "present".
					return hasTaskTags(activeTask, false, tag);
				}

				/**
				 * This function will get any Task based on the given Name. This is done
				 * by searching the ActiveWorkflow from the first Task in its active task
				 * list onwards. If the same Task name exists on the ActiveWorkflow in
				 * multiple places, only the first one will be retrieved.
				 * 
				 * @param taskName
				 *            - Name of the Task to retrieve
				 * @return activeTask - Task matching taskName
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				public ActiveTask getTask(String taskName) throws RemoteException, ServerException {
					// The search starts at the head of the active task list, not at the current
					// task. An empty list fails here.
					ActiveTask task = (ActiveTask) activeWorkflow.getActiveTaskList().get(0);
					return getSubsequentTask(taskName, task);
				}

				/**
				 * This function will complete any Task based on the given Name. The Task is
				 * found the same way as in {@link #getTask(String)}, so if the same Task name
				 * exists on the ActiveWorkflow in multiple places, only the first one will be
				 * completed.
				 * 
				 * @param taskName
				 *            - Name of the Task to complete
				 * @return activeTask - Completed Task matching taskName
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				public ActiveTask completeTask(String taskName) throws RemoteException, ServerException {
					// 2 is COMPLETE in STATUS_STRINGS.
					return setStatusOnTask(taskName, 2);
				}

				/**
				 * This function will force enable any Task based on the given Name. The Task
				 * is found the same way as in {@link #getTask(String)}, so if the same Task
				 * name exists on the ActiveWorkflow in multiple places, only the first one
				 * will be enabled.
				 * 
				 * @param taskName
				 *            - Name of the Task to enable
				 * @return activeTask - Enabled Task matching taskName
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				public ActiveTask enableTask(String taskName) throws RemoteException, ServerException {
					// 4 is FORCEREADY in STATUS_STRINGS.
					return setStatusOnTask(taskName, 4);
				}

				/**
				 * This function will force disable any Task based on the given Name. The Task
				 * is found the same way as in {@link #getTask(String)}, so if the same Task
				 * name exists on the ActiveWorkflow in multiple places, only the first one
				 * will be disabled.
				 * 
				 * @param taskName
				 *            - Name of the Task to disable
				 * @return activeTask - Disabled Task matching taskName
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				public ActiveTask disableTask(String taskName) throws RemoteException, ServerException {
					// 3 is FORCEDISABLED in STATUS_STRINGS.
					return setStatusOnTask(taskName, 3);
				}

				// helper method for the above tasks
				private ActiveTask setStatusOnTask(String taskName, int status) throws RemoteException, ServerException {
					ActiveTask task = getTask(taskName);
					// When no task has this name, nothing changes and null is returned.
					if (task != null)
						task.setStatus(status);
					return task;
				}

				/**
				 * Get first active task in workflow
				 * 
				 * @param activeWorkflow
				 * @return
				 * @throws RemoteException
				 * @throws ServerException
				 */
				public static ActiveTask getFirstActiveTask(ActiveWorkflow activeWorkflow)
						throws RemoteException, ServerException {
					List<ActiveTask> activeTasks = activeWorkflow.getActiveTaskList();
					if (activeTasks.size() == 0)
						return null; // the workflow has no tasks
					ActiveTask current = activeTasks.get(0);
					// Walks backwards from the first listed task, because that entry need not be
					// the head of the linked chain.
					while (activeWorkflow.getPrev(current) != null) {
						current = activeWorkflow.getPrev(current);
					}
					return current;
				}

				/**
				 * Get last active task in workflow
				 * 
				 * @param activeWorkflow
				 * @return
				 * @throws RemoteException
				 * @throws ServerException
				 */
				public static ActiveTask getLastActiveTask(ActiveWorkflow activeWorkflow)
						throws RemoteException, ServerException {
					List<ActiveTask> activeTasks = activeWorkflow.getActiveTaskList();
					if (activeTasks.size() == 0)
						return null; // the workflow has no tasks
					ActiveTask current = activeTasks.get(0);
					// Walks forwards to the end of the chain. The start is the first listed task,
					// so tasks linked only before it are never visited.
					while (activeWorkflow.getNext(current) != null) {
						current = activeWorkflow.getNext(current);
					}
					return current;
				}

				/**
				 * Gets the previous task by name from the current active task. If the
				 * task is not found, null is returned.
				 *
				 * @param taskName
				 *            to find
				 * @return null or the task
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 * @throws IllegalArgumentException
				 *             thrown if null argument is passed
				 */
				public ActiveTask getPreviousTask(String taskName)
						throws RemoteException, ServerException, IllegalArgumentException {
					if (taskName == null)
						throw new IllegalArgumentException("Task name cannot be null");
					return getPreviousTask(taskName, activeTask);
				}

				/**
				 * Gets the previous task by task option key from the current active task.
				 * If the task is not found, null is returned.
				 * 
				 * @param taskOptionKey
				 * @return null or the task
				 * @throws RemoteException
				 *             throw from Velox
				 * @throws ServerException
				 *             throw from Velox
				 */
				public ActiveTask getPreviousTaskWithOption(Pattern taskOptionKey)
						throws RemoteException, ServerException {
					if (taskOptionKey == null)
						throw new IllegalArgumentException("Task option key cannot be null");
					return getPreviousTaskWithOption(taskOptionKey, activeTask);
				}

				/**
				 * Gets the previous task by task option key from the current active task.
				 * If the task is not found, null is returned.
				 * 
				 * @param taskOptionKey
				 * @return null or the task
				 * @throws RemoteException
				 *             throw from Velox
				 * @throws ServerException
				 *             throw from Velox
				 */
				public ActiveTask getPreviousTaskWithOption(String taskOptionKey)
						throws RemoteException, ServerException {
					if (taskOptionKey == null)
						throw new IllegalArgumentException("Task option key cannot be null");
					return getPreviousTaskWithOption(taskOptionKey, activeTask);
				}

				/**
				 * Gets the subsequent task by name from the current active task. If the
				 * task is not found, null is returned.
				 * 
				 * @param taskName
				 * @return null or the task
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				public ActiveTask getSubsequentTask(String taskName) throws RemoteException, ServerException {
					if (taskName == null)
						throw new IllegalArgumentException("Task name cannot be null");
					return getSubsequentTask(taskName, activeTask);
				}

				/**
				 * Gets the subsequent task by task option key from the current active task.
				 * If the task is not found, null is returned.
				 *
				 * @param taskOptionKey
				 *            to find
				 * @return null or the task
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 * @throws IllegalArgumentException
				 *             thrown if null argument is passed
				 */
				public ActiveTask getSubsequentTaskWithOption(Pattern taskOptionKey)
						throws RemoteException, ServerException {
					if (taskOptionKey == null)
						throw new IllegalArgumentException("Task option key cannot be null");
					return getSubsequentTaskWithOption(taskOptionKey, activeTask);
				}

				/**
				 * Gets the subsequent task by task option key from the current active task.
				 * If the task is not found, null is returned.
				 * @param taskOptionKey
				 * @return null or the task
				 * @throws RemoteException throw from Velox
				 * @throws ServerException throw from Velox
				 */
				public ActiveTask getSubsequentTaskWithOption(String taskOptionKey)
						throws RemoteException, ServerException {
					if (taskOptionKey == null) throw new IllegalArgumentException("Task option key cannot be null");
					return getSubsequentTaskWithOption(taskOptionKey, activeTask);
				}

				private ActiveTask getPreviousTask(String taskName, ActiveTask startTask)
						throws RemoteException, ServerException {
					ActiveTask prevTask = startTask;
					
					// The search includes the start task itself, so a start task with the given
					// name is returned unchanged.
					while (prevTask != null && !prevTask.getTask().getTaskName().equals(taskName)) {
						prevTask = activeWorkflow.getPrev(prevTask);
					}
					
					return prevTask;
				}

				/**
				 * Returns the previous task in the workflow with a matching task tag.
				 *
				 * @param taskOptionKey specifies the key for a task tag.
				 * @param startTask specifies the task to start search at.
				 * @return the previous task if found; {@code null} otherwise.
				 * @throws RemoteException if a communication-related
				 * exception occurs during the execution of a remote method call
				 * @throws ServerException encapsulating a Velox-related exception
				 * during {@code com.renlavex.api.workflow.ActiveWorkflow.getPrev()}
				 * method call
				 */
				public ActiveTask getPreviousTaskWithOption(Pattern taskOptionKey, ActiveTask startTask)
						throws RemoteException, ServerException {
					ActiveTask prevTask = startTask;
					while (prevTask != null) {
						Map<String, String> taskOptions = prevTask.getTask().getTaskOptions();
						for (String optionKey : taskOptions.keySet()) {
							// The key must match the pattern fully. Option values are ignored.
							if (taskOptionKey.matcher(optionKey).matches()) {
								return prevTask;
							}
						}
						prevTask = activeWorkflow.getPrev(prevTask);
					}
					return null;
				}

				/**
				 * Gets the previous task by task option key from an assigned start task. If
				 * the task is not found, null is returned.
				 * 
				 * @param taskOptionKey
				 * @param startTask
				 * @return null or the task
				 * @throws RemoteException
				 *             throw from Velox
				 * @throws ServerException
				 *             throw from Velox
				 */
				private ActiveTask getPreviousTaskWithOption(String taskOptionKey, ActiveTask startTask)
						throws RemoteException, ServerException {
					ActiveTask prevTask = startTask;
					// An exact key lookup. The start task is checked first.
					while (prevTask != null && !prevTask.getTask().getTaskOptions().containsKey(taskOptionKey)) {
						prevTask = activeWorkflow.getPrev(prevTask);
					}
					return prevTask;
				}

				/**
				 * Gets the subsequent task by name from an assigned start task. If the task
				 * is not found, null is returned.
				 * 
				 * @param taskName
				 * @param startTask
				 * @return null or the task
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				private ActiveTask getSubsequentTask(String taskName, ActiveTask startTask)
						throws RemoteException, ServerException {
					ActiveTask nextTask = startTask;
					// Matches on the active task's name and includes the start task.
					while (nextTask != null && !nextTask.getTaskName().equals(taskName)) {
						nextTask = activeWorkflow.getNext(nextTask);
					}

					return nextTask;
				}

				/**
				 * Returns the first subsequent task in the workflow that has
				 * a matching a task tag.
				 *
				 * @param taskOptionKey specifies the key for a task tag.
				 * @param startTask specifies the task to start search at.
				 * @return the next task if found; {@code null} otherwise.
				 * @throws RemoteException if a communication-related
				 * exception occurs during the execution of a remote method call
				 * @throws ServerException encapsulating a Velox-related exception
				 * during {@code com.renlavex.api.workflow.ActiveWorkflow.getNext()}
				 * method call
				 */
				private ActiveTask getSubsequentTaskWithOption(Pattern taskOptionKey, ActiveTask startTask)
						throws RemoteException, ServerException {
					ActiveTask nextTask = startTask;
					while (nextTask != null) {
						final Map<String, String> taskOptions = nextTask.getTask().getTaskOptions();
						for (String optionKey : taskOptions.keySet()) {
							if (taskOptionKey.matcher(optionKey).matches()) {
								return nextTask;
							}
						}
						nextTask = activeWorkflow.getNext(nextTask);
					}
					return null;
				}

				/**
				 * Gets the first subsequent task matching task tag key and value.
				 *
				 * @param taskOptionKey to match in a task.
				 * @param taskOptionValue to match in a task.
				 * @return subsequent task that matches search criteria.
				 * @throws RemoteException if a communication-related
				 * exception occurs during the execution of a remote method call
				 * @throws ServerException encapsulating a Velox-related exception
				 * during {@code com.renlavex.api.workflow.ActiveWorkflow.getNext()}
				 * method call
				 */
				public ActiveTask getSubsequentTaskWithOptionAndValue(
						TaskKey taskOptionKey, TagValue taskOptionValue)
						throws RemoteException, ServerException {
					if (taskOptionKey == null) {
						throw new IllegalArgumentException("Task option key cannot be null");
					}
					return getSubsequentTaskWithOptionAndValue(taskOptionKey, taskOptionValue, activeTask);
				}

				/**
				 * Gets the first subsequent task matching task tag key and value.
				 *
				 * @param taskOptionKey to match in a task.
				 * @param taskOptionValue to match in a task.
				 * @return subsequent task that matches search criteria.
				 * @throws RemoteException if a communication-related
				 * exception occurs during the execution of a remote method call
				 * @throws ServerException encapsulating a Velox-related exception
				 * during {@code com.renlavex.api.workflow.ActiveWorkflow.getNext()}
				 * method call
				 */
				public ActiveTask getSubsequentTaskWithOptionAndValue(
						TaskKey taskOptionKey, String taskOptionValue)
						throws RemoteException, ServerException {
					return getSubsequentTaskWithOptionAndValue(taskOptionKey,
							StringUtils.isBlank(taskOptionValue) ? null : new TagValue(taskOptionValue),
							activeTask);
				}

				/**
				 * Gets the first subsequent task matching task tag key and value in an
				 * assigned task. If the task is not found, null is returned.
				 *
				 * @param taskOptionKey to match in a task.
				 * @param taskOptionValue to match in a task.
				 * @param startTask specifies the task to start search at.
				 * @return subsequent task that matches search criteria.
				 * @throws RemoteException if a communication-related
				 * exception occurs during the execution of a remote method call
				 * @throws ServerException encapsulating a Velox-related exception
				 * during {@code com.renlavex.api.workflow.ActiveWorkflow.getNext()}
				 * method call
				 */
				public ActiveTask getSubsequentTaskWithOptionAndValue(
						TaskKey taskOptionKey, TagValue taskOptionValue, ActiveTask startTask)
						throws RemoteException, ServerException {
					ActiveTask nextTask = startTask;
					while (nextTask != null) {
						final Map<String, String> taskOptions = nextTask.getTask().getTaskOptions();
						for (Map.Entry<String, String> taskOption : taskOptions.entrySet()) {
							// A null value matches any value for a matching key. The String
							// overload turns a blank value into null, so a blank value acts as a
							// wildcard.
							if (taskOptionKey.matches(taskOption.getKey()) && (taskOptionValue == null
									|| taskOptionValue.matches(taskOption.getValue()))) {
								return nextTask;
							}
						}
						nextTask = activeWorkflow.getNext(nextTask);
					}
					return null;
				}

				/**
				 * Gets the subsequent task from by task option key key from an assigned
				 * start task. If the task is not found, null is returned.
				 * 
				 * @param taskOptionKey
				 * @param startTask
				 * @return null or the task
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				private ActiveTask getSubsequentTaskWithOption(String taskOptionKey, ActiveTask startTask)
						throws RemoteException, ServerException {
					ActiveTask nextTask = startTask;
					while (nextTask != null && !nextTask.getTask().getTaskOptions().containsKey(taskOptionKey)) {
						nextTask = activeWorkflow.getNext(nextTask);
					}
					return nextTask;
				}

				/**
				 * Used to check if a task is currently disabled (disabled or force disabled).
				 * 
				 * @param task
				 * @return boolean
				 * @throws RemoteException
				 */
				public static boolean isDisabled(ActiveTask task) throws RemoteException {
					if (task == null)
						throw new IllegalArgumentException("Task cannot be null");
					int status = task.getStatus();
					// 0 is DISABLED and 3 is FORCEDISABLED in STATUS_STRINGS.
					return status == 0 || status == 3;
				}

				/**
				 * Used to check if a task is currently enabled (ready or force ready).
				 * 
				 * @param task
				 * @return true or false
				 * @throws RemoteException
				 */
				public static boolean isEnabled(ActiveTask task) throws RemoteException {
					if (task == null)
						throw new IllegalArgumentException("Task cannot be null");
					int status = task.getStatus();
					// 1 is READY and 4 is FORCEREADY in STATUS_STRINGS.
					return status == 1 || status == 4;
				}

				/**
				 * This function is used to get data record attachments of a task based on the
				 * name of the task. The task is found the same way as in
				 * {@link #getTask(String)}, so if the ActiveWorkflow contains multiple tasks
				 * with the same name, the first one will be used.
				 * 
				 * @param taskName
				 *            - string name of task
				 * @param dataTypeName
				 *            - if provided, only attachments of this type will be included
				 * @return a List of DataRecord attachments for the Task found
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				public List<DataRecord> getRecordsFromTask(String taskName, String dataTypeName)
						throws RemoteException, ServerException {
					ActiveTask task = getTask(taskName);
					List<DataRecord> result = new ArrayList<>();
					if (task != null) {
						// A null type returns every attachment. No task found gives an empty list,
						// not null.
						if (dataTypeName == null)
							result = task.getAttachedDataRecords(user);
						else
							result = task.getAttachedDataRecords(dataTypeName, user);
					}
					return result;
				}

				/**
				 * This function will attach the given list of DataRecords to the
				 * currentActiveTask
				 * 
				 * @param records
				 *            - List<DataRecord> to attach
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				public void attachRecordsToTask(List<DataRecord> records) throws RemoteException, ServerException {
					if (records != null)
						attachRecordsToTask(activeTask, records);
				}

				/**
				 * This function will attach the given records to the task, adding each
				 * record id only once
				 * 
				 * @param task
				 *            - ActiveTask to attach the records to
				 * @param records
				 *            - Records to attach
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				public static void attachRecordsToTask(ActiveTask task, List<DataRecord> records)
						throws RemoteException, ServerException {
					// Ids are de-duplicated before attaching, so a record listed twice is added
					// once. This is a linear lookup per record, so it is quadratic in the record
					// count.
					List<Long> recordIdList = new ArrayList<>(records.size());
					for (DataRecord record : records) {
						if (!recordIdList.contains(record.getRecordId())) {
							recordIdList.add(record.getRecordId());
						}
					}
					task.addTaskAttachments(recordIdList);
				}

				/**
				 * This function will attach a list of DataRecords to the Task with the supplied taskName
				 * @param taskName String
				 * @param records List of DataRecords
				 * @return ActiveTask
				 * @throws RemoteException Unable to attach DataRecords to ActiveTask
				 * @throws ServerException Unable to attach the DataRecords to the ActiveTask
				 */
				public ActiveTask attachRecordsToTask(String taskName, List<DataRecord> records)
						throws RemoteException, ServerException {
					ActiveTask task = getTask(taskName);
					if (task != null)
						attachRecordsToTask(task, records);
					return task;
				}

				/**
				 * This function will attach a list of DataRecords to the Task that is first
				 * found using the associated Function in the currentActiveTask taskList.
				 * 
				 * @param records
				 *            List<DataRecord>
				 * @param taskSelector
				 *            Function searching for the task passed in as an argument
				 * @throws Function.FunctionException
				 *             thrown from user
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				public ActiveTask attachRecordsToTask(Function<ActiveTask, Boolean> taskSelector,
						List<DataRecord> records) throws Function.FunctionException, RemoteException, ServerException {
					ActiveTask targetTask = null;
					// The search starts after the current task and stops at the first selector
					// hit. The current task is never offered to the selector.
					for (ActiveTask task = activeWorkflow.getNext(activeTask); task != null
							&& targetTask == null; task = activeWorkflow.getNext(task)) {
						// Only Boolean.TRUE counts, so a null from the selector means no.
						if (Boolean.TRUE.equals(taskSelector.performFunction(task))) {
							targetTask = task;
						}
					}
					if (targetTask != null)
						attachRecordsToTask(targetTask, records);
					return targetTask;
				}

				/**
				 * This function will attach a list of DataRecords to every Task after the
				 * currentActiveTask that matches the associated Function.
				 * 
				 * @param records
				 *            List<DataRecord>
				 * @param taskSelector
				 *            Function searching for the tasks passed in as an argument
				 * @throws Function.FunctionException
				 *             thrown from user
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				public List<ActiveTask> attachRecordsToTasks(Function<ActiveTask, Boolean> taskSelector,
						List<DataRecord> records) throws Function.FunctionException, RemoteException, ServerException {
					List<ActiveTask> result = new ArrayList<>();
					// Every later task the selector accepts gets the same records.
					for (ActiveTask task = activeWorkflow.getNext(activeTask); task != null; task = activeWorkflow
							.getNext(task)) {
						if (Boolean.TRUE.equals(taskSelector.performFunction(task))) {
							attachRecordsToTask(task, records);
							result.add(task);
						}
					}
					return result;
				}

				/**
				 * This function will find the Tasks that matches the Function given in the
				 * currentActiveTask taskList.
				 * 
				 * @param taskSelector
				 *            Function searching for the tasks passed in as an argument
				 * @throws Function.FunctionException
				 *             thrown from user
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				public List<ActiveTask> findSubsequentTasks(Function<ActiveTask, Boolean> taskSelector)
						throws Function.FunctionException, RemoteException, ServerException {
					List<ActiveTask> taskList = new ArrayList<>();
					for (ActiveTask task = activeWorkflow.getNext(activeTask); task != null; task = activeWorkflow
							.getNext(task)) {
						if (Boolean.TRUE.equals(taskSelector.performFunction(task))) {
							taskList.add(task);
						}
					}
					return taskList;
				}

				public List<ActiveTask> findAllTasks(Function<ActiveTask, Boolean> taskSelector)
						throws Function.FunctionException, RemoteException, ServerException {
					List<ActiveTask> taskList = new ArrayList<>();
					// Unlike findSubsequentTasks, this starts from the head of the active task
					// list, so the current task is included. An empty list fails here.
					for (ActiveTask task = (ActiveTask) activeWorkflow.getActiveTaskList().get(0); task != null;
							task = activeWorkflow.getNext(task))
						if (Boolean.TRUE.equals(taskSelector.performFunction(task)))
							taskList.add(task);
					return taskList;
				}

				/**
				 * This function will walk through each Task from the current task and set
				 * all Tasks to Force Disabled until the named task has been found. The named
				 * task and the Tasks after it are not changed.
				 * 
				 * @param taskName
				 *            String - name of task to be disabled up to
				 * @return The named task, or null if it was not found
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 * 
				 */
				public ActiveTask linearDisableTasks(String taskName) throws RemoteException, ServerException {
					ActiveTask targetTask = getSubsequentTask(taskName);
					if (targetTask != null) {
						// Tasks from the current one up to, but not including, the target are set
						// to FORCEDISABLED (3). Tasks are compared by active task id.
						for (ActiveTask task = activeTask; task != null
								&& targetTask.getActiveTaskId() != task.getActiveTaskId(); task = activeWorkflow
										.getNext(task)) {
							task.setStatus(3);
						}
					}
					return targetTask;
				}

				/**
				 * This function will clear any attached files on the activeWorkflow. This
				 * would be helpful if multiple tasks are reused and need to be work records
				 * still need to exist.
				 * 
				 * @param taskName
				 *            (String) will clear attachments for all active tasks from this
				 *            target active task forward
				 * @return
				 * @throws RemoteException
				 * @throws ServerException
				 */
				public ActiveTask linearClearTaskAttachments(String taskName)
						throws RemoteException, ServerException {
					// Attachments are cleared from the target to the end of the chain, including
					// the target itself.
					ActiveTask targetTask = getSubsequentTask(taskName);
					if (targetTask != null) {
						for (ActiveTask task = targetTask; task != null; task = activeWorkflow.getNext(task)) {
							task.removeAllTaskAttachments();
						}
					}

					return targetTask;
				}

				/**
				 * This function will walk through each Task from the current task and set
				 * all Tasks to Force Ready until the named task has been found. The named
				 * task and the Tasks after it are not changed.
				 * 
				 * @param taskName
				 *            String - name of task to be enabled up to
				 * @return The named task, or null if it was not found
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 * 
				 */
				public ActiveTask linearEnableTasks(String taskName) throws RemoteException, ServerException {
					ActiveTask targetTask = getSubsequentTask(taskName);
					if (targetTask != null) {
						// Same walk as linearDisableTasks, but with FORCEREADY (4).
						for (ActiveTask task = activeTask; task != null
								&& targetTask.getActiveTaskId() != task.getActiveTaskId(); task = activeWorkflow
										.getNext(task)) {
							task.setStatus(4);
						}
					}
					return targetTask;
				}

				/**
				 * This function will walk through each Task from the current task and set
				 * all Tasks to Completed until the named task has been found. The named task
				 * and the Tasks after it are not changed.
				 * 
				 * @param taskName
				 *            - Name of task to be completed up to
				 * @return The named task, or null if it was not found
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 * 
				 */
				public ActiveTask linearCompleteTasks(String taskName) throws RemoteException, ServerException {
					ActiveTask targetTask = getSubsequentTask(taskName);
					if (targetTask != null) {
						// Same walk, but with COMPLETE (2).
						for (ActiveTask task = activeTask; task != null
								&& targetTask.getActiveTaskId() != task.getActiveTaskId(); task = activeWorkflow
										.getNext(task)) {
							task.setStatus(2);
						}
					}
					return targetTask;
				}

                public void completeWorkflow() throws RemoteException, ServerException {
                    // Every listed task becomes COMPLETE (2). The workflow status itself is not
                    // refreshed here.
                    for (ActiveTask task : activeWorkflow.getActiveTaskList()) {
                        task.setStatus(2);
                    }
                }

				/**
				 * This function will search back from the current task for the named task
				 * and set every Task after it to Completed. The named task itself is not
				 * changed. If the named task is not found, nothing is changed.
				 * 
				 * @param taskName
				 *            - Name of task to be completed back to
				 * @return the named task, or null if it was not found
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				public ActiveTask linearBackCompleteTasks(String taskName) throws RemoteException, ServerException {
					return linearBackCompleteTasks(taskName, false);
				}

				/**
				 * This function will search back from the current task for the named task
				 * and set every Task after it to Ready. The named task itself is not
				 * changed. If the named task is not found, nothing is changed.
				 * 
				 * @param taskName
				 *            - Name of task to be enabled back to
				 * @return the named task, or null if it was not found
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				public ActiveTask linearBackEnableTasks(String taskName)
						throws RemoteException, ServerException {
					return linearBackEnableTasks(taskName, false);
				}

				/**
				 * This function will search back from the current task for the named task
				 * and set every Task after it to Disabled. The named task itself is not
				 * changed. If the named task is not found, nothing is changed.
				 * 
				 * @param taskName
				 *            - Name of task to be disabled back to
				 * @return the named task, or null if it was not found
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				public ActiveTask linearBackDisableTasks(String taskName)
						throws RemoteException, ServerException {
					return linearBackDisableTasks(taskName, false);
				}

				/**
				 * This function will search back from the current task for the named task
				 * and set every Task after it to Completed. The named task itself is not
				 * changed. If the named task is not found, nothing is changed.
				 * 
				 * @param taskName
				 *            - Name of task to be completed back to
				 * @param clearProperties
				 *            - set to true to clear attachments
				 * @return the named task, or null if it was not found
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				public ActiveTask linearBackCompleteTasks(String taskName, boolean clearProperties)
						throws RemoteException, ServerException {
					// 2 is COMPLETE.
					return linearBackSetTaskStatus(2, taskName, clearProperties);
				}

				/**
				 * This function will search back from the current task for the named task
				 * and set every Task after it to Ready. The named task itself is not
				 * changed. If the named task is not found, nothing is changed.
				 * 
				 * @param taskName
				 *            - Name of task to be enabled back to
				 * @param clearProperties
				 *            - set to true to clear attachments
				 * @return the named task, or null if it was not found
				 * @throws RemoteException
				 *             thrown from Velox
				 * @throws ServerException
				 *             thrown from Velox
				 */
				public ActiveTask linearBackEnableTasks(String taskName, boolean clearProperties)
						throws RemoteException, ServerException {
					// 1 is READY.
					return linearBackSetTaskStatus(1, taskName, clearProperties);
				}

				/**
				 * This function will search back from the current task for the named task
				 * and set every Task after it to Disabled. The named task itself is not
				 * changed. If the named task is not found, nothing is changed.
				 * 
				 * @param taskName
				 *            - Name of task to be disabled back to
				 * @param clearProperties
				 *            - set to true to clear attachments
				 * @return the named task, or null if it was not found
				 * @throws RemoteException
				 *             throw from Velox
				 * @throws ServerException
				 *             throw from Velox
				 */
				public ActiveTask linearBackDisableTasks(String taskName, boolean clearProperties)
						throws RemoteException, ServerException {
					// 0 is DISABLED.
					return linearBackSetTaskStatus(0, taskName, clearProperties);
				}

				// helper method for the previous three linearBack methods.
				// the flag is a task status code (see STATUS_STRINGS)
				private ActiveTask linearBackSetTaskStatus(int flag, String taskName, boolean clearProperties)
						throws RemoteException, ServerException {
					// The target is searched backwards from the current task, including the
					// current task itself.
					ActiveTask targetTask = getPreviousTask(taskName);
					if (targetTask != null) {
						for (ActiveTask task = activeWorkflow.getNext(targetTask); task != null
								&& targetTask.getActiveTaskId() != task.getActiveTaskId(); task = activeWorkflow
										.getNext(task)) {
							task.setStatus(flag);
							if (clearProperties) {
								task.removeAllTaskAttachments();
							}
						}
					}
					return targetTask;
				}

				/**
				 * This function will change the data type of the task, replacing its
				 * taskDataForms if form names are given
				 * 
				 * @param task
				 * @param newDataType
				 * @param newFormNames
				 * @throws RemoteException
				 * @throws ServerException
				 */
				public void changeTaskDataType(Task task, String newDataType, List<String> newFormNames)
						throws RemoteException, ServerException {
					changeTaskDataType(task, newDataType, newFormNames, null);
				}

				/**
				 * This function will change the data type of the task, replacing its
				 * taskDataForms if form names are given
				 * 
				 * @param task
				 * @param newDataType
				 * @param newFormNames
				 * @param displayTypeTable
				 *            (set value to true for table, false for form, null is
				 *            ignored)
				 * @throws RemoteException
				 * @throws ServerException
				 */
				public void changeTaskDataType(Task task, String newDataType, List<String> newFormNames,
						Boolean displayTypeTable) throws RemoteException, ServerException {
					// Forms are replaced only when a non-empty list is given. Otherwise the
					// existing forms stay while the data type changes. Orders run 0, 1, 2 and so
					// on in list order.
					if (newFormNames != null && !newFormNames.isEmpty()) {
						task.removeAllTaskDataForms();
						int count = 0;
						for (String newFormName : newFormNames) {
							task.addTaskDataForm(newDataType, newFormName, count++);
						}
					}
					// Both the input and the output data type are set to the same type.
					task.setInputDataTypeName(newDataType);
					task.setDataTypeName(newDataType);
					if (displayTypeTable != null) {
						// 1 displays as a table, 0 as a form
						task.setDisplayType(displayTypeTable ? 1 : 0);
					}
				}

				/**
				 * This function will set the type of the task in the workflow.
				 * 
				 * @param ActiveTask
				 *            activeTask
				 * @param int
				 *            taskType
				 * @throws RemoteException
				 * @throws ServerException
				 */
				public void changeTaskType(ActiveTask activeTask, int taskType)
						throws RemoteException, ServerException {
					Task task = activeTask.getTask();
					changeTaskType(task, taskType);
				}

				/**
				 * This function will set the type of the task in the workflow.
				 * 
				 * @param Task
				 *            task
				 * @param int
				 *            taskType
				 * @throws RemoteException
				 * @throws ServerException
				 */
				public void changeTaskType(Task task, int taskType)
						throws RemoteException, ServerException {
					// The task type code is passed through unchecked.
					task.setType(taskType);
				}

				/**
				 * This function will be used to return the single previous attachment record
				 * on the task that matches ONE of the datatypes in the list.
				 * 
				 * @param list
				 *            dataTypeNames varargs array of dataType names
				 * @return the record, or null if none was found
				 * @throws RemoteException
				 * @throws ServerException
				 */
				public DataRecord getPrevAttachment(String... dataTypeNames) throws RemoteException, ServerException {
					// The single-record variants rely on the single mode below, so the record
					// returned is the one from the nearest earlier matching task holding exactly
					// one such record.
					List<DataRecord> attached = getPrevAttachments(false, false, dataTypeNames);
					if (attached == null || attached.isEmpty())
						return null;
					return attached.get(0);
				}

				/**
				 * This function will be used to return the single previous attachment record
				 * on the task that matches ONE of the datatypes in the list.
				 * 
				 * @param endsWith
				 *            if true, checks if dataTypeName endsWith the dataTypeNames
				 * @param list
				 *            dataTypeNames varargs array of dataType names
				 * @return the record, or null if none was found
				 * @throws RemoteException
				 * @throws ServerException
				 */
				public DataRecord getPrevAttachment(boolean endsWith, String... dataTypeNames)
						throws RemoteException, ServerException {
					List<DataRecord> attached = getPrevAttachments(false, endsWith, dataTypeNames);
					if (attached == null || attached.isEmpty())
						return null;
					return attached.get(0);
				}

				/**
				 * This function will be used to return the previous attachment records on the
				 * task that matches ONE of the datatypes in the list.
				 * 
				 * @param list
				 *            dataTypeNames varargs array of dataType names
				 * @return list of records
				 * @throws RemoteException
				 * @throws ServerException
				 */
				public List<DataRecord> getPrevAttachments(String... dataTypeNames)
						throws RemoteException, ServerException {
					return getPrevAttachments(true, false, dataTypeNames);
				}

				/**
				 * This function will be used to return the previous attachment records on the
				 * task that matches ONE of the datatypes in the list.
				 * 
				 * @param endsWith
				 *            if true, checks if datatypeName endsWith any attachment, not just
				 *            equal
				 * @param list
				 *            dataTypeNames varargs array of dataType names
				 * @return list of records
				 * @throws RemoteException
				 * @throws ServerException
				 */
				public List<DataRecord> getPrevAttachments(boolean endsWith, String... dataTypeNames)
						throws RemoteException, ServerException {
					return getPrevAttachments(true, endsWith, dataTypeNames);
				}

				private List<DataRecord> getPrevAttachments(boolean multiple, boolean endsWith,
						String... dataTypeNames) throws RemoteException, ServerException {
					return getPrevAttachments(activeTask, multiple, endsWith, dataTypeNames);
				}

				private List<DataRecord> getPrevAttachments(ActiveTask task, boolean multiple, boolean endsWith,
						String... dataTypeNames) throws RemoteException, ServerException {
					// The search starts at the task before the given one, so the given task's own
					// attachments are never returned.
					task = activeWorkflow.getPrev(task);
					while (task != null) {
						String dataTypeName = task.getDataTypeName();
						if (dataTypeName == null) {
							task = activeWorkflow.getPrev(task);
							continue;
						}
						boolean match = false;
						for (String str : dataTypeNames) {
							// A task matches if its data type equals, or with endsWith ends with,
							// any of the given names. Tasks without a data type are skipped.
							match |= endsWith ? dataTypeName.endsWith(str) : dataTypeName.equals(str);
						}

						if (match) {
							List<DataRecord> attached = task.getAttachedDataRecords(dataTypeName, user);
							// In single mode a task counts only when it holds exactly one record
							// of that type. A task with two is passed over and the search goes on
							// backwards. Multiple mode accepts any non-empty list.
							if ((!multiple && attached.size() == 1) || (multiple && !attached.isEmpty())) {
								return attached;
							}
						}
						task = activeWorkflow.getPrev(task);
					}
					// When nothing matches the result is an empty list, never null.
					return new ArrayList<>();
				}

				/**
				 * This function will be used to return the all attachment records on the task
				 * that matches ONE of the datatypes in the list, starting the search from the
				 * end of a task and going backwards.
				 * 
				 * @param matchTo
				 *            varargs array of dataType names
				 * @return list of records
				 * @throws RemoteException
				 * @throws ServerException
				 */
				public List<DataRecord> getAttachmentsFromEnd(String... matchTo) throws RemoteException, ServerException {
					List<ActiveTask> activeTasks = activeWorkflow.getActiveTaskList();
					// The search starts before the last entry of the active task list, so that
					// last task's own attachments are not searched. An empty task list fails here.
					ActiveTask task = activeTasks.get(activeTasks.size() - 1);
					return getPrevAttachments(task, true, false, matchTo);
				}

				/**
				 * Change any/all information in a task via the TaskChangeCriteria object.
				 * 
				 * @param activeTask
				 * @param criteria
				 * @throws RemoteException
				 * @throws ServerException
				 */
				public void changeTask(ActiveTask activeTask, TaskChangeCriteria criteria)
						throws RemoteException, ServerException {
					// Both the task and the criteria are required here. The status overload
					// further down checks only the criteria.
					ArgsCheck.isNull(activeTask, criteria);
					if (criteria.isModified()) {
						Task task = activeTask.getTask();

						if (criteria.isActionTaskTypeChanged()) {
							task.setActionTaskType(criteria.getActionTaskType());
						}
						if (criteria.isAttachmentRequiredChanged()) {
							task.setAttachmentRequired(criteria.isAttachmentRequired());
						}
						if (criteria.isCustomActionChanged()) {
							task.setCustomAction(criteria.getCustomAction());
						}
						if (criteria.isDataTypeNameChanged()) {
							task.setDataTypeName(criteria.getDataTypeName());
						}
						if (criteria.isDisplayTypeChanged()) {
							task.setDisplayType(criteria.getDisplayType());
						}
						if (criteria.isInputDataTypeNameChanged()) {
							task.setInputDataTypeName(criteria.getInputDataTypeName());
						}
						if (criteria.isLongDescriptionChanged()) {
							task.setLongDesc(criteria.getLongDescription());
						}
						if (criteria.isShortDescriptionChanged()) {
							task.setShortDesc(criteria.getShortDescription());
						}
						if (criteria.isTypeChanged()) {
							task.setType(criteria.getType());
						}
						if (criteria.isFormListChanged()) {
							List<String> formNames = criteria.getFormList();
							String dataTypeName = task.getDataTypeName();
							// remove all task forms if told to
							if (criteria.forceClearForms()) {
								task.removeAllTaskDataForms();
							}
							List<TaskDataForm> taskDataForms = task.getTaskDataFormList();
							List<String> taskFormNames = new ArrayList<>(taskDataForms.size());
							int count = 0;
							for (TaskDataForm taskDataForm : taskDataForms) {
								taskFormNames.add(taskDataForm.getDataFormName());
								int formOrder = taskDataForm.getOrder();
								// Forms may have gaps or unsorted orders. New forms start after
								// the highest existing order. For example, existing orders 0 and 3
								// put the next form at 4.
								if (formOrder >= count) {
									count = formOrder + 1;
								}
							}
							// add all forms in form names list that don't
							// already exist to the task
							if (formNames != null && !formNames.isEmpty()) {
								for (String formName : formNames) {
									if (!taskFormNames.contains(formName)) {
										// New forms use the task's data type name as read before
										// this block, which includes any data type change applied
										// above.
										task.addTaskDataForm(dataTypeName, formName, count++);
									}
								}
							}
						}
					}
				}

				/**
				 * Change any/all status's for a task via the TaskStatusCriteria object.
				 * 
				 * @param activeTask
				 * @param criteria
				 * @throws RemoteException
				 * @throws ServerException
				 */
				public void changeTask(ActiveTask activeTask, TaskStatusCriteria criteria)
						throws RemoteException, ServerException {
					ArgsCheck.isNull(criteria);
					if (criteria.isModified()) {
						if (criteria.isStartingTaskDefined()) {
							// A starting task is looked up with getTask, that is, from the head of
							// the active task list rather than from the given task.
							changeTaskStatus(getTask(criteria.getStartingTaskName()), criteria);
						} else {
							changeTaskStatus(activeTask, criteria);
						}
					}
				}

				// helper method to simply nested ifs for the above method
				private void changeTaskStatus(ActiveTask activeTask, TaskStatusCriteria criteria)
						throws RemoteException, ServerException {
					// The recursion stops at a null task, at the task named as the ending task, or
					// after one step when the operation is not linear. The ending task itself is
					// never changed.
					if (activeTask != null && criteria.isModified()
							&& (!activeTask.getTask().getTaskName().equals(criteria.getEndingTaskName()))) {
						if (criteria.isClearingOperation()) {
							activeTask.removeAllTaskAttachments();
						}
						if (criteria.isNewStatusDefined()) {
							activeTask.setStatus(criteria.getNewStatus());
						}

						if (criteria.isLinearOperation()) {
							changeTaskStatus(activeWorkflow.getNext(activeTask), criteria);
						}
					}
				}

				/**
				 * This function will attempt to return all samples (literal samples AND
				 * samples in plates) attached to a task. Any duplicate samples will be
				 * removed from the resulting list.
				 *
				 * @param activeTask
				 * @return all samples on a given task
				 * @throws RemoteException
				 * @throws ServerException
				 * @throws FilterException
				 * @throws WorkflowException 
				 */
				public List<DataRecord> getSamplesFromTask(ActiveTask activeTask)
						throws RemoteException, ServerException, FilterException, WorkflowException {
					// get plates in pipeline
					List<DataRecord> plates = activeTask.getAttachedDataRecords("Plate", user);
					// By default, failed samples are kept.
					return getSamplesFromTask(activeTask, plates, false);
				}

				/**
				 * This function will attempt to return all samples (literal samples AND
				 * samples in plates) attached to a task. Any duplicate samples will be
				 * removed from the resulting list.
				 * 
				 * @param activeTask
				 * @param plates attached to a task
				 * @return
				 * @throws RemoteException
				 * @throws ServerException
				 * @throws FilterException
				 * @throws WorkflowException 
				 */
				public List<DataRecord> getSamplesFromTask(ActiveTask activeTask,
						List<DataRecord> plates)
						throws RemoteException, ServerException, FilterException, WorkflowException {
					return getSamplesFromTask(activeTask, plates, false);
				}

				/**
				 * This function will attempt to return all samples (literal samples AND
				 * samples in plates) attached to a task. Any duplicate samples will be
				 * removed from the resulting list.
				 *
				 * @param activeTask
				 * @param removeFailures remove failed samples
				 * @return all samples on a given task
				 * @throws RemoteException
				 * @throws ServerException
				 * @throws FilterException
				 * @throws WorkflowException 
				 */
				public List<DataRecord> getSamplesFromTask(ActiveTask activeTask,
						boolean removeFailures)
						throws RemoteException, ServerException, FilterException, WorkflowException {
					// get plates in pipeline
					List<DataRecord> plates = activeTask.getAttachedDataRecords("Plate", user);
					return getSamplesFromTask(activeTask, plates, removeFailures);
				}

				/**
				 * This function will attempt to return all samples (literal samples AND
				 * samples in plates) attached to a task. Any duplicate samples will be
				 * removed from the resulting list.
				 *
				 * @param activeTask
				 * @param plates attached to task
				 * @param removeFailures remove failed samples
				 * @return all samples on a given task
				 * @throws RemoteException
				 * @throws ServerException
				 * @throws FilterException
				 * @throws WorkflowException 
				 */
				public List<DataRecord> getSamplesFromTask(ActiveTask activeTask,
						List<DataRecord> plates, boolean removeFailures)
						throws RemoteException, ServerException, FilterException, WorkflowException {
					List<DataRecord> samples = new ArrayList<>();

					if (activeTask != null) {
						// With a null task only the plate children are gathered.
						samples.addAll(activeTask.getAttachedDataRecords("Sample", user));
					}

					if (plates != null && !plates.isEmpty()) {
						// Plate children are flattened with duplicates removed. The merged list is
						// then de-duplicated again, because a sample may be attached directly and
						// also sit in a plate.
						samples.addAll(ListUtils.flattenListRemoveDuplicates(
								dataRecordManager.getChildrenOfType(plates, "Sample", user)));
					}
					samples = ListUtils.removeDuplicates(samples);

					if (removeFailures) {
						// Failure removal wraps the samples as record/map pairs, filters them with
						// the two filters in order, and unwraps them. It runs only on request.
						FilterableList<DataRecordMapPair> samplePairs =
								new FilterableList<>(DataRecordMapPair.toDataRecordMapPairList(samples, managerContext));
						samplePairs.filter(new FullDataRecordMapPairFilter());
						samplePairs.filter(new FailedRecMapPairFilter());
						samples = DataRecordMapPair.getDataRecordList(samplePairs); // removes failures
					}
					return samples;
				}

				/**
				 * Parses pipeline task option tag using a regular expression.
				 * 
				 * @param option
				 * @param regularExpression
				 * @return matched strings
				 */
				public static String[] parseOption(String option, String regularExpression)
						throws InputMismatchException {
					String regex = regularExpression;
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(option);
					// The result has one slot per capturing group. Group 0, the whole match, is
					// not included. For example, "(\\w+):(\\d+)" against "abc:12" gives ["abc",
					// "12"].
					String[] taskStrings = new String[matcher.groupCount()];
					// The whole option must match, not just a part of it, or
					// InputMismatchException is thrown with the option text.
					if (!matcher.matches()) {
						throw new InputMismatchException("Options failure: " + option);
					}
					for (int i = 1; i <= matcher.groupCount(); i++) {
						taskStrings[i - 1] = matcher.group(i);
					}
					return taskStrings;
				}

				public void updateActiveWorkflowStatus(ActiveWorkflow activeWorkflow)
						throws RemoteException, ServerException {
					// check for completed tasks to enable downstream dependencies
					// add activeTaskList to a tempList just in case it'll be
					// removed from activeWorkflow
					// need to save the original activeTaskList for checking if all
					// tasks are completed
					List<ActiveTask> activeTaskListCopy = new ArrayList<>();
					activeTaskListCopy.addAll(activeWorkflow.getActiveTaskList());
					List<ActiveTask> activeTaskList = activeWorkflow.getActiveTaskList();
					// if the task is not complete and all of its dependencies are
					// complete set it to ready
					for (ActiveTask activeTask : activeWorkflow.getActiveTaskList()) {
						if (activeTask.getStatus() != 2) {
							updateActiveTaskStatus(activeTask, activeTaskListCopy);
						}
					}

					// The workflow status is refreshed only when every task is COMPLETE. A single
					// task in any other status, including FORCEDISABLED, keeps the workflow open.
					boolean allTasksCompleted = true;
					// checks to make sure all tasks are completed before
					// completing workflow object
					for (ActiveTask activeTask : activeTaskList) {
						if (activeTask.getStatus() != 2) {
							allTasksCompleted = false;
						}
					}

					if (allTasksCompleted) {
						activeWorkflow.updateStatus(user);
					}
				}

				/**
				 * Enablers are matched by task usage id rather than by position, because a
				 * dependency need not be the adjacent task. An enabler id that matches no task in
				 * the list is not counted as unmet, so a missing enabler does not hold a task
				 * back.
				 */
				private static void updateActiveTaskStatus(ActiveTask activeTask, List<ActiveTask> activeTaskList)
						throws RemoteException, ServerException {
					boolean dependenciesSatisified = true;
					// dependency may not be the next subsequent task so we have
					// to search entire task list
					// and make sure that every single dependency is in a
					// complete state
					List<TaskEnabler> taskEnablerList = activeTask.getTaskUsage().getTaskEnablerList();
					// iterates over task enabler list on the current task
					for (TaskEnabler taskEnabler : taskEnablerList) {
						ActiveTask activeTaskEnabler = null;
						// iterates over activeTaskList on the workflow
						for (ActiveTask activeTaskCopy : activeTaskList) {
							// looks at taskUsageId of task enabler and if equal
							// to the taskUsageId on an active task, sets
							// activeTaskEnabler to that task
							if (activeTaskCopy.getTaskUsage().getTaskUsageId() == taskEnabler.getTaskEnablerId()) {
								activeTaskEnabler = activeTaskCopy;
							}
						}
						// check if activeTaskEnabler is complete
						if (activeTaskEnabler != null && activeTaskEnabler.getStatus() != 2) {
							dependenciesSatisified = false;
						}
					}
					// force disabled tasks are left as they are
					if (dependenciesSatisified && activeTask.getStatus() != 3) {
						activeTask.setStatus(1);
					}
				}


                /**
                 * Removes the ActiveTask associated attachments
                 * @param attachments Task attachments
                 * @throws RemoteException communicating with the server
                 */
                public void removeTaskAttachments(List<Long> attachments) throws RemoteException {
					removeTaskAttachments(activeTask, attachments);
				}

				/**
				 * Removes the ActiveTask associated attachments
				 * @param activeTask ActiveTask to remove associated attachments
				 * @param attachments Task attachments
				 * @throws RemoteException communicating with the server
				 */
                public static void removeTaskAttachments(ActiveTask activeTask, List<Long> attachments) throws RemoteException {
					// Each id is removed with its own call. A null list fails here.
					for(Long attachment : attachments)
						activeTask.removeTaskAttachment(attachment);
				}

				/**
				 * Removes the records as attachments
				 * @param attachments - records to be removed
				 * @throws RemoteException
				 */
				public void removeRecordsFromTask(List<DataRecord> attachments) throws RemoteException {
					removeRecordsFromTask(activeTask, attachments);
				}

				/**
				 * Removes the records as attachments
				 * @param activeTask - task to remove attachments from
				 * @param attachments - records to be removed
				 * @throws RemoteException
				 */
				public static void removeRecordsFromTask(ActiveTask activeTask, List<DataRecord> attachments) throws RemoteException {
					// Records are reduced to their ids and removed through the id-based path.
					List<Long> recordIds = DataRecordUtilManager.getRecordIds(attachments);
					removeTaskAttachments(activeTask, recordIds);
				}

				/**
				 * get most recent workflow
				 * 
				 * @param workflowName
				 * @return
				 * @throws RemoteException
				 * @throws ServerException
				 */
				public Workflow getMostRecentWorkflow(String workflowName) throws RemoteException, ServerException {
					WorkflowManager workflowManager = dataMgmtServer.getWorkflowManager(user);
					List<WorkflowData> workflowTemplates = workflowManager.getWorkflowDataList(user);
					List<WorkflowData> workflowMatches = new ArrayList<>();
					for (WorkflowData workflowTemplateData : workflowTemplates) {
						// Template names are trimmed before the comparison, but workflowName is
						// compared as given.
						if (workflowTemplateData.getWorkflowName().trim().equals(workflowName)) {
							workflowMatches.add(workflowTemplateData);
						}
					}
					WorkflowData desiredWorkflowData = null;
					if (workflowMatches.size() > 0) {
						desiredWorkflowData = workflowMatches.get(0);
						// The highest version wins. On equal versions the first one listed is
						// kept. Null is returned when no name matches.
						for (WorkflowData workflowMatch : workflowMatches) {
							if (workflowMatch.getVersion() > desiredWorkflowData.getVersion()) {
								desiredWorkflowData = workflowMatch;
							}
						}
						Workflow desiredWorkflow = workflowManager.getWorkflow(user,
								desiredWorkflowData.getWorkflowId());
						return desiredWorkflow;
					}
					return null;
				}

				/**
				 * Attach a data record to a task by its name
				 * 
				 * @param taskName
				 *            Name of the task to attach a data record to
				 * @param record
				 *            DataRecord to attach to the desired task
				 * @throws RemoteException
				 * @throws ServerException
				 */
				public void attachRecordToTask(String taskName, DataRecord record)
						throws RemoteException, ServerException {
					attachRecordsToTask(taskName, Collections.singletonList(record));
				}

				/**
				 * Attach a data record to a task
				 * 
				 * @param task
				 *            - ActiveTask to attack to
				 * @param record
				 *            DataRecord to attach to the desired task
				 * @throws RemoteException
				 * @throws ServerException
				 */
				public static void attachRecordToTask(ActiveTask task, DataRecord record)
						throws RemoteException, ServerException {
					// Unlike the list form, this adds the id directly, without checking for
					// duplicates.
					task.addTaskAttachment(record.getRecordId());
				}
				
				/**
				 * The dependency links are cut before the status is set to FORCEDISABLED (3).
				 * Dependent tasks are re-evaluated without this task, so they are not left waiting
				 * on a task that will never complete.
				 */
				public void disableTask(ActiveTask activeTaskToDisable, ActiveWorkflow activeWorkflow) throws RemoteException, ServerException {
					removeTaskFromDependencyLists(activeTaskToDisable, activeWorkflow);
					activeTaskToDisable.setStatus(3);
				}
				
				public void disableTaskRemoveDependency(ActiveTask activeTaskToDisable) throws RemoteException, ServerException {
					// The workflow is fetched from the server by the task's workflow id instead of
					// using this manager's workflow.
					ActiveWorkflow workflow = dataMgmtServer.getWorkflowManager(user).getActiveWorkflow(user, activeTaskToDisable.getActiveWorkflowId());
					disableTask(activeTaskToDisable,workflow);
				}

				/**
				 * After disabling a task, you'll need to remove any dependencies on that task
				 * 
				 * @param taskToRemoveFromDependencies
				 *            - Task to be disabled
				 * @param ActiveWorkflow
				 *            - the workflow this task exists in
				 */
				public void removeTaskFromDependencyLists(ActiveTask taskToRemoveFromDependencies,
						ActiveWorkflow activeWorkflow) throws RemoteException, ServerException {
					// Every task in the workflow is scanned for enablers that point at this usage
					// id. Only tasks that actually lose an enabler have their status recalculated.
					long nextTaskUsageId = taskToRemoveFromDependencies.getTaskUsageId();
					for (ActiveTask activeTask : activeWorkflow.getActiveTaskList()) {
						TaskUsage taskUsage = activeTask.getTaskUsage();
						// A copy is taken so the filtering below does not touch the list owned by
						// the task usage. The usage is then rebuilt from this copy.
						List<TaskEnabler> taskEnablerList = new ArrayList<>(taskUsage.getTaskEnablerList());
						List<TaskEnabler> enablersToRemove = new ArrayList<>();
						for (TaskEnabler taskEnabler : taskEnablerList) {
							if (taskEnabler.getTaskEnablerId() == nextTaskUsageId) {
								enablersToRemove.add(taskEnabler);
							}
						}

						if (!enablersToRemove.isEmpty()) {
							taskEnablerList.removeAll(enablersToRemove);
							// Enablers are replaced by clearing all of them and re-adding the
							// survivors, rather than removing single entries. Because of this, the
							// survivors must be collected before the clear.
							taskUsage.removeAllTaskEnablers();
							Set<Long> taskEnablerUsageIds = new HashSet<>(taskEnablerList.size());
							for (TaskEnabler taskEnabler : taskEnablerList) {
								long taskEnablerId = taskEnabler.getTaskEnablerId();
								taskUsage.addTaskEnabler(taskEnablerId);
								taskEnablerUsageIds.add(taskEnablerId);
							}

							// With no remaining enablers the task becomes READY (1). Otherwise it
							// is READY only if every remaining enabler task is COMPLETE (2), and
							// DISABLED (0) as soon as one is not.
							boolean markReady = true;
							if (!taskEnablerUsageIds.isEmpty()) {
								for (ActiveTask anActiveTask : activeWorkflow.getActiveTaskList()) {
									if (taskEnablerUsageIds.contains(anActiveTask.getTaskUsageId())) {
										if (anActiveTask.getStatus() != 2) {
											markReady = false;
											break;
										}
									}
								}
							}
							activeTask.setStatus(markReady ? 1 : 0);
						}

					}
				}

				public void removeTaskFromDependencyLists(ActiveTask taskToRemoveFromDependencies) throws RemoteException, ServerException {
					ActiveWorkflow workflow = dataMgmtServer.getWorkflowManager(user).getActiveWorkflow(user, taskToRemoveFromDependencies.getActiveWorkflowId());
					removeTaskFromDependencyLists(taskToRemoveFromDependencies, workflow);
				}
				
				
				public void removeTaskFromDependencyList(ActiveTask taskToRemoveFromDependency, ActiveTask taskContainingDependency) throws RemoteException, ServerException {
					ActiveWorkflow workflow = dataMgmtServer.getWorkflowManager(user).getActiveWorkflow(user, taskContainingDependency.getActiveWorkflowId());
					long taskToRemoveUsageId = taskToRemoveFromDependency.getTaskUsageId();
					TaskUsage taskUsage = taskContainingDependency.getTaskUsage();
					// This is the single-task form of the loop above. Only
					// taskContainingDependency is edited, and the workflow is fetched from the
					// server just to read the current enabler statuses.
					List<TaskEnabler> taskEnablerList = new ArrayList<>(taskUsage.getTaskEnablerList());
					List<TaskEnabler> enablersToRemove = new ArrayList<>();
					for (TaskEnabler taskEnabler : taskEnablerList) {
						if (taskEnabler.getTaskEnablerId() == taskToRemoveUsageId) {
							enablersToRemove.add(taskEnabler);
						}
					}

					if (!enablersToRemove.isEmpty()) {
						taskEnablerList.removeAll(enablersToRemove);
						taskUsage.removeAllTaskEnablers();
						Set<Long> taskEnablerUsageIds = new HashSet<>(taskEnablerList.size());
						for (TaskEnabler taskEnabler : taskEnablerList) {
							long taskEnablerId = taskEnabler.getTaskEnablerId();
							taskUsage.addTaskEnabler(taskEnablerId);
							taskEnablerUsageIds.add(taskEnablerId);
						}
						boolean markReady = true;
						if (!taskEnablerUsageIds.isEmpty()) {
							for (ActiveTask anActiveTask : workflow.getActiveTaskList()) {
								if (taskEnablerUsageIds.contains(anActiveTask.getTaskUsageId())) {
									if (anActiveTask.getStatus() != 2) {
										markReady = false;
										break;
									}
								}
							}
						}
						// The status is only touched when an enabler was actually removed.
						// Example: with enablers {5, 7} and 5 removed, the task is READY when task
						// usage 7 is COMPLETE and DISABLED otherwise.
						taskContainingDependency.setStatus(markReady ? 1 : 0);
					}
				}
				
				/**
		         * Names of the task status values, indexed by status code.
		         */
		        public static final String[] STATUS_STRINGS = new String[]{
		            "DISABLED",
		            "READY",
		            "COMPLETE",
		            "FORCEDISABLED",
		            "FORCEREADY"
		        };
				
				/**
				 * This function will traverse a workflow and find the tasks taking 'ofThisOption' as an argument. Then it will take these tasks and change their dependencies ('changeToThisOption') to the tasks satisfying taskWithOptionValue.
				 * Be sure to call a commitActiveWorkflow after this
				 * Examples:(tasks denoted in <>):
				 * f -> "exampleTaskOption: True" -> This will show a taskOption in task 'f' with a key-value pair of "exampleTaskOption: True". Brackets indicate whatever wrapping is necessary to indicate the key and value in the XML as a task-options attribute 
				 * The behavior is accessed like this:
				 * <?> - anyTask - optional wildcard
				 * <a> - taskA - 1st step of workflow
				 * <b> -> "exampleTaskOption: True" - taskB - contains the tagname/taskoption1/option that is various "dependency types" we'd like to change. Always keep this static.
				 * <c> -> "exampleTaskOption: True" - taskC - ""
				 * <d> -> "dependencyToChange: True" - taskD - contains the "dependency type" field that will identify what dependencies we'd like to change.
				 * <e> -> dependencies including task 'c'. An example of usual default behavior. One could use the method parameter in place of the above to make this easy.
				 * <f> -> " " no "exampleTaskOption" field, so no change ensues
				 * 
				 * <a> -> "noChange"
				 * <b> -> "exampleTaskOption: True"
				 * <c> -> "exampleTaskOption: True"
				 * <d> -> "dependencyToChange: True"
				 * <e> -> dependencies including task 'd' or b as a pseudonym for d
				 * <f> -> " " no "exampleTaskOption" field, so no change ensues
				 * 
				 * The behavior should be identical no matter how the name changes.
				 * 
				 * @param taskOptionValue - a task option value.. ie "True". All tasks matching this "True" will be eligible targets
				 * @param changeOfThisOption - a task option identifying the targets we are interested in. They need to match the taskOptionValue.
				 * @param changeToThisOption - after finding the eligible tasks, change dependencies (of whatever form) to tasks having this option and a value satisfying 'taskOptionValue'.
				 * @throws ServerException
				 * @throws RemoteException
				 */
				public void changeDependenciesWithTaskOptions(String taskOptionValue, String changeOfThisOption, String changeToThisOption) throws ServerException, RemoteException
				{
					changeDependenciesWithTaskOptions(taskOptionValue, changeOfThisOption, changeToThisOption, activeWorkflow);
				}
				/**
				 * This function will traverse a workflow and find the tasks taking 'ofThisOption' as an argument. Then it will take these tasks and change their dependencies ('changeToThisOption') to the tasks satisfying taskWithOptionValue.
				 * Be sure to call a commitActiveWorkflow after this
				 * Examples:(tasks denoted in <>):
				 * f -> "exampleTaskOption: True" -> This will show a taskOption in task 'f' with a key-value pair of "exampleTaskOption: True". Brackets indicate whatever wrapping is necessary to indicate the key and value in the XML as a task-options attribute 
				 * The behavior is accessed like this:
				 * <?> - anyTask - optional wildcard
				 * <a> - taskA - 1st step of workflow
				 * <b> -> "exampleTaskOption: True" - taskB - contains the tagname/taskoption1/option that is various "dependency types" we'd like to change. Always keep this static.
				 * <c> -> "exampleTaskOption: True" - taskC - ""
				 * <d> -> "dependencyToChange: True" - taskD - contains the "dependency type" field that will identify what dependencies we'd like to change.
				 * <e> -> dependencies including task 'c'. An example of usual default behavior. One could use the method parameter in place of the above to make this easy.
				 * <f> -> " " no "exampleTaskOption" field, so no change ensues
				 * 
				 * <a> -> "noChange"
				 * <b> -> "exampleTaskOption: True"
				 * <c> -> "exampleTaskOption: True"
				 * <d> -> "dependencyToChange: True"
				 * <e> -> dependencies including task 'd' or b as a pseudonym for d
				 * <f> -> " " no "exampleTaskOption" field, so no change ensues
				 * 
				 * The behavior should be identical no matter how the name changes.
				 * 
				 * @param taskOptionValue - a task option value.. ie "True". All tasks matching this "True" will be eligible targets
				 * @param changeOfThisOption - a task option identifying the targets we are interested in. They need to match the taskOptionValue.
				 * @param changeToThisOption - after finding the eligible tasks, change dependencies (of whatever form) to tasks having this option and a value satisfying 'taskOptionValue'.
				 * @param activeWorkflow - the workflow to change
				 * @throws ServerException
				 * @throws RemoteException
				 */
				public void changeDependenciesWithTaskOptions(String taskOptionValue, String changeOfThisOption, String changeToThisOption, ActiveWorkflow activeWorkflow) throws ServerException, RemoteException
				{
					// map of tasks with dependencies :: vs :: map tasks into their respective dependencyType 
					Map<Long,List<String>> ofThese = new HashMap<>();
					Map<String,List<Long>> toThese = new HashMap<>();
					
					if (activeWorkflow != null)
					{
					// iterator
						Task task;
						String value;
					
					// taskoptions
						Map<String, String> taskOptions;
					
						List<ActiveTask> taskList = activeWorkflow.getActiveTaskList();
						if (taskList.size() > 0)
						{
							ActiveTask activeTask = taskList.get(0);
							// The value is split on colons, and whitespace around each colon is
							// dropped. For example, "A : B" gives ["A", "B"]. Any of these tokens
							// may match the tokens of a task option.
							List<String> optionList = Arrays.asList(taskOptionValue.split("\\s*:\\s*"));
							
							// collect the tasks whose dependencies change and the tasks they should depend on
							while (activeTask != null) 
							{
								task = activeTask.getTask();
								taskOptions = task.getTaskOptions();
								// t-o change of this option
									if ( (value = taskOptions.get(changeOfThisOption)) != null && (!Collections.disjoint(Arrays.asList(value.split("\\s*:\\s*")),optionList)))
									{
										List<String> values = new ArrayList<>(Arrays.asList(value.split("\\s*:\\s*")));
										values.retainAll(optionList);
										// Keyed by task usage id, because enablers refer to usage
										// ids. A later put for the same task replaces the earlier
										// token list.
										ofThese.put(activeTask.getTaskUsageId(), values);
									}
								// t-o change to this option
									if ( (value = taskOptions.get(changeToThisOption)) != null && (!Collections.disjoint(Arrays.asList(value.split("\\s*:\\s*")),optionList)))
									{
										for (String dependency : value.split("\\s*:\\s*")) {
											if (toThese.containsKey(dependency)) {
												toThese.get(dependency).add(activeTask.getTaskUsageId());
											}
											else {
												List<Long> newList = new ArrayList<>();
												newList.add(activeTask.getTaskUsageId());
												toThese.put(dependency, newList );
											}
										}
									}
		
								activeTask = activeWorkflow.getNext(activeTask);
							}
							// Rewiring happens only after the full scan, so a target that appears
							// after its dependent in the workflow is still found.
							for ( ActiveTask at : activeWorkflow.getActiveTaskList())
							{
							  TaskUsage tu = at.getTaskUsage();
							  if ( ofThese.containsKey(tu.getTaskUsageId()) )
							  {
								  // replace the dependencies and disable the task until they are met
								  tu.removeAllTaskEnablers();
								   List<String> dependencies = ofThese.get(tu.getTaskUsageId());
								   for (String dependency : dependencies)
								   {
									 List<Long> toThisList = toThese.get(dependency);
									 // A dependency type that no task supplies aborts the call.
									 // Tasks rewired before this point in the loop keep their new
									 // enablers.
									 if (toThisList == null)
									 {
										 throw new RuntimeException("No " + changeToThisOption +	" tag found on a task in the activeWorkflow");
									 }
									   for (long toThis : toThisList)
										     tu.addTaskEnabler(toThis);
								   }
								   // Rewired tasks are set to DISABLED (0) until their new
								   // enablers complete. Nothing here is committed, which is why
								   // the javadoc asks for a commit of the active workflow
								   // afterwards.
								   at.setStatus(0);
							  }
							}
						}
					}
				}
				
				/**
				 * This function will traverse a workflow and find the tasks taking 'ofThisOption' as an argument. Then it will take these tasks and change their dependencies ('changeToThisOption') to the tasks satisfying taskWithOptionValue.
				 * Be sure to call a commitActiveWorkflow after this
				 * Examples:(tasks denoted in <>):
				 * f -> "exampleTaskOption: True" -> This will show a taskOption in task 'f' with a key-value pair of "exampleTaskOption: True". Brackets indicate whatever wrapping is necessary to indicate the key and value in the XML as a task-options attribute 
				 * The behavior is accessed like this:
				 * <?> - anyTask - optional wildcard
				 * <a> - taskA - 1st step of workflow
				 * <b> -> "exampleTaskOption: True" - taskB - contains the tagname/taskoption1/option that is various "dependency types" we'd like to change. Always keep this static.
				 * <c> -> "exampleTaskOption: True" - taskC - ""
				 * <d> -> "dependencyToChange: True" - taskD - contains the "dependency type" field that will identify what dependencies we'd like to change.
				 * <e> -> dependencies including task 'c'. An example of usual default behavior. One could use the method parameter in place of the above to make this easy.
				 * <f> -> " " no "exampleTaskOption" field, so no change ensues
				 * 
				 * <a> -> "noChange"
				 * <b> -> "exampleTaskOption: True"
				 * <c> -> "exampleTaskOption: True"
				 * <d> -> "dependencyToChange: True"
				 * <e> -> dependencies including task 'd' or b as a pseudonym for d
				 * <f> -> " " no "exampleTaskOption" field, so no change ensues
				 * 
				 * The behavior should be identical no matter how the name changes.
				 * 
				 * @param taskOptionValue - a task option value.. ie "True". All tasks matching this "True" will be eligible targets
				 * @param changeOfThisOptionKey - a task option key identifying the targets we are interested in. They need to match the taskOptionValue.
				 * @param changeToThisOptionKey - after finding the eligible tasks, change dependencies (of whatever form) to tasks having this option and a value satisfying 'taskOptionValue'.
				 * @param activeWorkflow - the workflow to change
				 * @throws ServerException
				 * @throws RemoteException
				 */
				public void changeDependenciesWithTaskOptions(String taskOptionValue, TaskKey changeOfThisOptionKey, TaskKey changeToThisOptionKey, ActiveWorkflow activeWorkflow) throws ServerException, RemoteException
				{
					// map of tasks with dependencies :: vs :: map tasks into their respective dependencyType 
					Map<Long,List<String>> ofThese = new HashMap<>();
					Map<String,List<Long>> toThese = new HashMap<>();
					
					if (activeWorkflow != null)
					{
					// iterator
						Task task;
						String value;
					
					// taskoptions
						Map<String, String> taskOptions;
					
						List<ActiveTask> taskList = activeWorkflow.getActiveTaskList();
						if (taskList.size() > 0)
						{
							ActiveTask activeTask = taskList.get(0);
							List<String> optionList = Arrays.asList(taskOptionValue.split("\\s*:\\s*"));
							
							// collect the tasks whose dependencies change and the tasks they should depend on
							while (activeTask != null) 
							{
								task = activeTask.getTask();
								taskOptions = task.getTaskOptions();
								// This variant matches option keys by the TaskKey regex instead of
								// exact names. One task may therefore contribute several keys, and
								// for dependents the last matching key wins, because the put
								// replaces the earlier entry.
								for (String key : taskOptions.keySet()) {
									// t-o change of this option
									if (changeOfThisOptionKey.getRegex().matcher(key).matches() && (value = taskOptions.get(key)) != null && (!Collections.disjoint(Arrays.asList(value.split("\\s*:\\s*")),optionList)))
									{
										List<String> values = new ArrayList<>(Arrays.asList(value.split("\\s*:\\s*")));
										values.retainAll(optionList);
										ofThese.put(activeTask.getTaskUsageId(), values);
									}
									// t-o change to this option
									if (changeToThisOptionKey.getRegex().matcher(key).matches() && (value = taskOptions.get(key)) != null && (!Collections.disjoint(Arrays.asList(value.split("\\s*:\\s*")),optionList)))
									{
										for (String dependency : value.split("\\s*:\\s*")) {
											if (toThese.containsKey(dependency)) {
												toThese.get(dependency).add(activeTask.getTaskUsageId());
											}
											else {
												List<Long> newList = new ArrayList<>();
												newList.add(activeTask.getTaskUsageId());
												toThese.put(dependency, newList );
											}
										}
									}
								}
		
								activeTask = activeWorkflow.getNext(activeTask);
							}
							for ( ActiveTask at : activeWorkflow.getActiveTaskList())
							{
							  TaskUsage tu = at.getTaskUsage();
							  if ( ofThese.containsKey(tu.getTaskUsageId()) )
							  {
								  // replace the dependencies and disable the task until they are met
								  tu.removeAllTaskEnablers();
								   List<String> dependencies = ofThese.get(tu.getTaskUsageId());
								   for (String dependency : dependencies)
								   {
									 List<Long> toThisList = toThese.get(dependency);
									 if (toThisList == null)
									 {
										 // The message names the regex pattern because no single
										 // key name is known here.
										 throw new RuntimeException("No " + changeToThisOptionKey.getRegex().toString() +	" tag found on a task in the activeWorkflow");
									 }
									   for (long toThis : toThisList)
										     tu.addTaskEnabler(toThis);
								   }
								   at.setStatus(0);
							  }
							}
						}
					}
				}
				
				
				/**
				 * Complete all ActiveTasks in an ActiveWorkflow
		         *
		         * @param activeWorkflow - The ActiveWorkflow to complete
		         * @throws RemoteException - Unable to communicate with server
		         * @throws ServerException - Unable to connect to server
				 */
				public static void completeWorkflow(ActiveWorkflow activeWorkflow) throws RemoteException, ServerException
				{
					// Statuses are set only. Nothing is committed, and the workflow status is not
					// refreshed.
					for (ActiveTask activeTask : activeWorkflow.getActiveTaskList())
					{
						activeTask.setStatus(2);
					}		
				}
				
				/**
				 * Set a Task to Ready and set all tasks depending on it to Disabled. For example:
				 * 
				 * <Ready> -> All dependent tasks set 
				 * |
				 * |
				 * <Disabled> -> -> -> -> All dependent tasks set 
				 * |
				 * |
				 * <Disabled> -> -> -> -> All dependent tasks set 
				 * |
				 * |
				 * <Disabled> -> -> -> -> All dependent tasks set 
				 * 
				 * @param task - The task to reset along with dependencies
		         * @throws RemoteException - Unable to communicate with server
		         * @throws ServerException - Unable to connect to server
				 */
				public void resetTaskAndDependencies(ActiveTask task) throws RemoteException, ServerException
				{
					// The workflow is fetched fresh so that the dependency scan sees current
					// enablers.
					ActiveWorkflow workflow = dataMgmtServer.getWorkflowManager(user).getActiveWorkflow(user, task.getActiveWorkflowId());
					resetTaskAndDependencies(task, workflow);
				}

		        /**
		         * Set a Task to Ready and set all tasks depending on it to Disabled. For example:
		         * 
		         * <Ready> -> All dependent tasks set 
		         * |
		         * |
		         * <Disabled> -> -> -> -> All dependent tasks set 
		         * |
		         * |
		         * <Disabled> -> -> -> -> All dependent tasks set 
		         * |
		         * |
		         * <Disabled> -> -> -> -> All dependent tasks set 
		         * 
		         * @param task - The task to reset along with dependencies
		         * @param activeWorkflow - The workflow to which the dependencies belong
		         * @throws RemoteException - Unable to communicate with server
		         * @throws ServerException - Unable to connect to server
		         */
				public void resetTaskAndDependencies(ActiveTask task, ActiveWorkflow activeWorkflow) throws RemoteException, ServerException
				{
					// The set starts with the reset task's usage id and grows as dependents are
					// found. A task that depends on an already-disabled task is disabled as well,
					// but only if it appears later in the active task list than that task.
					Set<Long> taskEnablers = new HashSet<>(Arrays.asList(new Long[]{task.getTaskUsageId()}));
					
					// Disable every task depending on the task, directly or through an already disabled task
					for (ActiveTask wfTask : activeWorkflow.getActiveTaskList())
					{
						for (TaskEnabler taskEnabler : wfTask.getTaskUsage().getTaskEnablerList())
						{
							// A matching task is added to the set at once, so tasks further down
							// the list that depend on it are caught in the same single pass.
							if (taskEnablers.contains(taskEnabler.getTaskEnablerId()))
							{
								taskEnablers.add(wfTask.getTaskUsageId());
								wfTask.setStatus(0);
								// Each change is committed immediately rather than batched. Tasks
								// already processed stay committed even if a later server call
								// fails.
								wfTask.commitChanges(user);
							}
						}	
					}
					
					// The reset task itself is set to READY (1) last, after its dependents are
					// DISABLED (0). The workflow status is refreshed only after both steps.
					task.setStatus(1);
					task.commitChanges(user);
					activeWorkflow.updateStatus(user);
				}
}
