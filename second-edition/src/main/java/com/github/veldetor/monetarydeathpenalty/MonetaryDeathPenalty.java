/*
 * Charges a player money through the Vault economy when they die, and optionally pays part of it
 * to a player who killed them. onEnable sets the static `econ` and `plugin` handles, registers the
 * inner listener and writes default config keys. onCommand edits config keys in place, and the
 * getters re-read those keys on every call, so a change takes effect at the next death without a
 * restart. On each death the listener checks the exemptions, picks a penalty rule (below-minimum,
 * normal or VIP, then percentage or flat), withdraws the amount, may deposit to the killer, and
 * sends messages built by getMessage and getKillerMessage. The listener goes straight to the
 * static `econ`, so it only works after setupEconomy has succeeded.
 */
package com.github.veldetor.monetarydeathpenalty;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class MonetaryDeathPenalty extends JavaPlugin {

	/**
	 * Static handle assigned in onEnable; the listener reaches the WorldGuard helper through it.
	 */
	static MonetaryDeathPenalty plugin;
	private final static Logger log = Logger.getLogger("Minecraft");
	/**
	 * Stays null until setupEconomy finds a provider; every balance, withdraw and deposit call in
	 * the listener goes through it.
	 */
	public static Economy econ = null;

	Util_Colours util_Colours = new Util_Colours();
	/**
	 * Assigned only when getWorldGuard finds a WorldGuardPlugin; otherwise it stays null.
	 */
	Util_WorldGuard util_WorldGuard;

	@Override
	public void onEnable() {
		// Without an economy provider the plugin disables itself and returns before registering
		// the listener, so no death handler can reach a null `econ`.
		if (!setupEconomy()) {
			log.severe(String.format("[%s] - Disabled due to no Vault dependency found!",
					ChatColor.RED + getDescription().getName()));
			getServer().getPluginManager().disablePlugin(this);
			return;
		}

		// Called here for its side effect of building `util_WorldGuard`; the returned plugin is
		// discarded.
		getWorldGuard();

		PluginManager pluginManager = getServer().getPluginManager();
		pluginManager.registerEvents(new MonetaryDeathPenaltyListener(), this);

		plugin = this;

		// A metrics failure is swallowed so that it never stops the plugin from enabling.
		try {
			MetricsLite metrics = new MetricsLite(this);
			metrics.start();
		} catch (IOException e) {
		}

		// copyDefaults merges the bundled default keys into the loaded config without replacing
		// values already set, and saveConfig writes any missing keys back to disk.
		getConfig().options().copyDefaults(true);
		saveConfig();
	}

	@Override
	public void onDisable() {
		log.info(String.format("[%s] Disabled Version %s", getDescription().getName(), getDescription().getVersion()));
	}

	/**
	 * Looks the instance up by its registered name through the plugin manager instead of returning
	 * the static `plugin` field.
	 */
	public static MonetaryDeathPenalty getPlugin() {
		return ((MonetaryDeathPenalty) Bukkit.getPluginManager().getPlugin("MonetaryDeathPenalty"));
	}

	/**
	 * Returns false in two cases: the Vault plugin is absent, or no Economy service provider is
	 * registered. `econ` is set only on the success path.
	 */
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

	/**
	 * Returns null when no plugin named WorldGuard is loaded or it is not a WorldGuardPlugin. On
	 * success it builds a new Util_WorldGuard from the static `plugin` each time, and the death
	 * handler calls it on every death.
	 */
	WorldGuardPlugin getWorldGuard() {
		Plugin WorldGuard = Bukkit.getServer().getPluginManager().getPlugin("WorldGuard");

		// WorldGuard may not be loaded
		if (WorldGuard == null || !(WorldGuard instanceof WorldGuardPlugin)) {
			return null;
		}

		util_WorldGuard = new Util_WorldGuard(plugin);

		return (WorldGuardPlugin) WorldGuard;
	}

	/**
	 * Accepts a string only when every character is a digit, so "-5", "2.5" and " 3" are rejected.
	 * The set commands use it to choose between storing an integer and sending an error.
	 */
	public static boolean isNumeric(String str) {
		for (char c : str.toCharArray()) {
			if (!Character.isDigit(c))
				return false;
		}
		return true;
	}

	/**
	 * Dispatches on argument count: 0 shows help, 1 handles version/reload/update, 3 handles "set
	 * <key> <value>". Returning true means handled. Paths that reach the final `return false` make
	 * Bukkit show the command's usage text.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

		String commandResult;

		// Null for console senders. It is only dereferenced in branches that have already checked
		// that the sender is a Player.
		final Player player = sender instanceof Player ? (Player) sender : null;
		if (cmd.getName().equalsIgnoreCase("mdp")) {

			if (args.length == 0) {

				// Players get the coloured help list and the console gets a plain println list;
				// the two lists do not hold the same entries.
				if (sender instanceof Player) {
					sender.sendMessage(ChatColor.GOLD + "MonetaryDeathPenalty " + ChatColor.LIGHT_PURPLE + "commands:");
					sender.sendMessage(ChatColor.LIGHT_PURPLE + "   /mdp");
					sender.sendMessage(ChatColor.LIGHT_PURPLE + "   /mdp version");
					sender.sendMessage(ChatColor.LIGHT_PURPLE + "   /mdp reload");
					sender.sendMessage(ChatColor.LIGHT_PURPLE + "   /mdp prefix " + ChatColor.GOLD + "<string>");
					sender.sendMessage(ChatColor.LIGHT_PURPLE + "   /mdp pvppay " + ChatColor.GOLD + "<integer>");
					sender.sendMessage(
							ChatColor.LIGHT_PURPLE + "   /mdp usepercentage " + ChatColor.GOLD + "<boolean>");
					sender.sendMessage(
							ChatColor.LIGHT_PURPLE + "   /mdp flatpercentage " + ChatColor.GOLD + "<integer>");
					sender.sendMessage(ChatColor.LIGHT_PURPLE + "   /mdp flatamount " + ChatColor.GOLD + "<integer>");
					sender.sendMessage(
							ChatColor.LIGHT_PURPLE + "   /mdp vipflatpercentage " + ChatColor.GOLD + "<integer>");
					sender.sendMessage(
							ChatColor.LIGHT_PURPLE + "   /mdp vipflatamount " + ChatColor.GOLD + "<integer>");
					sender.sendMessage(
							ChatColor.LIGHT_PURPLE + "   /mdp minamountforpenalty " + ChatColor.GOLD + "<integer>");
					sender.sendMessage(ChatColor.LIGHT_PURPLE + "   /mdp flatamountbelowminamount " + ChatColor.GOLD
							+ "<integer>");
					sender.sendMessage(
							ChatColor.LIGHT_PURPLE + "   /mdp maxpercentagecap " + ChatColor.GOLD + "<integer>");
					sender.sendMessage(
							ChatColor.LIGHT_PURPLE + "   /mdp currencysymbol " + ChatColor.GOLD + "<symbol>");
				}

				else {
					System.out.println("MonetaryDeathPenalty commands:");
					System.out.println("   /mdp");
					System.out.println("   /mdp prefix <string>");
					System.out.println("   /mdp pvppay <integer>");
					System.out.println("   /mdp usepercentage <boolean>");
					System.out.println("   /mdp flatpercentage <integer>");
					System.out.println("   /mdp flatamount <integer>");
					System.out.println("   /mdp vipflatpercentage <integer>");
					System.out.println("   /mdp vipflatamount <integer>");
					System.out.println("   /mdp minamountforpenalty <integer>");
					System.out.println("   /mdp flatamountbelowminamount <integer>");
					System.out.println("   /mdp maxpercentagecap <integer>");
					System.out.println("   /mdp currencysymbol <symbol>");
				}

			}

			if (args.length == 1) {
				if (args[0].equalsIgnoreCase("version")) {

					// A player gets the version in chat and the method returns true. The console
					// gets it on stdout and control continues to the final `return false`.
					if (sender instanceof Player) {
						player.sendMessage(ChatColor.GOLD + "[MonetaryDeathPenalty] " + ChatColor.GREEN
								+ " Currently running version " + getDescription().getVersion());
						return true;
					}

					System.out.println(
							"[MonetaryDeathPenalty] Currently running version " + getDescription().getVersion());
				}

				else if (args[0].equalsIgnoreCase("reload")) {
					// Either the mdp.reload permission or op status is enough. reloadConfig
					// re-reads the file, and since every getter reads getConfig() on each call,
					// the new values apply at the next death.
					if (sender.hasPermission("mdp.reload") || sender.isOp()) {
						reloadConfig();
						sender.sendMessage(
								ChatColor.GOLD + "[MonetaryDeathPenalty] " + ChatColor.GREEN + " Configuration Reloaded!");
					} else {
						sender.sendMessage(ChatColor.RED + "Sorry, you don't have permission to do that.");
					}
					return true;
				}
				// Download updates from within in-game commands
				else if (args[0].equalsIgnoreCase("update")) {
					// For players the download needs op or mdp.admin, and a non-admin player gets
					// no reply. The console starts the download with no permission check.
					if (sender instanceof Player) {
						if (sender.isOp() || player.hasPermission("mdp.admin")) {
							new Updater(this, 59930, getFile(), Updater.UpdateType.NO_VERSION_CHECK, true);
							// The confirmation runs on the main-thread scheduler after a fixed
							// delay of 130 server ticks; the Updater object is not consulted
							// first.
							getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
								public void run() {
									player.sendMessage(ChatColor.GOLD + "MonetaryDeathPenalty" + ChatColor.GREEN
											+ " update has successfully completed. When the server restarts the new update will be applied.");
								}
							}, 130L);
						}
					} else {
						new Updater(this, 59930, getFile(), Updater.UpdateType.NO_VERSION_CHECK, true);
					}
				}

			}

			// Each "set" block below checks mdp.admin or op. On success it saves the config and
			// returns true. On denial it sends a message and falls through to the remaining
			// checks, ending at `return false`.
			if (args.length == 3) {
				if (args[0].equalsIgnoreCase("set") && args[1].equalsIgnoreCase("prefix")) {
					if (sender.hasPermission("mdp.admin") || sender.isOp()) {
						commandResult = args[2].toString();
						// "false" (any case) stores the boolean false. Any other value is stored
						// with a trailing space so it stays apart from the text that follows the
						// prefix.
						if (commandResult.toLowerCase().equals("false")) {
							getConfig().set("prefix", false);
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "Prefix "
									+ ChatColor.LIGHT_PURPLE + "disabled!");
							saveConfig();
						} else {
							getConfig().set("prefix", args[2] + " ");
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "Prefix changed to "
									+ commandResult);
							saveConfig();
						}
						return true;
					} else {
						sender.sendMessage(ChatColor.RED + "Sorry, you don't have permission to do that.");
					}
				}

				// Accepts only "true" or "false" in any case. Any other value sends an error and
				// still returns true without saving.
				if (args[0].equalsIgnoreCase("set") && args[1].equalsIgnoreCase("pvpcost")) {
					if (sender.hasPermission("mdp.admin") || sender.isOp()) {
						commandResult = args[2].toString();
						if (commandResult.toLowerCase().equals("false")) {
							getConfig().set("pvpCost", false);
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "pvpCost "
									+ ChatColor.LIGHT_PURPLE + "disabled!");
							saveConfig();
						} else if (commandResult.toLowerCase().equals("true")) {
							getConfig().set("pvpCost", true);
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "pvpCost changed to "
									+ ChatColor.LIGHT_PURPLE + args[2]);
							saveConfig();
						} else {
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "pvpPay needs to be "
									+ ChatColor.LIGHT_PURPLE + "True" + " or " + ChatColor.LIGHT_PURPLE + "False");
						}
						return true;
					} else {
						sender.sendMessage(ChatColor.RED + "Sorry, you don't have permission to do that.");
					}
				}

				if (args[0].equalsIgnoreCase("set") && args[1].equalsIgnoreCase("pvppay")) {
					if (sender.hasPermission("mdp.admin") || sender.isOp()) {

						commandResult = args[2].toString();

						// Parsed up front: 0 when the text is not all digits, otherwise the
						// integer value. Each numeric setter below repeats this pattern.
						final int convertInt = isNumeric(commandResult) ? Integer.parseInt(commandResult) : 0;

						// Only the exact text "0" stores the boolean false. "00" passes isNumeric
						// and takes the next branch, storing the integer 0.
						if (commandResult.toLowerCase().equals("0")) {
							getConfig().set("pvpPay", false);
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "pvpPay "
									+ ChatColor.LIGHT_PURPLE + "disabled!");
							saveConfig();
						} else if (isNumeric(commandResult)) {
							getConfig().set("pvpPay", convertInt);
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "pvpPay changed to "
									+ ChatColor.LIGHT_PURPLE + convertInt);
							saveConfig();
						} else {
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "pvpPay needs to be an "
									+ ChatColor.LIGHT_PURPLE + "integer!");
						}
						return true;
					} else {
						sender.sendMessage(ChatColor.RED + "Sorry, you don't have permission to do that.");
					}
				}

				// Stores a boolean under mobArena; nothing in this class reads that key.
				if (args[0].equalsIgnoreCase("set") && args[1].equalsIgnoreCase("mobarena")) {
					if (sender.hasPermission("mdp.admin") || sender.isOp()) {
						commandResult = args[2].toString();
						if (commandResult.toLowerCase().equals("false")) {
							getConfig().set("mobArena", false);
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "mobArena "
									+ ChatColor.LIGHT_PURPLE + "disabled!");
							saveConfig();
						} else if (commandResult.toLowerCase().equals("true")) {
							getConfig().set("mobArena", true);
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "mobArena changed to "
									+ ChatColor.LIGHT_PURPLE + args[2]);
							saveConfig();
						} else {
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "mobArena needs to be "
									+ ChatColor.LIGHT_PURPLE + "True" + " or " + ChatColor.LIGHT_PURPLE + "False");
						}
						return true;
					} else {
						sender.sendMessage(ChatColor.RED + "Sorry, you don't have permission to do that.");
					}
				}

				// This flag decides whether the death handler takes the percentage branch or the
				// flat-amount branch, for both normal and VIP players.
				if (args[0].equalsIgnoreCase("set") && args[1].equalsIgnoreCase("usepercentage")) {
					if (sender.hasPermission("mdp.admin") || sender.isOp()) {
						commandResult = args[2].toString();
						if (commandResult.toLowerCase().equals("false")) {
							getConfig().set("usePercentage", false);
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "usePercentage "
									+ ChatColor.LIGHT_PURPLE + "disabled!");
							saveConfig();
						} else if (commandResult.toLowerCase().equals("true")) {
							getConfig().set("usePercentage", true);
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "usePercentage changed to "
									+ ChatColor.LIGHT_PURPLE + args[2]);
							saveConfig();
						} else {
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "usePercentage needs to be "
									+ ChatColor.LIGHT_PURPLE + "True" + " or " + ChatColor.LIGHT_PURPLE + "False");
						}
						return true;
					} else {
						sender.sendMessage(ChatColor.RED + "Sorry, you don't have permission to do that.");
					}
				}

				// No range check: any all-digit value is stored as given, including values above
				// 100.
				if (args[0].equalsIgnoreCase("set") && args[1].equalsIgnoreCase("flatpercentage")) {
					if (sender.hasPermission("mdp.admin") || sender.isOp()) {

						commandResult = args[2].toString();

						final int convertInt = isNumeric(commandResult) ? Integer.parseInt(commandResult) : 0;

						if (isNumeric(commandResult)) {
							getConfig().set("flatPercentage", convertInt);
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "flatPercentage changed to "
									+ ChatColor.LIGHT_PURPLE + convertInt);
							saveConfig();
						} else {
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN
									+ "flatPercentage needs to be an " + ChatColor.LIGHT_PURPLE + "integer!");
						}
						return true;
					} else {
						sender.sendMessage(ChatColor.RED + "Sorry, you don't have permission to do that.");
					}
				}

				if (args[0].equalsIgnoreCase("set") && args[1].equalsIgnoreCase("flatamount")) {
					if (sender.hasPermission("mdp.admin") || sender.isOp()) {

						commandResult = args[2].toString();

						final int convertInt = isNumeric(commandResult) ? Integer.parseInt(commandResult) : 0;

						if (isNumeric(commandResult)) {
							getConfig().set("flatAmount", convertInt);
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "flatAmount changed to "
									+ ChatColor.LIGHT_PURPLE + convertInt);
							saveConfig();
						} else {
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN
									+ "flatAmount needs to be an " + ChatColor.LIGHT_PURPLE + "integer!");
						}

						return true;
					} else {
						sender.sendMessage(ChatColor.RED + "Sorry, you don't have permission to do that.");
					}
				}

				if (args[0].equalsIgnoreCase("set") && args[1].equalsIgnoreCase("vipflatpercentage")) {
					if (sender.hasPermission("mdp.admin") || sender.isOp()) {

						commandResult = args[2].toString();

						final int convertInt = isNumeric(commandResult) ? Integer.parseInt(commandResult) : 0;

						if (isNumeric(commandResult)) {
							getConfig().set("vipFlatPercentage", convertInt);
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN
									+ "vipFlatPercentage changed to " + ChatColor.LIGHT_PURPLE + convertInt);
							saveConfig();
						} else {
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN
									+ "vipFlatPercentage needs to be an " + ChatColor.LIGHT_PURPLE + "integer!");
						}

						return true;
					} else {
						sender.sendMessage(ChatColor.RED + "Sorry, you don't have permission to do that.");
					}
				}

				if (args[0].equalsIgnoreCase("set") && args[1].equalsIgnoreCase("vipflatamount")) {
					if (sender.hasPermission("mdp.admin") || sender.isOp()) {

						commandResult = args[2].toString();

						final int convertInt = isNumeric(commandResult) ? Integer.parseInt(commandResult) : 0;

						if (isNumeric(commandResult)) {
							getConfig().set("vipFlatAmount", convertInt);
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "vipFlatAmount changed to "
									+ ChatColor.LIGHT_PURPLE + convertInt);
							saveConfig();
						} else {
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN
									+ "vipFlatAmount needs to be an " + ChatColor.LIGHT_PURPLE + "integer!");
						}

						return true;
					} else {
						sender.sendMessage(ChatColor.RED + "Sorry, you don't have permission to do that.");
					}
				}

				// A player whose balance is at or below this value is charged
				// flatAmountBelowMinAmount instead of the normal or VIP rule.
				if (args[0].equalsIgnoreCase("set") && args[1].equalsIgnoreCase("minamountforpenalty")) {
					if (sender.hasPermission("mdp.admin") || sender.isOp()) {

						commandResult = args[2].toString();

						final int convertInt = isNumeric(commandResult) ? Integer.parseInt(commandResult) : 0;

						if (isNumeric(commandResult)) {
							getConfig().set("minAmountForPenalty", convertInt);
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN
									+ "minAmountForPenalty changed to " + ChatColor.LIGHT_PURPLE + convertInt);
							saveConfig();
						} else {
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN
									+ "minAmountForPenalty needs to be an " + ChatColor.LIGHT_PURPLE + "integer!");
						}

						return true;
					} else {
						sender.sendMessage(ChatColor.RED + "Sorry, you don't have permission to do that.");
					}
				}

				if (args[0].equalsIgnoreCase("set") && args[1].equalsIgnoreCase("flatamountbelowminamount")) {
					if (sender.hasPermission("mdp.admin") || sender.isOp()) {

						commandResult = args[2].toString();

						final int convertInt = isNumeric(commandResult) ? Integer.parseInt(commandResult) : 0;

						if (isNumeric(commandResult)) {
							getConfig().set("flatAmountBelowMinAmount", convertInt);
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN
									+ "flatAmountBelowMinAmount changed to " + ChatColor.LIGHT_PURPLE + convertInt);
							saveConfig();
						} else {
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN
									+ "flatAmountBelowMinAmount needs to be an " + ChatColor.LIGHT_PURPLE + "integer!");
						}

						return true;
					} else {
						sender.sendMessage(ChatColor.RED + "Sorry, you don't have permission to do that.");
					}
				}

				// Storing 0 here makes getMaxPercentageCapInt fall back to 1000000 when read.
				if (args[0].equalsIgnoreCase("set") && args[1].equalsIgnoreCase("maxpercentagecap")) {
					if (sender.hasPermission("mdp.admin") || sender.isOp()) {

						commandResult = args[2].toString();

						final int convertInt = isNumeric(commandResult) ? Integer.parseInt(commandResult) : 0;

						if (isNumeric(commandResult)) {
							getConfig().set("maxPercentageCap", convertInt);
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN
									+ "maxPercentageCap changed to " + ChatColor.LIGHT_PURPLE + convertInt);
							saveConfig();
						} else {
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN
									+ "maxPercentageCap needs to be an " + ChatColor.LIGHT_PURPLE + "integer!");
						}

						return true;
					} else {
						sender.sendMessage(ChatColor.RED + "Sorry, you don't have permission to do that.");
					}
				}

				// Stored raw. Colour codes are translated only when getCurrencySymbol reads it.
				if (args[0].equalsIgnoreCase("set") && args[1].equalsIgnoreCase("currencysymbol")) {
					if (sender.hasPermission("mdp.admin") || sender.isOp()) {
						commandResult = args[2].toString();
						if (commandResult.length() >= 1) {
							getConfig().set("currencySymbol", args[2]);
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "currencySymbol changed to "
									+ ChatColor.LIGHT_PURPLE + args[2]);
							saveConfig();
						} else {
							sender.sendMessage(ChatColor.GOLD + "[MDP] " + ChatColor.GREEN + "currencySymbol can not be "
									+ ChatColor.LIGHT_PURPLE + "!");
						}
						return true;
					} else {
						sender.sendMessage(ChatColor.RED + "Sorry, you don't have permission to do that.");
					}
				}

			}
		}

		return false;
	}

	// Checks for a newer release and tells online operators about it
	public void checkForUpdate(Player player) {
		boolean update;
		String name;
		if (getConfig().getBoolean("checkForUpdates")) {
			Updater updater = new Updater(plugin, 59930, plugin.getFile(), Updater.UpdateType.NO_DOWNLOAD, false);
			// Gets its result from the Updater's enum result; `name` is read whether or not an
			// update exists, but is used only inside the scheduled task.
			update = updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE;
			name = updater.getLatestName();
			if (update) {

				getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
					public void run() {

						// Compares versions as integers after removing the dots. Running "1.2.3"
						// gives 123; a latest name "MonetaryDeathPenalty v1.2.4" splits on " v" to
						// "1.2.4", giving 124, so the notice is sent. The name must contain " v"
						// followed by digits and dots.
						if (Integer.parseInt(getDescription().getVersion().replace(".", "")) < Integer.parseInt(name.split(" v")[1].replace(".", ""))) {

							for (Player player : Bukkit.getOnlinePlayers()) {
								if (player.isOp()) {
									player.sendMessage("");
									player.sendMessage(ChatColor.GREEN + "               <------- " + ChatColor.GOLD
											+ "Update Available" + ChatColor.GREEN + " ------->");
									player.sendMessage(ChatColor.GREEN + "An update is available for "
											+ ChatColor.GOLD + getDescription().getName() + ChatColor.GREEN
											+ ". You have " + ChatColor.GOLD + "MonetaryDeathPenalty v"
											+ getDescription().getVersion() + ChatColor.GREEN + " and "
											+ ChatColor.GOLD + name + ChatColor.GREEN
											+ " is available from" + ChatColor.GOLD
											+ " http://dev.bukkit.org/bukkit-plugins/monetarydeathpenalty/ "
											+ ChatColor.GREEN + ".");
									player.sendMessage(ChatColor.GREEN + "             Type " + ChatColor.BLUE
											+ "/mdp update " + ChatColor.GREEN + "to download the update.");
									player.sendMessage("");

								}
							}
						}
					}
				}, 80L);
			}
		}
	}

	/**
	 * Translates colour codes through Util_Colours and returns an empty string when the key is
	 * absent.
	 */
	public String getPrefix() {
		if (getConfig().getString("prefix") != null) {
			return (util_Colours.replaceTooltipColour(getConfig().getString("prefix")));
		}
		return "";
	}

	/**
	 * Supplies argument {1} of the custom messages. It returns an empty string when unset, so
	 * messages then show no symbol.
	 */
	public String getCurrencySymbol() {
		if (getConfig().getString("currencySymbol") != null) {
			return (util_Colours.replaceTooltipColour(getConfig().getString("currencySymbol")));
		}
		return "";
	}

	/**
	 * Re-reads the config on each call; only a stored true enables it.
	 */
	public boolean getPvPCostBoolean() {
		if (getConfig().getBoolean("pvpCost")) {
			return true;
		}
		return false;
	}

	/**
	 * Like the other integer getters, it maps zero or negative values to 0. The death handler
	 * treats 0 as no reward for the killer.
	 */
	public int getPvPPayInt() {
		if (getConfig().getInt("pvpPay") > 0) {
			return (getConfig().getInt("pvpPay"));
		}
		return 0;
	}

	public boolean getUsePercentageBoolean() {
		if (getConfig().getBoolean("usePercentage")) {
			return true;
		}
		return false;
	}

	/**
	 * Used only in the non-VIP percentage branch; 0 makes every percentage penalty 0.
	 */
	public int getFlatPercentageInt() {
		if (getConfig().getInt("flatPercentage") > 0) {
			return (getConfig().getInt("flatPercentage"));
		}
		return 0;
	}

	/**
	 * Used only in the VIP percentage branch when the dying player has mdp.vip.
	 */
	public int getVIPFlatPercentageInt() {
		if (getConfig().getInt("vipFlatPercentage") > 0) {
			return (getConfig().getInt("vipFlatPercentage"));
		}
		return 0;
	}

	public int getFlatAmountInt() {
		if (getConfig().getInt("flatAmount") > 0) {
			return (getConfig().getInt("flatAmount"));
		}
		return 0;
	}

	public int getVIPFlatAmountInt() {
		if (getConfig().getInt("vipFlatAmount") > 0) {
			return (getConfig().getInt("vipFlatAmount"));
		}
		return 0;
	}

	/**
	 * 0 when unset or non-positive, so a balance of exactly 0 or less still takes the
	 * below-minimum branch.
	 */
	public int getMinAmountForPenaltyInt() {
		if (getConfig().getInt("minAmountForPenalty") > 0) {
			return (getConfig().getInt("minAmountForPenalty"));
		}
		return 0;
	}

	public int getFlatAmountBelowMinAmountInt() {
		if (getConfig().getInt("flatAmountBelowMinAmount") > 0) {
			return (getConfig().getInt("flatAmountBelowMinAmount"));
		}
		return 0;
	}

	/**
	 * Unlike the other integer getters, a missing or non-positive value yields 1000000, which then
	 * serves as the cap on percentage penalties.
	 */
	public int getMaxPercentageCapInt() {
		if (getConfig().getInt("maxPercentageCap") > 0) {
			return (getConfig().getInt("maxPercentageCap"));
		}
		return 1000000;
	}

	/**
	 * Builds the victim's message with MessageFormat: {0} coloured block coordinates, {1} currency
	 * symbol, {2} a literal "%s", {3} the victim's name and {4} pvpPay. {2} survives as "%s", so
	 * callers fill in the amount with String.format. For example, "Lost {1}{2}" becomes "Lost $%s"
	 * and then "Lost $12.50". MessageFormat treats single quotes as escapes, so an apostrophe in
	 * the config text must be doubled.
	 */
	public String getMessage(Player player) {
		if (getConfig().getString("customMessage") != null) {
			Object[] customArgs = new Object[] {
					ChatColor.RED + "X: " + ChatColor.WHITE + player.getLocation().getBlockX() + ChatColor.BLUE
							+ " Z: " + ChatColor.WHITE + player.getLocation().getBlockZ() + ChatColor.GREEN + " Y: "
							+ ChatColor.WHITE + player.getLocation().getBlockY(),
					getCurrencySymbol(), "%s", player.getName(), getPvPPayInt() };
			// MessageFormat renders the integer {4} with locale grouping, so 1000 appears as
			// "1,000" in many locales.
			return MessageFormat.format(
					util_Colours.replaceTooltipColour(getConfig().getString("customMessage")),
					customArgs);
		}
		return "";
	}

	/**
	 * Uses the same argument layout as getMessage, but formats customMessageForKiller. Because it
	 * is passed the victim, {0} and {3} describe the victim, not the killer.
	 */
	public String getKillerMessage(Player player) {
		if (getConfig().getString("customMessageForKiller") != null) {
			Object[] customArgs = new Object[] {
					ChatColor.RED + "X: " + ChatColor.WHITE + player.getLocation().getBlockX() + ChatColor.BLUE
							+ " Z: " + ChatColor.WHITE + player.getLocation().getBlockZ() + ChatColor.GREEN + " Y: "
							+ ChatColor.WHITE + player.getLocation().getBlockY(),
					getCurrencySymbol(), "%s", player.getName(), getPvPPayInt() };
			return MessageFormat.format(
					util_Colours.replaceTooltipColour(getConfig().getString("customMessageForKiller")),
					customArgs);
		}
		return "";
	}

	/**
	 * Non-static inner class, so it reads config through the enclosing plugin's getters; onEnable
	 * registers one instance.
	 */
	public class MonetaryDeathPenaltyListener implements Listener {

		@EventHandler
		public void onPlayerJoin(PlayerJoinEvent event) {
			// Every join starts an update check, which can notify all online operators, not just
			// the one who joined.
			checkForUpdate(event.getPlayer());
		}

		@EventHandler
		public void onPlayerDeath(PlayerDeathEvent event) {

			final Player player = event.getEntity();

			// Null when the death was not caused by a player; it is only dereferenced inside the
			// `getKiller() instanceof Player` checks below.
			final Player playerKiller = player.getKiller();

			// Exemptions are checked in order: the mdp.ignore permission, a world listed under
			// "worlds", then a WorldGuard region test. Any match returns before money is touched.
			if (player.hasPermission("mdp.ignore")) {
				return;
			} else if (getConfig().getStringList("worlds").contains(player.getWorld().getName())) {
				return;
			}

			// The null check short-circuits, so the region helper is used only when WorldGuard is
			// loaded; getWorldGuard also rebuilds that helper on each call.
			if (MonetaryDeathPenalty.plugin.getWorldGuard() != null
					&& MonetaryDeathPenalty.plugin.util_WorldGuard.playerInRegion(player)) {
				return;
			}

			// Balance read once before any withdrawal. It drives the minimum check and, after
			// withdrawing, `getBalance - r.balance` gives the amount actually removed.
			double getBalance = MonetaryDeathPenalty.econ.getBalance(player.getName());

			// With minAmountForPenalty 100, a balance of 100 or less takes this branch. This
			// branch never pays a killer.
			if (getBalance <= getMinAmountForPenaltyInt()) {

				EconomyResponse r = MonetaryDeathPenalty.econ.withdrawPlayer(player.getName(),
						getFlatAmountBelowMinAmountInt());
				if (r.transactionSuccess()) {
					player.sendMessage(String.format(getMessage(player), MonetaryDeathPenalty.econ
							.format(getBalance - r.balance).replace("$", "").replace("£", "")));
				} else {
					player.sendMessage(String.format("An error occured: %s", r.errorMessage));
				}

			} else if (!player.hasPermission("mdp.vip")) {

				if (getUsePercentageBoolean()) {

					// Integer arithmetic: the balance is truncated before multiplying, then
					// divided by 100. With 10% and balance 1234.56, 10 * 1234 / 100 = 123.
					int currentBalanceToBeDeducted = getFlatPercentageInt()
							* Double.valueOf(getBalance).intValue() / 100;

					// Withdraws the cap instead of the computed amount when the amount exceeds it:
					// at 10% of 50000 with cap 1000, 5000 > 1000, so 1000 is taken.
					if (currentBalanceToBeDeducted > getMaxPercentageCapInt()) {

						EconomyResponse r = MonetaryDeathPenalty.econ.withdrawPlayer(player.getName(),
								getMaxPercentageCapInt());
						if (r.transactionSuccess()) {

							// instanceof is false for a null killer, so deaths from mobs or the
							// environment send only the victim's message.
							if (player.getKiller() instanceof Player) {

								if (getPvPPayInt() > 0) {

									// Killer's balance taken before the deposit, so
									// `killerPayment.balance - killerBalance` gives the amount
									// credited.
									double killerBalance = MonetaryDeathPenalty.econ
											.getBalance(playerKiller.getName());

									// Here the cap is passed as a raw int into the "%s" slot, with
									// no econ.format call.
									player.sendMessage(
											String.format(getMessage(player), getMaxPercentageCapInt()));

									// The killer is paid the fixed pvpPay amount, whatever amount
									// was taken from the victim.
									EconomyResponse killerPayment = MonetaryDeathPenalty.econ
											.depositPlayer(player.getKiller().getName(), getPvPPayInt());
									if (killerPayment.transactionSuccess()) {
										playerKiller.sendMessage(
												String.format(getKillerMessage(player), MonetaryDeathPenalty.econ
														.format(killerPayment.balance - killerBalance)));
									}

								} else {
									player.sendMessage(
											String.format(getMessage(player),
													MonetaryDeathPenalty.econ.format(getMaxPercentageCapInt())
															.replace("$", "").replace("£", "")));
								}

							} else {

								player.sendMessage(
										String.format(getMessage(player),
												MonetaryDeathPenalty.econ.format(getMaxPercentageCapInt())
														.replace("$", "").replace("£", "")));

							}
						} else {
							// A failed withdrawal sends only the economy's error text; the victim
							// message and any killer payment are skipped.
							player.sendMessage(String.format("An error occured: %s", r.errorMessage));
						}
					} else {
						// The amount computed at or under the cap is withdrawn; a 0 percentage
						// makes this a zero withdrawal.
						EconomyResponse r = MonetaryDeathPenalty.econ.withdrawPlayer(player.getName(),
								currentBalanceToBeDeducted);
						if (r.transactionSuccess()) {

							if (player.getKiller() instanceof Player) {

								if (getPvPPayInt() > 0) {

									double killerBalance = MonetaryDeathPenalty.econ
											.getBalance(playerKiller.getName());

									// The raw double difference is passed without econ.format, so
									// it prints as Java's default double text, e.g. "123.0".
									player.sendMessage(String.format(getMessage(player),
											getBalance - r.balance));

									EconomyResponse killerPayment = MonetaryDeathPenalty.econ
											.depositPlayer(player.getKiller().getName(), getPvPPayInt());
									if (killerPayment.transactionSuccess()) {
										playerKiller.sendMessage(
												String.format(getKillerMessage(player), MonetaryDeathPenalty.econ
														.format(killerPayment.balance - killerBalance)
														.replace("$", "").replace("£", "")));
									}

								} else {
									player.sendMessage(
											String.format(getMessage(player),
													MonetaryDeathPenalty.econ.format(getBalance - r.balance)
															.replace("$", "").replace("£", "")));
								}

							} else {

								player.sendMessage(String.format(getMessage(player),
										MonetaryDeathPenalty.econ.format(getBalance - r.balance)
												.replace("$", "").replace("£", "")));
							}
						} else {
							player.sendMessage(String.format("An error occured: %s", r.errorMessage));
						}
					}

				} else {
					// Flat mode withdraws flatAmount whatever the balance, once the balance is
					// above the minimum.
					EconomyResponse r = MonetaryDeathPenalty.econ.withdrawPlayer(player.getName(),
							getFlatAmountInt());
					if (r.transactionSuccess()) {
						if (player.getKiller() instanceof Player) {
							if (getPvPPayInt() > 0) {
								double killerBalance = MonetaryDeathPenalty.econ.getBalance(playerKiller.getName());
								// In this killer path the victim's amount goes through econ.format
								// without the "$"/"£" stripping used elsewhere.
								player.sendMessage(
										String.format(getMessage(player), MonetaryDeathPenalty.econ
												.format(getBalance - r.balance)));
								EconomyResponse killerPayment = MonetaryDeathPenalty.econ.depositPlayer(
										player.getKiller().getName(), getPvPPayInt());
								if (killerPayment.transactionSuccess()) {
									playerKiller.sendMessage(
											String.format(getKillerMessage(player), MonetaryDeathPenalty.econ
													.format(killerPayment.balance - killerBalance)
													.replace("$", "").replace("£", "")));
								}

							} else {
								player.sendMessage(
										String.format(getMessage(player),
												MonetaryDeathPenalty.econ.format(getBalance - r.balance)
														.replace("$", "").replace("£", "")));
							}

						} else {
							player.sendMessage(
									String.format(getMessage(player), MonetaryDeathPenalty.econ
											.format(getBalance - r.balance).replace("$", "").replace("£", "")));
						}

					} else {
						player.sendMessage(String.format("An error occured: %s", r.errorMessage));
					}
				}
			} else {
				// Same structure as the non-VIP branch but with vipFlatPercentage and
				// vipFlatAmount; the cap and the killer reward are shared.
				if (getUsePercentageBoolean()) {

					// Reads the balance again from the economy instead of reusing `getBalance`;
					// both are taken before any withdrawal in this handler.
					int currentBalanceToBeDeducted = getVIPFlatPercentageInt()
							* Double.valueOf(MonetaryDeathPenalty.econ.getBalance(player.getName())).intValue()
							/ 100;

					if (currentBalanceToBeDeducted > getMaxPercentageCapInt()) {

						EconomyResponse r = MonetaryDeathPenalty.econ.withdrawPlayer(player.getName(),
								getMaxPercentageCapInt());
						if (r.transactionSuccess()) {

							if (player.getKiller() instanceof Player) {

								if (getPvPPayInt() > 0) {

									double killerBalance = MonetaryDeathPenalty.econ
											.getBalance(playerKiller.getName());

									// As in the non-VIP capped path, the raw cap value fills the
									// "%s" slot.
									player.sendMessage(
											String.format(getMessage(player), getMaxPercentageCapInt()));

									EconomyResponse killerPayment = MonetaryDeathPenalty.econ
											.depositPlayer(player.getKiller().getName(), getPvPPayInt());
									if (killerPayment.transactionSuccess()) {
										playerKiller.sendMessage(
												String.format(getKillerMessage(player), MonetaryDeathPenalty.econ
														.format(killerPayment.balance - killerBalance)
														.replace("$", "").replace("£", "")));
									}

								} else {
									player.sendMessage(
											String.format(getMessage(player),
													MonetaryDeathPenalty.econ.format(getMaxPercentageCapInt())
															.replace("$", "").replace("£", "")));
								}

							} else {

								player.sendMessage(
										String.format(getMessage(player),
												MonetaryDeathPenalty.econ.format(getMaxPercentageCapInt())
														.replace("$", "").replace("£", "")));

							}
						} else {
							player.sendMessage(String.format("An error occured: %s", r.errorMessage));
						}
					} else {
						EconomyResponse r = MonetaryDeathPenalty.econ.withdrawPlayer(player.getName(),
								currentBalanceToBeDeducted);
						if (r.transactionSuccess()) {

							if (player.getKiller() instanceof Player) {

								if (getPvPPayInt() > 0) {

									double killerBalance = MonetaryDeathPenalty.econ
											.getBalance(playerKiller.getName());

									// The amount shown is the withdrawal as reported by the
									// economy, formatted without stripping currency symbols.
									player.sendMessage(String.format(getMessage(player),
											MonetaryDeathPenalty.econ.format(getBalance - r.balance)));

									EconomyResponse killerPayment = MonetaryDeathPenalty.econ
											.depositPlayer(player.getKiller().getName(), getPvPPayInt());
									if (killerPayment.transactionSuccess()) {
										playerKiller.sendMessage(
												String.format(getKillerMessage(player), MonetaryDeathPenalty.econ
														.format(killerPayment.balance - killerBalance)
														.replace("$", "").replace("£", "")));
									}

								} else {
									player.sendMessage(
											String.format(getMessage(player),
													MonetaryDeathPenalty.econ.format(getBalance - r.balance)
															.replace("$", "").replace("£", "")));
								}

							} else {

								player.sendMessage(String.format(getMessage(player),
										MonetaryDeathPenalty.econ.format(getBalance - r.balance)
												.replace("$", "").replace("£", "")));
							}
						} else {
							player.sendMessage(String.format("An error occured: %s", r.errorMessage));
						}
					}

				} else {
					// VIP flat mode withdraws vipFlatAmount, which is 0 when that key is unset or
					// non-positive.
					EconomyResponse r = MonetaryDeathPenalty.econ.withdrawPlayer(player.getName(),
							getVIPFlatAmountInt());
					if (r.transactionSuccess()) {
						if (player.getKiller() instanceof Player) {
							if (getPvPPayInt() > 0) {
								double killerBalance = MonetaryDeathPenalty.econ.getBalance(playerKiller.getName());
								player.sendMessage(
										String.format(getMessage(player), MonetaryDeathPenalty.econ
												.format(getBalance - r.balance).replace("$", "").replace("£", "")));
								EconomyResponse killerPayment = MonetaryDeathPenalty.econ.depositPlayer(
										player.getKiller().getName(), getPvPPayInt());
								if (killerPayment.transactionSuccess()) {
									playerKiller.sendMessage(
											String.format(getKillerMessage(player),
													MonetaryDeathPenalty.econ
															.format(killerPayment.balance - killerBalance)
															.replace("$", "").replace("£", "")));
								}

							} else {
								player.sendMessage(
										String.format(getMessage(player), MonetaryDeathPenalty.econ
												.format(getBalance - r.balance).replace("$", "").replace("£", "")));
							}

						} else {
							player.sendMessage(
									String.format(getMessage(player), MonetaryDeathPenalty.econ
											.format(getBalance - r.balance).replace("$", "").replace("£", "")));
						}

					} else {
						// The error path for a failed VIP flat withdrawal; as in every branch, no
						// killer payment follows a failed withdrawal.
						player.sendMessage(String.format("An error occured: %s", r.errorMessage));
					}
				}
			}

		}
	}
}
