/* Stand-in for the platform SDK's thread pool (not the real SDK): runs work on a cached pool of daemon threads. */
package com.ixrorio.hsp.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class HSPThreadPoolManager {

    private static final AtomicInteger sCount = new AtomicInteger();

    private static final ExecutorService sPool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "hsp-pool-" + sCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    public static void execute(Runnable command) {
        sPool.execute(command);
    }
}
