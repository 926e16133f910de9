package app.map;

import app.core.GameScreen;
import game.ActionQueue;
import app.game.GameMessage;
import app.model.Product;
import app.model.Staff;
import app.model.Upgrade;
import app.game2.ScreenManager;

import kairo.android.entity.GameObject;
import kairo.android.math.geom.MapPoint;
import kairo.android.ui.Graphics;
import kairo.android.ui.UiLayer;
import kairo.android.util.ObjectList;

public final class BattleScreen {
    public static GameScreen game;
    public static MapPoint[][] pointGrid;
    public static int[][][] cellValues;
    public static MapPoint cursorPoint;
    public static MapPoint extraB;
    public static MapPoint cursor;
    public static int[] pendingX;
    public static int[] dayRewards;
    public static int[] pendingCost;
    public static int[] hoverTile;
    public static int[] pendingPrice;
    public static final float tileSize = Actor.cellSize;
    public static final float[][] tileBounds = { { -tileSize / 2.0F, tileSize / 2.0F, tileSize, tileSize },
            { -tileSize / 2.0F, tileSize / 2.0F, tileSize, tileSize } };
    public static int sharedCounter = 0;
    public static int sharedIndex = 0;
    public static int sharedState = 0;
    public static final int[] offsetSteps = { -300, -200, -100, 0, 100, 200, 300 };
    public static final int[] openFrames = { 10, 70 };
    public static final int[] bonusRange = { 120, 135 };
    public static final int[] closeDurations = { 10, 40 };
    public static final String[] bannerTexts = { "\u597d\u96be\u2026", "\u4e0d\u884c\u554a!", "\u56de\u53bb\u5427",
            "\u5230\u6b64\u4e3a\u6b62" };
    public static final int[] endRange = { 5, 35 };
    public static final int[] customerSchedule = { 10, 25, 31, 46, 50, 55, 65, 70 };
    public static ObjectList effectList = new ObjectList<>();
    public static final int[] spinStartFrames = { 4 };
    public static final int[] comboRange = { 3, 12, 3 };

    public ObjectList particles;
    public int[] flags;
    public ObjectList armyList;
    public ObjectList gridB;
    public ObjectList activeUnits;
    public ObjectList buildQueue;
    public ObjectList reserveList;
    public int[] attackCounts;
    public int[] eventCounts;
    public long[] timers;
    public int[] rouletteState;
    public int mode;
    public UiLayer background;
    public MapPoint cameraRotation;
    private ActionQueue actionQueue;
    public int[] cursorCell;
    public ObjectList actors;
    public int[] values;
    public int stage;
    public int amount;
    public int[] slots;
    public ObjectList pendingResults;
    public ObjectList[] chests;
    public int[] cameraPos;
    public long[] bonusValues;
    public ObjectList[] layers;
    public boolean active;
    public int[] area = new int[4];

    private static final int[] cityRankGates = new int[] { 2, 4, 6 };

    // Sorts the pending results by their first value and splits them into pages of eight.
    private void paginateItems() {
        // With nothing pending, cameraPos[0] stays 0, so advancePhase does nothing and chests
        // keeps its old pages.
        if ( pendingResults.count == 0 ) {
            cameraPos[0] = 0;
        } else {
            cameraPos[0] = 1;
            cameraPos[2] = 0;
            cameraPos[3] = 0;
            cameraPos[4] = 0;
            cameraPos[5] = 0;

            // An exchange sort, ascending by item[0]. Items with equal keys may change order.
            for (int i = 0; i < pendingResults.count - 1; i++) {
                for (int j = (pendingResults.count-1); j > i; j--) {
                    int[] data1 = (int[]) pendingResults.items[i];
                    int[] data2 = (int[]) pendingResults.items[j];

                    if ( data2[0] < data1[0] ) {
                        pendingResults.items[i] = data2;
                        pendingResults.items[j] = data1;
                    }
                }
            }

            // Ceiling division: 17 results make 3 pages of 8, 8 and 1.
            int havecount = pendingResults.count / 8;
            if (pendingResults.count % 8 != 0) {
                havecount += 1;
            }

            chests = new ObjectList[havecount];
            for (int x=0; x < chests.length; x++) {
                chests[x] = new ObjectList();
            }

            for (int x=0; x < pendingResults.count; x++) {
                chests[x/8].add(pendingResults.items[x]);
            }

            if ( pendingResults.count > 0 ) {
                // The items now live only in chests.
                pendingResults.clear();
            }
        }
    }

    private void advancePhase() {
        if ( bonusValues[0] == 0
             && cameraPos[0] != 0
             ) {

            actionQueue.tick();

            cameraPos[4] += 1;
            cameraPos[5] += 1;

            if ( cameraPos[3] == 0 ) {
                if ( cameraPos[4] >= GameMessage.phaseDurations[0]) {
                    cameraPos[3] = 1;
                    cameraPos[4] = 0;
                    cameraPos[5] = 0;
                }

            } else if ( cameraPos[3] == 1 ) {

                // The secondary counter is held at 0 for the whole of phase 1.
                cameraPos[5] = 0;

                if ( cameraPos[4] >= GameMessage.phaseDurations[1]) {
                    cameraPos[3] = 2;
                    cameraPos[4] = 0;
                    cameraPos[5] = 0;
                }

            } else if ( cameraPos[3] == 2 ) {

                // A page stays up until the last item's start plus 8 frames per extra item, plus
                // 170. For example, with 8 items that is base + 56 + 170.
                int max_lsit = GameMessage.phaseBases[GameMessage.phaseBases.length-1] + (chests[cameraPos[2]].count-1) * 8;

                if ( cameraPos[4] >= max_lsit + 170 ) {
                    cameraPos[3] = 3;
                    cameraPos[4] = 0;
                }

            } else if ( cameraPos[3] == 3 ) {

                // Every page except the last moves on at once. Only the last page waits
                // phaseDurations[3] before closing.
                if ( (cameraPos[2] + 1) < chests.length ) {
                    cameraPos[2] += 1;
                    cameraPos[3] = 2;
                    cameraPos[4] = 0;
                    cameraPos[5] = 0;
                } else {

                    if ( cameraPos[4] >= GameMessage.phaseDurations[3] ) {
                        cameraPos[0] = 0;
                        for (int x=0; x < chests.length; x++) {
                            for (int y=0; y < chests[x].count; y++) {
                                int[] item = (int[]) chests[x].items[y];
                                if ( item[2] == 5 ) {
                                    // Items whose type is 5 turn on the badge indexed by item[3]
                                    // once every page has been shown.
                                    game.badges[item[3]].setActive(true);
                                }
                            }
                        }
                    }
                }
            }

            // Skipping jumps to the end of the current page, or on to the next one.
            if ( background.checkFlag(1048576)
                 && (cameraPos[3] > 0)
                 ) {

                // Skipping acts only in phase 2. The first press jumps to the time the last item
                // appears, and a second press ends the page.
                if ( cameraPos[3] == 2 ) {
                    int max_lsit = GameMessage.phaseBases[GameMessage.phaseBases.length-1] + (chests[cameraPos[2]].count-1) * 8;

                    if ( cameraPos[4] < max_lsit ) {
                        cameraPos[4] = max_lsit;

                    } else {
                        cameraPos[3] = 3;
                        cameraPos[4] = 0;
                    }
                }


            };

        };

    }
    public ObjectList[] groupLists;
    private void buildSnapshots() {
        layers = new ObjectList[2];

        // Layer 0 holds lots of kind 2 and layer 1 lots of kind 3, each only if findNeighbors left
        // at least one neighbour.
        for (int layer = 0; layer < layers.length; layer++) {
            layers[layer] = new ObjectList();

            int find_id = 2;
            if ( layer == 1 ) {
                find_id = 3;
            }

            for (int bid = 0; bid < actors.count; bid++) {
                Lot lot = (Lot) actors.items[bid];

                if ( lot.kind == find_id ) {
                    lot.findNeighbors();

                    if ( lot.neighbors.count > 0 ) {
                        layers[layer].add((Lot) lot);
                    }

                }

            }

        }

        for (int bid = 0; bid < actors.count; bid++) {
            Lot lot = (Lot) actors.items[bid];

            if ( lot.kind == 2 ) {
                // A negative stats[3] is left as it is. Otherwise it grows by getValue(3), capped
                // at stats[2].
                if ( lot.stats[3] >= 0) {
                    lot.stats[3] = GameScreen.minInt(lot.stats[3] + lot.getValue(3), lot.stats[2]);
                }

            }
        }

        for (int layer = 0; layer < layers.length; layer++) {

            for (int bid = 0; bid < layers[layer].count; bid++) {
                Lot lots = (Lot) layers[layer].items[bid];

                if ( layer == 1 ) {
                    if ( lots.stats[3] >= 0 ) {
                        lots.stats[3] = GameScreen.minInt(lots.stats[3] + lots.getValue(3), lots.stats[2]);
                    }
                }

                if ( layer == 1) {
                    lots.computeLimit();
                }

            };

        };

        // If either layer is empty, bonusValues[0] is cleared and groupLists keeps its previous
        // contents.
        if (layers[0].count == 0 || layers[1].count == 0) {
            bonusValues[0] = 0;
            return;

        };

        bonusValues[0] = 1;
        bonusValues[1] = 0;

        // All stats[6] values are zeroed before any spreadCompetition call, so one lot's spread is
        // not wiped by a later reset.
        for (int layer = 0; layer < layers.length; layer++) {

            for (int subid = 0; subid < layers[layer].count; subid++) {
                ((Lot) layers[layer].items[subid]).stats[6] = 0;
            }

        }

        for (int layer = 0; layer < layers.length; layer++) {

            for (int subid = 0; subid < layers[layer].count; subid++) {
                ((Lot) layers[layer].items[subid]).spreadCompetition();
            };

        };

        groupLists = new ObjectList[layers.length];
        for (int layer = 0; layer < groupLists.length; layer++) {
            groupLists[layer] = new ObjectList();

            for (int bid = 0; bid < layers[layer].count; bid++) {
                Lot lots = (Lot) layers[layer].items[bid];

                // Row layout: [0] layer, [1] index in the layer, [2] to [5] values, [6] and [7]
                // stats[6], and [8] trends[1], which getForecastText reads as data[8].
                int[] integers = new int[9];
                integers[0] = 1;
                if ( layer == 0 ) {
                    integers[0] = 0;
                }
                integers[1] = bid;
                integers[8] = lots.trends[1];

                if ( layer == 0) {

                    integers[2] = lots.getValue(0);
                    if ( lots.stats[5] == 0 ) {

                        // Only layer 0 lots with stats[5] equal to 0 have stats[3] overwritten
                        // here.
                        lots.stats[3] = lots.getValue(2);
                        integers[3] = lots.getValue(2);
                        integers[4] = lots.getValue(2);
                        integers[5] = integers[4];

                    } else {
                        integers[3] = lots.getValue(2);
                        integers[4] = lots.getValue(1);
                        integers[5] = integers[4];

                    }

                } else {
                    integers[2] = lots.getValue(0);
                    if ( lots.stats[5] == 0 ) {


                        integers[3] = lots.getValue(2);
                        integers[4] = lots.getValue(2);
                        integers[5] = integers[4];


                    } else {
                        integers[3] = lots.getValue(2);
                        integers[4] = lots.getValue(1);
                        integers[5] = integers[4];

                    }

                };
                integers[6] = lots.stats[6];
                integers[7] = integers[6];

                groupLists[layer].add(integers);
            }

        }

    }
    public static final int[] eventFrames = {
        15,
        25,
        33,
        58,
    };

    private void updateShopState() {

        if ( flags[0] != 0 ) {

            int grid_y = ScreenManager.current().getY() - 107;

            flags[1] += 1;

            for (int i = 0; i < (gridB.count); i++) {
                int[] s_mat = (int[]) gridB.items[i];
                s_mat[6] += 1;
            };

            // Walks backwards so that removeAt does not skip the entry that shifts into the freed
            // slot.
            for (int i = effectList.count-1; i >= 0; i--) {
                int[] pac = (int[]) effectList.items[i];

                pac[1] += 1;

                if ( pac[1] >= pac[2] ) {
                    effectList.removeAt(i);
                }
            };


            if ( flags[0] == 1 ) {

                if ( flags[1] >= openFrames[openFrames.length-1] ) {
                    flags[0] = 2;
                    flags[1] = 0;
                }

            } else if ( flags[0] == 2 ) {

                // Progress advances by 7 per frame, and flags[10] falls by flags[12] per frame,
                // never going below 0.
                flags[2] += 7;
                flags[10] = GameScreen.maxOf(flags[10] - flags[12], 0);

                // Checks later in this state overwrite earlier ones within the same frame. A
                // pending event replaces the move to state 4, and reaching flags[3] replaces both.
                if ( flags[10] <= 0 ) {
                    flags[0] = 4;
                    flags[1] = 0;
                };

                int[] matrix = findPendingEvent();

                if ( matrix != null ) {
                    if ( matrix[0] == 0 ) {

                        flags[0] = 3;
                        flags[1] = 0;
                        flags[7] = 0;

                        flags[8] = GameScreen.randomInt(bannerTexts.length);

                    } else if ( matrix[0] == 1 ) {
                        flags[0] = 6;
                        flags[1] = 0;
                    }
                };

                if ( flags[2] >= flags[3] ) {
                    flags[0] = 99;
                    flags[1] = 0;
                };

            } else if ( flags[0] == 3 ) {

                if ( flags[1] == customerSchedule[2] ) {
                    int[] matrix = findPendingEvent();

                    int havecount = 0;

                    for (int i = 0; i < activeUnits.count; i++) {
                        Staff saver = (Staff) activeUnits.items[i];

                        havecount += saver.getScaledStat(2);
                    }

                    // Example with a total of 200: randomInt(20) + 200 - 10 gives 190 to 209. With
                    // a total below 10, for example 4, it gives 1 to 7 and is never less than 1.
                    if (havecount >= 10) {
                        havecount = GameScreen.randomInt(havecount * 10/100) + havecount - (havecount * 5/100);
                    } else {
                        havecount = GameScreen.maxOf((havecount) - (3) + (GameScreen.randomInt(7)), 1);
                    }

                    // The event loses health before the critical roll, so the enlarged value
                    // changes only the effect entry.
                    matrix[3] -= havecount;
                    // flags[11] varies by up to a tenth either way; for example, 50 gives 45 to
                    // 55.
                    int val = flags[11] + GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, -flags[11] / 10, flags[11] / 10, true);

                    flags[10] = GameScreen.maxOf(flags[10] - val, 0);

                    int dameged = 0;

                    // A critical hit only enlarges the number that is shown.
                    if (GameScreen.randomInt(100)< 12) {
                        havecount = GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, 160, 260, true) * havecount / 100;
                        dameged = 1;
                    }

                    // Effect entries are {type, age, lifetime, ...}. This one lives for 25 frames,
                    // and the next one for 6.
                    effectList.add(new int[]{ 1, 0, dropRange[dropRange.length-1], grid_y + 71 - 21, 61, havecount, dameged != 0 ? 1:0 });
                    effectList.add(new int[]{ 2, 0, cityRankGates[cityRankGates.length-1], grid_y + 71 - 17, 69, havecount });

                    if ( matrix[3] <= 0 ) {
                        matrix[5] = 1;
                        matrix[6] = 0;
                    }
                }

                if ( flags[1] == customerSchedule[customerSchedule.length-1] ) {
                    flags[7] += 1;
                    int[] matrix = findPendingEvent();

                    if ( matrix[3] <= 0 ) {

                        flags[0] = 2;
                        flags[1] = 0;

                        // Removing the defeated entry lets findPendingEvent move on to the next
                        // one.
                        gridB.remove(matrix);
                    } else {
                        if ( flags[10] <= 0 ) {
                            flags[0] =4;
                            flags[1] = 0;

                        } else {
                            // Rewinds to frame 10 so the next hit falls again on frame 31, and the
                            // closing check falls on frame 70.
                            flags[1] = customerSchedule[0];
                        }
                    }

                }
            } else if ( flags[0] == 4 ) {

                if ( flags[1] >= closeDurations[closeDurations.length-1] ) {
                    flags[0] = 5;
                    flags[1] = 0;

                }
            } else if ( flags[0] == 5 ) {

                if ( flags[1] >= endRange[endRange.length-1] ) {

                    boolean has = false;
                    // State 5 repeats this check every frame until the message is consumed. The
                    // scan keeps message 139 from being queued more than once.
                    for ( int rum = 0; rum < actionQueue.size(); rum++ ) {
                        GameObject row = actionQueue.get(rum);
                        if (row.getType() == 3) {
                            if ( ((GameMessage) row).messageId  == 139 ) {
                                has = true;
                                break;
                            };
                        }
                    };

                    if ( ! has ) {
                        GameMessage mes2 = new GameMessage(139);
                        GameScreen.postMessage(mes2);
                    }
                }
            } else if ( flags[0] == 6 ) {
                if ( flags[1] >= eventFrames[eventFrames.length-1] ) {
                    int[] matrix = findPendingEvent();
                    flags[0] = 2;
                    flags[1] = 0;

                    armyList.add(new int[]{ matrix[7] });
                    // Marking the type-1 entry stops it from matching again in findPendingEvent.
                    matrix[5] = 1;
                }

            } else if ( flags[0] == 99 || flags[0] == 100 ) {
                if ( flags[1] >= bonusRange[bonusRange.length-1] ) {
                    int form = flags[0];
                    flags[0] = 0;
                    flags[1] = 0;

                    Lot lots = null;
                    for (int bid = 0; bid < actors.count; bid++) {
                        Lot candidate = (Lot) actors.items[bid];

                        if ( candidate.position[0] == flags[5]
                             && candidate.position[1] == flags[6]
                             ) {

                            lots = candidate;
                            break;
                        }
                    }

                    if ( lots != null) {
                        // Ending with form 100 drops the collected armyList, so message 115 is not
                        // posted.
                        if ( form == 100
                             && armyList.count > 0  ) {
                            armyList.clear();
                        }

                        if ( armyList.count > 0 ) {
                            game.runBlock(184, ""+ armyList.count, null);

                            GameMessage mes2 = new GameMessage(115);
                            mes2.lot = lots;
                            GameScreen.postMessage(mes2);

                        }
                    }

                    for (int id = 0; id < activeUnits.count; id++) {
                        Staff dice = (Staff) activeUnits.items[id];

                        if ( dice.map != null ) {
                            // Re-spawns are staggered by 10 frames per unit, starting at 60. This
                            // runs before form 100 clears activeUnits.
                            spawnActor(dice, dice.map, 10 * id + 60, false);
                        }

                    }

                    for (int r5 = 0; r5 < game.activeScenes.length; r5++) {
                        game.activeScenes[r5].reset();
                    }


                    if ( form == 99 ) {
                        if (lots != null) {
                            lots.counters[9] = 0;
                        }

                    } else if ( form == 100 ) {
                        if (lots != null) {
                            for (int r5 = 0; r5 < flags.length; r5++) {
                                // Copies every flag into counters, so counters must be at least as
                                // long as flags.
                                lots.counters[r5] = flags[r5];
                            }

                            if ( lots.records.count > 0 ) {
                                lots.records.clear();
                            }

                            for (int r5 = 0; r5 < gridB.count; r5++) {
                                lots.records.add(gridB.items[r5]);
                            }
                            lots.counters[9] = 1;
                        }

                        if ( activeUnits.count > 0 ) {
                            activeUnits.clear();
                        }
                        if ( buildQueue.count > 0 ) {
                            buildQueue.clear();
                        }
                    }
                }

            }


        }
    }
    private int[] findPendingEvent() {

        int[] matrix = null;
        for (int i = 0; i < (gridB.count); i++) {
            matrix = (int[]) gridB.items[i];

            // Returns the first entry in gridB order whose start (matrix[1]) has been passed by
            // the progress in flags[2]. A type-1 entry stops matching once its matrix[5] is 1; any
            // other type keeps matching until it is removed from gridB.
            if ( flags[2] >= matrix[1]
                 && ( matrix[0] == 0
                      || matrix[0] != 1
                      || matrix[5] != 1 ) ) {
                break;
            }

            matrix = null;
        };
        return matrix;
    }

    private void checkCounterTrigger() {

        Upgrade setting = getCurrentSetting();

        // Categories 0, 1 and 2 use buttons 0, 2 and 4 and sounds 1, 3 and 5. The sound plays only
        // while that button's status is 3.
        if ( setting.category == 0 ) {
            if ( game.footerPanel.buttons[0].getStatus() == 3) {
                game.playSoundExclusive(1);
            }
        } else if ( setting.category == 1 ) {
            if ( game.footerPanel.buttons[2].getStatus() == 3) {
                game.playSoundExclusive(3);
            }
        } else if ( setting.category == 2 ) {

            if ( game.footerPanel.buttons[4].getStatus() == 3) {
                game.playSoundExclusive(5);
            }

        }

    }
    public ObjectList animations;
    private static final int[] dropRange = {10, 25};
    private void initShopData() {
        // These are static, so calling this again replaces the shared points and arrays for every
        // instance.
        cursorPoint = new MapPoint();
        extraB = new MapPoint();
        cursor = new MapPoint();
        cameraRotation = new MapPoint();

        pendingX = new int[2];
        dayRewards = new int[2];
        pendingCost = new int[2];
        hoverTile = new int[2];
        pendingPrice = new int[2];
    }



    public static final int[] resultDelays = {20, 29, 35};
    private void updateRoulette() {
        if ( rouletteState[0] == 0) {

            if ( attackCounts[8] <= 0
                 || attackCounts[0] != 0 ) {
                return;
            }

            // The charge is spent before the candidates are checked, so it is used up even when no
            // product passes hasAccess and the spin never starts.
            --attackCounts[8];

            if ( animations.count > 0 ) {
                animations.clear();
            }
            for (int x=0; x<game.images.length; x++) {
                Product item = game.images[x];

                if (game.hasAccess( item.inputs)) {
                    animations.add(new int[] {item.id, item.brewTime} );
                }
            }

            if ( animations.count != 0 ) {
                rouletteState[0] = 1;
                rouletteState[1] = 0;
                rouletteState[2] = 0;
                rouletteState[3] = 0;
                rouletteState[4] = 700;
                rouletteState[5] = 0;
                // Spins for 15 + 30..45, that is 45 to 60 frames, in state 4.
                rouletteState[6] = 15 + GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, (30), 45, true);
                rouletteState[7] = 0;
            }
        }

        if ( rouletteState[0] >= 4 ) {
            if ( rouletteState[0] == 4 ) {
                // During the first 12 frames of state 4, the speed ramps from 70 to 700. After
                // that it holds at 700, because rouletteState[5] is 0 until state 5.
                rouletteState[4] = GameScreen.interpolate(rouletteState[1], 0, 12, 70, 700, true);
            }

            rouletteState[4] += rouletteState[5];
            rouletteState[2] += rouletteState[4];
        }

        rouletteState[1] += 1;

        if (rouletteState[0] == 1) {
            if ( rouletteState[1] >= spinStartFrames[spinStartFrames.length-1] ) {
                rouletteState[0] = 2;
                rouletteState[1] = 0;
            }

        } else if (rouletteState[0] == 2) {

            if ( rouletteState[1] == resultDelays[0] ) {
                game.playSound(28);
            }

            if ( rouletteState[1] >= resultDelays[resultDelays.length-1]) {
                rouletteState[0] = 3;
                rouletteState[1] = 0;
            }
        } else if (rouletteState[0] == 3) {
            if ( rouletteState[1] >= (15)) {
                rouletteState[0] = 4;
                rouletteState[1] = 0;
            }
        } else if (rouletteState[0] == 4) {

            if ( rouletteState[1] >= rouletteState[6]) {

                rouletteState[0] = 5;
                rouletteState[1] = 0;
                rouletteState[7] = 0;

                // Pick the result by weight.
                int accumulated = 0;
                // If every weight is 0, the pick stays at index 0. Example: weights 5, 3, 2 and a
                // draw of 6 skips the first (6 >= 5, leaving 1) and picks index 1.
                for (int sub = 0; sub < animations.count; sub++) {
                    int[] garage = (int[]) animations.items[sub];
                    accumulated += garage[1];
                }

                if ( accumulated > 0) {
                    int selected = GameScreen.randomInt(accumulated);

                    for (int sub = 0; sub < animations.count; sub++) {
                        int[] garage = ((int[]) animations.items[sub]);
                        if ( selected < garage[1]) {
                            rouletteState[7] = sub;
                            break;
                        }

                        selected -= garage[1];
                    }
                }

                int speficMove = (int) (comboRange[0] + comboRange[1] + comboRange[2]) * 100;

                // Each slot is (3 + 12 + 3) * 100 = 1800 units. The target counts back from the
                // full circle by the chosen index; for example, with 3 items and index 1 it is
                // 5400 - 1800 = 3600.
                rouletteState[3] = animations.count * speficMove - rouletteState[7] * speficMove;

                // Spin whole rounds until the remaining distance is long enough.
                int dis;
                // The target grows by whole turns (count * 1800), so the wheel still stops on the
                // chosen slot. It also stays at least 6000 ahead of the current position, so the
                // spin never ends abruptly.
                while (true) {
                    dis = rouletteState[3] - rouletteState[2];
                    if ( dis < 6000) {
                        rouletteState[3] += (animations.count * speficMove);
                    } else {
                        break;
                    }
                };

                rouletteState[6] = GameScreen.interpolate(dis, 6000, 18000, 20, 50, true);
                // The weighted spin ends after a distance of 6000 to 18000 in 20 to 50 frames; for
                // example, a distance of 12000 gives 35 frames. State 5 then slows the spin using
                // this step and damping.
                rouletteState[4] = (int) (GameScreen.stepSize((float) dis, rouletteState[6]));
                rouletteState[5] = (int) (GameScreen.computeDamping((float) dis, rouletteState[6]));
            }
        } else if (rouletteState[0] == 5) {
            if ( rouletteState[1] >= rouletteState[6]) {
                rouletteState[0] = 6;
                rouletteState[1] = 0;
                // Snaps the position exactly onto the target so rounding in the slowdown cannot
                // leave the wheel between slots.
                rouletteState[2] = rouletteState[3];
                rouletteState[4] = 0;
                rouletteState[5] = 0;
            }
        } else if (rouletteState[0] == 6) {
            if ( rouletteState[1] >= 30) {
                rouletteState[0] = 0;
                rouletteState[1] = 0;

                int[] execiot = (int[]) animations.items[(rouletteState[7])];
                int[] pa = (int[]) execiot;
                // The product id is used as an index into game.images, so each id must equal its
                // position there.
                Product im = game.images[pa[0]];

                System.out.println("\u25a0UserData.java update_roulette() \uff99\uff70\uff9a\uff6f\uff84\u753b\u9762\u306b\u51fa\u3059\uff83\uff9e\uff70\uff80 = "+ im.name);
                GameMessage new_obj = new GameMessage(138);
                new_obj.product = im;
                GameScreen.postMessage(new_obj);
            }

        }

    }

    public static String getForecastText(int kind, int[] data) {
        String text = "";
        // Trend above 100 gives the first text, -100 to 100 the second, and below -100 the third.
        // Kinds other than 0 and 1 return an empty string.
        if (kind == 0) {
            text = data[8] > 100 ? "\u5f62\u52bf\u770b\u8d77\u6765\u2026<co=000DFF>\u4f1a\u53d8\u597d\u3002</co>"
                    : data[8] >= -100 ? "\u5f62\u52bf\u770b\u8d77\u6765\u2026\u7ef4\u6301\u73b0\u72b6\u5427\u3002"
                    : "\u5f62\u52bf\u770b\u8d77\u6765\u2026<co=FF0000>\u4f1a\u53d8\u574f\u2026</co>";
        } else if (kind == 1) {
            // The top text needs both data[7] above 666 and data[5] at least 0. Otherwise, data[7]
            // of 333 or more gives the middle text.
            text = data[7] > 666 && data[5] >= 0
                    ? "\u6765\u56f4\u89c2\u5e97\u94fa\u7684\u4eba\u2026<co=000DFF>\u597d\u50cf\u5f88\u591a\u5462!</co>"
                    : data[7] >= 333
                    ? "\u6765\u56f4\u89c2\u5e97\u94fa\u7684\u4eba\u2026<co=000DFF>\u771f\u4e0d\u5c11\u554a\u3002</co>"
                    : "\u6765\u56f4\u89c2\u5e97\u94fa\u7684\u4eba\u2026<co=FF0000>\u597d\u5c11\u554a\u2026</co>";
        }
        return text;
    }

    // Adds a particle with a random drift and speed; positions are kept in hundredths.
    private void addParticle(int x, int y, int kind, int delay) {
        int drift = GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, -25, 25, true);
        int speed = GameScreen.interpolate(GameScreen.randomInt(100), 0, 99, 15, 35, true);
        // Drift ranges from -25 to 25, stored as -250 to 250 hundredths per frame.
        int driftX = drift * 100 / 10;
        int step = (int) (GameScreen.stepSize((float) speed, 10) * 100.0F);
        int damping = (int) (GameScreen.computeDamping((float) speed, 10) * 100.0F);
        // The delay is stored negated, so the age counts up from -delay, and the particle starts
        // once it reaches 0.
        particles.add(new int[]{0, -delay, x * 100, y * 100, driftX, step, damping, kind});
    }

    // Projects a map point to screen coordinates in the isometric view.
    public static void toScreen(MapPoint point, int[] out) {
        // Every 100 units of x move the point 40 right and 20 up. Every 100 units of z move it 40
        // right and 20 down. For example, x = z = 100 gives (80, y).
        float screenX = GameScreen.interpolateFloat(point.x, 0.0F, 100.0F, 0.0F, 40.0F, false)
                + GameScreen.interpolateFloat(point.z, 0.0F, 100.0F, 0.0F, 40.0F, false);
        float zOffset = GameScreen.interpolateFloat(point.z, 0.0F, 100.0F, 0.0F, 20.0F, false);
        float screenY = GameScreen.interpolateFloat(point.x, 0.0F, 100.0F, 0.0F, -20.0F, false) + zOffset + (int) point.y;
        out[0] = (int) screenX;
        // Casting truncates toward zero.
        out[1] = (int) screenY;
    }

    public static void draw(Graphics g, int x, int y) {
        drawInternal(g, x, y);
    }

}
