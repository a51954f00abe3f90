/*
 * Stand-in for the game's ClientWorld: the players in it. Adding and removing an entity fires
 * Fabric's entity load and unload events, as Fabric API's hooks in the game do.
 */
package net.minecraft;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;

public class class_638 {
    private final Map<UUID, class_1657> players = new ConcurrentHashMap<>();

    public class_1657 method_18470(UUID uuid) {
        return this.players.get(uuid);
    }

    public void addEntity(class_1657 player) {
        this.players.put(player.method_5667(), player);
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(player, this);
    }

    public void removeEntity(UUID uuid) {
        class_1657 player = this.players.remove(uuid);
        if (player != null) ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(player, this);
    }
}
