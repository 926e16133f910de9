package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Arrays;

import android.content.Context;
import android.graphics.Matrix;

import app.game.CityScreen;
import app.game.Controller;
import app.game.GameForm;
import app.game.GameMessage;
import app.game.GameTicker;
import app.game.Resources;
import app.map.BattleScreen;
import app.map.GameMap;
import app.map.Lot;
import app.map.SaveState;
import app.map.TownMap;
import app.map.TownTile;
import app.model.Achievement;
import app.model.Building;
import app.model.Card;
import app.model.Facility;
import app.model.Item;
import app.model.Job;
import app.model.Mission;
import app.model.Piece;
import app.model.Product;
import app.model.Quest;
import app.model.RecordBase;
import app.model.Reward;
import app.model.Shelf;
import app.model.Shop;
import app.model.ShopItem;
import app.model.ShopMeta;
import app.model.Staff;
import app.model.Stall;
import app.model.Store;
import app.model.StoreType;
import app.model.Tool;
import app.model.Unit;
import app.model.Upgrade;
import app.model.Upgrade2;
import kairo.android.entity.GameObject;
import kairo.android.net.Http;
import kairo.android.storage.DataStore;
import kairo.android.ui.Canvas2;
import kairo.android.ui.Image;
import kairo.android.ui.SoundPlayer;
import kairo.android.ui.SpriteSheet;
import kairo.android.ui.UiLayer;
import kairo.android.util.ObjectList;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;
import kairo.android.widget.Animation;
import net.pelratra.android.townshop_ja.R;

/**
 * The game's state and services, one instance (getInstance): the master tables BootForm fills
 * from the text archive, the sprite sheets, the save records, the running game's maps and town,
 * the message queue, the draw queue and the number and box drawing. The static part holds the
 * maths the game shares (interpolation, easing, random numbers, direction tables).
 *
 * Store 0 holds the save: records 1 to 4 are the older format BootForm imports, record 5 is the
 * system record (backupData) and record 6 the running game (saveAll).
 */
public class GameScreen {
    private static GameScreen instance;

    /** Soft key and menu labels, indexed by the forms' key tables; an empty label is no key. */
    public static String[] labels3 = {"", "", "", "\u8fd4\u56de", "", "", "", "\u8be6\u7ec6", "\u83dc\u5355", "", "", "\u5168\u56fd", "\u672c\u4eba", "", "", "", "", "", "\u5207\u6362", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "\u65cb\u8f6c"};
    /** {dx, dy} of the four neighbours; opposite directions lie two apart. */
    public static final int[][] dirs4 = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    public static final int[][] dirs8 = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
    /** The cell itself and its four neighbours. */
    public static final int[][] dirs5 = {{0, 0}, {0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    /** The cells within two steps, the cell itself included. */
    public static final int[][] dirs13 = {{0, -2}, {-1, -1}, {0, -1}, {1, -1}, {-2, 0}, {-1, 0}, {0, 0}, {1, 0}, {2, 0}, {-1, 1}, {0, 1}, {1, 1}, {0, 2}};
    /** The 5 x 5 square around the cell, without the cell. */
    public static final int[][] dirs24 = {{-2, -2}, {-1, -2}, {0, -2}, {1, -2}, {2, -2}, {-2, -1}, {-1, -1}, {0, -1}, {1, -1}, {2, -1}, {-2, 0}, {-1, 0}, {1, 0}, {2, 0}, {-2, 1}, {-1, 1}, {0, 1}, {1, 1}, {2, 1}, {-2, 2}, {-1, 2}, {0, 2}, {1, 2}, {2, 2}};
    /** Game ticks per time unit (a minute of the clock: 300 ticks, 1440 to a day). */
    public static int subCell = 300;
    /** Quarter days in a calendar step: colorTable.values[3] wraps here into values[2]. */
    public static int mapOffsetY = 4;
    /** First of the carry-over records in backupData.entries (entries[0] is the ranking). */
    public static int saveOffset = 1;
    /** The ui panels whose state 2 holds back an outcome. */
    public static int[] panelIds = {0, 2, 4};
    /** Animations of the footer sheet that repeat, and those that run once. */
    public static int[] sequenceTen = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static int[] sequenceTenToThirty = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29};
    /** Out-of-memory failures in a row while drawing. */
    public static int oomCount;
    /** The curve made from limits after a data reload. */
    public static float[] floatTable = new float[0];
    public static int[] limits = new int[1];
    /** Schema of the older save format, handed to RecordReader; it is not known here. */
    public static Object dataSets;
    public static Object config;
    public static Object dataTags;
    public static Object dataKeys;
    public static Object byteTable23;

    static final int SYSTEM_RECORD = 5;
    static final int GAME_RECORD = 6;
    private static final ObjectList<GameMessage> messages = new ObjectList<>();

    // master tables (BootForm)
    public Piece[] walls = new Piece[0];
    public Building[] nodes = new Building[0];
    public Shelf[] sprites2 = new Shelf[0];
    public Staff[] actors = new Staff[0];
    public Facility[] cells = new Facility[0];
    public Shop[] buildings = new Shop[0];
    public Store[] paths = new Store[0];
    public ShopItem[] badges = new ShopItem[0];
    public Card[] buildings2 = new Card[0];
    public Stall[] dialogs = new Stall[0];
    public Quest[] counters = new Quest[0];
    public Achievement[] clerks = new Achievement[0];
    public Item[] shapesList = new Item[0];
    public Tool[] actorEntries = new Tool[0];
    public Unit[] cursors = new Unit[0];
    public Upgrade2[] events = new Upgrade2[0];
    public Upgrade[] audioSources = new Upgrade[0];
    public Job[] heroes = new Job[0];
    public Mission[] markers = new Mission[0];
    public Product[] images = new Product[0];
    public ShopMeta[] blocks = new ShopMeta[0];
    public Reward[] sprites = new Reward[0];
    public StoreType[] storeTypes = new StoreType[0];
    /** evtmsgs.txt: "id TAB text" entries. */
    public String[] labels2 = new String[0];
    public int[] attachOffsets = new int[0];
    public int[][] priceRange = new int[0][];
    public String[] tags = new String[0];

    // sprite sheets (store 1)
    public SpriteSheet spriteSheet;
    public SpriteSheet effectSheet;
    public SpriteSheet bottomPanel;
    public SpriteSheet npcSheet;
    public SpriteSheet buttonSheet;
    public SpriteSheet buttonSheet2;
    public SpriteSheet buttonPanel;
    public SpriteSheet buttonSprites;
    public SpriteSheet footerPanel;
    public SpriteSheet cardSprites;

    // save records and the running game
    public SaveRecord backupData;
    public SaveRecord colorTable;
    /** Per message id: 1 once its event has run (isAvailable). */
    public int[] unlocks = new int[1000];
    public GameMap[] activeScenes = new GameMap[0];
    public TownTile[][] grid = new TownTile[0][0];
    public TownMap chipSprites;
    /** Pending SaveState records, restored when their countdown runs out. */
    public ObjectList entries = new ObjectList();
    public final SoundTable soundTable = new SoundTable(64);
    public Resources resources = new Resources();
    public CityScreen displayHandler = new CityScreen();
    public Controller cameraController = new Controller();
    public String label = "";
    public final Panel[] panels = new Panel[8];

    private final ObjectList<int[]> pending = new ObjectList<>();
    private final ObjectList<int[]> sorted = new ObjectList<>();
    private final ObjectList<int[]> effects = new ObjectList<>();
    private final ObjectList<Object[]> labelEntries = new ObjectList<>();

    /** The lists a new game empties: pending restores, effects, news lines. */
    public final ObjectList[] buildModes = {entries, effects, labelEntries};

    public GameScreen() {
        for (int i = 0; i < panels.length; i++)
            panels[i] = new Panel();
        initSaveData();
    }

    public static GameScreen getInstance() {
        if (instance == null)
            instance = new GameScreen();
        return instance;
    }

    // ---- maths ----

    /**
     * v's place in a0..a1 carried over to b0..b1, multiplying before dividing. With clamp v is
     * first held inside a0..a1, which may run either way; without it the line goes on. Example:
     * 12000 in 6000..18000 onto 20..50 gives 35.
     */
    public static int interpolate(int v, int a0, int a1, int b0, int b1, boolean clamp) {
        return (int) interpolate((long) v, a0, a1, b0, b1, clamp);
    }

    public static long interpolate(long v, long a0, long a1, long b0, long b1, boolean clamp) {
        if (clamp)
            v = a0 <= a1 ? clamp(v, a0, a1) : clamp(v, a1, a0);
        return a0 == a1 ? b0 : b0 + (v - a0) * (b1 - b0) / (a1 - a0);
    }

    public static float interpolate(float v, float a0, float a1, float b0, float b1, boolean clamp) {
        if (clamp)
            v = Math.max(Math.min(a0, a1), Math.min(Math.max(a0, a1), v));
        return a0 == a1 ? b0 : b0 + (v - a0) * (b1 - b0) / (a1 - a0);
    }

    /**
     * from..to as pos runs 0..total (held there), eased by easePct: 0 is a straight line,
     * negative starts slow and ends steep, positive starts fast and ends slow, 100 (or -100)
     * being a full quadratic.
     */
    public static int easeInterpolate(int from, int to, int total, int pos, int easePct) {
        return (int) (from + (to - (double) from) * ease(total, pos, easePct));
    }

    public static float easeInterpolate(float from, float to, float total, float pos, float easePct) {
        return (float) (from + (to - (double) from) * ease(total, pos, easePct));
    }

    /** The eased fraction 0..1 of pos in 0..total. */
    private static double ease(double total, double pos, double easePct) {
        double t = total <= 0 ? 1 : Math.max(0, Math.min(1, pos / total));
        double curve = easePct < 0 ? t * t : 1 - (1 - t) * (1 - t);
        return t + (curve - t) * Math.min(100, Math.abs(easePct)) / 100;
    }

    /** An arc over t = 0..duration: 0 at both ends and peak halfway. */
    public static float rampSum(float peak, int duration, int t) {
        return duration <= 0 ? 0F : 4F * peak * t * (duration - t) / ((float) duration * duration);
    }

    /** The first step of a move that covers dist in n steps, slowing by computeDamping each step. */
    public static float stepSize(float dist, int n) {
        return 2F * dist / n;
    }

    /** The change of the step each step, so that it comes to 0 after n steps. */
    public static float computeDamping(float dist, int n) {
        return -2F * dist / ((float) n * n);
    }

    /** The frame-time factor, at least one frame's worth. */
    public static float scaleFloat(float frames) {
        return Math.max(1F, frames);
    }

    /** n + 1 points of an ease-in-out curve (smoothstep) from 0 to 1. */
    public static float[] makeCurve(int n) {
        float[] curve = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            float t = n == 0 ? 1F : (float) i / n;
            curve[i] = t * t * (3F - 2F * t);
        }
        return curve;
    }

    /** 0..n-1, evenly. */
    public static int randomInt(int n) {
        return (int) (Math.random() * n);
    }

    /** An index i with the chance w[i] / (sum of w); 0 when every weight is 0. */
    public static int pickWeightedIndex(int[] w) {
        int sum = 0;
        for (int x : w)
            sum += Math.max(x, 0);
        int r = randomInt(sum);
        for (int i = 0; i < w.length; i++) {
            r -= Math.max(w[i], 0);
            if (r < 0)
                return i;
        }
        return 0;
    }

    public static int clamp(int v, int lo, int hi) {
        return Math.min(Math.max(v, lo), hi);
    }

    public static long clamp(long v, long lo, long hi) {
        return Math.min(Math.max(v, lo), hi);
    }

    public static int minInt(int a, int b) {
        return Math.min(a, b);
    }

    public static long minLong(long a, long b) {
        return Math.min(a, b);
    }

    public static int maxOf(int a, int b) {
        return Math.max(a, b);
    }

    public static long maxOf(long a, long b) {
        return Math.max(a, b);
    }

    /** Decimal digits of v, its sign left out; 0 has one. */
    public static int countDigits(long v) {
        int n = 1;
        for (v = Math.abs(v / 10); v > 0; v /= 10)
            n++;
        return n;
    }

    /**
     * Whether the rectangles (x1, y1, w1, h1) and (x2, y2, w2, h2) overlap. With fromBottom the y
     * of each is its bottom edge (an anchor), otherwise its top.
     */
    public static boolean overlapsRange(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, boolean fromBottom) {
        if (fromBottom) {
            y1 -= h1;
            y2 -= h2;
        }
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** The records placed at the index of their entryId; ids never used stay null. */
    public static RecordBase[] copyArray(RecordBase[] a) {
        int n = 0;
        for (RecordBase r : a)
            n = Math.max(n, r.entryId + 1);
        RecordBase[] out = (RecordBase[]) Array.newInstance(a.getClass().getComponentType(), n);
        for (RecordBase r : a)
            out[r.entryId] = r;
        return out;
    }

    // ---- messages ----

    /** Queues a message window; the forms show them in order through popMessage. */
    public static void postMessage(GameMessage m) {
        synchronized (messages) {
            messages.add(m);
        }
    }

    /** The oldest queued message, taken off the queue, or null. */
    public static GameMessage popMessage() {
        synchronized (messages) {
            if (messages.size == 0)
                return null;
            GameMessage m = (GameMessage) messages.items[0];
            messages.remove(0);
            return m;
        }
    }

    /** Opens m over the current form now; the loop's answer. */
    public boolean sendMessage(GameMessage m) {
        return GameTicker.getInstance().changeForm(null, m);
    }

    /** The text of message id from evtmsgs, "" when there is none. */
    public String messageFor(int id) {
        String key = id + "\t";
        for (String entry : labels2)
            if (entry.startsWith(key))
                return entry.substring(key.length());
        return "";
    }

    /** Whether the event of message id has run. */
    public boolean isAvailable(int id) {
        return unlocks[id] != 0;
    }

    /**
     * Runs the event of message id: marks it run and queues its text, {0} and {1} filled from
     * arg split at tabs, then pays the story event's rewards when id is one. The queued message,
     * for the caller to add to.
     */
    public GameMessage runBlock(int id, String arg, Object extra) {
        unlocks[id] = 1;
        GameMessage m = new GameMessage(id);
        m.text = fill(messageFor(id), arg);
        m.payload = extra;
        postMessage(m);
        if (id < blocks.length && blocks[id] != null)
            payRewards(blocks[id].rewards);
        return m;
    }

    /**
     * Pays reward rows {kind, id, amount}, kind an index of BattleScreen.rewardMessages, each
     * through the model's operation for it: 1 to 3 amount into the cash and 6 out of it; 8 the
     * fixture id, 9 the goods id (on sale), 12 the material id, 16 the store form id (its shop's
     * place then chosen in the town), 17 the layout id, 18 the policy id
     * and 24 the opening hours id unlocked; 10 and 11 amount of the item id into stock; 19 amount
     * of wealth to each staff member, whose rank-up posts its own window after the reward's.
     * Each row queues window 71 with its kind's message, {@code <money>} the amount in yuan,
     * {@code <0>} the name of what came (else the amount), {@code <1>} the amount. Any other kind
     * only shows its message.
     */
    public void payRewards(int[][] rows) {
        for (int[] row : rows) {
            int kind = row[0], id = row[1], amount = row[2];
            String name = String.valueOf(amount);
            GameMessage m = new GameMessage(71);
            m.value = amount;
            postMessage(m);
            if (kind >= 1 && kind <= 3 || kind == 6) {
                colorTable.money[0] += kind == 6 ? -amount : amount;
            } else if (kind == 8) {
                sprites2[id].setState(1);
                name = sprites2[id].name;
            } else if (kind == 9) {
                dialogs[id].setState(2);
                name = dialogs[id].name;
            } else if (kind == 10 || kind == 11) {
                badges[id].setActiveAt(true, amount);
                name = badges[id].name;
            } else if (kind == 12) {
                buildings2[id].activate();
                name = buildings2[id].name;
            } else if (kind == 16) {
                paths[id].setState(1);
                name = paths[id].name;
                cameraController.chooseSite(id);
            } else if (kind == 17) {
                actorEntries[id].activate();
                name = actorEntries[id].name;
            } else if (kind == 18) {
                heroes[id].setState(1);
                name = heroes[id].name;
            } else if (kind == 19) {
                ObjectList staff = BattleScreen.getInstance().buildings;
                for (int i = 0; i < staff.size; i++)
                    ((Staff) staff.items[i]).adjustWealth(0, amount);
            } else if (kind == 24) {
                markers[id].complete();
                name = markers[id].id + "-" + markers[id].progress;
            }
            m.text = StringUtil.replace(StringUtil.replace(StringUtil.replace(BattleScreen.rewardMessages[kind], "<money>",
                    GameForm.formatNumber(amount) + "\u5143"), "<0>", name), "<1>", String.valueOf(amount));
        }
    }

    /** Queues message id with its arguments (tab separated) and the amount of money it moved. */
    public void showMessage(int id, String args, int amount) {
        GameMessage m = new GameMessage(id);
        m.text = fill(messageFor(id), args);
        m.value = amount;
        postMessage(m);
    }

    /** text with {0}, {1}, ... filled from args split at tabs. */
    public static String fill(String text, String args) {
        if (args == null)
            return text;
        String[] parts = StringUtil.split(args, "\t", true, false);
        for (int i = 0; i < parts.length; i++)
            text = StringUtil.replace(text, "{" + i + "}", parts[i]);
        return text;
    }

    /** Adds a line to the news shown over the map. */
    public void addLabelEntry(int kind, String text) {
        labelEntries.add(new Object[]{kind, text == null ? messageFor(kind) : text, new int[1]});
    }

    /**
     * Whether every condition row {kind, value} holds: 0 shops open, 1 months played, 2 years
     * played, 3 the best shop's tier, each at least value. No rows always holds; a row of any
     * other kind never does (an event only the code runs, as the half-year bonus 71).
     */
    public boolean hasAccess(int[][] conditions) {
        for (int[] c : conditions) {
            long have;
            if (c[0] == 0) {
                have = activeScenes.length;
            } else if (c[0] == 1) {
                have = colorTable.values[1] * 12L + colorTable.values[2];
            } else if (c[0] == 2) {
                have = colorTable.values[1];
            } else if (c[0] == 3) {
                have = 0;
                for (GameMap m : activeScenes)
                    if (m.currentStage != null)
                        have = Math.max(have, m.currentStage.getTier());
            } else {
                return false;
            }
            if (have < c[1])
                return false;
        }
        return true;
    }

    public boolean hasAccess(String conditions) {
        return hasAccess(ShopMeta.parseMatrix(conditions));
    }

    // ---- sound and keys ----

    public void playSound(int n) {
        SoundPlayer.getInstance().play(soundTable.ids[n]);
    }

    /**
     * Whether the soft key labelled labels3[n] on the current form was pressed: the left soft
     * key is the menu key (2), the right one back (0x800).
     */
    public boolean isKeyPressed(int n) {
        GameObject current = GameTicker.getInstance().getCurrent();
        if (!(current instanceof GameForm) || labels3[n].length() == 0)
            return false;
        String[] keys = ((GameForm) current).softKeys;
        UiLayer ui = UiLayer.getInstance();
        return labels3[n].equals(keys[0]) && ui.isKeyTriggered(2) || labels3[n].equals(keys[1]) && ui.isKeyTriggered(0x800);
    }

    // ---- cash and calendar ----

    /** Pays amount out of the cash, booked to expense counter kind (0 repairs, 1 fixtures, 2 staff). */
    public void adjustCounter(long amount, int kind) {
        colorTable.money[0] -= amount;
        colorTable.money[1 + kind] += amount;
    }

    public boolean canAfford(long amount) {
        return amount <= colorTable.money[0];
    }

    public long getMoney() {
        return colorTable.money[0];
    }

    public long getFame() {
        return colorTable.values[0];
    }

    /** All paid out so far. */
    public long getCoins() {
        return colorTable.money[1] + colorTable.money[2] + colorTable.money[3];
    }

    /** Customers served over every shop. */
    public long getCustomers() {
        long n = 0;
        for (GameMap m : activeScenes)
            if (m.currentStage != null)
                n += m.currentStage.customerCount;
        return n;
    }

    /** At the end of a calendar step: the expense counters start again. */
    public void onMonthEnd() {
        colorTable.money[1] = colorTable.money[2] = colorTable.money[3] = 0;
    }

    public void openPanel(int n) {
        panels[n].setState(1);
    }

    /** The rate curve's length after a data reload: one point per calendar step of a year. */
    public void computeRates() {
        limits[0] = 12 * mapOffsetY;
    }

    // ---- maps ----

    /** The shop BattleScreen has selected (shopIndex), the first when none is. */
    public GameMap getCurrentStage() {
        int i = BattleScreen.getInstance().shopIndex;
        return i >= 0 && i < activeScenes.length ? activeScenes[i] : activeScenes.length > 0 ? activeScenes[0] : null;
    }

    public GameMap getStage(int i) {
        return activeScenes[i];
    }

    /** The shop with the given id, or null. */
    public GameMap getGrid(int id) {
        for (GameMap m : activeScenes)
            if (m.id == id)
                return m;
        return null;
    }

    // ---- draw queue ----

    /**
     * Queues a sprite: kind picks the sheet (3 to 8 the furniture sheet, 5 and 6 mirrored, 12 to
     * 14 the town chips, others the main sheet; 15 draws the number frame), z the depth order; an
     * image below 0 draws the animation with its own images (the town's ground chips).
     */
    public void enqueueFullCommand(int kind, int id, int z, int image, int anim, int frame, int x, int y, int alpha) {
        pending.add(new int[]{kind, id, z, image, anim, frame, x, y, alpha});
    }

    /** Starts a frame's queue. */
    public void clearPending() {
        pending.clear();
        sorted.clear();
    }

    /** Orders the queued sprites by depth, earlier ones first on equal depth. */
    public void flushPending() {
        for (int i = 0; i < pending.size; i++) {
            int[] c = (int[]) pending.items[i];
            int at = sorted.size;
            while (at > 0 && ((int[]) sorted.items[at - 1])[2] > c[2])
                at--;
            sorted.insertAt(c, at);
        }
        pending.clear();
    }

    public void drawZSortObjects(Canvas2 c) {
        for (int i = 0; i < sorted.size; i++) {
            int[] q = (int[]) sorted.items[i];
            if (q[0] == 15) {
                if (q[5] >= 0)
                    drawNumber(c, 9, q[5], q[6], q[7], 0, 2);
                continue;
            }
            SpriteSheet sheet = q[0] >= 3 && q[0] <= 8 ? effectSheet : q[0] >= 12 && q[0] <= 14 ? cardSprites : spriteSheet;
            if (sheet == null || q[4] < 0 || q[4] >= sheet.animations.length || q[3] >= sheet.images.length)
                continue;
            if (q[8] < 255)
                c.setBlend(1, q[8]);
            Matrix old = null;
            if (q[0] == 5 || q[0] == 6) {
                old = c.getMatrix();
                Matrix m = new Matrix(old);
                m.preScale(-1F, 1F, q[6] + c.getTranslateX(), 0F);
                c.setMatrix(m);
            }
            if (q[3] < 0)
                sheet.animations[q[4]].draw(c, q[6], q[7], sheet.images, q[5]);
            else
                drawSpriteLayer(c, q[6], q[7], sheet.animations[q[4]], sheet.images[q[3]], q[5]);
            if (old != null)
                c.setMatrix(old);
            c.resetBlend();
        }
    }

    /** A short effect of kind at (x, y) on the shop with id mapId. */
    public void enqueueCommand(int kind, int mapId, int x, int y) {
        effects.add(new int[]{kind, mapId, x, y, 0});
    }

    /** Ages the effects; each lasts 30 passes. */
    public void tickEffects() {
        for (int i = effects.size - 1; i >= 0; i--)
            if (++((int[]) effects.items[i])[4] >= 30)
                effects.remove(i);
    }

    /** Ages the news lines; each shows for 60 passes. */
    public void updateParticles() {
        for (int i = labelEntries.size - 1; i >= 0; i--)
            if (++((int[]) ((Object[]) labelEntries.items[i])[2])[0] >= 60)
                labelEntries.remove(i);
    }

    /**
     * The shop view's panel of a goods combination under way (BattleScreen.drawResearchPanel),
     * then the current shop's effects, rising as they age, and the newest news line on top. An effect
     * is the main sheet's sparkle (animation 88 over image 475, as BattleScreen draws its own);
     * its kind (7 at opening time, 14 on a fixture's slot) is no animation number: those of the
     * main sheet are number fonts there.
     */
    public void drawOverlay(Canvas2 c) {
        BattleScreen.getInstance().drawResearchPanel(c);
        GameMap map = getCurrentStage();
        for (int i = 0; i < effects.size; i++) {
            int[] e = (int[]) effects.items[i];
            if (map != null && e[1] == map.id)
                drawSpriteLayer(c, e[2], e[3] - e[4], spriteSheet.animations[88], spriteSheet.images[475], 0);
        }
        if (labelEntries.size > 0) {
            c.setColor(0xFFFFFFFF);
            c.drawString((String) ((Object[]) labelEntries.items[labelEntries.size - 1])[1], 120, 2, 2);
        }
    }

    /** Drops what can be made again: the draw queues and effects. */
    public static void releaseCaches() {
        if (instance != null) {
            instance.clearPending();
            instance.effects.clear();
        }
        System.gc();
    }

    // ---- drawing ----

    /** Draws frame of animation a, every part of it taken from img. */
    public static void drawSpriteLayer(Canvas2 c, int x, int y, Animation a, Image img, int frame) {
        a.draw(c, x, y, img, frame);
    }

    /** The first part of frame of a (an animation of the main sheet) scaled to w x h. */
    public static void drawScaled(Canvas2 c, int x, int y, Animation a, int frame, int w, int h) {
        int[] p = a.getFrame(frame, 0);
        c.drawImage(getInstance().spriteSheet.images[p[1]], x, y, w, h, p[2], p[3], p[4], p[5]);
    }

    /**
     * An edge strip of frame side of a (main sheet) from (x, y): along the top (0) or bottom (2)
     * for width w, along the right (1) or left (3) for height h.
     */
    public static void drawEdge(Canvas2 c, int x, int y, Animation a, int side, int w, int h) {
        int[] p = a.getFrame(side, 0);
        Image[] imgs = getInstance().spriteSheet.images;
        if (side == 0 || side == 2) {
            for (int i = 0; i < w; i += Math.max(1, p[4]))
                a.draw(c, x + i, y, imgs, side);
        } else {
            for (int i = 0; i < h; i += Math.max(1, p[5]))
                a.draw(c, x, y + i, imgs, side);
        }
    }

    public static void drawBorderBox(Canvas2 c, int left, int top, int right, int bottom) {
        c.setColor(0xFFB9B18B);
        c.drawRect(left, top, right - left, bottom - top);
    }

    /** A message box w x h centred on the 240 x 240 area, moved down by yOffset, with its title. */
    public void drawTitledMessageBox(Canvas2 c, int w, int h, int yOffset, String title) {
        int x = 120 - w / 2;
        int y = 120 - h / 2 + yOffset + 3;
        c.setColor(0xFF4F4F4F);
        c.fillRect(x, y, w, h - 16);
        c.setColor(0xFFEFE4B0);
        c.fillRect(x + 1, y + 1, w - 2, h - 18);
        c.setColor(GameMessage.titleColor);
        if (title != null)
            c.drawString(title, 120, y + 4, 2);
    }

    /**
     * A number in the digit font (an animation of the main sheet, frame = digit, 10 the sign),
     * each glyph as wide as its frame plus spacing; align 1 left, 2 centre, 4 right of x.
     */
    public void drawNumber(Canvas2 c, int font, long v, int x, int y, int spacing, int align) {
        drawDigits(c, font, (v < 0 ? "-" : "") + Math.abs(v), x, y, spacing, align);
    }

    /** drawNumber's number with at least minDigits digits (zeros in front). */
    public void drawNumberAt(Canvas2 c, int font, int x, int y, long v, int minDigits, int align) {
        String s = String.valueOf(Math.abs(v));
        while (s.length() < minDigits)
            s = "0" + s;
        drawDigits(c, font, (v < 0 ? "-" : "") + s, x, y, 0, align);
    }

    public void drawAlignedNumber(Canvas2 c, int font, long v, int x, int y, int align) {
        drawNumber(c, font, v, x, y, 0, align);
    }

    public void drawPlainNumber(Canvas2 c, int font, long v, int x, int y) {
        drawNumber(c, font, v, x, y, 0, 1);
    }

    /** A number in font 9 with no font given. */
    public void drawNumber(Canvas2 c, int x, int y, long v, int align) {
        drawNumber(c, 9, v, x, y, 0, align);
    }

    /** The number with its sign in front, + included. */
    public void drawNumberWithLabel(Canvas2 c, int x, int y, long v, int font, int align) {
        drawDigits(c, font, (v < 0 ? "-" : "+") + Math.abs(v), x, y, 0, align);
    }

    /** A debt in the red font (13), its minus sign in front. */
    public void drawNegativeAmount(Canvas2 c, int x, int y, long v, int align) {
        drawNumber(c, 13, -v, x, y, 0, align);
    }

    /** "cur/max" in the font, right of x. */
    public void drawGauge(Canvas2 c, int x, int y, long cur, long max, int font) {
        drawDigits(c, font, cur + "/" + max, x, y, 0, 1);
    }

    private void drawDigits(Canvas2 c, int font, String s, int x, int y, int spacing, int align) {
        if (spriteSheet == null || font >= spriteSheet.animations.length)
            return;
        Animation a = spriteSheet.animations[font];
        int step = a.getFrame(0, 0)[4] + spacing;
        int width = s.length() * step - spacing;
        int left = align == 4 ? x - width : align == 2 ? x - width / 2 : x;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            a.draw(c, left + i * step, y, spriteSheet.images, ch >= '0' && ch <= '9' ? ch - '0' : 10);
        }
    }

    /** A speech balloon with text in color, centred on x, its bottom at y. */
    public void drawText(Canvas2 c, String text, int x, int y, int color) {
        int w = c.getFont().stringWidth(text) + 8;
        c.setColor(0xFF4F4F4F);
        c.fillRect(x - w / 2, y - 18, w, 18);
        c.setColor(0xFFFFFFFE);
        c.fillRect(x - w / 2 + 1, y - 17, w - 2, 16);
        c.setColor(color);
        c.drawString(text, x, y - 16, 2);
    }

    /** A coin badge, 12 px square, from (x, y). */
    public void drawBadge(Canvas2 c, int x, int y) {
        c.setColor(0xFFB9B18B);
        c.fillRect(x, y, 12, 12);
        c.setColor(0xFFFFD700);
        c.fillRect(x + 1, y + 1, 10, 10);
    }

    /** A bar w wide centred on x, its top at y. */
    public void drawBar(Canvas2 c, int w, int x, int y) {
        c.setColor(0xFF4F4F4F);
        c.fillRect(x - w / 2, y, w, 16);
        c.setColor(0xFFFFFFFE);
        c.fillRect(x - w / 2 + 1, y + 1, w - 2, 14);
    }

    /** Label image labelId of the main sheet centred on x, its top at y. */
    public void drawLabeledBar(Canvas2 c, int x, int y, int labelId) {
        Image img = spriteSheet.images[labelId];
        c.drawImage(img, x - img.getWidth() / 2, y);
    }

    /**
     * A bar over the view's width with the (rich) text, standing on y: the shop view passes the
     * line over its bottom panel, whose status image reaches 7 px higher, under the text.
     */
    public void drawItemBar(Canvas2 c, String text, int y) {
        c.setColor(0xFFEFE4B0);
        c.fillRect(CityScreen.offsetX, y - 26, CityScreen.viewWidth, 26);
        c.setColor(GameMessage.textColor);
        if (text != null)
            c.drawRichString(text, CityScreen.offsetX + CityScreen.viewWidth / 2, y - 22, 2);
    }

    /** The marker over target panel index (48 px each from the left); nothing below 0. */
    public void drawTargetMarker(Canvas2 c, int index) {
        if (index >= 0)
            drawSpriteLayer(c, 8 + index * 48, 0, spriteSheet.animations[86], spriteSheet.images[147], 0);
    }

    // ---- network ----

    /**
     * The game server's answer to the version question (id, kind). The server's address is a
     * setting: "server" in the "game_settings" preferences, else the string resource game_server.
     */
    public static byte[] fetchPayload(String id, String kind) throws IOException {
        Context ctx = UiLayer.getInstance().getView().getContext();
        String server = ctx.getSharedPreferences("game_settings", 0).getString("server", ctx.getString(R.string.game_server));
        return Http.fetch(server + "version?id=" + id + "&kind=" + kind, null, false);
    }

    public static String getNetworkErrorMessage() {
        return "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\u3002\u8bf7\u786e\u8ba4\u901a\u4fe1\u73af\u5883\u540e\u91cd\u65b0\u542f\u52a8\u3002";
    }

    /** A short pause between loading steps. */
    public static void pauseBriefly() {
        try {
            Thread.sleep(50L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- save ----

    /**
     * Fresh records: options at their defaults (sound levels 3 of 5), the older slots not yet
     * imported (-1), the data version unset; a new calendar and cash book.
     */
    public void initSaveData() {
        backupData = new SaveRecord(20, 0, 10, saveOffset + 18);
        backupData.values[3] = 3;
        backupData.values[4] = 3;
        for (int i = 6; i <= 9; i++)
            backupData.values[i] = -1;
        colorTable = new SaveRecord(16, 4, 1, 0);
    }

    /** Reads the system record; false when there is none to read. */
    public boolean saveData() {
        try {
            byte[] data = DataStore.readRecord(0, SYSTEM_RECORD);
            if (data.length == 0)
                return false;
            backupData.read(new ByteArrayInputStream(data));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the system record. */
    public void writeSave() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        backupData.write(out);
        DataStore.writeRecord(0, SYSTEM_RECORD, out.toByteArray());
    }

    /**
     * The game the title's confirm goes into: the saved one when store 0 holds a game record;
     * else a new one in town resources.baseValue, with a new calendar and cash book, whose first
     * shop (its map the size of the lot's store form) opens on the home lot and gets the staff.
     */
    public void startGame() throws IOException {
        BattleScreen.initLevelData();
        if (hasGame()) {
            saveAll(false);
            return;
        }
        colorTable = new SaveRecord(16, 4, 1, 0);
        TownMap.loadTown(resources.baseValue);
        Lot lot = Lot.create(2, TownMap.townCell[0], TownMap.townCell[1], null);
        activeScenes = new GameMap[0];
        GameMap map = addShop(lot);
        BattleScreen.getInstance().initGame();
        map.rateVisits();
        BattleScreen.getInstance().spawnWave(map);
    }

    /**
     * The map of a new shop on lot, of its store form's size: the last of activeScenes and the
     * resident of lot's cell.
     */
    public GameMap addShop(Lot lot) {
        GameMap map = new GameMap(lot.getProduct().width, lot.getProduct().height);
        map.id = activeScenes.length;
        map.currentStage = lot;
        activeScenes = Arrays.copyOf(activeScenes, map.id + 1);
        activeScenes[map.id] = map;
        grid[lot.position[1]][lot.position[0]].resident = map;
        return map;
    }

    /** Whether store 0 holds a running game: the game record, which only saveAll(true) makes. */
    private static boolean hasGame() throws IOException {
        try {
            return DataStore.readRecord(0, GAME_RECORD).length > 0;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    /**
     * write: the running game into its record (the town's index, calendar and cash, the events
     * run, every table's progress, the town, the staff, the shops, BattleScreen's world, the
     * pending restores), then the system record.
     * Otherwise the game is read back from its record in the same order.
     */
    public void saveAll(boolean write) throws IOException {
        if (write) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeGame(out);
            DataStore.writeRecord(0, GAME_RECORD, out.toByteArray());
            writeSave();
        } else {
            readGame(new ByteArrayInputStream(DataStore.readRecord(0, GAME_RECORD)));
        }
    }

    private void writeGame(OutputStream out) throws IOException {
        StreamUtil.writeShort(out, (short) BattleScreen.getInstance().stats[15]);
        colorTable.write(out);
        for (int u : unlocks)
            StreamUtil.writeBoolean(out, u != 0);
        for (Achievement a : clerks)
            a.write(out);
        for (Job j : heroes)
            j.saveState(out);
        for (Store s : paths)
            s.saveState(out);
        for (Upgrade u : audioSources)
            u.saveState(out);
        for (Unit u : cursors)
            u.saveState(out);
        for (Shop s : buildings)
            s.writeState(out);
        for (Quest q : counters)
            q.writeState(out);
        for (Shelf s : sprites2)
            s.writeState(out);
        for (ShopItem s : badges)
            s.writeState(out);
        for (Stall s : dialogs)
            s.writeState(out);
        for (Upgrade2 u : events)
            u.write(out);
        for (Staff s : actors)
            StreamUtil.writeShort(out, (short) s.state);
        chipSprites.writeState(out);
        for (TownTile[] row : grid)
            for (TownTile t : row)
                t.save(out);
        ObjectList staff = BattleScreen.getInstance().buildings;
        StreamUtil.writeShort(out, (short) staff.size);
        for (int i = 0; i < staff.size; i++)
            ((Staff) staff.items[i]).writeTo(out);
        StreamUtil.writeShort(out, (short) activeScenes.length);
        for (GameMap m : activeScenes)
            m.save(out);
        BattleScreen.getInstance().save(out);
        StreamUtil.writeShort(out, (short) entries.size);
        for (int i = 0; i < entries.size; i++)
            ((SaveState) entries.items[i]).writeTo(out);
    }

    /**
     * The town (its index is the world's stats[15]) is loaded first, then its state read over it.
     * The staff come before the shops and the world, whose lists refer to them by serial.
     */
    private void readGame(InputStream in) throws IOException {
        TownMap.loadTown(StreamUtil.readShort(in));
        colorTable.read(in);
        for (int i = 0; i < unlocks.length; i++)
            unlocks[i] = StreamUtil.readBoolean(in) ? 1 : 0;
        for (Achievement a : clerks)
            a.read(in);
        for (Job j : heroes)
            j.loadState(in);
        for (Store s : paths)
            s.loadState(in);
        for (Upgrade u : audioSources)
            u.loadState(in);
        for (Unit u : cursors)
            u.loadState(in);
        for (Shop s : buildings)
            s.readState(in);
        for (Quest q : counters)
            q.readState(in);
        for (Shelf s : sprites2)
            s.readState(in);
        for (ShopItem s : badges)
            s.readState(in);
        for (Stall s : dialogs)
            s.readState(in);
        for (Upgrade2 u : events)
            u.read(in);
        for (Staff s : actors)
            s.state = StreamUtil.readShort(in);
        chipSprites.readState(in);
        for (TownTile[] row : grid)
            for (TownTile t : row)
                t.load(in);
        BattleScreen world = BattleScreen.getInstance();
        world.buildings.clear();
        for (int n = StreamUtil.readShort(in); n > 0; n--) {
            // readFrom keeps the per-person arrays' lengths, so they are made from a template first
            Staff staff = new Staff();
            staff.copyFrom(actors[0]);
            staff.reset();
            staff.readFrom(in);
            world.buildings.add(staff);
        }
        activeScenes = new GameMap[StreamUtil.readShort(in)];
        for (int i = 0; i < activeScenes.length; i++) {
            activeScenes[i] = new GameMap(0, 0);
            activeScenes[i].load(in);
        }
        world.load(in);
        entries.clear();
        for (int n = StreamUtil.readShort(in); n > 0; n--) {
            SaveState s = new SaveState();
            s.readFrom(in);
            entries.add(s);
        }
        // the links by id, once everything they point at is back
        for (TownTile[] row : grid)
            for (TownTile t : row)
                t.refreshReferences();
        for (GameMap m : activeScenes)
            m.relink();
        for (int i = 0; i < world.buildings.size; i++)
            ((Staff) world.buildings.items[i]).refreshFacility();
    }

    /** A pending SaveState comes due on shop map (GameMap.restore); a shop closed since (null) is skipped. */
    public void restoreSave(GameMap map, String name, int[] values, int flags, int lives, int stage) {
        if (map == null)
            return;
        map.restore(name, values, flags, lives, stage);
    }

    /**
     * Queues a story command for the handler: a message of kind carrying the rows (payload), the
     * calendar stamp (extra), the row count to play (count) and the id it is about (value).
     */
    public void enqueueStoryCommand(int[][] rows, int stamp, Object target, int kind, int count, int id) {
        GameMessage m = new GameMessage(kind);
        m.payload = target != null ? target : rows;
        m.extra = stamp;
        m.count = count;
        m.value = id;
        postMessage(m);
    }
}
