/* Stand-in for the game's RegistryByteBuf: a byte buffer with a reader and a writer index. */
package net.minecraft;

import java.util.Arrays;

public class class_9129 {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    /**
     * The game's class wraps a Netty buffer and a registry manager, but this stub copies a plain
     * array.
     */
    public class_9129(byte[] data) {
        this.data = data.clone();
        this.writerIndex = data.length;
    }

    public int readableBytes() {
        return this.writerIndex - this.readerIndex;
    }

    public class_9129 method_52979(byte[] target) {
        if (target.length > readableBytes()) throw new IndexOutOfBoundsException("Not enough readable bytes");
        System.arraycopy(this.data, this.readerIndex, target, 0, target.length);
        this.readerIndex += target.length;
        return this;
    }

    public class_9129 method_52983(byte[] source) {
        if (this.writerIndex + source.length > this.data.length) {
            this.data = Arrays.copyOf(this.data, this.writerIndex + source.length);
        }
        System.arraycopy(source, 0, this.data, this.writerIndex, source.length);
        this.writerIndex += source.length;
        return this;
    }
}
