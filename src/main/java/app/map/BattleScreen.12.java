package app.map;

import app.core.GameScreen;
import app.game.GameMessage;
import app.game2.ScreenManager;
import app.model.Building;
import app.model.Staff;
import kairo.android.ui.Canvas2;
import kairo.android.ui.Font;
import kairo.android.ui.UiLayer;
import kairo.android.util.ObjectList;

public final class BattleScreen {

	public static GameScreen game;
	public static MapCursor[] units2;
	// Animation step thresholds of the party panel
	public static final int[] stageThresholds = { 5, 15, 35, 55, 75, 95, 115, 145, 175, 225, 235 };
	public ObjectList units;
	public int shopCount;
	public UiLayer background;
	public int[] gridPosition;
	public ObjectList resources;
	public int[] indices;
	public ObjectList animList;
	public int flagsHigh;
	public int flagsLow;
	public ObjectList buffList;
	public long[] bonusValues; // [0]: panel shown when non-zero, [1]: current animation step
	public ObjectList[] groupLists;
	public ObjectList[] layers;
	public boolean dirty = false;

	public final void drawRows(Canvas2 canvas) {
		if (bonusValues[0] != 0L) {
			Font font = canvas.getFont();
			ScreenManager sm = ScreenManager.getInstance();

			if (bonusValues[1] >= stageThresholds[0]) {
				// Horizontal slide of the panels: in, hold, out
				int panelX;
				if (bonusValues[1] < stageThresholds[1]) {
					// Slides from -120 to 0 over 10 steps, from step 5 up to step 15.
					panelX = GameScreen.easeInterpolate(-120, 0, stageThresholds[1] - stageThresholds[0], (int) bonusValues[1] - stageThresholds[0], 80);
					// The fade-in runs only on screens taller than 240 and goes from 0 to 255
					// alpha over steps 5 to 15, in step with the slide.
					if (sm.getHeight() > 240) canvas.setAlpha(1, (int) GameScreen.interpolateLong(bonusValues[1], stageThresholds[0], stageThresholds[1], 0L, 255L, true));
				} else if (bonusValues[1] < stageThresholds[9]) {
					panelX = 0;
				} else if (bonusValues[1] < stageThresholds[10]) {
					// The slide-out takes 10 steps, moving from 0 to -120 between steps 225 and
					// 235.
					panelX = GameScreen.interpolate((int) bonusValues[1], stageThresholds[9], stageThresholds[10], 0, -120, true);
					if (sm.getHeight() > 240) canvas.setAlpha(1, (int) GameScreen.interpolateLong(bonusValues[1], stageThresholds[9], stageThresholds[10], 255L, 0L, true));
				} else {
					panelX = 0;
				}

				// Total height of the taller column, rows are centered vertically
				int rowHeightPx = groupLists[0].size >= groupLists[1].size ? groupLists[0].size * 46 : groupLists[1].size * 46;
				int rowStartY = sm.getWidth() / 2 - rowHeightPx / 2;

				boolean drawExpFrame = bonusValues[1] < stageThresholds[6];

				// Group 1 is drawn first, so group 0 is painted over it.
				for (int panelType = groupLists.length - 1; panelType >= 0; panelType--) {
					for (int unitIndex = 0; unitIndex < groupLists[panelType].size; unitIndex++) {
						int[] params = (int[]) groupLists[panelType].items[unitIndex];

						int rowBaseX;
						// Panel 1 mirrors panel 0's offset, so at -120 it starts 120 px further
						// right and slides in from the right.
						if (panelType == 0) rowBaseX = sm.getHeight() / 2 - 120 + panelX;
						else rowBaseX = sm.getHeight() / 2 - panelX;
						int rowY = rowStartY + unitIndex * 46;

						canvas.drawImage(game.resources.images[452], rowBaseX, rowY); // Row frame

						int portraitBaseX;
						if (panelType == 0) portraitBaseX = rowBaseX + 1;
						else portraitBaseX = rowBaseX + 79;

						MapObject object = (MapObject) layers[panelType].items[unitIndex];

						// Terrain tile under the unit
						Building.drawAt(canvas, portraitBaseX, rowY + 12, game.grid[object.position[1]][object.position[0]].getTerrain());

						Staff simulatedUnit;
						if (panelType == 0) {
							// Look up the first unit matching this row
							Board found = null;
							for (int unitNum = 0; unitNum < game.units.length; unitNum++) {
								Board currentUnit = game.units[unitNum];
								if (currentUnit.currentStage.data[1] == params[8]) {
									found = currentUnit;
									break;
								}
							}
							// If no unit matches, the portrait is skipped, but the rest of the row
							// is still drawn.
							simulatedUnit = found != null ? found.findFreeSlot() : null;
						} else {
							simulatedUnit = units2[0].getStaff();
							saveAndSetPos(simulatedUnit, object.params[7], object.params[8], object.params[9]);
						}

						if (simulatedUnit != null) {
							// Store original class & alignment
							int origClass = simulatedUnit.gender;
							int origAlignment = simulatedUnit.counters[6];

							if (panelType != 0) {
								// The outfit digits are written in only while drawing. For
								// example, outfit 305 gives gender 3 and counters[6] 5. Both are
								// restored afterwards, so the staff object is left as it was.
								simulatedUnit.gender = simulatedUnit.outfit / 100;
								simulatedUnit.counters[6] = simulatedUnit.outfit % 100;
							}

							GameMessage.drawPortraitBase(canvas, (panelType == 0 ? 0 : 24) + portraitBaseX, rowY + 15);
							GameMessage.drawPortrait(canvas, portraitBaseX + (panelType == 0 ? 0 : 24), rowY + 15, simulatedUnit, panelType == 0 ? 1 : 2, 16, 16);

							// Restore original class & alignment
							simulatedUnit.gender = origClass;
							simulatedUnit.counters[6] = origAlignment;
						}

						if (panelType != 0) equipBuilding(simulatedUnit);

						// The arrow shows only during the hold phase, from step 15 to step 225
						// inclusive.
						if (panelType == 0 && bonusValues[1] >= stageThresholds[1] && bonusValues[1] <= stageThresholds[9]) {
							int arrowY = -(int) GameScreen.rampSum(4.0F, 4, (int) bonusValues[1] - stageThresholds[1]);
							canvas.drawImage(game.resources.images[451], rowBaseX + 108, arrowY + rowY);
						}

						if (panelType == 0) {
							// Frame 454 is used until step 115, then frame 455.
							if (drawExpFrame) canvas.drawImage(game.resources.images[454], rowBaseX + 44, rowY + 4);
							else canvas.drawImage(game.resources.images[455], rowBaseX + 44, rowY + 4);
						}

						if (drawExpFrame) {
							// Shows 0 before step 35, then eases up to params[2] by step 55.
							int fadeTime = bonusValues[1] < stageThresholds[2] ? 0
									: bonusValues[1] < stageThresholds[3] ? GameScreen.easeInterpolate(0, params[2], stageThresholds[3] - stageThresholds[2], (int) bonusValues[1] - stageThresholds[2], 80)
									: params[2];
							int iconX = panelType == 0 ? rowBaseX + 117 : rowBaseX + 1;
							int alignment = panelType == 0 ? 4 : 1;
							game.drawIconLabel(canvas, 9, iconX, rowY + 19, fadeTime, 1, alignment);
						} else {
							// Current and maximum value, separated by a small icon
							int epValue = params[5];
							int epMax = params[3];
							// Digit widths are rescaled from the font measure, plus 9 px for the
							// icon and gaps. A measure of 12 and 18 gives 16 + 9 + 18 = 43.
							int labelWidth = font.measure("" + epValue) / 6 * 8 + 1 + 7 + 1 + font.measure("" + epMax) / 6 * 6;
							int epX;
							// Panel 0 is right-aligned so its label ends at offset 117.
							if (panelType == 0) epX = rowBaseX + 117 - labelWidth;
							else epX = rowBaseX + 11;
							game.drawLongLabel(canvas, 10, epValue, epX, rowY + 19, 0, 1);
							GameScreen.drawSpriteLayer(canvas, epX + (font.measure("" + epValue) / 6 * 8 + 1), rowY + 20, game.resources.sprites[10], game.resources.images[105], 20);
							game.drawLongLabel(canvas, 17, epMax, epX + labelWidth, rowY + 22, 0, 4);
						}

						if (panelType == 0) {
							GameScreen.drawSpriteLayer(canvas, rowBaseX + 16, rowY + 32, game.resources.sprites[56], game.resources.images[386], 1);
							game.drawLongLabel(canvas, 9, params[8], rowBaseX + 7, rowY + 33, 0, 1); // Level
						} else if (panelType == 1) {
							canvas.drawImage(game.resources.images[402], rowBaseX + 85, rowY + 33);
						}

						// Bar width 0-73 px from current and maximum value
						int hpCurrentWidth = GameScreen.interpolate(params[5], 0, params[3], 0, 73, true);
						int hpX;
						if (panelType == 0) hpX = rowBaseX + 41;
						else hpX = rowBaseX + 4;
						// Panel 1's fill is anchored at the bar's right end, so it shrinks toward
						// the right.
						int hpCurrentX = panelType == 0 ? rowBaseX + 41 + 1 : rowBaseX + 4 + 1 + 73 - hpCurrentWidth;
						canvas.drawImageRegion(game.resources.images[453], hpX, rowY + 34, 0, 0, 75, 9); // Bar background
						canvas.drawImageRegion(game.resources.images[453], hpCurrentX, rowY + 34 + 1, 1, 9, hpCurrentWidth, 7); // Bar fill

						if (bonusValues[1] >= stageThresholds[5]) {
							// From step 95, the number slides in from 18 px left over 5 steps.
							int dmgOffsetX = GameScreen.easeInterpolate(-18, 0, 5, (int) bonusValues[1] - stageThresholds[5], 80);
							game.drawNumber(canvas, hpX + 37 + dmgOffsetX, rowY + 34 - 2, params[6], 2);
						}
					}
				}

				if (bonusValues[1] < stageThresholds[10]) canvas.resetClip();
			}
		}
	}

}
