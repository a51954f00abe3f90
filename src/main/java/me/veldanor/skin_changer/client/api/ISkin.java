package me.veldanor.skin_changer.client.api;

import java.nio.ByteBuffer;

/**
 * A skin as last shown for a player: its PNG bytes.
 */
public interface ISkin {
    ByteBuffer getData();
}
