package com.cydatra.orgsync;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * One organization of the accounting service: its name, its API key and the time of its last
 * fully successful synchronization, which is kept between runs per organization name.
 */
public final class Organization
{
    /** Without the system property orgsync.url, the hosted service's own address is used. */
    private static final String DEFAULT_URL = "https://%s.cashctrl.com";
    /**
     * Keyed by organization name in this package's user node; SyncTestBase clears the same node
     * through OrgSync.class.
     */
    private static final Preferences lastSynchronizedTimes = Preferences.userNodeForPackage(Organization.class);

    private final String name;
    private final String key;
    /** Milliseconds added to the stored time; -lsd sets it, 10 seconds by default. */
    private long lastSynchronizedDelta = 10000;

    public Organization(String name, String key)
    {
        this.name = name;
        this.key = key;
    }

    public String name() { return name; }

    public String url()
    {
        return String.format(System.getProperty("orgsync.url", DEFAULT_URL), name);
    }

    /** HTTP Basic authentication with the API key as user name and an empty password. */
    public String authorization()
    {
        // Example: key "k" encodes "k:" and gives "Basic azo=".
        return "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8));
    }

    public void lastSynchronizedDelta(long delta)
    {
        lastSynchronizedDelta = delta;
    }

    /** The stored time of the last synchronization (0 before the first) plus the delta. */
    public long lastSynchronized()
    {
        // Example: a stored 1000000 plus the default delta gives 1010000; before the first run it
        // is just the delta, 10000.
        return lastSynchronizedTimes.getLong(name, 0L) + lastSynchronizedDelta;
    }

    public void updateLastSynchronized()
    {
        lastSynchronizedTimes.putLong(name, System.currentTimeMillis());
        try
        {
            lastSynchronizedTimes.flush();
        }
        catch (BackingStoreException exception)
        {
            // A failed flush is only printed and the run goes on, so the time may not be there
            // next run.
            System.out.println("error: failed to store the last synchronization of " + name + ": " + exception);
        }
    }
}
