package com.velradex.skinchanger.packets;

import lombok.Getter;

/**
 * JSON body of a skinchanger:alpha packet.
 */
@Getter
public class PlayerAlphaPacket {
    private String uuid;
    private String name;
    private int alpha;
    private boolean reset;
}
