/*
 * Stand-in for MetricsLite, which sends plugin statistics to a statistics server that can't be
 * had here: it sends nothing.
 */
package com.github.veldetor.monetarydeathpenalty;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class MetricsLite {
	public MetricsLite(Plugin plugin) throws IOException {
	}

	public void start() {
	}
}
