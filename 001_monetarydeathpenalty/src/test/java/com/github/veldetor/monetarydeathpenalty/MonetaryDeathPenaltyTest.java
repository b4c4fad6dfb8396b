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

/** Edition 001, loaded by the stand-in server as it loads it when started. */
class MonetaryDeathPenaltyTest {
	@TempDir
	File root;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private StandInServer host;

	private Path config() {
		return root.toPath().resolve("plugins/MonetaryDeathPenalty/config.yml");
	}

	/** Starts the server; the settings given are in config.yml beforehand. */
	private void start(boolean withVault, String settings) throws IOException {
		Files.createDirectories(config().getParent());
		Files.writeString(config(), settings);
		host = new StandInServer(root, new PrintStream(output, true, UTF_8));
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
}
