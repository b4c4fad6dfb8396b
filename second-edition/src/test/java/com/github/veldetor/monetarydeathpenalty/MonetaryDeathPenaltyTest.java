/*
 * Runs the second edition inside a StandInServer and checks it through console lines, config.yml
 * and two further paths: a local HTTP release service that the Updater finds through the
 * updater.host system property, and direct calls to Util_WorldGuard on regions made by console
 * lines. start must come first; it points System.out at the output buffer because the plugin's
 * console answers go there, and run returns only what its lines print. restore undoes the
 * System.out change, the property and the service after every test.
 */
package com.github.veldetor.monetarydeathpenalty;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

/** The second edition, loaded by the stand-in server as it loads it when started. */
class MonetaryDeathPenaltyTest {
	@TempDir
	File root;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	/**
	 * Taken when the test instance is built, before start replaces System.out, so restore can put
	 * the real stream back.
	 */
	private final PrintStream systemOut = System.out;
	private StandInServer host;
	/**
	 * Made by the first releases call in a test and reused by later ones; its handler reads
	 * releaseList on each request, so calling releases again swaps the answer without a new
	 * server.
	 */
	private HttpServer releaseService;
	private String releaseList;

	@AfterEach
	void restore() {
		System.setOut(systemOut);
		System.clearProperty("updater.host");
		// Null when the test never called releases; stop(0) shuts it down without waiting.
		if (releaseService != null) {
			releaseService.stop(0);
		}
	}

	private Path config() {
		return root.toPath().resolve("plugins/MonetaryDeathPenalty/config.yml");
	}

	/** Starts the server; the settings given are in config.yml beforehand. */
	private void start(boolean withVault, String settings) throws IOException {
		Files.createDirectories(config().getParent());
		Files.writeString(config(), settings);
		// The console's answers are printed to System.out.
		System.setOut(new PrintStream(output, true, UTF_8));
		// The host is built after the redirect so its own prints and the plugin's land in the same
		// buffer.
		host = new StandInServer(root, System.out);
		host.load(new File("target/classes"), withVault);
	}

	private String run(String... lines) {
		output.reset();
		for (String line : lines) {
			host.run(line);
		}
		return output.toString(UTF_8);
	}

	@Test
	void enablesWithVault() throws IOException {
		start(true, "");
		assertTrue(Files.readString(config()).contains("flatAmount: 50"));
		assertTrue(run("money steve 500", "die steve", "money steve").contains("steve: $450.00"));
		assertTrue(run("stop").contains("Disabled Version"));
	}

	@Test
	void disablesItselfWithoutVault() throws IOException {
		start(false, "");
		String log = output.toString(UTF_8);
		assertTrue(log.contains("Disabled due to no Vault dependency found!"));
		assertTrue(log.contains("Disabled Version"));
		assertEquals("", Files.readString(config()));
		assertFalse(run("as steve mdp").contains("version"));
	}

	@Test
	void mdpListsTheCommandsAndVersionToAPlayerAndTheConsole() throws IOException {
		start(true, "");
		String player = run("as steve mdp");
		assertTrue(player.contains("[steve] \u00A76MonetaryDeathPenalty \u00A7dcommands:"));
		assertTrue(player.contains("[steve] \u00A7d   /mdp flatamount \u00A76<integer>"));
		assertTrue(run("mdp").contains("MonetaryDeathPenalty commands:\n   /mdp\n   /mdp prefix <string>"));
		assertTrue(run("as steve mdp version").contains("[steve] \u00A76[MonetaryDeathPenalty] \u00A7a Currently running version 1.5"));
		assertTrue(run("mdp version").contains("[MonetaryDeathPenalty] Currently running version 1.5"));
	}

	@Test
	void reloadRereadsTheConfigOnlyWithPermission() throws IOException {
		start(true, "");
		Files.writeString(config(), Files.readString(config()).replace("flatAmount: 50", "flatAmount: 20"));
		assertTrue(run("as bob mdp reload").contains("[bob] \u00A7cSorry, you don't have permission to do that."));
		assertTrue(run("perm carol mdp.reload", "as carol mdp reload").contains("Configuration Reloaded!"));
		// This time the reload comes before the death, so steve loses the new 20: 500 to 480; the
		// console may reload without any permission.
		assertTrue(run("money steve 500", "die steve", "money steve").contains("steve: $480.00"));
		assertTrue(run("mdp reload").contains("Configuration Reloaded!"));
	}

	@Test
	void setStoresEveryKeyInConfigYml() throws IOException {
		start(true, "");
		// Lowercase keys are stored under the camelCase names read below; maxpercentagecap is sent
		// from the console, the rest by admin holding mdp.admin.
		run("perm admin mdp.admin", "as admin mdp set prefix Hi", "as admin mdp set pvpcost false",
				"as admin mdp set mobarena true", "as admin mdp set usepercentage true", "as admin mdp set pvppay 0",
				"as admin mdp set flatpercentage 20", "as admin mdp set flatamount 70",
				"as admin mdp set vipflatpercentage 7", "as admin mdp set vipflatamount 30",
				"as admin mdp set minamountforpenalty 5", "as admin mdp set flatamountbelowminamount 2",
				"mdp set maxpercentagecap 500", "as admin mdp set currencysymbol &a\u20AC");
		Map<String, Object> saved = new Yaml().load(Files.readString(config()));
		// The prefix is stored with a space added after it, and a pvppay of 0 is stored as false.
		assertEquals("Hi ", saved.get("prefix"));
		assertEquals(false, saved.get("pvpCost"));
		assertEquals(true, saved.get("mobArena"));
		assertEquals(true, saved.get("usePercentage"));
		assertEquals(false, saved.get("pvpPay"));
		assertEquals(20, saved.get("flatPercentage"));
		assertEquals(70, saved.get("flatAmount"));
		assertEquals(7, saved.get("vipFlatPercentage"));
		assertEquals(30, saved.get("vipFlatAmount"));
		assertEquals(5, saved.get("minAmountForPenalty"));
		assertEquals(2, saved.get("flatAmountBelowMinAmount"));
		assertEquals(500, saved.get("maxPercentageCap"));
		assertEquals("&a\u20AC", saved.get("currencySymbol"));
		// With usepercentage on and flatpercentage 20, a balance of 1000 loses 200, which is under
		// the cap of 500.
		assertTrue(run("money steve 1000", "die steve", "money steve").contains("steve: $800.00"));
	}

	@Test
	void setRefusesWrongValuesAndSendersWithoutPermission() throws IOException {
		start(true, "");
		run("op admin");
		// Each refusal leaves the setting unchanged, as the flat $50 loss at the end shows; -5 is
		// refused just like a non-number.
		assertTrue(run("as admin mdp set flatamount abc").contains("flatAmount needs to be an \u00A7dinteger!"));
		assertTrue(run("as admin mdp set pvppay -5").contains("pvpPay needs to be an \u00A7dinteger!"));
		assertTrue(run("as admin mdp set usepercentage maybe").contains("usePercentage needs to be \u00A7dTrue or \u00A7dFalse"));
		assertTrue(run("as bob mdp set flatamount 70").contains("[bob] \u00A7cSorry, you don't have permission to do that."));
		assertTrue(run("money steve 500", "die steve", "money steve").contains("steve: $450.00"));
	}

	/** A release service on this machine that lists, for the plugin's project id only, a latest file named name. */
	private Path releases(String name) throws IOException {
		// The Updater copies the latest entry's downloadUrl, here this file: URI, into the update
		// folder; the last entry counts as the latest, so the v1.0 entry before it is never used.
		Path download = root.toPath().resolve("new.jar");
		Files.writeString(download, "new jar");
		releaseList = "[{\"name\": \"MonetaryDeathPenalty v1.0\"}, {\"name\": \"" + name + "\", \"downloadUrl\": \""
				+ download.toUri() + "\"}]";
		if (releaseService == null) {
			releaseService = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			releaseService.createContext("/servermods/files", exchange -> {
				// Only a query for exactly this project id gets the list; any other id gets an
				// empty array.
				byte[] body = ("projectIds=59930".equals(exchange.getRequestURI().getQuery()) ? releaseList : "[]")
						.getBytes(UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			releaseService.start();
			System.setProperty("updater.host", "http://localhost:" + releaseService.getAddress().getPort());
		}
		// The Updater names the download after the plugin's file, here the target/classes folder,
		// so it lands as update/classes.
		return root.toPath().resolve("plugins/update/classes");
	}

	@Test
	void updateDownloadsTheLatestFileAndTellsThePlayerLater() throws IOException {
		start(true, "");
		Path downloaded = releases("MonetaryDeathPenalty v1.6");
		run("op admin", "as admin mdp update");
		assertEquals("new jar", Files.readString(downloaded));
		// The notice comes 130 ticks after the command: 129 are not enough, and the next tick
		// brings it.
		assertFalse(run("tick 129").contains("update has successfully completed"));
		assertTrue(run("tick 1").contains("[admin] \u00A76MonetaryDeathPenalty\u00A7a update has successfully completed."));
		Files.delete(downloaded);
		// After the file is deleted, an update from the console downloads it again, but no notice
		// follows even 200 ticks later.
		assertFalse(run("mdp update", "tick 200").contains("update has successfully completed"));
		assertTrue(Files.exists(downloaded));
	}

	@Test
	void joinTellsOpsOfANewerRelease() throws IOException {
		start(true, "checkForUpdates: true\n");
		releases("MonetaryDeathPenalty v1.6");
		// bob's join starts the check; the notice waits 80 ticks and goes only to the op admin,
		// not to bob.
		String notices = run("op admin", "join bob", "tick 79");
		assertFalse(notices.contains("Update Available"));
		notices = run("tick 1");
		assertTrue(notices.contains("[admin] \u00A7a               <------- \u00A76Update Available"));
		assertFalse(notices.contains("[bob]"));
		// A latest release of v1.5 is not newer than the running version, so carol's join brings
		// no notice.
		releases("MonetaryDeathPenalty v1.5");
		assertFalse(run("join carol", "tick 100").contains("Update Available"));
	}

	@Test
	void percentageTakesTheWholeNumberShareUpToTheCap() throws IOException {
		start(true, "usePercentage: true\n");
		// Only a whole number of dollars is taken: 1234.56 loses 123 and keeps its cents, while
		// 20000 loses only the $1000 cap.
		assertTrue(run("money steve 1234.56", "die steve", "money steve").contains("steve: $1111.56"));
		String capped = run("money alex 20000", "die alex", "money alex");
		assertTrue(capped.contains("lost $1000.00"));
		assertTrue(capped.contains("alex: $19000.00"));
	}

	@Test
	void aBalanceAtTheMinimumPaysTheSmallerAmount() throws IOException {
		start(true, "minAmountForPenalty: 100\nflatAmountBelowMinAmount: 5\n");
		// A balance equal to minAmountForPenalty counts as below it: 100 pays the smaller 5 and
		// ends at 95, while 101 pays the flat 50 and ends at 51.
		assertTrue(run("money steve 100", "money alex 101", "die steve", "die alex", "money steve", "money alex")
				.contains("steve: $95.00\nalex: $51.00"));
	}

	@Test
	void vipsPayTheVipRatesAndIgnoredPlayersNothing() throws IOException {
		start(true, "");
		run("perm vip mdp.vip", "money vip 1000", "perm bob mdp.ignore", "money bob 1000");
		assertFalse(run("die bob", "money bob").contains("lost"));
		// The vip pays 25 instead of 50 (1000 to 975); once percentages are on, 975 loses 48 and
		// ends at 927.
		assertTrue(run("die vip", "money bob", "money vip").contains("bob: $1000.00\nvip: $975.00"));
		run("op admin", "as admin mdp set usepercentage true", "die vip");
		assertTrue(run("money vip").contains("vip: $927.00"));
	}

	@Test
	void deathsInListedWorldsAndRegionsCostNothing() throws IOException {
		start(true, "worlds: [arena, safezone]\n");
		// steve dies in the listed world arena; alex dies in world at 5,5, inside the region whose
		// id, safezone, is listed; bob, at 25,25 in region other, still pays 50.
		run("money steve 500", "money alex 500", "money bob 500", "at steve arena 0 64 0", "die steve",
				"region safezone world 0 0 10 10", "region other world 20 20 30 30", "at alex world 5 64 5",
				"die alex", "at bob world 25 64 25", "die bob");
		assertTrue(run("money steve", "money alex", "money bob").contains("steve: $500.00\nalex: $500.00\nbob: $450.00"));
	}

	@Test
	void refusedWithdrawalReportsTheError() throws IOException {
		start(true, "");
		// $20 can't cover the flat $50, so the economy's refusal is shown to steve.
		assertTrue(run("money steve 20", "die steve").contains("[steve] An error occured: Insufficient funds"));
	}

	@Test
	void messageFillsInTheDeathAndTheKillerIsPaid() throws IOException {
		start(true, "pvpPay: 30\ncustomMessage: '&l{3}&r died at {0}, lost {1}{2} ({4})'\n");
		// {3} is the name and {4} the pvpPay of 30; &l and &r become the bold and reset codes.
		assertEquals("[steve] \u00A7lsteve\u00A7r died at \u00A7cX: \u00A7f10\u00A79 Z: \u00A7f-20\u00A7a Y: \u00A7f70, lost $50.00 (30)",
				run("money steve 500", "at steve world 10.5 70 -19.5", "die steve").trim());
		// A kill by alex pays him pvpPay, taking his balance from 100 to 130.
		String killed = run("money alex 100", "die steve alex", "money alex");
		assertTrue(killed.contains("[alex] \u00A7aYou killed steve and received $30.00\u00A7a."));
		assertTrue(killed.contains("alex: $130.00"));
	}

	@Test
	void worldGuardTellsWherePvpAndInvincibilityAreDenied() throws IOException {
		start(true, "");
		run("region nopvp world 0 0 10 10 pvp=deny", "region mortal world 20 20 30 30 invincibility=deny",
				"at steve world 5 64 5", "at alex world 25 64 25");
		// Built directly on the running plugin; the players already stand where the at lines put
		// them, steve in nopvp at 5,5 and alex in mortal at 25,25.
		Util_WorldGuard worldGuard = new Util_WorldGuard(MonetaryDeathPenalty.getPlugin());
		Player steve = Bukkit.getServer().getPlayer("steve");
		Player alex = Bukkit.getServer().getPlayer("alex");
		// playerInPVPRegion is true for steve, whose region denies pvp, and
		// playerInInvincibleRegion is true for alex, whose region denies invincibility.
		assertTrue(worldGuard.playerInPVPRegion(steve));
		assertFalse(worldGuard.playerInPVPRegion(alex));
		assertTrue(worldGuard.playerInInvincibleRegion(alex));
		assertFalse(worldGuard.playerInInvincibleRegion(steve));
	}
}
