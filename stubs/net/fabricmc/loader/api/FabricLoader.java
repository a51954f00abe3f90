/*
 * Stand-in for Fabric Loader: the game directory (system property fabric.gameDir, default the
 * working directory), the loaded mods (the game, Replay Mod, which the stand-in game ships, and
 * the mod of the fabric.mod.json on the classpath) and that mod's entrypoints.
 */
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final JsonObject modJson;

    private FabricLoader() {
        try (Reader reader = new InputStreamReader(
                FabricLoader.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            this.modJson = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("No readable fabric.mod.json on the classpath", e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath().normalize();
    }

    public boolean isModLoaded(String id) {
        // Only these three ids count as loaded; Fabric Loader also reports fabricloader, java and
        // every other loaded mod.
        return Set.of("minecraft", "replaymod", this.modJson.get("id").getAsString()).contains(id);
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        JsonObject all = this.modJson.getAsJsonObject("entrypoints");
        if (all == null || !all.has(key)) return entrypoints;
        for (JsonElement name : all.getAsJsonArray(key)) {
            try {
                // Only class names with a no-argument constructor work; Fabric Loader also accepts
                // static method and field references.
                entrypoints.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entrypoint " + name, e);
            }
        }
        return entrypoints;
    }
}
