package net.lorletix.basics.module.motd;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.util.CachedServerIcon;

/**
 * Loads the server-list icons from the configured folder in the plugin's data folder and turns them
 * into CachedServerIcon objects the ping event accepts. Each icon is keyed by its lower-cased file
 * name without the extension; that name is also how a maintenance entry picks its icon.
 */
final class IconLoader {

	private final ShadowCore core;
	private final Map<String, CachedServerIcon> icons = new LinkedHashMap<>();
	/**
	 * Kept in the same insertion order as icons. pick indexes this list, and names() hands out
	 * this same list.
	 */
	private final List<String> names = new ArrayList<>();
	private final AtomicInteger cursor = new AtomicInteger();
	private String folderName = "icons";

	IconLoader(ShadowCore core) {
		this.core = core;
	}

	void configure(ConfigFile config) {
		if (config == null) {
			return;
		}
		this.folderName = config.getString("icon.folder", "icons");
	}

	File folder() {
		return new File(core.plugin().getDataFolder(), folderName);
	}

	/** Reads every PNG in the folder. Safe to call repeatedly. */
	void load() {
		// Both collections are cleared first, so a missing or uncreatable folder leaves no icons
		// rather than the previous set.
		icons.clear();
		names.clear();
		File folder = folder();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			core.logger().warning("Could not create the server icon folder: " + folder);
			return;
		}
		File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".png"));
		if (files == null || files.length == 0) {
			return;
		}
		for (File file : files) {
			// The filter guarantees a case-insensitive ".png" suffix, so dropping four characters
			// leaves the bare name. For example, "Spawn.PNG" becomes "spawn".
			String name = file.getName().substring(0, file.getName().length() - 4).toLowerCase(Locale.ROOT);
			if (name.endsWith("-64")) {
				continue; // files ending in -64 are skipped
			}
			try {
				CachedServerIcon icon = loadOne(file);
				if (icon != null) {
					icons.put(name, icon);
					names.add(name);
				}
			} catch (Exception e) {
				core.logger().warning("Server icon " + file.getName() + " could not be used: " + e.getMessage());
			}
		}
		if (!icons.isEmpty()) {
			core.logger().info("Server icons loaded: " + icons.size());
		}
	}

	/**
	 * Loads one icon, resizing it to 64x64 first if it is any other size. Returns null when the file
	 * is not a readable image.
	 */
	private CachedServerIcon loadOne(File file) throws Exception {
		BufferedImage image = ImageIO.read(file);
		if (image == null) {
			core.logger().warning("Server icon " + file.getName() + " is not a readable PNG.");
			return null;
		}
		// Only images that are exactly 64x64 are loaded straight from the file. Any other size is
		// redrawn into a new 64x64 ARGB image.
		if (image.getWidth() == 64 && image.getHeight() == 64) {
			return Bukkit.loadServerIcon(file);
		}
		core.logger().info("Server icon " + file.getName() + " is " + image.getWidth() + "x" + image.getHeight()
				+ ", resizing it to 64x64.");
		return Bukkit.loadServerIcon(resize(image));
	}

	private static BufferedImage resize(BufferedImage source) {
		BufferedImage target = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = target.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		graphics.drawImage(source.getScaledInstance(64, 64, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
		graphics.dispose();
		return target;
	}

	boolean isEmpty() {
		return icons.isEmpty();
	}

	int size() {
		return icons.size();
	}

	List<String> names() {
		return names;
	}

	CachedServerIcon byName(String name) {
		// The lookup is case-insensitive to match the lower-cased keys.
		return name == null ? null : icons.get(name.toLowerCase(Locale.ROOT));
	}

	/** Picks one icon by the configured mode, or null when there is none to serve. */
	CachedServerIcon pick(String mode) {
		if (icons.isEmpty()) {
			return null;
		}
		// With a single icon or no mode, the first loaded icon is always served. Unknown modes
		// fall back to it too.
		if (icons.size() == 1 || mode == null) {
			return icons.get(names.get(0));
		}
		return switch (mode) {
			case "RANDOM" -> icons.get(names.get(ThreadLocalRandom.current().nextInt(names.size())));
			// floorMod keeps the index in range even after the counter wraps past
			// Integer.MAX_VALUE into negative values.
			case "ORDERED" -> icons.get(names.get(Math.floorMod(cursor.getAndIncrement(), names.size())));
			default -> icons.get(names.get(0));
		};
	}
}
