/*
 * Stores and delivers offline player messages through the storage layer's mail store, under limits
 * read from the module config. onEnable reads the config first, then registers a join listener
 * that counts unread mail and a /mail command that reads the limits back through the
 * package-private getters. onReload rereads the fields in place, so the command and listener pick
 * up new values without being registered again. Storage calls return futures, and work that
 * messages a player after they complete is handed back to the scheduler, either per entity or
 * globally.
 */
package net.lorletix.basics.module.mail;

import java.time.Duration;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.core.util.PlayerLookup;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Offline mail (/mail). Messages expire and each inbox is capped. Players can
 * be told about unread mail on join.
 */
public final class MailModule implements net.lorletix.basics.core.module.Module {

    /**
     * Day/month and 24-hour time in the server's default zone, with no year, so a createdAt is
     * shown like "05/03 14:07".
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault());

    /**
     * These defaults stay in force until readConfig runs, and they remain if the module has no
     * config file.
     */
    private int maxMessages = 50;
    private int maxLength = 256;
    private Duration unreadExpiry = Duration.ofDays(30);
    private boolean notifyOnJoin = true;

    @Override
    public String id() {
        return "mail";
    }

    @Override
    public boolean requiresStorage() {
        return true;
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        ShadowCore core = context.core();
        readConfig(context);

        // Always registered, and the setting read at each join, so a reload turns the notice on
        // or off.
        context.listener(new Listener() {

            @EventHandler
            public void onJoin(PlayerJoinEvent event) {
                // The flag is checked here at each join rather than when the listener is
                // registered, so a reload that changes notify.on-join takes effect without
                // registering the listener again.
                if (!notifyOnJoin) {
                    return;
                }
                Player player = event.getPlayer();
                core.storage().mail().unreadCount(player.getUniqueId())
                        .thenAccept(count -> {
                            // A zero count sends nothing; only a positive count produces the
                            // notice.
                            if (count <= 0) {
                                return;
                            }
                            // The notice is scheduled on the joining player's entity with a
                            // 40-tick delay rather than sent from inside the storage callback.
                            core.scheduler().entityLater(player, () -> core.messages().send(
                                    player, "mail.unread-notice",
                                    "count", String.valueOf(count)), 40L);
                        });
            }
        });

        context.command("mail", new MailCommand(core, this));
    }

    @Override
    public void onReload(ModuleContext context) {
        readConfig(context);
    }

    /**
     * Leaves every field at its previous value when the config is null; otherwise each getInt call
     * is given the default and the bounds 1–1000 for the inbox cap and 16–1024 for the message
     * length.
     */
    private void readConfig(ModuleContext context) {
        ConfigFile config = context.config();
        if (config == null) {
            return;
        }
        this.maxMessages = config.getInt("limits.max-messages", 50, 1, 1000);
        this.maxLength = config.getInt("limits.max-length", 256, 16, 1024);
        this.unreadExpiry = config.getDuration("expiry.unread", Duration.ofDays(30));
        this.notifyOnJoin = config.getBool("notify.on-join", true);
    }

    int maxMessages() {
        return maxMessages;
    }

    int maxLength() {
        return maxLength;
    }

    Duration unreadExpiry() {
        return unreadExpiry;
    }

    /**
     * Dispatches /mail subcommands; it holds the module itself so each run reads the current
     * limits rather than copies taken at registration.
     */
    static final class MailCommand extends ShadowCommand {

        private final MailModule module;

        MailCommand(ShadowCore core, MailModule module) {
            super(core, "mail");
            this.module = module;
            aliases("inbox");
            description("Read and send offline messages");
            permission("shadowbasics.command.mail");
        }

        @Override
        protected void run(CommandCtx ctx) {
            // A missing first argument defaults to "read", and the default branch also catches any
            // unknown word, so "/mail" and "/mail foo" both show the inbox; Locale.ROOT
            // lowercasing lets "SEND" match "send".
            String sub = ctx.str(0, "read").toLowerCase(Locale.ROOT);
            switch (sub) {
                case "send" -> send(ctx);
                case "clear" -> clear(ctx);
                case "sendall" -> sendAll(ctx);
                default -> read(ctx);
            }
        }

        /**
         * Uses ctx.player(), so this path needs a player sender; the listing runs on the player's
         * entity scheduler once the inbox future completes.
         */
        private void read(CommandCtx ctx) {
            Player player = ctx.player();
            core.storage().mail().inbox(player.getUniqueId())
                    .thenAccept(messages -> core.scheduler().entity(player, () -> {
                        if (messages.isEmpty()) {
                            core.messages().send(player, "mail.empty");
                            return;
                        }
                        core.messages().send(player, "mail.header",
                                "count", String.valueOf(messages.size()));
                        // Taken once, so every message marked read by this listing shares the same
                        // read timestamp.
                        long now = System.currentTimeMillis();
                        for (Records.MailRecord mail : messages) {
                            core.messages().send(player,
                                    mail.unread() ? "mail.entry-unread" : "mail.entry-read",
                                    "sender", mail.senderName() == null ? "?" : mail.senderName(),
                                    "date", DATE.format(java.time.Instant.ofEpochMilli(mail.createdAt())),
                                    "message", mail.message());
                            // Each unread entry is displayed with the unread style first and only
                            // then marked read, so the next /mail shows it as read.
                            if (mail.unread()) {
                                core.storage().mail().markRead(player.getUniqueId(), mail.id(), now);
                            }
                        }
                        core.messages().send(player, "mail.footer");
                    }));
        }

        /**
         * Validates in order: a target name must exist, the rest of the line from argument 2 must
         * not be blank, and its length must not exceed maxLength; only then is the name resolved,
         * so oversize messages never trigger a lookup.
         */
        private void send(CommandCtx ctx) {
            if (!ctx.has(1)) {
                ctx.raw("<red>Usage: /mail send <player> <message>");
                return;
            }
            String name = ctx.str(1);
            String message = ctx.rest(2);
            if (message.isBlank()) {
                ctx.raw("<red>Usage: /mail send <player> <message>");
                return;
            }
            if (message.length() > module.maxLength()) {
                throw ctx.fail("mail.too-long", "max", String.valueOf(module.maxLength()));
            }
            PlayerLookup.resolveOrTell(core, ctx.sender(), name,
                    target -> sendTo(ctx, target, name, message));
        }

        private void sendTo(CommandCtx ctx, UUID target, String name, String message) {
            core.storage().mail().inbox(target).thenAccept(existing -> {
                // The cap is checked against the full inbox size: with the default of 50, a
                // recipient already holding 50 messages is refused.
                if (existing.size() >= module.maxMessages()) {
                    core.messages().send(ctx.sender(), "mail.inbox-full", "player", name);
                    return;
                }
                long now = System.currentTimeMillis();
                Player sender = ctx.playerOrNull();
                // Console senders get a null sender UUID but still a sender name; the read time
                // starts null and the expiry is now plus unreadExpiry, adding 2,592,000,000 ms for
                // the default 30 days.
                Records.MailRecord mail = new Records.MailRecord(0, target,
                        sender == null ? null : sender.getUniqueId(),
                        ctx.sender().getName(), message, now, null,
                        now + module.unreadExpiry().toMillis());
                // The confirmation and the online recipient's notice wait for the stored send to
                // complete and then run on the global scheduler.
                core.storage().mail().send(mail).thenRun(() -> core.scheduler().global(() -> {
                    core.messages().send(ctx.sender(), "mail.sent", "player", name);
                    Player online = Bukkit.getPlayer(target);
                    if (online != null) {
                        core.messages().send(online, "mail.new-message",
                                "sender", ctx.sender().getName());
                    }
                }));
            });
        }

        /**
         * Needs its own permission on top of the command permission, reaches only players online
         * at that moment and does no inbox-cap check; the count reported is the number of records
         * handed to storage in the loop.
         */
        private void sendAll(CommandCtx ctx) {
            if (!ctx.sender().hasPermission("shadowbasics.mail.sendall")) {
                throw ctx.fail("command.no-permission", "perm", "shadowbasics.mail.sendall");
            }
            String message = ctx.rest(1);
            if (message.isBlank()) {
                ctx.raw("<red>Usage: /mail sendall <message>");
                return;
            }
            long now = System.currentTimeMillis();
            int sent = 0;
            for (Player online : Bukkit.getOnlinePlayers()) {
                core.storage().mail().send(new Records.MailRecord(0, online.getUniqueId(), null,
                        ctx.sender().getName(), message, now, null,
                        now + module.unreadExpiry().toMillis()));
                sent++;
            }
            ctx.msg("mail.sent-all", "count", String.valueOf(sent));
            // The broadcast text is written to the audit log along with the sender.
            core.audit().record(ctx.sender(), "mail-sendall", null, message);
        }

        /**
         * Clearing needs a confirmation; the clear runs only in the confirmed callback, and the
         * "cleared" message follows once the storage future completes.
         */
        private void clear(CommandCtx ctx) {
            Player player = ctx.player();
            core.confirmations().ask(player, "mail.clear-confirm",
                    () -> core.storage().mail().clear(player.getUniqueId())
                            .thenRun(() -> core.scheduler().entity(player,
                                    () -> core.messages().send(player, "mail.cleared"))));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // "sendall" is offered only to senders holding its permission, matching the check in
            // sendAll.
            if (index == 0) {
                List<String> options = new java.util.ArrayList<>(List.of("read", "send", "clear"));
                if (ctx.sender().hasPermission("shadowbasics.mail.sendall")) {
                    options.add("sendall");
                }
                return options;
            }
            // Player-name completion applies only to the second argument of "send",
            // case-insensitively.
            if (index == 1 && "send".equalsIgnoreCase(ctx.str(0))) {
                List<String> names = new java.util.ArrayList<>();
                Bukkit.getOnlinePlayers().forEach(p -> names.add(p.getName()));
                return names;
            }
            return List.of();
        }

        private String describeExpiry() {
            return TimeUtil.format(module.unreadExpiry());
        }
    }
}
