package net.lorletix.basics.core.command;

/**
 * What {@link CommandCtx#fail(String, Object...)} returns for a command to throw: a lang key and
 * its placeholder pairs, sent to the sender by the framework. Unchecked, because it is thrown
 * from run() overrides and Optional suppliers that declare nothing.
 */
public final class CommandFailure extends RuntimeException {

    private final String key;
    private final Object[] args;

    CommandFailure(String key, Object[] args) {
        // An expected outcome, not a bug: no stack trace, no suppression, so throwing it is cheap.
        super(key, null, false, false);
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    public String key() {
        return key;
    }

    public Object[] args() {
        return args;
    }
}
