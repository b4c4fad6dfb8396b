/* Stand-in for Bukkit's BukkitScheduler (no registry serves Bukkit here): tasks run as ticks pass. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	private final List<Task> tasks = new ArrayList<>();
	private long currentTick;

	private record Task(long due, Runnable runnable) {
	}

	/**
	 * Returns nothing here, while Bukkit's method returns an int task id.
	 */
	public void scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		tasks.add(new Task(currentTick + delay, task));
	}

	/** Lets ticks pass, running each task when its tick comes, earliest first. */
	public void tick(long ticks) {
		long end = currentTick + ticks;
		Task next;
		while ((next = tasks.stream().filter(task -> task.due() <= end).min(Comparator.comparingLong(Task::due))
				.orElse(null)) != null) {
			tasks.remove(next);
			currentTick = next.due();
			next.runnable().run();
		}
		currentTick = end;
	}
}
