package net.pelratra.android.townshop_ja.download;

/**
 * Converts between big-endian byte arrays and Java integers, with the first byte as the most
 * significant. Each shift is followed by a mask, which drops the sign bits that widening a
 * negative byte spreads upward.
 */
public class ByteUtils {
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    protected static long bytesToLong(byte[] bytes) {
        long c;
        // Only lengths 1, 2, 4 and 8 are decoded; any other length, including an empty array,
        // returns 0. For example, {0x01, 0x00} returns 256.
        switch (bytes.length) {
            case 1:
                c = 255 & bytes[0];
                break;
            case 2:
                c = bytesToShort(bytes);
                break;
            case 3:
            case 5:
            case 6:
            case 7:
            default:
                c = 0;
                break;
            case 4:
                c = bytesToInt(bytes);
                break;
            case 8:
                c = ((((long) bytes[0]) << 56) & -72057594037927936L) | ((((long) bytes[1]) << 48) & 71776119061217280L) | ((((long) bytes[2]) << 40) & 280375465082880L) | ((((long) bytes[3]) << 32) & 1095216660480L) | ((((long) bytes[4]) << 24) & 4278190080L) | ((((long) bytes[5]) << 16) & 16711680L) | ((((long) bytes[6]) << 8) & 65280L) | (bytes[7] & 255L);
                break;
        }
        return c;
    }

    protected static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        // Each byte is masked out and then shifted down; for example, 258 gives {0, 0, 1, 2}.
        bytes[0] = (byte) ((-16777216 & value) >> 24);
        bytes[1] = (byte) ((16711680 & value) >> 16);
        bytes[2] = (byte) ((65280 & value) >> 8);
        bytes[3] = (byte) (value & 255);
        return bytes;
    }

    protected static byte[] shortToBytes(short value) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) ((65280 & value) >> 8);
        bytes[1] = (byte) (value & 255);
        return bytes;
    }

    protected static int bytesToInt(byte[] b) {
        // b needs at least four bytes, and only the first four are read. For example, {0xFF, 0xFF,
        // 0xFF, 0xFE} gives -2.
        return ((b[0] << 24) & (-16777216)) | ((b[1] << 16) & 16711680) | ((b[2] << 8) & 65280) | (b[3] & 255);
    }

    protected static int bytesToShort(byte[] b) {
        // The result is unsigned because it is an int: {0xFF, 0xFF} gives 65535, not -1.
        return ((b[0] << 8) & 65280) | (b[1] & 255);
    }
}
