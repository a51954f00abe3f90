/*
 * Reports whether a replay is being watched by reaching into the Replay Mod classes through
 * reflection when that mod is loaded. The mod's singleton and its getReplayHandler method are
 * looked up once, lazily, and a non-null handler means a replay is active. Without the mod, or if
 * the lookup fails, every call returns false.
 */
package com.velradex.skinchanger.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ReplayDetector {
    private static final Logger LOGGER = LogManager.getLogger("ReplayDetector");

    private static final boolean REPLAYMOD_PRESENT =
            FabricLoader.getInstance().isModLoaded("replaymod");

    /**
     * Holds the mod's singleton object itself, read from its static instance field, not a Field
     * handle.
     */
    private static volatile Object instanceField;
    private static volatile Method getReplayHandler;
    private static volatile boolean reflectionResolved;

    private ReplayDetector() {}

    public static boolean isInReplay() {
        if (!REPLAYMOD_PRESENT) return false;
        ensureReflection();
        Object inst = instanceField;
        Method m = getReplayHandler;
        if (inst == null || m == null) return false;
        try {
            return m.invoke(inst) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void ensureReflection() {
        // The volatile flag and the class lock make the lookup run once even with concurrent
        // callers. The flag is set whether the lookup succeeds or fails, so a failed lookup is
        // never retried.
        if (reflectionResolved) return;
        synchronized (ReplayDetector.class) {
            if (reflectionResolved) return;
            try {
                Class<?> cls = Class.forName("com.replaymod.replay.ReplayModReplay");
                Field f = cls.getField("instance");
                // The singleton is read only at this moment. If it is still null here, isInReplay
                // keeps returning false.
                instanceField = f.get(null);

                getReplayHandler = cls.getMethod("getReplayHandler");
                LOGGER.info("Replay Mod detected, replay-aware skin path enabled");
            } catch (Throwable t) {
                LOGGER.info("Replay Mod absent or incompatible API ({}), skin replay path disabled", t.toString());
            }
            reflectionResolved = true;
        }
    }
}
