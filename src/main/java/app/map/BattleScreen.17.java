package app.map;

import app.core.GameScreen;
import app.game.GameMessage;
import app.model.Achievement;
import app.model.Building;
import app.model.MessageSchedule;
import app.model.Staff;
import app.model.Unit;
import app.model.Upgrade;
import app.model.Upgrade2;
import kairo.android.engine.geom.MapPoint;
import kairo.android.ui.UiLayer;
import kairo.android.util.Bits;
import kairo.android.util.ObjectList;

public final class BattleScreen {

    public static GameScreen mapScreen;

    public static final float[][] tileOffsets =
    {
            {-BattleScreen.tileSize / 2.0F, BattleScreen.tileSize / 2.0F, BattleScreen.tileSize, BattleScreen.tileSize},
            {-BattleScreen.tileSize / 2.0F, BattleScreen.tileSize / 2.0F, BattleScreen.tileSize, BattleScreen.tileSize}
    };

    public static final int[] tValue = {-300, -200, -100, 0, 100, 200, 300};
    public static final int[] rateDefaults = {5, 5, 5, 5, 5, 5, 5};
    public static final int[] bonusTable = {0, 0, 0, 0, 20, 10, 5};

    public static final int[] flags2 =
            {
                    1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                    1, 1, 1, 1, 1, 1, 1, 1, 1
            };

    private static int[] coordBuff = new int[2];
    private static MapPoint mp = new MapPoint();
    private static boolean[] adjacentIncome = new boolean[9];

    private static final int[] cityCosts =
    {
            100, 1500, 3500, 5500, 7500
    };

    public static final String[] areaNames =
    {
            "乡村", "城镇", "市", "城市", "大城市", "首都"
    };

    private static ObjectList cacheA = new ObjectList();

    public int[] config;
    public int[] stageParams;
    public int[] menuParams;
    public int[] angles;
    public int[] timerParams;
    public int counter;
    public UiLayer layer;
    public int mode;
    public int phase;
    public int indexC;
    public int[] cursorPos;
    public ObjectList actors;
    public ObjectList pendingList;
    public ObjectList resources;
    public int[] indices;
    public ObjectList eventList;
    public int level;
    public int[] stats;
    public boolean active;
    public int[] cityPlan;
    public ObjectList staffList;
    public int[] unlockParams;
    public ObjectList[] categoryLists;
    public boolean updated;
    public boolean loaded;
    public boolean enabled = false;

    public final void markConnected() {
        // Reset the marks on all lots; lots left unmarked below are cleared.
        for (int i = 0; i < actors.size; i++) {
            Lot lot = (Lot) actors.items[i];
            lot.dirty = false;
        }

        for (int ty = 0; ty < mapScreen.grid.length; ty++) {
            for (int tx = 0; tx < mapScreen.grid[ty].length; tx++) {
                Unit grid = mapScreen.grid[ty][tx].getMapchipData().getUnit();
                if (grid != null) {
                    Upgrade2 j=grid.getType();
                    if (j.kind==9) {
                        boolean flag = false;
                        for (int i = 0; i < actors.size; i++) {
                            Lot lot = (Lot) actors.items[i];
                            // The !dirty test lets each unit claim just one lot, so a second lot
                            // of the same type on the same tile stays unmarked and is cleared
                            // below.
                            if (!lot.dirty && lot.type == 0 && lot.position[0] == tx && lot.position[1] == ty) {
                                lot.dirty = true;
                                flag = true;
                                break;
                            }
                        }
                        if (!flag) {
                            Lot lot2 = Lot.create(0, tx, ty, null);
                            lot2.dirty = true;
                        }
                    }
                    if (j.kind==6) {
                        boolean flag = false;
                        for (int k = 0; k < actors.size; k++) {
                            Lot lot = (Lot) actors.items[k];
                            if (!lot.dirty && lot.type == 1 && lot.position[0] == tx && lot.position[1] == ty) {
                                lot.dirty = true;
                                flag = true;
                                break;
                            }
                        }
                        if (!flag) {
                            Lot lot6 = Lot.create(1, tx, ty, null);
                            lot6.dirty = true;
                        }
                    }
                }
            }
        }
        // Lots held as a scene's current stage are kept even when no unit sits on their tile.
        if (mapScreen.activeScenes != null) {
            for (int l = 0; l < mapScreen.activeScenes.length; l++) {
                Lot lot = mapScreen.activeScenes[l].currentStage;
                if (lot != null)
                    lot.dirty = true;
            }
        }
        // A type-3 lot is kept only while its tile holds a unit with flag 64 or of kind 2 or 0.
        for (int i1 = 0; i1 < actors.size; i1++) {
            Lot lot = (Lot) actors.items[i1];
            if (lot.type == 3) {
                Unit ballObject = mapScreen.grid[lot.position[1]][lot.position[0]].getMapchipData().getUnit();
                if (ballObject != null && (Bits.has(ballObject.getType().flags, 64) || ballObject.getType().kind==2 || ballObject.getType().kind==0))
                    lot.dirty = true;
            }
        }
        // Walked from the end, so removing the entry at the current index leaves the entries still
        // to visit in place. Only types 0, 1 and 3 are cleared; lots of other types survive
        // unmarked.
        for (int j1 = actors.size - 1; j1 >= 0; j1--) {
            Lot lot = (Lot) actors.items[j1];
            if (lot.type == 0 && !lot.dirty)
                clearTile(lot, false);
            else if (lot.type == 1 && !lot.dirty)
                clearTile(lot, false);
            else if (lot.type == 3 && !lot.dirty)
                clearTile(lot, false);
        }
        // Only tiles under surviving lots get their occupant written; other tiles' occupant is not
        // reset here.
        for (int k1 = 0; k1 < actors.size; k1++) {
            Lot lot = (Lot) actors.items[k1];
            mapScreen.grid[lot.position[1]][lot.position[0]].occupant = lot;

        }
    }

    public final void drawSelection() {
        // && binds tighter than ||, so this returns when indices[0] is 0 or when both indices[6]
        // and indices[7] are -1.
        if (indices[0] == 0 || indices[6] == -1 && indices[7] == -1)
            return;
        // indices[2] and indices[3] hold hundredths; integer division truncates, so 1250 becomes
        // 12.
        mp.x = indices[2] / 100;
        mp.z = 7F;
        mp.y = indices[3] / 100;
        projectPoint(mp, coordBuff);
        boolean flag = indices[7] != indices[9];
        // The base depth is the projected y plus 31, or plus 26 when indices[7] equals indices[9].
        int i = coordBuff[1] + 26 + 5;
        if (!flag)
            i -= 5;
        // Three stacked pieces: depth offsets +4/0/-7 and frames 1..3 when flag is set, +3/0/-4
        // and frames 4..6 otherwise.
        for (int l = 0; l < 3; l++) {
            int k = i;
            if (flag){
                if (l == 0) k += 4;
                else if (l == 2) k -= 7;
            }
            else if (l == 0) k += 3;
            else if (l == 2) k -= 4;
            mapScreen.enqueueFullCommand(17, 0, k, 375, 49, (flag ? 0 : 3) + (l + 1), coordBuff[0], coordBuff[1], 255);
            if ((mapScreen.displayHandler.getMode() == 2 || mapScreen.displayHandler.getMode() == 3) && mapScreen.backupData.values[12] == 1)
                mapScreen.enqueueFullCommand(18, 0, k + 1, 568, 130, (flag ? 0 : 3) + (l + 1), coordBuff[0], coordBuff[1], 255);
        }

        // adjacentIncome is a shared static buffer, so it must be cleared before each rebuild.
        for (int i1 = 0; i1 < adjacentIncome.length; i1++)
            adjacentIncome[i1] = false;

        // adjacentIncome has 9 slots indexed by dirs8 position, so dirs8 may hold at most 9
        // entries.
        for (int i2 = 0; i2 < GameScreen.dirs8.length; i2++) {
            TownTile tile = TownMap.getCell(indices[4] + GameScreen.dirs8[i2][0], indices[5] + GameScreen.dirs8[i2][1]);
            if (tile != null && tile.isIncomeEnabled())
                adjacentIncome[i2] = true;
        }

        // Passes 0..3 visit the dirs4 neighbours; pass 4 visits the selected tile itself.
        for (int j2 = 0; j2 < 5; j2++) {
            int j = indices[4];
            int j1 = indices[5];
            if (j2 < 4) {
                j += GameScreen.dirs4[j2][0];
                j1 += GameScreen.dirs4[j2][1];
            }
            if (!flag && j2 == 3 && adjacentIncome[7] || !flag && j2 == 4 && adjacentIncome[8] || flag && j2 == 0 && (adjacentIncome[2] || adjacentIncome[5]) || flag && j2 == 4 && (adjacentIncome[5] || adjacentIncome[8]))
                continue;
            TownTile tile = TownMap.getCell(j, j1);
            if (tile == null)
                continue;
            Building mapChipData = tile.getMapchipData();
            // Only chips with flag 4 set and flag 8 clear get an overlay.
            if(Bits.has(mapChipData.flags, 4)&&!Bits.has(mapChipData.flags, 8)) {
                locateTile(TownMap.tilePositions[j1][j], coordBuff);
                if ((mapScreen.displayHandler.getMode() == 2 || mapScreen.displayHandler.getMode() == 3) && mapScreen.backupData.values[12] == 1)
                    mapScreen.enqueueFullCommand(18, 0, i + 1 + 7, mapChipData.offset + 569, mapChipData.offset + 131, 0, coordBuff[0], coordBuff[1], 255);
                else
                {
                    mapScreen.enqueueFullCommand(17,0,i+1+7,mapChipData.offset+405,mapChipData.offset+63,0,coordBuff[0],coordBuff[1],255);
                }
            }
        }
    }

    public final void setBitFlag(int index) {
        if (index != -1) {
            // Flags are packed 32 per slot in stats[46..49].
            int slot = index / 32 + 46;
            if (slot >= 46 && slot <= 49) {
                int bit = index % 32;
                stats[slot] = 1 << bit | stats[slot];
            }
        }
    }

    public final void updateLayout()
    {
        cityPlan[0]=1;
        cityPlan[1]=0;
        cityPlan[2] = mapScreen.colorTable.values[2];
        int maxDiff = 0;
        int minDiff = Integer.MAX_VALUE;
        for (int i = 0; i < mapScreen.activeScenes.length; i++) {
            GameMap map = mapScreen.activeScenes[i];
            for (int j = 0; j < map.currentStage.records[0].length; j++) {
                // With values[2] at 11, every column except 0 is counted; otherwise only columns
                // 0..values[2].
                if (mapScreen.colorTable.values[2] == 11 ? j == 0: j >= mapScreen.colorTable.values[2] + 1)
                    continue;
                int diff = Math.abs(map.currentStage.records[0][j][0] - map.currentStage.records[0][j][1]);
                if (diff < minDiff)
                    minDiff = diff;
                if (diff > maxDiff)
                    maxDiff = diff;
            }
        }
        // When every counted difference is equal, the range is widened to 0..2x, so 40..40 becomes
        // 0..80. If nothing was counted, cityPlan[3] stays Integer.MAX_VALUE.
        if (minDiff == maxDiff) {
            minDiff = 0;
            maxDiff *= 2;
        }
        cityPlan[3] = minDiff;
        cityPlan[4] = maxDiff;
        cityPlan[6] = -1;
        // The search starts from the stored cityPlan[5], so a scene is chosen only when it beats
        // the best value recorded on earlier calls.
        int bestValue = cityPlan[5];
        int bestIndex = -1;
        for (int k = 0; k < mapScreen.activeScenes.length; k++) {
            GameMap map = mapScreen.activeScenes[k];
            int value = map.currentStage.records[0][cityPlan[2]][0] - map.currentStage.records[0][cityPlan[2]][1];
            if (value>bestValue) {
                bestValue = value;
                bestIndex = k;
            }
        }
        if (bestIndex!=-1) {
            cityPlan[6] = bestIndex;
            cityPlan[5] = bestValue;
            // For values[1] of 0 and values[2] of 3, the index is dropped while the new best value
            // is still stored.
            if(mapScreen.colorTable.values[1]+1==1&&mapScreen.colorTable.values[2]+1==4)
            {
                cityPlan[6]=-1;
            }
        }
        Achievement.applyProgress(1, cityPlan[4]);
        Achievement.trigger(1);
        if (mapScreen.colorTable.values[11] == 0) {
            cityPlan[0]=2;
            cityPlan[1]=0;
        }
    }

    public final boolean isBitFlagSet(int index) {
        boolean set = false;
        if (index != -1) {
            // Uses the same packing as setBitFlag.
            int slot = index / 32 + 46;
            if (slot >= 46 && slot <= 49) {
                int bit = index % 32;
                if ((stats[slot] & 1 << bit) != 0) {
                    set = true;
                }
            }
        }
        return set;
    }

    public final void loadCurrentEntry()
    {
        MessageSchedule messagesList = mapScreen.markers[stats[0]];
        stats[1]=messagesList.location;
        stats[2]=messagesList.target;
        stats[3]=messagesList.movieScript;
        // A gap of 24 or more between target and script discards the script as -1.
        if(Math.abs(stats[2]-stats[3])>=24)
            stats[3]=-1;
    }

    public final void setSelectedIndex(int value) {
        mode = value;
    }

    public final void updateIncome()
    {
        for(int index=0;index<resources.size;index++) {
            int array[]=(int[])resources.items[index];
            // For the first three updates the step comes from bonusTable, which weights only the
            // +100..+300 steps; after that all seven steps are weighted equally.
            int a=array[9]<3?GameScreen.pickWeightedIndex(bonusTable):GameScreen.pickWeightedIndex(rateDefaults);
            // Drift is kept within -150..150, so a +300 step from 0 gives 150.
            array[8]=GameScreen.clamp(tValue[a] + array[8], -150, 150);
            array[7]=GameScreen.clamp(array[7] + array[8], 0, 1000);
            if(array[9]>=3)
            {
                // With a base of 0 or more, the figure shrinks 3% per update down to base/10 (1000
                // becomes 970; base 500 floors at 50). With a negative base it drops 100 down to
                // twice the base.
                if (array[5] >= 0)
                    array[6]=GameScreen.maxOf(array[6] - (array[6] * 3) / 100, array[5] / 10);
                else
                    array[6]=GameScreen.maxOf(array[6]-100, array[5]*2);
            }
            // The counter rises after the checks, so the fourth call is the first one that decays.
            array[9]++;
            System.out.println("■UserData.java update_storeLeave() income = "+calcRevenue(array)+", base = "+array[5]+", disp = "+array[6]+", v = "+array[7]+", a = "+array[8]);
        }
    }

    public final void setFocusIndex(int value) {
        indexC = value;
    }

    public final void assignSerials() {
        int i = 0;
        if (mapScreen.activeScenes != null) {
            // Scenes take serials from 1 and resources continue the sequence. With no active
            // scenes, resources keep their serials.
            int serial = 1;
            for (int j = 0; j < mapScreen.activeScenes.length; j++) {
                mapScreen.activeScenes[j].currentStage.params[1] = serial;
                serial++;
            }
            for (; i < resources.size; i++) {
                ((int[]) resources.items[i])[1] = serial;
                serial++;
            }
        }
    }

    public final void resetState()
    {
        stats[8]=1;
        stats[9]=0;
        stats[10]=12;
    }

    public final void tickEvent()
    {
        // config[1] counts down while config[2] counts up. Each further call with config[1] at or
        // below 0 fires the event again.
        config[1]--;
        config[2]++;
        if(config[1]<=0)
        {
            if(config[0]==1)
            {
                String name;
                if(config[14]==1)
                {
                    Staff actor = findBuilding(config[3]);
                    name = actor.surname;
                }
                else
                    name=districtNames[config[5]][config[6]];
                mapScreen.runBlock(41, name, null);
                GameMessage msg=new GameMessage(71);
                GameScreen.postMessage(msg);
            }
            else if(config[0]==2)
            {
                Staff actor=findBuilding(config[4]);
                mapScreen.runBlock(43, actor.surname, null);
                GameMessage msg=mapScreen.runBlock(44, null, null);
                msg.target = actor.serial;
                msg.priority = 2;
                GameMessage msg2=new GameMessage(149);
                msg2.count=1;
                GameScreen.postMessage(msg2);
                GameMessage msg3=new GameMessage(75);
                GameScreen.postMessage(msg3);
            }
        }
    }

    public final int computeStrength() {
        int maxDefined = 0;
        int valueSum = 0;
        for (int y = 0; y < mapScreen.grid.length; y++)
            for (int x = 0; x < mapScreen.grid[y].length; x++) {
                TownTile square = mapScreen.grid[y][x];
                if (square.isIncomeEnabled())
                    valueSum += square.level;
                if (square.calcValue() > maxDefined)
                    maxDefined = square.calcValue();
            }

        // Level sum 1000, best value 200 and stats[14] of 3 give 30 + 60 + 30 = 120.
        int score = (valueSum * 3) / 100 + (maxDefined * 30) / 100 + stats[14]*10;
        return score;
    }

    public final int computeRating() {
        int valueSum = 0;
        int index1 = 0;
        int count = 0;
        for (int y = 0; y < mapScreen.grid.length; y++)
            for (int x = 0; x < mapScreen.grid[y].length; x++) {
                TownTile square = mapScreen.grid[y][x];
                Unit grid = square.getMapchipData().getUnit();
                if (square.isIncomeEnabled())
                    index1 += square.level;
                if (square.calcValue() > valueSum)
                    valueSum = square.calcValue();
                if (grid != null && grid.getType().kind==3)
                    count++;
            }

        // Level sum 1000, best value 200, stats[14] of 3 and 4 kind-3 units give 10 + 20 + 60 + 20
        // = 110.
        int score = (index1 * 1) / 100 + (valueSum * 10) / 100 + stats[14]*20 + count * 5;
        return score;
    }

    public final int getLevel2() {
        int index = 0;
        int score = computeStrength();
        // Returns the first tier whose cost exceeds the score, so 1200 gives 1. A score of 7500 or
        // more gives the last area name. The final return is reached only if cityCosts is empty.
        for (int i = 0; i < cityCosts.length; i++) {
            if (score < cityCosts[i])
                return i;
            if (i == cityCosts.length - 1)
                return areaNames.length - 1;
        }

        return index;
    }

    public final Upgrade getCurrentSetting() {
        return mapScreen.audioSources[stats[15]];
    }

    public final void collectUnits() {
        if (angles[0] == 0) {
            if (cacheA.size > 0)
                cacheA.clear();
            for (int i = 0; i < mapScreen.activeScenes.length; i++) {
                Lot lot = mapScreen.activeScenes[i].currentStage;
                for (int l = 0; l < mapScreen.actors.length; l++) {
                    Staff brainObject = mapScreen.actors[l];
                    if (brainObject.kind == 0 && brainObject.state == 0 && lot.canHost(brainObject)) {
                        cacheA.add(brainObject);
                        // Moving staff to state 1 keeps them from being collected again, whether
                        // by a later scene in this pass or by a later call.
                        brainObject.setState(1);
                    }
                }

            }

            if (cacheA.size > 0) {
                mapScreen.runBlock(115, null, null);
                GameMessage msg = new GameMessage(93);
                msg.count = 1;
                GameScreen.postMessage(msg);
                // Flag 32768 and flag 1073741824 are added together, only the first time any staff
                // is collected.
                if (!hasFlag(32768L))
                {
                    addFlags(32768L);
                    addFlags(1073741824L);
                }
            }
        }
    }
}
