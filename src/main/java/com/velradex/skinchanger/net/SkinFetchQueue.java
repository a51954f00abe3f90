/*
 * Runs skin downloads on a fixed pool of daemon workers that take tasks from a priority queue,
 * lowest weight first. enqueue records each task in a per-uuid map and cancels the one it
 * replaces. Workers skip cancelled tasks, fetch with the cached ETag, update the disk cache, and
 * pass the filtered bytes or a failure reason to the task callbacks through mc.execute.
 * Cancellation is a volatile flag checked before work, between HTTP attempts and again just before
 * a callback runs, so a superseded task never reports.
 */
package com.velradex.skinchanger.net;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import me.veldanor.skin_changer.client.ImageUtils;

import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Priority download queue served by worker threads. Ordered by {@code weight}
 * (lower = runs sooner), tie-break by insertion seq.
 *
 * Priority weight = squared distance to the local player. If the
 * target player is not in the client level, the weight is 100 000; if there is
 * no level or local player, it is 1 000 000.
 *
 * If the same uuid is enqueued once again, the previous task is cancelled and
 * skipped when dequeued.
 */
public final class SkinFetchQueue {

    private static final Logger LOGGER = LogManager.getLogger("SkinFetchQueue");

    public static SkinFetchQueue get() {
        return INSTANCE;
    }

    /**
     * A 2-core machine gets 4 workers, a 12-core machine gets 12.
     */
    private static final int WORKER_COUNT = Math.max(4, Runtime.getRuntime().availableProcessors());
    /**
     * Declared after WORKER_COUNT, whose value is computed at runtime, so it is already set when
     * the constructor sizes the loop; in the reverse order the constructor would see 0 and start
     * no workers.
     */
    private static final SkinFetchQueue INSTANCE = new SkinFetchQueue();

    /** Sequence generator for the tie-break when the priority weights are equal. */
    private static final AtomicLong SEQ = new AtomicLong();

    /**
     * PriorityBlockingQueue gives no order for ties, so compareTo falls back to seq and the
     * earlier task runs first among equal weights.
     */
    public static final class Task implements Comparable<Task> {
        final UUID uuid;
        final String url;
        final double weight;
        final long seq;
        final Consumer<byte[]> onSuccess;
        final Consumer<String> onFailure;
        /**
         * Volatile because enqueue or reset set it on one thread while workers, the HTTP retry
         * loop and delivery callbacks read it on others.
         */
        volatile boolean cancelled;

        Task(UUID uuid, String url, double weight,
             Consumer<byte[]> onSuccess, Consumer<String> onFailure) {
            this.uuid = uuid;
            this.url = url;
            this.weight = weight;
            this.seq = SEQ.incrementAndGet();
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }

        @Override public int compareTo(Task other) {
            int byWeight = Double.compare(this.weight, other.weight);
            if (byWeight != 0) return byWeight;
            // Weights 25.0 and 25.0, for example, compare by seq, so task 7 runs before task 9.
            return Long.compare(this.seq, other.seq);
        }
    }

    private final PriorityBlockingQueue<Task> queue = new PriorityBlockingQueue<>();
    /** Currently waiting + executing - at most one task per uuid, the last one enqueued wins. */
    private final Map<UUID, Task> active = new ConcurrentHashMap<>();
    private final Thread[] workers = new Thread[WORKER_COUNT];

    private SkinFetchQueue() {
        for (int i = 0; i < WORKER_COUNT; i++) {
            Thread t = new Thread(this::workerLoop, "skin-fetch-" + (i + 1));
            t.setDaemon(true);
            // Slightly below normal priority, so downloads yield CPU to other threads.
            t.setPriority(Thread.NORM_PRIORITY - 1);
            t.start();
            workers[i] = t;
        }
    }

    /** Add to the queue, replacing any earlier task for the same uuid. */
    public boolean enqueue(UUID uuid, String url,
                           Consumer<byte[]> onSuccess,
                           Consumer<String> onFailure) {
        // The weight is fixed at enqueue time and not recomputed if players move before the task
        // runs.
        double weight = computeWeight(uuid);
        Task fresh = new Task(uuid, url, weight, onSuccess, onFailure);
        // put returns the earlier task for this uuid, which may still be queued or already
        // running; marking it cancelled makes a worker skip it, or stops its retries and
        // callbacks.
        Task old = active.put(uuid, fresh);
        if (old != null) old.cancelled = true;   // old will not run
        // The cancelled task stays in the queue until a worker takes it out and discards it.
        queue.offer(fresh);
        // Always returns true.
        return true;
    }

    /** Drop all in-flight tasks. */
    public void reset() {
        // Cancelling first lets tasks already running see the flag; clearing the map and queue
        // then drops the waiting ones.
        for (Task t : active.values()) t.cancelled = true;
        active.clear();
        queue.clear();
        LOGGER.info("SkinFetchQueue reset (cancelled all in-flight tasks)");
    }

    private double computeWeight(UUID uuid) {
        try {
            class_310 mc = class_310.method_1551();
            class_638 level = mc.field_1687;
            class_746 player = mc.field_1724;
            // No level or no local player gives 1,000,000, a target not found gives 100,000,
            // otherwise method_5858 decides, so found players normally sort ahead of missing ones.
            if (level == null || player == null) return 1_000_000.0;
            class_1657 target = level.method_18470(uuid);
            if (target == null) return 100_000.0;
            // Squared distance: avoids a sqrt, and the ranking stays the same.
            return target.method_5858(player);
        } catch (Throwable ignored) {
            // Any failure while reading this state falls back to the lowest priority instead of
            // failing enqueue.
            return 1_000_000.0;
        }
    }

    // ---------- Worker loop ----------

    private void workerLoop() {
        while (!Thread.currentThread().isInterrupted()) {
            Task t;
            try {
                // Blocks until a task is available; the smallest weight, then smallest seq, comes
                // out first.
                t = queue.take();
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and ends the thread.
                Thread.currentThread().interrupt();
                return;
            }
            // Cancelled tasks are dropped without touching active, where the replacing task now
            // sits.
            if (t.cancelled) continue;
            try {
                process(t);
            } catch (Throwable err) {
                // Catching Throwable keeps the worker alive after any failure in process.
                LOGGER.error("Worker crash on {}: {}", t.url, err.toString());
            } finally {
                // The two-argument remove only deletes the entry if it still maps to this task, so
                // a newer task for the same uuid stays registered.
                active.remove(t.uuid, t);
            }
        }
    }

    private void process(Task t) {
        SkinDiskCache cache = SkinDiskCache.getInstance();
        // Same key the cache uses, so URLs differing only in their query share one ETag.
        String key = SkinDiskCache.urlKey(t.url);
        Optional<String> etag = cache.getEtag(key);
        // The supplier lets a replaced task stop between retries.
        SkinHttpClient.Result r = SkinHttpClient.fetch(t.url, etag, () -> t.cancelled);

        class_310 mc = class_310.method_1551();
        switch (r.status) {
            case NOT_MODIFIED -> {
                // touch marks the entry used even if the body then turns out to be missing.
                cache.touch(key);
                Optional<byte[]> body = cache.getBody(key);
                if (body.isPresent()) {
                    deliverSuccess(t, mc, body.get());
                } else {
                    // 304 without a body (index has ETag but disk file is gone) -
                    // re-fetch WITHOUT an ETag against the same URL.
                    // Do not go through the queue (the UUID is still in {@code active} and
                    // {@link #enqueue} would cancel us).
                    LOGGER.warn("304 for {} but body absent on disk \u2014 refetch", t.url);
                    SkinHttpClient.Result r2 = SkinHttpClient.fetch(t.url, Optional.empty());
                    if (r2.status == SkinHttpClient.Status.OK) {
                        byte[] filtered2 = applyFilter(r2.body);
                        // Stored only when the server sent an ETag; without one the bytes are
                        // delivered but not cached, since a cached body is only read back after a
                        // 304.
                        if (r2.etag != null) cache.put(key, r2.etag, filtered2);
                        deliverSuccess(t, mc, filtered2);
                    } else {
                        deliverFailure(t, mc, "304_with_missing_body");
                    }
                }
            }
            case OK -> {
                // The filtered bytes, not the raw download, are cached and delivered, so a later
                // 304 returns already-filtered data without running the filter again.
                byte[] filtered = applyFilter(r.body);
                if (r.etag != null) cache.put(key, r.etag, filtered);
                deliverSuccess(t, mc, filtered);
            }
            case NOT_FOUND -> deliverFailure(t, mc, "not_found");
            // FAILED also covers cancellation, and a cancelled task's callback is skipped by the
            // check in deliverFailure.
            case FAILED -> deliverFailure(t, mc, r.error != null ? r.error : "failed");
        }
    }

    private void deliverSuccess(Task t, class_310 mc, byte[] data) {
        mc.execute(() -> {
            // Checked again at delivery, since the task may be replaced after its fetch finished
            // but before this runs.
            if (t.cancelled) return;
            try { t.onSuccess.accept(data); }
            catch (Throwable err) { LOGGER.error("onSuccess threw for {}", t.url, err); }
        });
    }

    private void deliverFailure(Task t, class_310 mc, String reason) {
        mc.execute(() -> {
            if (t.cancelled) return;
            try { t.onFailure.accept(reason); }
            catch (Throwable err) { LOGGER.error("onFailure threw for {}", t.url, err); }
        });
    }

    /**
     * Applies the legacy skin filter on the worker thread. The returned bytes are
     * stored in the disk cache as-is; on failure the raw body is used.
     */
    private static byte[] applyFilter(byte[] body) {
        // A null body passes through as null.
        if (body == null) return null;
        try {
            return ImageUtils.applyLegacyFilterToBytes(body);
        } catch (Throwable t) {
            LOGGER.warn("legacy filter failed, using raw body: {}", t.toString());
            return body;
        }
    }
}
