package net.lorletix.basics.module.kit;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.UnaryOperator;

import net.kyori.adventure.title.Title;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.api.economy.EconomyProvider;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.core.text.MessageService;
import net.lorletix.basics.core.util.TimeUtil;
import net.lorletix.basics.module.core.PlayerProfile;
import net.lorletix.basics.module.core.ProfileService;
import net.lorletix.basics.module.vip.VipService;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * The kits from {@code kits/*.yml}, what each player may claim, and the claim itself. Claims are
 * cached for online players so {@link #availability} stays synchronous (the menu sorts with it).
 */
public final class KitService {

    /** Why a kit can or cannot be claimed right now. */
    public sealed interface Availability {
        record Available() implements Availability { }
        record Cooldown(Duration left) implements Availability { }
        record NoPermission() implements Availability { }
        record NeedPlaytime(Duration required) implements Availability { }
        record NeedLevel(int required) implements Availability { }
        record NeedTier(String tier) implements Availability { }
        record WrongWorld() implements Availability { }
        record MaxClaims() implements Availability { }
        /** {@code enabled: false} in the kit file. */
        record Disabled() implements Availability { }
        /** A first-join-only kit and the player has played before. */
        record FirstJoinOnly() implements Availability { }
        /** A once-only kit that was already claimed. */
        record Claimed() implements Availability { }
        /** The player's claims are still being read from storage. */
        record Loading() implements Availability { }
    }

    private final ShadowCore core;
    /** Lower-case id → kit; replaced whole by loadKits. */
    private volatile Map<String, Kit> kits = Map.of();
    private volatile List<Kit> ordered = List.of();
    /** Online player → lower-case kit id → claim. */
    private final Map<UUID, Map<String, Records.KitClaim>> claims = new ConcurrentHashMap<>();
    /** "uuid:kit" while a paid claim waits for the economy, so a second click cannot pay twice. */
    private final Set<String> paying = ConcurrentHashMap.newKeySet();
    /** Players whose queue is being delivered, so two deliveries cannot hand out one entry twice. */
    private final Set<UUID> delivering = ConcurrentHashMap.newKeySet();

    public KitService(ShadowCore core) {
        this.core = core;
    }

    // --- kits ----------------------------------------------------------------------------------

    /** Re-reads {@code kits/*.yml}; a file deleted from disk drops its kit. */
    public void loadKits() {
        core.configs().refresh("kits");
        Map<String, Kit> map = new LinkedHashMap<>();
        for (ConfigFile file : core.configs().allIn("kits/")) {
            String name = file.file().getName();
            String id = name.substring(0, name.length() - ".yml".length());
            try {
                map.put(id.toLowerCase(Locale.ROOT), new Kit(id, file, core.messages(), core.customItems()));
            } catch (Exception e) {
                core.logger().warning("kits/" + name + " could not be read: " + e.getMessage());
            }
        }
        List<Kit> list = new ArrayList<>(map.values());
        // Heaviest first, as the menu lists them; ties by id so the order is stable.
        list.sort(Comparator.comparingInt(Kit::weight).reversed().thenComparing(Kit::id));
        kits = map;
        ordered = List.copyOf(list);
    }

    public Optional<Kit> kit(String id) {
        return id == null ? Optional.empty() : Optional.ofNullable(kits.get(id.toLowerCase(Locale.ROOT)));
    }

    public List<Kit> ordered() {
        return ordered;
    }

    // --- per player ----------------------------------------------------------------------------

    /** On join: read the claims and hand out anything queued. */
    public void load(Player player) {
        UUID uuid = player.getUniqueId();
        core.storage().kits().loadClaims(uuid).thenAccept(stored -> {
            Map<String, Records.KitClaim> byKit = new ConcurrentHashMap<>();
            for (Records.KitClaim claim : stored.values()) {
                byKit.put(claim.kit().toLowerCase(Locale.ROOT), claim);
            }
            // A player who left while the read ran is not cached again.
            if (Bukkit.getPlayer(uuid) != null) claims.put(uuid, byKit);
        }).exceptionally(err -> {
            // The kits stay "loading" (not claimable) rather than forgetting past claims.
            core.errors().report(err, "kit-claims");
            return null;
        });
        deliverQueue(player);
    }

    public void unload(UUID player) {
        claims.remove(player);
        // A task for a player who left is dropped by the scheduler, so its marks are cleared here.
        delivering.remove(player);
        paying.removeIf(key -> key.startsWith(player + ":"));
    }

    /** Gives the items that did not fit earlier; whatever still does not fit stays queued. */
    public void deliverQueue(Player player) {
        UUID uuid = player.getUniqueId();
        if (!delivering.add(uuid)) return;
        core.storage().kits().loadQueue(uuid).whenComplete((entries, err) -> {
            if (err != null || entries == null || entries.isEmpty()) {
                delivering.remove(uuid);
                if (err != null) core.errors().report(err, "kit-queue");
                return;
            }
            core.scheduler().entity(player, () -> {
                try {
                    int given = 0;
                    int waiting = 0;
                    for (Records.KitQueueEntry entry : entries) {
                        ItemStack stack;
                        try {
                            stack = ItemStack.deserializeBytes(entry.payload());
                        } catch (Exception e) {
                            // An entry that no longer decodes can never be given.
                            core.storage().kits().deleteQueue(uuid, entry.id());
                            continue;
                        }
                        Map<Integer, ItemStack> rest = player.getInventory().addItem(stack.clone());
                        if (rest.isEmpty()) {
                            core.storage().kits().deleteQueue(uuid, entry.id());
                            given++;
                            continue;
                        }
                        ItemStack left = rest.values().iterator().next();
                        if (left.getAmount() < stack.getAmount()) {
                            core.storage().kits().updateQueue(uuid, entry.id(), left.serializeAsBytes());
                        }
                        waiting++;
                    }
                    if (given > 0) {
                        core.messages().send(player, "kits.queue-delivered", "count", String.valueOf(given));
                    }
                    if (waiting > 0) {
                        core.messages().send(player, "kits.queue-waiting", "count", String.valueOf(waiting));
                    }
                } finally {
                    delivering.remove(uuid);
                }
            });
        });
    }

    // --- availability --------------------------------------------------------------------------

    public Availability availability(Player player, Kit kit) {
        if (!kit.enabled()) return new Availability.Disabled();
        if (!kit.open() && !player.hasPermission(kit.permission())) return new Availability.NoPermission();
        if (!kit.worlds().isEmpty() && kit.worlds().stream()
                .noneMatch(world -> world.equalsIgnoreCase(player.getWorld().getName()))) {
            return new Availability.WrongWorld();
        }
        // Read as SpawnModule reads a first join.
        if (kit.firstJoinOnly() && player.hasPlayedBefore()) return new Availability.FirstJoinOnly();
        if (kit.levelRequired() > 0 && player.getLevel() < kit.levelRequired()) {
            return new Availability.NeedLevel(kit.levelRequired());
        }
        if (!kit.playtimeRequired().isZero() && !hasPlaytime(player, kit.playtimeRequired())) {
            return new Availability.NeedPlaytime(kit.playtimeRequired());
        }
        if (kit.vipTierRequired() != null) {
            VipService vip = core.serviceOrNull(VipService.class);
            if (vip == null || !vip.hasTier(player.getUniqueId(), kit.vipTierRequired())) {
                return new Availability.NeedTier(kit.vipTierRequired());
            }
        }
        Map<String, Records.KitClaim> mine = claims.get(player.getUniqueId());
        if (mine == null) return new Availability.Loading();
        Records.KitClaim claim = mine.get(kit.id().toLowerCase(Locale.ROOT));
        int count = claim == null ? 0 : claim.count();
        // -1 means no limit.
        if (kit.maxClaims() >= 0 && count >= kit.maxClaims()) return new Availability.MaxClaims();
        if (claim == null) return new Availability.Available();
        Duration left = cooldownLeft(player, kit, claim.lastClaim());
        if (left == null) return new Availability.Claimed();
        return left.isZero() ? new Availability.Available() : new Availability.Cooldown(left);
    }

    private boolean hasPlaytime(Player player, Duration required) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) return false;
        return profiles.of(player.getUniqueId())
                .map(PlayerProfile::playtime)
                .map(played -> played.compareTo(required) >= 0)
                .orElse(false);
    }

    /** Time left before the next claim; null when the kit can never be claimed again. */
    private Duration cooldownLeft(Player player, Kit kit, long last) {
        long now = System.currentTimeMillis();
        return switch (kit.cooldownMode()) {
            case ONCE -> null;
            // Calendar resets at local midnight, as command rules count DAILY and WEEKLY.
            case DAILY -> untilReset(last, now, day -> day.plusDays(1));
            case WEEKLY -> untilReset(last, now, day -> day.plusWeeks(1));
            case MONTHLY -> untilReset(last, now, day -> day.plusMonths(1));
            case DURATION -> {
                Duration wait = kit.cooldown();
                if (TimeUtil.isPermanent(wait)) yield null;
                if (kit.respectVipMultiplier()) {
                    VipService vip = core.serviceOrNull(VipService.class);
                    double factor = vip == null ? 1.0
                            : vip.multiplier(player.getUniqueId(), "kits.cooldown-multiplier", 1.0);
                    // A factor of zero or below is ignored, as for command cooldowns.
                    if (factor > 0 && factor != 1.0) wait = Duration.ofMillis((long) (wait.toMillis() * factor));
                }
                long ready = last + wait.toMillis();
                yield ready <= now ? Duration.ZERO : Duration.ofMillis(ready - now);
            }
        };
    }

    private static Duration untilReset(long last, long now, UnaryOperator<LocalDate> next) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate lastDay = Instant.ofEpochMilli(last).atZone(zone).toLocalDate();
        long readyAt = next.apply(lastDay).atStartOfDay(zone).toInstant().toEpochMilli();
        return readyAt <= now ? Duration.ZERO : Duration.ofMillis(readyAt - now);
    }

    // --- claiming ------------------------------------------------------------------------------

    /**
     * Claims a kit for the player. {@code force} is a gift (actions, vouchers): no checks, no
     * cost, and no claim record, so it does not start the player's own cooldown.
     */
    public void claim(Player player, Kit kit, boolean force) {
        if (!force) {
            Availability state = availability(player, kit);
            if (!(state instanceof Availability.Available)) {
                // The same answers as the kit menu gives on a click.
                KitMenu.explain(core, player, state);
                return;
            }
            if (kit.costLevels() > 0 && player.getLevel() < kit.costLevels()) {
                core.messages().send(player, "kits.not-enough-levels", "levels", String.valueOf(kit.costLevels()));
                return;
            }
        }
        // CANCEL refuses before anything is taken or given.
        if (kit.fullInventory() == Kit.FullInventory.CANCEL && !fits(player, kit)) {
            core.messages().send(player, "kits.inventory-full");
            return;
        }
        BigDecimal cost = force ? BigDecimal.ZERO : kit.cost();
        if (core.economy().isFree(cost)) {
            give(player, kit, force);
            return;
        }
        String key = player.getUniqueId() + ":" + kit.id();
        if (!paying.add(key)) return;
        core.economy().withdraw(player.getUniqueId(), cost, "kit:" + kit.id()).whenComplete((result, err) ->
                core.scheduler().entity(player, () -> {
                    paying.remove(key);
                    if (err != null || result == null || !result.ok()) {
                        core.messages().send(player, "economy.not-enough", "amount", cost.toPlainString());
                        return;
                    }
                    give(player, kit, false);
                }));
    }

    /** One free storage slot per item: stacking is not counted, so this never promises too much. */
    private static boolean fits(Player player, Kit kit) {
        int free = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack == null || stack.getType().isAir()) free++;
        }
        return free >= kit.items().size();
    }

    private void give(Player player, Kit kit, boolean force) {
        UUID uuid = player.getUniqueId();
        PlayerInventory inventory = player.getInventory();
        List<ItemStack> leftovers = new ArrayList<>();
        for (Kit.ItemSpec spec : kit.items()) {
            if (spec.chance() < 1.0 && ThreadLocalRandom.current().nextDouble() >= spec.chance()) continue;
            ItemStack stack = spec.stack().clone();
            if (spec.slot() >= 0 && spec.slot() < inventory.getSize()) {
                ItemStack there = inventory.getItem(spec.slot());
                if (there == null || there.getType().isAir()) {
                    inventory.setItem(spec.slot(), stack);
                    continue;
                }
            }
            leftovers.addAll(inventory.addItem(stack).values());
        }
        if (!leftovers.isEmpty()) {
            if (kit.fullInventory() == Kit.FullInventory.QUEUE) {
                for (ItemStack stack : leftovers) {
                    core.storage().kits().pushQueue(uuid, kit.id(), stack.serializeAsBytes());
                }
                core.messages().send(player, "kits.queued", "count", String.valueOf(leftovers.size()));
            } else {
                // DROP, and what CANCEL's slot count could not foresee.
                for (ItemStack stack : leftovers) player.getWorld().dropItemNaturally(player.getLocation(), stack);
            }
        }
        if (!force && kit.costLevels() > 0) player.setLevel(Math.max(0, player.getLevel() - kit.costLevels()));
        reward(player, kit);
        feedback(player, kit);

        if (!force) {
            long now = System.currentTimeMillis();
            Map<String, Records.KitClaim> mine = claims.computeIfAbsent(uuid, u -> new ConcurrentHashMap<>());
            Records.KitClaim previous = mine.get(kit.id().toLowerCase(Locale.ROOT));
            Records.KitClaim next = new Records.KitClaim(kit.id(), now, previous == null ? 1 : previous.count() + 1);
            mine.put(kit.id().toLowerCase(Locale.ROOT), next);
            core.storage().kits().saveClaim(uuid, next).exceptionally(err -> {
                core.errors().report(err, "kit-claim-save");
                return null;
            });
        }
    }

    private void reward(Player player, Kit kit) {
        if (kit.experience() > 0) player.giveExp(kit.experience());
        String reason = "kit:" + kit.id();
        for (Map.Entry<String, BigDecimal> money : kit.money().entrySet()) {
            if (money.getValue().signum() <= 0) continue;
            // "default" goes through the bridge and its configured currency; a named currency
            // needs the provider itself, since only it takes one.
            Optional<EconomyProvider> provider = money.getKey().equalsIgnoreCase("default")
                    ? Optional.empty() : core.suite().find(EconomyProvider.class);
            if (provider.isPresent() && provider.get().available()) {
                provider.get().deposit(player.getUniqueId(), money.getKey(), money.getValue(), reason);
            } else {
                core.economy().deposit(player.getUniqueId(), money.getValue(), reason);
            }
        }
        for (String command : kit.commands()) {
            String line = command.replace("<player>", player.getName()).trim();
            String toRun = line.startsWith("/") ? line.substring(1) : line;
            core.scheduler().global(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), toRun));
        }
    }

    private void feedback(Player player, Kit kit) {
        Object name = MessageService.formatted(kit.displayName());
        if (kit.feedbackMessage() != null) {
            core.messages().sendRaw(player, kit.feedbackMessage(), "player", player.getName(), "kit", name);
        } else {
            core.messages().send(player, "kits.claimed", "kit", name);
        }
        if (kit.feedbackTitle() != null || kit.feedbackSubtitle() != null) {
            player.showTitle(Title.title(
                    core.messages().parse(kit.feedbackTitle() == null ? "" : kit.feedbackTitle(),
                            "player", player.getName(), "kit", name),
                    core.messages().parse(kit.feedbackSubtitle() == null ? "" : kit.feedbackSubtitle(),
                            "player", player.getName(), "kit", name)));
        }
        Sound sound = MessageService.soundOf(kit.feedbackSound());
        if (sound != null) player.playSound(player.getLocation(), sound, 1f, 1f);
        if (kit.broadcast() != null) {
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                core.messages().sendRaw(viewer, kit.broadcast(), "player", player.getName(), "kit", name);
            }
        }
    }
}
