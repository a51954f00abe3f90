package me.veldanor.skin_changer.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared pool of daemon threads for background work such as pregenerating transition frames.
 */
public final class SharedPool {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors() / 2),
            r -> {
                Thread t = new Thread(r, "skin-changer-shared");
                t.setDaemon(true);
                return t;
            }
    );

    private SharedPool() {}

    public static ExecutorService get() {
        return POOL;
    }
}
