/*
 * Stand-in for the outside fxlib utility library (not served by any registry):
 * a small working replacement of the members this app calls.
 */
package com.fxlib.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FJThread {

    private static final ExecutorService CACHED_POOL = Executors.newCachedThreadPool();

    public static ExecutorService getCachedPool() {
        return CACHED_POOL;
    }
}
