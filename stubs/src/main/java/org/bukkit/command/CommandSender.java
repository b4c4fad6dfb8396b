/* Stand-in for Bukkit's CommandSender (no registry serves Bukkit here): a player or the console. */
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);

	boolean isOp();

	boolean hasPermission(String permission);
}
