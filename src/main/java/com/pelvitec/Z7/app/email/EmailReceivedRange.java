/*
 * Describes one received-time bucket: a display label, a half-open window [lowerBound, upperBound)
 * in which -1 means unbounded, and the list position where the bucket starts, which stays -1 until
 * assigned.
 */
package com.pelvitec.Z7.app.email;

class EmailReceivedRange {

    final EmailReceivedIndexer indexer;

    String label;
    long lowerBound = -1;
    long upperBound = -1;
    int position = -1;

    EmailReceivedRange(EmailReceivedIndexer indexer, String label, long lowerBound, long upperBound) {
        this.indexer = indexer;
        this.label = label;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    boolean hasPosition() {
        return position != -1;
    }

    public boolean isReached(int position) {
        return hasPosition() && position >= this.position;
    }

    /**
     * For example, bounds 100 and 200 accept 100 and 199 but not 200; with lowerBound -1, any
     * value below 200 matches.
     */
    boolean isInWindow(long received) {
        if (lowerBound == -1 || received >= lowerBound) {
            if (upperBound == -1 || received < upperBound) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return label;
    }
}
