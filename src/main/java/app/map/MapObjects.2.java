package app.map;

import app.core.GameScreen;
import app.game2.ScreenManager;
import app.model.ShopItem;
import app.model.Staff;

import kairo.android.ui.Canvas2;
import kairo.android.ui.UiLayer;
import kairo.android.util.BitFlags;
import kairo.android.util.ObjectList;

public final class MapObjects {
    public static final int[] difficultyWeights = {60, 30, 10};

    public static final int[][] moveWeightTable = {
            {90, 10, 0},
            {10, 80, 10},
            {0, 10, 90}
    };
    
    public static final int[] cooldownTimes = {4, 10, 6, 2, 6, 10, -1, 30, 4};
            
    public static GameScreen game;
    
    public UiLayer background;
    
    public ObjectList shopItems;
    
    private int[][] costMatrix;
    
    private int[][] initialReserveIds;
    
    private int focusId;
    
    private int[] activeIds;
    
    private int[] keysB;
    
    public int[] gridPosition;
    
    public int[] angles;
    
    public ObjectList lots;
    
    public ObjectList buildings;
    
    public Staff currentChar;
    
    public ObjectList activeUnits;
    
    public ObjectList buildQueue;
    
    public ObjectList animList;
    
    public ObjectList[] lotGroups;
    
    public int[] buildingLevels;
    
    public int[] attackCounts;
    
    public int shopCount;
    public int flagsLow;
    
    public int flagsHigh;
    
    public int[][] cellGrid;
    
    public int[][][] actionHistory;
    
    public final void drawGauge(Canvas2 canvas, int yOffset) {
        // Nothing is drawn unless attackCounts[0] is 1.
        if (this.attackCounts[0] != 1) {
            return;
        }
        ScreenManager mgr = ScreenManager.getInstance();
        int screenWidth = mgr.getOffsetX();
        int gaugeWidth = mgr.getWidth() - mgr.getOffsetX() * 2;
        int displayCash = this.attackCounts[4];
        
        canvas.setClip(screenWidth, yOffset - 51, gaugeWidth, 51.0F);
        
        // calculate bar x start
        int barX = screenWidth;
        // In state 0 the offset runs from 63 to 0 as attackCounts[2] goes from 0 to
        // cooldownTimes[0]. State 8 runs from 0 to 63. Other states add no offset.
        if (this.attackCounts[1] == 0) {
            barX += GameScreen.interpolate(
                    this.attackCounts[2], 0, cooldownTimes[0], 63, 0, true);
        } else if (this.attackCounts[1] == 8) {
            barX += GameScreen.interpolate(
                    this.attackCounts[2], 0, cooldownTimes[8], 0, 63, true);
        }
        barX += gaugeWidth - 80;
        
        int drawY = yOffset - 50;
        // The numbers move 10 px left once attackCounts[6] reaches three digits.
        int cashOffsetX = this.attackCounts[6] >= 100 ? -10 : 0;
        
        // frame widens by one digit for every power of ten from 10000 up
        int frameOffsetX = 0;
        int frameW = 69;
        int tempCash = displayCash;
        // Example: 123456 passes twice (123456, then 12345), so the frame grows by 20 and moves
        // left by 20.
        while (tempCash >= 10000) {
            frameOffsetX -= 10;
            frameW += 10;
            tempCash /= 10;
        }
        
        canvas.setColor(Canvas2.rgb(255, 214, 82));
        canvas.drawFrame(barX + 11 + frameOffsetX, drawY + 10, frameW - 1, 39.0F);
        canvas.setColor(Canvas2.rgb(255, 180, 41));
        canvas.fillRect(barX + 11 + 1 + frameOffsetX, drawY + 10 + 1, frameW - 1, 38.0F);
        
        // icon, right half bounces in states 2 and 4
        canvas.drawImage(game.spriteSheet.images[517], barX + 32 - 1, drawY + 10, 0, 0, 23, 19);
        float iconBounce = 0.0F;
        // Only the right half of the icon lifts, and only in states 2 and 4.
        if (this.attackCounts[1] == 2 || this.attackCounts[1] == 4) {
            iconBounce -= GameScreen.rampSum(5.0F, 6, this.attackCounts[2]);
        }
        canvas.drawImage(game.spriteSheet.images[517], 
                barX + 32 + 23 - 1, (int)iconBounce + drawY + 10, 23, 0, 18, 19);
        
        // numbers
        game.drawSmallNumber(canvas, barX + 52 + cashOffsetX, drawY + 31, 
                this.attackCounts[6], 9, 1);
        game.drawNumber(canvas, 11, displayCash, barX + 51 + cashOffsetX, drawY + 30, 0, 4);
        
        // vertical fill bar, border blinks when the hundreds changed
        if (displayCash / 100 != this.attackCounts[3] / 100 
                && this.shopCount % 12 / 6 == 0) {
            canvas.setColor(Canvas2.rgb(84, 255, 255));
        } else {
            canvas.setColor(Canvas2.rgb(128, 0, 255));
        }
        canvas.drawFrame(barX + 31 + 43, drawY + 43 - 30, 4.0F, 16.0F);
        canvas.setColor(Canvas2.rgb(0, 0, 0));
        canvas.fillRect(barX + 31 + 1 + 43, drawY + 43 + 1 - 30, 3.0F, 15.0F);
        
        int starFill = GameScreen.interpolate(
                displayCash % 100, 0, 99, 0, 15, true);
        // Without this, an exact nonzero hundred such as 200 would show an empty bar, since 200 %
        // 100 is 0.
        if (displayCash != 0 && displayCash % 100 == 0) {
            starFill = 15;
        }
        // The bar stays full while the hundreds of attackCounts[3] and [4] differ.
        if (this.attackCounts[3] / 100 != this.attackCounts[4] / 100) {
            starFill = 15;
        }
        
        canvas.setColor(Canvas2.rgb(255, 255, 0));
        canvas.fillRect(barX + 31 + 1 + 43, drawY + 43 + 1 - 30 + 15 - starFill, 3.0F, starFill);
        
        // three segments of ten
        int collected = displayCash % 30;
        if (this.attackCounts[3] / 30 != this.attackCounts[4] / 30) {
            collected = 30;
        }
        for (int i = 0; i < 3; i++) {
            int px = barX + 21 + i * 19;
            int py = drawY + 42;
            
            canvas.drawImage(game.spriteSheet.images[565], px, py, 0, 0, 18, 7);
            
            if (collected >= i * 10) {
                int fillW;
                if (collected >= (i + 1) * 10) {
                    fillW = 16;
                } else {
                    fillW = GameScreen.interpolate(
                            collected % 10, 0, 10, 0, 16, true);
                }
                canvas.drawImage(game.spriteSheet.images[565], px + 1, py, 19, 0, fillW, 7);
            }
        }
        
        canvas.clearClip();
    }
    
    public final void rollActions(boolean showInfo) {
        int mask = 2;
        // Proceeds only when colorTable.values[2] is even and not negative. Odd or negative values
        // return before any pendingLevel is reset.
        if ((game.colorTable.values[mask] + 1) % 2 != 1) {
            return;
        }
        
        // Cleared first so that items failing the flag or the roll do not keep a level from an
        // earlier call.
        for (int i = 0; i < game.badges.length; i++) {
            game.badges[i].pendingLevel = 0;
        }
        
        boolean acted = false;
        
        // check each action and roll dice
        for (int i = 0; i < game.badges.length; i++) {
            ShopItem item = game.badges[i];
            if (!this.isFlag(item.costRate)) {
                continue;
            }
            int probability = GameScreen.interpolate(item.rate, 0, 10, 50, 15, true);
            if (GameScreen.randomInt(100) >= probability) {
                continue;
            }
            
            // roll success, get difficulty
            int maxDiff = GameScreen.interpolate(item.rate, 0, 10, 5, 2, true);
            int roll = GameScreen.randomInt(3);
            int difficulty = (roll - 1) + maxDiff;
            
            int actualDiff = 0;
            // randomInt only gets a positive bound. A difficulty of zero or less leaves the level
            // at 1.
            if (difficulty > 0) {
                actualDiff = GameScreen.randomInt(difficulty);
            }
            // Every item that passed both checks ends with pendingLevel of at least 1. All other
            // items keep the 0 set above.
            actualDiff++;
            item.pendingLevel = actualDiff;
            acted = true;
        }
        
        if (showInfo) {
            if (acted) {
                game.addLabelEntry(22, null);
            }
        }
    }
    
    public final void rebuildLists() {
        // build cost list and initial reserve
        lotGroups = new ObjectList[2];
        for (int i = 0; i < lotGroups.length; i++) {
            lotGroups[i] = new ObjectList();
            if (i == 0) {
                // A null table leaves group 0 empty.
                if (this.costMatrix == null) {
                    continue;
                }
                for (int j = 0; j < this.costMatrix.length; j++) {
                    int typeId = this.costMatrix[j][0];
                    int level = this.costMatrix[j][1];
                    // Only the first lot with the matching type and level is taken. Pairs with no
                    // match add nothing, so the group can be shorter than the table.
                    for (int k = 0; k < lots.size; k++) {
                        Lot lot = (Lot)lots.items[k];
                        if (lot.type == typeId && lot.level == level) {
                            lotGroups[i].add(lot);
                            break;
                        }
                    }
                }
                continue;
            }
            if (i != 1 || this.initialReserveIds == null) {
                continue;
            }
            for (int j = 0; j < this.initialReserveIds.length; j++) {
                int typeId = this.initialReserveIds[j][0];
                int level = this.initialReserveIds[j][1];
                for (int k = 0; k < lots.size; k++) {
                    Lot lot = (Lot)lots.items[k];
                    if (lot.type == typeId && lot.level == level) {
                        lotGroups[i].add(lot);
                        break;
                    }
                }
            }
        }
        
        // rebuild active units list
        this.currentChar = null;
        if (focusId != -1) {
            this.currentChar = findBuilding(this.focusId);
        }
        
        if (this.activeUnits.size > 0) {
            this.activeUnits.clear();
        }
        // Refilled in activeIds order, with one entry per id.
        for (int i = 0; i < this.activeIds.length; i++) {
            Staff obj = this.findBuilding(this.activeIds[i]);
            this.activeUnits.add(obj);
        }
        
        // rebuild build queue list
        if (this.buildQueue.size > 0) {
            this.buildQueue.clear();
        }
        for (int i = 0; i < this.keysB.length; i++) {
            Staff obj = this.findBuilding(this.keysB[i]);
            this.buildQueue.add(obj);
        }
    }
    
    public final void setPhase(int id) {
        // Every phase change resets buildingLevels[1] to 0.
        this.buildingLevels[0] = id;
        this.buildingLevels[1] = 0;
        if (this.buildingLevels[0] == 2) {
            this.buildingLevels[10] = 1;
            this.buildingLevels[14] = GameScreen.pickWeightedIndex(difficultyWeights) + 1;
            int level = GameScreen.minInt(this.buildingLevels[7], 2);
            // The row index is capped at 2. A ratio such as 40 of 50 gives 80, which forces the
            // lowest difficulty when buildingLevels[6] is 0.
            if (this.cellGrid[level][2] * 100 / this.cellGrid[level][3] >= 80
                    && this.buildingLevels[6] == 0) {
                this.buildingLevels[14] = 1;
            }
            // buildingLevels[14] must stay in 1..3 here, because it selects a row of the three-row
            // table.
            this.buildingLevels[11] = GameScreen.pickWeightedIndex(
                    moveWeightTable[this.buildingLevels[14] - 1]);
        }
    }
    
    public final void addStock(int slot, int amount) {
        this.gridPosition[slot] = GameScreen.maxOf(
                this.gridPosition[slot] - amount, 0);
        // The full amount is recorded even when the clamp above absorbs part of it. Stock 5 with
        // amount 8 leaves stock 0 and adds 8 to the history.
        this.actionHistory[slot][game.colorTable.values[2]][1] += amount;
    }
    
    public final void mixHash(long data) {
        // Values from 2^32 up pass their upper 32 bits to flagsHigh, so 0x300000000 passes 3.
        // Smaller values, negatives included, pass their low 32 bits to flagsLow.
        if (data >= 0x100000000L) {
            this.flagsHigh = BitFlags.set(this.flagsHigh, (int)(data >> 32));
        } else {
            this.flagsLow = BitFlags.set(this.flagsLow, (int)data);
        }
    }
    
    public final void addUnit(Staff unit) {
        placeUnit(unit, true, 0);
    }
    
    /**
     * Copies the flagged actors into the building list and places them on the given map.
     */
    public final void spawnWave(GameMap gameMap) {
        // A null map does nothing.
        if (gameMap != null) {
            int counter = 0;
            
            // copy actors of kind 1 with flag 1
            for (int i = 0; i < game.actors.length; i++) {
                Staff template = game.actors[i];
                if (template.kind != 1) continue;
                if (!BitFlags.has(template.flags, 1)) continue;
                
                Staff unit = Staff.createRandom(template, false, true);
                unit.applyFlags();
                this.buildings.add(unit);
                
                // copy extra data when flag 256 is set
                if (BitFlags.has(template.flags, 256)) {
                    unit.level = template.level;
                    unit.experience = template.experience;
                    unit.totalScore = template.totalScore;
                    for (int j = 0; j < unit.growth.length; j++) {
                        unit.growth[j] = template.growth[j];
                    }
                    unit.fatigue = template.fatigue;
                    for (int j = 0; j < unit.bonus.length; j++) {
                        unit.bonus[j] = template.bonus[j];
                    }
                    for (int j = 0; j < unit.traitIds.length; j++) {
                        unit.traitIds[j] = template.traitIds[j];
                    }
                }
                
                // place the unit and link it to a free tile of kind 5
                if (unit.facility != null) {
                    // counter rises only for units with a facility, so these units get offsets 30,
                    // 60, 90 and so on.
                    City city = spawnActor(unit, gameMap, counter * 30 + 30, true);
                    gameMap.addSlot(unit);
                    gameMap.currentStage.attach(gameMap);
                    if (city != null) {
                        // Only the first free tile of kind 5 is linked to the city's unit.
                        for (int j = 0; j < gameMap.characters.size; j++) {
                            MapTile mt = (MapTile)gameMap.characters.items[j];
                            if (mt.getType().getCategory().kind != 5) continue;
                            if (mt.occupant != null) continue;
                            mt.occupant = city.getUnit();
                            city.getUnit().tile = mt;
                            break;
                        }
                    }
                    counter++;
                }
            }

            // apply the profile values to the first unit flagged 64
            for (int i = 0; i < this.buildings.size; i++) {
                Staff s = (Staff)this.buildings.items[i];
                if (!BitFlags.has(s.flags, 64)) continue;
                s.fatigue = game.resources.fatigue;
                for (int j = 0; j < s.bonus.length; j++) {
                    s.bonus[j] = game.resources.bonus[j];
                }
                s.portrait = game.resources.portrait;
                s.gender = game.resources.gender;
                s.positionIndex = game.resources.positionIndex;
                // Units that copied progress through flag 256 keep it. All others restart at level
                // 5 with their growth recomputed.
                if (!BitFlags.has(s.flags, 256)) {
                    s.level = 5;
                    for (int j = 0; j < s.growth.length; j++) {
                        s.growth[j] = s.computeGain(j, 5, 1, game.cells[s.positionIndex]);
                    }
                }
                // Stats are refreshed before stat 0 is read, so currentHp matches the new values.
                s.updateStats();
                s.currentHp = s.getStat(0);
                break;
            }
            
            // add one more random unit
            Staff opponentCo = Staff.createRandom(
                    Staff.findAvailable(1), true, true);
            placeUnit(opponentCo, true, 30);
            opponentCo.activated = false;
            
            // store each unit's facility id, or -1 without one
            for (int i = 0; i < this.buildings.size; i++) {
                Staff s = (Staff)this.buildings.items[i];
                s.setLastAction(s.facility == null ? -1 : s.facility.id);
            }
            
            refreshState();
        }
    }
}
