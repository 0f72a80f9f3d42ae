/*
 * Plain mutable holder for the review widget's stats: update time, ok flag, hot pending count,
 * appeal count and pending count.
 */
package app.util;

public final class ReviewStats {
    public String updatedAt;
    public boolean ok;
    public int hotPendingCount;
    public int appealCount;
    public int pendingCount;
}
