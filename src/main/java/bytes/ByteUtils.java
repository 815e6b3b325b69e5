package bytes;

import bytes.errors.ReadException;

import java.io.DataInput;
import java.io.IOException;
import java.util.Objects;

public class ByteUtils {
    /**
     * Converts chars to bytes one to one, keeping only the low byte of each char.
     * @param chars - Chars to convert to bytes.
     * @return - Converted byte array.
     */
    public static byte[] toBytes(char[] chars) {
        Objects.requireNonNull(chars);
        final byte[] bytes = new byte[chars.length];

        for(int i = 0; i < chars.length; i++) {
            // Chars above 0xFF lose their high byte, so 0x0141 becomes 0x41.
            bytes[i] = (byte) chars[i];
        }

        return bytes;
    }

    /**
     * Writes the int little-endian into the first 4 bytes of dst and zeroes bytes 4 to 15.
     * The offset is not used.
     */
    public static void writeIntLE(byte[] dst, int value, int offset) {
        // dst needs at least 16 bytes; a shorter array throws ArrayIndexOutOfBoundsException after
        // the earlier bytes are already written.
        dst[0] = (byte) value;
        dst[1] = (byte) (value >> 8);
        dst[2] = (byte) (value >> 16);
        dst[3] = (byte) (value >> 24);

        dst[4] = 0;
        dst[5] = 0;
        dst[6] = 0;
        dst[7] = 0;
        dst[8] = 0;
        dst[9] = 0;
        dst[10] = 0;
        dst[11] = 0;
        dst[12] = 0;
        dst[13] = 0;
        dst[14] = 0;
        dst[15] = 0;
    }

    /**
     * Reads 4 bytes into the buffer and returns them as a little-endian int.
     */
    public static int readIntFrom(DataInput data, byte[] buffer) throws ReadException {
        try {
            // readFully blocks until all 4 bytes arrive; an early end of stream surfaces as a
            // ReadException wrapping the EOFException.
            data.readFully(buffer, 0, 4);
        } catch (IOException ioe) {
            throw new ReadException(ioe);
        }
        // Masking with 0xFF stops sign extension; bytes 01 00 00 80 give 0x80000001, a negative
        // int.
        return (buffer[0]&0xFF)   |
                ((buffer[1]&0xFF) << 8) |
                ((buffer[2]&0xFF) << 16) |
                ((buffer[3]&0xFF) << 24);
    }

    /**
     * Reads a little-endian long at the offset.
     */
    public static long readLongLE(byte[] buf, int offset) {
        long accum = 0;
        // Bytes are folded from the highest index down, so offset+7 becomes the top byte; buf
        // needs at least offset+8 bytes.
        accum |= (long) (buf[offset + 7] & 0xFF);
        accum <<= 8;
        accum |= (long) (buf[offset + 6] & 0xFF);
        accum <<= 8;
        accum |= (long) (buf[offset + 5] & 0xFF);
        accum <<= 8;
        accum |= (long) (buf[offset + 4] & 0xFF);
        accum <<= 8;
        accum |= (long) (buf[offset + 3] & 0xFF);
        accum <<= 8;
        accum |= (long) (buf[offset + 2] & 0xFF);
        accum <<= 8;
        accum |= (long) (buf[offset + 1] & 0xFF);
        accum <<= 8;
        accum |= (long) (buf[offset] & 0xFF);
        return accum;
    }

    /**
     * Reads a short at the offset, the first byte being the high byte.
     */
    public static final short readShortLE(byte[] buf, int offset) {
        short s = 0;
        s |= (short)(buf[offset] & 0xFF);
        s = (short)( s << 8);
        s |= (short)(buf[offset + 1] & 0xFF);
        return s;
    }

    public static int readIntLE(byte[] buf, int offset) {
        return (buf[offset] & 0xFF) |
        ((buf[offset + 1] & 0xFF) << 8) |
        ((buf[offset + 2] & 0xFF) << 16) |
        ((buf[offset + 3] & 0xFF) << 24);
    }

    public static int readUnsignedShortLE(byte[] b, int off) {
        // The result is always in 0..65535; bytes FF 01 give 0x01FF = 511.
        return (b[off] & 0xFF) |
                ((b[off + 1] & 0xFF) << 8);
    }
}
