/*
 * Starts one game for the whole test JVM in the static initializer and gives tests helpers to
 * drive it and inspect what it did. Before Main.start() runs, System.out is teed into an in-memory
 * buffer, a local HTTP server is bound to a free port, and two system properties point the game
 * dir and the stored-skin host at them. Tests then send console commands through cmd, register
 * server replies with serve, advance the game with ticks or tickUntil, and read back console
 * output from a mark(), server hits from REQUESTS, and uploaded texture pixels.
 */
package com.velradex.skinchanger;

import com.google.gson.Gson;
import com.mojang.blaze3d.platform.TextureUtil;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import me.veldanor.skin_changer.client.api.ISkin;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * One stand-in game for all tests: started once on the test thread with the mod's entrypoints, a
 * temporary game dir, and a skin server on 127.0.0.1 that the stored-skin host points at.
 */
final class Harness {
    /**
     * A fresh directory under target/, created once per JVM with the test-game prefix.
     */
    static final Path GAME_DIR;
    /**
     * Random per JVM; joined() always joins as this id.
     */
    static final UUID LOCAL = UUID.randomUUID();
    /** Request URIs the skin server saw, each followed by " INM=" and its If-None-Match header. */
    static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    /**
     * Keyed by path without query string, so a request for "/SKIN/STORAGE/Stored?v=7" is answered
     * by the route for "/SKIN/STORAGE/Stored"; server threads read it while tests write it.
     */
    private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    /**
     * Holds every byte written to System.out since the tee was installed; all access locks on OUT
     * itself because several threads may print.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static final String BASE;

    /**
     * A null body means a header-only reply with the given status; delayMs is slept on the server
     * thread before answering.
     */
    private record Route(int status, byte[] body, long delayMs) {}

    static {
        PrintStream console = System.out;
        // Each byte goes to the real console and to OUT; autoflush is on so println output reaches
        // both at once.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (OUT) { OUT.write(b); }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                synchronized (OUT) { OUT.write(b, off, len); }
            }
        }, true));
        try {
            GAME_DIR = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "test-game");
            // Port 0 asks the OS for a free port, which is read back when BASE is built.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String uri = exchange.getRequestURI().toString();
                String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
                REQUESTS.add(uri + " INM=" + ifNoneMatch);
                Route route = ROUTES.getOrDefault(exchange.getRequestURI().getPath(), new Route(404, null, 0));
                // Unrouted paths get a 404 with no body; an interrupt only cuts the delay short.
                try { Thread.sleep(route.delayMs()); } catch (InterruptedException ignored) {}
                // A body-less route ignores If-None-Match; otherwise a client tag equal to
                // etag(body) gets a 304 with no body, so serving new bytes on a path makes old
                // tags stale.
                if (route.body() == null) {
                    exchange.sendResponseHeaders(route.status(), -1);
                } else if (etag(route.body()).equals(ifNoneMatch)) {
                    exchange.getResponseHeaders().add("ETag", ifNoneMatch);
                    exchange.sendResponseHeaders(304, -1);
                } else {
                    exchange.getResponseHeaders().add("ETag", etag(route.body()));
                    exchange.sendResponseHeaders(route.status(), route.body().length);
                    exchange.getResponseBody().write(route.body());
                }
                exchange.close();
            });
            // Daemon threads, because the server is never stopped and must not keep the JVM alive
            // after the tests.
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "test-skin-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            BASE = "http://127.0.0.1:" + server.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Both properties are set before Main.start() so they are already in place when the game
        // starts.
        System.setProperty("fabric.gameDir", GAME_DIR.toString());
        System.setProperty("skinchanger.skinHost", BASE + "/SKIN/STORAGE/");
        Main.start();
    }

    private Harness() {}

    /** Joins a world as the local player unless one is joined. */
    static void joined() {
        // Joins only while field_1724 is null, so every test class can call it without rejoining a
        // shared world.
        if (class_310.method_1551().field_1724 == null) cmd("join " + LOCAL + " Tester");
    }

    /**
     * Any failure is rethrown as IllegalStateException with the command line as its message.
     */
    static void cmd(String line) {
        try {
            Main.command(line);
        } catch (Exception e) {
            throw new IllegalStateException(line, e);
        }
    }

    static void packet(String channel, String json) {
        cmd("packet skinchanger:" + channel + " " + json);
    }

    static void player(UUID id, String name, double x, double y, double z) {
        cmd("player " + id + " " + name + " " + x + " " + y + " " + z);
    }

    /**
     * Takes alternating keys and values and keeps their order: json("uuid", id, "version", 3)
     * gives {"uuid":"…","version":3}; an odd count throws ArrayIndexOutOfBoundsException, and a
     * repeated key keeps its first position with the last value.
     */
    static String json(Object... keysAndValues) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return new Gson().toJson(map);
    }

    static void serve(String path, byte[] body) {
        ROUTES.put(path, new Route(200, body, 0));
    }

    static void serve(String path, int status, byte[] body, long delayMs) {
        ROUTES.put(path, new Route(status, body, delayMs));
    }

    static String url(String path) {
        return BASE + path;
    }

    /**
     * The URI is matched up to the following space, so requestsTo("/a") counts "/a INM=…" but not
     * "/a?v=1 INM=…" or "/ab INM=…"; pass the query to count a versioned request.
     */
    static long requestsTo(String uri) {
        return REQUESTS.stream().filter(r -> r.startsWith(uri + " ")).count();
    }

    /**
     * Arrays.hashCode depends only on the bytes, so the same body gets the same tag in any JVM.
     */
    static String etag(byte[] body) {
        return "\"" + Arrays.hashCode(body) + "\"";
    }

    /**
     * Each tick is followed by a 10 ms sleep, giving server and loader threads time to progress.
     */
    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            class_310.method_1551().tick();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    /**
     * The condition is checked before each tick, so one already true costs no tick; after 500
     * ticks the test fails.
     */
    static void tickUntil(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            if (done.getAsBoolean()) return;
            ticks(1);
        }
        fail("Condition not reached in 500 ticks");
    }

    /**
     * A byte offset into OUT; outputSince decodes everything after it as UTF-8.
     */
    static int mark() {
        synchronized (OUT) { return OUT.size(); }
    }

    static String outputSince(int mark) {
        byte[] all;
        synchronized (OUT) { all = OUT.toByteArray(); }
        return new String(all, mark, all.length - mark, StandardCharsets.UTF_8);
    }

    /** Hex bodies of what the mod sent since the mark. */
    static List<String> sentSince(int mark) {
        // From a line such as "-> channel hex" it keeps only the text after the last space.
        return outputSince(mark).lines().filter(l -> l.startsWith("-> ")).map(l -> l.substring(l.lastIndexOf(' ') + 1))
                .collect(Collectors.toList());
    }

    /** A 64x64 PNG of one ARGB colour. */
    static byte[] png(int argb) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "PNG", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static byte[] bytes(ISkin skin) {
        // Reading a duplicate leaves the skin's own buffer position untouched; bytes from position
        // to limit are copied.
        ByteBuffer data = skin.getData().duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return bytes;
    }

    static int argb(byte[] png, int x, int y) {
        try {
            return ImageIO.read(new ByteArrayInputStream(png)).getRGB(x, y);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ARGB of the pixel last uploaded to the registered texture. */
    static int uploaded(class_2960 id, int x, int y) {
        int abgr = TextureUtil.getImage(class_310.method_1551().method_1531().method_4619(id).method_4624()).method_4315(x, y);
        // Swaps the lowest and third bytes: ABGR 0xFF0000FF (red stored as ABGR) becomes ARGB
        // 0xFFFF0000.
        return (abgr & 0xFF00FF00) | ((abgr >> 16) & 0xFF) | ((abgr & 0xFF) << 16);
    }

    /** Moves the transition gate's join time back past its quiet window. */
    static void endQuietWindow() {
        try {
            // joinedAtMs is static, hence the null target; setting it to 0 puts the join at the
            // epoch.
            var joinedAt = com.velradex.skinchanger.animation.TransitionGate.class.getDeclaredField("joinedAtMs");
            joinedAt.setAccessible(true);
            joinedAt.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
