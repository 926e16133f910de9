package app.map;

import app.core.GameScreen;
import app.game.CityScreen;
import app.game.GameMessage;
import app.game.SceneStack;
import app.game2.ScreenManager;
import app.model.BagItem;
import app.model.Staff;
import app.model.Stall;
import kairo.android.scene.GameObject;
import kairo.android.ui.Canvas2;
import kairo.android.ui.UiLayer;
import kairo.android.util.ObjectList;

/**
 * Draws the bottom research panel: the researcher's animation, the badge slots with their
 * progress, and the floating effects. The state, slots and effects arrays are read here and
 * written elsewhere.
 */
public final class BattleScreen {
    public static GameScreen game;
    public static int activeCount = 0;
    public static final int[] LAYOUT_OFFSETS = {4, 44, 48};
    // Length in frames of each phase of the research animation
    public static final int[] PHASE_DURATIONS = {5, 60, 8, 4, 8, 4, 8, 4, 35};
    /**
     * Indexed as [balloonKind][balloonIndex]. Only kind 1 is read as text here, at index 0 or 1.
     */
    public static final String[][] SPEECH_TEXTS = {new String[]{"!", "!!", "!!!"}, new String[]{"ZZZ", "我来了!"}};
    public int[] state;
    public int[][] slots;
    public Staff researcher;
    public ObjectList effects;
    public int[] extraValues;
    public int animFrame;
    public UiLayer layer;
    public int mode;
    private SceneStack sceneStack;
    public int[] params;
    public ObjectList itemList;
    public ObjectList staffList;
    public ObjectList entryList;
    public int[] indices;
    public int[][][] grid;
    public boolean enabled;
    public ObjectList taskList;
    public int[] counts = new int[3];
    public int selection = 0;

    public final void drawResearchPanel(Canvas2 canvas) {
        ScreenManager screen = ScreenManager.getInstance();
        // Nothing is drawn while state[0] is 100 or 5.
        if (state[0] != 100 && state[0] != 5) {
            GameObject scene = sceneStack.current();
            // Drawn only over scene type 6 or 7, and only while that scene's window (main for 6,
            // sub for 7) has state 0.
            if ((scene.getType() == 6 || scene.getType() == 7) && (scene.getType() != 6 || game.mainWindow.state == 0) && (scene.getType() != 7 || game.subWindow.state == 0)) {
                int slotIndex = state[7];
                int left = screen.getMarginX();
                int width = screen.getWidth() - screen.getMarginX() * 2;
                int height = screen.getHeight();
                int top = height - 50;
                // Slide the panel in or out
                if (state[0] == 0) {
                    // state[1] runs from 0 to 10. State 0 slides the panel up from the screen
                    // bottom to 50 px above it, and states 4 and 99 slide it back down.
                    top = GameScreen.interpolate(state[1], 0, 10, height, top, true);
                } else if (state[0] == 4 || state[0] == 99) {
                    top = GameScreen.interpolate(state[1], 0, 10, top, height, true);
                }
                canvas.setClip(0.0F, 0.0F, screen.getWidth(), screen.getHeight());
                // The background strip is tiled in 30 px steps across the full screen width,
                // margins included.
                for (int x = 0; x < screen.getWidth(); x += 30) {
                    canvas.drawImage(game.assets.images[472], x, top);
                }
                canvas.resetClip();
                game.assets.sprites[87].draw(canvas, left + 1, top + 4, game.assets.images, 0);
                game.assets.sprites[87].draw(canvas, left + 1 + 40, top + 4, game.assets.images, 1);
                int index = 0;
                int used = 0;
                int total = 0;
                // Average progress of the filled slots
                while (index < slots.length && slots[index][0] != -1) {
                    total += GameScreen.interpolate(slots[index][2], 0, slots[index][3], 0, 100, true);
                    index++;
                    used++;
                }
                // Guards the division when no slot is filled.
                if (used > 0) {
                    game.drawNumber(canvas, left + 2, top + 4, (long) (total / used), 1);
                }
                int pose = 3;
                int poseFrame = 1;
                int shiftX = 0;
                int variant = state[10];
                int balloonIndex;
                int balloonKind;
                if (state[2] == 0) {
                    // animFrame % 12 / 6 is 0 for six frames, then 1 for six, so the pose flips
                    // every 6 frames.
                    int phase = animFrame % 12 / 6;
                    if (phase == 0) {
                        pose = 6;
                        poseFrame = 0;
                        balloonIndex = -1;
                        balloonKind = 0;
                    } else if (phase == 1) {
                        pose = 6;
                        poseFrame = 1;
                        balloonIndex = -1;
                        balloonKind = 0;
                    } else {
                        balloonIndex = -1;
                        balloonKind = 0;
                    }
                } else if (state[2] == 1) {
                    int phase = animFrame % 24 / 12;
                    if (phase == 0) {
                        pose = 7;
                        poseFrame = 0;
                    } else if (phase == 1) {
                        pose = 7;
                        poseFrame = 1;
                    }
                    // The researcher's speech balloon appears only while state[3] is below 30 and
                    // state[5] is 0.
                    if (state[3] < 30 && state[5] == 0) {
                        balloonIndex = 0;
                        balloonKind = 1;
                    } else {
                        balloonIndex = -1;
                        balloonKind = 0;
                    }
                } else if (state[2] == 2) {
                    int phase = animFrame % 8 / 4;
                    if (phase == 0) {
                        pose = 3;
                        poseFrame = 1;
                    } else if (phase == 1) {
                        pose = 9;
                        poseFrame = 1;
                    }
                    if (state[3] < 30 && state[5] == 0) {
                        balloonIndex = 1;
                        balloonKind = 1;
                    } else {
                        balloonIndex = -1;
                        balloonKind = 0;
                    }
                } else if (state[2] == 3) {
                    int phase = animFrame % 12 / 6;
                    if (phase == 0) {
                        pose = 5;
                        poseFrame = 0;
                        balloonIndex = -1;
                        balloonKind = 0;
                    } else if (phase == 1) {
                        pose = 5;
                        poseFrame = 1;
                        balloonIndex = -1;
                        balloonKind = 0;
                    } else {
                        balloonIndex = -1;
                        balloonKind = 0;
                    }
                } else {
                    balloonIndex = -1;
                    balloonKind = 0;
                }
                // State 2 plays the research animation. state[12] is the phase, an index into
                // PHASE_DURATIONS that must stay in 0..8, and state[13] is the frame within that
                // phase.
                if (state[0] == 2) {
                    pose = 6;
                    int duration = PHASE_DURATIONS[state[12]];
                    if (state[12] != 0) {
                        if (state[12] == 1) {
                            // In phase 1 (60 frames) the "!" marks show from frame 10 up to frame
                            // 50. state[11] picks how many.
                            if (state[13] >= 10 && state[13] < duration - 10) {
                                balloonKind = 0;
                                balloonIndex = state[11];
                                poseFrame = 1;
                            } else {
                                shiftX = 0;
                                poseFrame = 1;
                            }
                        } else if (state[12] == 2) {
                            // Phases 2, 4 and 6 add a linear drift from 0 to 4 px to the rampSum
                            // offset. Phases 3, 5 and 7 take the drift back from 4 to 0, so each
                            // hop ends where the next begins.
                            shiftX = -(int) GameScreen.rampSum(6.0F, duration, state[13]) + GameScreen.interpolate(state[13], 0, duration, 0, 4, true);
                            poseFrame = 1;
                        } else if (state[12] == 3) {
                            shiftX = GameScreen.interpolate(state[13], 0, duration, 4, 0, true);
                            poseFrame = 1;
                        } else if (state[12] == 4) {
                            shiftX = -(int) GameScreen.rampSum(6.0F, duration, state[13]) + GameScreen.interpolate(state[13], 0, duration, 0, 4, true);
                            poseFrame = 1;
                        } else if (state[12] == 5) {
                            shiftX = GameScreen.interpolate(state[13], 0, duration, 4, 0, true);
                            poseFrame = 1;
                        } else if (state[12] == 6) {
                            shiftX = -(int) GameScreen.rampSum(6.0F, duration, state[13]) + GameScreen.interpolate(state[13], 0, duration, 0, 4, true);
                            poseFrame = 1;
                        } else {
                            if (state[12] == 7) {
                                shiftX = GameScreen.interpolate(state[13], 0, duration, 4, 0, true);
                            } else {
                                shiftX = 0;
                            }
                            poseFrame = 1;
                        }
                    } else {
                        pose = 6;
                        poseFrame = 0;
                    }
                } else if (state[0] == 98 || state[0] == 99) {
                    poseFrame = 0;
                }
                preparePose(pose, researcher, poseFrame, variant, 0);
                drawResearcher(canvas, left + 34 + shiftX, top + 45 + 0);
                if (balloonIndex != -1) {
                    if (balloonKind == 0) {
                        // Counted from frame 10 of phase 1, where the marks start.
                        int elapsed = state[13] - 10;
                        int marks;
                        if (balloonIndex == 0) {
                            marks = 1;
                        } else if (balloonIndex == 1) {
                            if (elapsed < 8) {
                                marks = 1;
                            } else {
                                marks = 2;
                            }
                        } else if (balloonIndex == 2) {
                            if (elapsed < 8) {
                                marks = 1;
                            } else if (elapsed < 16) {
                                marks = 2;
                            } else {
                                marks = 3;
                            }
                        } else {
                            marks = 0;
                        }
                        // Centres the row of marks spaced 8 px apart. With 3 marks, startX is the
                        // centre minus 8, so the marks sit at -8, 0 and +8.
                        int startX = left + 34 + shiftX - (marks - 1) * 8 / 2;
                        for (int mark = 0; mark < marks; mark++) {
                            int markX = startX + mark * 8;
                            // Each mark appears 8 frames after the one before. Its sound (18, 19
                            // or 20) plays only on its first frame.
                            int markTime = elapsed - mark * 8;
                            if (markTime >= 0) {
                                if (markTime == 0) {
                                    game.playSound(mark + 18);
                                }
                                int bounce = -(int) GameScreen.rampSum(6.0F, 6, markTime);
                                GameScreen.drawFrame(canvas, markX, top + 45 + 0 - 28 + bounce, game.assets.sprites[93], game.assets.images[269], 0);
                            }
                        }
                    } else {
                        int bounce = balloonKind == 0 ? -(int) GameScreen.rampSum(8.0F, 8, state[13]) : 0;
                        int color = balloonKind == 0 ? GameMessage.highlightColor : GameMessage.textColor;
                        // Reached only with balloonKind 1. Researcher states 1 and 2 pick "ZZZ" or
                        // "我来了!".
                        game.drawText(canvas, SPEECH_TEXTS[balloonKind][balloonIndex], left + 34 + shiftX, top + 45 + 0 - 50 + bounce, color);
                    }
                }
                canvas.drawImage(game.assets.images[473], left + 19, top + 17);
                if (state[0] == 2) {
                    int iconShiftY = 0;
                    int showIcon;
                    int iconShiftX;
                    if (state[12] == 0) {
                        showIcon = 0;
                        iconShiftX = 0;
                    } else if (state[12] == 1) {
                        // The badge icon drops in from 10 px above at the start of phase 1.
                        iconShiftY = GameScreen.easeInterpolate(-10, 0, 10, state[13], 80);
                        showIcon = 1;
                        iconShiftX = 0;
                    } else if (state[12] != 2) {
                        if (state[12] == 3) {
                            // On the first frame of phases 3, 5 and 7 the icon is nudged 1 px
                            // right.
                            if (state[13] <= 0) {
                                showIcon = 1;
                                iconShiftX = 1;
                            } else {
                                showIcon = 1;
                                iconShiftX = 0;
                            }
                        } else if (state[12] != 4) {
                            if (state[12] == 5) {
                                if (state[13] <= 0) {
                                    showIcon = 1;
                                    iconShiftX = 1;
                                } else {
                                    showIcon = 1;
                                    iconShiftX = 0;
                                }
                            } else if (state[12] != 6 && state[12] == 7 && state[13] <= 0) {
                                showIcon = 1;
                                iconShiftX = 1;
                            } else {
                                showIcon = 1;
                                iconShiftX = 0;
                            }
                        } else {
                            showIcon = 1;
                            iconShiftX = 0;
                        }
                    } else {
                        showIcon = 1;
                        iconShiftX = 0;
                    }
                    if (showIcon != 0) {
                        BagItem bagItem;
                        if (slots[slotIndex][0] != -1) {
                            bagItem = game.badges[slots[slotIndex][0]];
                        } else {
                            bagItem = null;
                        }
                        if (bagItem != null) {
                            drawSprite(canvas, left + 41 + iconShiftX, top + 23 + iconShiftY, BagItem.slotIds[bagItem.kind], bagItem.category);
                        }
                        // During the first 6 frames of phases 3, 5 and 7 an overlay plays over the
                        // icon. Its frame is capped at 2, so it holds on the last frame.
                        if ((state[12] == 3 || state[12] == 5 || state[12] == 7) && state[13] < 6) {
                            int frame = GameScreen.minInt(state[13], 2);
                            GameScreen.drawFrame(canvas, left + 41 + iconShiftX + 3, top + 23 + iconShiftY + 8, game.assets.sprites[71], game.assets.images[413], frame);
                        }
                    }
                }
                canvas.setColor(Canvas2.rgb(242, 255, 240));
                canvas.drawRect(left + 1, top + 44, 78.0F, 4.0F);
                int gauge;
                // A slot index past the end shows a full gauge.
                if (slotIndex >= slots.length) {
                    gauge = 77;
                } else {
                    // The bar is 77 px wide. The dark part fills what the red part leaves, so the
                    // two always total 77.
                    gauge = GameScreen.interpolate(slots[slotIndex][2], 0, slots[slotIndex][3], 0, 77, true);
                }
                canvas.setColor(Canvas2.rgb(220, 0, 18));
                canvas.fillRect(left + 2, top + 45, gauge, 3.0F);
                canvas.setColor(Canvas2.rgb(60, 61, 62));
                canvas.fillRect(left + 2 + gauge, top + 45, 77 - gauge, 3.0F);
                Stall stall = game.dialogs[state[9]];
                canvas.setColor(GameMessage.textColor);
                // The name is shown only once the stall's state is 2.
                canvas.drawString(stall.state == 2 ? stall.name : "????", left + 85, top + 13);
                canvas.drawString("研究中…", left + 85, top + 13 + 15);
                canvas.setColor(Canvas2.rgb(254, 239, 153));
                canvas.fillRect(width - 97 + left, top + 3, 94.0F, 47.0F);
                canvas.setColor(Canvas2.rgb(245, 199, 95));
                canvas.drawLine(width - 3 + left, top + 3, width - 3 + left, top + 3 + 47 - 1);
                // Always draws three rows, so slots must hold at least three entries.
                for (int row = 0; row < 3; row++) {
                    int rowX = left + width - 92;
                    int rowY = top + 2 + row * 16;
                    BagItem bagItem;
                    if (slots[row][0] != -1) {
                        bagItem = game.badges[slots[row][0]];
                    } else {
                        bagItem = null;
                    }
                    // Uses 30 as the end of slots[row][8]. During the last 4 steps before it, the
                    // row's icon hops.
                    int remaining = 30 - slots[row][8];
                    int jump = 0;
                    if (remaining < 4) {
                        jump = -(int) GameScreen.rampSum(2.0F, 4, remaining);
                    }
                    if (bagItem != null) {
                        drawSprite(canvas, rowX, rowY + jump, BagItem.slotIds[bagItem.kind], bagItem.category);
                        int grade = slots[row][1];
                        // The grade in slots[row][1] indexes BagItem.offsets to draw the grade
                        // badge left of the icon.
                        drawSprite(canvas, rowX - 8, jump + (rowY + 1), 23, BagItem.offsets[grade]);
                    }
                    // Progress is scaled to 0..32 inside a gauge 34 px wide.
                    GameMessage.drawGauge(canvas, rowX + 18, rowY + 4, GameScreen.interpolate(slots[row][2], 0, slots[row][3], 0, 32, true), 34);
                    game.drawValue(canvas, 9, (long) slots[row][7], rowX + 88, rowY + 3, 4);
                }
                for (int n = 0; n < effects.size; n++) {
                    int[] effect = (int[]) effects.items[n];
                    int kind = effect[0];
                    // Only kind 0 effects with a non-negative effect[1] are drawn.
                    if (effect[1] >= 0 && kind == 0) {
                        // Positions are stored times 100. For example, 1250 draws at pixel 12.
                        int effectX = effect[2] / 100;
                        int effectY = effect[3] / 100;
                        // Tests a 15x15 box centred on the effect against the visible range before
                        // drawing.
                        if (GameScreen.overlapsRange(effectX - 7, effectY - 7, 15, 15, CityScreen.frameCounter2, CityScreen.offsetY, CityScreen.panelBase, CityScreen.viewHeight, false)) {
                            GameScreen.drawFrame(canvas, effectX, effectY, game.assets.sprites[88], game.assets.images[475], effect[7]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear scan that returns the first staff with the matching id, or null if none matches.
     */
    public final Staff findStaff(int id) {
        for (int n = 0; n < staffList.size; n++) {
            Staff staff = (Staff) staffList.items[n];
            if (staff.id == id) {
                return staff;
            }
        }
        return null;
    }
}
