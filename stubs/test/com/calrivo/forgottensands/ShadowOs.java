/*
 * Stand-in for the process environment: Robolectric drops android.system.Os.setenv. This shadow
 * keeps it, so that what GameActivity hands over reaches the engine stand-in and the tests.
 */
package com.calrivo.forgottensands;

import android.system.Os;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class ShadowOs {

    private static final Map<String, String> env = new HashMap<>();

    @Implementation
    protected static synchronized String getenv(String name) {
        return env.containsKey(name) ? env.get(name) : System.getenv(name);
    }

    @Implementation
    protected static synchronized void setenv(String name, String value, boolean overwrite) {
        if (overwrite || getenv(name) == null) env.put(name, value);
    }

    /** A new process's environment: the launcher calls this before each start. */
    public static synchronized void reset() {
        env.clear();
    }
}
