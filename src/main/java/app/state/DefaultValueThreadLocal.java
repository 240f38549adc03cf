/*
 * Thread-local whose starting value on each thread depends on kind: a Long zero for kind 0.
 */
package app.state;

public final class DefaultValueThreadLocal extends ThreadLocal {
    public final int kind;

    public DefaultValueThreadLocal(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object initialValue() {
        switch (kind) {
            case 0:
                return 0L;
            // Every other kind starts as Boolean false.
            default:
                return Boolean.FALSE;
        }
    }
}
