/*
 * Stand-in for Bukkit's JavaPlugin (no registry serves Bukkit here). Its config is
 * plugins/<name>/config.yml, with the config.yml beside the plugin's classes as defaults.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class JavaPlugin implements Plugin {
	private Server server;
	private PluginDescriptionFile description;
	private File file;
	private FileConfiguration config;

	/** Called by the stand-in server once it has loaded the plugin from file. */
	public final void init(Server server, PluginDescriptionFile description, File file) {
		this.server = server;
		this.description = description;
		this.file = file;
	}

	@Override
	public Server getServer() {
		return server;
	}

	@Override
	public PluginDescriptionFile getDescription() {
		return description;
	}

	protected final File getFile() {
		return file;
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		File configFile = new File(new File(server.getPluginsFolder(), description.getName()), "config.yml");
		config = new FileConfiguration(configFile, getClass().getClassLoader().getResource("config.yml"));
	}

	public void saveConfig() {
		try {
			getConfig().save();
		} catch (IOException e) {
			Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not save config.yml", e);
		}
	}

	@Override
	public void onEnable() {
	}

	@Override
	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		return false;
	}
}
