package net.lorletix.basics.api.economy;

import java.math.BigDecimal;
import java.util.concurrent.CompletableFuture;

/**
 * A reserved-but-not-yet-spent portion of an account balance.
 *
 * <p>Obtain one with {@link EconomyProvider#hold(java.util.UUID, String, java.math.BigDecimal)}
 * before starting a long operation whose cost should not be spendable by something else
 * in the meantime. Commit it with {@link #commit(String)} to actually debit, or release it
 * with {@link #release()} to cancel.
 */
public interface EconomyHold {

    /** Whether the hold was granted. */
    boolean isSuccess();

    /** The reserved amount. */
    BigDecimal amount();

    /** Debits the reserved amount, returning the resulting balance. */
    CompletableFuture<EconomyResult> commit(String reason);

    /** Cancels the hold, returning the reserved amount to the available balance. */
    CompletableFuture<Void> release();

    /** A hold with no escrow behind it, for free operations that still share a code path. */
    static EconomyHold free() {
        // Always granted with a zero amount. Commit debits nothing and reports
        // EconomyResult.success(), whose newBalance is zero and not a real balance. Release does
        // nothing.
        return new EconomyHold() {
            @Override public boolean isSuccess() { return true; }
            @Override public BigDecimal amount() { return BigDecimal.ZERO; }
            @Override public CompletableFuture<EconomyResult> commit(String reason) {
                return CompletableFuture.completedFuture(EconomyResult.success());
            }
            @Override public CompletableFuture<Void> release() {
                return CompletableFuture.completedFuture(null);
            }
        };
    }

    /** A hold that was not granted - the caller should abort its operation. */
    static EconomyHold failed(BigDecimal missing) {
        // Never granted. amount() returns the shortfall passed in, not a reserved sum. Commit
        // always reports InsufficientFunds with that same shortfall, and release does nothing
        // because nothing was reserved.
        return new EconomyHold() {
            @Override public boolean isSuccess() { return false; }
            @Override public BigDecimal amount() { return missing; }
            @Override public CompletableFuture<EconomyResult> commit(String reason) {
                return CompletableFuture.completedFuture(new EconomyResult.InsufficientFunds(missing));
            }
            @Override public CompletableFuture<Void> release() {
                return CompletableFuture.completedFuture(null);
            }
        };
    }
}
