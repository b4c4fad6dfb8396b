/*
 * Stand-in for Bukkit's PluginManager (no registry serves Bukkit here): plugins by name, their
 * enabling and disabling, and events handed to every @EventHandler method that takes them.
 */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
	private final Map<String, Plugin> plugins = new LinkedHashMap<>();
	private final Set<Plugin> enabled = new HashSet<>();
	private final List<Handler> handlers = new ArrayList<>();

	private record Handler(Plugin plugin, Listener listener, Method method) {
	}

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public void addPlugin(Plugin plugin) {
		plugins.put(plugin.getDescription().getName(), plugin);
	}

	public boolean isPluginEnabled(Plugin plugin) {
		return enabled.contains(plugin);
	}

	public void enablePlugin(Plugin plugin) {
		if (enabled.add(plugin)) {
			plugin.onEnable();
		}
	}

	public void disablePlugin(Plugin plugin) {
		if (enabled.remove(plugin)) {
			handlers.removeIf(handler -> handler.plugin() == plugin);
			plugin.onDisable();
		}
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
				handlers.add(new Handler(plugin, listener, method));
			}
		}
	}

	/**
	 * Handlers run in the order they were registered, not by EventPriority as in Bukkit.
	 */
	public void callEvent(Object event) {
		for (Handler handler : new ArrayList<>(handlers)) {
			if (handler.method().getParameterTypes()[0].isInstance(event)) {
				try {
					handler.method().invoke(handler.listener(), event);
				} catch (ReflectiveOperationException e) {
					Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not pass event "
							+ event.getClass().getSimpleName() + " to " + handler.plugin().getDescription().getName(),
							e.getCause());
				}
			}
		}
	}
}
