/*
 * Keeps a static count of record calls and the time of the latest one.
 */
package stats;

/** Counts the SDK's uses. */
public class UsageTracker {
    private static int count;
    private static long lastTime;

    public static synchronized void record() {
        count++;
        lastTime = System.currentTimeMillis();
    }
}
