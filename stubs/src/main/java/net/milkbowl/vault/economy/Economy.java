/* Stand-in for Vault's Economy service (no registry serves Vault here); standin.MemoryEconomy is one. */
package net.milkbowl.vault.economy;

public interface Economy {
	double getBalance(String playerName);

	EconomyResponse withdrawPlayer(String playerName, double amount);

	EconomyResponse depositPlayer(String playerName, double amount);

	String format(double amount);
}
