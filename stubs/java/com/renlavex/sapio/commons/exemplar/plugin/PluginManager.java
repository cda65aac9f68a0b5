/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.plugin;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.DefaultServerPlugin;
import com.renlavex.api.plugin.HostPluginLogger;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.plugin.ServerPluginContextBuilder;
import com.renlavex.api.plugin.ServerPluginManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.plugin.ExemplarPluginContext;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Runs plug-ins by class name in the context's user and server, and finds the classes that
 * implement a type. The classes searched are those of the class-path folders and of the jars
 * outside the local Maven repository (the project's and the plug-ins' own classes; the
 * libraries are left out).
 */
public class PluginManager implements Closeable {

	private final ExemplarContext context;
	private List<String> classNames;

	public PluginManager(ExemplarContext context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		this.context = context;
	}

	// ------------------------------------------------------------------------------------------
	// Running plug-ins

	/** Runs the plug-in in this context's run (same user, records, client callback). */
	public PluginResult runPlugin(String pluginClassName) throws Exception {
		return runPlugin(pluginClassName, null, null);
	}

	/** Runs the plug-in in this context's run, handing it the user object. */
	public PluginResult runPlugin(String pluginClassName, Object userObject) throws Exception {
		return runPlugin(pluginClassName, null, userObject);
	}

	/**
	 * Runs the plug-in: makes an instance (public no-argument constructor), hands it the user
	 * object and then a context, built from the builder (server and user default to this
	 * context's) or, with no builder, from this context's run, and calls its
	 * {@code runPlugin(ServerPluginContext)}.
	 */
	public PluginResult runPlugin(String pluginClassName, ServerPluginContextBuilder builder, Object userObject)
			throws Exception {
		Class<?> type = Class.forName(pluginClassName, true, classLoader());
		if (!DefaultServerPlugin.class.isAssignableFrom(type)) {
			throw new ServerException(pluginClassName + " is not a server plug-in");
		}
		DefaultServerPlugin plugin = (DefaultServerPlugin) type.getConstructor().newInstance();
		ServerPluginContext pluginContext;
		if (builder != null) {
			pluginContext = context.getInstance(ServerPluginManager.class).buildServerPluginContext(builder);
		} else {
			pluginContext = contextBuilder(type).build();
		}
		plugin.setUserObject(userObject);
		return plugin.runPlugin(pluginContext);
	}

	private ServerPluginContextBuilder contextBuilder(Class<?> pluginType) {
		ExemplarPluginContext run = context.wrap(ExemplarPluginContext.class);
		List<DataRecord> records = run.getDataRecordList();
		return ServerPluginContext.builder()
				.dataMgmtServer(context.getDataMgmtServer())
				.user(context.getUser())
				.dataRecordManager(context.getDataRecordManager())
				.clientCallback(context.getClientCallback())
				.pluginLogger(new HostPluginLogger(pluginType))
				.activeWorkflow(run.getActiveWorkflow())
				.activeTask(run.getActiveTask())
				.dataRecordList(new ArrayList<>(records))
				.dataTypeName(run.getDataTypeName())
				.dataFieldName(run.getDataFieldName())
				.customReport(run.getCustomReport())
				.notebookExperiment(run.getNotebookExperiment())
				.experimentEntry(run.getExperimentEntry());
	}

	// ------------------------------------------------------------------------------------------
	// Finding classes

	/** The classes (of the searched ones) that are, extend or implement the type. */
	@SuppressWarnings("unchecked")
	public <T> List<Class<T>> getImplementingClasses(Class<T> type, boolean mustBeInstantiable) throws Exception {
		List<Class<T>> found = new ArrayList<>();
		ClassLoader loader = classLoader();
		for (String name : classNames()) {
			Class<?> candidate;
			try {
				candidate = Class.forName(name, false, loader);
			} catch (Throwable t) {
				continue;
			}
			if (!type.isAssignableFrom(candidate) || candidate.isAnonymousClass() || candidate.isLocalClass()) {
				continue;
			}
			if (mustBeInstantiable && !isInstantiable(candidate)) {
				continue;
			}
			found.add((Class<T>) candidate);
		}
		return found;
	}

	/** {@link #getImplementingClasses} by fully qualified class name. */
	public <T> Map<String, Class<T>> getMapOfClassNameAndClass(Class<T> type, boolean mustBeInstantiable) throws Exception {
		Map<String, Class<T>> map = new LinkedHashMap<>();
		for (Class<T> found : getImplementingClasses(type, mustBeInstantiable)) {
			map.put(found.getName(), found);
		}
		return map;
	}

	/** An instance of each class, made with its public no-argument constructor. */
	public <T> List<T> getInstances(List<Class<T>> types) throws ServerException {
		List<T> instances = new ArrayList<>();
		for (Class<T> type : types) {
			try {
				instances.add(type.getConstructor().newInstance());
			} catch (ReflectiveOperationException | RuntimeException e) {
				throw new ServerException("Cannot make an instance of " + type.getName(), e);
			}
		}
		return instances;
	}

	/** Forgets the classes found so far; the next search looks again. */
	@Override
	public synchronized void close() {
		classNames = null;
	}

	private static boolean isInstantiable(Class<?> type) {
		if (type.isInterface() || Modifier.isAbstract(type.getModifiers()) || !Modifier.isPublic(type.getModifiers())) {
			return false;
		}
		if (type.getEnclosingClass() != null && !Modifier.isStatic(type.getModifiers())) {
			return false;
		}
		try {
			return Modifier.isPublic(type.getConstructor().getModifiers());
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private static ClassLoader classLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : PluginManager.class.getClassLoader();
	}

	private synchronized List<String> classNames() throws IOException {
		if (classNames == null) {
			Set<Path> roots = new LinkedHashSet<>();
			for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
				if (!entry.isEmpty()) {
					addRoot(Paths.get(entry).toAbsolutePath().normalize(), roots);
				}
			}
			for (ClassLoader loader = classLoader(); loader != null; loader = loader.getParent()) {
				if (loader instanceof URLClassLoader) {
					for (URL url : ((URLClassLoader) loader).getURLs()) {
						try {
							addRoot(Paths.get(url.toURI()).toAbsolutePath().normalize(), roots);
						} catch (URISyntaxException | RuntimeException e) {
							// not a local file
						}
					}
				}
			}
			Set<String> names = new LinkedHashSet<>();
			for (Path root : roots) {
				if (Files.isDirectory(root)) {
					try (Stream<Path> files = Files.walk(root)) {
						files.filter(f -> f.toString().endsWith(".class"))
								.forEach(f -> addName(root.relativize(f).toString().replace(File.separatorChar, '/'), names));
					}
				} else if (!isLibrary(root)) {
					try (JarFile jar = new JarFile(root.toFile())) {
						Enumeration<JarEntry> entries = jar.entries();
						while (entries.hasMoreElements()) {
							JarEntry entry = entries.nextElement();
							if (entry.getName().endsWith(".class")) {
								addName(entry.getName(), names);
							}
						}
					}
				}
			}
			classNames = new ArrayList<>(names);
		}
		return classNames;
	}

	private static void addName(String path, Set<String> names) {
		String name = path.substring(0, path.length() - ".class".length());
		if (name.startsWith("META-INF/") || name.endsWith("module-info") || name.endsWith("package-info")) {
			return;
		}
		names.add(name.replace('/', '.'));
	}

	private static boolean isLibrary(Path jar) {
		return jar.toString().replace(File.separatorChar, '/').contains("/.m2/repository/");
	}

	/** Adds the folder or jar, and the jars a jar's manifest names on its Class-Path. */
	private static void addRoot(Path path, Set<Path> roots) {
		if (!Files.exists(path) || !roots.add(path) || Files.isDirectory(path)) {
			return;
		}
		try (JarFile jar = new JarFile(path.toFile())) {
			Manifest manifest = jar.getManifest();
			String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
			if (classPath == null) {
				return;
			}
			for (String entry : classPath.trim().split("\\s+")) {
				try {
					URL url = new URL(path.toUri().toURL(), entry);
					addRoot(Paths.get(url.toURI()).toAbsolutePath().normalize(), roots);
				} catch (Exception e) {
					// not a local file
				}
			}
		} catch (IOException e) {
			// not a jar
		}
	}
}
