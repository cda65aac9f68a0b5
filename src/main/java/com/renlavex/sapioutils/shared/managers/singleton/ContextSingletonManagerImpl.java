package com.renlavex.sapioutils.shared.managers.singleton;

import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Supplies one instance per class for a manager context. It prefers the exemplar context and
 * otherwise falls back to a local cache, building instances by reflection.
 */
public class ContextSingletonManagerImpl implements ContextSingletonManager {
    /** Manager Context */
    private final ManagerContext managerContext;

    /** Singleton instances */
    private final Map<Class<?>, Object> singletonInstances = new HashMap<>();

    /** Default ContextSingletonManagerImpl constructor */
    public ContextSingletonManagerImpl(final ManagerContext managerContext) {
        this.managerContext = managerContext;
    }

    @Override
    public <T> T getInstance(final Class<T> clazz) {
        // Holds the exemplar failure so it is logged only if local creation also fails. If the
        // local path succeeds, the failure is silently dropped.
        Throwable commonsInstanceException = null;

        // The exemplar context wins whenever it is present. Any throwable from it falls through to
        // the local cache instead of propagating.
        if (managerContext.getExemplarContext() != null) {
            try {
                return (T) managerContext.getExemplarContext().getInstance(clazz);
            } catch (Throwable t) {
                // Ignore.  Store exception, construct locally, and log later if something goes wrong
                commonsInstanceException = t;
            }
        }

        try {
            // The cache is keyed by the exact Class passed in, so a subclass and its parent get
            // separate instances.
            T instance = clazz.cast(singletonInstances.get(clazz));

            if (instance == null) {

                instance = constructInstance(clazz);
                // The instance is stored only after construction succeeds. A failed construction
                // leaves no entry, so the next call tries again.
                singletonInstances.put(clazz, instance);
            }

            return instance;
        } catch (Throwable t) {
            if (commonsInstanceException != null) {
                // Log original exception if not null
                managerContext.getPluginLogger().logError("Context Exception", commonsInstanceException);
            }
            // The local failure is what the caller sees. The exemplar failure is only logged.
            throw t;
        }

    }

    @SuppressWarnings("unchecked")
    private <T> T constructInstance(final Class<T> clazz) {

        // A constructor taking ManagerContext is tried before a no-argument one. A usable
        // ManagerContext constructor always wins.
        try {
            //******************************************************************************************************************
            // Attempt to create the instance by finding a constructor that takes one param (ManagerContext)

            //*********************************************************
            // Attempt to get the manager constructor

            Constructor<T> managerContextConstructor = null;
            boolean isAccessible = false;

            try {
                // getConstructor finds public constructors only. A public one needs no access
                // change.
                managerContextConstructor = clazz.getConstructor(ManagerContext.class);
                isAccessible = true;
            } catch (Throwable t) {
                // Ignore
            }

            if (managerContextConstructor == null) {
                try {
                    // getDeclaredConstructor also finds non-public constructors, whose reflective
                    // accessibility then decides whether they can be used directly.
                    managerContextConstructor = clazz.getDeclaredConstructor(ManagerContext.class);
                    isAccessible = managerContextConstructor.isAccessible();
                } catch (Throwable t) {
                    // Ignore
                }
            }

            if (managerContextConstructor == null) {
                throw new NoSuchMethodException();
            }

            //*********************************************************
            // Instantiate the object (if necessary, allow access to constructor

            if (!isAccessible) {
                // A non-public constructor is opened only when it carries IgnoreAccessRestriction.
                // Otherwise this path gives up and the no-argument path is tried.
                if (managerContextConstructor.getAnnotation(IgnoreAccessRestriction.class) != null) {
                    managerContextConstructor.setAccessible(true);
                    isAccessible = true;
                }
            }

            if (isAccessible) {
                try {
                    // A failure inside the constructor is wrapped and thrown here. It does not
                    // fall through to the no-argument attempt.
                    return managerContextConstructor.newInstance(managerContext);
                } catch (Throwable t) {
                    throw new IllegalStateException("Failed to instantiate instance(" + clazz.toString() + ") with ManagerContext", t);
                }
            }
        } catch (NoSuchMethodException e) {
            // Ignore
        }

        //******************************************************************************************************************
        //           Attempt to create the instance by finding a constructor that takes no params
        //******************************************************************************************************************

        try {

            //*********************************************************
            // Attempt to get the empty constructor

            Constructor<T> emptyConstructor = clazz.getDeclaredConstructor();
            boolean isAccessible = false;

            try {
                emptyConstructor = clazz.getConstructor();
                isAccessible = true;
            } catch (Throwable t) {
                // Ignore
            }

            if (emptyConstructor == null) {
                try {
                    emptyConstructor = clazz.getDeclaredConstructor();
                    isAccessible = emptyConstructor.isAccessible();
                } catch (Throwable t) {
                    // Ignore
                }
            }

            if (emptyConstructor == null) {
                throw new NoSuchMethodException();
            }

            //*********************************************************
            // Instantiate the object (if necessary, allow access to constructor

            if (!isAccessible) {
                if (emptyConstructor.getAnnotation(IgnoreAccessRestriction.class) != null) {
                    emptyConstructor.setAccessible(true);
                    isAccessible = true;
                }
            }

            if (isAccessible) {
                try {
                    return emptyConstructor.newInstance();
                } catch (Throwable t) {
                    throw new IllegalStateException("Failed to instantiate instance(" + clazz.toString() + ") with ManagerContext", t);
                }
            }

        } catch (NoSuchMethodException e) {
            // Ignore
        }

        // Reached only when neither constructor shape was found or usable.
        throw new IllegalStateException("No suitable methods to instantiate instance(" + clazz.toString() + ")");

    }

    /***********************************************************************************************
     * A simple instantiator interface used internally to instantiate objects with a manager context.
     ***********************************************************************************************
     * @param <T> the type to be instantiated
     */
    private interface Instantiator<T> {
        /** Instantiates an object of type T and initializes it (if necessary) with the manager context */
        T instantiate(final ManagerContext managerContext) throws Throwable;
    }
}
