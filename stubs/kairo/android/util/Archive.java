package kairo.android.util;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stands in for the engine's archive reader: the bytes are a zip file, read whole at
 * construction; {@link #open} gives the named entry.
 */
public final class Archive {
    private final Map<String, byte[]> entries = new HashMap<>();

    public Archive(byte[] data) throws IOException {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        for (ZipEntry e; (e = zip.getNextEntry()) != null; )
            if (!e.isDirectory())
                entries.put(e.getName(), StreamUtil.readAll(zip));
        zip.close();
    }

    public InputStream open(String name) throws IOException {
        byte[] b = entries.get(name);
        if (b == null)
            throw new FileNotFoundException(name);
        return new ByteArrayInputStream(b);
    }

    public void close() {
        entries.clear();
    }
}
