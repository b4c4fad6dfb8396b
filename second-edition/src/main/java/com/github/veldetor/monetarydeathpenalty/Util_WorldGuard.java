/*
 * Queries WorldGuard's regions at a player's current location. Each method gets the region manager
 * for the player's world and the regions covering the location, then either tests a flag or
 * matches region IDs against the plugin config.
 */
package com.github.veldetor.monetarydeathpenalty;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.DefaultFlag;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import org.bukkit.entity.Player;

public class Util_WorldGuard {
	
	MonetaryDeathPenalty main;
	
	Util_WorldGuard(MonetaryDeathPenalty instance) {
		main = instance;
	}
	
	/**
	 * Returns true when the regions at the player's location deny PvP, so the result is the
	 * inverse of the flag check.
	 */
	public boolean playerInPVPRegion(Player player) {
		
		final WorldGuardPlugin worldGuard = MonetaryDeathPenalty.plugin.getWorldGuard();
	    final RegionManager regionManager = worldGuard.getRegionManager(player.getWorld());
	    final ApplicableRegionSet set = regionManager.getApplicableRegions(player.getLocation());
        if(!set.allows(DefaultFlag.PVP)) {
        	// PVP is not allowed here
            return true;
        } else {
            // PVP is allowed here
            return false;
        }
	
	}
	/**
	 * Same lookup as the PvP check; true means invincibility is not allowed at this spot.
	 */
	public boolean playerInInvincibleRegion(Player player) {
		final WorldGuardPlugin worldGuard = MonetaryDeathPenalty.plugin.getWorldGuard();
	    final RegionManager regionManager = worldGuard.getRegionManager(player.getWorld());
	    final ApplicableRegionSet set = regionManager.getApplicableRegions(player.getLocation());
	    if(!set.allows(DefaultFlag.INVINCIBILITY)) {
	    	// invincibility is not allowed here
	    	return true;
	    } else {
	    	// invincibility is allowed here
	    	return false;
	    }
	}
	
	boolean playerInRegion(Player player) {

		final WorldGuardPlugin worldGuard = MonetaryDeathPenalty.plugin.getWorldGuard();
	    final RegionManager regionManager = worldGuard.getRegionManager(player.getWorld());
	    final ApplicableRegionSet set = regionManager.getApplicableRegions(player.getLocation());
	    
	    // Stops at the first covering region whose ID is in the config's "worlds" list; with no
	    // covering or matching region, the result is false.
	    for (ProtectedRegion region : set) {
	        if(MonetaryDeathPenalty.plugin.getConfig().getStringList("worlds").contains(region.getId())) {
	        	return true;
	        }
	     }
	    return false;
	}
	
}
