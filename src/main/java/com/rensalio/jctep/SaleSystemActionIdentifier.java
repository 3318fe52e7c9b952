/*
 * Holds a four-byte identifier built from four given bytes or from the low 32 bits of a long, most
 * significant byte first. value() reads those bytes back as a non-negative long, and toString()
 * renders them as hex through HexUtil. The private CppProxy subclass wraps a nonzero native handle
 * instead. It overrides bytes() and value() to ask native code, and it releases the handle once,
 * on destroy() or finalization.
 */
package com.rensalio.jctep;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/** Sale System action identifier. */
public class SaleSystemActionIdentifier {
    private byte[] bytes = null;
    /**
     * Leaves bytes null. CppProxy reaches this through its implicit super() call, and its
     * overridden accessors never read the field.
     */
    private SaleSystemActionIdentifier() {
    }

    public SaleSystemActionIdentifier(byte a, byte b, byte c, byte d) {
        bytes = new byte[]{a, b, c, d};
    }

    /**
     * Only the low 32 bits survive, for example 0x12345678 gives {0x12, 0x34, 0x56, 0x78}, while
     * any higher bits of aid are dropped.
     */
    public SaleSystemActionIdentifier(long aid) {
        bytes = new byte[4];
        bytes[0] = (byte) ((aid >> 24) & 0xFF);
        bytes[1] = (byte) ((aid >> 16) & 0xFF);
        bytes[2] = (byte) ((aid >> 8) & 0xFF);
        bytes[3] = (byte) (aid & 0xFF);
    }

    /** Returns the bytes used to create the identifier */
    public byte[] bytes() {
        return bytes;
    }

    /** Returns the numeric value of the identifier */
    public long value() {
        // Four zero bytes ahead of the four stored bytes form a big-endian long in 0..4294967295,
        // so {0xFF, 0xFF, 0xFF, 0xFF} yields 4294967295, not -1.
        ByteBuffer b = ByteBuffer.allocate(8);
        b.put((byte)0);
        b.put((byte)0);
        b.put((byte)0);
        b.put((byte)0);
        b.put(bytes);
        b.flip();
        return b.getLong();
    }

    // String representation is hex
    @Override
    public String toString() {
        // Calls bytes() rather than reading the field, so a CppProxy prints the bytes returned by
        // native code.
        return HexUtil.bytesToHex(bytes());
    }

    private static final class CppProxy extends SaleSystemActionIdentifier
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet lets only the first of concurrent destroy() or finalize() calls reach
            // nativeDestroy, so the handle is never released twice.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        @Override
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public byte[] bytes()
        {
            return native_bytes(this.nativeRef);
        }
        private native byte[] native_bytes(long _nativeRef);

        @Override
        public long value()
        {
            return native_value(this.nativeRef);
        }
        private native long native_value(long _nativeRef);

        private native void nativeDestroy(long _nativeRef);
    }
}
