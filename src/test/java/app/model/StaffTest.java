package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.core.GameScreen;
import app.game.GameMessage;
import app.game.GameTest;

import org.junit.Test;

/**
 * A clerk's level sets the wage the shop pays (upkeepRanges over levels 1..99). Its rank: its
 * total (gear, wealth and trait bonus, 0..200) as a percentage 100..200 rounded down to tens, a
 * rank per ten; the stats scale with that percentage.
 */
public class StaffTest extends GameTest {
    @Test
    public void levelSetsTheWageANewRankRaisesTheStatsAndIsAnnouncedOnce() {
        Staff clerk = Staff.createRandom(Staff.findTemplate(1), false, false);
        map.addSlot(clerk);
        map.refreshVisibility();
        assertEquals(clerk.upkeepRanges[0], map.currentStage.amounts[4]);
        clerk.level = 99;
        map.refreshVisibility();
        assertEquals(clerk.upkeepRanges[1], map.currentStage.amounts[4]);

        clerk.updateStats();
        int total = clerk.totalValue();
        int hp = clerk.stats[0];

        clerk.adjustWealth(0, 20);
        GameMessage m = GameScreen.popMessage();
        assertEquals(44, m.kind);
        assertSame(clerk, m.staff);
        assertEquals(total, m.value);
        assertEquals(total + 20, m.extra);
        assertTrue(clerk.stats[0] > hp);

        clerk.adjustWealth(0, -20);
        clerk.adjustWealth(0, 20); // that rank again
        clerk.adjustWealth(4, 20); // source 4 is silent
        assertNull(GameScreen.popMessage());
    }
}
