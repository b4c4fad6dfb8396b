/*
 * Charges players money on death through a Vault economy and tells them how much was taken.
 * onEnable first binds the static economy provider and disables the plugin if none is found, then
 * registers the death listener and writes default config keys. On each player death the listener
 * builds the message from customMessage. Unless the player is exempt, it then withdraws a capped
 * percentage or a flat amount and sends the message with the charge filled in. The config is read
 * at each death, so the mdp reload command takes effect on the next one.
 */
package com.github.veldetor.monetarydeathpenalty;

import java.text.MessageFormat;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class MonetaryDeathPenalty extends JavaPlugin{
	private final static Logger log = Logger.getLogger("Minecraft");

	/**
	 * Set only by setupEconomy and read by the listener; it stays null if no provider is
	 * registered, and in that case onEnable disables the plugin before the listener is registered.
	 */
	public static Economy econ = null;

	@Override
	public void onDisable() {	
		log.info(String.format("[%s] Disabled Version %s", ChatColor.GOLD + getDescription().getName(), ChatColor.GREEN + getDescription().getVersion()));
	}

	@Override
	public void onEnable() {
		// Must run before registerEvents, because the listener dereferences econ on every charged
		// death.
		if (!setupEconomy() ) {
			log.severe(String.format("[%s] - Disabled due to no Vault dependency found!", ChatColor.RED + getDescription().getName()));
			getServer().getPluginManager().disablePlugin(this);
			return;
		}

		PluginManager pluginManager = getServer().getPluginManager();
		pluginManager.registerEvents(new MonetaryDeathPenaltyListener(), this);
		// Copies keys from the bundled default config into the loaded one, and saveConfig then
		// writes them to disk so missing keys appear in the file.
		getConfig().options().copyDefaults(true);
		saveConfig();
	}

	private boolean setupEconomy() {
		if (getServer().getPluginManager().getPlugin("Vault") == null) {
			return false;
		}
		RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
		if (rsp == null) {
			return false;
		}
		econ = rsp.getProvider();
		return econ != null;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		// Console and other non-player senders get false, which Bukkit answers with the command's
		// usage text.
		if (!(sender instanceof Player)) {
			return false;
		}
		Player player = (Player) sender;

		if (cmd.getName().equalsIgnoreCase("mdp")) {

			// Any other argument shape, such as two arguments or an unknown word, falls through to
			// the final return false.
			if (args.length == 0) {
				player.sendMessage(ChatColor.GOLD + "[MonetaryDeathPenalty] " + ChatColor.GREEN + " Currently running version " + this.getDescription().getVersion());
				return true;
			} else if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
				if ((player.hasPermission("mdp.reload")) || sender.isOp()) {
					this.reloadConfig();
					player.sendMessage(ChatColor.GOLD + "[MonetaryDeathPenalty] " + ChatColor.GREEN + " Configuration Reloaded!");
				} else {
					player.sendMessage(ChatColor.RED + "Sorry, you don't have permission to do that.");
				}
				return true;
			}
		}
		return false;
	}


	/**
	 * Inner and non-static, so it reaches the enclosing plugin's getConfig; onEnable registers one
	 * instance.
	 */
	public class MonetaryDeathPenaltyListener implements Listener {
		@EventHandler
		public void onEntityDeath(EntityDeathEvent event) {
			if (event.getEntity() instanceof Player) {
				Player player = (Player) event.getEntity();
				// MessageFormat arguments are {0} the block coordinates, {1} the currency symbol
				// followed by a literal %1$s, {2} a literal %1$s, and {3} the player name. The %1$s
				// slots survive this step and are filled later by String.format with the amount
				// taken.
				Object customArgs[] = {ChatColor.RED + "X: " + ChatColor.WHITE + player.getLocation().getBlockX() + ChatColor.BLUE + " Z: " + ChatColor.WHITE + player.getLocation().getBlockZ() + ChatColor.GREEN + " Y: " + ChatColor.WHITE + player.getLocation().getBlockY(),
						ChatColor.GREEN + getConfig().getString("currencySymbol") + "%1$s" + ChatColor.WHITE, ChatColor.GREEN + "%1$s " + ChatColor.WHITE,  player.getName()};
				// MessageFormat treats single quotes in customMessage as escapes, so a lone
				// apostrophe hides the placeholders after it unless it is written as two.
				String customMessageResult = MessageFormat.format(getConfig().getString("customMessage"), customArgs);
				// Removes every occurrence of the text null, including the one that concatenation
				// yields when currencySymbol is unset, and any null typed into the message itself.
				customMessageResult = customMessageResult.replace("null", "");
				// translate "&x" color codes from the config message
				customMessageResult = customMessageResult.replaceAll("&f", "" + ChatColor.WHITE);
				customMessageResult = customMessageResult.replaceAll("&e", "" + ChatColor.YELLOW);
				customMessageResult = customMessageResult.replaceAll("&d", "" + ChatColor.LIGHT_PURPLE);
				customMessageResult = customMessageResult.replaceAll("&c", "" + ChatColor.RED);
				customMessageResult = customMessageResult.replaceAll("&b", "" + ChatColor.AQUA);
				customMessageResult = customMessageResult.replaceAll("&a", "" + ChatColor.GREEN);
				customMessageResult = customMessageResult.replaceAll("&9", "" + ChatColor.BLUE);
				customMessageResult = customMessageResult.replaceAll("&8", "" + ChatColor.DARK_GRAY);
				customMessageResult = customMessageResult.replaceAll("&7", "" + ChatColor.GRAY);
				customMessageResult = customMessageResult.replaceAll("&6", "" + ChatColor.GOLD);
				customMessageResult = customMessageResult.replaceAll("&5", "" + ChatColor.DARK_PURPLE);
				customMessageResult = customMessageResult.replaceAll("&4", "" + ChatColor.DARK_RED);
				customMessageResult = customMessageResult.replaceAll("&3", "" + ChatColor.DARK_AQUA);
				customMessageResult = customMessageResult.replaceAll("&2", "" + ChatColor.DARK_GREEN);
				customMessageResult = customMessageResult.replaceAll("&1", "" + ChatColor.DARK_BLUE);
				customMessageResult = customMessageResult.replaceAll("&0", "" + ChatColor.BLACK);
				// Holders of mdp.ignore and ops are never charged and get no message, whatever
				// pvpCost says.
				if ((player.hasPermission("mdp.ignore")) || player.isOp()) {}
				else {
					// With pvpCost on, every non-exempt death is charged, whether or not a player
					// made the kill.
					if (getConfig().getBoolean("pvpCost")) {
						if ((player.hasPermission("mdp.vip")) || player.isOp()) {}
						else {					
							if (getConfig().getBoolean("usePercentage")) {
								// Takes a percentage of the current balance; the int percentage
								// times a double balance stays double. Example: flatPercentage 10
								// and balance 250 give 25.0, so with maxPercentageCap 20 the next
								// branch withdraws 20, and with a cap of 30 it withdraws 25.
								double oldBalCap = (getConfig().getInt("flatPercentage") * econ.getBalance(player.getName()) / 100);
								if (oldBalCap > getConfig().getInt("maxPercentageCap")) {
									EconomyResponse r = econ.withdrawPlayer(player.getName(), getConfig().getInt("maxPercentageCap"));
									if(r.transactionSuccess()) {

										if (getConfig().getBoolean("useCurrencySymbol")) {
											// A capped charge shows the cap itself, formatted by
											// the economy, in the %1$s slots.
											player.sendMessage(String.format(customMessageResult, econ.format(getConfig().getInt("maxPercentageCap"))));
										} else {
											player.sendMessage(String.format(customMessageResult, econ.format(getConfig().getInt("maxPercentageCap"))));
										}
									} else {
										// On a failed withdrawal the player sees the economy's
										// error instead of the custom message.
										player.sendMessage(String.format("An error occured: %s", r.errorMessage));
									}
								} else {
									double oldBal = econ.getBalance(player.getName());
									EconomyResponse r = econ.withdrawPlayer(player.getName(), (getConfig().getInt("flatPercentage") * econ.getBalance(player.getName())/100));
									if(r.transactionSuccess()) {
										if (getConfig().getBoolean("useCurrencySymbol")) {
											// The shown charge is the old balance minus the
											// balance in the response, so it reports the drop the
											// economy recorded.
											player.sendMessage(String.format(customMessageResult, econ.format(oldBal-r.balance)));
										} else {
											player.sendMessage(String.format(customMessageResult, econ.format(oldBal-r.balance)));
										}
									} else {
										player.sendMessage(String.format("An error occured: %s", r.errorMessage));
									}
								}
							} else {
								double oldBal = econ.getBalance(player.getName());
								// The message is sent whatever the response says, showing the old
								// balance minus the balance the response reports.
								EconomyResponse r = econ.withdrawPlayer(player.getName(), getConfig().getInt("flatAmount"));
								if (getConfig().getBoolean("useCurrencySymbol")) {
									player.sendMessage(String.format(customMessageResult, econ.format(oldBal-r.balance)));
								} else {
									player.sendMessage(String.format(customMessageResult, econ.format(oldBal-r.balance)));
								}
							}
						}
					} else {	
						// With pvpCost off, a player is charged only when no player killed him.
						// mdp.vip holders and ops are exempt.
						if ((player.getKiller() == null) && !((player.hasPermission("mdp.vip")) || player.isOp())) {
							if (getConfig().getBoolean("usePercentage")) {
								// Uses the same percentage, cap and flat logic as the pvpCost
								// branch, applied only to deaths without a killing player.
								double oldBalCap = (getConfig().getInt("flatPercentage") * econ.getBalance(player.getName()) / 100);
								if (oldBalCap > getConfig().getInt("maxPercentageCap")) {
									EconomyResponse r = econ.withdrawPlayer(player.getName(), getConfig().getInt("maxPercentageCap"));
									if(r.transactionSuccess()) {

										if (getConfig().getBoolean("useCurrencySymbol")) {
											player.sendMessage(String.format(customMessageResult, econ.format(getConfig().getInt("maxPercentageCap"))));
										} else {
											player.sendMessage(String.format(customMessageResult, econ.format(getConfig().getInt("maxPercentageCap"))));
										}
									} else {
										player.sendMessage(String.format("An error occured: %s", r.errorMessage));
									}
								} else {
									double oldBal = econ.getBalance(player.getName());
									EconomyResponse r = econ.withdrawPlayer(player.getName(), (getConfig().getInt("flatPercentage") * econ.getBalance(player.getName())/100));
									if(r.transactionSuccess()) {
										if (getConfig().getBoolean("useCurrencySymbol")) {
											player.sendMessage(String.format(customMessageResult, econ.format(oldBal-r.balance)));
										} else {
											player.sendMessage(String.format(customMessageResult, econ.format(oldBal-r.balance)));
										}
									} else {
										player.sendMessage(String.format("An error occured: %s", r.errorMessage));
									}
								}
							} else {
								double oldBal = econ.getBalance(player.getName());
								// As in the pvpCost branch, the message goes out whether or not
								// the withdrawal succeeded.
								EconomyResponse r = econ.withdrawPlayer(player.getName(), getConfig().getInt("flatAmount"));
								if (getConfig().getBoolean("useCurrencySymbol")) {
									player.sendMessage(String.format(customMessageResult, econ.format(oldBal-r.balance)));
								} else {
									player.sendMessage(String.format(customMessageResult, econ.format(oldBal-r.balance)));
								}
							}

						}
					}					
				}
			}
		}
	}
}
