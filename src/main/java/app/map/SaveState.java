/*
 * SaveState is a plain record of six ints, a name and an int array, which readFrom and writeTo
 * move through a stream in one fixed order.
 */
package app.map;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kairo.android.util.StreamUtil;

public final class SaveState {

    public int id;

    public int flags;

    public int level;

    public int score;

    public int lives;

    public int stage;

    public String name;

    public int[] values;

    /**
     * score starts at -1 and values stays null here.
     */
    public SaveState() {
        id = -1;
        flags = 0;
        level = 0;
        score = -1;
        lives = 0;
        stage = 0;
        name = "";
    }

    /**
     * Parameters map onto fields by position, not by name: cityId to id, levelId to flags,
     * capacity to level, population to lives and wealth to stage.
     */
    public SaveState(int cityId, int levelId, int capacity, int population,
            int wealth, String name, int[] items) {
        this.id = cityId;
        this.flags = levelId;
        this.level = capacity;
        score = -1;
        this.lives = population;
        this.stage = wealth;
        this.name = name;
        values = null;
        if (items != null) {
            values = new int[items.length];
            // Copies items so later changes to the caller's array do not reach this record.
            System.arraycopy(items, 0, values, 0, values.length);
        }
    }

    /**
     * values is always reallocated from the stored length, so a record saved with null values
     * comes back with an empty array.
     */
    public final void readFrom(InputStream in) throws IOException {
        id = StreamUtil.readInt(in);
        flags = StreamUtil.readInt(in);
        level = StreamUtil.readInt(in);
        score = StreamUtil.readInt(in);
        lives = StreamUtil.readInt(in);
        stage = StreamUtil.readInt(in);
        name = StreamUtil.readString(in);
        values = new int[StreamUtil.readInt(in)];
        for (int i = 0; i < values.length; i++) {
            values[i] = StreamUtil.readInt(in);
        }
    }

    public final void writeTo(OutputStream out) throws IOException {
        StreamUtil.writeInt(out, id);
        StreamUtil.writeInt(out, flags);
        StreamUtil.writeInt(out, level);
        StreamUtil.writeInt(out, score);
        StreamUtil.writeInt(out, lives);
        StreamUtil.writeInt(out, stage);
        // A null name is written as an empty string, so it reads back empty rather than null.
        StreamUtil.writeString(out, name == null ? "" : name);
        if (values == null) {
            StreamUtil.writeInt(out, 0);
        } else {
            StreamUtil.writeInt(out, values.length);
            for (int i = 0; i < values.length; i++) {
                StreamUtil.writeInt(out, values[i]);
            }
        }
    }
}
