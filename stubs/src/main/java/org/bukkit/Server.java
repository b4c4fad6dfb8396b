/*
 * Stand-in for Bukkit's Server (no registry serves Bukkit here): what a plugin sees of the host.
 * standin.StandInServer drives it. A player named to getPlayer is online from then on.
 */
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	private final File pluginsFolder;
	private final PrintStream out;
	private final PluginManager pluginManager = new PluginManager();
	private final ServicesManager servicesManager = new ServicesManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Map<String, World> worlds = new HashMap<>();

	public Server(File pluginsFolder, PrintStream out) {
		this.pluginsFolder = pluginsFolder;
		this.out = out;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values();
	}

	public File getPluginsFolder() {
		return pluginsFolder;
	}

	public File getUpdateFolderFile() {
		return new File(pluginsFolder, "update");
	}

	public World getWorld(String name) {
		// Any name gives a world, made on first use; Bukkit gives null for a world that is not
		// loaded.
		return worlds.computeIfAbsent(name, World::new);
	}

	/** The player of that name, who comes online in the world "world" when first named. */
	public Player getPlayer(String name) {
		return players.computeIfAbsent(name, n -> new Player(n, out, new Location(getWorld("world"), 0, 64, 0)));
	}
}
