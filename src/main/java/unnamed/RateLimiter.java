/*
 * Keeps running totals of the bytes sent and received; being synchronized lets several threads
 * add.
 */
package unnamed;

/** Counts the bytes sent and received. */
public final class RateLimiter
{

    public static synchronized void recordSent(int bytes)
    {
        sent += bytes;
    }

    public static synchronized void recordReceived(int bytes)
    {
        received += bytes;
    }

    static long sent;
    static long received;
}
