package app.export;

import common.Composition;

/**
 * Immutable pair of a Composition and a float offset.
 */
public final class PositionHolder {
    public final Composition offsetHolder;
    public final float offset;

    public PositionHolder(Composition offsetHolder, float offset) {
        this.offsetHolder = offsetHolder;
        this.offset = offset;
    }
}
