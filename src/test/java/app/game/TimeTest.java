package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.GameScreen;
import app.map.BattleScreen;
import app.map.City;
import app.map.GameMap;
import app.map.MapTile;
import app.map.PathNode;
import app.model.Shelf;
import app.model.Stall;
import kairo.android.storage.DataStore;
import kairo.android.util.BitUtil;
import net.pelratra.android.townshop_ja.GameRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The game's clock in a new game from the title, run frame by frame in the shop view: one clock
 * day (four quarters of 108000 ticks) is a month. The tests set the clock just before the hour
 * they are about to see, and give the shop a hamburger counter where they need one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeTest {
    private GameRun run;
    private GameScreen game;
    private BattleScreen world;
    private CityScreen city;
    private GameMap map;
    /** The message windows that came up, each {kind, value}. */
    private final List<int[]> shown = new ArrayList<>();

    @Before
    public void start() throws Exception {
        run = new GameRun();
        game = GameTest.startNewGame(run);
        world = BattleScreen.getInstance();
        city = game.displayHandler;
        map = game.getCurrentStage();
        game.colorTable.money[0] = 100000;
    }

    @After
    public void stop() {
        run.stop();
    }

    /** Sets the clock to hour:minute of the current day. */
    private void at(int hour, int minute) {
        int m = hour * 60 + minute;
        game.colorTable.values[3] = m / 360;
        game.colorTable.values[4] = m % 360 * 300;
    }

    /** Runs frames until done holds, confirming each message window that comes up. */
    private boolean play(BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            if (GameTicker.getInstance().getCurrent() instanceof GameMessage) {
                GameMessage m = (GameMessage) GameTicker.getInstance().getCurrent();
                shown.add(new int[] {m.kind, m.value});
                for (int f = 0; f < 6; f++)
                    run.step();
                run.press(KeyEvent.KEYCODE_ENTER);
            }
            run.step();
        }
        return done.getAsBoolean();
    }

    private boolean wasShown(int kind) {
        return shown.stream().anyMatch(m -> m[0] == kind);
    }

    /** A hamburger counter on half cell (6, y), facing the guests' side, as build mode links it. */
    private MapTile counter(int y) {
        MapTile counter = Shelf.buildShelfData(map, new int[] {1, 1}, new int[] {6, y}, game.sprites2[0], 0, true,
                false);
        counter.extra[0] = game.dialogs[0].entryId;
        counter.recalcStats();
        map.updateQuota();
        return counter;
    }

    private City customer() {
        for (int i = 0; i < map.guests.size; i++) {
            City c = (City) map.guests.items[i];
            if (c.kind == 0 && c.getStaff().kind == 2)
                return c;
        }
        return null;
    }

    /** A group of two guests put in front of counter (the cell it sells to), waiting there. */
    static void guestsBefore(GameMap map, MapTile counter) {
        int[] front = ((PathNode) counter.occupied.items[0]).position;
        map.restore("", new int[] {15, 16}, 1, 2, 0);
        for (int i = map.guests.size - 2; i < map.guests.size; i++) {
            City guest = (City) map.guests.items[i];
            guest.pos.x = front[0] * 50 + 25;
            guest.pos.z = front[1] * 50 + 25;
            guest.refresh();
            guest.timer = 400;
        }
    }

    /** The opening-hours plan opens the shop at 10 and closes it at 20, sending its guests out. */
    @Test
    public void theShopOpensAtTenAndSendsItsGuestsOutAtTwenty() {
        assertEquals(10, world.stats[2]);
        assertEquals(20, world.stats[3]);
        at(9, 50);
        assertTrue(play(() -> city.getCursor() == 9, 3));
        assertFalse(city.isInMainRound());
        world.stats[5] = 1000;
        assertTrue(play(() -> city.getCursor() == 10, 30));
        assertTrue(city.isInMainRound());
        assertTrue(world.stats[5] < 1000); // the opening restarts the day's count

        counter(2);
        map.restore("", new int[] {15}, 1, 1, 0); // a guest in the shop, on its way to the counter
        City guest = (City) map.guests.items[map.guests.size - 1];
        at(19, 58);
        assertTrue(play(() -> city.getCursor() == 20, 30));
        assertFalse(city.isInMainRound());
        assertTrue(BitUtil.has(guest.flags, 1048576)); // on the way out
    }

    /** On a new game's first day, with the guest limit the game starts with, customers come in while the shop is open. */
    @Test
    public void customersComeInOnTheFirstDay() {
        MapTile counter = counter(2);
        at(10, 0);
        assertTrue(play(() -> customer() != null && customer().tile != null, 60));
        City guest = customer();
        assertEquals(counter, guest.tile); // heading for the counter
        assertTrue(guest.route.size > 0);
    }

    /** A guest group in the counter's reach buys a hamburger each: the shop books it and the cash takes it. */
    @Test
    public void guestsAtTheCounterBuyAndPay() {
        MapTile counter = counter(2);
        Stall burgers = counter.getLinked();
        at(12, 0);
        guestsBefore(map, counter);
        int price = counter.getStat(0);
        long cash = game.getMoney();
        int books = map.currentStage.sales[0][game.colorTable.values[2]][0];
        assertTrue(play(() -> counter.counters[0] == 1, 150));
        assertEquals(2, burgers.salesTotal);
        assertEquals(cash + 2 * price, game.getMoney());
        assertEquals(books + 2 * price, map.currentStage.sales[0][game.colorTable.values[2]][0]);
    }

    /**
     * Through an open day's hours customers keep coming to the counter by the street, buy, pay and
     * walk out again: the sales and the cash go up more than once, each sale is counted as a
     * customer served, and of the customers who were in at the first sale some have left.
     */
    @Test
    public void customersKeepComingBuyingAndLeaving() {
        counter(8);
        at(23, 58);
        // the settlement gives the guest limit; the month's story event pays its reward
        assertTrue(play(() -> game.colorTable.values[2] == 1 && game.isAvailable(2), 30));
        city.setOption(0x70001, 1); // the fast speed: two passes a frame
        at(10, 0);
        List<Long> cash = new ArrayList<>(List.of(game.getMoney()));
        List<Integer> books = new ArrayList<>(List.of(sales()));
        List<City> in = new ArrayList<>();
        assertTrue(play(() -> {
            if (sales() > books.get(books.size() - 1)) {
                books.add(sales());
                cash.add(game.getMoney());
                if (in.isEmpty())
                    in.addAll(customers());
            }
            return books.size() > 2 && !in.isEmpty() && !customers().containsAll(in);
        }, 400));
        for (int i = 1; i < books.size(); i++)
            assertEquals(books.get(i) - books.get(i - 1), cash.get(i) - cash.get(i - 1));
        assertEquals(books.size() - 1, map.currentStage.stats[7]); // customers served this month
    }

    private int sales() {
        return map.currentStage.sales[0][game.colorTable.values[2]][0];
    }

    private List<City> customers() {
        List<City> list = new ArrayList<>();
        for (int i = 0; i < map.guests.size; i++)
            if (((City) map.guests.items[i]).kind == 0)
                list.add((City) map.guests.items[i]);
        return list;
    }

    /** At 5:00 the staff's wages are paid out of the cash, booked and announced. */
    @Test
    public void wagesArePaidAtFive() {
        at(4, 58);
        long cash = game.getMoney();
        assertEquals(0, game.colorTable.money[3]);
        assertTrue(play(() -> city.getCursor() == 5 && wasShown(6), 30));
        long wages = game.colorTable.money[3];
        assertTrue(wages > 0);
        assertEquals(cash - wages, game.getMoney());
        assertEquals(-wages, shown.stream().filter(m -> m[0] == 6).findFirst().get()[1]);
    }

    /** The day's end settles the month: the expense books start again and the shop gets its guest limit. */
    @Test
    public void theMonthIsSettledAtTheDayRoll() {
        game.colorTable.money[3] = 500; // this month's wages
        at(23, 58);
        assertTrue(play(() -> game.colorTable.values[2] == 1, 30));
        assertEquals(0, game.colorTable.values[3]);
        assertEquals(0, game.colorTable.money[3]);
        assertTrue(map.maxGuests > 0);
        assertTrue(play(() -> wasShown(2), 10)); // the first month's settlement is announced
    }

    /**
     * At 13:00 of the fourth month the half-year bonus (event 71, which the story events' scan
     * never runs) is paid into the cash.
     */
    @Test
    public void theHalfYearBonusIsPaidInTheFourthMonth() {
        assertFalse(game.isAvailable(71));
        game.colorTable.values[2] = 3;
        at(12, 58);
        assertTrue(play(() -> game.isAvailable(2), 5)); // the story event of a month played pays first
        long cash = game.getMoney();
        assertTrue(play(() -> wasShown(143), 30));
        assertEquals(cash + 50000, game.getMoney());
    }

    /** After the twelfth month the year turns: a new year's event, a new calendar year, the year's records cleared. */
    @Test
    public void theYearTurnsAfterTheTwelfthMonth() {
        int years = game.backupData.values[18];
        game.colorTable.values[2] = 11;
        world.history[1] = 1234; // this year's sales
        at(23, 58);
        assertTrue(play(() -> game.colorTable.values[1] == 1, 30));
        assertEquals(0, game.colorTable.values[2]);
        assertEquals(years + 1, game.backupData.values[18]);
        assertEquals(0, world.history[1]);
        assertTrue(game.isAvailable(103)); // the new year's event ran
    }

    /** The day roll saves the game; the next start continues it, and customers still come. */
    @Test
    public void theDayRollSavesTheGameAndTheNextStartContinuesIt() throws Exception {
        counter(2);
        at(23, 58);
        long cash = game.getMoney();
        assertTrue(play(() -> game.colorTable.values[2] == 1, 30));
        assertTrue(DataStore.readRecord(0, 6).length > 0);
        run.stop();

        run = new GameRun();
        game = GameTest.confirmOnTheTitle(run);
        map = game.getCurrentStage();
        assertEquals(0, game.colorTable.values[2]); // saved as the day ended
        assertEquals(3, game.colorTable.values[3]);
        assertEquals(cash, game.getMoney());
        MapTile counter = (MapTile) map.characters.items[0];
        assertEquals(6, counter.position[0]);
        assertNotNull(counter.getLinked());
        city = game.displayHandler;
        assertTrue(play(() -> game.colorTable.values[2] == 1, 30));
        at(10, 0);
        assertTrue(play(() -> customer() != null, 60));
    }
}
