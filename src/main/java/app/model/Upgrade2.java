/*
 * Holds an upgrade entry parsed from a tab-separated line, with level, rank, stars and unlocked as
 * its saved state. findUnit gathers units from GameScreen's cursors whose unitIndex and typeId
 * match the upgrade and returns one at random. applyUpgrade places such a unit through
 * Unit.placeUnit when BattleScreen allows its cooldown. Only the constructors and reset set
 * gameData, so an Upgrade2 must exist before findUnit runs.
 */
package app.model;

import app.core.GameScreen;
import app.map.BattleScreen;
import app.map.Lot;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;

public final class Upgrade2 extends RecordBase {
   public static GameScreen gameData;
   public static BattleScreen progress;
   /**
    * Shared scratch list refilled on every findUnit call, so each call discards the previous
    * call's candidates.
    */
   private static ObjectList pool = new ObjectList();
   public String title;
   public int groupId;
   public int slot;
   public int maxLevel;
   public int cost;
   public int level;
   public int rank;
   public int stars;
   public int unlocked;

   /**
    * maxLevel is still 0 here, so reset leaves level at 0.
    */
   public Upgrade2() {
      this.reset();
   }

   /**
    * Columns are read in a fixed order: id, title, groupId, slot, maxLevel, cost and flags. A
    * missing or non-numeric column throws.
    */
   public Upgrade2(String line) {
      gameData = GameScreen.getInstance();
      progress = BattleScreen.getInstance();
      this.reset();
      String[] parts = StringUtil.split(line, "\t", true, false);
      int index = 0;
      this.entryId = Integer.parseInt(parts[index++]);
      this.title = parts[index++];
      this.groupId = Integer.parseInt(parts[index++]);
      this.slot = Integer.parseInt(parts[index++]);
      this.maxLevel = Integer.parseInt(parts[index++]);
      this.cost = Integer.parseInt(parts[index++]);
      this.flags = Integer.parseInt(parts[index++]);
      // reset() ran while maxLevel was still 0, so level is set again here now that maxLevel has
      // been parsed.
      this.level = this.maxLevel;
   }

   /**
    * Restores the starting state: full level, rank and stars 0, unlocked 1. It also refreshes the
    * shared singletons.
    */
   public final void reset() {
      gameData = GameScreen.getInstance();
      progress = BattleScreen.getInstance();
      this.level = this.maxLevel;
      this.rank = 0;
      this.stars = 0;
      this.unlocked = 1;
   }

   /**
    * Picks a type-0 unit for the upgrade without a reference. It places the unit and then calls
    * setPriority, but only when canApply accepts the unit's cooldown.
    */
   public static void applyUpgrade(int[] target, Upgrade2 upgrade, boolean flag, int value) {
      Unit unit = findUnit(upgrade, 0, (Unit)null);
      int cooldown = unit.cooldown;
      if (progress.canApply(cooldown)) {
         // The boolean flag is passed on as 1 or 0.
         Unit.placeUnit(target, unit, true, flag?1:0, value, (Lot)null, true, false);
         progress.setPriority(cooldown);
      }

   }

   // Picks a random unit matching the upgrade's entry and the given type; with a reference unit
   // flagged 32, candidates must also share its template flags.
   public static Unit findUnit(Upgrade2 upgrade, int typeId, Unit reference) {
      // progress is filled in lazily here, but gameData must already be set.
      if(progress == null) {
         progress = BattleScreen.getInstance();
      }

      // A reference flagged 32 with a nonzero template level never yields a candidate.
      if(reference != null && BitUtil.has(reference.getTemplate().flags, 32) && reference.getTemplate().level != 0) {
         return null;
      } else {
         int index;
         Unit candidate;
         if(pool.size > 0) {
            pool.clear();
         }

         for(index = 0; index < gameData.cursors.length; ++index) {
            candidate = gameData.cursors[index];
            // A reference that reaches this point with flag 32 has template level 0, and
            // candidates must match its template flags exactly.
            if(reference != null && BitUtil.has(reference.getTemplate().flags, 32)) {
               if(candidate.unitIndex == upgrade.entryId && candidate.typeId == typeId && reference.getTemplate().flags == candidate.getTemplate().flags) {
                  pool.add(candidate);
               }
            } else if(candidate.unitIndex == upgrade.entryId && candidate.typeId == typeId) {
               pool.add(candidate);
            }
         }

         // No matching unit gives null.
         if(pool.size == 0) {
            return null;
         }

         // Uses GameScreen.randomInt over the pool size to choose one candidate.
         index = GameScreen.randomInt(pool.size);
         candidate = (Unit)pool.items[index];
         return candidate;
      }
   }

   /**
    * Reads fields in write's order: a short state, a boolean, then four shorts.
    */
   public final void read(InputStream stream) throws IOException {
      this.state = StreamUtil.readShort(stream);
      this.activated = StreamUtil.readBoolean(stream);
      this.level = StreamUtil.readShort(stream);
      this.rank = StreamUtil.readShort(stream);
      this.stars = StreamUtil.readShort(stream);
      this.unlocked = StreamUtil.readShort(stream);
   }

   /**
    * The casts to short truncate any value outside the short range.
    */
   public final void write(OutputStream stream) throws IOException {
      StreamUtil.writeShort(stream, (short)this.state);
      StreamUtil.writeBoolean(stream, this.activated);
      StreamUtil.writeShort(stream, (short)this.level);
      StreamUtil.writeShort(stream, (short)this.rank);
      StreamUtil.writeShort(stream, (short)this.stars);
      StreamUtil.writeShort(stream, (short)this.unlocked);
   }
}
