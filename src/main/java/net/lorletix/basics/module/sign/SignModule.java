/*
 * Turns signs whose first line is a bracketed tag into clickable action signs, with the types
 * defined in the module config. readConfig fills the tag-keyed type map and the colour, protection
 * and sound settings before the listener is registered, and refills them on reload. On creation
 * the listener checks the create permission and rewrites the lines from the type's format. On
 * right-click it checks the use permission, cooldown and cost, then puts the sign's lines into the
 * actions and runs them. Without the break permission, breaking a tagged sign, or the block
 * holding one up, is cancelled.
 */
package net.lorletix.basics.module.sign;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.core.text.MessageService;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Utility signs: a {@code [tag]} on the first line, a list of actions on the rest.
 *
 * <h3>How to build one</h3>
 *
 * You write it directly, like a vanilla sign:
 *
 * <ol>
 *   <li>place a sign;</li>
 *   <li>on the first line write the bracketed tag, for example {@code [dive]};</li>
 *   <li>fill the remaining lines with whatever your type's {@code format} says.</li>
 * </ol>
 * <p>
 * The listener recognises the tag, verifies permissions and cost, and runs the actions.
 *
 * <h3>Economy</h3>
 *
 * A type may carry {@code cost}. The charge reaches the player before the actions run: if it
 * fails, the sign does nothing.
 */
public final class SignModule implements net.lorletix.basics.core.module.Module {

    /**
     * {@code actions} are what gets executed, with {@code <line2>}, {@code <line3>},
     * {@code <line4>} replaced by the lines the player wrote.
     */
    record SignType(String id, String tag, String createPermission, String usePermission,
                    List<String> format, List<String> actions,
                    BigDecimal cost, Duration cooldown) {}

    /**
     * Lets authors of untagged signs colour their lines, if they hold colourPermission.
     */
    private boolean coloursEnabled = true;
    private String colourPermission = "shadowbasics.sign.color";

    /**
     * Keyed by the lower-cased tag, so lookup is case-insensitive; two types with the same tag
     * leave only the later one.
     */
    private final Map<String, SignType> types = new LinkedHashMap<>();

    /**
     * Without breakPermission, tagged signs cannot be broken, and with protectAttached neither can
     * the block a tagged sign rests on.
     */
    private boolean preventBreak = true;
    private String breakPermission = "shadowbasics.sign.break";
    private boolean protectAttached = true;

    /**
     * When null, fire plays no sound.
     */
    private Sound feedbackSound;
    private float feedbackVolume = 0.6f;
    private float feedbackPitch = 1.2f;
    private ShadowCore core;

    @Override public String id() { return "sign"; }

    @Override public List<String> dependsOn() { return List.of("core"); }

    @Override
    public void onEnable(ModuleContext ctx) {
        core = ctx.core();
        readConfig(ctx.config());
        ctx.listener(new SignListener());
    }

    /**
     * When the reloaded config is null, types are emptied but every other setting keeps its
     * previous value.
     */
    @Override public void onReload(ModuleContext ctx) { readConfig(ctx.config()); }

    private void readConfig(ConfigFile cfg) {
        types.clear();
        if (cfg == null) return;

        coloursEnabled = cfg.getBool("colors.enabled", true);
        colourPermission = cfg.getString("colors.permission", "shadowbasics.sign.color");

        preventBreak = cfg.getBool("protection.prevent-break", true);
        breakPermission = cfg.getString("protection.break-permission", "shadowbasics.sign.break");
        protectAttached = cfg.getBool("protection.protect-attached", true);

        feedbackSound = MessageService.soundOf(cfg.getString("feedback.sound.name", "UI_BUTTON_CLICK"));
        feedbackVolume = (float) cfg.getDouble("feedback.sound.volume", 0.6);
        feedbackPitch = (float) cfg.getDouble("feedback.sound.pitch", 1.2);

        ConfigurationSection root = cfg.section("types");
        if (root == null) return;

        for (String id : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(id);
            if (sec == null) continue;

            String tag = sec.getString("tag", id);
            // The tag defaults to the section name; cost is read by its full path and defaults to
            // zero, and cooldown stays null unless the key is present. Example: a section dive
            // with no tag key is stored under "dive" and matched by [Dive] or [DIVE].
            types.put(tag.toLowerCase(Locale.ROOT), new SignType(
                    id.toLowerCase(Locale.ROOT),
                    tag,
                    sec.getString("create-permission"),
                    sec.getString("use-permission"),
                    sec.getStringList("format"),
                    sec.getStringList("actions"),
                    cfg.getDecimal("types." + id + ".cost.amount", BigDecimal.ZERO),
                    sec.contains("cooldown") ? TimeUtil.parse(sec.getString("cooldown", "")) : null));
        }
    }

    private SignType typeOf(String firstLine) {
        if (firstLine == null) return null;
        String line = firstLine.trim();
        // Outer spaces are trimmed and at least one character is needed between the brackets: "[]"
        // has length 2 and is rejected, while "[dive]" looks up "dive".
        if (line.length() < 3 || line.charAt(0) != '[' || line.charAt(line.length() - 1) != ']') return null;
        return types.get(line.substring(1, line.length() - 1).toLowerCase(Locale.ROOT));
    }

    /**
     * Gives the line as plain text without formatting; an index outside 0-3 or past the side's
     * lines yields an empty string.
     */
    private static String plainLine(Sign sign, Side side, int index) {
        if (index < 0 || index > 3) return "";
        List<Component> lines = sign.getSide(side).lines();
        if (index >= lines.size()) return "";
        return PlainTextComponentSerializer.plainText().serialize(lines.get(index));
    }

    // ─────────────────────────────────────────────────────────────────────────────────
    // Listeners
    // ─────────────────────────────────────────────────────────────────────────────────

    /** Whichever face carries the tag also holds the actions. */
    private Side taggedSide(Sign sign) {
        // The front is checked first, so when both sides carry a tag the front one is used.
        if (typeOf(plainLine(sign, Side.FRONT, 0)) != null) return Side.FRONT;
        if (typeOf(plainLine(sign, Side.BACK, 0)) != null) return Side.BACK;
        return null;
    }

    private final class SignListener implements Listener {

        /** --- Creation ------------------------------------------------------------------ */
        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onCreate(SignChangeEvent event) {
            Player player = event.getPlayer();
            String first = PlainTextComponentSerializer.plainText()
                    .serialize(event.line(0) == null ? Component.empty() : event.line(0));

            SignType type = typeOf(first);
            if (type != null) {
                // A missing or blank create-permission lets anyone create the type.
                if (type.createPermission() != null && !type.createPermission().isBlank()
                        && !player.hasPermission(type.createPermission())) {
                    event.setCancelled(true);
                    core.messages().send(player, "sign.no-create-permission", "type", type.tag());
                    return;
                }

                // Keeps what the player wrote before the format rewrites the lines.
                String[] written = new String[4];
                for (int i = 0; i < 4; i++) {
                    written[i] = event.line(i) == null ? "" : PlainTextComponentSerializer.plainText().serialize(event.line(i));
                }

                List<String> format = type.format();
                for (int i = 0; i < 4; i++) {
                    if (i >= format.size()) continue;
                    String line = format.get(i);
                    // <lineN> copies what the player wrote on the line.
                    for (int n = 0; n < 4; n++) line = line.replace("<line" + (n + 1) + ">", written[n]);
                    event.line(i, core.messages().parse(line));
                }

                core.messages().send(player, "sign.created", "type", type.tag());
                core.audit().record(player, "sign-create", type.id(), null);
                return;
            }

            // Not a typed sign: if the author can use colours, paints the plain lines.
            if (coloursEnabled && player.hasPermission(colourPermission)) {
                for (int i = 0; i < 4; i++) {
                    if (event.line(i) == null) continue;
                    String raw = PlainTextComponentSerializer.plainText().serialize(event.line(i));
                    // Only lines with & or < are reparsed; others keep their text.
                    if (raw.indexOf('<') >= 0 || raw.indexOf('&') >= 0) {
                        // Turns & codes into § before parsing the line.
                        event.line(i, core.messages().parse(raw.replace('&', '§')));
                    }
                }
            }
        }

        /** --- Use ----------------------------------------------------------------------- */
        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onClick(PlayerInteractEvent event) {
            // Left clicks and clicks in the air pass through untouched.
            if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

            Block block = event.getClickedBlock();
            if (block == null || !(block.getState() instanceof Sign sign)) return;

            Side side = taggedSide(sign);
            if (side == null) return;

            SignType type = typeOf(plainLine(sign, side, 0));
            if (type == null) return;
            // A click on an action sign uses it, never opens the sign editor, where the tag could
            // be erased past the break protection.
            event.setCancelled(true);

            Player player = event.getPlayer();

            // As with creation, a missing or blank use-permission lets anyone use the sign.
            if (type.usePermission() != null && !type.usePermission().isBlank()
                    && !player.hasPermission(type.usePermission())) {
                core.messages().send(player, "sign.no-use-permission", "type", type.tag());
                return;
            }

            // Stamping the cooldown before the charge means a second click while the withdrawal is
            // pending is already refused.
            if (type.cooldown() != null && !type.cooldown().isZero()) {
                String action = "sign." + type.id();
                if (core.cooldowns().isOnCooldown(action, player.getUniqueId())) {
                    core.messages().send(player, "command.on-cooldown", "time",
                            TimeUtil.format(
                                    core.cooldowns().remainingDuration(action, player.getUniqueId())));
                    return;
                }
                core.cooldowns().set(action, player.getUniqueId(), type.cooldown());
            }

            // Actions are resolved from the sign's text at click time, before any payment
            // completes.
            List<String> actions = resolve(type, sign, side);

            BigDecimal cost = type.cost();
            // Null, zero, negative or economy-free costs skip the withdrawal and run the actions
            // at once.
            if (cost != null && cost.signum() > 0 && !core.economy().isFree(cost)) {
                // withdraw returns a future; the result is handled on the player's entity
                // scheduler, and this handler returns without running the actions itself.
                core.economy().withdraw(player.getUniqueId(), cost, "sign:" + type.id())
                        .thenAccept(result -> core.scheduler().entity(player, () -> {
                            if (!result.ok()) {
                                // Nothing was used, so the cooldown stamped above is lifted again.
                                core.cooldowns().set("sign." + type.id(), player.getUniqueId(), null);
                                core.messages().send(player, "economy.not-enough", "amount",
                                        core.economy().format(cost, core.messages().localeOf(player)));
                                return;
                            }
                            fire(player, actions);
                        }));
                return;
            }
            fire(player, actions);
        }

        private List<String> resolve(SignType type, Sign sign, Side side) {
            List<String> resolved = new ArrayList<>(type.actions().size());
            for (String action : type.actions()) {
                String line = action;
                for (int i = 1; i < 4; i++) line = line.replace("<line" + (i + 1) + ">", plainLine(sign, side, i).trim());
                resolved.add(line);
            }
            return resolved;
        }

        /**
         * Plays the optional feedback sound, then hands the resolved actions to the core action
         * runner for this player.
         */
        private void fire(Player player, List<String> actions) {
            if (feedbackSound != null) {
                player.playSound(player.getLocation(), feedbackSound, feedbackVolume, feedbackPitch);
            }
            core.actions().run(player, actions);
        }

        /** --- Protection ------------------------------------------------------------------- */
        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onBreak(BlockBreakEvent event) {
            // With preventBreak off, or for holders of breakPermission, every break goes ahead.
            if (!preventBreak) return;
            Player player = event.getPlayer();
            if (player.hasPermission(breakPermission)) return;

            Block block = event.getBlock();
            if (block.getState() instanceof Sign sign && taggedSide(sign) != null) {
                event.setCancelled(true);
                core.messages().send(player, "sign.protected");
                return;
            }

            // Breaking the block a sign is attached to would pop the sign off, bypassing the
            // protection without touching the sign itself.
            if (!protectAttached) return;
            // Checks the four horizontal neighbours and the block above; a tagged neighbour
            // cancels the break only when supports finds it held up by the broken block.
            for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP)) {
                Block neighbour = block.getRelative(face);
                if (!(neighbour.getState() instanceof Sign attached)) continue;
                if (taggedSide(attached) == null) continue;
                if (!supports(block, neighbour)) continue;

                event.setCancelled(true);
                core.messages().send(player, "sign.protected-attached");
                return;
            }
        }

        private boolean supports(Block block, Block signBlock) {
            BlockData data = signBlock.getBlockData();
            // A wall sign hangs on the block behind it, opposite its facing: one facing north is
            // held by the block to its south.
            if (data instanceof WallSign wall) {
                return signBlock.getRelative(wall.getFacing().getOppositeFace()).equals(block);
            }
            // Other directional blocks whose type name ends in _SIGN count as resting on the block
            // below.
            if (data instanceof Directional
                    && signBlock.getType().name().endsWith("_SIGN")) {
                return signBlock.getRelative(BlockFace.DOWN).equals(block);
            }
            // Any other sign: it rests on the block below.
            return signBlock.getRelative(BlockFace.DOWN).equals(block)
                    && block.getType() != Material.AIR;
        }
    }
}
