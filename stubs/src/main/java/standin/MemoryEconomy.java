/* Stand-in for an economy plugin behind Vault: balances by player name, kept in memory. */
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

public class MemoryEconomy implements Economy {
	private final Map<String, Double> balances = new HashMap<>();

	@Override
	public double getBalance(String playerName) {
		return balances.getOrDefault(playerName, 0.0);
	}

	public void setBalance(String playerName, double balance) {
		balances.put(playerName, balance);
	}

	@Override
	public EconomyResponse withdrawPlayer(String playerName, double amount) {
		double balance = getBalance(playerName);
		if (amount > balance) {
			return new EconomyResponse(balance, false, "Insufficient funds");
		}
		setBalance(playerName, balance - amount);
		return new EconomyResponse(balance - amount, true, null);
	}

	@Override
	public EconomyResponse depositPlayer(String playerName, double amount) {
		setBalance(playerName, getBalance(playerName) + amount);
		return new EconomyResponse(getBalance(playerName), true, null);
	}

	@Override
	public String format(double amount) {
		return String.format(Locale.US, "$%.2f", amount);
	}
}
