/*
 * Models one staff record in two roles: a template row parsed from a tab-separated data line, and
 * a live hire or visitor built from such a template. A template is loaded by the String
 * constructor, copied into a fresh object by copyFrom and brought to starting values by reset;
 * createRandom chains these calls and then rolls name, grade, starting cell, portrait, level and
 * growth. Live stats are rebuilt by updateStats through computeStats, which combines base values,
 * growth, a modifier from totalValue, facility rank, held traits and bonus. readFrom and writeTo
 * share one binary layout whose middle and tail depend on kind, and refreshFacility must follow
 * readFrom to turn the saved ids back into objects. Static tables, the registry and state2
 * singletons, and several scratch lists are shared by all instances.
 */
package app.model;

import app.core.GameScreen;
import app.map.BattleScreen;
import app.map.GameMap;
import app.map.MapTile;
import app.map.TownTile;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;

/**
 * The superclass supplies entryId, flags, state, elapsed and activated, which this class reads and
 * writes but does not declare.
 */
public final class Staff extends RecordBase {
   public static Staff selected;
   public static Staff focused;
   /**
    * Static, but filled in by each constructor from GameScreen.getInstance(); static helpers such
    * as filterSkills and pickTrait read it, so at least one Staff must have been constructed
    * before they are called.
    */
   public static GameScreen registry;
   /**
    * Also static and set by each constructor; findTemplate, recordService and createRandom read it
    * through the class.
    */
   public static BattleScreen state2;
   public static final String[] skillNames = new String[]{"\u4f53\u529b", "\u901f\u5ea6", "\u7075\u6d3b", "\u63a5\u5ba2", "\u6599\u7406"};
   public static final String[] dutyNames = new String[]{"\u63fd\u5ba2", "\u8865\u5145", "\u63a5\u5ba2", "\u6536\u94f6", "\u6599\u7406"};
   public static final String[] policyNames = new String[]{"\u8c28\u614e", "\u901a\u5e38", "\u4f18\u5148"};
   public static final int[] intervals;
   public static final String[] actionNames;
   public static final String[] rankNames;
   public static final int[] salaryLevels;
   /**
    * Output range for roundToTen: a modifier of 0..200 is mapped into 100..200 before being used
    * as a percentage in computeStats.
    */
   public static final int[] tierBounds;
   public static final int[] defaultLimits;
   public static final String[] customerTypeNames;
   public static int idCounter;
   /**
    * Endpoints of the eased curves in costFor and wageFor, set in the static block.
    */
   public static int costMin;
   public static int costMax;
   public static int wageMin;
   public static int wageMax;
   public static final String[] locationNames;
   public static final String[] surnames;
   public static final String[][] givenNames;
   private static final int[][] statWeights;
   /**
    * Scratch weights, one per experience level 1..5, refilled by every randomized createRandom
    * call before pickWeightedIndex reads them.
    */
   private static int[] rolledStats;
   private static final int[][] skillTable;
   /**
    * The list filterSkills hands back; it is cleared and refilled on each call, so a caller must
    * finish reading it before calling filterSkills or allSkills again.
    */
   private static ObjectList matchingSkills;
   /**
    * Damage per tier for takeDamage; six entries because findTier returns 0..5 against the five
    * levelThresholds.
    */
   public static final int[] decayAmounts;
   private static final int[] levelThresholds;
   public static int[] rollCounts;
   private static final int[][] ratingRanges;
   /**
    * Scratch list for pickTrait holding items within one rank below the computed grade; cleared at
    * the start of each call.
    */
   private static ObjectList fitCandidates;
   /**
    * Scratch list for pickTrait holding every item at or below the grade, used when fitCandidates
    * ends up empty.
    */
   private static ObjectList pickCandidates;
   /**
    * Shared return array of getFaceFrame; slot 0 is never written here, so it keeps its initial 0.
    */
   private static final int[] faceFrame = new int[3];
   /**
    * Id unique among BattleScreen.buildings, assigned by createRandom; reset sets it back to 0.
    */
   public int serial;
   public int level;
   public int experience;
   /**
    * A long, so it is saved with writeLong while most other counters use int or short.
    */
   public long totalScore;
   /**
    * Resolved from facilityId by refreshFacility; when null, computeStats uses the fixed 80
    * percent factor instead of a rank-based one.
    */
   public GameMap facility;
   /**
    * Held gear resolved from gearId by refreshFacility; totalValue, computeIncome and gearBonus
    * read its values.
    */
   public MapTile tile;
   /**
    * Derived values rebuilt in place by computeStats; index 0 also serves as the ceiling for
    * currentHp.
    */
   public int[] stats;
   /**
    * Per-stat additions on top of baseStats; reset zeroes them and createRandom rolls them from
    * computeGain plus a jitter of -3..+3.
    */
   public int[] growth;
   public int[] bonus;
   public int fatigue;
   public int[] attributes;
   /**
    * One row of three counters per action: recordAction increments all three, decays only column 0
    * of the other rows, and uses column 1 for its every-tenth-use check, while findTier and
    * scoreFor read columns 0 and 1.
    */
   public int[][] actionCounts;
   /**
    * Five trait slots: a value of 0 or more indexes registry.badges; reset fills the negative
    * markers -1, -2 and -3 by position relative to initialTraitCount.
    */
   public int[] traitIds;
   public int currentHp;
   public int rank;
   public int morale;
   public int wealth;
   /**
    * Seven counters bumped through bumpCounter; reset sets index 4 to -1 and index 6 to 0.
    */
   public int[] counters;
   /**
    * Three-slot movement state; setMoveState writes slot 0 and clears slot 1, leaving slot 2
    * alone.
    */
   public int[] moveState;
   /**
    * Slot 0 holds the current action and slot 1 a value that setLastAction zeroes whenever the
    * action changes.
    */
   public int[] lastAction;
   public int positionIndex;
   public int targetIndex;
   public int boostTime;
   /**
    * Single-entry counter raised by recordService; it is saved only for records whose kind is not
    * 1.
    */
   public int[] serviceCount;
   public int tally;
   public int typeMode;
   public int subMode;
   public int viewX;
   public int viewY;
   /**
    * Id of the held gear as read from a save, -1 for none; refreshFacility looks it up among the
    * facility's characters to set tile.
    */
   private int gearId = -1;
   /**
    * Facility id as read from a save, -1 for none; refreshFacility matches it against
    * registry.activeScenes.
    */
   public int facilityId = -1;
   public String surname;
   public String givenName;
   public int portrait;
   public int outfit;
   public int gender;
   public int tier;
   public int kind;
   public int role;
   public int category;
   /**
    * Per-index minimums compared by meetsRequirements against a unit's resistances, an occupant's
    * demand or a tile's popularity.
    */
   public int[] requirements;
   public int minScore;
   public int[] skillBonus;
   public int[] skillCaps;
   public int weight;
   private int baseSkill;
   public int endurance;
   public int[] multipliers;
   public int costA;
   public int costB;
   public int costC;
   /**
    * Pairs built from two parallel data fields, one value from each per row.
    */
   public int[][] preferences;
   public int experienceLevel;
   public int basePosition;
   public int[] baseStats;
   /**
    * Two salary endpoints: getSalary runs from [0] at level 1 to [1] at level 99, then from [1] to
    * twice [1] at level 999.
    */
   public int[] upkeepRanges;
   public int[] bonusStats;
   public int baseHealth;
   public int[] maxStats;
   public int[] initialTraits;
   /**
    * Number of trait slots that start open; reset marks slots below it with -1 and the slot at
    * this index with -2.
    */
   public int initialTraitCount;
   public int[][] skillTableA;
   public int[][] skillTableB;
   /** The item held through a session; BattleScreen uses it up when the session ends. */
   public ShopItem heldItem;

   public Staff() {
      // Both constructors set the shared singletons before anything else, because reset and
      // updateStats reach registry through traitIds and totalValue.
      this.registry = GameScreen.getInstance();
      this.state2 = BattleScreen.getInstance();
   }

   public Staff(String line) {
      this.registry = GameScreen.getInstance();
      this.state2 = BattleScreen.getInstance();
      // A data line must have 35 tab-separated fields, indexes 0 to 34; list fields use & between
      // numbers and matrices are handed to ShopMeta.parseMatrix.
      String[] tokens = StringUtil.split(line, "\t", true, false);
      int entryId = Integer.parseInt(tokens[0]);
      String surname = tokens[1];
      String givenName = tokens[2];
      int portrait = Integer.parseInt(tokens[3]);
      int outfit = Integer.parseInt(tokens[4]);
      int gender = Integer.parseInt(tokens[5]);
      int tier = Integer.parseInt(tokens[6]);
      int kind = Integer.parseInt(tokens[7]);
      int role = Integer.parseInt(tokens[8]);
      int category = Integer.parseInt(tokens[9]);
      int[] requirements = StringUtil.splitInts(tokens[10], "&");
      int minScore = Integer.parseInt(tokens[11]);
      int[] skillBonus = StringUtil.splitInts(tokens[12], "&");
      int[] skillCaps = StringUtil.splitInts(tokens[13], "&");
      int weight = Integer.parseInt(tokens[14]);
      int baseSkill = Integer.parseInt(tokens[15]);
      int endurance = Integer.parseInt(tokens[16]);
      int[] multipliers = StringUtil.splitInts(tokens[17], "&");
      int costA = Integer.parseInt(tokens[18]);
      int costB = Integer.parseInt(tokens[19]);
      int costC = Integer.parseInt(tokens[20]);
      int[] raw1 = StringUtil.splitInts(tokens[21], "&");
      int[] raw2 = StringUtil.splitInts(tokens[22], "&");
      // Rows follow raw1's length, so raw2 must have at least as many numbers as raw1.
      int[][] preferences = new int[raw1.length][2];

      for(int k = 0; k < preferences.length; k++) {
         preferences[k][0] = raw1[k];
         preferences[k][1] = raw2[k];
      }

      int experienceLevel = Integer.parseInt(tokens[23]);
      int basePosition = Integer.parseInt(tokens[24]);
      int[] baseStats = StringUtil.splitInts(tokens[25], "&");
      int[] upkeepRanges = StringUtil.splitInts(tokens[26], "&");
      int[] bonusStats = StringUtil.splitInts(tokens[27], "&");
      int baseHealth = Integer.parseInt(tokens[28]);
      int[] maxStats = StringUtil.splitInts(tokens[29], "&");
      int[] initialTraits;
      // An empty trait field gives a zero-length array, so reset leaves all five slots as markers.
      if (tokens[30].length() == 0) {
         initialTraits = new int[0];
      } else {
         initialTraits = StringUtil.splitInts(tokens[30], "&");
      }

      int initialTraitCount = Integer.parseInt(tokens[31]);
      int[][] skillTableA = ShopMeta.parseMatrix(tokens[32]);
      int[][] skillTableB = ShopMeta.parseMatrix(tokens[33]);
      this.entryId = entryId;
      this.surname = surname;
      this.givenName = givenName;
      this.portrait = portrait;
      this.outfit = outfit;
      this.gender = gender;
      this.tier = tier;
      this.kind = kind;
      this.role = role;
      this.category = category;
      this.requirements = requirements;
      this.minScore = minScore;
      this.skillBonus = skillBonus;
      this.skillCaps = skillCaps;
      this.weight = weight;
      this.baseSkill = baseSkill;
      this.endurance = endurance;
      this.multipliers = multipliers;
      this.costA = costA;
      this.costB = costB;
      this.costC = costC;
      this.preferences = preferences;
      this.experienceLevel = experienceLevel;
      this.basePosition = basePosition;
      this.baseStats = baseStats;
      this.upkeepRanges = upkeepRanges;
      this.bonusStats = bonusStats;
      this.baseHealth = baseHealth;
      this.maxStats = maxStats;
      this.initialTraits = initialTraits;
      this.initialTraitCount = initialTraitCount;
      this.skillTableA = skillTableA;
      this.skillTableB = skillTableB;
      // flags is parsed last but assigned before reset, which runs only after every template array
      // above is in place because it sizes the live arrays from them.
      int flags = Integer.parseInt(tokens[34]);
      this.flags = flags;
      this.reset();
   }

   /**
    * Builds a new record from a template: with randomize false the result keeps the template's
    * name, portrait and level 1 and only gets a fresh serial; with randomize true the identity,
    * grade and growth are rolled. freeService forces the rolled level to 1.
    */
   public static Staff createRandom(Staff template, boolean randomize, boolean freeService) {
      Staff staff = new Staff();
      // copyFrom must precede reset, since reset sizes stats, bonus and attributes from the
      // template arrays just copied.
      staff.copyFrom(template);
      staff.reset();
      ObjectList existing = BattleScreen.getInstance().buildings;
      int maxSerial = 0;

      // Serials come from the largest one already in use among the hired staff, so a new hire gets
      // max + 1, or 1 when the list is empty.
      for(int i = 0; i < existing.size; ++i) {
         Staff other = (Staff)existing.items[i];
         if (maxSerial < other.serial) {
            maxSerial = other.serial;
         }
      }

      int next;
      // The scan restarts from the first entry after each hit, so with taken serials 0, 1 and 3 it
      // tries 0, then 1, then settles on 2.
      if (maxSerial + 1 >= 2147483646) {
         // Serial range exhausted: reuse the lowest serial not yet taken
         next = 0;
         boolean unique = false;

         while(!unique) {
            unique = true;

            for(int i = 0; i < existing.size; ++i) {
               if (((Staff)existing.items[i]).serial == next) {
                  unique = false;
                  ++next;
                  break;
               }
            }
         }
      } else {
         next = maxSerial + 1;
      }

      staff.serial = next;
      if (randomize) {
         staff.gender = GameScreen.randomInt(2);
         int surnameIndex = GameScreen.randomInt(surnames.length);
         staff.surname = new String(surnames[surnameIndex]);
         int givenIndex = GameScreen.randomInt(givenNames[staff.gender].length);
         staff.givenName = new String(givenNames[staff.gender][givenIndex]);
         staff.kind = 1;
         staff.experienceLevel = 1;
         // One total value drives both the experience roll and the level spread below, so the odds
         // shift with its value between 0 and 2500.
         int statValue = TownTile.sumStatValue(1);

         for(int i = 0; i < rolledStats.length; ++i) {
            // Each weight is interpolated between statWeights[0][i] and statWeights[1][i] as
            // statValue goes from 0 to 2500.
            rolledStats[i] = (int)GameScreen.interpolate(statValue, 0L, 2500L, (long)statWeights[0][i], (long)statWeights[1][i], true);
         }

         // The picked index is 0-based, so adding 1 gives an experienceLevel of 1 to 5.
         staff.experienceLevel = GameScreen.pickWeightedIndex(rolledStats) + 1;
         ObjectList options = new ObjectList();
         ObjectList fallback = new ObjectList();

         for(int index = 0; index < staff.registry.cells.length; ++index) {
            Facility position = staff.registry.cells[index];
            // Grade halves the experience level, rounding up: levels 1 and 2 give grade 1, 3 and 4
            // give 2, and 5 gives 3.
            int grade = (staff.experienceLevel + 1) / 2;
            int chance = 0;
            int diff = grade - position.duration;
            // A cell whose duration equals the grade gets weight 70, one step away in either
            // direction gets 15; for grade 2 and durations 1, 2, 3, 4 the weights are 15, 70, 15
            // and none.
            switch(diff) {
            case -1:
               chance = 15;
               break;
            case 0:
               chance = 70;
               break;
            case 1:
               chance = 15;
            }

            if (chance > 0) {
               options.add(new int[]{index, chance});
            } else if (diff >= 0) {
               fallback.add(new int[]{index, 1});
            }
         }

         ObjectList pool;
         if (options.size > 0) {
            pool = options;
         } else {
            pool = fallback;
         }

         int total = 0;

         // At least one cell must fall into the chosen pool, since both the roll and the pick
         // below index into it.
         for(int index = 0; index < pool.size; ++index) {
            total += ((int[])pool.items[index])[1];
         }

         // Weighted pick of the starting position
         int roll = GameScreen.randomInt(total);
         int chosen = 0;

         // The roll is walked down through the weights: with weights 15, 70, 15 and roll 20, the
         // first entry fails (20 not below 15), roll becomes 5, and the second entry is chosen.
         for(int index = 0; index < pool.size; ++index) {
            int[] entry = (int[])pool.items[index];
            if (roll < entry[1]) {
               chosen = index;
               break;
            }

            roll -= entry[1];
         }

         staff.basePosition = ((int[])pool.items[chosen])[0];
         // positionIndex follows the rolled basePosition because reset had set it from the
         // template's value.
         staff.positionIndex = staff.basePosition;
         Staff character = state2.findFlaggedChar();
         if (character != null) {
            // Try to avoid the portrait of the flagged character
            for(int attempt = 1; attempt < 100; ++attempt) {
               // The gender is passed as filterType because column 1 of skillTable holds 0 or 1,
               // matching the gender roll above.
               ObjectList filtered = filterSkills(staff.gender, true);
               int pick = GameScreen.randomInt(filtered.size);
               int[] entry = (int[])filtered.items[pick];
               if (entry[0] != character.portrait) {
                  staff.portrait = entry[0];
                  break;
               }
            }
         } else {
            ObjectList filtered = filterSkills(staff.gender, true);
            int pick = GameScreen.randomInt(filtered.size);
            staff.portrait = ((int[])filtered.items[pick])[0];
         }

         if (freeService) {
            staff.level = 1;
         } else {
            // The spread widens with the same total value, and the base rises by two per
            // experience level; for experienceLevel 3 and a spread of 8, a roll of 0 gives max(0 -
            // 3 + 6, 1) = 3.
            int spread = (int)GameScreen.interpolate(statValue, 0L, 2500L, 8L, 50L, true);
            int base = staff.experienceLevel * 2;
            staff.level = GameScreen.maxOf(GameScreen.randomInt(spread + 1) - 3 + base, 1);
         }

         for(int i = 0; i < staff.growth.length; ++i) {
            // Gain from level 1 to the rolled level at the starting cell, then jittered by
            // randomInt(7) - 3 and floored at 1, so every stat gains something.
            staff.growth[i] = staff.computeGain(i, staff.level, 1, staff.registry.cells[staff.positionIndex]);
            staff.growth[i] = GameScreen.maxOf(staff.growth[i] + GameScreen.randomInt(7) - 3, 1);
         }

         // Stats must be rebuilt after growth changes, because reset computed them with zero
         // growth.
         staff.updateStats();
      }

      // Set for both branches so a new record starts at full health.
      staff.currentHp = staff.stats[0];
      return staff;
   }

   /**
    * filterType -1 keeps every row, otherwise only rows whose column 1 equals it. When
    * includeHidden is true, rows whose column 2 exceeds registry.backupData.values[18] are
    * dropped; when false that threshold is ignored. The rows are added by reference.
    */
   public static ObjectList filterSkills(int filterType, boolean includeHidden) {
      if (matchingSkills.size > 0) {
         matchingSkills.clear();
      }

      for(int i = 0; i < skillTable.length; ++i) {
         if (filterType == -1 || filterType == skillTable[i][1]) {
            if (!includeHidden || registry.backupData.values[18] >= skillTable[i][2]) {
               matchingSkills.add(skillTable[i]);
            }
         }
      }

      return matchingSkills;
   }

   /**
    * Levels of 0 or less cost nothing; level 1 maps to progress 0 and level 99 to progress 98
    * along an eased curve from costMin to costMax with a curve amount of -80.
    */
   public static int costFor(int level) {
      if (level <= 0) {
         return 0;
      } else {
         int progress = level - 1;
         int total = 98;
         int amount = -80;
         return GameScreen.easeInterpolate(costMin, costMax, total, progress, amount);
      }
   }

   /**
    * Picks a badge for the given staff from a grade derived from the average scaled stat: the
    * stats average 0..1000 and map to grade 0..10. Badges whose rank is the grade or one below are
    * preferred; for grade 4, ranks 3 and 4 are drawn from, and only if none exists do ranks 0 to 4
    * all qualify. At least one badge must have a rank at or below the grade.
    */
   public static ShopItem pickTrait(Staff staff) {
      int sum = 0;

      for(int i = 0; i < staff.stats.length; ++i) {
         sum += staff.getScaledStat(i);
      }

      int grade = GameScreen.interpolate(sum / staff.stats.length, 0, 1000, 0, 10, true);
      if (fitCandidates.size > 0) {
         fitCandidates.clear();
      }

      if (pickCandidates.size > 0) {
         pickCandidates.clear();
      }

      for(int i = 0; i < registry.badges.length; ++i) {
         ShopItem item = registry.badges[i];
         if (item.rank <= grade) {
            // Items close to the staff's grade are preferred
            if (item.rank >= grade - 1) {
               fitCandidates.add(item);
            }

            pickCandidates.add(item);
         }
      }

      ShopItem result;
      if (fitCandidates.size > 0) {
         int pick = GameScreen.randomInt(fitCandidates.size);
         result = (ShopItem)fitCandidates.items[pick];
      } else {
         int pick = GameScreen.randomInt(pickCandidates.size);
         result = (ShopItem)pickCandidates.items[pick];
      }

      return result;
   }

   public static int wageFor(int level) {
      // Same eased scheme as costFor, from wageMin to wageMax with a curve amount of -60; level 0
      // or below gives 0.
      return level <= 0 ? 0 : GameScreen.easeInterpolate(wageMin, wageMax, 98, level - 1, -60);
   }

   /**
    * Packs a hired person's look the way outfit is packed: category 12 with part 3 gives 1203.
    */
   public static int lookupSubId(int category, int part) {
      return category * 100 + part;
   }

   public static int adjustLevel(int type, int level) {
      // Only type 1 below level 10 is shifted, for example level 5 becomes 105; computeGain treats
      // a level above 99 by taking it modulo 100 and halving the gain.
      return level < 10 && type == 1 ? level + 100 : level;
   }

   /**
    * The interpolated percentage is cut down to a multiple of ten, so an intermediate 157 becomes
    * 150 and small modifier changes do not move stats.
    */
   public static int roundToTen(int modifier) {
      int value = GameScreen.interpolate(modifier, 0, 200, tierBounds[0], tierBounds[1], true);
      return value - value % 10;
   }

   public static ObjectList allSkills() {
      return filterSkills(-1, true);
   }

   /**
    * Counts hired records in BattleScreen.buildings with the given role, 0 when none match.
    */
   public static int countByRole(int role) {
      BattleScreen battle = BattleScreen.getInstance();
      int count = 0;

      for(int i = 0; i < battle.buildings.size; ++i) {
         if (((Staff)battle.buildings.items[i]).role == role) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Returns the first entry of screen.actors that fits the given role type and a category derived
    * from game progress, or null when none fits. Type 0 takes state2.stats[17] / 20 capped at 6,
    * so 85 gives 4 and 150 gives 6; type 1 uses BattleScreen.rankFor on the summed stat value;
    * other types want category 0.
    */
   public static Staff findTemplate(int type) {
      GameScreen screen = GameScreen.getInstance();
      int wantedCategory;
      if (type == 0) {
         wantedCategory = GameScreen.minInt(state2.stats[17] / 20, 6);
      } else if (type == 1) {
         int value = TownTile.sumStatValue(1);
         wantedCategory = BattleScreen.rankFor(value);
      } else {
         wantedCategory = 0;
      }

      for(int i = 0; i < screen.actors.length; ++i) {
         Staff template = screen.actors[i];
         // Kind 1 entries skip the flag 64 check; type 0 also demands flag 16 and type 1 flag 8.
         if ((template.kind == 1 || !BitUtil.has(template.flags, 64))
               && (type != 0 || BitUtil.has(template.flags, 16))
               && (type != 1 || BitUtil.has(template.flags, 8))
               && template.role == type && template.category == wantedCategory) {
            return template;
         }
      }

      return null;
   }

   /**
    * True as soon as one kind 0 template is in state 1 with its activated mark set.
    */
   public static boolean hasActivatedVisitor() {
      GameScreen screen = GameScreen.getInstance();

      for(int i = 0; i < screen.actors.length; ++i) {
         Staff template = screen.actors[i];
         if (template.kind == 0 && template.state == 1 && template.activated) {
            return true;
         }
      }

      return false;
   }

   /**
    * Scans hired records rather than templates, true on the first kind 1 record with activated
    * set.
    */
   public static boolean hasActivatedStaff() {
      BattleScreen battle = BattleScreen.getInstance();

      for(int i = 0; i < battle.buildings.size; ++i) {
         Staff staff = (Staff)battle.buildings.items[i];
         if (staff.kind == 1 && staff.activated) {
            return true;
         }
      }

      return false;
   }

   /**
    * The gain for reaching the given level from the level before it, measured at the current cell,
    * so summing it over levels 2..n gives the gain from 1 to n.
    */
   public final int trainingGain(int stat, int gain) {
      int total = gain - 1;
      int delta = this.computeGain(stat, gain, total, this.registry.cells[this.positionIndex]);
      return delta;
   }

   /**
    * Gain between two levels for one stat: the cell's cost for that stat is scaled by
    * experienceLevel (factor 0.5 at level 1 up to 2.0 at level 5), each level is mapped from 1..99
    * onto 0..coeff, and the two results are subtracted. Levels above 99 are reduced modulo 100 and
    * the difference halved.
    */
   public final int computeGain(int stat, int level1, int level2, Facility scene) {
      int coeff = scene.costs[stat];
      coeff = (int)(GameScreen.interpolate(this.experienceLevel, 1.0F, 5.0F, 0.5F, 2.0F, true) * coeff);
      int gain;
      if (level1 > 99) {
         gain = GameScreen.interpolate(level1 % 100, 1, 99, 0, coeff, true);
         gain -= GameScreen.interpolate(level2 % 100, 1, 99, 0, coeff, true);
         gain /= 2;
      } else {
         gain = GameScreen.interpolate(level1, 1, 99, 0, coeff, true);
         gain -= GameScreen.interpolate(level2, 1, 99, 0, coeff, true);
      }

      return gain;
   }

   /**
    * Level sets a tier, 0..700 over levels 0..30 and 700..1000 over 30..99; the tier then narrows
    * the output band from 10..30 toward 3..10, and the gear's score 0..1000 is mapped into that
    * band, so higher levels rate the same gear lower.
    */
   public final int evaluateGear(MapTile gear) {
      int tier = 0;
      if (this.level < 30) {
         tier = GameScreen.interpolate(this.level, 0, 30, 0, 700, true);
      } else {
         tier = GameScreen.interpolate(this.level, 30, 99, 700, 1000, true);
      }

      int min = GameScreen.interpolate(tier, 0, 1000, ratingRanges[0][0], ratingRanges[1][0], true);
      int max = GameScreen.interpolate(tier, 0, 1000, ratingRanges[0][1], ratingRanges[1][1], true);
      int score = gear.getScore(1);
      score = GameScreen.interpolate(score, 0, 1000, min, max, true);
      return score;
   }

   /**
    * Returns the record to its template's starting values; the template arrays baseStats,
    * bonusStats, maxStats and initialTraits must already be set. Order matters: moveState must
    * exist before setMoveState, and updateStats runs last because it reads traitIds, growth, bonus
    * and facility.
    */
   public final void reset() {
      this.serial = 0;
      this.level = 1;
      this.experience = 0;
      this.totalScore = 0L;
      // With facility null, the updateStats call at the end uses the fixed 80 percent factor.
      this.facility = null;
      this.tile = null;
      this.stats = new int[this.baseStats.length];

      int i;
      for(i = 0; i < this.stats.length; ++i) {
         this.stats[i] = this.baseStats[i];
      }

      this.growth = new int[this.baseStats.length];
      this.bonus = new int[this.bonusStats.length];

      for(i = 0; i < this.bonus.length; ++i) {
         this.bonus[i] = this.bonusStats[i];
      }

      this.fatigue = this.baseHealth;
      this.attributes = new int[this.maxStats.length];

      for(i = 0; i < this.attributes.length; ++i) {
         this.attributes[i] = this.maxStats[i];
      }

      this.actionCounts = new int[this.maxStats.length][3];
      this.traitIds = new int[5];

      // With initialTraitCount 2 the slots become -1, -1, -2, -3, -3 before the initial trait ids
      // overwrite from slot 0.
      for(i = 0; i < 5; ++i) {
         if (i < this.initialTraitCount) {
            this.traitIds[i] = -1;
         } else if (i == this.initialTraitCount) {
            this.traitIds[i] = -2;
         } else {
            this.traitIds[i] = -3;
         }
      }

      // Initial traits overwrite from slot 0, so more than five would run past the slot array.
      for(i = 0; i < this.initialTraits.length; ++i) {
         this.traitIds[i] = this.initialTraits[i];
      }

      // currentHp starts at the base value of stat 0; updateStats then caps it at the rebuilt
      // maximum.
      this.currentHp = this.stats[0];
      this.morale = 0;
      this.wealth = 0;
      this.counters = new int[7];
      this.moveState = new int[3];
      this.lastAction = new int[2];
      this.positionIndex = 0;
      this.targetIndex = -1;
      this.boostTime = 0;
      this.serviceCount = new int[1];
      this.tally = 0;
      this.typeMode = 0;
      this.subMode = 0;
      this.setMoveState(0);
      this.counters[4] = -1;
      this.counters[6] = 0;
      // positionIndex is set to 0 above and then to basePosition, so the final value is the
      // template's base cell.
      this.positionIndex = this.basePosition;
      this.updateStats();
   }

   /**
    * activated is raised only on a change into state 2 or state 1, never cleared here; calling
    * setState(2) twice marks it once.
    */
   public final void setState(int state) {
      if (this.state != 2 && state == 2) {
         this.activated = true;
      } else if (this.state != 1 && state == 1) {
         this.activated = true;
      }

      this.state = state;
   }

   /**
    * Copies the template part only: strings are shared, every array and matrix row is newly
    * allocated so later edits do not reach the source. Serial, level and live state are left as
    * they were, so reset must follow.
    */
   public final void copyFrom(Staff source) {
      this.entryId = source.entryId;
      this.surname = source.surname;
      this.givenName = source.givenName;
      this.portrait = source.portrait;
      this.outfit = source.outfit;
      this.gender = source.gender;
      this.tier = source.tier;
      this.kind = source.kind;
      this.role = source.role;
      this.category = source.category;
      this.requirements = new int[source.requirements.length];

      int i;
      for(i = 0; i < this.requirements.length; ++i) {
         this.requirements[i] = source.requirements[i];
      }

      this.minScore = source.minScore;
      this.skillBonus = new int[source.skillBonus.length];

      for(i = 0; i < this.skillBonus.length; ++i) {
         this.skillBonus[i] = source.skillBonus[i];
      }

      this.skillCaps = new int[source.skillCaps.length];

      for(i = 0; i < this.skillCaps.length; ++i) {
         this.skillCaps[i] = source.skillCaps[i];
      }

      this.weight = source.weight;
      this.baseSkill = source.baseSkill;
      this.endurance = source.endurance;
      this.multipliers = new int[source.multipliers.length];

      for(i = 0; i < this.multipliers.length; ++i) {
         this.multipliers[i] = source.multipliers[i];
      }

      this.costA = source.costA;
      this.costB = source.costB;
      this.costC = source.costC;
      this.preferences = new int[source.preferences.length][2];

      for(i = 0; i < this.preferences.length; ++i) {
         this.preferences[i][0] = source.preferences[i][0];
         this.preferences[i][1] = source.preferences[i][1];
      }

      this.experienceLevel = source.experienceLevel;
      this.basePosition = source.basePosition;
      this.baseStats = new int[source.baseStats.length];

      for(i = 0; i < this.baseStats.length; ++i) {
         this.baseStats[i] = source.baseStats[i];
      }

      this.upkeepRanges = new int[source.upkeepRanges.length];

      for(i = 0; i < this.upkeepRanges.length; ++i) {
         this.upkeepRanges[i] = source.upkeepRanges[i];
      }

      this.bonusStats = new int[source.bonusStats.length];

      for(i = 0; i < this.bonusStats.length; ++i) {
         this.bonusStats[i] = source.bonusStats[i];
      }

      this.baseHealth = source.baseHealth;
      this.maxStats = new int[source.maxStats.length];

      for(i = 0; i < this.maxStats.length; ++i) {
         this.maxStats[i] = source.maxStats[i];
      }

      this.initialTraits = new int[source.initialTraits.length];

      for(i = 0; i < this.initialTraits.length; ++i) {
         this.initialTraits[i] = source.initialTraits[i];
      }

      this.initialTraitCount = source.initialTraitCount;
      this.skillTableA = new int[source.skillTableA.length][];

      for(i = 0; i < source.skillTableA.length; ++i) {
         this.skillTableA[i] = new int[source.skillTableA[i].length];

         for(int j = 0; j < source.skillTableA[i].length; ++j) {
            this.skillTableA[i][j] = source.skillTableA[i][j];
         }
      }

      this.skillTableB = new int[source.skillTableB.length][];

      for(i = 0; i < source.skillTableB.length; ++i) {
         this.skillTableB[i] = new int[source.skillTableB[i].length];

         for(int j = 0; j < source.skillTableB[i].length; ++j) {
            this.skillTableB[i][j] = source.skillTableB[i][j];
         }
      }

      this.flags = source.flags;
   }

   /**
    * Counts one service on this record, on the scene's current stage when there is one, and in
    * state2.history. The stage counter at stats[7] and history[0] each feed a running maximum, in
    * cityPlan[7] and history[3] respectively.
    */
   public final void recordService(GameMap scene) {
      ++this.serviceCount[0];
      if (scene.currentStage != null) {
         ++scene.currentStage.stats[7];
         scene.currentStage.stats[10] = 6;
         state2.stats[31] = 6;
         if (scene.currentStage.stats[7] > state2.cityPlan[7]) {
            state2.cityPlan[7] = scene.currentStage.stats[7];
         }
      }

      ++state2.history[0];
      if (state2.history[0] > state2.history[3]) {
         state2.history[3] = state2.history[0];
      }

   }

   /**
    * Reads the layout written by writeTo in the same order and widths: a header of flags, state,
    * elapsed, activated and kind, then the template block only for kind 1, then shared counters
    * and the facility id, then either personal state for kind 1 or service fields. Stats, growth,
    * bonus, attributes, traitIds, counters, moveState, lastAction and serviceCount are filled in
    * place, so they must already have the lengths used when writing. refreshFacility must run
    * afterwards to resolve facilityId and gearId.
    */
   public final void readFrom(InputStream stream) throws IOException {
      int item;
      this.flags = StreamUtil.readInt(stream);
      this.state = StreamUtil.readShort(stream);
      this.elapsed = StreamUtil.readInt(stream);
      this.activated = StreamUtil.readBoolean(stream);
      this.kind = StreamUtil.readShort(stream);
      int length;
      if (this.kind == 1) {
         this.surname = StreamUtil.readString(stream);
         this.givenName = StreamUtil.readString(stream);
         this.portrait = StreamUtil.readShort(stream);
         this.outfit = StreamUtil.readShort(stream);
         this.gender = StreamUtil.readShort(stream);
         this.tier = StreamUtil.readShort(stream);
         this.role = StreamUtil.readShort(stream);
         this.category = StreamUtil.readShort(stream);
         // Array lengths are stored as shorts ahead of their elements; skillCaps elements and
         // matrix cells are ints while most other elements are shorts.
         this.requirements = new int[StreamUtil.readShort(stream)];

         for(length = 0; length < this.requirements.length; ++length) {
            this.requirements[length] = StreamUtil.readShort(stream);
         }

         this.minScore = StreamUtil.readInt(stream);
         this.skillBonus = new int[StreamUtil.readShort(stream)];

         for(length = 0; length < this.skillBonus.length; ++length) {
            this.skillBonus[length] = StreamUtil.readShort(stream);
         }

         this.skillCaps = new int[StreamUtil.readShort(stream)];

         for(length = 0; length < this.skillCaps.length; ++length) {
            this.skillCaps[length] = StreamUtil.readInt(stream);
         }

         this.weight = StreamUtil.readInt(stream);
         this.baseSkill = StreamUtil.readInt(stream);
         this.endurance = StreamUtil.readInt(stream);
         this.multipliers = new int[StreamUtil.readShort(stream)];

         for(length = 0; length < this.multipliers.length; ++length) {
            this.multipliers[length] = StreamUtil.readShort(stream);
         }

         this.costA = StreamUtil.readShort(stream);
         this.costB = StreamUtil.readShort(stream);
         this.costC = StreamUtil.readShort(stream);
         length = StreamUtil.readShort(stream);
         this.preferences = new int[length][2];

         for(item = 0; item < this.preferences.length; ++item) {
            this.preferences[item][0] = StreamUtil.readShort(stream);
            this.preferences[item][1] = StreamUtil.readShort(stream);
         }

         this.experienceLevel = StreamUtil.readShort(stream);
         this.basePosition = StreamUtil.readShort(stream);
         this.baseStats = new int[StreamUtil.readShort(stream)];

         for(length = 0; length < this.baseStats.length; ++length) {
            this.baseStats[length] = StreamUtil.readShort(stream);
         }

         this.upkeepRanges = new int[StreamUtil.readShort(stream)];

         for(length = 0; length < this.upkeepRanges.length; ++length) {
            this.upkeepRanges[length] = StreamUtil.readShort(stream);
         }

         this.bonusStats = new int[StreamUtil.readShort(stream)];

         for(length = 0; length < this.bonusStats.length; ++length) {
            this.bonusStats[length] = StreamUtil.readShort(stream);
         }

         this.baseHealth = StreamUtil.readShort(stream);
         this.maxStats = new int[StreamUtil.readShort(stream)];

         for(length = 0; length < this.maxStats.length; ++length) {
            this.maxStats[length] = StreamUtil.readShort(stream);
         }

         this.initialTraits = new int[StreamUtil.readShort(stream)];

         for(length = 0; length < this.initialTraits.length; ++length) {
            this.initialTraits[length] = StreamUtil.readShort(stream);
         }

         this.initialTraitCount = StreamUtil.readShort(stream);
         this.skillTableA = new int[StreamUtil.readShort(stream)][];

         for(length = 0; length < this.skillTableA.length; ++length) {
            int rowLength = StreamUtil.readShort(stream);
            this.skillTableA[length] = new int[rowLength];

            for(item = 0; item < this.skillTableA[length].length; ++item) {
               this.skillTableA[length][item] = StreamUtil.readInt(stream);
            }
         }

         this.skillTableB = new int[StreamUtil.readShort(stream)][];

         for(length = 0; length < this.skillTableB.length; ++length) {
            int rowLength = StreamUtil.readShort(stream);
            this.skillTableB[length] = new int[rowLength];

            for(item = 0; item < this.skillTableB[length].length; ++item) {
               this.skillTableB[length][item] = StreamUtil.readInt(stream);
            }
         }
      }

      this.serial = StreamUtil.readInt(stream);
      this.level = StreamUtil.readShort(stream);
      this.experience = StreamUtil.readInt(stream);
      this.totalScore = StreamUtil.readLong(stream);
      // writeTo stores the facility's id here, or -1; the object itself is looked up later by
      // refreshFacility.
      this.facilityId = StreamUtil.readShort(stream);
      if (this.kind == 1) {
         // The gear tile's id, or -1, kept until refreshFacility matches it against the facility's
         // characters.
         this.gearId = StreamUtil.readShort(stream);

         for(length = 0; length < this.stats.length; ++length) {
            this.stats[length] = StreamUtil.readInt(stream);
         }

         for(length = 0; length < this.growth.length; ++length) {
            this.growth[length] = StreamUtil.readInt(stream);
         }

         for(length = 0; length < this.bonus.length; ++length) {
            this.bonus[length] = StreamUtil.readInt(stream);
         }

         this.fatigue = StreamUtil.readInt(stream);

         for(length = 0; length < this.attributes.length; ++length) {
            this.attributes[length] = StreamUtil.readShort(stream);
         }

         for(length = 0; length < this.actionCounts.length; ++length) {
            // Rows are reallocated at three entries, but the row count comes from the array built
            // by reset.
            this.actionCounts[length] = new int[3];

            for(item = 0; item < this.actionCounts[length].length; ++item) {
               this.actionCounts[length][item] = StreamUtil.readInt(stream);
            }
         }

         for(length = 0; length < this.traitIds.length; ++length) {
            this.traitIds[length] = StreamUtil.readShort(stream);
         }

         this.currentHp = StreamUtil.readInt(stream);
         this.morale = StreamUtil.readInt(stream);
         this.wealth = StreamUtil.readShort(stream);

         for(length = 0; length < this.counters.length; ++length) {
            this.counters[length] = StreamUtil.readInt(stream);
         }

         for(length = 0; length < this.moveState.length; ++length) {
            this.moveState[length] = StreamUtil.readInt(stream);
         }

         for(length = 0; length < this.lastAction.length; ++length) {
            this.lastAction[length] = StreamUtil.readShort(stream);
         }

         this.positionIndex = StreamUtil.readShort(stream);
         this.targetIndex = StreamUtil.readShort(stream);
         this.boostTime = StreamUtil.readInt(stream);
      } else {
         for(length = 0; length < this.serviceCount.length; ++length) {
            this.serviceCount[length] = StreamUtil.readInt(stream);
         }

         this.tally = StreamUtil.readInt(stream);
         this.typeMode = StreamUtil.readShort(stream);
         this.subMode = StreamUtil.readShort(stream);
      }

   }

   /**
    * Writes the layout readFrom expects, field for field; a change to one method's order or widths
    * must be made in the other. Values written as shorts, such as level, wealth and the trait ids,
    * must fit the short range to read back unchanged.
    */
   public final void writeTo(OutputStream stream) throws IOException {
      StreamUtil.writeInt(stream, this.flags);
      StreamUtil.writeShort(stream, (short)this.state);
      StreamUtil.writeInt(stream, this.elapsed);
      StreamUtil.writeBoolean(stream, this.activated);
      StreamUtil.writeShort(stream, (short)this.kind);
      int length;
      int item;
      if (this.kind == 1) {
         StreamUtil.writeString(stream, this.surname);
         StreamUtil.writeString(stream, this.givenName);
         StreamUtil.writeShort(stream, (short)this.portrait);
         StreamUtil.writeShort(stream, (short)this.outfit);
         StreamUtil.writeShort(stream, (short)this.gender);
         StreamUtil.writeShort(stream, (short)this.tier);
         StreamUtil.writeShort(stream, (short)this.role);
         StreamUtil.writeShort(stream, (short)this.category);
         StreamUtil.writeShort(stream, (short)this.requirements.length);

         for(length = 0; length < this.requirements.length; ++length) {
            StreamUtil.writeShort(stream, (short)this.requirements[length]);
         }

         StreamUtil.writeInt(stream, this.minScore);
         StreamUtil.writeShort(stream, (short)this.skillBonus.length);

         for(length = 0; length < this.skillBonus.length; ++length) {
            StreamUtil.writeShort(stream, (short)this.skillBonus[length]);
         }

         StreamUtil.writeShort(stream, (short)this.skillCaps.length);

         for(length = 0; length < this.skillCaps.length; ++length) {
            StreamUtil.writeInt(stream, this.skillCaps[length]);
         }

         StreamUtil.writeInt(stream, this.weight);
         StreamUtil.writeInt(stream, this.baseSkill);
         StreamUtil.writeInt(stream, this.endurance);
         StreamUtil.writeShort(stream, (short)this.multipliers.length);

         for(length = 0; length < this.multipliers.length; ++length) {
            StreamUtil.writeShort(stream, (short)this.multipliers[length]);
         }

         StreamUtil.writeShort(stream, (short)this.costA);
         StreamUtil.writeShort(stream, (short)this.costB);
         StreamUtil.writeShort(stream, (short)this.costC);
         StreamUtil.writeShort(stream, (short)this.preferences.length);

         for(length = 0; length < this.preferences.length; ++length) {
            StreamUtil.writeShort(stream, (short)this.preferences[length][0]);
            StreamUtil.writeShort(stream, (short)this.preferences[length][1]);
         }

         StreamUtil.writeShort(stream, (short)this.experienceLevel);
         StreamUtil.writeShort(stream, (short)this.basePosition);
         StreamUtil.writeShort(stream, (short)this.baseStats.length);

         for(length = 0; length < this.baseStats.length; ++length) {
            StreamUtil.writeShort(stream, (short)this.baseStats[length]);
         }

         StreamUtil.writeShort(stream, (short)this.upkeepRanges.length);

         for(length = 0; length < this.upkeepRanges.length; ++length) {
            StreamUtil.writeShort(stream, (short)this.upkeepRanges[length]);
         }

         StreamUtil.writeShort(stream, (short)this.bonusStats.length);

         for(length = 0; length < this.bonusStats.length; ++length) {
            StreamUtil.writeShort(stream, (short)this.bonusStats[length]);
         }

         StreamUtil.writeShort(stream, (short)this.baseHealth);
         StreamUtil.writeShort(stream, (short)this.maxStats.length);

         for(length = 0; length < this.maxStats.length; ++length) {
            StreamUtil.writeShort(stream, (short)this.maxStats[length]);
         }

         StreamUtil.writeShort(stream, (short)this.initialTraits.length);

         for(length = 0; length < this.initialTraits.length; ++length) {
            StreamUtil.writeShort(stream, (short)this.initialTraits[length]);
         }

         StreamUtil.writeShort(stream, (short)this.initialTraitCount);
         StreamUtil.writeShort(stream, (short)this.skillTableA.length);

         for(length = 0; length < this.skillTableA.length; ++length) {
            StreamUtil.writeShort(stream, (short)this.skillTableA[length].length);

            for(item = 0; item < this.skillTableA[length].length; ++item) {
               StreamUtil.writeInt(stream, this.skillTableA[length][item]);
            }
         }

         StreamUtil.writeShort(stream, (short)this.skillTableB.length);

         for(length = 0; length < this.skillTableB.length; ++length) {
            StreamUtil.writeShort(stream, (short)this.skillTableB[length].length);

            for(item = 0; item < this.skillTableB[length].length; ++item) {
               StreamUtil.writeInt(stream, this.skillTableB[length][item]);
            }
         }
      }

      StreamUtil.writeInt(stream, this.serial);
      StreamUtil.writeShort(stream, (short)this.level);
      StreamUtil.writeInt(stream, this.experience);
      StreamUtil.writeLong(stream, this.totalScore);
      // Writes the resolved object's id rather than facilityId, so a record whose facility was
      // never resolved saves -1.
      StreamUtil.writeShort(stream, (short)(this.facility != null ? this.facility.id : -1));
      if (this.kind == 1) {
         StreamUtil.writeShort(stream, (short)(this.tile != null ? this.tile.id : -1));

         for(length = 0; length < this.stats.length; ++length) {
            StreamUtil.writeInt(stream, this.stats[length]);
         }

         for(length = 0; length < this.growth.length; ++length) {
            StreamUtil.writeInt(stream, this.growth[length]);
         }

         for(length = 0; length < this.bonus.length; ++length) {
            StreamUtil.writeInt(stream, this.bonus[length]);
         }

         StreamUtil.writeInt(stream, this.fatigue);

         for(length = 0; length < this.attributes.length; ++length) {
            StreamUtil.writeShort(stream, (short)this.attributes[length]);
         }

         for(length = 0; length < this.actionCounts.length; ++length) {
            for(item = 0; item < this.actionCounts[length].length; ++item) {
               StreamUtil.writeInt(stream, this.actionCounts[length][item]);
            }
         }

         for(length = 0; length < this.traitIds.length; ++length) {
            StreamUtil.writeShort(stream, (short)this.traitIds[length]);
         }

         StreamUtil.writeInt(stream, this.currentHp);
         StreamUtil.writeInt(stream, this.morale);
         StreamUtil.writeShort(stream, (short)this.wealth);

         for(length = 0; length < this.counters.length; ++length) {
            StreamUtil.writeInt(stream, this.counters[length]);
         }

         for(length = 0; length < this.moveState.length; ++length) {
            StreamUtil.writeInt(stream, this.moveState[length]);
         }

         for(length = 0; length < this.lastAction.length; ++length) {
            StreamUtil.writeShort(stream, (short)this.lastAction[length]);
         }

         StreamUtil.writeShort(stream, (short)this.positionIndex);
         StreamUtil.writeShort(stream, (short)this.targetIndex);
         StreamUtil.writeInt(stream, this.boostTime);
      } else {
         for(length = 0; length < this.serviceCount.length; ++length) {
            StreamUtil.writeInt(stream, this.serviceCount[length]);
         }

         StreamUtil.writeInt(stream, this.tally);
         StreamUtil.writeShort(stream, (short)this.typeMode);
         StreamUtil.writeShort(stream, (short)this.subMode);
      }

   }

   /**
    * Fills output with derived stats in six passes: base plus growth, times roundToTen(modifier)
    * percent, times a 80..120 percent factor from the facility's rank, plus trait effects, plus
    * bonus, capped at 9999. For base 50 and growth 30 with a 150 percent modifier and no facility:
    * 80, then 120, then 96, before traits and bonus. output's length sets how many stats are
    * computed and must not exceed baseStats, growth or bonus.
    */
   public final void computeStats(int[] output, int modifier) {
      // The level is clamped to 999 as a side effect on the record, not only for this computation.
      this.level = GameScreen.minInt(this.level, 999);

      int i;
      for(i = 0; i < output.length; ++i) {
         output[i] = this.baseStats[i];
      }

      for(i = 0; i < output.length; ++i) {
         output[i] += this.growth[i];
      }

      modifier = roundToTen(modifier);

      for(i = 0; i < output.length; ++i) {
         // Integer division after each multiplication truncates, so the order of the percentage
         // passes changes the result by a point or so.
         output[i] = output[i] * modifier / 100;
      }

      int pop = 80;
      if (this.facility != null) {
         // Facility rank 0..100 maps onto 80..120 percent, so an unassigned record computes as if
         // at the lowest rank.
         pop = GameScreen.interpolate(this.facility.calcRank(), 0, 100, 80, 120, true);
      }

      for(i = 0; i < output.length; ++i) {
         output[i] = output[i] * pop / 100;
      }

      int j;
      for(i = 0; i < this.traitIds.length; ++i) {
         // Negative slot markers are skipped; each held badge adds its effect at its own count for
         // every stat index.
         if (this.traitIds[i] >= 0) {
            ShopItem item = this.registry.badges[this.traitIds[i]];

            for(j = 0; j < output.length; ++j) {
               output[j] += item.effectAt(j, item.count);
            }
         }
      }

      for(i = 0; i < output.length; ++i) {
         output[i] += this.bonus[i];
      }

      for(i = 0; i < output.length; ++i) {
         output[i] = GameScreen.minInt(output[i], 9999);
      }

   }

   public final boolean canAccept(TownTile tile) {
      // Checks requirements against the tile with the income check on and popularity off, taking
      // the unit from the tile's map chip data.
      return this.meetsRequirements(tile, true, tile != null ? tile.getMapchipData().getTarget() : null, false);
   }

   /**
    * checkOccupied turns on the income check against minScore. With no tile, chara must be
    * non-null. With a tile, occupant demand takes precedence over popularity (useBase), which takes
    * precedence over chara. If none applies, only the income check can fail. The occupant and
    * popularity loops run over the other side's length, so requirements must be at least that
    * long.
    */
   public final boolean meetsRequirements(TownTile tile, boolean checkOccupied, Unit chara, boolean useBase) {
      boolean fail = false;
      boolean ok = true;
      int i;
      if (tile == null) {
         for(i = 0; i < this.requirements.length; ++i) {
            if (this.requirements[i] > chara.resistances[i]) {
               fail = true;
               break;
            }
         }

         ok = !fail;
      } else {
         if (tile.occupant != null) {
            for(i = 0; i < tile.occupant.demand.length; ++i) {
               if (this.requirements[i] > tile.occupant.demand[i]) {
                  fail = true;
                  break;
               }
            }
         } else if (useBase) {
            for(i = 0; i < tile.popularity.length; ++i) {
               if (this.requirements[i] > tile.popularity[i]) {
                  fail = true;
                  break;
               }
            }
         } else if (chara != null) {
            for(i = 0; i < this.requirements.length; ++i) {
               if (this.requirements[i] > chara.resistances[i]) {
                  fail = true;
                  break;
               }
            }
         }

         // The income check runs only when no requirement failed above.
         if (!fail && checkOccupied) {
            if (tile.calcIncome(useBase) < this.minScore) {
               fail = true;
            }
         }

         ok = !fail;
      }

      return ok;
   }

   /**
    * No gear gives 0; otherwise the gear's level cost is scaled by the multiplier picked by the
    * gear's timer maximum and capped at 100, so a cost of 150 at 80 percent gives 120 and then
    * 100.
    */
   public final int gearBonus(MapTile gear) {
      return gear != null ? GameScreen.minInt(gear.getLevelCost(false) * this.multipliers[gear.getTimerMax()] / 100, 100) : 0;
   }

   /**
    * Turns the saved ids into objects after loading: the facility from registry.activeScenes by
    * id, then the gear from that facility's characters. Both fields are cleared first, so an id
    * with no match leaves null, and gear is never looked up without a facility.
    */
   public final void refreshFacility() {
      this.facility = null;
      int i;
      if (this.facilityId != -1) {
         i = 0;

         while(i < this.registry.activeScenes.length) {
            GameMap scene = this.registry.activeScenes[i];
            if (scene.id == this.facilityId) {
               this.facility = scene;
               break;
            }

            ++i;
         }
      }

      this.tile = null;
      if (this.gearId != -1 && this.facility != null) {
         GameMap scene = this.facility;

         for(i = 0; i < scene.characters.size; ++i) {
            MapTile gear = (MapTile)scene.characters.items[i];
            if (gear.id == this.gearId) {
               this.tile = gear;
               return;
            }
         }
      }

   }

   /**
    * Wealth is floored at 0. Source 4 suppresses the alert; any other source passes the before and
    * after totals, which totalValue caps at 200. Stats are rebuilt because totalValue feeds the
    * modifier in computeStats.
    */
   public final void adjustWealth(int source, int delta) {
      boolean showPopup = source != 4;
      int oldTotal = this.totalValue();
      this.wealth = GameScreen.maxOf(this.wealth + delta, 0);
      int newTotal = this.totalValue();
      if (showPopup) {
         BattleScreen.raiseAlert(this, oldTotal, newTotal);
      }

      this.updateStats();
   }

   public final void resetIfNeeded() {
      // A kind 1 record with flags 1 and 256 both set keeps its state; all others are reset and
      // have their flags reapplied.
      boolean unemployedDefault = BitUtil.has(this.flags, 1) && BitUtil.has(this.flags, 256);
      if (this.kind != 1 || !unemployedDefault) {
         this.reset();
         this.applyFlags();
      }

   }

   /**
    * Sets the start state from flags. Flag 1 puts the record in state 2 and, if any scene is
    * active, in the first one; flag 4 then removes the facility again; flag 2 switches to state 1,
    * overriding flag 1. Each setState call is followed by clearing activated, so these changes do
    * not count as activations.
    */
   public final void applyFlags() {
      this.state = 0;
      if (BitUtil.has(this.flags, 1)) {
         this.setState(2);
         this.activated = false;
         this.facility = null;
         if (this.registry.activeScenes != null && this.registry.activeScenes.length > 0) {
            this.facility = this.registry.activeScenes[0];
         }
      }

      if (BitUtil.has(this.flags, 4)) {
         this.facility = null;
      }

      // typeMode is 0 when flag 1 is set and 2 otherwise.
      this.typeMode = BitUtil.has(this.flags, 1) ? 0 : 2;
      if (BitUtil.has(this.flags, 2)) {
         this.setState(1);
         this.activated = false;
      }

   }

   public final int getStat(int index) {
      return this.stats[index];
   }

   public final void setStat(int index, int value) {
      this.stats[index] = value;
   }

   /**
    * The modifier comes from totalValue, so any change to gear, wealth or traits needs this call;
    * currentHp is then capped at the new maximum but never raised.
    */
   public final void updateStats() {
      this.computeStats(this.stats, this.totalValue());
      this.currentHp = GameScreen.minInt(this.currentHp, this.stats[0]);
   }

   /**
    * Role 0 always yields 0. Otherwise experience 1..5 adds 1..10 and level adds 0..10 over 1..99
    * or 10..16 over 99..999; experience 5 at level 99 gives 20.
    */
   public final int computeWorkRate() {
      int result = 0;
      if (this.role != 0) {
         result = result + GameScreen.interpolate(this.experienceLevel, 1, 5, 1, 10, true);
         int curLevel = this.level;
         if (curLevel > 99) {
            result += GameScreen.interpolate(curLevel, 99, 999, 10, 16, true);
         } else {
            result += GameScreen.interpolate(curLevel, 1, 99, 0, 10, true);
         }
      }

      return result;
   }

   /**
    * A boost multiplies the raw stat by 1.5 with integer math, 101 becoming 151. The result is
    * then compressed piecewise: 0..1000 onto 0..700 and 1000..9999 onto 700..1000, so the stat cap
    * of 9999 scores 1000.
    */
   public final int getScaledStat(int index) {
      int stat = this.stats[index];
      if (this.boostTime > 0) {
         stat = stat * 15 / 10;
      }

      if (stat < 1000) {
         stat = GameScreen.interpolate(stat, 0, 1000, 0, 700, true);
      } else {
         stat = GameScreen.interpolate(stat, 1000, 9999, 700, 1000, true);
      }

      return stat;
   }

   /**
    * An argument of -1 takes 1 point; otherwise the action's tier picks from decayAmounts, so tier
    * 2 takes 5. currentHp never drops below 0, which isDead tests.
    */
   public final void takeDamage(int fiasco) {
      int tier = 1;
      if (fiasco != -1) {
         int tierIndex = this.findTier(fiasco);
         tier = decayAmounts[tierIndex];
      }

      this.currentHp = GameScreen.maxOf(this.currentHp - tier, 0);
   }

   public final void recordAction(int action) {
      ++this.actionCounts[action][0];
      ++this.actionCounts[action][1];
      ++this.actionCounts[action][2];
      // Every tenth use of an action slightly decays all other actions
      if (this.actionCounts[action][1] % 10 == 0) {
         for(int i = 0; i < this.actionCounts.length; ++i) {
            if (i != action) {
               this.actionCounts[i][0] = this.actionCounts[i][0] - this.actionCounts[i][0] * 5 / 100;
            }
         }
      }

   }

   public final boolean isDead() {
      return this.currentHp == 0;
   }

   public final int getSalary() {
      // Levels 1..98 follow upkeepRanges[0] to [1]; from 99 up the value rises from [1] toward
      // twice [1] at 999, without clamping.
      return this.level < 99 ? GameScreen.interpolate(this.level, 1, 99, this.upkeepRanges[0], this.upkeepRanges[1], true) : GameScreen.interpolate(this.level, 99, 999, this.upkeepRanges[1], this.upkeepRanges[1] * 2, false);
   }

   /**
    * The score adds column 0 to one thousandth of column 1, then returns the first threshold index
    * it falls below: 45 passes 10 and 30 but not 70, giving 2. A score of 210 or more gives 5. The
    * final return 0 is reached only with an empty threshold table.
    */
   public final int findTier(int action) {
      int score = this.actionCounts[action][0];
      score += this.actionCounts[action][1] / 1000;

      for(int i = 0; i < levelThresholds.length; ++i) {
         if (score < levelThresholds[i]) {
            return i;
         }

         if (i == levelThresholds.length - 1) {
            return levelThresholds.length;
         }
      }

      return 0;
   }

   public final int getUpkeep() {
      // Levels below 99 follow an eased curve from skillCaps[0] to [1] with a curve amount of -50;
      // higher levels rise linearly from [1] to twice [1] at 999, using longs to keep the products
      // from overflowing.
      return this.level < 99 ? GameScreen.easeInterpolate(this.skillCaps[0], this.skillCaps[1], 98, this.level - 1, -50) : (int)GameScreen.interpolate((long)this.level, 99L, 999L, (long)this.skillCaps[1], (long)(this.skillCaps[1] * 2), false);
   }

   /**
    * Uses the same score and tier as findTier, then maps the score into a 200-wide band per tier:
    * tier 2 spans thresholds 30..70 onto 400..600, so a score of 45 lands in that band. Scores of
    * 210 or more give 1000.
    */
   public final int scoreFor(int action) {
      int score = this.actionCounts[action][0];
      score += this.actionCounts[action][1] / 1000;
      int tier = 0;

      for(int i = 0; i < levelThresholds.length; ++i) {
         if (score < levelThresholds[i]) {
            tier = i;
            break;
         }

         if (i == levelThresholds.length - 1) {
            tier = levelThresholds.length;
            break;
         }
      }

      if (tier == 0) {
         score = GameScreen.interpolate(score, 0, levelThresholds[0], 0, 200, true);
      } else if (tier == 1) {
         score = GameScreen.interpolate(score, levelThresholds[0], levelThresholds[1], 200, 400, true);
      } else if (tier == 2) {
         score = GameScreen.interpolate(score, levelThresholds[1], levelThresholds[2], 400, 600, true);
      } else if (tier == 3) {
         score = GameScreen.interpolate(score, levelThresholds[2], levelThresholds[3], 600, 800, true);
      } else if (tier == 4) {
         score = GameScreen.interpolate(score, levelThresholds[3], levelThresholds[4], 800, 1000, true);
      } else {
         score = 1000;
      }

      return score;
   }

   public final int getRank() {
      return this.rank;
   }

   public final void setRank(int rank) {
      this.rank = rank;
   }

   /**
    * Gear rating 0..200 adds 0..80 and 200..1000 adds 80..160; wealth and the bonusValue of every
    * held badge with requirement 20 are added on top, and the sum is capped at 200 to match the
    * input range of roundToTen.
    */
   public final int totalValue() {
      int gearScore = 0;
      if (this.tile != null) {
         if (this.tile.values[1] < 200) {
            gearScore = GameScreen.interpolate(this.tile.values[1], 0, 200, 0, 80, true);
         } else {
            gearScore = GameScreen.interpolate(this.tile.values[1], 200, 1000, 80, 160, true);
         }
      }

      int bonus = 0;

      int total;
      for(total = 0; total < this.traitIds.length; ++total) {
         if (this.traitIds[total] >= 0) {
            ShopItem trait = this.registry.badges[this.traitIds[total]];
            if (trait.requirement == 20) {
               bonus += trait.bonusValue;
            }
         }
      }

      total = gearScore + this.wealth + bonus;
      return GameScreen.minInt(total, 200);
   }

   /**
    * A random 0..5 percent is taken off, so wealth 250 losing 4 percent drops to 240; values below
    * 20 can lose nothing at 5 percent or less.
    */
   public final void decayWealth() {
      int decayPercent = GameScreen.randomInt(6);
      this.wealth = GameScreen.maxOf(this.wealth - decayPercent * this.wealth / 100, 0);
   }

   public final void bumpCounter(int index) {
      ++this.counters[index];
   }

   public final int getJobScore() {
      // Level 1..99 maps between the current cell's itemIds[0] and itemIds[1].
      Facility scene = this.currentPosition();
      return GameScreen.interpolate(this.level, 1, 99, scene.itemIds[0], scene.itemIds[1], true);
   }

   public final void setMoveState(int state) {
      this.moveState[0] = state;
      this.moveState[1] = 0;
   }

   /**
    * Without gear the base is 1000; with gear, a rating of 0..1000 lowers it from 600 to 300. The
    * result is subCell times the base over 100, divided by stat 0 when positive, and never below
    * 1; with subCell 20, no gear and stat 0 of 50, that is 200 / 50 = 4.
    */
   public final int computeIncome() {
      int bonus = 1000;
      if (this.tile != null) {
         bonus = GameScreen.interpolate(this.tile.values[1], 0, 1000, 600, 300, true);
      }

      int income = GameScreen.subCell * bonus / 100;
      if (this.stats[0] > 0) {
         income /= this.stats[0];
      }

      if (income <= 0) {
         income = 1;
      }

      return income;
   }

   public final void setLastAction(int action) {
      // Switching to a different action clears the second slot; repeating the same action keeps
      // it.
      if (this.lastAction[0] != action) {
         this.lastAction[1] = 0;
      }

      this.lastAction[0] = action;
   }

   public final Facility currentPosition() {
      return this.registry.cells[this.positionIndex];
   }

   public final void restoreHp(int heal) {
      // The sum is clamped to 0..stats[0], so a negative heal works as damage without going below
      // zero.
      this.currentHp = GameScreen.clamp(this.currentHp + heal, 0, this.stats[0]);
   }

   public final void boost() {
      // getScaledStat applies its 1.5 factor while boostTime is above zero.
      this.boostTime = GameScreen.subCell * 30;
   }

   public final int getEfficiency() {
      // Scaled stat 0, itself 0..1000, maps onto 1000..2000.
      return GameScreen.interpolate(this.getScaledStat(0), 0, 1000, 1000, 2000, true);
   }

   public final int getSkillRange() {
      // Level 1..99 maps between baseSkill and endurance.
      return GameScreen.interpolate(this.level, 1, 99, this.baseSkill, this.endurance, true);
   }

   /**
    * The face as a BattleScreen.drawIcon cell: [1] is the sheet, the small sheets 0 and 1 or the
    * large ones 4 and 5 by gender, and [2] the portrait cell. The array is shared by every call.
    */
   public final int[] getFaceFrame(boolean large) {
      faceFrame[1] = (large ? 4 : 0) + this.gender;
      faceFrame[2] = this.portrait;
      return faceFrame;
   }

   static {
      intervals = new int[]{10, 15, 20, 30, 50};
      actionNames = new String[]{"\u53d8\u66f4\u914d\u7f6e", "\u67e5\u770b\u80fd\u529b", "\u53d8\u66f4\u804c\u52a1", "\u88c5\u5907", "\u5347\u7ea7"};
      rankNames = new String[]{"\u5e97\u957f\u7ea7\u522b", "\u6253\u5de5\u7ea7\u522b", "\u5168\u5de5\u4f5c\u4eba\u5458"};
      salaryLevels = new int[]{1500, 3000, 5000, 10000, 20000, 30000, 50000};
      tierBounds = new int[]{100, 200};
      defaultLimits = new int[]{20, 50, 3, 5, 1, 1, 20, 0};
      customerTypeNames = new String[]{"\u5b66\u751f", "\u5e74\u8f7b\u4eba", "\u6210\u5e74\u4eba", "\u8001\u5e74\u4eba", "\u96c6\u56e2", "\u89c2\u5149"};
      idCounter = 0;
      costMin = 600;
      costMax = 18000;
      wageMin = 750;
      wageMax = 75000;
      locationNames = new String[]{"\u5b88", "\u8857\u5b50"};
      surnames = new String[]{"\u5409\u91ce\u77e2", "\u677e\u91ce\u5c4b", "\u597d\u5c4b", "\u94c3\u6728", "\u7530\u4e2d", "\u6cb3\u4e0a", "\u79c0\u5ddd", "\u767d\u4e95", "\u9ed1\u5ddd", "\u6d77\u8001\u91ce", "\u5e97\u91ce", "\u59eb\u5ddd", "\u9ed1\u76ee\u5ddd", "\u4e16\u7530\u8c37", "\u94f6\u6cb3", "\u897f\u56ed\u5bfa"};
      givenNames = new String[][]{{"\u7830\u52a9", "\u592a\u90ce", "\u6b21\u90ce", "\u76ae\u57c3\u5c14", "\u5c71\u7537", "\u9065", "\u5b9e\u592a", "\u7f8a", "\u6ee1", "\u6ce2\u5c3c\u592a", "\u683c\u5409\u7537", "\u61d2\u61d2\u5409"}, {"\u9f9f", "\u6d0b\u5b50", "\u8def\u5b50", "\u4ec0\u9526\u5b50", "\u68ee\u7f8e", "\u4f4f\u5b50", "\u81ea\u7531\u5409", "\u5e78\u4e16", "\u6b21\u5b50", "\u79d8\u4e66\u5b50", "\u6c34\u5b50", "\u8d85\u5b50"}};
      // Row 0 is the weight set at a total value of 0 and row 1 at 2500, one column per experience
      // level 1 to 5.
      statWeights = new int[][]{{45, 35, 20, 2, 1}, {5, 15, 30, 30, 20}};
      rolledStats = new int[statWeights[0].length];
      // Rows are portrait id, gender and unlock value: filterSkills matches column 1 against the
      // requested type and column 2 against registry.backupData.values[18], and createRandom takes
      // column 0 as the portrait.
      skillTable = new int[][]{{210, 0, 0}, {211, 0, 0}, {212, 0, 0}, {213, 0, 0}, {214, 0, 0}, {215, 0, 1}, {216, 0, 1}, {230, 0, 2}, {231, 0, 2}, {232, 0, 3}, {233, 0, 4}, {234, 0, 5}, {235, 0, 6}, {236, 0, 7}, {250, 0, 8}, {251, 0, 9}, {252, 0, 10}, {253, 0, 12}, {254, 0, 15}, {255, 0, 20}, {256, 0, 25}, {270, 0, 30}, {271, 0, 35}, {272, 0, 40}, {273, 0, 45}, {274, 0, 50}, {275, 0, 55}, {276, 0, 60}, {290, 0, 65}, {291, 0, 70}, {292, 0, 75}, {293, 0, 80}, {310, 0, 85}, {311, 0, 90}, {312, 0, 95}, {313, 0, 99}, {200, 1, 0}, {201, 1, 0}, {202, 1, 0}, {203, 1, 0}, {204, 1, 0}, {205, 1, 1}, {206, 1, 1}, {220, 1, 2}, {221, 1, 2}, {222, 1, 3}, {223, 1, 4}, {224, 1, 5}, {225, 1, 6}, {226, 1, 7}, {240, 1, 8}, {241, 1, 9}, {242, 1, 10}, {243, 1, 12}, {244, 1, 15}, {245, 1, 20}, {246, 1, 25}, {260, 1, 30}, {261, 1, 35}, {262, 1, 40}, {263, 1, 45}, {264, 1, 50}, {265, 1, 55}, {266, 1, 60}, {280, 1, 65}, {281, 1, 70}, {282, 1, 75}, {283, 1, 80}, {300, 1, 85}, {301, 1, 90}, {302, 1, 95}, {303, 1, 99}};
      matchingSkills = new ObjectList();
      decayAmounts = new int[]{1, 3, 5, 7, 10, 15};
      // Five ascending thresholds splitting an action score into tiers 0 to 5 for findTier and
      // scoreFor.
      levelThresholds = new int[]{10, 30, 70, 130, 210};
      // One slot per customer type name, six in all.
      rollCounts = new int[customerTypeNames.length];
      // Row 0 gives the output band at tier 0 and row 1 at tier 1000 for evaluateGear, as min and
      // max pairs.
      ratingRanges = new int[][]{{10, 30}, {3, 10}};
      fitCandidates = new ObjectList();
      pickCandidates = new ObjectList();
   }
}
