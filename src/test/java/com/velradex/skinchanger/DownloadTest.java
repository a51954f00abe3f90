/*
 * Covers the download path. It checks how SkinHttpClient maps statuses and retries, how the disk
 * cache stores bodies encrypted alongside ETags, how the cache recovers when a body is deleted or
 * corrupted, and how SkinFetchQueue replaces a pending task for a key with a newer one. Cache
 * files are read directly from the game directory.
 */
package com.velradex.skinchanger;

import com.velradex.skinchanger.net.SkinDiskCache;
import com.velradex.skinchanger.net.SkinFetchQueue;
import com.velradex.skinchanger.net.SkinHttpClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.models.PlayerModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.velradex.skinchanger.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

class DownloadTest {
    /**
     * The disk cache writes here, one <urlKey>.bin file per body.
     */
    private static final Path CACHE = GAME_DIR.resolve("votive_skins_cache_v3");

    @BeforeAll
    static void world() {
        joined();
    }

    @Test
    void httpStatusRules() {
        byte[] body = png(0xFF010203);
        serve("/http/ok.png", body);
        SkinHttpClient.Result ok = SkinHttpClient.fetch(url("/http/ok.png"), Optional.empty());
        assertEquals(SkinHttpClient.Status.OK, ok.status);
        assertArrayEquals(body, ok.body);
        // A second fetch that sends the first response's ETag gets NOT_MODIFIED.
        assertEquals(SkinHttpClient.Status.NOT_MODIFIED,
                SkinHttpClient.fetch(url("/http/ok.png"), Optional.of(ok.etag)).status);
        serve("/http/gone", 410, null, 0);
        // Status 410 maps to NOT_FOUND.
        assertEquals(SkinHttpClient.Status.NOT_FOUND, SkinHttpClient.fetch(url("/http/gone"), Optional.empty()).status);

        for (int code : new int[]{403, 429, 503}) {
            serve("/http/" + code, code, null, 0);
            SkinHttpClient.Result result = SkinHttpClient.fetch(url("/http/" + code), Optional.empty());
            assertEquals(SkinHttpClient.Status.FAILED, result.status);
            // A 503 is retried up to three attempts in total, while 403 and 429 each fail after
            // one.
            assertEquals(code == 503 ? 3 : 1, requestsTo("/http/" + code), "attempts for " + code);
        }
        // The three-argument fetch takes a cancel check; one that is already true makes it return
        // with the error "cancelled".
        assertEquals("cancelled", SkinHttpClient.fetch(url("/http/ok.png"), Optional.empty(), () -> true).error);
    }

    @Test
    void notModifiedWithItsBodyGoneIsFetchedAgainWithoutETag() throws IOException {
        UUID id = UUID.randomUUID();
        byte[] skin = png(0xFF445566);
        serve("/cached.png", skin);
        player(id, "Cached", 1, 0, 1);
        PlayerModel model = new PlayerModel("Cached", id.toString());
        packet("channel", json("uuid", id.toString(), "name", "Cached", "skin", url("/cached.png"), "version", 1));
        tickUntil(() -> SkinLoaderService.GetInstance().getSkin(model) != null);
        Path body = CACHE.resolve(SkinDiskCache.urlKey(url("/cached.png")) + ".bin");
        assertTrue(Files.isRegularFile(body));
        // No "PNG" marker in the raw file shows the body is stored sealed rather than as the image
        // itself.
        assertFalse(new String(Files.readAllBytes(body), java.nio.charset.StandardCharsets.ISO_8859_1).contains("PNG"));
        // Only the body is deleted, so its ETag entry stays behind for the next request.
        Files.delete(body);

        // Releasing the skin makes the next packet load it again instead of keeping the one shown.
        SkinLoaderService.GetInstance().releasePlayer(model);
        packet("channel", json("uuid", id.toString(), "name", "Cached", "skin", url("/cached.png") + "?v=2", "version", 2));
        tickUntil(() -> SkinLoaderService.GetInstance().getSkin(model) != null);
        assertArrayEquals(skin, bytes(SkinLoaderService.GetInstance().getSkin(model)));
        List<String> asked = REQUESTS.stream().filter(r -> r.startsWith("/cached.png?v=2")).toList();
        // The first request still carries the stored ETag. With no body behind it, the client
        // repeats the request without an ETag, and the body file is written again.
        assertEquals(List.of("/cached.png?v=2 INM=" + etag(skin), "/cached.png?v=2 INM=null"), asked);
        assertTrue(Files.isRegularFile(body));
    }

    @Test
    void corruptBodyIsDroppedWithItsEntry() throws IOException {
        SkinDiskCache cache = SkinDiskCache.getInstance();
        String key = SkinDiskCache.urlKey(url("/corrupt.png"));
        cache.put(key, "\"e1\"", png(0xFF000001));
        Path body = CACHE.resolve(key + ".bin");
        byte[] sealed = Files.readAllBytes(body);
        // Flipping one bit of the last byte, which lies in the GCM tag, makes decryption fail.
        sealed[sealed.length - 1] ^= 1;
        Files.write(body, sealed);

        // A body that fails to decrypt reads as empty, and its file and its ETag are both removed.
        assertEquals(Optional.empty(), cache.getBody(key));
        assertFalse(Files.exists(body));
        assertEquals(Optional.empty(), cache.getEtag(key));
    }

    @Test
    void aNewerTaskForTheSameKeyReplacesTheQueuedOne() {
        UUID key = UUID.randomUUID();
        // The slow URL's reply is held back, so the second enqueue below lands while the first
        // task for the key has not finished.
        serve("/queue/slow.png", 200, png(0xFF000002), 300);
        serve("/queue/fast.png", png(0xFF000003));
        List<String> delivered = new CopyOnWriteArrayList<>();
        SkinFetchQueue.get().enqueue(key, url("/queue/slow.png"), b -> delivered.add("slow"), r -> delivered.add("slow " + r));
        // A second task under the same key replaces the first.
        SkinFetchQueue.get().enqueue(key, url("/queue/fast.png"), b -> delivered.add("fast"), r -> delivered.add("fast " + r));
        tickUntil(() -> delivered.contains("fast"));
        // Ticking another 600 ms after delivery shows that neither the slow body nor a failure
        // callback for it ever arrives.
        long until = System.currentTimeMillis() + 600;
        while (System.currentTimeMillis() < until) ticks(1);
        assertEquals(List.of("fast"), delivered);
    }
}
