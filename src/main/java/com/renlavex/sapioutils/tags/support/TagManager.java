/*
 * Finds the classes that getImplementingClasses reports for Tag, tries to create one instance of
 * each, and indexes those instances two ways: by tag id, and by the server plugin descriptors
 * named in each tag's getPluginNames(). The constructor does all of this discovery.
 * getRunOrderAndTypes then reads the descriptor index to describe when each linked plugin runs and
 * where it is attached. A static cache separately hands out one shared instance per AbstractTag
 * class to callers that ask for tags by class.
 */
package com.renlavex.sapioutils.tags.support;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.plugin.ServerPluginDescriptor;
import com.renlavex.api.plugin.ServerPluginManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.PluginManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.Tag;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TagManager extends ManagerBase implements Closeable {

	private PluginManager pluginManager;

	private Multimap<String, Tag> fullyQualifiedPluginIdsAndTags;
	private Multimap<Tag, ServerPluginDescriptor> tagAndPlugins;

	/**
	 * Static, so every TagManager and every static caller shares it; entries are never removed, so
	 * each class is instantiated at most once.
	 */
	private static Map<Class<? extends AbstractTag>, AbstractTag>	tagCache	= new HashMap<>();

	/**
	 * Creates the instance with the no-argument constructor on first request and returns that same
	 * object afterwards; the cast holds because each value was built from its own key class.
	 */
	public static synchronized <T extends AbstractTag> T getTagInstance(Class<T> clazz) throws InstantiationException, IllegalAccessException {
		if (!tagCache.containsKey(clazz)) {
			tagCache.put(clazz, clazz.newInstance());
		}
		return (T) tagCache.get(clazz);
	}

	public TagManager(ManagerContext managerContext) throws Exception {
		setManagerContext(managerContext);
		ServerPluginManager serverPluginManager = dataMgmtServer.getServerPluginManager(user);
		tagAndPlugins = HashMultimap.create();
		fullyQualifiedPluginIdsAndTags = HashMultimap.create();
		pluginManager = new PluginManager(managerContext);
		List<Class<Tag>> classes = pluginManager.getImplementingClasses(Tag.class, true);
		for (Class<Tag> clazz : classes) {
			try {
				Tag tag = clazz.newInstance();
				// The tag is indexed by id before its plugin names are checked, so a tag whose
				// getPluginNames() returns null can still be found by id but has no plugin
				// descriptors.
				fullyQualifiedPluginIdsAndTags.put(tag.getId(), tag);
				List<String> tagPluginNames = tag.getPluginNames();
				if (tagPluginNames == null) {
					logError("Plugin names should not return null (return an empty list instead) for tag: " + tag.getId());
					continue;
				}
				for (String tagPluginName : tagPluginNames) {
					tagAndPlugins.put(tag, serverPluginManager.getPluginDescriptor(tagPluginName));
				}
			} catch (Throwable e) {
				// A failure, even part-way through the descriptor loop, skips only this class; a
				// tag already put by id stays indexed with whatever descriptors were added.
				logError("SapioUtils TagManager: Unable to instiantiate tag class: " + clazz.getName(), e);
			}
		}
	}


	@Override
	public void close() throws IOException {
		if (pluginManager != null) {
			pluginManager.close();
		}
	}
	public Multimap<String, Tag> getFullyQualifiedPluginIdsAndTags() {
		return fullyQualifiedPluginIdsAndTags;
	}
	public List<String> getRunOrderAndTypes(Tag tag) throws ServerException {
		List<String> runOrderAndTypes = new ArrayList<>();
		// A tag with no linked descriptors yields an empty list, and list order follows the
		// multimap's iteration order.
		Collection<ServerPluginDescriptor> plugins = tagAndPlugins.get(tag);
		for (ServerPluginDescriptor plugin : plugins) {
			if (plugin == null) {
				logError("Invalid plugin name specified for " + tag.getId());
				continue;
			}
			int order		= plugin.getOrder();
			String orderAsString = "none";
			// Each passing threshold test overwrites the label, so the result is the label of the
			// last test, in this written order, that the plugin's order reaches; below all of them
			// it stays none.
			if (order >= PluginOrder.FIRST.getOrder()) {
				orderAsString = "first";
			}
			if (order >= PluginOrder.EARLY.getOrder()) {
				orderAsString = "early";
			}
			if (order >= PluginOrder.MIDDLE.getOrder()) {
				orderAsString = "middle";
			}
			if (order >= PluginOrder.LATE.getOrder()) {
				orderAsString = "late";
			}
			if (order >= PluginOrder.LAST.getOrder()) {
				orderAsString = "last";
			}
			List<String> types	= new ArrayList<>();
			if (plugin.isActionDataField()) {
				types.add("action data field");
			}
			if (plugin.isActionMenu()) {
				types.add("action menu");
			}
			if (plugin.isTaskEntry()) {
				types.add("on entry");
			}
			if (plugin.isTaskFormToolbar()) {
				types.add("on task form toolbar");
			}
			if (plugin.isTaskSubmit()) {
				types.add("on task submit");
			}
			if (plugin.isTaskTableToolbar()) {
				types.add("on task table toolbar");
			}
			// With no type flag set the joined string is empty, so the entry becomes the label
			// plus one trailing space, for example "late ".
			String type = StringUtils.join(types, ", ");
			runOrderAndTypes.add(orderAsString + " " + type);
		}
		return runOrderAndTypes;
	}

}
