/*
 * Defines an achievement record parsed from one tab-separated line, plus static helpers that keep
 * per-kind progress counters in the shared BattleScreen's colors array and test achievements
 * against them. applyProgress updates one kind's counter by keeping a maximum or minimum, counting
 * calls, summing, or recounting. triggerAll then scans GameScreen's clerks, compares each eligible
 * achievement's counter with a threshold grown from its level by computeValue, and passes matches
 * to BattleScreen.toggleReady. Both constructors fill the static gameData and progress fields that
 * the static methods read, so an Achievement must have been constructed before those methods run.
 * read and write persist the mutable state in a fixed field order.
 */
package app.model;

import app.core.GameScreen;
import app.game.GameForm;
import app.map.BattleScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kairo.android.util.BitUtil;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;

public final class Achievement extends RecordBase {
   /**
    * Shared by all instances and set in each constructor; applyProgress and triggerAll read it
    * without a null check.
    */
   public static GameScreen gameData;
   /**
    * Shared BattleScreen whose colors array holds one progress counter per achievement type.
    */
   public static BattleScreen progress;
   public static final String[][] unitLabels;
   public static final int[] tiers;
   public static final int[] offsets;
   /**
    * Unlike the neighbouring tables this array is not final, so other code may swap it out.
    */
   public static int[] costs;
   /**
    * Chooses the counter that triggerAll and getProgressValue read: 0 reads
    * gameData.colorTable.values[0], 1 to 15 read progress.colors[type], and any other value never
    * matches and reports 0.
    */
   public int type;
   /**
    * Base, per-level increment and cap (-1 for no cap) for getTier's score.
    */
   private int[] scoreParams;
   /**
    * Step count fed to computeValue, getTier and getRequired; saved as an int, unlike count, which
    * is saved as a short.
    */
   public int level;
   public int count;
   public boolean done;
   public String title;
   public String desc;
   private String template;
   public long[] thresholds;
   /**
    * Base, per-level increment and cap (-1 for no cap) for getRequired.
    */
   public int[] valueParams;
   public int rewardId;

   /**
    * Only fills the shared statics; every record field keeps its default.
    */
   public Achievement() {
      gameData = GameScreen.getInstance();
      progress = BattleScreen.getInstance();
   }

   /**
    * Columns are read in a fixed order: id, title, template, type, four threshold columns,
    * valueParams and scoreParams as &-separated ints, rewardId, desc and flags. A short line
    * throws ArrayIndexOutOfBoundsException, and a non-numeric id, type, rewardId or flags throws
    * NumberFormatException.
    */
   public Achievement(String line) {
      gameData = GameScreen.getInstance();
      progress = BattleScreen.getInstance();
      int index = 0;
      String[] parts = StringUtil.split(line, "\t", true, false);
      this.entryId = Integer.parseInt(parts[index++]);
      this.title = parts[index++];
      this.template = parts[index++];
      this.type = Integer.parseInt(parts[index++]);
      this.thresholds = new long[4];
      long[] raw = new long[4];

      String field;
      int i;
      // An empty threshold column becomes 0 instead of making parseLong fail.
      for(i = 0; i < 4; raw[i++] = field.length() > 0?Long.parseLong(field):0L) {
         field = parts[index++];
      }

      // thresholds hold base, step, cap and growth percent; the source lists the last two swapped
      this.thresholds[0] = raw[0];
      this.thresholds[1] = raw[1];
      this.thresholds[2] = raw[3];
      this.thresholds[3] = raw[2];
      this.valueParams = StringUtil.splitInts(parts[index++], "&");
      this.scoreParams = StringUtil.splitInts(parts[index++], "&");
      this.rewardId = Integer.parseInt(parts[index++]);
      this.desc = parts[index++];
      this.flags = Integer.parseInt(parts[index++]);
   }

   /**
    * Updates progress.colors[kind] from value according to the kind. Kind 8 reads the static
    * gameData, so an Achievement must have been constructed first.
    */
   public static void applyProgress(int kind, int value) {
      BattleScreen battle = BattleScreen.getInstance();

      int previous;
      int i;
      Stall board;
      accumulate: {
         // Kind 0 keeps no counter here; triggerAll reads gameData.colorTable.values[0] for it
         // instead.
         if(kind == 0) {
            return;
         }

         // Kinds 1, 3, 5, 6, 10, 12, 14 and 15 keep the highest value seen, so a smaller value
         // leaves the counter unchanged.
         if(kind == 1) {
            if(battle.colors[kind] < value) {
               battle.colors[kind] = value;
               return;
            }

            return;
         }

         if(kind != 2) {
            if(kind == 3) {
               if(battle.colors[kind] < value) {
                  battle.colors[kind] = value;
                  return;
               }

               return;
            }

            // Kind 4 accumulates: with a counter of 30 and a value of 5, the break leaves the
            // labelled block and the last statement stores 35.
            if(kind == 4) {
               previous = battle.colors[kind];
               break accumulate;
            }

            if(kind == 5) {
               if(battle.colors[kind] < value) {
                  battle.colors[kind] = value;
                  return;
               }

               return;
            }

            if(kind == 6) {
               if(battle.colors[kind] < value) {
                  battle.colors[kind] = value;
                  return;
               }

               return;
            }

            if(kind != 7) {
               if(kind == 8) {
                  // Kind 8 ignores value and recounts from zero. A dialog with state 2 counts when
                  // its allowedIds is empty or when at least one listed path has state 2.
                  battle.colors[kind] = 0;

                  for(i = 0; i < gameData.dialogs.length; ++i) {
                     boolean found;
                     search: {
                        board = gameData.dialogs[i];
                        if(board.allowedIds.length != 0) {
                           for(int j = 0; j < board.allowedIds.length; ++j) {
                              if(gameData.paths[board.allowedIds[j]].state == 2) {
                                 found = true;
                                 break search;
                              }
                           }

                           found = false;
                        } else {
                           // An empty allowedIds list places no restriction on the dialog.
                           found = true;
                        }
                     }

                     if(found && board.state == 2) {
                        ++battle.colors[kind];
                     }
                  }

                  return;
               }

               // Kinds 9 and 13 count calls and ignore value.
               if(kind == 9) {
                  ++battle.colors[kind];
                  return;
               }

               if(kind == 10) {
                  if(battle.colors[kind] < value) {
                     battle.colors[kind] = value;
                     return;
                  }

                  return;
               }

               // Kind 11 keeps the lowest value: a counter of 10 becomes 7 when given 7 and stays
               // 10 when given 12.
               if(kind == 11) {
                  if(battle.colors[kind] > value) {
                     battle.colors[kind] = value;
                     return;
                  }

                  return;
               }

               if(kind == 12) {
                  if(battle.colors[kind] < value) {
                     battle.colors[kind] = value;
                     return;
                  }

                  return;
               }

               if(kind == 13) {
                  ++battle.colors[kind];
                  return;
               }

               if(kind == 14) {
                  if(battle.colors[kind] < value) {
                     battle.colors[kind] = value;
                     return;
                  }

                  return;
               }

               if(kind == 15 && battle.colors[kind] < value) {
                  battle.colors[kind] = value;
                  return;
               }

               // Kinds above 15 and negative kinds end here without changing anything.
               return;
            }
         }

         // Reached only by kinds 2 and 7, which count calls.
         ++battle.colors[kind];
         return;
      }

      // Reached only through kind 4's break.
      battle.colors[kind] = previous + value;
   }

   /**
    * Checks every clerk whose type equals kind and returns true if at least one of them reached
    * its goal. Each match is handed to toggleReady with readyFlag, and raiseFlag also adds a flag
    * to the battle.
    */
   public static boolean triggerAll(int kind, boolean raiseFlag, boolean readyFlag) {
      GameScreen data = GameScreen.getInstance();
      BattleScreen battle = BattleScreen.getInstance();
      int triggered = 0;

      for(int i = 0; i < data.clerks.length; ++i) {
         Achievement achievement;
         // Eligible only when state is 0 or 1 and flag 2 is clear. getRequired treats an
         // achievement with flag 2 as having a fixed requirement.
         if((achievement = data.clerks[i]).type == kind && (achievement.state == 1 || achievement.state == 0) && !BitUtil.has(achievement.flags, 2)) {
            boolean matched = false;
            // When progress lacks flag 128, nothing matches and the call returns false.
            if(progress.hasFlag(128L)) {
               long threshold = achievement.getThreshold();
               if(achievement.type == 0) {
                  matched = gameData.colorTable.values[0] >= threshold;
               } else if(achievement.type == 1) {
                  matched = progress.colors[achievement.type] >= threshold;
               } else if(achievement.type == 2) {
                  matched = progress.colors[achievement.type] >= threshold;
               } else if(achievement.type == 3) {
                  matched = progress.colors[achievement.type] >= threshold;
               } else if(achievement.type == 4) {
                  matched = progress.colors[achievement.type] >= threshold;
               } else if(achievement.type == 5) {
                  matched = progress.colors[achievement.type] >= threshold;
               } else if(achievement.type == 6) {
                  matched = progress.colors[achievement.type] >= threshold;
               } else if(achievement.type == 7) {
                  matched = progress.colors[achievement.type] >= threshold;
               } else if(achievement.type == 8) {
                  matched = progress.colors[achievement.type] >= threshold;
               } else if(achievement.type == 9) {
                  matched = progress.colors[achievement.type] >= threshold;
               } else if(achievement.type == 10) {
                  matched = progress.colors[achievement.type] >= threshold;
               } else if(achievement.type == 11) {
                  // Type 11 matches when its lowest recorded value is at or below the threshold.
                  matched = progress.colors[achievement.type] <= threshold;
               } else if(achievement.type == 12) {
                  matched = progress.colors[achievement.type] >= threshold;
               } else if(achievement.type == 13) {
                  matched = progress.colors[achievement.type] >= threshold;
               } else if(achievement.type == 14) {
                  // Type 14 ignores the threshold. A counter of 1 is raised to 2 on its first
                  // match, and from then on any counter of 2 or more keeps matching.
                  if(progress.colors[achievement.type] >= 2) {
                     matched = true;
                  } else if(progress.colors[achievement.type] == 1) {
                     ++progress.colors[achievement.type];
                     matched = true;
                  } else {
                     matched = false;
                  }
               } else if(achievement.type == 15) {
                  // Type 15 matches only once: the counter goes from 1 to 2, and 2 never matches
                  // again.
                  if(progress.colors[achievement.type] == 1) {
                     ++progress.colors[achievement.type];
                     matched = true;
                  } else {
                     matched = false;
                  }
               } else {
                  matched = false;
               }
            }

            if(matched == true) {
               battle.toggleReady(achievement, readyFlag);
               if(raiseFlag) {
                  battle.addFlags(8589934592L);
               }

               triggered = 1;
            }
         }
      }

      // triggered works as a flag, so this is true if any achievement matched.
      return triggered == 1;
   }

   /**
    * True if any clerk is in state 1, has flag 2 clear, and was activated by setState.
    */
   public static boolean hasPending() {
      GameScreen data = GameScreen.getInstance();

      for(int i = 0; i < data.clerks.length; ++i) {
         if(data.clerks[i].state == 1 && !BitUtil.has(data.clerks[i].flags, 2) && data.clerks[i].activated) {
            return true;
         }
      }

      return false;
   }

   /**
    * Matches raise the battle flag and pass false as the ready flag.
    */
   public static boolean trigger(int kind) {
      return triggerAll(kind, true, false);
   }

   /**
    * Starts at thresholds[0] and, for each step, adds thresholds[1] and scales by thresholds[3]
    * percent with truncating long division. For example, base 100, step 20, growth 110 and 2 steps
    * give 132 and then 167; a cap of 150 lowers the result to 150.
    */
   private long computeValue(int steps) {
      long value = this.thresholds[0];

      for(int i = 0; i < steps; ++i) {
         value = (value + this.thresholds[1]) * this.thresholds[3] / 100L;
      }

      // A cap of -1 disables clamping. A negative step means values fall, so the cap acts as a
      // floor instead of a ceiling.
      if(this.thresholds[2] != -1L) {
         if(this.thresholds[1] >= 0L) {
            value = GameScreen.minLong(value, this.thresholds[2]);
         } else {
            value = GameScreen.maxOf(value, this.thresholds[2]);
         }
      }

      return value;
   }

   /**
    * Clears progress back to state 0. An achievement with flag 1 starts in state 1 but with
    * activated cleared, so hasPending ignores it until a later transition sets activated.
    */
   public final void reset() {
      this.activated = false;
      this.level = 0;
      this.count = 0;
      this.done = false;
      this.state = 0;
      this.state = 0;
      if(BitUtil.has(this.flags, 1)) {
         this.setState(1);
         this.activated = false;
      }

   }

   /**
    * activated is set only on a transition into state 1 from another state and is never cleared
    * here.
    */
   public final void setState(int state) {
      if(this.state != 1 && state == 1) {
         this.activated = true;
      }

      this.state = state;
   }

   /**
    * Must read fields in the same order and widths as write: short, boolean, int, short, boolean.
    */
   public final void read(InputStream stream) throws IOException {
      this.state = StreamUtil.readShort(stream);
      this.activated = StreamUtil.readBoolean(stream);
      this.level = StreamUtil.readInt(stream);
      this.count = StreamUtil.readShort(stream);
      this.done = StreamUtil.readBoolean(stream);
   }

   /**
    * The short casts truncate any state or count outside the short range.
    */
   public final void write(OutputStream stream) throws IOException {
      StreamUtil.writeShort(stream, (short)this.state);
      StreamUtil.writeBoolean(stream, this.activated);
      StreamUtil.writeInt(stream, this.level);
      StreamUtil.writeShort(stream, (short)this.count);
      StreamUtil.writeBoolean(stream, this.done);
   }

   /**
    * Returns the same counter triggerAll compares, except for types 14 and 15.
    */
   public final long getProgressValue() {
      long value;
      if(this.type == 0) {
         value = gameData.colorTable.values[0];
      } else if(this.type == 1) {
         value = (long)progress.colors[this.type];
      } else if(this.type == 2) {
         value = (long)progress.colors[this.type];
      } else if(this.type == 3) {
         value = (long)progress.colors[this.type];
      } else if(this.type == 4) {
         value = (long)progress.colors[this.type];
      } else if(this.type == 5) {
         value = (long)progress.colors[this.type];
      } else if(this.type == 6) {
         value = (long)progress.colors[this.type];
      } else if(this.type == 7) {
         value = (long)progress.colors[this.type];
      } else if(this.type == 8) {
         value = (long)progress.colors[this.type];
      } else if(this.type == 9) {
         value = (long)progress.colors[this.type];
      } else if(this.type == 10) {
         value = (long)progress.colors[this.type];
      } else if(this.type == 11) {
         value = (long)progress.colors[this.type];
      } else if(this.type == 12) {
         value = (long)progress.colors[this.type];
      } else if(this.type == 13) {
         value = (long)progress.colors[this.type];
      } else if(this.type == 14) {
         // Types 14 and 15 report 1 only while the counter is exactly 1, so after triggerAll
         // raises it to 2 they report 0.
         value = (long)(progress.colors[this.type] == 1?1:0);
      } else if(this.type == 15) {
         value = (long)(progress.colors[this.type] == 1?1:0);
      } else {
         value = 0L;
      }

      return value;
   }

   /**
    * Inserts the formatted threshold for the given step count into the template from the data
    * line.
    */
   public final String formatValue(int steps) {
      return StringUtil.format(this.template, GameForm.formatNumber(this.computeValue(steps)));
   }

   /**
    * Score is scoreParams[0] plus scoreParams[1] per step, capped unless the cap is -1. Below 100
    * gives tier 0, below 200 gives 1, below 300 gives 2, and anything higher gives 3. For example,
    * 50 + 40 × 3 = 170 gives tier 1.
    */
   public final int getTier(int steps) {
      int tier = 0;
      int score = this.scoreParams[0] + this.scoreParams[1] * steps;
      if(this.scoreParams[2] != -1) {
         score = GameScreen.minInt(score, this.scoreParams[2]);
      }

      if(score >= 100) {
         if(score < 200) {
            tier = 1;
         } else if(score < 300) {
            tier = 2;
         } else {
            tier = 3;
         }
      }

      return tier;
   }

   public final String getValueText() {
      return this.formatValue(this.level);
   }

   public final long getThreshold() {
      return this.computeValue(this.level);
   }

   /**
    * With flag 2 the requirement is fixed at valueParams[0]. Otherwise it grows per level and is
    * capped: base 10, increment 2 and level 5 give 20, and a cap of 15 lowers that to 15.
    */
   public final int getRequired() {
      int currentLevel = this.level;
      int required;
      if(BitUtil.has(this.flags, 2)) {
         required = this.valueParams[0];
      } else {
         required = this.valueParams[0] + currentLevel * this.valueParams[1];
         if(this.valueParams[2] != -1) {
            required = GameScreen.minInt(required, this.valueParams[2]);
         }
      }

      return required;
   }

   public final int getTierNow() {
      return this.getTier(this.level);
   }

   static {
      unitLabels = new String[][]{{"", ""}, {"", ""}, {"", "\u4e2a\u6708\u8fde\u7eed"}, {"", ""}, {"", "\u4eba"}, {"Lv", ""}, {"", "\u4eba"}, {"", "\u6b21"}, {"", "\u4e2a"}, {"", "\u6b21"}, {"", ""}, {"", "\u4f4d"}, {"", "pt"}, {"", "\u6b21"}, {"", ""}, {"", "%"}};
      tiers = new int[]{1, 2, 3, 4};
      offsets = new int[]{-2, -1, 0, 0};
      costs = new int[]{1, 10, 1, 20, 5, 10, 1, 5, 10, 50, 0, 1};
   }
}
