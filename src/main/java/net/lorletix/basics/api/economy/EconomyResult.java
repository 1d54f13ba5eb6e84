package net.lorletix.basics.api.economy;

import java.math.BigDecimal;

/**
 * Outcome of a mutating economy operation ({@code withdraw} / {@code deposit}).
 * Callers branch on the variant to produce precise player feedback.
 */
public sealed interface EconomyResult permits EconomyResult.Success, EconomyResult.InsufficientFunds,
        EconomyResult.Unavailable, EconomyResult.Error {

    /** The operation succeeded; {@code newBalance} is the balance after the change. */
    record Success(BigDecimal newBalance, long transactionId) implements EconomyResult {}

    /** A withdrawal exceeded the available balance. */
    record InsufficientFunds(BigDecimal missing) implements EconomyResult {}

    /** The backend could not serve the operation. */
    record Unavailable(String reason) implements EconomyResult {}

    /** A generic failure. */
    record Error(String message) implements EconomyResult {}

    /**
     * Only Success counts; InsufficientFunds, Unavailable and Error are all false.
     */
    default boolean ok() {
        return this instanceof Success;
    }

    /**
     * Marker result with a zero newBalance and transaction id 0, so callers must not read it as
     * the account's real balance.
     */
    static EconomyResult success() {
        return new Success(BigDecimal.ZERO, 0L);
    }
}
