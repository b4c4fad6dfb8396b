/* Stand-in for Bukkit's Plugin (no registry serves Bukkit here). */
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {
	PluginDescriptionFile getDescription();

	Server getServer();

	void onEnable();

	void onDisable();
}
