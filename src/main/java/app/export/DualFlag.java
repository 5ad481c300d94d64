package app.export;

public final class DualFlag {
    public boolean confirmed;
    public boolean accepted;

    /**
     * True only when both flags are set; either flag alone is not enough.
     */
    public final boolean isComplete() {
        return confirmed && accepted;
    }
}
