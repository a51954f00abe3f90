/* Stand-in for the game's ClientPlayNetworkHandler: the player list of the connection. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class class_634 {
    private final Map<UUID, class_640> playerList = new ConcurrentHashMap<>();

    public class_640 method_2871(UUID uuid) {
        return this.playerList.get(uuid);
    }

    public void addPlayerListEntry(GameProfile profile) {
        this.playerList.put(profile.getId(), new class_640(profile));
    }
}
