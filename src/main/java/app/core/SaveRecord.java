package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kairo.android.util.StreamUtil;

/**
 * A record of the save: int values, money amounts, names, byte blobs and a stamp. GameScreen
 * keeps two: backupData, the system record (options, ranking, carry-over blobs), and colorTable,
 * the running game's calendar and cash. write and read use the same order, each array led by its
 * length.
 */
public final class SaveRecord {
    public int[] values;
    public long[] money;
    public String[] names;
    public byte[][] entries;
    public int[] stamp;

    public SaveRecord(int valueCount, int moneyCount, int nameCount, int entryCount) {
        values = new int[valueCount];
        money = new long[moneyCount];
        names = new String[nameCount];
        for (int i = 0; i < nameCount; i++)
            names[i] = "";
        entries = new byte[entryCount][];
        for (int i = 0; i < entryCount; i++)
            entries[i] = new byte[0];
        stamp = new int[1];
    }

    public void write(OutputStream out) throws IOException {
        StreamUtil.writeInt(out, values.length);
        for (int v : values)
            StreamUtil.writeInt(out, v);
        StreamUtil.writeInt(out, money.length);
        for (long m : money)
            StreamUtil.writeLong(out, m);
        StreamUtil.writeInt(out, names.length);
        for (String s : names)
            StreamUtil.writeString(out, s == null ? "" : s);
        StreamUtil.writeInt(out, entries.length);
        for (byte[] e : entries) {
            StreamUtil.writeInt(out, e.length);
            out.write(e);
        }
        StreamUtil.writeInt(out, stamp.length);
        for (int v : stamp)
            StreamUtil.writeInt(out, v);
    }

    public void read(InputStream in) throws IOException {
        values = new int[StreamUtil.readInt(in)];
        for (int i = 0; i < values.length; i++)
            values[i] = StreamUtil.readInt(in);
        money = new long[StreamUtil.readInt(in)];
        for (int i = 0; i < money.length; i++)
            money[i] = StreamUtil.readLong(in);
        names = new String[StreamUtil.readInt(in)];
        for (int i = 0; i < names.length; i++)
            names[i] = StreamUtil.readString(in);
        entries = new byte[StreamUtil.readInt(in)][];
        for (int i = 0; i < entries.length; i++)
            entries[i] = StreamUtil.readBytes(in, StreamUtil.readInt(in));
        stamp = new int[StreamUtil.readInt(in)];
        for (int i = 0; i < stamp.length; i++)
            stamp[i] = StreamUtil.readInt(in);
    }
}
