package app.map;

import app.core.GameScreen;
import app.game.CityScreen;
import app.game.Controller;
import app.game.GameMessage;
import kairo.android.ui.UiLayer;
import kairo.android.util.BitFlags;
import kairo.android.util.ObjectList;
import app.model.Achievement;
import app.model.Building;
import model.Customer;
import app.model.Job;
import app.model.ShopItem;
import app.model.Staff;
import app.model.Stall;
import app.model.Unit;
import app.model.Upgrade2;

public final class BattleScreen {

    public static GameScreen game;

    /**
     * Indexed by monsterCooldowns[slot][1], so that value must stay within 0..4. A repeated item
     * forces index 1, a bonus of 50.
     */
    private static final int[] HP_BONUSES = {0, 50, 100, 150, 350};
    // Pairs of event stat slots (offset by 10) that may trade values
    private static final int[][] ATK_SWAPS = {
        {0, 1}, {0, 2}, {0, 3},
        {1, 2}, {1, 3}, {2, 3}
    };

    public int[] stateFlags;

    public int[][] monsterCooldowns;

    public Staff currentActor;

    public int[] eventParams;

    public ObjectList eventQueue;

    public ObjectList bulletList;

    public long[] missionParams;

    public int spawnCount;

    public UiLayer miningProgress;

    public int mode;

    public int[] cellSizes;

    public ObjectList lots;

    public ObjectList scratchMonsters2;

    public ObjectList removedUnits;

    public int[] stats;

    public int[][][] tileStats;

    public boolean selectionActive;

    public ObjectList actionQueue2;

    public ObjectList hitLog;

    public ObjectList[] listGroups;

    private ObjectList scratchMonsters;
    private ObjectList scratchTiles2;

    private int savedW;
    private int savedH;
    private int savedOx;

    // A value of -1 for group, nameIndex, profileId or variant picks it at random
    public final void setupEvent(int kind, int target, int stageId, int group, int nameIndex, int profileId, int variant, int extra, boolean flag) {
        eventParams[0] = kind;
        eventParams[1] = target;
        if (kind == 1) {
            // A new stage zeroes eventParams[2], which later in this method triggers the job stock
            // reset.
            if (eventParams[3] != stageId) {
                eventParams[2] = 0;
            }
            eventParams[3] = stageId;
        } else if (kind == 2) {
            eventParams[4] = stageId;
        }
        if (group == -1) {
            eventParams[5] = GameScreen.randomInt(2);
        } else {
            eventParams[5] = group;
        }
        if (nameIndex == -1) {
            eventParams[6] = GameScreen.randomInt(districtNames[eventParams[5]].length - 1);
        } else {
            eventParams[6] = nameIndex;
        }
        if (profileId == -1) {
            ObjectList profiles = Staff.listProfiles(eventParams[5], false);
            int pick = GameScreen.randomInt(profiles.size);
            eventParams[7] = ((int[]) profiles.items[pick])[0];
        } else {
            eventParams[7] = profileId;
        }
        if (variant == -1) {
            // Group 0 bases the variant on 0 and other groups on 100. A 30% roll adds 1.
            eventParams[8] = (eventParams[5] == 0 ? 0 : 100) + (GameScreen.randomInt(100) < 30 ? 1 : 0);
        } else {
            eventParams[8] = variant;
        }
        if (extra != -1) {
            eventParams[9] = extra;
        }
        if (kind == 1) {
            eventParams[14] = flag ? 1 : 0;
        }
        if (kind == 1) {
            for (int i = 0; i < game.events.length; i++) {
                Upgrade2 type = game.events[i];
                type.level = type.baseLevel;
            }
            for (int i = 0; i < game.cursors.length; i++) {
                game.cursors[i].energy = 10;
            }
            for (int i = 0; i < game.jobs.length; i++) {
                Job job = game.jobs[i];
                if (BitFlags.has(job.flags, 8) && job.state == 3) {
                    job.setState(1);
                }
            }
            // Each stat is first shifted by additions, then subtractions, then multiplied, then
            // divided, with integer truncation. For example, 10 +10 −8 ×2 /2 gives 12. Rare steps
            // add 100 or force the value to 3, and the result is never below 1.
            eventParams[18] = 0;
            // Randomly vary the four stat slots
            for (int slot = 0; slot < 4; slot++) {
                int value = eventParams[slot + 10];
                if (GameScreen.randomInt(100) < 60) {
                    value += 10;
                }
                if (GameScreen.randomInt(100) < 30) {
                    value += 20;
                }
                if (GameScreen.randomInt(100) < 10) {
                    value += 30;
                }
                if (GameScreen.randomInt(100) < 60) {
                    value -= 8;
                }
                if (GameScreen.randomInt(100) < 30) {
                    value -= 16;
                }
                if (GameScreen.randomInt(100) < 10) {
                    value -= 24;
                }
                if (GameScreen.randomInt(100) < 25) {
                    value *= 2;
                }
                if (GameScreen.randomInt(100) < 15) {
                    value *= 3;
                }
                if (GameScreen.randomInt(100) < 30) {
                    value /= 2;
                }
                if (GameScreen.randomInt(100) < 15) {
                    value /= 3;
                }
                if (GameScreen.randomInt(100) < 5) {
                    value += 100;
                }
                if (GameScreen.randomInt(100) < 5) {
                    value = 3;
                }
                if (value <= 0) {
                    value = 1;
                }
                eventParams[slot + 10] = value;
            }
            // Swaps run in table order, so one value can move across several slots in a single
            // call.
            for (int i = 0; i < ATK_SWAPS.length; i++) {
                if (GameScreen.randomInt(100) < 15) {
                    int swap = eventParams[ATK_SWAPS[i][0] + 10];
                    eventParams[ATK_SWAPS[i][0] + 10] = eventParams[ATK_SWAPS[i][1] + 10];
                    eventParams[ATK_SWAPS[i][1] + 10] = swap;
                }
            }
            // Jobs are refilled and unstarted only when eventParams[2] is 0, either because it
            // already was or because the stage just changed.
            if (eventParams[2] == 0) {
                for (int i = 0; i < game.jobs.length; i++) {
                    Job job = game.jobs[i];
                    job.stock = job.maxStock;
                    job.started = false;
                    job.finished = false;
                }
            }
        }
    }

    public final void addCounter(int index, long amount) {
        int[] counter = this.tileStats[game.colorTable.values[2]][index];
        // The sum is computed as a long and then narrowed to int, so totals beyond the int range
        // wrap.
        counter[0] = (int)((long)counter[0] + amount);
    }

    public final void adjustLuck(int amount, boolean limited) {
        // Luck stays within −100..100. When limited, a gain on negative luck stops at 0 and a loss
        // on non-negative luck stops at 0. For example, −30 + 50 limited gives 0, and unlimited
        // gives 20.
        int upper = this.stats[44] < 0 ? (amount >= 0 && limited ? 0 : 100) : 100;
        int lower = this.stats[44] < 0 ? -100 : (amount < 0 && limited ? 0 : -100);
        this.stats[44] = GameScreen.clamp(this.stats[44] + amount, lower, upper);
    }

    public final void handleClick(int soundId, int[] pos) {
        // The 14×20 box is centred horizontally on pos and ends at its y.
        if (this.selectionActive || GameScreen.overlapsRange(pos[0] - 7, pos[1] - 20, 14, 20, CityScreen.frameCounter2, CityScreen.offsetY, CityScreen.panelBase, CityScreen.viewHeight, false)) {
            game.playSound(soundId);
        }

    }

    /**
     * Only one set of values is kept, so a second call before a restore overwrites the first saved
     * state.
     */
    public final void saveAndSetPos(Staff staff, int portrait, int outfit, int gender) {
        this.savedW = staff.portrait;
        this.savedH = staff.outfit;
        this.savedOx = staff.gender;
        staff.portrait = portrait;
        staff.outfit = outfit;
        staff.gender = gender;
    }

    public final void startTurn(Staff staff, Customer customer, ShopItem[] items, Stall stall) {
        this.currentActor = staff;
        // Phase 5 is used while the display is busy, with no actor, or when the actor already has
        // a facility.
        if (!game.displayHandler.isIdle() || this.currentActor == null || this.currentActor.facility != null) {
            this.setPhase(5);
        } else {
            this.setPhase(0);
        }

        this.stateFlags[2] = 0;
        this.stateFlags[3] = 0;
        this.stateFlags[7] = 0;
        this.stateFlags[8] = customer.entryId;
        this.stateFlags[9] = stall.entryId;
        this.stateFlags[10] = 1;

        for(int slot = 0; slot < 3; ++slot) {
            this.monsterCooldowns[slot][0] = items[slot] != null ? items[slot].entryId : -1;
            this.monsterCooldowns[slot][1] = lookupStat(customer, items[slot]);

            // An item already in an earlier slot gets stat 1. Two empty slots both hold -1, so an
            // empty slot after another empty one also gets 1.
            for(int prev = 0; prev < slot; ++prev) {
                if (this.monsterCooldowns[prev][0] == this.monsterCooldowns[slot][0]) {
                    this.monsterCooldowns[slot][1] = 1;
                    break;
                }
            }

            this.monsterCooldowns[slot][2] = 0;
            this.monsterCooldowns[slot][3] = 1000;
            this.monsterCooldowns[slot][4] = 5;
            // Empty slots get 0. Otherwise the actor's stat 4, interpolated from 0..1000 onto
            // 0..700, plus the bonus for the slot's stat index.
            this.monsterCooldowns[slot][5] = items[slot] == null ? 0 : GameScreen.interpolate(staff.getScaledStat(4), 0, 1000, 0, 700, true) + HP_BONUSES[this.monsterCooldowns[slot][1]];
            this.monsterCooldowns[slot][6] = 0;
            this.monsterCooldowns[slot][7] = 1;
            this.monsterCooldowns[slot][8] = 0;
        }

        GameScreen.postMessage(new GameMessage(58));
    }

    public final void placeUnit(Staff staff, boolean assign, int delay) {
        staff.facility = null;
        // The staff is queued and loses its facility even if no free slot is found.
        this.scratchMonsters2.add(staff);
        staff.queued = true;
        if (assign) {
            for(int sceneIndex = 0; sceneIndex < game.activeScenes.length; ++sceneIndex) {
                GameMap scene = game.activeScenes[sceneIndex];

                for(int slot = 0; slot < scene.slots.length; ++slot) {
                    if (scene.slots[slot] == null) {
                        scene.slots[slot] = staff;
                        staff.facility = scene;
                        staff.targetIndex = sceneIndex;
                        // The delay is extended by 300 / 10 = 30. Only the first empty slot across
                        // all scenes, in order, is taken.
                        this.spawnActor(staff, scene, delay + 300 / 10, true);
                        return;
                    }
                }
            }
        }

    }

    public final void distributeHarvest(Job hero, TownTile src) {
        Building mapchip = src.getMapchipData();
        ObjectList validDestList = new ObjectList<>();
        ObjectList neighborTiles = new ObjectList<>();

        int j;
        int blockX;
        int blockY;
        int nB;
        for(j = 0; j < Building.footprintA[mapchip.shape].length; ++j) {
            blockX = src.position[0] + Building.footprintA[mapchip.shape][j][0];
            blockY = src.position[1] + Building.footprintA[mapchip.shape][j][1];

            // Eight-way neighbours of every footprint cell, without duplicates. Cells of the
            // footprint itself can be included when they neighbour each other.
            for(nB = 0; nB < GameScreen.dirs8.length; ++nB) {
                int nx = blockX + GameScreen.dirs8[nB][0];
                int ny = blockY + GameScreen.dirs8[nB][1];
                if (nx >= 0 && nx < game.grid[0].length && ny >= 0 && ny < game.grid.length) {
                    TownTile neighbor = game.grid[ny][nx];
                    if (neighborTiles.indexOf(neighbor) == -1) {
                        neighborTiles.add(neighbor);
                    }
                }
            }
        }

        for(j = 0; j < neighborTiles.size; ++j) {
            TownTile tile = (TownTile)neighborTiles.items[j];

            // Five entries per neighbour tile, indexed 0..4, each with its own roll from
            // randomInt(100).
            for(blockX = 0; blockX < 5; ++blockX) {
                validDestList.add(new int[]{hero.entryId, tile.position[0], tile.position[1], blockX, GameScreen.randomInt(100)});
            }
        }

        int[] loopj;
        // Every position is swapped with a random one, then at most the first 8 entries become
        // bullets.
        for(j = 0; j < validDestList.size; ++j) {
            loopj = (int[])validDestList.items[j];
            blockX = GameScreen.randomInt(validDestList.size);
            if (blockX != j) {
                Object other = validDestList.items[blockX];
                validDestList.items[j] = other;
                validDestList.items[blockX] = loopj;
            }
        }

        for(j = 0; j < 8 && j < validDestList.size; ++j) {
            this.bulletList.add(validDestList.items[j]);
        }

        // The source tile is queued even when it has no in-grid neighbours.
        this.eventQueue.add(new int[]{hero.entryId, src.position[0], src.position[1], 0, 0});
    }

    public final void chooseTarget(Upgrade2 requested) {
        Upgrade2 type;
        // Weighted pick among types with flag 8 set and flag 4 clear, weighted by level. Levels 3
        // and 5 give a roll in 0..7, where 0..2 picks the first and 3..7 the second. With no
        // weight at all, nothing happens.
        if (requested == null) {
            int totalWeight = 0;
            for (int i = 0; i < game.events.length; i++) {
                Upgrade2 candidate = game.events[i];
                if (BitFlags.has(candidate.flags, 8) && !BitFlags.has(candidate.flags, 4)) {
                    totalWeight += candidate.level;
                }
            }
            if (totalWeight == 0) {
                return;
            }
            int roll = GameScreen.randomInt(totalWeight);
            int picked = 0;
            for (int i = 0; i < game.events.length; i++) {
                Upgrade2 candidate = game.events[i];
                if (BitFlags.has(candidate.flags, 8) && !BitFlags.has(candidate.flags, 4)) {
                    if (roll < candidate.level) {
                        picked = i;
                        break;
                    }
                    roll -= candidate.level;
                }
            }
            type = game.events[picked];
        } else {
            type = requested;
        }

        if (this.scratchMonsters.size > 0) {
            this.scratchMonsters.clear();
        }

        for (int i = 0; i < game.cursors.length; i++) {
            if (game.cursors[i].getCellInfo().entryId == type.entryId) {
                this.scratchMonsters.add(game.cursors[i]);
            }
        }

        if (this.scratchMonsters.size != 0) {
            int totalEnergy = 0;
            for (int i = 0; i < this.scratchMonsters.size; i++) {
                totalEnergy += ((Unit)this.scratchMonsters.items[i]).energy;
            }
            // Cursors of the chosen type are picked in proportion to energy. Kind 1 events reset
            // every energy to 10, so they start out equally likely.
            int roll = GameScreen.randomInt(totalEnergy);
            int picked = 0;
            for (int i = 0; i < this.scratchMonsters.size; i++) {
                Unit candidate = (Unit)this.scratchMonsters.items[i];
                if (roll < candidate.energy) {
                    picked = i;
                    break;
                }
                roll -= candidate.energy;
            }
            Unit unit = (Unit)this.scratchMonsters.items[picked];

            // Score each placeable tile from its neighbours' stats, weighted by the unit's table
            for (int row = 0; row < game.grid.length; row++) {
                for (int col = 0; col < game.grid[row].length; col++) {
                    TownTile tile = game.grid[row][col];
                    // Scores are reset on every tile, placeable or not, so values from an earlier
                    // call cannot leak into this ranking.
                    for (int i = 0; i < tile.bonuses.length; i++) {
                        tile.bonuses[i] = 0;
                    }
                    tile.tally = 0;
                    if (Controller.canPlaceAt(col, row, false, null, 0)) {
                        for (int dir = 0; dir < GameScreen.dirs8.length; dir++) {
                            int nx = GameScreen.dirs8[dir][0] + col;
                            int ny = GameScreen.dirs8[dir][1] + row;
                            if (nx >= 0 && nx < game.grid[row].length && ny >= 0 && ny < game.grid.length) {
                                int[] neighborStats = game.grid[ny][nx].getActiveStats();
                                for (int i = 0; i < neighborStats.length; i++) {
                                    tile.bonuses[i] += neighborStats[i];
                                }
                            }
                        }
                        // Weighted average of the neighbour sums using the unit's defenseTable.
                        // For example, weights {2, 1} and sums {30, 60} give (60 + 60) / 3 = 40.
                        // If all weights are zero, tally stays 0 and the tile is never a
                        // candidate.
                        long weightedSum = 0L;
                        long weightTotal = 0L;
                        int[] ownStats = tile.getActiveStats();
                        for (int i = 0; i < ownStats.length; i++) {
                            int weight = unit.defenseTable[i];
                            weightTotal += (long)weight;
                            weightedSum += (long)(weight * tile.bonuses[i]);
                        }
                        if (weightTotal != 0L) {
                            tile.tally = (int)(weightedSum / weightTotal);

                            // Tiles that complete a straight run of flagged mapchips score lower
                            boolean inLine = false;
                            for (int set = 0; set < Unit.straightOffsets.length; set++) {
                                boolean complete = true;
                                for (int n = 0; n < Unit.straightOffsets[set].length; n++) {
                                    int x = tile.position[0] + Unit.straightOffsets[set][n][0];
                                    int y = tile.position[1] + Unit.straightOffsets[set][n][1];
                                    if (x < 0 || x >= game.grid[0].length || y < 0 || y >= game.grid.length
                                            || !BitFlags.has(game.grid[y][x].getMapchipData().flags, 1)) {
                                        complete = false;
                                        break;
                                    }
                                }
                                if (complete) {
                                    inLine = true;
                                    break;
                                }
                            }
                            // Penalties multiply and truncate: 100 in a line and on a flag-2 chip
                            // becomes 40, then 24. Small tallies can drop to 0, which removes the
                            // tile from the candidates.
                            if (inLine) {
                                tile.tally = tile.tally * 40 / 100;
                            }

                            // Tiles next to a crowded spot score much lower
                            boolean crowded = false;
                            // Crowded means some 4-neighbour itself has at least 3 occupied
                            // 4-neighbours, counting only occupants without flag 4.
                            for (int dir = 0; dir < GameScreen.dirs4.length; dir++) {
                                int nx = col + GameScreen.dirs4[dir][0];
                                int ny = row + GameScreen.dirs4[dir][1];
                                if (nx >= 0 && nx < game.grid[row].length && ny >= 0 && ny < game.grid.length) {
                                    int occupied = 0;
                                    for (int around = 0; around < GameScreen.dirs4.length; around++) {
                                        int ax = GameScreen.dirs4[around][0] + nx;
                                        int ay = GameScreen.dirs4[around][1] + ny;
                                        if (ax >= 0 && ax < game.grid[row].length && ay >= 0 && ay < game.grid.length) {
                                            Unit occupant = game.grid[ay][ax].getMapchipData().getTarget();
                                            if (occupant != null && !BitFlags.has(occupant.flags, 4)) {
                                                occupied++;
                                            }
                                        }
                                    }
                                    if (occupied >= 3) {
                                        crowded = true;
                                        break;
                                    }
                                }
                            }
                            if (crowded) {
                                tile.tally = tile.tally * 3 / 100;
                            }

                            Building chip = tile.getMapchipData();
                            Unit chipTarget = chip.getTarget();
                            if (BitFlags.has(chip.flags, 2)) {
                                tile.tally = tile.tally * 60 / 100;
                            }
                            if (BitFlags.has(chip.flags, 256) || chipTarget != null && chipTarget.getCellInfo().entryId == 5) {
                                tile.tally = tile.tally * 30 / 100;
                            }
                        }
                    }
                }
            }

            if (this.scratchTiles2.size > 0) {
                this.scratchTiles2.clear();
            }

            for (int row = 0; row < game.grid.length; row++) {
                for (int col = 0; col < game.grid[row].length; col++) {
                    TownTile tile = game.grid[row][col];
                    if (tile.tally > 0) {
                        this.scratchTiles2.add(tile);
                    }
                }
            }

            // Sort candidates by score, highest first
            for (int i = 0; i < this.scratchTiles2.size - 1; i++) {
                for (int k = this.scratchTiles2.size - 1; k > i; k--) {
                    TownTile first = (TownTile)this.scratchTiles2.items[i];
                    TownTile second = (TownTile)this.scratchTiles2.items[k];
                    if (second.tally > first.tally) {
                        this.scratchTiles2.items[i] = second;
                        this.scratchTiles2.items[k] = first;
                    }
                }
            }

            // Walk down the ranking with a falling chance of stopping, never below 15%
            int chance = 70;
            TownTile target = null;
            for (int i = 0; i < this.scratchTiles2.size; i++) {
                if (GameScreen.randomInt(100) < chance) {
                    target = (TownTile)this.scratchTiles2.items[i];
                    break;
                }
                chance -= 15;
                chance = GameScreen.maxOf(chance, 15);
            }

            // Even with candidates present, the walk can end without a pick. Half the time a
            // fallback then applies a random pool unit to a random spot, preferring
            // collectByType(1) over collectByType(0); the other half nothing is placed and
            // spawnCount stays unchanged.
            if (target == null) {
                if (GameScreen.randomInt(100) >= 50) {
                    ObjectList spots = this.collectByType(1);
                    if (spots.size == 0) {
                        spots = this.collectByType(0);
                    }
                    if (spots.size != 0) {
                        int spotIndex = GameScreen.randomInt(spots.size);
                        TownTile spot = (TownTile)spots.items[spotIndex];
                        if (this.shouldSpawn(requested, spot)) {
                            ObjectList pool = Unit.paintBuffer;
                            int poolIndex = GameScreen.randomInt(Unit.paintBuffer.size);
                            Unit spawned = (Unit)pool.items[poolIndex];
                            Upgrade2.applyUpgrade(spot.position, spawned.getCellInfo(), Unit.soundEnabled, 1);
                        }
                    }
                }
            } else {
                int freeLots = 0;
                for (int i = 0; i < this.lots.size; i++) {
                    freeLots = ((Lot)this.lots.items[i]).type == 0 ? freeLots + 1 : freeLots;
                }
                int spawnMode;
                // Only when no type was requested and at most 6 lots are free. The chance runs
                // from 20% with 0 free lots down to 3% with 5, and is then dropped if any type 0
                // or type 2 lot lies within 4 tiles on both axes.
                if (freeLots <= 6 && requested == null) {
                    int lotChance = GameScreen.interpolate(freeLots, 0, 5, 20, 3, true);
                    if (GameScreen.randomInt(100) < lotChance) {
                        boolean nearby = false;
                        for (int i = 0; i < this.lots.size; i++) {
                            Lot lot = (Lot)this.lots.items[i];
                            if (lot.type == 2 || lot.type == 0) {
                                int dx = Math.abs(lot.position[0] - target.position[0]);
                                int dy = Math.abs(lot.position[1] - target.position[1]);
                                if (dx <= 4 && dy <= 4) {
                                    nearby = true;
                                    break;
                                }
                            }
                        }
                        if (!nearby) {
                            unit = Unit.playerUnit;
                            spawnMode = 0;
                            game.addLabelEntry(21, unit.name);
                        } else {
                            spawnMode = -1;
                        }
                    } else {
                        spawnMode = -1;
                    }
                } else {
                    spawnMode = -1;
                }
                // A true shouldSpawn replaces whatever unit was chosen above, including the player
                // unit, with a random pool unit and forces spawnMode 1.
                if (this.shouldSpawn(requested, target)) {
                    ObjectList pool = Unit.paintBuffer;
                    int poolIndex = GameScreen.randomInt(Unit.paintBuffer.size);
                    unit = (Unit)pool.items[poolIndex];
                    if (game.isAvailable(170)) {
                        game.addLabelEntry(21, unit.name);
                    }
                    spawnMode = 1;
                }
                // A unit whose cell entryId is 6 is always applied with mode 1. Otherwise
                // spawnMode is 0 for the player unit, 1 for a pool unit, and -1 when neither was
                // chosen.
                int applyMode = unit.getCellInfo().entryId == 6 ? 1 : spawnMode;
                Upgrade2.applyUpgrade(target.position, unit.getCellInfo(), Unit.soundEnabled, applyMode);
                spawnCount++;
            }
        }
    }

    public final void toggleReady(Achievement achievement, boolean reached) {
        if (reached) {
            achievement.done = false;
            int tier = achievement.getTierNow();
            ++this.cellSizes[tier];
            // Reaching the third threshold ends at state 3. Earlier thresholds go to state 2 with
            // count reset to 6.
            if (achievement.getThreshold() == achievement.thresholds[2]) {
                achievement.setState(3);
            } else {
                achievement.setState(2);
                achievement.count = 6;
            }
        } else if (!achievement.done) {
            // The done flag makes the record get queued only once until the achievement is reached
            // again. Record fields 0, 4, 5 and 6 stay 0.
            achievement.done = true;
            int[] record = new int[7];
            record[1] = achievement.entryId;
            record[2] = achievement.level;
            record[3] = 0;
            this.actionQueue2.add(record);
            if (achievement.state == 0) {
                achievement.setState(1);
            }
        }

    }

    public final void onHit(City city, Agent agent, GameMap map) {
        if (agent.frame == 5) {
            int[] record = {city.stage.id, 0, agent.frame, agent.life};
            this.hitLog.add(record);
            ++map.currentStage.counters[8];
            map.currentStage.counters[11] = 6;
            this.stats[32] = 6;
        } else if (agent.frame == 1) {
            this.addGauge(1, 1);
            ++map.currentStage.counters[9];
            map.currentStage.counters[12] = 6;
            this.stats[33] = 6;
        }

        // Sound plays only when no selection is active and the hit is on the current stage. The
        // anchor is raised 10 before the 20×20 box test.
        if (!this.selectionActive && game.getCurrentStage().id == city.stage.id) {
            locateTile(city.pos, city.screenPos);
            city.screenPos[1] -= 10;
            if (GameScreen.overlapsRange(city.screenPos[0] - 10, city.screenPos[1] - 20, 20, 20, CityScreen.frameCounter2, CityScreen.offsetY, CityScreen.panelBase, CityScreen.viewHeight, false)) {
                game.playSound(25);
            }
        }

    }

    public final void removeUnit(GameMap map, Staff staff) {
        TownTile tile = game.grid[map.currentStage.position[1]][map.currentStage.position[0]];
        // Writes the tile's active stats back as its stored stats before the unit leaves.
        tile.setStats(tile.getActiveStats());
        int[] record = new int[11];
        record[0] = map.currentStage.getOwner().entryId;
        record[2] = staff.serial;
        record[3] = map.currentStage.position[0];
        record[4] = map.currentStage.position[1];
        record[9] = 0;
        // Fields 5 and 6 both start at the same cost. Fields 1 and 10 stay 0.
        record[6] = record[5] = map.currentStage.computeCost(game.colorTable.values[2], map);
        record[7] = 500;
        record[8] = 0;
        this.removedUnits.add(record);
        if (staff.facility != null) {
            City worker = null;

            for(int i = 0; i < staff.facility.workers.size; ++i) {
                City candidate = (City)staff.facility.workers.items[i];
                if (candidate.getOwnerStaff().serial == staff.serial) {
                    worker = candidate;
                    break;
                }
            }

            if (worker != null) {
                City.release(worker);
            }

            // Every slot holding this serial is cleared, not just the first.
            for(int slot = 0; slot < staff.facility.slots.length; ++slot) {
                if (staff.facility.slots[slot] != null && staff.facility.slots[slot].serial == staff.serial) {
                    staff.facility.slots[slot] = null;
                }
            }

            staff.facility = null;
        }

    }

    public final void clearTile(Lot lot, boolean restore) {
        if (lot != null) {
            TownTile tile = game.grid[lot.position[1]][lot.position[0]];
            // The resident is removed through GameMap before the tile drops its references.
            if (tile.resident != null) {
                GameMap.removeResident(tile.resident);
            }

            this.lots.remove(lot);
            tile.occupant = null;
            tile.resident = null;
            if (restore) {
                tile.setMapchipId(Building.lastBuilding.entryId);
            }
        }

    }

}
