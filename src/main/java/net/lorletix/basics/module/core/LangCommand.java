/*
 * Lets a player choose the language their messages are shown in. With no argument it lists every
 * loaded language with its completeness. With an argument it looks the language up and stores its
 * tag in the player's profile, where the locale resolver reads it through localeTagOf.
 */
package net.lorletix.basics.module.core;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.text.LangFile;

import org.bukkit.entity.Player;

/**
 * {@code /lang} — set the language messages are shown in.
 *
 * <p>With no argument it lists the available languages and how complete each one is, as
 * clickable entries; with an argument it switches this player.
 *
 * <p>It changes only the caller; no target argument is accepted.
 */
public final class LangCommand extends ShadowCommand {

    private final ProfileService profiles;

    public LangCommand(ShadowCore core, ProfileService profiles) {
        super(core, "lang");
        this.profiles = profiles;
        aliases("language");
        description("Choose the language you want to see messages in");
        permission("shadowbasics.command.lang");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();

        if (!ctx.has(0)) {
            list(ctx);
            return;
        }

        String requested = ctx.str(0);
        // A null result means no loaded language matches; the raw request is echoed back in the
        // failure.
        LangFile lang = core.messages().language(requested);
        if (lang == null) {
            throw ctx.fail("lang.unknown", "locale", requested);
        }

        // Only a profile that is already online or cached is changed and saved; if none is found,
        // nothing is stored, yet the confirmation below is still sent.
        profiles.of(player.getUniqueId()).ifPresent(profile -> {
            profile.locale(lang.tag());
            profiles.save(profile);
        });
        ctx.msg("lang.changed", "name", lang.displayName());
    }

    private void list(CommandCtx ctx) {
        ctx.msg("lang.header");
        for (LangFile lang : core.messages().languages()) {
            // The completeness percentage for each tag fills the percent placeholder.
            int done = core.messages().completeness(lang.tag());
            // Clicking an entry runs /lang with that tag, which takes the switching path above.
            ctx.raw("<gray> - <white><click:run_command:'/lang <tag>'><hover:show_text:"
                            + "'<gray>Click to use'><name></hover></click> <dark_gray>(<tag>, <percent>%)</dark_gray>",
                    "tag", lang.tag(), "name", lang.displayName(), "percent", String.valueOf(done));
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Only the first argument completes, from the tags of the loaded languages.
        if (index != 0) return List.of();
        List<String> tags = new ArrayList<>();
        for (LangFile lang : core.messages().languages()) tags.add(lang.tag());
        return tags;
    }
}
