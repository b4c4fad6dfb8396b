/* Stand-in for Bukkit's EntityDeathEvent (no registry serves Bukkit here); only players die here. */
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public class EntityDeathEvent {
	private final Player entity;

	public EntityDeathEvent(Player entity) {
		this.entity = entity;
	}

	public Player getEntity() {
		return entity;
	}
}
