// Stand-in for the suite economy plug-in (ShadowEconomy): publishes an in-memory EconomyProvider.
package standin.economy;

import java.math.BigDecimal;
import java.util.Locale;

import net.lorletix.basics.api.economy.EconomyProvider;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in named "ShadowEconomy": on enable it registers its {@link MemoryEconomy} in the
 * server's services as the {@link EconomyProvider}, and takes it back on disable.
 */
public final class ShadowEconomyPlugin extends JavaPlugin {

    public static final String NAME = "ShadowEconomy";

    private final MemoryEconomy economy = new MemoryEconomy();

    @Override
    public void onEnable() {
        economy.available(true);
        getServer().getServicesManager().register(EconomyProvider.class, economy, this, ServicePriority.Normal);
    }

    @Override
    public void onDisable() {
        economy.available(false);
        getServer().getServicesManager().unregisterAll(this);
    }

    /**
     * The console line {@code eco set <player> <amount> [currency]} or
     * {@code eco show <player> [currency]}; {@code args} are the words after "eco".
     * Returns the text to print.
     */
    public static String console(String[] args) {
        String usage = "Usage: eco set <player> <amount> [currency] | eco show <player> [currency]";
        Plugin plugin = Bukkit.getPluginManager().getPlugin(NAME);
        if (!(plugin instanceof ShadowEconomyPlugin self) || !plugin.isEnabled()) return NAME + " is not enabled";
        if (args.length < 2) return usage;
        OfflinePlayer player = Bukkit.getPlayerExact(args[1]);
        if (player == null) player = Bukkit.getOfflinePlayerIfCached(args[1]);
        if (player == null) return "Unknown player " + args[1];
        MemoryEconomy economy = self.economy;
        String verb = args[0].toLowerCase(Locale.ROOT);
        if (verb.equals("set") && args.length >= 3) {
            BigDecimal amount;
            try {
                amount = new BigDecimal(args[2]);
            } catch (NumberFormatException e) {
                return "Not an amount: " + args[2];
            }
            if (amount.signum() < 0) return "Not an amount: " + args[2];
            String currency = args.length >= 4 ? args[3] : economy.defaultCurrency();
            economy.set(player.getUniqueId(), currency, amount);
            return player.getName() + " now has " + economy.format(amount, currency, Locale.US);
        }
        if (verb.equals("show")) {
            String currency = args.length >= 3 ? args[2] : economy.defaultCurrency();
            return player.getName() + " has "
                    + economy.format(economy.get(player.getUniqueId(), currency), currency, Locale.US);
        }
        return usage;
    }
}
