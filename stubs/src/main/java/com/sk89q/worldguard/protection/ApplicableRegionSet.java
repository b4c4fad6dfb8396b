/* Stand-in for WorldGuard's ApplicableRegionSet (no registry serves WorldGuard here): the regions at a spot. */
package com.sk89q.worldguard.protection;

import java.util.Iterator;
import java.util.List;

import com.sk89q.worldguard.protection.flags.DefaultFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public class ApplicableRegionSet implements Iterable<ProtectedRegion> {
	private final List<ProtectedRegion> regions;

	public ApplicableRegionSet(List<ProtectedRegion> regions) {
		this.regions = regions;
	}

	/** False where a region here denies the flag. */
	public boolean allows(DefaultFlag flag) {
		// Region priority is ignored here, unlike WorldGuard, where it decides between regions.
		return regions.stream().noneMatch(region -> region.denies(flag));
	}

	@Override
	public Iterator<ProtectedRegion> iterator() {
		return regions.iterator();
	}
}
