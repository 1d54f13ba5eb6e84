/*
 * Builds each server list ping response from settings read on enable and reload: two MOTD lines,
 * an icon from the IconLoader, an optional version string, the shown and maximum player counts,
 * and the hover list. The inner listener calls pick, render and resolve on every ping, so the
 * entry cursor, the icon cursor and the maintenance flag are shared between pings and MotdCommand.
 * Maintenance swaps in its own lines, icon and hover list, and forces MOTD output even when the
 * MOTD is disabled.
 */
package net.lorletix.basics.module.motd;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.module.moderation.VanishService;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.util.CachedServerIcon;

/**
 * Drives the server list entry: the MOTD text, the server icon, hover lines, the protocol/version
 * line, the player count and max-players display, and the maintenance switch. In maintenance the
 * MOTD, icon and hover lines switch to their maintenance variants.
 */
public final class MotdModule implements net.lorletix.basics.core.module.Module {

	/**
	 * Hover entries are listed player names, which take strings, so rendered components are
	 * flattened to section-sign colour codes.
	 */
	private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

	private ShadowCore core;
	private IconLoader icons;

	/**
	 * One MOTD pair; line2 is empty for a one-line message, and lines past the second are dropped.
	 */
	record Entry(String line1, String line2) {
	}

	// --- Config ---
	private boolean motdEnabled = true;
	private String mode = "RANDOM";
	private final List<Entry> entries = new ArrayList<>();
	/**
	 * Round-robin position for ORDERED mode; floorMod keeps the index in range even after the
	 * counter wraps negative.
	 */
	private final AtomicInteger cursor = new AtomicInteger();
	private boolean centre = true;

	private boolean iconEnabled = true;
	private String iconMode = "RANDOM";

	private boolean hoverEnabled = true;
	private List<String> hoverLines = List.of();

	private String versionText;

	private boolean hidePlayers;
	/**
	 * REAL, FIXED, ADD or ALWAYS_ONE_MORE after upper-casing; any other value leaves the visible
	 * count unchanged.
	 */
	private String countMode = "REAL";
	private int countAdd;
	private int countFixed;
	private int maxSlots;

	private boolean maintenance;
	private String maintenanceLine1 = "";
	private String maintenanceLine2 = "";
	/**
	 * Matched case-insensitively against IconLoader's lower-cased file names.
	 */
	private String maintenanceIcon;
	private List<String> maintenanceHover = List.of();

	@Override
	public String id() {
		return "motd";
	}

	@Override
	public List<String> dependsOn() {
		return List.of("core");
	}

	@Override
	public void onEnable(ModuleContext context) {
		this.core = context.core();
		this.icons = new IconLoader(core);
		// Config must be read first, since readConfig ends by telling the loader which folder to
		// scan.
		readConfig(context.config());
		icons.load();

		context.listener(new PingListener());
		context.command("motd", new MotdCommand(core, this));
	}

	@Override
	public void onReload(ModuleContext context) {
		readConfig(context.config());
		icons.load();
	}

	private void readConfig(ConfigFile config) {
		// Cleared before the null check, so a missing config leaves no messages while every other
		// setting keeps its previous value.
		entries.clear();
		if (config == null) {
			return;
		}
		motdEnabled = config.getBool("motd.enabled", true);
		mode = config.getString("motd.mode", "RANDOM").toUpperCase(Locale.ROOT);
		centre = config.getBool("motd.center", true);

		ConfigurationSection messages = config.section("motd.messages");
		if (messages != null) {
			// Each child key is one message; keys without lines are skipped, and ORDERED mode
			// walks them in key order.
			for (String key : messages.getKeys(false)) {
				List<String> lines = messages.getStringList(key + ".lines");
				if (lines.isEmpty()) {
					continue;
				}
				entries.add(new Entry(lines.get(0), lines.size() > 1 ? lines.get(1) : ""));
			}
		}

		iconEnabled = config.getBool("icon.enabled", true);
		iconMode = config.getString("icon.mode", "RANDOM").toUpperCase(Locale.ROOT);

		hoverEnabled = config.getBool("hover.enabled", true);
		hoverLines = config.getStringList("hover.lines");

		// Blank version text leaves the version line untouched.
		String version = config.getString("version.text", null);
		versionText = version == null || version.isBlank() ? null : version;

		hidePlayers = config.getBool("players.hide", false);
		countMode = config.getString("players.count-mode", "REAL").toUpperCase(Locale.ROOT);
		countAdd = config.getInt("players.add", 0, -10000, 10000);
		countFixed = config.getInt("players.fixed", 0, 0, 100000);
		maxSlots = config.getInt("players.max-slots", 0, 0, 100000);

		// Any maintenance state set by command is overwritten by the configured value here.
		maintenance = config.getBool("maintenance.enabled", false);
		List<String> lines = config.getStringList("maintenance.lines");
		maintenanceLine1 = lines.isEmpty() ? "" : lines.get(0);
		maintenanceLine2 = lines.size() > 1 ? lines.get(1) : "";
		maintenanceIcon = config.getString("maintenance.icon", null);
		maintenanceHover = config.getStringList("maintenance.hover");

		icons.configure(config);
	}

	boolean maintenance() {
		return maintenance;
	}

	void maintenance(boolean value) {
		this.maintenance = value;
	}

	IconLoader icons() {
		return icons;
	}

	int messageCount() {
		return entries.size();
	}

	/** Renders one entry for the preview command, including any viewer-keyed placeholders. */
	List<Component> preview(Player viewer) {
		// Shares the cursor with pings, so previewing in ORDERED mode makes the next ping skip an
		// entry.
		Entry entry = pick();
		List<Component> out = new ArrayList<>(2);
		out.add(render(viewer, entry.line1()));
		out.add(render(viewer, entry.line2()));
		return out;
	}

	/** Picks the entry to show, honouring maintenance and the configured mode. */
	private Entry pick() {
		if (maintenance) {
			// Maintenance lines replace the list whatever the mode; if none are configured both
			// lines are empty.
			return new Entry(maintenanceLine1, maintenanceLine2);
		}
		if (entries.isEmpty()) {
			return new Entry("", "");
		}
		if (entries.size() == 1) {
			return entries.get(0);
		}
		// With three entries, cursor values 0, 1, 2, 3 give indexes 0, 1, 2, 0; any other mode
		// picks at random.
		if (mode.equals("ORDERED")) {
			int index = Math.floorMod(cursor.getAndIncrement(), entries.size());
			return entries.get(index);
		}
		return entries.get(ThreadLocalRandom.current().nextInt(entries.size()));
	}

	private Component render(Player viewer, String raw) {
		// Server-wide tokens are replaced before viewer placeholders and parsing; pings pass a
		// null viewer.
		String text = core.placeholders().apply(viewer, resolve(raw));
		Component line = core.messages().parse(text);
		return centre ? Centering.centre(line) : line;
	}

	private int visibleOnline() {
		VanishService vanish = core.serviceOrNull(VanishService.class);
		// Without a vanish service the raw online count is used, so vanished players are counted.
		return vanish == null ? Bukkit.getOnlinePlayers().size() : vanish.visibleCount();
	}

	/**
	 * Resolves the server-wide placeholders (online count, max players, TPS, version). Null or empty
	 * text becomes an empty string.
	 */
	private String resolve(String raw) {
		if (raw == null || raw.isEmpty()) {
			return "";
		}
		// TPS is capped at 20.0 and printed with one decimal and a dot, so 19.87 becomes 19.9.
		return raw.replace("%online%", String.valueOf(visibleOnline()))
				.replace("%max_players%", String.valueOf(Bukkit.getMaxPlayers()))
				.replace("%tps%", String.format(Locale.US, "%.1f", Math.min(20.0, Bukkit.getTPS()[0])))
				.replace("%version%", Bukkit.getMinecraftVersion());
	}

	/** Fills in the server list entry on each status ping. */
	private final class PingListener implements Listener {

		@EventHandler(priority = EventPriority.HIGH)
		public void onPing(PaperServerListPingEvent event) {
			// Failures are reported to the error service instead of propagating out of the event
			// handler.
			try {
				apply(event);
			} catch (Exception e) {
				core.errors().report(e, "motd-ping");
			}
		}

		private void apply(PaperServerListPingEvent event) {
			// When the MOTD is disabled and maintenance is off, the event's existing MOTD is kept.
			if (motdEnabled || maintenance) {
				Entry entry = pick();
				Component first = render(null, entry.line1());
				Component second = render(null, entry.line2());
				event.motd(first.append(Component.newline()).append(second));
			}
			if (iconEnabled) {
				// In maintenance with an icon name set, only that icon is tried; an unknown name
				// yields null and leaves the default icon.
				CachedServerIcon icon = maintenance && maintenanceIcon != null
						? icons.byName(maintenanceIcon)
						: icons.pick(iconMode);
				// Leaves the default icon in place when there is none, rather than clearing it.
				if (icon != null) {
					event.setServerIcon(icon);
				}
			}
			if (versionText != null) {
				event.setVersion(core.messages().plain(core.messages().parse(resolve(versionText))));
			}
			event.setHidePlayers(hidePlayers);
			// Hidden players skip both the count and the hover list.
			if (!hidePlayers) {
				applyPlayerCount(event);
				applyHover(event);
			}
		}

		private void applyPlayerCount(PaperServerListPingEvent event) {
			event.setNumPlayers(visibleOnline());
			// The name sample leaves out the players that the count leaves out.
			VanishService vanish = core.serviceOrNull(VanishService.class);
			// Filtering runs only when the visible count is below the online count, meaning
			// someone is vanished.
			if (vanish != null && event.getNumPlayers() < Bukkit.getOnlinePlayers().size()) {
				event.getListedPlayers().removeIf(listed -> vanish.isVanished(listed.id()));
			}
			// Applied after the visible count: FIXED replaces it, ADD shifts it and floors at
			// zero, so 5 visible with add -8 shows 0.
			switch (countMode) {
				case "FIXED" -> event.setNumPlayers(countFixed);
				case "ADD" -> event.setNumPlayers(Math.max(0, event.getNumPlayers() + countAdd));
				default -> {
				}
			}
			// A positive max-slots wins; otherwise ALWAYS_ONE_MORE uses the adjusted count, so 7
			// shown gives a max of 8.
			if (maxSlots > 0) {
				event.setMaxPlayers(maxSlots);
			} else if (countMode.equals("ALWAYS_ONE_MORE")) {
				event.setMaxPlayers(event.getNumPlayers() + 1);
			}
		}

		private void applyHover(PaperServerListPingEvent event) {
			if (!hoverEnabled) {
				return;
			}
			List<String> lines = maintenance ? maintenanceHover : hoverLines;
			if (lines.isEmpty()) {
				return;
			}
			// Configured lines replace the whole player sample, including the vanish-filtered
			// names, each paired with a random UUID.
			event.getListedPlayers().clear();
			for (String line : lines) {
				Component rendered = core.messages().parse(resolve(line));
				// Hover names are trimmed to 96 characters.
				event.getListedPlayers().add(new PaperServerListPingEvent.ListedPlayerInfo(
						trim(LEGACY.serialize(rendered)), UUID.randomUUID()));
			}
		}

		private String trim(String text) {
			if (text.length() <= 96) {
				return text;
			}
			int cut = 96;
			// Never leave a colour marker dangling at the cut.
			if (text.charAt(cut - 1) == '\u00A7') {
				// If the 96th character is a section sign, the result is 95 characters long.
				cut = cut - 1;
			}
			return text.substring(0, cut);
		}
	}
}
