package kairo.android.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kairo.android.engine.geom.MapPoint;

/**
 * Stands in for the engine's stream helpers. The static methods read and write untagged values
 * in the big-endian DataInput/DataOutput layout: a short is 2 bytes, an int 4, a long 8, a
 * boolean 1, a float the 4 bytes of its int bits, a String modified UTF-8 behind a 2-byte length
 * (writeUTF) and a MapPoint its x, y and z as floats. An instance wraps an InputStream, as the
 * reader handed to code that takes a stream; its close() throws nothing.
 */
public class StreamUtil extends FilterInputStream {

    public StreamUtil(InputStream in) {
        super(in);
    }

    @Override
    public void close() {
        try {
            super.close();
        } catch (IOException e) {
            // nothing to do for a reader that is being dropped
        }
    }

    public static short readShort(InputStream in) throws IOException {
        return new DataInputStream(in).readShort();
    }

    public static int readInt(InputStream in) throws IOException {
        return new DataInputStream(in).readInt();
    }

    public static long readLong(InputStream in) throws IOException {
        return new DataInputStream(in).readLong();
    }

    public static boolean readBoolean(InputStream in) throws IOException {
        return new DataInputStream(in).readBoolean();
    }

    public static String readString(InputStream in) throws IOException {
        return new DataInputStream(in).readUTF();
    }

    /** The next n bytes; fails at the end of the stream. */
    public static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        new DataInputStream(in).readFully(b);
        return b;
    }

    /** Everything left in the stream. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static MapPoint readMapPoint(InputStream in) throws IOException {
        MapPoint p = new MapPoint();
        p.set(Float.intBitsToFloat(readInt(in)), Float.intBitsToFloat(readInt(in)), Float.intBitsToFloat(readInt(in)));
        return p;
    }

    public static void writeShort(OutputStream out, short v) throws IOException {
        new DataOutputStream(out).writeShort(v);
    }

    public static void writeInt(OutputStream out, int v) throws IOException {
        new DataOutputStream(out).writeInt(v);
    }

    public static void writeLong(OutputStream out, long v) throws IOException {
        new DataOutputStream(out).writeLong(v);
    }

    public static void writeBoolean(OutputStream out, boolean v) throws IOException {
        new DataOutputStream(out).writeBoolean(v);
    }

    public static void writeFloat(OutputStream out, float v) throws IOException {
        writeInt(out, Float.floatToIntBits(v));
    }

    public static void writeString(OutputStream out, String v) throws IOException {
        new DataOutputStream(out).writeUTF(v);
    }

    public static void writeMapPoint(OutputStream out, MapPoint p) throws IOException {
        writeFloat(out, p.x);
        writeFloat(out, p.y);
        writeFloat(out, p.z);
    }
}
