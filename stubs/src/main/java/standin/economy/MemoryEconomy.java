// Stand-in for the suite economy plug-in's provider (ShadowEconomy): balances kept in memory.
package standin.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.lorletix.basics.api.economy.EconomyHold;
import net.lorletix.basics.api.economy.EconomyProvider;
import net.lorletix.basics.api.economy.EconomyResult;

/**
 * An {@link EconomyProvider} over an in-memory account table: one balance per player and
 * currency, starting at zero. Every account is in memory, so every balance counts as cached.
 */
public final class MemoryEconomy implements EconomyProvider {

    private record Account(UUID player, String currency) {
    }

    private final Map<Account, BigDecimal> balances = new ConcurrentHashMap<>();
    private final AtomicLong transactions = new AtomicLong();
    private volatile boolean available = true;

    @Override
    public String id() {
        return "shadoweconomy";
    }

    @Override
    public boolean available() {
        return available;
    }

    void available(boolean value) {
        available = value;
    }

    @Override
    public String defaultCurrency() {
        return "coins";
    }

    @Override
    public CompletableFuture<BigDecimal> balance(UUID player, String currency) {
        return CompletableFuture.completedFuture(get(player, currency));
    }

    @Override
    public Optional<BigDecimal> cachedBalance(UUID player, String currency) {
        return Optional.of(get(player, currency));
    }

    @Override
    public synchronized CompletableFuture<EconomyResult> withdraw(UUID player, String currency, BigDecimal amount,
                                                                  String reason) {
        if (amount == null || amount.signum() < 0) return done(new EconomyResult.Error("negative amount"));
        BigDecimal balance = get(player, currency);
        if (balance.compareTo(amount) < 0) return done(new EconomyResult.InsufficientFunds(amount.subtract(balance)));
        return done(new EconomyResult.Success(put(player, currency, balance.subtract(amount)),
                transactions.incrementAndGet()));
    }

    @Override
    public synchronized CompletableFuture<EconomyResult> deposit(UUID player, String currency, BigDecimal amount,
                                                                 String reason) {
        if (amount == null || amount.signum() < 0) return done(new EconomyResult.Error("negative amount"));
        return done(new EconomyResult.Success(put(player, currency, get(player, currency).add(amount)),
                transactions.incrementAndGet()));
    }

    /** Takes the amount off the balance now; commit keeps it taken, release gives it back. */
    @Override
    public synchronized CompletableFuture<EconomyHold> hold(UUID player, String currency, BigDecimal amount) {
        BigDecimal balance = get(player, currency);
        if (amount == null || amount.signum() <= 0) return CompletableFuture.completedFuture(EconomyHold.free());
        if (balance.compareTo(amount) < 0) {
            return CompletableFuture.completedFuture(EconomyHold.failed(amount.subtract(balance)));
        }
        put(player, currency, balance.subtract(amount));
        return CompletableFuture.completedFuture(new EconomyHold() {
            private boolean settled;

            @Override public boolean isSuccess() { return true; }
            @Override public BigDecimal amount() { return amount; }

            @Override
            public CompletableFuture<EconomyResult> commit(String reason) {
                synchronized (MemoryEconomy.this) {
                    settled = true;
                    return done(new EconomyResult.Success(get(player, currency), transactions.incrementAndGet()));
                }
            }

            @Override
            public CompletableFuture<Void> release() {
                synchronized (MemoryEconomy.this) {
                    if (!settled) put(player, currency, get(player, currency).add(amount));
                    settled = true;
                    return CompletableFuture.completedFuture(null);
                }
            }
        });
    }

    @Override
    public String format(BigDecimal amount, String currency, Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale == null ? Locale.US : locale);
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(amount) + " " + (currency == null ? defaultCurrency() : currency);
    }

    /** Sets a balance outright (the console line). */
    synchronized BigDecimal set(UUID player, String currency, BigDecimal amount) {
        return put(player, currency, amount);
    }

    BigDecimal get(UUID player, String currency) {
        return balances.getOrDefault(new Account(player, key(currency)), BigDecimal.ZERO);
    }

    private BigDecimal put(UUID player, String currency, BigDecimal amount) {
        balances.put(new Account(player, key(currency)), amount);
        return amount;
    }

    private String key(String currency) {
        return (currency == null ? defaultCurrency() : currency).toLowerCase(Locale.ROOT);
    }

    private static CompletableFuture<EconomyResult> done(EconomyResult result) {
        return CompletableFuture.completedFuture(result);
    }
}
