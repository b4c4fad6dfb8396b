/* Stand-in for WorldGuard's DefaultFlag (no registry serves WorldGuard here): the flags called for. */
package com.sk89q.worldguard.protection.flags;

public enum DefaultFlag {
	PVP, INVINCIBILITY
}
