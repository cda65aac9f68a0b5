/*
 * Forwards plugin runs and implementing-class discovery to a commons plugin manager fetched once
 * in the constructor through the manager context. Every public call goes straight to that
 * delegate, so results and exceptions are the delegate's own. Because close releases the delegate,
 * instances suit try-with-resources and should not be used after closing.
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginContextBuilder;
import com.renlavex.api.util.ServerException;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;

/**
 * Runs plugins and discovers implementing classes by delegating to the exemplar commons
 * PluginManager obtained from the manager context.
 */
public class PluginManager extends ManagerBase implements Closeable {

    private static volatile URLClassLoader classLoader = null;

    private static volatile List<String> foundClassNames = null;

    private static final Object classLoaderInitLock = new Object();

    /**
     * Delegate set only in the constructor; every other method depends on it being non-null.
     */
    private com.renlavex.sapio.commons.exemplar.plugin.PluginManager pluginManager;

    public PluginManager(ManagerContext managerContext) {
        // Set the context first, since getManager resolves the delegate from it.
        setManagerContext(managerContext);
        this.pluginManager = getManager(com.renlavex.sapio.commons.exemplar.plugin.PluginManager.class);

    }

    public PluginResult runPlugin(String fullyQualifiedPluginPathToRun) throws Exception {
        return pluginManager.runPlugin(fullyQualifiedPluginPathToRun);
    }

    public PluginResult runPlugin(String fullyQualifiedPluginPathToRun, Object userObject) throws Exception {
        return pluginManager.runPlugin(fullyQualifiedPluginPathToRun, userObject);
    }

    public PluginResult runPlugin(String fullyQualifiedPluginPathToRun, ServerPluginContextBuilder serverPluginContext) throws Exception {
        // Passes a null user object, matching the three-argument form with no user object.
        return pluginManager.runPlugin(fullyQualifiedPluginPathToRun, serverPluginContext, null);
    }

    public PluginResult runPlugin(String fullyQualifiedPluginPathToRun, ServerPluginContextBuilder serverPluginContext, Object userObject) throws Exception {
        return pluginManager.runPlugin(fullyQualifiedPluginPathToRun, serverPluginContext, userObject);
    }

    public <T> List<Class<T>> getImplementingClasses(Class<T> implementingThisClass, boolean mustBeInstantiable)
            throws Exception {
        return pluginManager.getImplementingClasses(implementingThisClass, mustBeInstantiable);
    }

    public <T> Map<String, Class<T>> getMapOfClassNameAndClass(Class<T> implementingThisClass,
            boolean mustBeInstantiable) throws Exception {
        return pluginManager.getMapOfClassNameAndClass(implementingThisClass, mustBeInstantiable);
    }

    /**
     * Expects classes that can be instantiated, such as those from getImplementingClasses with
     * mustBeInstantiable set to true.
     */
    public <T> List<T> getInstances(List<Class<T>> instantiableClassesOfType) throws ServerException {
        return pluginManager.getInstances(instantiableClassesOfType);
    }

    @Override
    public void close() throws IOException {
        // Closes the delegate; later calls on this instance go to a closed delegate.
        pluginManager.close();
    }
}
