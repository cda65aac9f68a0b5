package com.renlavex.sapioutils.shared.enums;

import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * All the possible plugin actions that can be used in the Plugin Manager.
 */
public enum PluginInvocationPoint
{
    /**
     * Each constant pairs the display name shown to users with whether a client-side callback is
     * allowed at that point; lookups by name go through the display name, so renaming one changes
     * which strings resolve.
     */
    ACTION_DATA_FIELD("Action Data Field", true),
    ACTION_MENU("Action Menu", true),
    ON_DELETE("On Delete", false),
    ON_LOCK("On Lock", false),
    ON_SAVE("On Save", false),
    SELECTION_DATA_FIELD("Selection Data Field", false),
    TASK_ENTRY("Task Entry", true),
    TASK_SUBMIT("Task Submit", true),
    TASK_FORM_TOOLBAR("Task Form Toolbar", true),
    TASK_TABLE_TOOLBAR("Task Table Toolbar", true),
    WORKFLOW_ONLY_ACTION("Workflow Only Action", true),
    WORKFLOW_STATUS_CHANGE("Workflow Status Change", false),
    FORM_TOOLBAR("Form Toolbar", true),
    TABLE_TOOLBAR("Table Toolbar", true);

    private final String displayName;

    private final boolean clientCallbackSupported;

    PluginInvocationPoint(final String displayNname,
            final boolean clientCallbackSupported)
    {
        this.displayName = displayNname;
        this.clientCallbackSupported = clientCallbackSupported;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public boolean isClientCallbackSupported()
    {
        return clientCallbackSupported;
    }

    // Lookup by trimmed, lower-cased display name.
    private static Map<String, PluginInvocationPoint> invocationPointsByName = new HashMap<String, PluginInvocationPoint>();

    /**
     * Keys are trimmed and lower-cased so lookups ignore surrounding spaces and case; two display
     * names equal under that rule would leave only the later constant reachable.
     */
    static
    {
        for (PluginInvocationPoint invocationPoint : PluginInvocationPoint.values())
        {
            invocationPointsByName.put(invocationPoint.getDisplayName().trim().toLowerCase(), invocationPoint);
        }
    }

    /**
     * Retrieves a List of plugin invocation point names given a Collection of plugin invocation points.
     *
     * @param invocationPoints Collection of plugin invocation points.
     * @return List of plugin invocation point names.
     */
    public static List<String> getInvocationPointNames(Collection<PluginInvocationPoint> invocationPoints)
    {
        // The result keeps the order of the input collection, and a null element in it throws a
        // NullPointerException.
        List<String> invocationPointNames = new ArrayList<String>(invocationPoints.size());
        for (PluginInvocationPoint invocationPoint : invocationPoints)
        {
            invocationPointNames.add(invocationPoint.getDisplayName());
        }
        return invocationPointNames;
    }

    /**
     * Retrieves a List of plugin invocation points given a Collection of plugin invocation point names.
     *
     * @param invocationPointNames Collection of plugin invocation point names.
     * @return List of plugin invocation points.
     */
    public static List<PluginInvocationPoint> getInvocationPointsFromNames(
            final Collection<String> invocationPointNames)
    {
        List<PluginInvocationPoint> invocationPoints = new ArrayList<PluginInvocationPoint>(invocationPointNames.size());
        for (String invocationPointName : invocationPointNames)
        {
            // Null, empty and whitespace-only names are dropped, so the result can be shorter than
            // the input.
            if (StringUtils.isBlank(invocationPointName))
            {
                continue;
            }
            // A name that matches no display name adds null to the list rather than being skipped,
            // so callers must expect null elements.
            invocationPoints.add(invocationPointsByName.get(invocationPointName.trim().toLowerCase()));
        }
        return invocationPoints;
    }

    /**
     * Returns whether client-side callback is supported for all of the given plugin invocation points.
     *
     * @param invocationPoints Collection of plugin invocation points.
     * @return Whether client-side callback is supported for all of the given plugin invocation points.
     */
    public static boolean clientCallbackSupportedOnAll(final Collection<PluginInvocationPoint> invocationPoints)
    {
        // An empty collection returns true, because there is no element that could fail the check.
        for (PluginInvocationPoint invocationPoint : invocationPoints)
        {
            if (! invocationPoint.isClientCallbackSupported())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Retrieves a List of plugin invocation points for a given plugin.
     *
     * @param plugin Plugin to check for plugin invocation points.
     * @return List of plugin invocation points for the plugin.
     * @throws Throwable If the plugin's checks fail.
     */
    public static List<PluginInvocationPoint> getInvocationPoints(final DefaultGenericPlugin plugin) throws Throwable
    {
        // Entries are added in a fixed order that follows the declaration order, and each point
        // appears at most once.
        final List<PluginInvocationPoint> invocationPoints = new ArrayList<PluginInvocationPoint>();

        if (plugin.isActionDataField())
        {
            invocationPoints.add(ACTION_DATA_FIELD);
        }

        if (plugin.isActionMenu())
        {
            invocationPoints.add(ACTION_MENU);
        }

        if (plugin.isOnDelete())
        {
            invocationPoints.add(ON_DELETE);
        }

        if (plugin.isOnLock())
        {
            invocationPoints.add(ON_LOCK);
        }

        if (plugin.isOnSave())
        {
            invocationPoints.add(ON_SAVE);
        }

        if (plugin.isSelectionDataField())
        {
            invocationPoints.add(SELECTION_DATA_FIELD);
        }

        if (plugin.isTaskEntry())
        {
            invocationPoints.add(TASK_ENTRY);
        }

        if (plugin.isTaskSubmit())
        {
            invocationPoints.add(TASK_SUBMIT);
        }

        if (plugin.isTaskFormToolbar())
        {
            invocationPoints.add(TASK_FORM_TOOLBAR);
        }

        if (plugin.isTaskTableToolbar())
        {
            invocationPoints.add(TASK_TABLE_TOOLBAR);
        }

        if (plugin.isWorkflowOnlyAction())
        {
            invocationPoints.add(WORKFLOW_ONLY_ACTION);
        }

        if (plugin.isWorkflowStatusChange())
        {
            invocationPoints.add(WORKFLOW_STATUS_CHANGE);
        }

        // The form toolbar counts if the plugin accepts either the context's data type name or its
        // data record; both calls may run.
        if (plugin.onFormToolbar(plugin.getManagerContext().getDataTypeName()) ||
                plugin.onFormToolbar(plugin.getManagerContext().getDataRecord()))
        {
            invocationPoints.add(FORM_TOOLBAR);
        }

        // Only the data type name is checked for the table toolbar, unlike the form toolbar check
        // above.
        if (plugin.onTableToolbar(plugin.getManagerContext().getDataTypeName()))
        {
            invocationPoints.add(TABLE_TOOLBAR);
        }

        return invocationPoints;
    }
}
