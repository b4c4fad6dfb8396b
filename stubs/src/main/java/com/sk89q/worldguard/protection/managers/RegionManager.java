/* Stand-in for WorldGuard's RegionManager (no registry serves WorldGuard here): one world's regions. */
package com.sk89q.worldguard.protection.managers;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public class RegionManager {
	private final List<ProtectedRegion> regions = new ArrayList<>();

	/**
	 * A region added under a used id is kept too; WorldGuard replaces it.
	 */
	public void addRegion(ProtectedRegion region) {
		regions.add(region);
	}

	public ApplicableRegionSet getApplicableRegions(Location location) {
		List<ProtectedRegion> applicable = new ArrayList<>();
		for (ProtectedRegion region : regions) {
			if (region.contains(location)) {
				applicable.add(region);
			}
		}
		return new ApplicableRegionSet(applicable);
	}
}
