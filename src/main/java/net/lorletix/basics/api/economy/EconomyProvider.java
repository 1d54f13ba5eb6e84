package net.lorletix.basics.api.economy;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Abstraction over a server economy backend.
 *
 * <p>Amounts are {@link BigDecimal}. All mutating operations are asynchronous.
 */
public interface EconomyProvider {

    /** Stable identifier of the backend. */
    String id();

    /** Whether the backend is actually functional. */
    boolean available();

    /** The default currency id used when callers omit one. */
    String defaultCurrency();

    /** Fetches a balance. */
    CompletableFuture<BigDecimal> balance(UUID player, String currency);

    /** A synchronous cache-only balance lookup, for hot paths. */
    Optional<BigDecimal> cachedBalance(UUID player, String currency);

    /** Withdraws funds, failing with {@link EconomyResult.InsufficientFunds} when short. */
    CompletableFuture<EconomyResult> withdraw(UUID player, String currency, BigDecimal amount, String reason);

    /** Deposits funds. */
    CompletableFuture<EconomyResult> deposit(UUID player, String currency, BigDecimal amount, String reason);

    /**
     * Reserves {@code amount} against the balance without debiting it. See
     * {@link EconomyHold}.
     */
    CompletableFuture<EconomyHold> hold(UUID player, String currency, BigDecimal amount);

    /** Formats an amount for display. */
    String format(BigDecimal amount, String currency, Locale locale);
}
