/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.context;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.plugin.ServerPluginManager;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.system.SystemManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.sapio.commons.exemplar.context.singleton.IgnoreAccessRestriction;
import com.renlavex.sapio.commons.exemplar.context.singleton.SingletonManager;
import com.renlavex.sapio.commons.exemplar.eln.ElnNotebookManager;
import com.renlavex.sapio.commons.exemplar.plugin.PluginManager;
import com.renlavex.sapio.commons.exemplar.plugin.logging.PluginLoggerForwarder;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's context for commons code: the user and server it works for, the record manager, the
 * client callback (null outside a plug-in), loggers, values kept by name, one shared instance per
 * class of the host's managers ({@link #getInstance(Class)}) and one wrapper per wrapper class
 * ({@link #wrap(Class)}).
 *
 * <p>A root context holds the state; a wrapper (see
 * {@link com.renlavex.sapio.commons.exemplar.context.wrappable.AbstractExemplarContextWrapper})
 * shares the state of the root it wraps, so everything set through one is seen through all.
 */
public abstract class ExemplarContext {

	private final ExemplarContext root;

	private DataMgmtServer dataMgmtServer;
	private User user;
	private DataRecordManager dataRecordManager;
	private ClientCallbackOperations clientCallback;
	private PluginLogger pluginLogger;
	private Logger logger;
	private final Map<String, Object> properties;
	private final Map<Class<?>, Object> instances;
	private final Map<Class<?>, Object> wrappers;
	private SingletonManager singletonManager;

	/** A root context for the user on the server, logging under the given SLF4J logger. */
	protected ExemplarContext(DataMgmtServer dataMgmtServer, User user, Logger logger) {
		this.root = null;
		this.dataMgmtServer = dataMgmtServer;
		this.user = user;
		this.logger = logger != null ? logger : LoggerFactory.getLogger(ExemplarContext.class);
		this.properties = new HashMap<>();
		this.instances = new HashMap<>();
		this.wrappers = new HashMap<>();
	}

	/** A wrapper over the root of the given context. */
	protected ExemplarContext(ExemplarContext wrapped) {
		if (wrapped == null) {
			throw new IllegalArgumentException("The wrapped context is null");
		}
		this.root = wrapped.getRoot();
		this.properties = null;
		this.instances = null;
		this.wrappers = null;
	}

	/** The root context that holds the state (this context if it is a root). */
	public ExemplarContext getRoot() {
		return root == null ? this : root;
	}

	// ------------------------------------------------------------------------------------------
	// Core values

	public DataMgmtServer getDataMgmtServer() {
		return getRoot().dataMgmtServer;
	}

	public User getUser() {
		return getRoot().user;
	}

	/** The record manager for the context's user, fetched from the server on first use. */
	public DataRecordManager getDataRecordManager() {
		ExemplarContext r = getRoot();
		synchronized (r.properties) {
			if (r.dataRecordManager == null && r.dataMgmtServer != null) {
				r.dataRecordManager = call("getDataRecordManager", () -> r.dataMgmtServer.getDataRecordManager(r.user));
			}
			return r.dataRecordManager;
		}
	}

	/** The client callback, or null where no user is at a client (standalone, background). */
	public ClientCallbackOperations getClientCallback() {
		return getRoot().clientCallback;
	}

	/** The SLF4J logger of the context. */
	public Logger getLogger() {
		return getRoot().logger;
	}

	/** The plug-in logger of the context: the plug-in's own one, or one writing to {@link #getLogger()}. */
	public PluginLogger getPluginLogger() {
		ExemplarContext r = getRoot();
		synchronized (r.properties) {
			if (r.pluginLogger == null) {
				r.pluginLogger = new PluginLoggerForwarder(r.logger);
			}
			return r.pluginLogger;
		}
	}

	public void setDataMgmtServer(DataMgmtServer dataMgmtServer) {
		ExemplarContext r = getRoot();
		synchronized (r.properties) {
			r.dataMgmtServer = dataMgmtServer;
			r.instances.clear();
		}
	}

	public void setUser(User user) {
		ExemplarContext r = getRoot();
		synchronized (r.properties) {
			r.user = user;
			r.instances.clear();
		}
	}

	public void setDataRecordManager(DataRecordManager dataRecordManager) {
		ExemplarContext r = getRoot();
		synchronized (r.properties) {
			r.dataRecordManager = dataRecordManager;
		}
	}

	public void setClientCallback(ClientCallbackOperations clientCallback) {
		getRoot().clientCallback = clientCallback;
	}

	public void setPluginLogger(PluginLogger pluginLogger) {
		getRoot().pluginLogger = pluginLogger;
	}

	protected void setLogger(Logger logger) {
		if (logger != null) {
			getRoot().logger = logger;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Values kept by name

	private static String keyOf(Object key) {
		if (key == null) {
			throw new IllegalArgumentException("The property key is null");
		}
		return key instanceof ContextProperty ? ((ContextProperty<?>) key).getKey() : key.toString();
	}

	/** Keeps a value on the context under the key (a {@link ContextProperty} or a name); null removes it. */
	public void set(Object key, Object value) {
		ExemplarContext r = getRoot();
		synchronized (r.properties) {
			if (value == null) {
				r.properties.remove(keyOf(key));
			} else {
				r.properties.put(keyOf(key), value);
			}
		}
	}

	/** The value kept under the key, if any. */
	@SuppressWarnings("unchecked")
	public <T> Optional<T> getContextProperty(Object key) {
		ExemplarContext r = getRoot();
		synchronized (r.properties) {
			return Optional.ofNullable((T) r.properties.get(keyOf(key)));
		}
	}

	/** The value kept under the property, or null. */
	public <T> T get(ContextProperty<T> property) {
		return this.<T>getContextProperty(property).orElse(null);
	}

	// ------------------------------------------------------------------------------------------
	// Managers and wrappers

	/** Hands out {@link #getInstance(Class)}. */
	public SingletonManager getSingletonManager() {
		ExemplarContext r = getRoot();
		synchronized (r.properties) {
			if (r.singletonManager == null) {
				r.singletonManager = new SingletonManager(r);
			}
			return r.singletonManager;
		}
	}

	/**
	 * The one instance of the class for this context: the host's managers for the context's user
	 * and server (WorkflowManager, CustomReportManager, DataFieldDefinitionManager,
	 * DataTypeManager, DataRecordManager, SystemManager, ServerPluginManager, RecordModelManager,
	 * ElnNotebookManager, the commons PluginManager), or else an instance of the class made with
	 * its constructor taking an ExemplarContext (public, or marked {@link IgnoreAccessRestriction}).
	 *
	 * @throws IllegalArgumentException if the class is none of these
	 */
	public <T> T getInstance(Class<T> type) {
		if (type == null) {
			throw new IllegalArgumentException("type is null");
		}
		ExemplarContext r = getRoot();
		synchronized (r.properties) {
			Object instance = r.instances.get(type);
			if (instance == null) {
				instance = r.create(type);
				r.instances.put(type, instance);
			}
			return type.cast(instance);
		}
	}

	private Object create(Class<?> type) {
		DataMgmtServer server = getDataMgmtServer();
		User u = getUser();
		if (type == WorkflowManager.class) {
			return call("getWorkflowManager", () -> requireServer(server).getWorkflowManager(u));
		}
		if (type == CustomReportManager.class) {
			return call("getCustomReportManager", () -> requireServer(server).getCustomReportManager(u));
		}
		if (type == DataFieldDefinitionManager.class) {
			return call("getDataFieldDefManager", () -> requireServer(server).getDataFieldDefManager(u));
		}
		if (type == DataTypeManager.class) {
			return call("getDataTypeManager", () -> requireServer(server).getDataTypeManager(u));
		}
		if (type == SystemManager.class) {
			return call("getSystemManager", () -> requireServer(server).getSystemManager(u));
		}
		if (type == ServerPluginManager.class) {
			return call("getServerPluginManager", () -> requireServer(server).getServerPluginManager(u));
		}
		if (type == DataRecordManager.class) {
			return getDataRecordManager();
		}
		if (type == RecordModelManager.class) {
			return new RecordModelManager(this);
		}
		if (type == ElnNotebookManager.class) {
			return new ElnNotebookManager(this);
		}
		if (type == PluginManager.class) {
			return new PluginManager(this);
		}
		Constructor<?> constructor = contextConstructor(type);
		if (constructor == null) {
			throw new IllegalArgumentException("The context has no instance of " + type.getName()
					+ ": it is no host manager and has no usable constructor taking an ExemplarContext");
		}
		return newInstance(constructor, this);
	}

	private static DataMgmtServer requireServer(DataMgmtServer server) {
		if (server == null) {
			throw new IllegalStateException("The context has no DataMgmtServer");
		}
		return server;
	}

	/** A constructor taking one ExemplarContext that may be called, or null. */
	static Constructor<?> contextConstructor(Class<?> type) {
		if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
			return null;
		}
		for (Constructor<?> constructor : type.getDeclaredConstructors()) {
			Class<?>[] params = constructor.getParameterTypes();
			if (params.length == 1 && params[0].isAssignableFrom(ExemplarContext.class)
					&& params[0] != Object.class) {
				if (Modifier.isPublic(constructor.getModifiers()) && Modifier.isPublic(type.getModifiers())) {
					return constructor;
				}
				if (constructor.isAnnotationPresent(IgnoreAccessRestriction.class)) {
					constructor.setAccessible(true);
					return constructor;
				}
			}
		}
		return null;
	}

	private static Object newInstance(Constructor<?> constructor, ExemplarContext context) {
		try {
			return constructor.newInstance(context);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException("Failed to make " + constructor.getDeclaringClass().getName(), cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Failed to make " + constructor.getDeclaringClass().getName(), e);
		}
	}

	/**
	 * The one wrapper of the class over this context's root, made on first use with the class's
	 * constructor taking an ExemplarContext (public, or marked {@link IgnoreAccessRestriction}).
	 */
	public <T> T wrap(Class<T> wrapperType) {
		if (wrapperType == null) {
			throw new IllegalArgumentException("wrapperType is null");
		}
		ExemplarContext r = getRoot();
		synchronized (r.properties) {
			Object wrapper = r.wrappers.get(wrapperType);
			if (wrapper == null) {
				Constructor<?> constructor = contextConstructor(wrapperType);
				if (constructor == null) {
					throw new IllegalArgumentException(wrapperType.getName()
							+ " has no usable constructor taking an ExemplarContext");
				}
				wrapper = newInstance(constructor, r);
				r.wrappers.put(wrapperType, wrapper);
			}
			return wrapperType.cast(wrapper);
		}
	}

	/** A server call that may throw checked exceptions. */
	protected interface ServerCall<T> {
		T call() throws Exception;
	}

	/** Runs a server call, handing checked failures back unchecked. */
	protected static <T> T call(String what, ServerCall<T> call) {
		try {
			return call.call();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(what + " failed: " + e.getMessage(), e);
		}
	}
}
