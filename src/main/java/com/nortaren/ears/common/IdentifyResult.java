/*
 * Immutable, serializable record of one identification match, holding an id, a confidence, a
 * distance and a timestamp that are set at construction and only read afterward.
 */
package com.nortaren.ears.common;

import java.io.Serializable;

public final class IdentifyResult implements Serializable {
    private static final long serialVersionUID = -8941046792231333309L;

    private final String id;
    private final short confidence;
    private final int distance;
    private final long timestamp;

    /**
     * The public constructor always sets distance to 0; a nonzero distance can only be set through
     * the private four-argument constructor.
     */
    public IdentifyResult(String id, short confidence, long timestamp) {
        this.id         = id;
        this.confidence = confidence;
        this.distance   = 0;
        this.timestamp  = timestamp;
    }

    private IdentifyResult(String id, short confidence, int distance, long timestamp) {
        this.id         = id;
        this.confidence = confidence;
        this.distance   = distance;
        this.timestamp  = timestamp;
    }

    public String getId() { return id; }
    public short  getConfidence() { return confidence; }
    public int    getDistance() { return distance; }
    public long   getTimestamp() { return timestamp; }
}
