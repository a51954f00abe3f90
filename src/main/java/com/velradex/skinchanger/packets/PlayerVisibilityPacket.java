package com.velradex.skinchanger.packets;

import lombok.Getter;

/**
 * JSON body of a skinchanger:visibility packet.
 */
@Getter
public class PlayerVisibilityPacket {
    private String uuid;
    private String name;
    private boolean hide;
    private String hexColor;
    private String mode;
    private int duration;
}
