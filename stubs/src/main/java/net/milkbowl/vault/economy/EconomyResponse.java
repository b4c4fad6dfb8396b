/* Stand-in for Vault's EconomyResponse (no registry serves Vault here): how a transaction went. */
package net.milkbowl.vault.economy;

public class EconomyResponse {
	/** The balance after the transaction. */
	public final double balance;
	public final String errorMessage;
	private final boolean success;

	public EconomyResponse(double balance, boolean success, String errorMessage) {
		this.balance = balance;
		this.success = success;
		this.errorMessage = errorMessage;
	}

	public boolean transactionSuccess() {
		return success;
	}
}
