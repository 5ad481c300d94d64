package app.export;

/**
 * Pairs a label with a long timestamp. Both are fixed at construction.
 */
public final class TimestampedLabel {
    public final String label;
    public final long timestamp;

    public TimestampedLabel(String label, long timestamp) {
        this.label = label;
        this.timestamp = timestamp;
    }
}
