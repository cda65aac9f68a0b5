package com.renlavex.sapioutils.server.plugin;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Custom ClassLoader that starts by resolving classes in itself.
 * Resolves classes from specified list {@link #classCache}
 * Failing that, looks in a provided set of URLs to search for classes.
 * Failing that, it looks in the system class loader for classes.
 *
 */
public final class RestrictedClassLoader extends URLClassLoader {
    /**
     * Names this loader has resolved, seeded with the shared classes. Later lookups of a name
     * return the same Class instance.
     */
    Map<String, Class<?>> classCache = new HashMap<String, Class<?>>();
    Map<String, Package> packageCache = new HashMap<String, Package>();
    private ClassLoader system = null;

    /**
     * Shared classes are returned as given, before the jars are searched, so this loader and the
     * caller see the same Class objects for them. The system loader is both parent and fallback.
     */
    protected RestrictedClassLoader(final URL[] jars, final Class<?>... sharedClasses) {
        super(jars, ClassLoader.getSystemClassLoader());

        //get the system classloader, if one
        system = ClassLoader.getSystemClassLoader();

        //Cache the list of classes to share
        for (Class<?> clazz: sharedClasses) {
            classCache.put(clazz.getName(), clazz);
        }
    }

    /**
     * Order: cache, then this loader's jars, then the system loader. The base class's parent-first
     * order is not used, so a class in the jars shadows a system class of the same name. A failure
     * at one step moves on to the next. ClassNotFoundException comes only when all steps fail.
     */
    @Override
    protected Class<?> loadClass(final String name, final boolean resolve)
            throws ClassNotFoundException {

        Class<?> c = classCache.get(name);

        if (c != null) {
            return c;
        }

        //Try to find the class in the set of URLs provided.
        try {
            c = findClass(name);
        } catch (Throwable e) { }

        if (c != null) {
           classCache.put(name, c);
            return c;
        }

        //Configure this class loader to read from the classpath of the system classloader
        if (system != null) {
            try {
                c = system.loadClass(name);
            } catch (Throwable e) { }
        }

        if (c != null) {
            classCache.put(name, c);
            return c;
        }

        throw new ClassNotFoundException("Failed to load class: " + name);
    }

    /**
     * Try to find the resource with the following priority:
     * 1. In this ClassLoader itself;
     * 2. In the system ClassLoader;
     * 3. In the parent ClassLoader (if one is specified)
     */
    @Override
    public URL getResource(final String name) {
        // Returns null when no loader has the resource.
        URL url = null;

        try {
            url = findResource(name);
        } catch (Exception e) { }

        if (url != null) {
            return url;
        }

        if (system != null) {
            try {
                url = system.getResource(name);
            } catch (Exception e) { }
        }

        if (url != null) {
            return url;
        }

        // The parent is the system loader as well, so this step repeats the lookup above.
        if (getParent() != null) {
            try {
                url = getParent().getResource(name);
            }  catch (Exception e) { }
        }

        return url;
    }

    /**
     * Combines the resources found in this ClassLoader and the system ClassLoader
     */
    @Override
    public Enumeration<URL> getResources(final String name) throws IOException {
        // A set, so a URL found by both loaders appears once. The enumeration does not keep search
        // order.
        final Set<URL> urls = new HashSet<URL>();

        //Search for the resources first in this jar
        urls.addAll(Collections.list(findResources(name)));

        //Trying to find the resource in the system class loader
        if (system != null) {
            urls.addAll(Collections.list(system.getResources(name)));
        }

        return Collections.enumeration(urls);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Package getPackage(final String name) {
        // Only packages defined through this loader are found. Other packages return null here.
        return packageCache.get(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Package[] getPackages() {
        final Collection<Package> retPackages = packageCache.values();

        return retPackages.toArray(new Package[retPackages.size()]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Package definePackage(final String name, final String specTitle,
                                    final String specVersion, final String specVendor, final String implTitle,
                                    final String implVersion, final String implVendor, final URL sealBase)
            throws IllegalArgumentException {

        // super runs first. It throws IllegalArgumentException for a name already defined, and
        // then nothing is cached.
        final Package retPackage =
                super.definePackage(name, specTitle, specVersion, specVendor, implTitle,
                        implVersion, implVendor, sealBase);

        //Cache the newly defined package
        packageCache.put(name, retPackage);

        return retPackage;
    }
}
