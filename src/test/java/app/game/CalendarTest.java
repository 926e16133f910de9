package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import kairo.android.storage.DataStore;

import org.junit.Test;

/**
 * The clock (colorTable.values[4], 108000 ticks to a quarter of a day) rolls into the quarter
 * (values[3], 4 to a day), each day into the month (values[2], 12 to a year) and into the year
 * (values[1]).
 */
public class CalendarTest extends GameTest {
    private int[] date() {
        int[] v = game.colorTable.values;
        return new int[] {v[1], v[2], v[3], v[4]};
    }

    private void set(int year, int month, int quarter, int ticks) {
        int[] v = game.colorTable.values;
        v[1] = year;
        v[2] = month;
        v[3] = quarter;
        v[4] = ticks;
    }

    @Test
    public void quarterDayMonthAndYearRollOver() throws IOException {
        set(0, 0, 0, 107990);
        city.advanceTime(30);
        assertArrayEquals(new int[] {0, 0, 1, 20}, date());
        assertTrue(DataStore.readRecord(0, 6).length > 0); // the game is saved as the quarter turns

        game.colorTable.money[2] = 500;
        set(0, 4, 3, 107990);
        city.advanceTime(30);
        assertArrayEquals(new int[] {0, 5, 0, 20}, date());
        assertEquals(0, game.colorTable.money[2]); // the month's expenses start again

        int years = game.backupData.values[18];
        set(2, 11, 3, 107990);
        city.advanceTime(30);
        assertArrayEquals(new int[] {3, 0, 0, 20}, date());
        assertEquals(years + 1, game.backupData.values[18]);
    }
}
