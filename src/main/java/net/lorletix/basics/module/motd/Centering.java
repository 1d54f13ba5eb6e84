package net.lorletix.basics.module.motd;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Centres MOTD lines by padding them with spaces, using per-character pixel widths of the default
 * font.
 */
final class Centering {

	/** The MOTD line is centred against a panel this wide. */
	private static final int PANEL_WIDTH = 270;

	/** Pixel width counted per padding space. */
	private static final int SPACE_WIDTH = 4;

	private Centering() {
	}

	static Component centre(Component line) {
		if (line == null) {
			return Component.empty();
		}
		String plain = PlainTextComponentSerializer.plainText().serialize(line);
		if (plain.isBlank()) {
			return line;
		}
		// Only a bold flag on the root component counts. When it is set, every character is one
		// pixel wider.
		boolean bold = line.decoration(TextDecoration.BOLD) == TextDecoration.State.TRUE;
		int width = widthOf(plain, bold);
		if (width >= PANEL_WIDTH) {
			return line;
		}
		// Half the free width converted to padding spaces and rounded down. A 100 px line gives
		// (270 - 100) / 2 / 4 = 21 spaces.
		int spaces = (PANEL_WIDTH - width) / 2 / SPACE_WIDTH;
		if (spaces <= 0) {
			return line;
		}
		// Padding goes only in front, so the line's own styling is left untouched.
		return Component.text(" ".repeat(spaces)).append(line);
	}

	private static int widthOf(String text, boolean bold) {
		int total = 0;
		for (char c : text.toCharArray()) {
			total += pixelWidth(c) + (bold ? 1 : 0);
		}
		return total;
	}

	/** Pixel width of a single character in the default font. */
	private static int pixelWidth(char c) {
		return switch (c) {
			case ' ' -> SPACE_WIDTH;
			case 'f', 'k' -> 5;
			case '!', 'i', 'l', '\'', '.', ',', ':', ';', '|' -> c == 'l' ? 3 : 2;
			case 't', 'I', '[', ']', '{', '}', '*' -> 4;
			case '"', '(', ')', '<', '>' -> 4;
			case '@', '~' -> 7;
			default -> 6;
		};
	}
}
