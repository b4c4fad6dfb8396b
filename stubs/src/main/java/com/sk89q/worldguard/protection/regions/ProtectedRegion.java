/*
 * Stand-in for WorldGuard's ProtectedRegion (no registry serves WorldGuard here): a box from x1 z1
 * to x2 z2 at all heights, and the flags it denies.
 */
package com.sk89q.worldguard.protection.regions;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Location;

import com.sk89q.worldguard.protection.flags.DefaultFlag;

public class ProtectedRegion {
	private final String id;
	private final int minX;
	private final int minZ;
	private final int maxX;
	private final int maxZ;
	private final Set<DefaultFlag> denied = EnumSet.noneOf(DefaultFlag.class);

	public ProtectedRegion(String id, int x1, int z1, int x2, int z2) {
		this.id = id;
		minX = Math.min(x1, x2);
		minZ = Math.min(z1, z2);
		maxX = Math.max(x1, x2);
		maxZ = Math.max(z1, z2);
	}

	public String getId() {
		return id;
	}

	public boolean contains(Location location) {
		return location.getBlockX() >= minX && location.getBlockX() <= maxX && location.getBlockZ() >= minZ
				&& location.getBlockZ() <= maxZ;
	}

	public void deny(DefaultFlag flag) {
		denied.add(flag);
	}

	public boolean denies(DefaultFlag flag) {
		return denied.contains(flag);
	}
}
