package app.map;

import app.model.Badge;
import app.model.Customer;
import app.model.Facility;
import app.model.Mission;
import app.model.Shelf;
import app.model.Staff;
import app.model.Stall;
import app.model.Upgrade;
import app.model.Resource;
import app.core.GameScreen;
import app.game.GameMessage;
import app.game2.ScreenManager;

import java.io.ByteArrayInputStream;

import kairo.android.ui.Canvas2;
import kairo.android.ui.UiLayer;
import kairo.android.util.BitUtil;
import kairo.android.util.DataReader;
import kairo.android.util.ObjectList;

public final class BattleScreen {
  public final void initGame() {
      // Every table is reset to its defaults before any saved progress is restored below.
      for(int i = 0; i < game.buildModes.length; ++i) {
          game.buildModes[i].clear();
      }

      for(int i = 0; i < game.badges.length; ++i) {
          game.badges[i].restart();
      }

      for(int i = 0; i < game.missions.length; ++i) {
          Mission mission = game.missions[i];
          mission.state = 0;
          // Missions with flag bit 1 start active. The changed mark is cleared so this startup
          // activation does not count as a change.
          if(BitUtil.isSet(mission.flags, 1)) {
              mission.activate();
              mission.changed = false;
          }
      }

      for(int i = 0; i < game.events.length; ++i) {
          game.events[i].reset();
      }

      for(int i = 0; i < game.facilities.length; ++i) {
          game.facilities[i].reset();
      }

      for(int i = 0; i < game.customers.length; ++i) {
          game.customers[i].reset();
      }

      for(int i = 0; i < game.products.length; ++i) {
          game.products[i].reset();
      }

      for(int i = 0; i < game.resourceEntries.length; ++i) {
          game.resourceEntries[i].reset();
      }

      for(int i = 0; i < game.upgrades.length; ++i) {
          Upgrade upgrade = game.upgrades[i];
          upgrade.state = 0;
          upgrade.changed = false;
          if(BitUtil.isSet(upgrade.flags, 1)) {
              if(upgrade.state == 0) {
                  upgrade.changed = true;
              }

              upgrade.state = 1;
              upgrade.elapsed = 0;
              upgrade.changed = false;
          }
      }

      for(int i = 0; i < game.shopItems.length; ++i) {
          game.shopItems[i].reset();
      }

      for(int i = 0; i < game.tools.length; ++i) {
          game.tools[i].reset();
      }

      for(int i = 0; i < game.units.length; ++i) {
          game.units[i].reset();
      }

      for(int i = 0; i < game.quests.length; ++i) {
          game.quests[i].reset();
      }

      for(int i = 0; i < game.stalls.length; ++i) {
          Stall stall = game.stalls[i];
          stall.changed = false;
          stall.state = 0;
          if(BitUtil.isSet(stall.flags, 1)) {
              stall.activate();
              stall.changed = false;
          }
      }

      for(int i = 0; i < game.shelves.length; ++i) {
          Shelf shelf = game.shelves[i];
          shelf.changed = false;
          shelf.state = 0;
          shelf.state = 0;
          if(BitUtil.isSet(shelf.flags, 1)) {
              shelf.complete();
              shelf.changed = false;
          }
      }

      // This runs after all resets and activations above, so none of them are left marked as
      // changed.
      for(int i = 0; i < game.resourceEntries.length; ++i) {
          game.resourceEntries[i].changed = false;
      }

      // Flag 65536 (bit 16) is raised if any event is in state 1. The scan is skipped when the
      // flag is already set.
      if(!this.hasFlag(65536L)) {
          for(int i = 0; i < game.events.length; ++i) {
              if(game.events[i].state == 1) {
                  this.addFlags(65536L);
                  break;
              }
          }
      }

      this.stats[15] = game.resources.profile.baseValue;
      this.stats[17] = 1;

      for(int i = 0; i < game.areas.length; ++i) {
          // The first area with flag bit 1 wins.
          if(BitUtil.isSet(game.areas[i].flags, 1)) {
              this.stats[19] = game.areas[i].id;
              break;
          }
      }

      this.stats[28] = game.resources.profile.extraValue;
      // stats[39] starts at Integer.MAX_VALUE.
      this.stats[39] = 2147483647;
      this.assignIndices();

      // config may not be longer than defaultStats (19 entries), or the copy goes out of bounds.
      for(int i = 0; i < this.config.length; ++i) {
          this.config[i] = defaultStats[i];
      }

      resetStats(1, 36, -1, -1, -1, -1, -1, 30, false);
      // restore saved progress from the backup slot, if one is set
      if(game.resources.saveSlot != -1) {
          try {
              int slot = game.resources.saveSlot;
              // Only the odd offsets slot+1 through slot+17 are read here; each one holds a
              // different table.
              if(game.backupData.entries[slot + 1].length > 0) {
                  ByteArrayInputStream stream = null;
                  try {
                      stream = new ByteArrayInputStream(game.backupData.entries[slot + 1]);
                      for(int i = 0; i < game.products.length; ++i) {
                          game.products[i].state = DataReader.readShort(stream);
                      }
                  } finally {
                      if(stream != null) {
                          stream.close();
                      }

                  }
              }

              if(game.backupData.entries[slot + 3].length > 0) {
                  ByteArrayInputStream stream = null;
                  try {
                      stream = new ByteArrayInputStream(game.backupData.entries[slot + 3]);
                      for(int i = 0; i < game.customers.length; ++i) {
                          Customer customer = game.customers[i];
                          customer.state = DataReader.readShort(stream);
                          customer.level = DataReader.readShort(stream);
                      }
                  } finally {
                      if(stream != null) {
                          stream.close();
                      }

                  }
              }

              if(game.backupData.entries[slot + 5].length > 0) {
                  ByteArrayInputStream stream = null;
                  try {
                      stream = new ByteArrayInputStream(game.backupData.entries[slot + 5]);
                      for(int i = 0; i < game.facilities.length; ++i) {
                          Facility facility = game.facilities[i];
                          facility.state = DataReader.readShort(stream);
                          facility.visitors = DataReader.readShort(stream);
                          facility.upgradeLevel = DataReader.readShort(stream);
                      }
                  } finally {
                      if(stream != null) {
                          stream.close();
                      }

                  }
              }

              if(game.backupData.entries[slot + 9].length > 0) {
                  ByteArrayInputStream stream = null;
                  try {
                      stream = new ByteArrayInputStream(game.backupData.entries[slot + 9]);
                      // The staff section starts with a short record count; a count of zero or
                      // less restores no staff.
                      short count = DataReader.readShort(stream);

                      for(int i = 0; i < count; ++i) {
                          // A random staff is created first and then has every stored field
                          // written over it.
                          Staff staff = Staff.createRandom(Staff.findAvailable(0), true, true);
                          staff.level = DataReader.readShort(stream);
                          staff.experience = DataReader.readInt(stream);
                          staff.totalScore = DataReader.readLong(stream);

                          for(int j = 0; j < staff.growth.length; ++j) {
                              staff.growth[j] = DataReader.readShort(stream);
                          }

                          staff.fatigue = DataReader.readInt(stream);

                          for(int j = 0; j < staff.bonus.length; ++j) {
                              staff.bonus[j] = DataReader.readShort(stream);
                          }

                          staff.surname = DataReader.readString(stream);
                          staff.givenName = DataReader.readString(stream);
                          staff.portrait = DataReader.readShort(stream);
                          staff.gender = DataReader.readShort(stream);
                          staff.experienceLevel = DataReader.readShort(stream);
                          staff.positionIndex = DataReader.readShort(stream);

                          for(int j = 0; j < staff.traitIds.length; ++j) {
                              staff.traitIds[j] = DataReader.readShort(stream);
                          }

                          // Stats are recomputed only after every stored field is in place.
                          staff.updateStats();
                          this.addUnit(staff);
                      }
                  } finally {
                      if(stream != null) {
                          stream.close();
                      }

                  }
              }

              if(game.backupData.entries[slot + 11].length > 0) {
                  ByteArrayInputStream stream = null;
                  try {
                      stream = new ByteArrayInputStream(game.backupData.entries[slot + 11]);
                      this.gridPosition[0] = DataReader.readInt(stream);
                      this.stats[46] = DataReader.readInt(stream);
                      this.stats[47] = DataReader.readInt(stream);
                      this.stats[48] = DataReader.readInt(stream);
                      this.stats[49] = DataReader.readInt(stream);
                      // All flagged booleans are read even when i is past game.blocks.length,
                      // because readBoolean runs before the bounds check. This keeps the stream
                      // aligned for the three longs that follow.
                      short count = DataReader.readShort(stream);

                      for(int i = 0; i < count; ++i) {
                          // A buffer cell is only ever raised from 0 to 1 here, and only for
                          // blocks of kind 1.
                          if(DataReader.readBoolean(stream) && i < game.blocks.length && game.blocks[i].kind == 1 && game.buffer[i] == 0) {
                              game.buffer[i] = 1;
                          }
                      }

                      this.bonusValues[2] = DataReader.readLong(stream);
                      this.bonusValues[3] = DataReader.readLong(stream);
                      this.bonusValues[4] = DataReader.readLong(stream);
                  } finally {
                      if(stream != null) {
                          stream.close();
                      }

                  }
              }

              if(game.backupData.entries[slot + 13].length > 0) {
                  ByteArrayInputStream stream = null;
                  try {
                      stream = new ByteArrayInputStream(game.backupData.entries[slot + 13]);
                      for(int i = 0; i < game.badges.length; ++i) {
                          Badge badge = game.badges[i];
                          badge.state = DataReader.readShort(stream);
                          badge.count = DataReader.readShort(stream);
                          badge.currentLevel = DataReader.readShort(stream);
                      }
                  } finally {
                      if(stream != null) {
                          stream.close();
                      }

                  }
              }

              if(game.backupData.entries[slot + 15].length > 0) {
                  ByteArrayInputStream stream = null;
                  try {
                      stream = new ByteArrayInputStream(game.backupData.entries[slot + 15]);
                      for(int i = 0; i < game.events.length; ++i) {
                          // Events and shelves store one boolean each, which becomes state 1 for
                          // true and 0 for false.
                          game.events[i].state = DataReader.readBoolean(stream)?1:0;
                      }
                  } finally {
                      if(stream != null) {
                          stream.close();
                      }

                  }
              }

              if(game.backupData.entries[slot + 17].length > 0) {
                  ByteArrayInputStream stream = null;
                  try {
                      stream = new ByteArrayInputStream(game.backupData.entries[slot + 17]);
                      for(int i = 0; i < game.shelves.length; ++i) {
                          game.shelves[i].state = DataReader.readBoolean(stream)?1:0;
                      }
                  } finally {
                      if(stream != null) {
                          stream.close();
                      }

                  }
              }
          } catch (Exception e) {
              e.printStackTrace();
          }
      }

      // The first active scene is added as a unit and given the default look from baseX, baseY and
      // altX.
      if(game.activeScenes.length > 0) {
          this.addUnit(game.activeScenes[0]);
      }

      if(game.activeScenes.length > 0) {
          this.applyDefaultLook(game.activeScenes[0]);
      }

      // minLevel starts at 1, so it only drops below 1 when some staff has a lower level. Every
      // item in buildings must be a Staff, or the cast throws.
      int minLevel = 1;

      for(int i = 0; i < this.buildings.size; ++i) {
          Staff staff = (Staff)this.buildings.items[i];
          if(minLevel > staff.level) {
              minLevel = staff.level;
          }
      }

      int openFacilities = 0;

      for(int i = 0; i < game.facilities.length; ++i) {
          if(game.facilities[i].state == 2) {
              ++openFacilities;
          }
      }

      // Each Resource value is set first and then applied.
      Resource.set(5, minLevel);
      Resource.set(8, openFacilities);
      Resource.set(15, this.stats[18]);
      Resource.apply(5);
      Resource.apply(8);
      Resource.apply(15);
      // This default of 2000 is replaced by twice values[0] of the first type-11 resource entry.
      // For example, 750 gives 1500, and a fraction is truncated by the int cast.
      this.colors[11] = 2000;

      for(int i = 0; i < game.resourceEntries.length; ++i) {
          Resource entry = game.resourceEntries[i];
          if(entry.type == 11) {
              this.colors[11] = (int)entry.values[0] * 2;
              break;
          }
      }

      int roleCount = 0;

      for(int i = 0; i < this.buildings.size; ++i) {
          if(((Staff)this.buildings.items[i]).role == 0) {
              ++roleCount;
          }
      }

      Resource.set(6, roleCount);
      Resource.apply(6);
      this.stats[0] = 0;

      // stats[0] becomes the index of the first shelf with flag bit 2. If no shelf has it, the
      // value stays 0, the same as when shelf 0 matches.
      for(int i = 0; i < game.shelves.length; ++i) {
          if(BitUtil.isSet(game.shelves[i].flags, 2)) {
              this.stats[0] = i;
              break;
          }
      }

      this.loadCurrentEntry();
      if(GameScreen.getInstance().label.startsWith("ap")) {
          this.addFlags(256L);
      }

      // The last two flags are 2^34 and 2^36, beyond int range, so they must stay long literals.
      this.addFlags(4096L);
      this.addFlags(1L);
      this.addFlags(2L);
      this.addFlags(4L);
      this.addFlags(17179869184L);
      this.addFlags(68719476736L);
  }

  public final boolean hasLevel(int index, int value) {
      // This is true when the stored value at index is at least value.
      return this.gridPosition[index] >= value;
  }

  public final void applyDefaultLook(Staff staff) {
      staff.portrait = this.baseX;
      staff.outfit = this.baseY;
      staff.gender = this.altX;
  }

  private int baseX;
  private int baseY;
  private int altX;

  public final void addToPhase(int amount, int kind) {
      // previous is taken before addScore so it holds the value before this amount.
      int previous = this.stats[18];
      this.addScore(amount);
      // While a run is open (attackCounts[0] == 1), amounts accumulate into it, and a count in [1]
      // of 2 or more is held at 2 with [2] cleared.
      if((this.attackCounts[0] == 1)) {
          if((this.attackCounts[1] >= 2)) {
              this.attackCounts[1] = 2;
              this.attackCounts[2] = 0;
          }

          this.attackCounts[5] += amount;
          this.attackCounts[6] += amount;
          this.attackCounts[7] = kind;
      } else {
          this.attackCounts[0] = 1;
          this.attackCounts[1] = 0;
          this.attackCounts[2] = 0;
          this.attackCounts[3] = previous;
          this.attackCounts[4] = previous;
          this.attackCounts[5] = previous + amount;
          this.attackCounts[6] = amount;
          this.attackCounts[7] = kind;
      }
  }

  // draws the window listing the day's treasure chests and their contents
  public final void drawChestDialog(Canvas2 canvas) {
      // The window is drawn only while bonusValues[0] is 0 and cameraPos[0] and cameraPos[3] are
      // non-zero.
      if(((bonusValues[0] == 0L)) && ((cameraPos[0] != 0)) && ((cameraPos[3] != 0))) {
          ScreenManager screen = ScreenManager.getInstance();
          // The box is 204 wide and centred on screen.
          int boxX = screen.getWidth() / 2 - 102;
          int boxY = screen.getHeight() / 2 - 85;
          int boxHeight = 178;
          // The height grows from 10 to 178 in phase 1 (first list only) and shrinks from 178 to
          // 10 in phase 3.
          if((cameraPos[3] == 1) && ((cameraPos[2] == 0))) {
              boxHeight = GameScreen.easeInterpolate(10, 178, GameMessage.fadeTimings[1], cameraPos[4], 100);
          } else if((cameraPos[3] == 3)) {
              boxHeight = GameScreen.easeInterpolate(178, 10, GameMessage.fadeTimings[3], cameraPos[4], 100);
          }

          canvas.setEffect(1, 220, 35);
          canvas.setColor(Canvas2.rgb(0, 0, 0));
          // Each border is inset by one pixel from the previous one, and the white fill sits
          // inside all three.
          canvas.drawRect(boxX, boxY, 204.0F, boxHeight - 1);
          canvas.setColor(Canvas2.rgb(127, 127, 127));
          canvas.drawRect(boxX + 1, boxY + 1, 202.0F, boxHeight - 3);
          canvas.drawRect(boxX + 2, boxY + 2, 200.0F, boxHeight - 5);
          canvas.setColor(Canvas2.rgb(255, 255, 255));
          canvas.fillRect(boxX + 3, boxY + 3, 199.0F, boxHeight - 6);
          canvas.resetEffect();
          // Because && binds tighter than ||, the content shows in phase 2, in phase 3 at
          // cameraPos[4] == 0, or in phase 1 when cameraPos[2] > 0.
          if(((cameraPos[3] == 2)) || ((cameraPos[3] == 3)) && ((cameraPos[4] == 0)) || ((cameraPos[3] == 1)) && ((cameraPos[2] > 0))) {
              int total = 0;

              // The total counts entries across every chest list, not just the one on show.
              for(int i = 0; i < this.chests.length; ++i) {
                  total += this.chests[i].size;
              }

              int titleX = screen.getWidth() / 2 - 64;
              int titleY = screen.getHeight() / 2 - 80;
              canvas.setColor(GameMessage.textColor);
              canvas.drawString("今天的宝箱", titleX, titleY);
              canvas.drawString("合计" + total + "箱", titleX + 94, titleY);
          }

          if(((cameraPos[3] == 2)) || ((cameraPos[3] == 3)) && ((cameraPos[4] == 0)) || ((cameraPos[3] == 1)) && ((cameraPos[2] > 0))) {
              int rowX = screen.getWidth() / 2 - 94;
              int listY = screen.getHeight() / 2 - 65;

              // The list starts at offset cameraPos[6] and shows at most 8 rows, 19 pixels apart.
              // cameraPos[2] must be a valid index into chests.
              for(int index = cameraPos[6]; index < this.chests[cameraPos[2]].size; ++index) {
                  int row = index - cameraPos[6];
                  if(row >= 8) {
                      break;
                  }

                  // Each entry holds a shown number minus one in [0], a kind from 0 to 5 in [2]
                  // that indexes labels, and a value in [3].
                  int[] entry = (int[])this.chests[cameraPos[2]].items[index];
                  int rowY = listY + row * 19;
                  // Rows are staggered by 8 ticks per index. For example, cameraPos[4] = 40 and
                  // index 3 give elapsed 16.
                  int elapsed = cameraPos[4] - index * 8;
                  canvas.setColor(Canvas2.rgb(255, 222, 141));
                  canvas.fillRect(rowX, rowY, 25.0F, 12.0F);
                  game.drawIconNumber(canvas, 10, (long)(entry[0] + 1), rowX + 2, rowY + 1, 0, 1);
                  canvas.drawImage(game.spriteSheet.images[465], rowX + 9, rowY + 1);
                  if((entry[2] == 1)) {
                      GameScreen.drawSpriteLayer(canvas, rowX + 35, rowY + 15, game.spriteSheet.layers[77], game.spriteSheet.images[422], 12);
                  } else {
                      int frame;
                      // Kind 1 always uses frame 12. Other kinds show frame 0 until rowTimings[0]
                      // is reached, except while the window closes.
                      if((elapsed < GameMessage.rowTimings[0]) && ((cameraPos[3] != 3))) {
                          frame = 0;
                      } else {
                          frame = 1;
                      }

                      GameScreen.drawSpriteLayer(canvas, rowX + 35, rowY + 15, game.spriteSheet.layers[77], game.spriteSheet.images[422], frame);
                  }

                  if(elapsed >= GameMessage.rowTimings[1]) {
                      // The offset is interpolated over -137 to 0 between rowTimings[1] and
                      // rowTimings[2]. The clip is also 137 wide, so at -137 the text lies just
                      // left of it.
                      int offset = GameScreen.interpolate(elapsed, GameMessage.rowTimings[1], GameMessage.rowTimings[2], -137, 0, true);
                      canvas.setClip(rowX + 48, rowY + 1 - 2, 137.0F, 16.0F);
                      canvas.setColor(Canvas2.rgb(79, 120, 255));
                      canvas.drawString(labels[entry[2]], rowX + 48 + offset, rowY + 1 + 0);
                      canvas.setColor(GameMessage.textColor);
                      String text = "";
                      if((entry[2] == 0)) {
                          text = GameScreen.formatNumber((long)entry[3]);
                      } else if((entry[2] == 1)) {
                          text = "" + entry[3];
                      } else if(((entry[2] == 5)) || ((entry[2] == 2)) || ((entry[2] == 3)) || ((entry[2] == 4))) {
                          // For kinds 2 to 5, entry[3] is a badge index.
                          text = game.badges[entry[3]].name;
                      }

                      canvas.drawString(text, rowX + 80 + offset, rowY + 1 + 0, 1);
                      if(elapsed >= GameMessage.rowTimings[1]) {
                          canvas.drawImage(game.spriteSheet.images[148], offset + (rowX + 155), rowY + 1 + 0);
                      }

                      canvas.clearClip();
                  }
              }
          }

          if((cameraPos[3] == 2)) {
              // doneTime is when the last row finishes. For example, 5 entries and a last timing
              // of 30 give 4 * 8 + 30 = 62.
              int doneTime = (chests[cameraPos[2]].size - 1) * 8 + GameMessage.rowTimings[GameMessage.rowTimings.length - 1];
              if((cameraPos[4] >= doneTime)) {
                  int markX = screen.getWidth() / 2 + 92;
                  int markY = screen.getHeight() / 2 + 103 - 19;
                  // After that, the mark blinks on a 25-tick cycle, visible for the first 15
                  // ticks.
                  if(((cameraPos[4] - doneTime) % 25) < 15) {
                      GameScreen.drawSpriteLayer(canvas, markX, markY, game.spriteSheet.layers[1], game.spriteSheet.images[72], 0);
                  }
              }
          }

      }
  }

  public static GameScreen game = null;
  public int[] stats;
  public int flagsHigh;
  public ObjectList buildings;
  public ObjectList resources;
  public int[] gridPosition;
  public int[][][] cellFlags;
  public int[] cameraPos;
  public boolean hasSelection;
  public ObjectList animList;
  public ObjectList[] chests;
  public int[] attackCounts;
  public UiLayer background;
  public int[] colors;
  public ObjectList actors;
  public long[] bonusValues;
  public int[] config;
  public int countZ = 0;
  /**
   * There are 19 entries; config is filled from these at game start.
   */
  public static final int[] defaultStats = new int[]{0, 0, 0, 0, 0, 0, 0, 313, 0, 0, 30, 30, 30, 30, 0, 300, 15, 0, 0};
  public static final int[] indexSlots = new int[]{4, 34, 38};
  public static int activeCount2 = 0;
  public int[] inputBuf = new int[2];
  /**
   * This is indexed by entry kind, so kinds must stay within 0 to 5.
   */
  public static final String[] labels = new String[]{"钱:", "爱心 :", "经营:", "装备:", "强化:", "道具:"};
}
