/*
 * Lombok generates only getters for these JSON keys, so the class itself never assigns any field.
 */
package com.velradex.skinchanger.packets;

import lombok.Getter;

/**
 * JSON body of a skinchanger:channel packet.
 */
@Getter
public class SkinPlayerPacket {
    private String uuid;
    private String name;
    private String skin;
    private String animation;
    private int animationDuration;
    private boolean updated;
    private long version;
}
