/*
 * The stand-in host: a Bukkit server with Vault, an in-memory economy and, once a region is
 * made, WorldGuard. Started as "java -jar standin-server.jar <plugin jar> [--no-vault]", it loads
 * and enables the plugin, then reads host actions from standard input, one a line:
 *   join <player> | op <player> | perm <player> <permission> | money <player> [amount]
 *   at <player> <world> <x> <y> <z> | region <id> <world> <x1> <z1> <x2> <z2> [<flag>=deny ...]
 *   die <player> [killer] | as <player> <command> | tick <n> | stop
 * Any other line is a command typed on the console. The end of input stops the server too.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.DefaultFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public class StandInServer {
	private static final Logger log = Logger.getLogger("Minecraft");
	private final Server server;
	private final MemoryEconomy economy = new MemoryEconomy();
	private final CommandSender console;
	private JavaPlugin plugin;
	private WorldGuardPlugin worldGuard;

	public StandInServer(File root, PrintStream out) {
		server = new Server(new File(root, "plugins"), out);
		Bukkit.setServer(server);
		log.setUseParentHandlers(false);
		for (Handler handler : log.getHandlers()) {
			log.removeHandler(handler);
		}
		log.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				out.println("[" + record.getLevel() + "] " + record.getMessage());
				if (record.getThrown() != null) {
					record.getThrown().printStackTrace(out);
				}
			}

			@Override
			public void flush() {
				out.flush();
			}

			@Override
			public void close() {
			}
		});
		console = new CommandSender() {
			@Override
			public void sendMessage(String message) {
				out.println(message);
			}

			@Override
			public boolean isOp() {
				return true;
			}

			@Override
			public boolean hasPermission(String permission) {
				return true;
			}
		};
	}

	public static void main(String[] args) throws IOException {
		if (args.length == 0) {
			System.err.println("usage: java -jar standin-server.jar <plugin jar> [--no-vault]");
			System.exit(2);
		}
		StandInServer host = new StandInServer(new File("."), System.out);
		host.load(new File(args[0]), !Arrays.asList(args).contains("--no-vault"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && host.run(line)) {
		}
		host.run("stop");
	}

	/** Loads the plugin from a jar (or a folder of classes), with Vault and its economy or without. */
	public void load(File pluginFile, boolean withVault) throws IOException {
		if (withVault) {
			JavaPlugin vault = new JavaPlugin();
			// Vault is only added, never enabled, so isPluginEnabled gives false for it, where a
			// Bukkit server that loaded Vault would have enabled it.
			vault.init(server, new PluginDescriptionFile(Map.of("name", "Vault")), null);
			server.getPluginManager().addPlugin(vault);
			server.getServicesManager().register(Economy.class, economy);
		}
		URLClassLoader loader = new URLClassLoader(new URL[] { pluginFile.toURI().toURL() },
				StandInServer.class.getClassLoader());
		URL pluginYml = loader.findResource("plugin.yml");
		if (pluginYml == null) {
			throw new IOException(pluginFile + " holds no plugin.yml");
		}
		PluginDescriptionFile description;
		try (InputStream in = pluginYml.openStream()) {
			description = new PluginDescriptionFile(new Yaml().load(in));
		}
		try {
			plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IOException("Cannot load " + description.getMain(), e);
		}
		plugin.init(server, description, pluginFile);
		server.getPluginManager().addPlugin(plugin);
		log.info("Enabling " + description.getName() + " v" + description.getVersion());
		server.getPluginManager().enablePlugin(plugin);
	}

	/** Carries out one line of input; false once the server has stopped. */
	public boolean run(String line) {
		String[] words = line.trim().split("\\s+");
		try {
			switch (words[0]) {
			case "":
				break;
			case "stop":
				server.getPluginManager().disablePlugin(plugin);
				return false;
			case "join":
				server.getPluginManager().callEvent(new PlayerJoinEvent(server.getPlayer(words[1])));
				break;
			case "op":
				server.getPlayer(words[1]).setOp(true);
				break;
			case "perm":
				server.getPlayer(words[1]).addPermission(words[2]);
				break;
			case "money":
				if (words.length > 2) {
					economy.setBalance(words[1], Double.parseDouble(words[2]));
				} else {
					console.sendMessage(words[1] + ": " + economy.format(economy.getBalance(words[1])));
				}
				break;
			case "at":
				server.getPlayer(words[1]).teleport(new Location(server.getWorld(words[2]),
						Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5])));
				break;
			case "region":
				addRegion(words);
				break;
			case "die":
				Player victim = server.getPlayer(words[1]);
				victim.setKiller(words.length > 2 ? server.getPlayer(words[2]) : null);
				server.getPluginManager().callEvent(new PlayerDeathEvent(victim));
				break;
			case "as":
				command(server.getPlayer(words[1]), Arrays.copyOfRange(words, 2, words.length));
				break;
			case "tick":
				server.getScheduler().tick(Long.parseLong(words[1]));
				break;
			default:
				command(console, words);
			}
		} catch (RuntimeException e) {
			log.log(Level.SEVERE, "Could not carry out \"" + line + "\"", e);
		}
		return true;
	}

	private void addRegion(String[] words) {
		if (worldGuard == null) {
			worldGuard = new WorldGuardPlugin();
			worldGuard.init(server, new PluginDescriptionFile(Map.of("name", "WorldGuard")), null);
			// WorldGuard is likewise added but never enabled.
			server.getPluginManager().addPlugin(worldGuard);
		}
		ProtectedRegion region = new ProtectedRegion(words[1], Integer.parseInt(words[3]), Integer.parseInt(words[4]),
				Integer.parseInt(words[5]), Integer.parseInt(words[6]));
		for (int i = 7; i < words.length; i++) {
			String[] flag = words[i].split("=");
			if (flag[1].equalsIgnoreCase("deny")) {
				region.deny(DefaultFlag.valueOf(flag[0].toUpperCase()));
			}
		}
		worldGuard.getRegionManager(server.getWorld(words[2])).addRegion(region);
	}

	/** As Bukkit does, a command that its plugin answers false to gets the usage from plugin.yml. */
	private void command(CommandSender sender, String[] words) {
		String label = words[0].replaceFirst("^/", "");
		// Only the name declared under commands is looked up; Bukkit also accepts the aliases
		// given for a command in plugin.yml.
		Map<String, Object> declared = plugin.getDescription().getCommands().get(label.toLowerCase());
		if (declared == null || !server.getPluginManager().isPluginEnabled(plugin)) {
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
			return;
		}
		// Bukkit tests the permission set for a command in plugin.yml before calling onCommand; no
		// permission is tested here.
		if (!plugin.onCommand(sender, new Command(label.toLowerCase()), label,
				Arrays.copyOfRange(words, 1, words.length))) {
			// A command declared without usage prints "null" here, where Bukkit's default usage is
			// "/" followed by the command name.
			sender.sendMessage(String.valueOf(declared.get("usage")).replace("<command>", label));
		}
	}
}
