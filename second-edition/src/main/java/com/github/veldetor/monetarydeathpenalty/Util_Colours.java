/*
 * Turns ampersand colour codes in config text into the section-sign codes that chat uses: a single
 * method rewrites each code in turn with the matching ChatColor string.
 */
package com.github.veldetor.monetarydeathpenalty;

import org.bukkit.ChatColor;

public class Util_Colours {

	/**
	 * Turns the "&x" codes of a config text into the matching colour and format codes.
	 */
	public String replaceTooltipColour(String text) {
		// Only lowercase codes match, so "&A" stays as typed, as does an unlisted code such as
		// "&z"; no replacement holds "$" or a backslash, so replaceAll inserts each literally,
		// e.g. "&e{3}" becomes "§e{3}".
		text = text.replaceAll("&r", ChatColor.RESET + "");
		text = text.replaceAll("&o", ChatColor.ITALIC + "");
		text = text.replaceAll("&n", ChatColor.UNDERLINE + "");
		text = text.replaceAll("&m", ChatColor.STRIKETHROUGH + "");
		text = text.replaceAll("&l", ChatColor.BOLD + "");
		text = text.replaceAll("&k", ChatColor.MAGIC + "");
		text = text.replaceAll("&f", ChatColor.WHITE + "");
		text = text.replaceAll("&e", ChatColor.YELLOW + "");
		text = text.replaceAll("&d", ChatColor.LIGHT_PURPLE + "");
		text = text.replaceAll("&c", ChatColor.RED + "");
		text = text.replaceAll("&b", ChatColor.AQUA + "");
		text = text.replaceAll("&a", ChatColor.GREEN + "");
		text = text.replaceAll("&9", ChatColor.BLUE + "");
		text = text.replaceAll("&8", ChatColor.DARK_GRAY + "");
		text = text.replaceAll("&7", ChatColor.GRAY + "");
		text = text.replaceAll("&6", ChatColor.GOLD + "");
		text = text.replaceAll("&5", ChatColor.DARK_PURPLE + "");
		text = text.replaceAll("&4", ChatColor.DARK_RED + "");
		text = text.replaceAll("&3", ChatColor.DARK_AQUA + "");
		text = text.replaceAll("&2", ChatColor.DARK_GREEN + "");
		text = text.replaceAll("&1", ChatColor.DARK_BLUE + "");
		text = text.replaceAll("&0", ChatColor.BLACK + "");
		return text;
	}
}
