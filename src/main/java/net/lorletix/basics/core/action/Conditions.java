package net.lorletix.basics.core.action;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Locale;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.util.NumberUtil;
import net.lorletix.basics.core.util.TimeUtil;
import net.lorletix.basics.module.core.PlayerProfile;
import net.lorletix.basics.module.core.ProfileService;
import net.lorletix.basics.module.vip.VipService;

import org.bukkit.entity.Player;

/**
 * Evaluates textual conditions used by {@code if:<condition> ? <a> : <b>}
 * actions. Supported forms:
 * {@code permission:node}, {@code perm:node}, {@code has-vip[:tier]}, {@code vip[:tier]},
 * {@code world:name}, {@code gamemode:MODE}, {@code money:AMOUNT}, {@code playtime:DURATION},
 * {@code level:N}, {@code health:N}, {@code sneaking}, {@code flying}, {@code op},
 * {@code item-in-hand:MATERIAL}. Any condition may be negated with a leading {@code !}.
 *
 * <p>Money and playtime evaluate against cached state (economy cache, loaded
 * profile) so they stay synchronous; an unloaded value resolves to false.
 * Unknown condition types log a warning and evaluate false.
 */
public final class Conditions {

    private Conditions() {
    }

    /** Evaluates {@code raw} for {@code player}. Blank conditions are vacuously true. */
    public static boolean test(ShadowCore core, Player player, String raw) {
        // A blank condition is true, so "if: ? a" always runs a.
        if (raw == null || raw.isBlank()) return true;
        String condition = raw.trim();
        // Only one leading '!' is stripped; "!!op" evaluates "!op" as an unknown type, which is
        // false, and then negates that to true.
        boolean negate = condition.startsWith("!");
        if (negate) condition = condition.substring(1).trim();
        boolean result = evaluate(core, player, condition);
        // XOR: negation flips the result.
        return negate != result;
    }

    private static boolean evaluate(ShadowCore core, Player player, String condition) {
        int colon = condition.indexOf(':');
        String type = (colon < 0 ? condition : condition.substring(0, colon)).toLowerCase(Locale.ROOT);
        String value = colon < 0 ? "" : condition.substring(colon + 1).trim();
        switch (type) {
            case "permission", "perm" -> {
                return player.hasPermission(value);
            }
            case "vip", "has-vip" -> {
                return hasVip(core, player, value);
            }
            case "world" -> {
                return player.getWorld().getName().equalsIgnoreCase(value);
            }
            case "gamemode" -> {
                return player.getGameMode().name().equalsIgnoreCase(value);
            }
            case "sneaking" -> {
                return player.isSneaking();
            }
            case "flying" -> {
                return player.isFlying();
            }
            case "op" -> {
                return player.isOp();
            }
            case "level" -> {
                // Thresholds are inclusive; health, a double, is compared against the whole-number
                // threshold.
                return player.getLevel() >= intOf(value);
            }
            case "money" -> {
                return hasMoney(core, player, value);
            }
            case "playtime" -> {
                return hasPlaytime(core, player, value);
            }
            case "health" -> {
                return player.getHealth() >= intOf(value);
            }
            case "item-in-hand" -> {
                return player.getInventory().getItemInMainHand().getType().name().equalsIgnoreCase(value);
            }
            // Unknown types are false, which a leading '!' turns into true.
            default -> {
                core.logger().warning("Unknown condition: " + type);
                return false;
            }
        }
    }

    private static boolean hasVip(ShadowCore core, Player player, String tier) {
        VipService vip = core.serviceOrNull(VipService.class);
        if (vip == null) return false;
        // A blank tier or "any" matches any tier. Without the VIP service every VIP check is
        // false.
        if (tier.isBlank() || tier.equalsIgnoreCase("any")) return vip.hasAnyTier(player.getUniqueId());
        return vip.hasTier(player.getUniqueId(), tier);
    }

    private static boolean hasMoney(ShadowCore core, Player player, String value) {
        BigDecimal needed = NumberUtil.parseAmount(value);
        if (needed == null) return false;
        // Cache-only, so an uncached balance is false, and "!money:100" is then true regardless of
        // the real balance.
        return core.economy().cachedBalance(player.getUniqueId())
                .map(balance -> balance.compareTo(needed) >= 0)
                .orElse(false);
    }

    private static boolean hasPlaytime(ShadowCore core, Player player, String value) {
        Duration needed = TimeUtil.parse(value);
        if (needed == null) return false;
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) return false;
        // A profile that is not loaded evaluates false, the same as too little playtime.
        return profiles.of(player.getUniqueId())
                .map(PlayerProfile::playtime)
                .map(played -> played.compareTo(needed) >= 0)
                .orElse(false);
    }

    /**
     * Because the fallback is Integer.MAX_VALUE, a negated malformed level or health check is
     * always true.
     */
    private static int intOf(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            return Integer.MAX_VALUE; // malformed threshold can never be met
        }
    }
}
