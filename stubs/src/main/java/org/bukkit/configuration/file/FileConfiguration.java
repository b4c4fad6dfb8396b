/*
 * Stand-in for Bukkit's FileConfiguration (no registry serves Bukkit here): a YAML file of flat
 * keys over a set of defaults. As in Bukkit, a value that is no number reads as 0 by getInt.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final File file;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, Object> defaults = new LinkedHashMap<>();
	private final Options options = new Options();

	public static class Options {
		private boolean copyDefaults;

		public Options copyDefaults(boolean value) {
			copyDefaults = value;
			return this;
		}
	}

	public FileConfiguration(File file, URL defaultsResource) {
		this.file = file;
		try {
			if (defaultsResource != null) {
				try (InputStream in = defaultsResource.openStream()) {
					putAll(defaults, new Yaml().load(in));
				}
			}
			if (file.exists()) {
				try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
					putAll(values, new Yaml().load(in));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void putAll(Map<String, Object> into, Map<String, Object> yaml) {
		if (yaml != null) {
			into.putAll(yaml);
		}
	}

	public Options options() {
		return options;
	}

	private Object get(String path) {
		return values.containsKey(path) ? values.get(path) : defaults.get(path);
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public int getInt(String path) {
		// A non-number gives 0 here even where the default is a number; Bukkit then gives the
		// default.
		return get(path) instanceof Number number ? number.intValue() : 0;
	}

	public boolean getBoolean(String path) {
		// Likewise a non-boolean gives false, where Bukkit falls back to a boolean default.
		return get(path) instanceof Boolean bool && bool;
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		if (get(path) instanceof List<?> items) {
			for (Object item : items) {
				list.add(String.valueOf(item));
			}
		}
		return list;
	}

	public void set(String path, Object value) {
		// A null is kept and hides the default; Bukkit's set removes the key instead.
		values.put(path, value);
	}

	/** Writes the values, and the defaults they lack when copyDefaults is on. */
	public void save() throws IOException {
		Map<String, Object> saved = new LinkedHashMap<>();
		if (options.copyDefaults) {
			saved.putAll(defaults);
		}
		saved.putAll(values);
		DumperOptions style = new DumperOptions();
		style.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file, StandardCharsets.UTF_8)) {
			new Yaml(style).dump(saved, out);
		}
	}
}
