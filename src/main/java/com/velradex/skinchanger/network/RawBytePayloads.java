/*
 * Defines four network payload types that each wrap a byte array and pass it through unchanged;
 * they differ only in the channel identifier held in TYPE. Each CODEC writes the stored array when
 * encoding and, when decoding, hands the buffer to readCapped, which rejects oversized input
 * before allocating. The RawBytes interface lets callers read bytes() from any of the four without
 * knowing the channel. Each method_56479 returns its class's own TYPE, so a payload reports the
 * channel it belongs to.
 */
package com.velradex.skinchanger.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Byte-oriented custom payloads; each payload carries the raw remaining bytes of the buffer.
 */
public final class RawBytePayloads {
    /**
     * Upper bound for a decoded payload: 256 * 1024 = 262144 bytes. readCapped compares with >, so
     * exactly 262144 bytes is still accepted.
     */
    private static final int MAX_PAYLOAD_BYTES = 256 * 1024;

    private RawBytePayloads() {}

    /**
     * Takes everything still readable in the buffer into an array sized to exactly that count, so
     * a payload is the rest of the buffer with no length prefix of its own.
     */
    private static byte[] readCapped(final class_9129 buf) {
        final int len = buf.readableBytes();
        // The check runs before the allocation, so an oversized frame fails with an exception and
        // no array of its full size is created; for example, 300000 readable bytes throws here.
        if (len > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException(
                    "Payload too large: " + len + " > " + MAX_PAYLOAD_BYTES
            );
        }
        final byte[] arr = new byte[len];
        buf.method_52979(arr);
        return arr;
    }

    /**
     * Shared view of all four payload classes, so handlers can read the raw bytes without caring
     * which channel delivered them.
     */
    public interface RawBytes {
        byte[] bytes();
    }

    /**
     * Payload on the skinchanger:channel identifier; the encoder writes the array as stored, and
     * the decoder limits its size through readCapped.
     */
    public static final class SkinChannelPayload implements class_8710, RawBytes {
        public static final class_8710.class_9154<SkinChannelPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("skinchanger", "channel"));
        public static final class_9139<class_9129, SkinChannelPayload> CODEC =
                class_9139.method_56437(
                        (buf, payload) -> buf.method_52983(payload.bytes),
                        buf -> new SkinChannelPayload(readCapped(buf))
                );

        private final byte[] bytes;

        /**
         * Keeps the caller's array reference rather than a copy, so later writes to that array
         * show through bytes() and in what gets encoded.
         */
        public SkinChannelPayload(final byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public byte[] bytes() {
            return this.bytes;
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public static final class VisibilityChannelPayload implements class_8710, RawBytes {
        public static final class_8710.class_9154<VisibilityChannelPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("skinchanger", "visibility"));
        public static final class_9139<class_9129, VisibilityChannelPayload> CODEC =
                class_9139.method_56437(
                        (buf, payload) -> buf.method_52983(payload.bytes),
                        buf -> new VisibilityChannelPayload(readCapped(buf))
                );

        private final byte[] bytes;

        public VisibilityChannelPayload(final byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public byte[] bytes() {
            return this.bytes;
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public static final class AlphaChannelPayload implements class_8710, RawBytes {
        public static final class_8710.class_9154<AlphaChannelPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("skinchanger", "alpha"));
        public static final class_9139<class_9129, AlphaChannelPayload> CODEC =
                class_9139.method_56437(
                        (buf, payload) -> buf.method_52983(payload.bytes),
                        buf -> new AlphaChannelPayload(readCapped(buf))
                );

        private final byte[] bytes;

        public AlphaChannelPayload(final byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public byte[] bytes() {
            return this.bytes;
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Same shape as the other payloads but under a different namespace; SkinSubscriptionState
     * fills it with writeUTF-encoded command strings.
     */
    public static final class SubscribeChannelPayload implements class_8710, RawBytes {
        public static final class_8710.class_9154<SubscribeChannelPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("pekhuisyn", "subscribe"));
        public static final class_9139<class_9129, SubscribeChannelPayload> CODEC =
                class_9139.method_56437(
                        (buf, payload) -> buf.method_52983(payload.bytes),
                        buf -> new SubscribeChannelPayload(readCapped(buf))
                );

        private final byte[] bytes;

        public SubscribeChannelPayload(final byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public byte[] bytes() {
            return this.bytes;
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
