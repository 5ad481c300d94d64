/*
 * Two flags, and isComplete is true only when both are set.
 */
package app.export;

public final class DualFlag {
    public boolean enabled;
    public boolean locked;

    public final boolean isComplete() {
        return enabled && locked;
    }
}
