/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * What the server knows of a registered plug-in: its class name, run order and invocation points,
 * read from an instance of the plug-in when it is registered.
 */
public class ServerPluginDescriptor {

	private final String pluginName;
	private final Class<? extends DefaultServerPlugin> pluginClass;
	private final int order;
	private final boolean actionDataField;
	private final boolean actionMenu;
	private final boolean onDelete;
	private final boolean onLock;
	private final boolean onSave;
	private final boolean selectionDataField;
	private final boolean taskEntry;
	private final boolean taskSubmit;
	private final boolean taskFormToolbar;
	private final boolean taskTableToolbar;
	private final boolean workflowOnlyAction;
	private final boolean workflowStatusChange;

	/** Reads the descriptor from an instance of the plug-in. */
	@SuppressWarnings("unchecked")
	public ServerPluginDescriptor(DefaultServerPlugin plugin) {
		this.pluginClass = (Class<? extends DefaultServerPlugin>) plugin.getClass();
		this.pluginName = pluginClass.getName();
		this.order = plugin.getOrder();
		this.actionDataField = plugin.isActionDataField();
		this.actionMenu = plugin.isActionMenu();
		this.onDelete = plugin.isOnDelete();
		this.onLock = plugin.isOnLock();
		this.onSave = plugin.isOnSave();
		this.selectionDataField = plugin.isSelectionDataField();
		this.taskEntry = plugin.isTaskEntry();
		this.taskSubmit = plugin.isTaskSubmit();
		this.taskFormToolbar = plugin.isTaskFormToolbar();
		this.taskTableToolbar = plugin.isTaskTableToolbar();
		this.workflowOnlyAction = plugin.isWorkflowOnlyAction();
		this.workflowStatusChange = plugin.isWorkflowStatusChange();
	}

	/** Makes an instance of the plug-in class (public no-argument constructor) and reads it. */
	public static ServerPluginDescriptor of(Class<? extends DefaultServerPlugin> pluginClass) {
		try {
			return new ServerPluginDescriptor(pluginClass.getConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot make an instance of the plug-in " + pluginClass.getName(), e);
		}
	}

	/** The fully qualified class name. */
	public String getPluginName() {
		return pluginName;
	}

	public Class<? extends DefaultServerPlugin> getPluginClass() {
		return pluginClass;
	}

	public int getOrder() {
		return order;
	}

	public boolean isActionDataField() {
		return actionDataField;
	}

	public boolean isActionMenu() {
		return actionMenu;
	}

	public boolean isOnDelete() {
		return onDelete;
	}

	public boolean isOnLock() {
		return onLock;
	}

	public boolean isOnSave() {
		return onSave;
	}

	public boolean isSelectionDataField() {
		return selectionDataField;
	}

	public boolean isTaskEntry() {
		return taskEntry;
	}

	public boolean isTaskSubmit() {
		return taskSubmit;
	}

	public boolean isTaskFormToolbar() {
		return taskFormToolbar;
	}

	public boolean isTaskTableToolbar() {
		return taskTableToolbar;
	}

	public boolean isWorkflowOnlyAction() {
		return workflowOnlyAction;
	}

	public boolean isWorkflowStatusChange() {
		return workflowStatusChange;
	}

	@Override
	public String toString() {
		List<String> points = new ArrayList<>();
		if (actionDataField) points.add("actionDataField");
		if (actionMenu) points.add("actionMenu");
		if (onDelete) points.add("onDelete");
		if (onLock) points.add("onLock");
		if (onSave) points.add("onSave");
		if (selectionDataField) points.add("selectionDataField");
		if (taskEntry) points.add("taskEntry");
		if (taskSubmit) points.add("taskSubmit");
		if (taskFormToolbar) points.add("taskFormToolbar");
		if (taskTableToolbar) points.add("taskTableToolbar");
		if (workflowOnlyAction) points.add("workflowOnlyAction");
		if (workflowStatusChange) points.add("workflowStatusChange");
		return "ServerPluginDescriptor[" + pluginName + ", order=" + order + ", " + points + "]";
	}
}
