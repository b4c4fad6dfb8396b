/*
 * Stand-in for the Updater that checks a release service for a plugin's newer files (the service
 * can't be had here). It reads the project's release list, a JSON array whose last entry is the
 * latest, from <host>/servermods/files?projectIds=<id>. The host is the system property
 * "updater.host", so a file: URL of a local folder serves as the list.
 */
package com.github.veldetor.monetarydeathpenalty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Updater {
	private static final Logger log = Logger.getLogger("Minecraft");

	public enum UpdateType {
		/** Download the latest file whatever its version. */
		NO_VERSION_CHECK,
		/** Only tell whether the latest file is newer. */
		NO_DOWNLOAD
	}

	public enum UpdateResult {
		SUCCESS, NO_UPDATE, UPDATE_AVAILABLE, FAIL_DBO, FAIL_BADID, FAIL_NOVERSION, FAIL_DOWNLOAD
	}

	private UpdateResult result;
	private String latestName;

	public Updater(Plugin plugin, int projectId, File file, UpdateType type, boolean announce) {
		String host = System.getProperty("updater.host", "https://api.curseforge.com");
		JsonArray files;
		try (Reader in = new InputStreamReader(
				new URL(host + "/servermods/files?projectIds=" + projectId).openStream(), StandardCharsets.UTF_8)) {
			files = JsonParser.parseReader(in).getAsJsonArray();
		} catch (IOException | RuntimeException e) {
			fail(UpdateResult.FAIL_DBO, "The release list could not be read: " + e);
			return;
		}
		if (files.isEmpty()) {
			fail(UpdateResult.FAIL_BADID, "No files found for project id " + projectId);
			return;
		}
		JsonObject latest = files.get(files.size() - 1).getAsJsonObject();
		latestName = latest.get("name").getAsString();

		if (type == UpdateType.NO_DOWNLOAD) {
			try {
				boolean newer = isNewer(latestName.split(" v")[1], plugin.getDescription().getVersion());
				result = newer ? UpdateResult.UPDATE_AVAILABLE : UpdateResult.NO_UPDATE;
			} catch (RuntimeException e) {
				fail(UpdateResult.FAIL_NOVERSION, "No version in the latest file's name: " + latestName);
			}
			return;
		}

		File updateFolder = plugin.getServer().getUpdateFolderFile();
		updateFolder.mkdirs();
		try (InputStream in = new URL(latest.get("downloadUrl").getAsString()).openStream()) {
			Files.copy(in, new File(updateFolder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			result = UpdateResult.SUCCESS;
			if (announce) {
				log.info("Downloaded " + latestName + " into " + updateFolder);
			}
		} catch (IOException | RuntimeException e) {
			fail(UpdateResult.FAIL_DOWNLOAD, "The latest file could not be downloaded: " + e);
		}
	}

	private void fail(UpdateResult failure, String message) {
		result = failure;
		log.warning("[Updater] " + message);
	}

	/** Compares dotted versions number by number: 1.10 is newer than 1.9. */
	private static boolean isNewer(String remote, String local) {
		String[] remoteParts = remote.trim().split("\\.");
		String[] localParts = local.split("\\.");
		for (int i = 0; i < Math.max(remoteParts.length, localParts.length); i++) {
			int remotePart = i < remoteParts.length ? Integer.parseInt(remoteParts[i]) : 0;
			int localPart = i < localParts.length ? Integer.parseInt(localParts[i]) : 0;
			if (remotePart != localPart) {
				return remotePart > localPart;
			}
		}
		return false;
	}

	public UpdateResult getResult() {
		return result;
	}

	public String getLatestName() {
		return latestName;
	}
}
