package app.export;

/**
 * Pairs a payment kind label with its booking id. Both are fixed at construction.
 */
public final class TimestampedLabel {
    public final String label;
    public final long bookingId;

    public TimestampedLabel(String label, long bookingId) {
        this.label = label;
        this.bookingId = bookingId;
    }
}
