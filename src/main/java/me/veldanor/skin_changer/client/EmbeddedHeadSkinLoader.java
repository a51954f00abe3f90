/*
 * Resolves a texture location for a game profile's skin, fetching it in the background the first
 * time a profile is seen. The skin URL comes from the profile's base64 textures property. It is
 * downloaded only over http or https from the allowed hosts, with a size cap, and registered as a
 * texture on the client thread. Three concurrent sets track each UUID: resolved locations, loads
 * in flight and failures. Callers get null until registration finishes and the same location
 * afterwards, and a failed UUID is never retried.
 */
package me.veldanor.skin_changer.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.velradex.skinchanger.handlers.PacketHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.BufferUtils;

public final class EmbeddedHeadSkinLoader {

    /**
     * Registered locations, checked first so repeat calls return at once.
     */
    private static final Map<UUID, class_2960> RESOLVED = new ConcurrentHashMap<>();
    /**
     * Stops a second download for the same UUID. The entry is cleared when that load ends, whether
     * it succeeded or failed.
     */
    private static final Set<UUID> INFLIGHT = ConcurrentHashMap.newKeySet();
    /**
     * UUIDs with no skin URL, or whose download or registration failed. Nothing clears this set,
     * so those profiles keep getting null.
     */
    private static final Set<UUID> FAILED = ConcurrentHashMap.newKeySet();

    /**
     * 2,097,152 bytes, enforced while reading rather than from any declared length.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;

    // Unsigned textures are only fetched from the game's texture host and the mod's own skin host.
    private static final List<String> ALLOWED_HOSTS = List.of("textures.minecraft.net",
            URI.create(PacketHandler.SKIN_HOST).getHost().toLowerCase(Locale.ROOT));

    private EmbeddedHeadSkinLoader() {
    }

    public static class_2960 getOrLoad(GameProfile profile) {
        if (profile == null)
            return null;

        UUID id = profile.getId();
        if (id == null)
            return null;

        class_2960 loc = RESOLVED.get(id);
        if (loc != null)
            return loc;
        if (FAILED.contains(id))
            return null;
        // add returns false while a load is already running, so concurrent callers return null
        // without duplicating work.
        if (!INFLIGHT.add(id))
            return null;

        String url = extractSkinUrl(profile);
        if (url == null) {
            FAILED.add(id);
            INFLIGHT.remove(id);
            return null;
        }

        // The download runs on the common pool. A throw here marks failure at once, while a
        // success leaves the bookkeeping to the client-thread task.
        CompletableFuture.runAsync(() -> {
            try {
                ByteBuffer buf = download(url);
                // back on the render thread: register the texture and remember its location
                class_310.method_1551().execute(() -> {
                    try {
                        // The path is the UUID without dashes, so a given UUID always maps to the
                        // same location.
                        class_2960 rl = class_2960.method_60655("skin_changer", "textures/head/" + id.toString().replace("-", ""));
                        CustomSkinTexture tex = new CustomSkinTexture(rl, buf);
                        class_310.method_1551().method_1531().method_4616(rl, tex);
                        RESOLVED.put(id, rl);
                    } catch (Throwable t) {
                        FAILED.add(id);
                    } finally {
                        INFLIGHT.remove(id);
                    }
                });
            } catch (Throwable t) {
                FAILED.add(id);
                INFLIGHT.remove(id);
            }
        });
        // The call that starts a load always gets null. The location is returned on a later call
        // once RESOLVED is filled.
        return null;
    }

    // extracts the "textures" property, decodes its base64 JSON, returns textures.SKIN.url
    private static String extractSkinUrl(GameProfile profile) {
        try {
            // Properties are tried in order, and one lacking textures or SKIN is skipped. Any
            // decode or parse error, including a SKIN without url, ends the search with null.
            for (Property p : profile.getProperties().get("textures")) {
                String json = new String(Base64.getDecoder().decode(p.value()), StandardCharsets.UTF_8);
                JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                JsonObject textures = root.getAsJsonObject("textures");
                if (textures == null) continue;
                JsonObject skin = textures.getAsJsonObject("SKIN");
                if (skin == null) continue;
                String url = skin.get("url").getAsString();
                if (url != null && !url.isEmpty())
                    return url;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static ByteBuffer download(String url) throws Exception {
        URI uri = URI.create(url);
        String scheme = uri.getScheme();
        // Only http and https pass, so for example a file or ftp URL is rejected before any
        // connection.
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
            throw new IOException("unsupported skin url scheme");
        // Hosts are compared in lower case, so TEXTURES.MINECRAFT.NET passes, but a subdomain of
        // an allowed host does not.
        if (uri.getHost() == null || !ALLOWED_HOSTS.contains(uri.getHost().toLowerCase(Locale.ROOT)))
            throw new IOException("skin host not allowed");
        URLConnection conn = uri.toURL().openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        try (InputStream in = conn.getInputStream()) {
            byte[] tmp = new byte[8192];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int n;
            while ((n = in.read(tmp)) != -1) {
                bos.write(tmp, 0, n);
                // The size is checked after each chunk, so at most one 8192-byte chunk past the
                // cap is read before giving up.
                if (bos.size() > MAX_BYTES)
                    throw new IOException("skin too large");
            }
            byte[] bytes = bos.toByteArray();
            // Copies into an LWJGL direct buffer, and the flip leaves position 0 and limit equal
            // to the byte count, ready for decoding.
            ByteBuffer buf = BufferUtils.createByteBuffer(bytes.length);
            buf.put(bytes);
            buf.flip();
            return buf;
        }
    }
}
