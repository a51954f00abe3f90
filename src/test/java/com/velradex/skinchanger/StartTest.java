/*
 * Runs the game's main class as a child JVM twice over one game dir and checks startup logging,
 * removal of legacy caches, and that the v3 skin cache carries over to the second start. The skin
 * still comes from this JVM's server, reached through the absolute URL in the packet; calling
 * serve initializes Harness, so its own game starts here too.
 */
package com.velradex.skinchanger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.velradex.skinchanger.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

/** The start as the README runs it: the stand-in game's main in its own JVM, fed commands. */
class StartTest {
    /**
     * All commands go to stdin, which is then closed; output is read fully before waiting so a
     * full pipe cannot stall the child, and a nonzero exit fails with that output.
     */
    private static String run(Path gameDir, String commands) throws IOException, InterruptedException {
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "net.minecraft.client.main.Main", "--gameDir", gameDir.toString())
                .redirectErrorStream(true).start();
        game.getOutputStream().write(commands.getBytes(StandardCharsets.UTF_8));
        game.getOutputStream().close();
        String output = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, game.waitFor(), output);
        return output;
    }

    @Test
    void startLoadsTheModCleansLegacyCachesAndKeepsAnEncryptedCacheAcrossStarts(@TempDir Path dir)
            throws IOException, InterruptedException {
        // The legacy-shaped skin and the v2 cache folder must be gone after the first start, while
        // notes.txt beside the skin stays.
        Path legacySkin = Files.createDirectories(dir.resolve("assets/skins/ab")).resolve("ab" + "0".repeat(38));
        Files.write(legacySkin, png(0xFF000000));
        Path ownFile = Files.write(dir.resolve("assets/skins/ab/notes.txt"), new byte[]{1});
        Path legacyCache = Files.createDirectories(dir.resolve("votive_skins_cache_v2"));
        byte[] skin = png(0xFF0A0B0C);
        serve("/started.png", skin);
        UUID other = UUID.randomUUID();
        String commands = "join " + UUID.randomUUID() + " Starter\n"
                + "player " + other + " Other 1 0 1\n"
                + "packet skinchanger:channel " + json("uuid", other.toString(), "name", "Other", "skin", url("/started.png")) + "\n"
                + "tick 20\ntextures\nsave skin_changer:skins/" + other + " " + dir.resolve("saved.png") + "\n";

        String first = run(dir, commands);
        assertTrue(first.contains("Registered skin changer payload types"), first);
        assertTrue(first.contains("SkinChanger client initialized successfully!"), first);
        assertTrue(first.contains("-> pekhuisyn:subscribe "), first);
        assertTrue(first.contains("texture skin_changer:skins/" + other + " 64x64"), first);
        assertEquals(0xFF0A0B0C, argb(Files.readAllBytes(dir.resolve("saved.png")), 0, 0));
        assertFalse(Files.exists(legacySkin));
        assertTrue(Files.exists(ownFile));
        assertFalse(Files.exists(legacyCache));
        Path cache = dir.resolve("votive_skins_cache_v3");
        assertTrue(Files.isRegularFile(cache.resolve("index.bin")));
        // The v3 cache must hold index.bin and one other file, and neither may contain "PNG" or
        // "etag" as text; ISO-8859-1 maps each byte to one char, so any bytes can be searched.
        try (Stream<Path> files = Files.list(cache)) {
            List<Path> bodies = files.filter(p -> !p.endsWith("index.bin")).toList();
            assertEquals(1, bodies.size());
            for (Path file : List.of(bodies.get(0), cache.resolve("index.bin"))) {
                String text = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                assertFalse(text.contains("PNG") || text.contains("etag"), file.toString());
            }
        }

        String second = run(dir, commands);
        assertTrue(second.contains("texture skin_changer:skins/" + other + " 64x64"), second);
        // REQUESTS spans the whole JVM, so this holds only while no other test serves
        // /started.png: the first start fetched without a tag and the second sent the cached ETag.
        assertEquals(List.of("/started.png INM=null", "/started.png INM=" + etag(skin)),
                REQUESTS.stream().filter(r -> r.startsWith("/started.png")).toList());
    }
}
