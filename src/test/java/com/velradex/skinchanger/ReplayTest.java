/*
 * Checks that a skin loaded in live play comes back in replay mode from the local cache: after
 * disconnecting and turning replay on, rejoining must show the same stored bytes with no new
 * server request and nothing sent by the mod.
 */
package com.velradex.skinchanger;

import java.util.UUID;

import me.veldanor.skin_changer.client.ClientController;
import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.models.PlayerModel;

import org.junit.jupiter.api.Test;

import static com.velradex.skinchanger.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

class ReplayTest {
    @Test
    void replayShowsTheStoredSkinCachedInLivePlayAndNeverSubscribes() {
        joined();
        UUID id = UUID.randomUUID();
        byte[] stored = png(0xFF336699);
        serve("/SKIN/STORAGE/Replayed", stored);
        player(id, "Replayed", 1, 0, 1);
        PlayerModel model = new PlayerModel("Replayed", id.toString());
        packet("channel", json("uuid", id.toString(), "name", "Replayed", "skin", "original", "version", 3));
        tickUntil(() -> SkinLoaderService.GetInstance().getSkin(model) != null);

        cmd("disconnect");
        cmd("replay on");
        try {
            // Both counts are taken after replay is on, so only replay activity is compared.
            int requests = REQUESTS.size();
            int mark = mark();
            joined();
            player(id, "Replayed", 1, 0, 1);
            assertNull(ClientController.getSkinTexture(model));
            tickUntil(() -> SkinLoaderService.GetInstance().getSkin(model) != null);
            assertArrayEquals(stored, bytes(SkinLoaderService.GetInstance().getSkin(model)));
            assertEquals(requests, REQUESTS.size());
            assertTrue(sentSince(mark).isEmpty());
        } finally {
            cmd("replay off");
            cmd("disconnect");
        }
    }
}
