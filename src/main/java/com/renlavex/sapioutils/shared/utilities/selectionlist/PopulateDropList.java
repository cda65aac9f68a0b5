/*
 * Serves selection-list values to a data-field plugin from populators registered at runtime in a
 * static map shared by all instances. Callers register a SelectionListPopulator under a key built
 * from the current user, active task, data type name and data field name; shouldRun rebuilds the
 * same key from the plugin's own context, looks it up and keeps the match in an instance field,
 * and run reads that field, so run relies on a prior shouldRun that returned true. run returns the
 * populator's values without duplicates or nulls, sorted. unregisterListImplementations drops
 * every entry for a user and active task at once.
 */
package com.renlavex.sapioutils.shared.utilities.selectionlist;

import com.google.common.base.Objects;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.ListUtils;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Base Class for creating a SelectDataField Plugin for Picklists
 * 
 *
 */
public class PopulateDropList extends DefaultGenericPlugin {
    
    /**
     * Map key that scopes a populator to one user, one active task and one field; any of the four
     * parts may be null, and a null part matches only a null part.
     */
    private static final class SelectionListPopulatorKey {
        private final String userName;
        private final Long activeTaskId;
        private final String dataTypeName;
        private final String dataFieldName;
        
        public SelectionListPopulatorKey(String userName, Long activeTaskId, String dataTypeName, String dataFieldName) {
            this.userName = userName;
            this.activeTaskId = activeTaskId;
            // Blank type and field names are stored as null, so null, "" and "  " all give equal
            // keys.
            this.dataTypeName = StringUtils.defaultIfBlank(dataTypeName, null);
            this.dataFieldName = StringUtils.defaultIfBlank(dataFieldName, null);
        }
        
        public String getUserName() {
            return userName;
        }

        public Long getActiveTaskId() {
            return activeTaskId;
        }

        public String getDataTypeName() {
            return dataTypeName;
        }

        public String getDataFieldName() {
            return dataFieldName;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Combines all four fields with the multiply-by-31 scheme, nulls contributing 0, so
            // keys that equals finds equal always hash alike.
            final int prime = 31;
            int result = 1;
            result = prime * result + (activeTaskId == null ? 0 : activeTaskId.hashCode());
            result = prime * result + (dataFieldName == null ? 0 : dataFieldName.hashCode());
            result = prime * result + (dataTypeName == null ? 0 : dataTypeName.hashCode());
            result = prime * result + (userName == null ? 0 : userName.hashCode());
            return result;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            
            SelectionListPopulatorKey other = (SelectionListPopulatorKey) obj;
            
            // Each field pair matches when both are null or both are non-null and equal; the first
            // mismatch returns false.
            if (activeTaskId == null) {
                if (other.activeTaskId != null)
                    return false;
            } else if (!activeTaskId.equals(other.activeTaskId))
                return false;
            if (dataFieldName == null) {
                if (other.dataFieldName != null)
                    return false;
            } else if (!dataFieldName.equals(other.dataFieldName))
                return false;
            if (dataTypeName == null) {
                if (other.dataTypeName != null)
                    return false;
            } else if (!dataTypeName.equals(other.dataTypeName))
                return false;
            if (userName == null) {
                if (other.userName != null)
                    return false;
            } else if (!userName.equals(other.userName))
                return false;
            
            return true;
        }
    }

    /**
     * Static and concurrent, so a registration made through one ManagerContext is visible to every
     * plugin instance and thread; an entry leaves only through unregisterListImplementations or by
     * being replaced by a registration with an equal key.
     */
    private static final ConcurrentHashMap<SelectionListPopulatorKey, SelectionListPopulator> listPopulators = new ConcurrentHashMap<>();

    /**
     * Populator found by the latest shouldRun on this instance; run uses it without a lookup of
     * its own.
     */
    private SelectionListPopulator listPopulator;
    
    public PopulateDropList() {
        setSelectionDataField(true);
    }

    /** {@inheritDoc} */
    @Override
    public boolean shouldRun() {
        // Only run in SelectionDataFields (this is set in the Constructor)
        String userName = null;
        // If the username or task ID cannot be read, it stays null and the lookup goes on with it,
        // finding only a populator that was also registered with null there.
        if (user != null) {
            try {
                userName = user.getUsername();
            } catch (RemoteException e) {
                logError("Failed to retrieve UserName", e);
            }
        }
        
        Long activeTaskId = null;
        if (activeTask != null) {
            try {
                activeTaskId = activeTask.getActiveTaskId();
            } catch (RemoteException e) {
                logError("Failed to retrieve ActiveTaskId", e);
            }
        }
        
        final SelectionListPopulatorKey currentKey = new SelectionListPopulatorKey(userName, activeTaskId, dataTypeName, dataFieldName);

        listPopulator = listPopulators.get(currentKey);
        
        // The plugin runs only when a populator exists for exactly this user, task, type and
        // field.
        return listPopulator != null;
    }


    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    @Override
    public PluginResult run() throws Throwable {
        // Nulls must be gone before sorting because the comparator calls toString on every
        // element.
        List<Object> values = ListUtils.removeNullValues(ListUtils.removeDuplicates(listPopulator.getValues()));
        
        Collections.sort(values, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                // Values are ordered by their string forms using an alpha-integer comparator.
                return AlphaIntegerStringComparator.ALPHA_INTEGER.compare(o1.toString(), o2.toString());
            }
        });
        
        return new PluginResult(values);
    }
    
    /**
     * The parameters take field name before type name, while the key takes type then field. A null
     * managerContext puts null user and task into the key.
     */
    public static void registerListImplementation(ManagerContext managerContext, final String dataFieldName, final String dataTypeName, final SelectionListPopulator selectionListPopulator) {
        // Get info for Entry Key
        String userName = null;
        if (managerContext != null && managerContext.getUser() != null) {
            try {
                userName = managerContext.getUser().getUsername();
            } catch (RemoteException e) {
                // Logging falls back from the plugin logger to the exemplar context logger and is
                // skipped if neither exists; the failure is not rethrown.
                if (managerContext.getPluginLogger() != null) {
                    managerContext.getPluginLogger().logError("Failed to retrieve UserName", e);
                } else if (managerContext.getExemplarContext() != null && managerContext.getExemplarContext().getLogger() != null) {
                    managerContext.getExemplarContext().getLogger().error("Failed to retrieve UserName", e);
                }
            }
        }
        
        Long activeTaskId = null;
        if (managerContext != null && managerContext.getActiveTask() != null) {
            try {
                activeTaskId = managerContext.getActiveTask().getActiveTaskId();
            } catch (RemoteException e) {
                if (managerContext.getPluginLogger() != null) {
                    managerContext.getPluginLogger().logError("Failed to retrieve ActiveTaskId", e);
                } else if (managerContext.getExemplarContext() != null && managerContext.getExemplarContext().getLogger() != null) {
                    managerContext.getExemplarContext().getLogger().error("Failed to determine current activeTask's activeTaskId", e);
                }
            }
        }
        
        final SelectionListPopulatorKey key = new SelectionListPopulatorKey(userName, activeTaskId, dataTypeName, dataFieldName);
        
        listPopulators.put(key, selectionListPopulator);
    }
    
    public static void unregisterListImplementations(ManagerContext managerContext) {
        // Returning early when nothing is registered avoids the remote calls for user and task
        // below.
        if (listPopulators.isEmpty()) {
            return;
        }
        
        String userName = null;
        if (managerContext != null && managerContext.getUser() != null) {
            try {
                userName = managerContext.getUser().getUsername();
            } catch (RemoteException e) {
                if (managerContext.getPluginLogger() != null) {
                    managerContext.getPluginLogger().logError("Failed to retrieve UserName", e);
                } else if (managerContext.getExemplarContext() != null && managerContext.getExemplarContext().getLogger() != null) {
                    managerContext.getExemplarContext().getLogger().error("Failed to retrieve UserName", e);
                }
            }
        }
        
        Long activeTaskId = null;
        if (managerContext != null && managerContext.getActiveTask() != null) {
            try {
                activeTaskId = managerContext.getActiveTask().getActiveTaskId();
            } catch (RemoteException e) {
                if (managerContext.getPluginLogger() != null) {
                    managerContext.getPluginLogger().logError("Failed to retrieve ActiveTaskId", e);
                } else if (managerContext.getExemplarContext() != null && managerContext.getExemplarContext().getLogger() != null) {
                    managerContext.getExemplarContext().getLogger().error("Failed to retrieve ActiveTaskId", e);
                }
            }
        }
        
        // Removal goes through the entry-set iterator, which on a ConcurrentHashMap removes from
        // the map itself and does not throw ConcurrentModificationException while other threads
        // register.
        Iterator<Map.Entry<SelectionListPopulatorKey, SelectionListPopulator>> entryItr = listPopulators.entrySet().iterator();
        
        while (entryItr.hasNext()) {
            Map.Entry<SelectionListPopulatorKey, SelectionListPopulator> listPopulatorEntry = entryItr.next();
            SelectionListPopulatorKey key = listPopulatorEntry.getKey();
            
            // Matches on user and active task only, so every populator for that pair goes whatever
            // its type and field; Guava's Objects.equal treats two nulls as equal, so a null user
            // or task clears entries registered with null.
            if (key != null && Objects.equal(userName, key.getUserName()) && Objects.equal(activeTaskId, key.getActiveTaskId())) {
                entryItr.remove();
            }
        }
    }
}
