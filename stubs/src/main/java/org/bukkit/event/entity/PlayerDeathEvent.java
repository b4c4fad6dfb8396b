/* Stand-in for Bukkit's PlayerDeathEvent (no registry serves Bukkit here): a player died. */
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public class PlayerDeathEvent extends EntityDeathEvent {
	public PlayerDeathEvent(Player player) {
		super(player);
	}
}
