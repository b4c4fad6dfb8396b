/* Stand-in for Bukkit's Command (no registry serves Bukkit here): a command a plugin declares. */
package org.bukkit.command;

public class Command {
	private final String name;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
