package net.lorletix.basics.core.ui;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.lorletix.basics.ShadowCore;

import org.bukkit.entity.Player;

/** Clickable chat buttons: a click runs the command as if the player had typed it. */
public final class ChatButtons {

    private ChatButtons() {
    }

    /**
     * An accept and a deny button on one line. Labels are the lang keys {@code buttons.accept}
     * and {@code buttons.deny}; the hover texts are the keys given.
     */
    public static Component pair(ShadowCore core, Player viewer, String acceptCommand, String denyCommand,
                                 String acceptHoverKey, String denyHoverKey) {
        return Component.text()
                .append(button(core, viewer, "buttons.accept", acceptCommand, acceptHoverKey))
                .append(Component.space())
                .append(button(core, viewer, "buttons.deny", denyCommand, denyHoverKey))
                .build();
    }

    private static Component button(ShadowCore core, Player viewer, String labelKey, String command,
                                     String hoverKey) {
        return core.messages().render(viewer, labelKey)
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(core.messages().render(viewer, hoverKey)));
    }
}
