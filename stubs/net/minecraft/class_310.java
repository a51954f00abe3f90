/*
 * Stand-in for the game's client (MinecraftClient), not the game itself: the local player, the
 * world, the texture manager and the client thread's task queue, which runs at the end of each
 * tick after the END_CLIENT_TICK listeners.
 */
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class class_310 implements Executor {
    private static final Logger LOGGER = LogManager.getLogger("Minecraft");
    private static final class_310 INSTANCE = new class_310();

    public class_746 field_1724;
    public class_638 field_1687;
    public final class_757 field_1773 = new class_757();

    private final class_1060 textureManager = new class_1060();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_1060 method_1531() {
        return this.textureManager;
    }

    public class_634 method_1562() {
        return this.field_1724 == null ? null : this.field_1724.field_3944;
    }

    /** Queues the task for the client thread, which runs it at the end of the current tick. */
    @Override
    public void execute(Runnable task) {
        this.tasks.add(task);
    }

    public boolean isOnThread() {
        return Thread.currentThread() == this.thread;
    }

    /** One client tick: the end-of-tick event, then the queued tasks. */
    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        Runnable task;
        while ((task = this.tasks.poll()) != null) {
            try {
                task.run();
            } catch (Throwable t) {
                LOGGER.error("Error executing task", t);
            }
        }
    }
}
