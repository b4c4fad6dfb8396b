/*
 * Runs the first edition of the plugin inside a StandInServer and checks it through console lines
 * and config.yml. Each test calls start first, which writes the given settings to config.yml under
 * a fresh temporary root and loads the compiled classes with or without Vault. run then feeds
 * console lines to that host and returns only what they printed, so output and host are the state
 * both helpers share.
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
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The first edition, loaded by the stand-in server as it loads it when started. */
class MonetaryDeathPenaltyTest {
	/**
	 * JUnit gives each test its own directory here, so a config.yml written by one test is never
	 * seen by the next.
	 */
	@TempDir
	File root;
	/**
	 * Collects everything the host prints, including the enable log, which
	 * disablesItselfWithoutVault reads straight after start because run would clear it.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private StandInServer host;

	private Path config() {
		return root.toPath().resolve("plugins/MonetaryDeathPenalty/config.yml");
	}

	/** Starts the server; the settings given are in config.yml beforehand. */
	private void start(boolean withVault, String settings) throws IOException {
		// The plugin folder is made first since writeString creates no parents; the settings are
		// written before load so the plugin reads them when enabled, and an empty string leaves
		// every key at its default.
		Files.createDirectories(config().getParent());
		Files.writeString(config(), settings);
		host = new StandInServer(root, new PrintStream(output, true, UTF_8));
		host.load(new File("target/classes"), withVault);
	}

	private String run(String... lines) {
		// Clearing first makes the result hold only the output of these lines, in the order they
		// ran.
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
		// Without Vault the plugin stops before writing its defaults, so the empty file written by
		// start is left as it was.
		assertEquals("", Files.readString(config()));
		assertFalse(run("as steve mdp").contains("version"));
	}

	@Test
	void mdpAnswersTheVersionToAPlayerAndTheUsageToTheConsole() throws IOException {
		start(true, "");
		assertTrue(run("as steve mdp").contains("[steve] \u00A76[MonetaryDeathPenalty] \u00A7a Currently running version 1.0"));
		assertEquals("/mdp [reload]", run("mdp").trim());
	}

	@Test
	void reloadRereadsTheConfigOnlyWithPermission() throws IOException {
		start(true, "");
		// The edit is on disk only: steve still loses 50 (500 to 450) until carol, given
		// mdp.reload, reloads, and after that he loses the new 20 (450 to 430).
		Files.writeString(config(), Files.readString(config()).replace("flatAmount: 50", "flatAmount: 20"));
		assertTrue(run("as bob mdp reload").contains("[bob] \u00A7cSorry, you don't have permission to do that."));
		assertTrue(run("money steve 500", "die steve", "money steve").contains("steve: $450.00"));
		assertTrue(run("perm carol mdp.reload", "as carol mdp reload").contains("Configuration Reloaded!"));
		assertTrue(run("die steve", "money steve").contains("steve: $430.00"));
	}

	@Test
	void percentageIsCappedAtMaxPercentageCap() throws IOException {
		start(true, "usePercentage: true\n");
		assertTrue(run("money steve 500", "die steve", "money steve").contains("steve: $450.00"));
		// The 20000 balance loses just the $1000.00 cap, while the 500 balance lost $50.00.
		String capped = run("money alex 20000", "die alex", "money alex");
		assertTrue(capped.contains("$1000.00"));
		assertTrue(capped.contains("alex: $19000.00"));
	}

	@Test
	void ignoredPlayersOpsAndVipsPayNothingWhenPvpCostIsOn() throws IOException {
		start(true, "");
		String deaths = run("perm bob mdp.ignore", "op admin", "perm vip mdp.vip", "money bob 100", "money admin 100",
				"money vip 100", "die bob", "die admin", "die vip", "money bob", "money admin", "money vip");
		assertFalse(deaths.contains("lost"));
		assertTrue(deaths.contains("bob: $100.00\nadmin: $100.00\nvip: $100.00"));
	}

	@Test
	void withPvpCostOffPvpDeathsVipsAndOpsGoFree() throws IOException {
		start(true, "pvpCost: false\n");
		run("money steve 500", "perm vip mdp.vip", "money vip 500", "op admin", "money admin 500");
		assertTrue(run("die steve alex", "die vip", "die admin", "money steve", "money vip", "money admin")
				.contains("steve: $500.00\nvip: $500.00\nadmin: $500.00"));
		assertTrue(run("die steve", "money steve").contains("steve: $450.00"));
	}

	@Test
	void messageFillsInCoordinatesNameAndAmountWithColours() throws IOException {
		start(true, "customMessage: '&e{3} died at {0} and lost {2}'\n");
		// The position 10.5, 70, -19.5 shows as whole blocks by flooring, so 10, 70 and -20,
		// printed in X, Z, Y order; trim keeps the space before the trailing colour code, which is
		// not whitespace.
		assertEquals("[steve] \u00A7esteve died at \u00A7cX: \u00A7f10\u00A79 Z: \u00A7f-20\u00A7a Y: \u00A7f70"
				+ " and lost \u00A7a$50.00 \u00A7f", run("money steve 500", "at steve world 10.5 70 -19.5", "die steve").trim());
	}

	@Test
	void refusedPercentageWithdrawalReportsTheError() throws IOException {
		start(true, "usePercentage: true\nflatPercentage: 200\n");
		// A 200 percent share of $100 is more than the balance, so the economy refuses and its
		// error message reaches the player.
		assertTrue(run("money steve 100", "die steve").contains("[steve] An error occured: Insufficient funds"));
	}
}
