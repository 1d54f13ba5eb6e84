// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.Collections;

import org.bukkit.command.CommandSender;

@FunctionalInterface
public interface BasicCommand {
    void execute(CommandSourceStack commandSourceStack, String[] args);

    default Collection<String> suggest(CommandSourceStack commandSourceStack, String[] args) {
        return Collections.emptyList();
    }

    /** With a permission, only senders holding it may use the command. */
    default boolean canUse(CommandSender sender) {
        String permission = permission();
        return permission == null || sender.hasPermission(permission);
    }

    default String permission() {
        return null;
    }
}
