/*
 * Provides static byte helpers: formatting six bytes as a colon-separated hex address,
 * little-endian writers that return the next index so calls can be chained, matching little-endian
 * readers, and big-endian int decoders.
 */
package io.welnerix;

public class Utils {

    private static final char[] mChars = "0123456789ABCDEF".toCharArray();

    /**
     * Produces upper-case hex pairs joined by colons, for example {0x0A, 0x1B, ...} gives
     * "0A:1B:...". A null array, or one not exactly six bytes long, yields an empty string.
     */
    public static String hexDataConvertToAddress(byte[] data){
        StringBuilder sb = new StringBuilder();
        if (data != null && data.length == 6) {
            for (int i = 0; i < data.length; i++) {
                // Masking with 0xFF before the shift keeps negative bytes from sign-extending into
                // an out-of-range index.
                sb.append(mChars[(data[i] & 0xFF) >> 4]);
                sb.append(mChars[(data[i] & 0x0F)]);
                if (i != data.length-1) {
                    sb.append(":");
                }
            }
        }
        return sb.toString();
    }

    public static int SetLittleByte(byte[] saBuffer, int iIndex, byte i8Byte)
    {
        saBuffer[iIndex] = i8Byte;
        return iIndex + 1;
    }

    /**
     * Writes the low byte first: 0x1234 puts 0x34 at iIndex and 0x12 at iIndex+1.
     */
    public static int SetLittleByte(byte[] saBuffer, int iIndex, short i16Byte)
    {
        saBuffer[iIndex] = (byte)(i16Byte & 0xFF);
        i16Byte >>= 8;
        saBuffer[iIndex + 1] = (byte)(i16Byte & 0xFF);

        return iIndex + 2;
    }

    public static int SetLittleByte(byte[] saBuffer, int iIndex, int i32Byte)
    {
        saBuffer[iIndex] = (byte)(i32Byte & 0xFF);
        i32Byte >>= 8;
        saBuffer[iIndex + 1] = (byte)(i32Byte & 0xFF);
        i32Byte >>= 8;
        saBuffer[iIndex + 2] = (byte)(i32Byte & 0xFF);
        i32Byte >>= 8;
        saBuffer[iIndex + 3] = (byte)(i32Byte & 0xFF);

        return iIndex + 4;
    }

    /**
     * Walks from the highest byte down, so the first byte shifted in ends up most significant. For
     * example, {0x78, 0x56, 0x34, 0x12} gives 0x12345678. Masking each byte stops negative values
     * from filling the upper bits.
     */
    public static int GetLittleByteInt(byte[] saBuffer, int iIndex)
    {
        int i32Value = 0;
        for (int i = 3; i >= 0; --i)
            i32Value = (i32Value << 8) | (saBuffer[iIndex + i] & 0x000000FF);

        return i32Value;
    }

    /**
     * Works like the int reader over two bytes. The short cast keeps the sign, so {0xFF, 0xFF}
     * gives -1.
     */
    public static short GetLittleByteShort(byte[] saBuffer, int iIndex)
    {
        short i16Value = 0;
        for (int i = 1; i >= 0; --i)
            i16Value = (short)((i16Value << 8) | (saBuffer[iIndex + i] & 0x00FF));

        return i16Value;
    }

    /**
     * Decodes only lengths 4 and 2, both big-endian. Any other length returns 0.
     */
    public static int bytesToInt(byte[] bytes, int offset, int length) {
        int result = 0;
        if (length == 4) {
            byte[] b = new byte[4];
            System.arraycopy(bytes, offset, b, 0, length);
            result = bytesToInt(b);
        } else if (length == 2) {
            result = bytesToInt(bytes[offset], bytes[offset + 1]);
        }
        return result;
    }

    public static int bytesToInt(byte[] bytes) {
        int result = 0;
        // A null array, or one shorter than four bytes, returns 0. Otherwise the first four bytes
        // are read big-endian.
        if (bytes != null && bytes.length >= 4) {
            int a = (bytes[0] & 0xff) << 24;
            int b = (bytes[1] & 0xff) << 16;
            int c = (bytes[2] & 0xff) << 8;
            int d = (bytes[3] & 0xff) << 0;
            result = a | b | c | d;
        }
        return result;
    }

    public static int byteToInt(byte b1) {
        return b1 & 0xff;
    }

    /**
     * Treats b1 as the high byte: b1 0x01 and b2 0x02 give 258.
     */
    public static int bytesToInt(byte b1, byte b2) {
        return ((b1 & 0xff) << 8 ) + (b2 & 0xff);
    }
}
