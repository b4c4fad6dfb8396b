/* Stand-in for Bukkit's PluginDescriptionFile (no registry serves Bukkit here): a plugin.yml read. */
package org.bukkit.plugin;

import java.util.Map;

/**
 * Missing keys give null here, where Bukkit rejects a description that has no name, version or
 * main.
 */
public class PluginDescriptionFile {
	private final Map<String, Object> yaml;

	public PluginDescriptionFile(Map<String, Object> yaml) {
		this.yaml = yaml;
	}

	public String getName() {
		return (String) yaml.get("name");
	}

	public String getVersion() {
		return String.valueOf(yaml.get("version"));
	}

	public String getMain() {
		return (String) yaml.get("main");
	}

	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getCommands() {
		return (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of());
	}
}
