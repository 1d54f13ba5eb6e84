/*
 * Handles the motd command: the first argument picks icons, reload or maintenance, and anything
 * else, including no argument, shows a preview. Each subcommand reads or changes state held by the
 * module and its icon loader, then replies through message keys.
 */
package net.lorletix.basics.module.motd;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;

final class MotdCommand extends ShadowCommand {

	private final MotdModule module;

	MotdCommand(ShadowCore core, MotdModule module) {
		super(core, "motd");
		this.module = module;
		description("Preview and manage the server list entry");
		permission("shadowbasics.command.motd");
		audited();
	}

	@Override
	protected void run(CommandCtx ctx) {
		// Lower-casing makes subcommand names case-insensitive, and an unknown word previews
		// instead of failing.
		String sub = ctx.str(0, "preview").toLowerCase(Locale.ROOT);
		switch (sub) {
			case "icons" -> icons(ctx);
			case "reload" -> reload(ctx);
			case "maintenance" -> maintenance(ctx);
			default -> preview(ctx);
		}
	}

	private void preview(CommandCtx ctx) {
		ctx.msg("motd.preview-header");
		for (Component line : module.preview(ctx.playerOrNull())) {
			ctx.sender().sendMessage(line);
		}
		ctx.msg("motd.preview-footer",
				"count", String.valueOf(module.messageCount()),
				"icons", String.valueOf(module.icons().size()),
				"state", module.maintenance() ? "maintenance" : "normal");
	}

	private void icons(CommandCtx ctx) {
		if (module.icons().isEmpty()) {
			ctx.msg("motd.no-icons", "folder", module.icons().folder().getName());
			return;
		}
		ctx.msg("motd.icon-header", "count", String.valueOf(module.icons().size()));
		for (String name : module.icons().names()) {
			ctx.raw("&8 - &f<name>", "name", name);
		}
	}

	private void reload(CommandCtx ctx) {
		// Only rescans the icon folder; config is not reread, so the folder name and MOTD entries
		// stay as last configured.
		module.icons().load();
		ctx.msg("motd.reloaded", "icons", String.valueOf(module.icons().size()));
	}

	private void maintenance(CommandCtx ctx) {
		String value = ctx.str(1);
		// No second argument toggles; any value other than on or true turns maintenance off. The
		// change lives only in the module field, so the next config read replaces it.
		boolean next = value == null
				? !module.maintenance()
				: value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true");
		module.maintenance(next);
		ctx.msg(next ? "motd.maintenance-on" : "motd.maintenance-off");
		core.audit().record(ctx.sender(), "motd-maintenance", null, String.valueOf(next));
	}

	@Override
	protected List<String> complete(CommandCtx ctx, int index, String partial) {
		if (index == 0) {
			return List.of("preview", "icons", "reload", "maintenance");
		}
		if (index == 1 && "maintenance".equalsIgnoreCase(ctx.str(0))) {
			return List.of("on", "off");
		}
		return List.of();
	}
}
