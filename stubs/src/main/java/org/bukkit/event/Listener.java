/* Stand-in for Bukkit's Listener (no registry serves Bukkit here). */
package org.bukkit.event;

public interface Listener {
}
