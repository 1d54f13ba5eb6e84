// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
