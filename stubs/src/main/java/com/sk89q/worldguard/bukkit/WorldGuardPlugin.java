/* Stand-in for the WorldGuard plugin (no registry serves WorldGuard here): regions by world. */
package com.sk89q.worldguard.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldguard.protection.managers.RegionManager;

public class WorldGuardPlugin extends JavaPlugin {
	private final Map<World, RegionManager> regionManagers = new HashMap<>();

	public RegionManager getRegionManager(World world) {
		// Never null here, unlike WorldGuard, where a world without regions gives null.
		return regionManagers.computeIfAbsent(world, w -> new RegionManager());
	}
}
