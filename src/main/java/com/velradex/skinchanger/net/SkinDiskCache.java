/*
 * Keeps downloaded skin bodies on disk as one SkinCipher-encrypted file per key. It also holds an
 * in-memory map of ETag, last-use time and size, which it mirrors to an encrypted index file. The
 * single instance is built at class load: the constructor creates the directory, deletes sibling
 * legacy directories, loads the index, and schedules a flush every 60 seconds plus one at
 * shutdown. Callers hash a URL with urlKey, read with getEtag and getBody, write with put, and
 * refresh recency with touch. Every change only marks the index dirty and the flush task writes it
 * out; every sixteenth put also checks the total size and removes least-recently-used entries.
 */
package com.velradex.skinchanger.net;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.loader.api.FabricLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Disk cache for downloaded skin bytes with (by default) a 500 MB limit.
 *
 * Layout:
 * <pre>
 * .minecraft/votive_skins_cache_v3/
 * ├── index.bin           (encrypted JSON via SkinCipher)
 * ├── &lt;urlKey&gt;.bin            (one per cached skin, also encrypted)
 * ├── &lt;urlKey&gt;.bin.*.tmp      (in-progress write, removed on atomic rename)
 * └── ...
 * </pre>
 *
 * <p>On startup the legacy cache dirs ({@code votive_skins_cache/},
 * {@code votive_skins_cache_v2/}) and the legacy library dir
 * ({@code skinchanger/}) next to the current cache dir are removed.
 *
 * <p>URL key is the hex SHA-256 of the URL prefix BEFORE the query string.
 */
public final class SkinDiskCache {

    private static final Logger LOGGER = LogManager.getLogger("SkinDiskCache");

    /** 500 MB */
    private static final long DEFAULT_LIMIT_BYTES = 500L * 1024 * 1024;
    /** When the limit is exceeded, we trim entries down to this fraction (LRU). */
    private static final double EVICT_LOW_WATERMARK = 0.80;
    /** Periodic flush of the in-memory index (seconds). */
    private static final long FLUSH_INTERVAL_SECONDS = 60;

    /**
     * Resolved against the game directory when INSTANCE is built; its parent is where the legacy
     * directories are looked up and deleted.
     */
    private static final String CACHE_DIR_NAME = "votive_skins_cache_v3";
    /**
     * Names of legacy cache dirs that are removed on startup:
     * <ul>
     *   <li>{@code votive_skins_cache} - v1</li>
     *   <li>{@code votive_skins_cache_v2} - v2</li>
     * </ul>
     */
    private static final String[] LEGACY_CACHE_DIR_NAMES = new String[]{
            "votive_skins_cache",
            "votive_skins_cache_v2"
    };
    /** Legacy library dir that is removed on startup. */
    private static final String LEGACY_LIBRARY_DIR_NAME = "skinchanger";

    public static SkinDiskCache getInstance() {
        return INSTANCE;
    }

    /**
     * Built eagerly on first use of the class, so the directory work, legacy cleanup, index load
     * and flush scheduling in bootstrap all run on whichever thread first touches SkinDiskCache.
     */
    private static final SkinDiskCache INSTANCE = new SkinDiskCache(
            FabricLoader.getInstance().getGameDir().resolve(CACHE_DIR_NAME),
            DEFAULT_LIMIT_BYTES
    );

    /**
     * File-level metadata kept in memory (and persisted to {@code index.bin}).
     */
    public static final class Meta {
        /**
         * May be null; getEtag maps null to an empty Optional, so the fetch is then sent without
         * If-None-Match.
         */
        public String etag;
        /**
         * Epoch milliseconds of the last put, successful getBody or touch; eviction removes the
         * smallest values first.
         */
        public long   lastUsed;
        /**
         * Length of the plain body given to put, not of the encrypted file, so the size limit
         * counts unencrypted bytes.
         */
        public long   size;
        // GSON needs a default ctor
        public Meta() {}
        public Meta(String etag, long lastUsed, long size) {
            this.etag = etag; this.lastUsed = lastUsed; this.size = size;
        }
    }

    private final Path root;
    private final long limitBytes;
    /**
     * Keyed by the hex urlKey and concurrent because worker threads, the flush thread and eviction
     * all read and change it at the same time; getBody and touch change Meta objects in place
     * rather than replacing them.
     */
    private final Map<String, Meta> index = new ConcurrentHashMap<>();
    /**
     * Set by every change and cleared by maybeFlushIndex with compareAndSet, so a change made
     * during a flush sets it again and is written on the next run.
     */
    private final AtomicBoolean indexDirty = new AtomicBoolean(false);
    /**
     * One daemon thread, so flushes never overlap each other and do not keep the JVM alive.
     */
    private final ScheduledExecutorService flusher;

    /**
     * Striped locks for atomicity within a single urlKey: writing a body file in
     * {@link #put(String, String, byte[])} and deleting it during eviction are
     * serialized per stripe. Plain {@code synchronized(...)} on 32 pre-allocated
     * objects is cheap enough here.
     */
    private static final int LOCK_STRIPES = 32;
    private final Object[] locks = new Object[LOCK_STRIPES];
    {
        for (int i = 0; i < LOCK_STRIPES; i++) locks[i] = new Object();
    }
    private Object lockFor(String urlKey) {
        // Masking the sign bit keeps a negative hashCode from giving a negative index; a hashCode
        // of 70, for example, maps to stripe 70 % 32 = 6. Different keys may share a stripe, which
        // only adds waiting.
        return locks[(urlKey.hashCode() & 0x7FFF_FFFF) % LOCK_STRIPES];
    }

    /**
     * Eviction walks the whole index, so it is only checked on every 16th {@code put}.
     * A precise count is not needed - eviction runs "approximately every N puts".
     */
    private final Object evictLock = new Object();
    /**
     * Counts only successful puts, because a failed write returns before the increment; the test
     * fires on the 16th, 32nd and so on, and still works after the int wraps since multiples of 16
     * give remainder 0 even when negative.
     */
    private final AtomicInteger putCounter = new AtomicInteger();
    private static final int EVICT_CHECK_EVERY = 16;

    // ---------- Constructor / startup ----------

    private static final String INDEX_FILE = "index.bin";
    private static final String BODY_EXT   = ".bin";

    private SkinDiskCache(Path root, long limitBytes) {
        this.root = root;
        this.limitBytes = limitBytes;
        // Created before bootstrap runs, because bootstrap schedules the periodic flush on this
        // executor.
        this.flusher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "skin-disk-cache-flush");
            t.setDaemon(true);
            return t;
        });
        // Runs inside the constructor and logs instead of throwing, so the instance always exists
        // even when startup work fails.
        bootstrap();
    }

    private void bootstrap() {
        try {
            Files.createDirectories(root);
        } catch (IOException e) {
            LOGGER.error("Cannot create skin cache dir {}", root, e);
            // Without a directory the rest of startup is skipped: no legacy cleanup, no index
            // load, and neither the periodic flush nor the shutdown hook is registered.
            return;
        }
        cleanupLegacyCacheDirs();
        // Loaded before the flush is scheduled, so the first flush cannot replace the file with an
        // empty map.
        loadIndex();
        flusher.scheduleAtFixedRate(this::maybeFlushIndex,
                FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
        // Writes pending changes one last time at JVM shutdown, since the periodic task may be up
        // to 60 seconds behind.
        Runtime.getRuntime().addShutdownHook(new Thread(this::maybeFlushIndex, "skin-disk-cache-shutdown"));
    }

    /**
     * Remove legacy dirs that are siblings of the current root:
     *   - {@link #LEGACY_CACHE_DIR_NAMES} - old cache versions;
     *   - {@link #LEGACY_LIBRARY_DIR_NAME} - old library dir.
     */
    private void cleanupLegacyCacheDirs() {
        Path parent = root.getParent();
        // A root with no parent has no siblings to clean.
        if (parent == null) return;
        for (String legacyName : LEGACY_CACHE_DIR_NAMES) {
            removeDir(parent.resolve(legacyName), "cache");
        }
        removeDir(parent.resolve(LEGACY_LIBRARY_DIR_NAME), "library");
    }

    private static void removeDir(Path dir, String kind) {
        // Missing paths and plain files that happen to carry a legacy name are left alone.
        if (!Files.isDirectory(dir)) return;
        try {
            long freed = deleteRecursive(dir);
            LOGGER.info("Removed legacy {} dir {} (~{} KB)", kind, dir, freed / 1024);
        } catch (IOException e) {
            LOGGER.warn("Failed to remove legacy {} dir {}: {}", kind, dir, e.getMessage());
        }
    }

    private static long deleteRecursive(Path dir) throws IOException {
        // One-element array so the anonymous visitor can add to a value this method returns.
        long[] freed = new long[]{0L};
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                try { freed[0] += attrs.size(); } catch (Throwable ignored) {}
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // Called after every entry inside the directory has been visited, so the directory
                // is empty by then; the walk deletes bottom-up.
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
        return freed[0];
    }

    private void loadIndex() {
        Path indexPath = root.resolve(INDEX_FILE);
        // A first run has no index file and starts with an empty map.
        if (!Files.isRegularFile(indexPath)) return;
        try {
            byte[] encrypted = Files.readAllBytes(indexPath);
            byte[] plain = SkinCipher.decrypt(encrypted);
            String json = new String(plain, StandardCharsets.UTF_8);
            Type type = new TypeToken<Map<String, Meta>>() {}.getType();
            // Gson returns null for empty JSON input, which the null check below absorbs.
            Map<String, Meta> loaded = new Gson().fromJson(json, type);
            if (loaded != null) {
                // Merged into the existing map because index is final; entries whose body files
                // are gone stay until getBody notices.
                index.putAll(loaded);
                LOGGER.info("Loaded {} cached skins from {}", index.size(), root);
            }
        } catch (Exception e) {
            // Corrupt index file should not crash the client; just start with empty index.
            LOGGER.warn("Failed to load skin cache index, starting empty: {}", e.getMessage());
        }
    }

    private void maybeFlushIndex() {
        // The flag is cleared before serialising, so a change made while writing marks it dirty
        // again instead of being lost.
        if (!indexDirty.compareAndSet(true, false)) return;
        Path indexPath = root.resolve(INDEX_FILE);
        // Written to a side file and renamed over the real one, so an interrupted write leaves the
        // previous index whole.
        Path tmp = root.resolve(INDEX_FILE + ".tmp");
        try {
            // Serialising a ConcurrentHashMap while others change it yields a weakly consistent
            // snapshot; any change it misses has set the flag again.
            String json = new Gson().toJson(index);
            byte[] encrypted = SkinCipher.encrypt(json.getBytes(StandardCharsets.UTF_8));
            Files.write(tmp, encrypted);
            Files.move(tmp, indexPath, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.warn("Failed to flush skin cache index: {}", e.getMessage());
            // Putting the flag back makes the next scheduled run try again.
            indexDirty.set(true); // retry
        }
    }

    // ---------- URL key helper ----------

    /**
     * Returns the SHA-256 of the URL <b>without the query string</b>, in hex (64
     * chars). URLs that differ only in their query map to the same key.
     */
    public static String urlKey(String url) {
        try {
            // Dropping the query first means x.png?v=1 and x.png?v=2 share one body file and one
            // ETag.
            String key = stripQuery(url);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(key.getBytes(StandardCharsets.UTF_8));
            // Lower-case hex of the 32-byte digest, 64 characters, which also becomes the body
            // file name before .bin.
            return HexFormat.of().formatHex(digest);
        } catch (Exception e) {
            // Cannot actually happen - SHA-256 + UTF-8 are mandatory parts of the JVM.
            throw new RuntimeException(e);
        }
    }

    private static String stripQuery(String url) {
        // Only the first ? counts; everything from it onward is dropped.
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q);
    }

    // ---------- API for SkinFetchQueue ----------

    public Optional<String> getEtag(String urlKey) {
        // Reads only the map and does not check that the body file exists, which is why process
        // handles a 304 whose body is gone.
        Meta m = index.get(urlKey);
        return m == null ? Optional.empty() : Optional.ofNullable(m.etag);
    }

    public Optional<byte[]> getBody(String urlKey) {
        Meta m = index.get(urlKey);
        // A key the index does not know is a miss, even if a file with that name is on disk.
        if (m == null) return Optional.empty();
        Path file = root.resolve(urlKey + BODY_EXT);
        if (!Files.isRegularFile(file)) {
            // Index has an entry whose file is gone - drop the entry.
            index.remove(urlKey);
            indexDirty.set(true);
            return Optional.empty();
        }
        try {
            byte[] encrypted = Files.readAllBytes(file);
            byte[] body = SkinCipher.decrypt(encrypted);
            // Only a successful read and decrypt counts as a use for eviction order.
            m.lastUsed = System.currentTimeMillis();
            indexDirty.set(true);
            return Optional.of(body);
        } catch (IOException e) {
            LOGGER.warn("Failed to read cached skin {}: {}", urlKey, e.getMessage());
            // A read error keeps both the entry and the file, so a later call can try again.
            return Optional.empty();
        } catch (RuntimeException e) {
            // File could not be decrypted - delete so we re-fetch.
            LOGGER.warn("Failed to decrypt cached skin {}, dropping: {}", urlKey, e.getMessage());
            // Any RuntimeException from decrypt is treated as a corrupt file; file and entry both
            // go, so the next fetch carries no ETag and downloads in full.
            try { Files.deleteIfExists(file); } catch (IOException ignored) {}
            index.remove(urlKey);
            indexDirty.set(true);
            return Optional.empty();
        }
    }

    public void put(String urlKey, String etag, byte[] body) {
        // Null or empty bodies are never cached, so an index entry never records size zero.
        if (body == null || body.length == 0) return;
        byte[] encrypted;
        try {
            // Encryption runs before the stripe lock is taken, keeping the locked section to file
            // I/O.
            encrypted = SkinCipher.encrypt(body);
        } catch (RuntimeException e) {
            LOGGER.warn("Failed to encrypt skin {}: {}", urlKey, e.getMessage());
            return;
        }
        Path file = root.resolve(urlKey + BODY_EXT);
        // The tmp file is made unique by nanoTime, so concurrent puts for the same
        // urlKey do not share it; the stripe lock serializes the replace of the main file.
        Path tmp = root.resolve(urlKey + BODY_EXT + "." + Long.toHexString(System.nanoTime()) + ".tmp");
        // Write, rename and index update all happen under the stripe lock, so eviction of this key
        // runs wholly before or after them and cannot delete a file whose new entry is about to be
        // added.
        synchronized (lockFor(urlKey)) {
            try {
                Files.write(tmp, encrypted);
                // ATOMIC_MOVE means a reader of the body file sees either the old or the new
                // content, never a partial write.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                LOGGER.warn("Failed to write skin cache {}: {}", urlKey, e.getMessage());
                // Removes the partial tmp file; the previous body file and its entry are left as
                // they were.
                try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
                return;
            }
            // A fresh Meta replaces any previous one, overwriting the old ETag and size and
            // setting lastUsed to now.
            index.put(urlKey, new Meta(etag, System.currentTimeMillis(), body.length));
            indexDirty.set(true);
        }
        // Eviction rate-limit by invocation count.
        if (putCounter.incrementAndGet() % EVICT_CHECK_EVERY == 0) {
            // Called after the stripe lock is released; eviction takes evictLock and then stripe
            // locks, so no thread holds a stripe while waiting for evictLock.
            evictIfNeeded();
        }
    }

    public void touch(String urlKey) {
        // Unknown keys are ignored; touch never creates an entry.
        Meta m = index.get(urlKey);
        if (m != null) {
            m.lastUsed = System.currentTimeMillis();
            indexDirty.set(true);
        }
    }

    // ---------- Eviction ----------

    private void evictIfNeeded() {
        // Only one thread evicts at a time; a second thread reaching its 16th put waits here, then
        // recomputes the total and usually returns at once.
        synchronized (evictLock) {
            long total = 0;
            // Sizes come from the index, not from the disk, so tmp files and files without an
            // entry are not counted.
            for (Meta m : index.values()) total += m.size;
            // Nothing happens until the total exceeds the limit, 524,288,000 bytes with the
            // default.
            if (total <= limitBytes) return;

            // Trimming to 80 percent gives 524,288,000 × 0.80 = 419,430,400 bytes, so one run
            // frees at least about 100 MB of room before the next is needed.
            long target = (long) (limitBytes * EVICT_LOW_WATERMARK);
            // Sort by lastUsed asc and delete oldest until we are under target.
            // lastUsed is copied first, since getBody and touch change it in place during the sort.
            List<Map.Entry<String, Long>> sorted = new ArrayList<>();
            index.forEach((key, meta) -> sorted.add(Map.entry(key, meta.lastUsed)));
            // Oldest lastUsed first; entries with equal times keep their copied order.
            sorted.sort(Map.Entry.comparingByValue());
            for (Map.Entry<String, Long> e : sorted) {
                // Stops as soon as the running total reaches the target; a total of 430,000,000,
                // for example, needs about 10.6 MB removed.
                if (total <= target) break;
                String key = e.getKey();
                // Take the stripe lock before deleting the file so that an
                // in-flight {@link #put} for this urlKey is not interleaved with the delete.
                synchronized (lockFor(key)) {
                    // Re-check the entry under the lock and use its current size,
                    // so a concurrent change does not skew the accounting.
                    Meta currentMeta = index.get(key);
                    // Another thread may have removed the entry since the copy was taken.
                    if (currentMeta == null) continue;
                    Path file = root.resolve(key + BODY_EXT);
                    try { Files.deleteIfExists(file); } catch (IOException ignored) {}
                    index.remove(key);
                    total -= currentMeta.size;
                }
            }
            // Marked dirty even if the loop removed nothing; the flush then just rewrites the same
            // map.
            indexDirty.set(true);
            LOGGER.info("Evicted skins, current cache size = {} bytes", total);
        }
    }
}
