package net.lorletix.basics.core.economy;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import net.lorletix.basics.api.economy.EconomyProvider;
import net.lorletix.basics.api.economy.EconomyResult;
import net.lorletix.basics.api.suite.SuiteRegistry;
import net.lorletix.basics.core.util.NumberUtil;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Everything that costs or pays money goes through here. The money itself lives in the suite's
 * {@link EconomyProvider}, published in the Bukkit services registry by the economy plug-in; this
 * bridge follows it as it appears or goes away, and decides what a cost means while there is none
 * ({@code economy.free-when-missing}).
 */
public final class EconomyBridge {

    /** Where costs go: a suite provider, nowhere because they are waived, or nowhere at all. */
    public enum Source { SUITE, FREE, NONE }

    private static final String AUTO = "AUTO";
    private static final String DEFAULT_CURRENCY = "default";

    private final Logger logger;
    private final SuiteRegistry suite;

    // Defaults as config.yml writes them, since configure only runs when that file exists.
    private volatile String wanted = AUTO;
    private volatile String currency = DEFAULT_CURRENCY;
    private volatile boolean freeWhenMissing = true;
    private volatile boolean configured;
    private volatile EconomyProvider provider;

    public EconomyBridge(Logger logger, SuiteRegistry suite) {
        this.logger = logger;
        this.suite = suite;
    }

    /**
     * Applies the economy settings and starts following the provider.
     *
     * @param provider "AUTO" for whichever provider is registered, otherwise the provider's id
     * @param currency "default" for the provider's own default currency
     */
    public void configure(String provider, String currency, boolean freeWhenMissing) {
        this.wanted = provider == null || provider.isBlank() ? AUTO : provider.trim();
        this.currency = currency == null || currency.isBlank() ? DEFAULT_CURRENCY : currency.trim();
        this.freeWhenMissing = freeWhenMissing;
        if (configured) {
            bind();
            return;
        }
        configured = true;
        // The watcher stays for the server's lifetime, so a provider that loads after us, is
        // replaced, or goes away is picked up without a reload.
        suite.require(EconomyProvider.class, found -> bind(), this::bind);
        if (provider() == null) {
            logger.info("No economy provider yet: costs are "
                    + (this.freeWhenMissing ? "free" : "refused") + " until one registers.");
        }
    }

    public Source source() {
        if (active() != null) return Source.SUITE;
        return freeWhenMissing ? Source.FREE : Source.NONE;
    }

    /** True when nothing has to be paid: no amount, or no economy while that makes costs free. */
    public boolean isFree(BigDecimal amount) {
        if (amount == null || amount.signum() <= 0) return true;
        return active() == null && freeWhenMissing;
    }

    public CompletableFuture<EconomyResult> withdraw(UUID player, BigDecimal amount, String reason) {
        if (amount == null || amount.signum() <= 0) {
            return CompletableFuture.completedFuture(EconomyResult.success());
        }
        EconomyProvider economy = active();
        if (economy == null) {
            return CompletableFuture.completedFuture(freeWhenMissing
                    ? EconomyResult.success() : new EconomyResult.Unavailable("no economy provider"));
        }
        return economy.withdraw(player, currencyOf(economy), amount, reason);
    }

    public CompletableFuture<EconomyResult> deposit(UUID player, BigDecimal amount, String reason) {
        if (amount == null || amount.signum() <= 0) {
            return CompletableFuture.completedFuture(EconomyResult.success());
        }
        EconomyProvider economy = active();
        // Free costs do not make free money: without a provider there is nowhere to pay into.
        if (economy == null) {
            return CompletableFuture.completedFuture(new EconomyResult.Unavailable("no economy provider"));
        }
        return economy.deposit(player, currencyOf(economy), amount, reason);
    }

    public String format(BigDecimal amount, Locale locale) {
        EconomyProvider economy = active();
        if (economy == null) return NumberUtil.format(amount, 2, locale);
        return economy.format(amount, currencyOf(economy), locale);
    }

    /** The provider's cached balance; empty when it has none cached or there is no provider. */
    public Optional<BigDecimal> cachedBalance(UUID player) {
        EconomyProvider economy = active();
        if (economy == null) return Optional.empty();
        return economy.cachedBalance(player, currencyOf(economy));
    }

    private EconomyProvider active() {
        EconomyProvider economy = provider();
        return economy != null && economy.available() ? economy : null;
    }

    private EconomyProvider provider() {
        // Without configure (no config.yml) nothing is followed, so ask the registry each time.
        return configured ? provider : suite.find(EconomyProvider.class).orElse(null);
    }

    private String currencyOf(EconomyProvider economy) {
        String value = currency;
        return value.equalsIgnoreCase(DEFAULT_CURRENCY) ? economy.defaultCurrency() : value;
    }

    /** Picks the registered provider that the settings ask for, logging when the choice changes. */
    private synchronized void bind() {
        EconomyProvider chosen = null;
        for (RegisteredServiceProvider<EconomyProvider> registration
                : Bukkit.getServicesManager().getRegistrations(EconomyProvider.class)) {
            EconomyProvider candidate = registration.getProvider();
            if (wanted.equalsIgnoreCase(AUTO) || wanted.equalsIgnoreCase(candidate.id())) {
                // Registrations come highest priority first; keep the first match.
                chosen = candidate;
                break;
            }
        }
        EconomyProvider previous = provider;
        provider = chosen;
        if (chosen == previous) return;
        if (chosen != null) {
            logger.info("Economy provider: " + chosen.id());
        } else {
            logger.warning("Economy provider " + (previous == null ? wanted : previous.id())
                    + " is gone: costs are " + (freeWhenMissing ? "free" : "refused") + " until one registers.");
        }
    }
}
