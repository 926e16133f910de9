package kairo.android.util;

import java.io.IOException;

/**
 * Stands in for the engine's decoder of an older save format. The format is not known here, so
 * {@link #parse} always fails and the fields stay empty.
 */
public final class RecordReader {
    public int[] ints = new int[0];
    public long[] values = new long[0];
    public String[] strings = new String[0];

    public RecordReader(Object dataSets, Object config, Object tags, Object keys, Object table) {
    }

    public void parse(byte[] data) throws IOException {
        throw new IOException("old save format not supported by the stand-in");
    }
}
