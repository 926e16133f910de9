package app.game;

import app.anim.AnimationRegistry;
import app.core.GameScreen;
import app.game2.ScreenManager;
import app.map.BattleScreen;
import app.map.GameMap;
import map.TileInfo;
import app.map.TownMap;
import app.model.Achievement;
import model.Customer;
import app.model.Job;
import app.model.Mission;
import app.model.Quest;
import app.model.ShopItem;
import app.model.Staff;
import model.Tools;
import app.model.Unit;
import kairo.android.app.GameObject;
import kairo.android.engine.geom.MapPoint;
import kairo.android.res.ResourceLoader;
import kairo.android.touch.HitArea;
import kairo.android.ui.Canvas2;
import kairo.android.ui.ImageSet;
import kairo.android.ui.UiLayer;
import kairo.android.util.Bits;

import java.io.IOException;

public final class CityScreen extends GameForm
{
  public static final int[][] actionOffsets = { { 18, 8 }, { 0, 3 }, { 0, 3 }, { 0, 0 }, { 0, 0 }, { 18, 3 }, { 0, 3 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };

  public static final int[] alphaRange = { 0, 255 };

  private int busyFlag;
  public static GameScreen game;
  public static int panelBase = 240;
  private int[] dragOffset = new int[2];

  public static int offsetY = 0;
  /**
   * Computed once at class initialisation; later changes to offsetY do not update it.
   */
  public static int viewHeight = 240 - CityScreen.offsetY - CityScreen.footerHeight;
  public static int gridStep = 20;

  public int tick;
  public int level;
  public int mode;
  public int[] cellIndices = new int[2];

  public GameTicker cursor2;
  public BattleScreen cityModel;

  public String hintText = "";
  public int colCount;

  public UiLayer renderer;

  public boolean active = true;

  // bit n is set once image set n has been registered
  public static int frameCounter = 0;
  public static int frameCounter2 = 0;
  public int frameTicks;

  public int cursor = -1;

  public MapPoint buffer = new MapPoint();

  public final void isFromMapLocation(Canvas2 canvas) {
    int baseY;
    if (!cityModel.hasSelection) {
      baseY = panelBase + frameCounter2;
    } else {
      // baseY is the right edge of the 120 px top bar; everything in the bar is placed relative to
      // it.
      baseY = Controller.originX + Controller.panelWidth;
    }
    canvas.drawImage(game.spriteSheet.images[26], baseY - 120, 0.0F); //(narrow)timebar top bg
    // Day progress becomes minutes since midnight. 432000 ticks map onto 1440 minutes, 300 ticks
    // per minute, and each dates[3] step adds 108000 ticks, a quarter day. Example: dates[3]=2,
    // dates[4]=0 gives 216000 ticks, 720 minutes, 12:00.
    int minutes = (int) GameScreen.interpolate((long) game.colorTable.dates[4] + 108000 * game.colorTable.dates[3], 0L, 432000L, 0L, 1440L, true);
    int minute = minutes % 60;
    // The hour is kept in tenths so the hour hand creeps between hour marks. Example: 90 minutes
    // gives 15 tenths, 45 degrees past twelve.
    int hourTenths = minutes * 10 / 60;
    // Turns clockwise-from-twelve into a counterclockwise angle from three o'clock, as cos/sin
    // expect. Example: minute 15 gives 0 degrees, pointing right.
    int minuteAngle = (90 - minute * 6 + 360) % 360;
    int hourAngle = (90 - hourTenths * 30 / 10 + 360) % 360;
    // clock hands
    int handX = baseY - 109;
    canvas.setColor(Canvas2.rgb(183, 180, 178));
    // The sine is subtracted because screen y grows downward. The hands pivot at (handX, 8); the
    // hour hand is 4 px long and the minute hand 5.
    canvas.drawHand((float) handX, (float) (int) (handX + 4.0 * Math.cos(Math.toRadians(hourAngle))),
        (float) (int) (8.0 - 4.0 * Math.sin(Math.toRadians(hourAngle))));
    canvas.drawHand((float) handX, (float) (int) (handX + 5.0 * Math.cos(Math.toRadians(minuteAngle))),
        (float) (int) (8.0 - 5.0 * Math.sin(Math.toRadians(minuteAngle))));
    game.drawNumber(canvas, 11, 1 + game.colorTable.dates[1], baseY - 40, 2, -1, 4);
    game.drawNumber(canvas, 11, 1 + game.colorTable.dates[2], baseY - 9, 2, -1, 4);
    int digitX = baseY - 100;
    int roundedMinute = minutes % 60 / 5 * 5;
    int hour = minutes / 60;
    if (hour / 10 > 0) {
      game.drawNumber(canvas, 18, hour / 10, digitX, 6, 0, 1);
    }
    game.drawNumber(canvas, 18, hour % 10, digitX + 5, 6, 0, 1);
    GameScreen.drawFrame(canvas, digitX + 10, 6, game.spriteSheet.regions[18], game.spriteSheet.images[111], 10);
    game.drawNumber(canvas, 18, roundedMinute / 10, digitX + 12, 6, 0, 1);
    game.drawNumber(canvas, 18, roundedMinute % 10, digitX + 17, 6, 0, 1);
    int moneyX = baseY - 117;
    if (0 <= game.colorTable.money[0]) {
      game.drawAmount(canvas, 10, game.colorTable.money[0], moneyX + 116, 17, 4);
    } else {
      game.drawNegativeAmount(canvas, moneyX + 116, 17, -game.colorTable.money[0], 4);
    }
    int countX = baseY - 104;
    game.drawNumber(canvas, 10, cityModel.gridPosition[0], countX + 44, 32, 0, 4);
    game.drawNumber(canvas, 10, cityModel.gridPosition[1], baseY - 40 + 44 - 6, 32, 0, 4);
    // Running y offset below the top bar. The notice adds 39 and the alert 17, so the list drawn
    // later starts beneath whichever of them appeared.
    int timerY = 0;
    if (cityModel.flags[0] != 0) {
      cityModel.drawNotice(canvas);
      timerY += 39;
    }
    // True unless dates[1] and dates[2] are both 0 and dates[3] is 0 or 1, so the alert stays
    // hidden early in that period.
    if (game.colorTable.dates[1] + 1 != 1 || game.colorTable.dates[2] + 1 != 1 || game.colorTable.dates[3] + 1 > 2) {
      int cursorPos = cursor;
      // stats[3] == -1 means there is no window. Otherwise the alert shows while the cursor is
      // outside [stats[2], stats[3]).
      if (cityModel.stats[3] != -1 && (cursorPos < cityModel.stats[2] || cursorPos >= cityModel.stats[3])) {
        // Slides the alert in from 60 px right of its rest position as stats[6] runs 0 to 4.
        int alertX = GameScreen.interpolateInt(cityModel.stats[6], 0, 4, baseY - 53 + 60, baseY - 53, true);
        canvas.drawImage(game.spriteSheet.images[417], alertX, timerY + 46);
        timerY += 17;
      }
    }
    if ((GameTicker.getInstance().getScene().getId() == 7) && (cityModel.hasSelection) && (game.cameraController.mode == 0)) {
      int[] tileInfo = BattleScreen.pendingCost;
      if (TownMap.isInsideCell(tileInfo)) {
        TileInfo battleCell = game.tiles[tileInfo[1]][tileInfo[0]];
        Unit unit = battleCell.getContent().getOccupant();
        if (unit != null) {
          int pass = unit.getInfo().kind;
          // Occupants of kind 7 or 8 get no tile info panel.
          if ((pass != 7) && (pass != 8)) {
            // dragOffset receives the cell's screen position. The panel is drawn 88 px above it.
            BattleScreen.toScreenPos(TownMap.cellPositions[tileInfo[1]][tileInfo[0]], dragOffset);
            game.cameraController.drawTileInfo(canvas, dragOffset[0] + 20 - 59, dragOffset[1] - 88, battleCell);
          }
        }
      }
    }
    if (((cityModel.hasSelection) && (game.cameraController.mode == 0)) || ((!cityModel.hasSelection) && (game.cursor.state == 0))) {
      GameObject so = cursor2.getScene();
      if ((so.getId() == 6) || (so.getId() == 7)) {
        cityModel.drawList(canvas, timerY + 46 + 1);
        cityModel.drawMessage(canvas, game.messageFor(cityModel.messageId(so.getId())));
      }
    }

    if (((!cityModel.hasSelection) && (mode == 1)) || ((cityModel.hasSelection) && (game.cameraController.mode == 1))) {
      int buttonX = baseY - 20;
      int buttonY = 65;

      GameScreen.drawFrame(canvas, buttonX, buttonY, game.spriteSheet.regions[127], game.spriteSheet.images[62], 0);

      HitArea hit = HitArea.create(8);
      hit.setMargins(4, 4, 4, 4);
      hit.setFlags(134217728);
      ScreenManager.registerButton(canvas, 32, buttonX - 17, 48, 34, 34, 1900544, hit);
      cityModel.cornerB[0] = buttonX - 17 + 17;
      cityModel.cornerB[1] = buttonY;
    }

    boolean flag;
    GameObject so3 = cursor2.getScene();
    if (((so3.getId() == 6) && (mode == 0)) || ((so3.getId() == 7) && (game.cameraController.mode == 0))) {
      flag = true;
    } else {
      flag = false;
    }

    if (flag) {
      cityModel.counters2[1]++;
      ScreenManager sm = ScreenManager.getInstance();
      int tabX;
      // State 0 slides the tabs from x -3 out to -37 as counters2[1] runs -4 to 0. State 1 slides
      // them back in over 0 to 4. Any other state holds them at -3.
      if (cityModel.counters2[0] == 0) {
        tabX = GameScreen.interpolateInt(cityModel.counters2[1], -4, 0, -3, -37, true);
      } else if (cityModel.counters2[0] == 1) {
        tabX = GameScreen.interpolateInt(cityModel.counters2[1], 0, 4, -37, -3, true);
      } else {
        tabX = -3;
      }
      int tabTop = sm.getWidth() / 2 - 107;
      int ii = cityModel.counters2[0] == 0 ? 0 : 1;
      // The handle's button argument is the opposite of the current state, so tapping it toggles.
      int iiii = cityModel.counters2[0] == 0 ? 1 : 0;
      GameScreen.drawFrame(canvas, -1, tabTop, game.spriteSheet.regions[129], game.spriteSheet.images[566], ii);
      if (flag) {
        HitArea hit = HitArea.create(8);
        hit.setMargins(0, 15, 10, 5);
        ScreenManager.registerButton(canvas, 4, -1, tabTop, 20, 20, 0x190000 | iiii, hit);
      }
      for (int tab = 0; tab < 5; tab++) {
        int tabY = tabTop + 23 + tab * 35;
        canvas.drawImage(game.spriteSheet.images[567], tabX, tabY);
        // whether the tab shows a notification mark
        boolean notify = false;
        switch (tab) {
        case 0:
          notify = (Tools.hasOpenShelf(-1))
              || (cityModel.hasFlag(17179869184L))
              || (cityModel.hasFlag(262144L))
              || (cityModel.hasFlag(524288L))
              || (Mission.anyActive());
          break;
        case 1:
          notify = (cityModel.hasFlag(1048576L))
              || (cityModel.hasFlag(2097152L))
              || (Staff.canLevelUp());
          break;
        case 2:
          notify = (cityModel.hasFlag(4194304L))
              || ((cityModel.hasFlag(128L)) && (Achievement.hasUnlocked()))
              || (cityModel.hasFlag(8589934592L))
              || (cityModel.hasFlag(8388608L))
              || (ShopItem.isAvailable(7))
              || (Staff.canCraft())
              || (cityModel.hasFlag(1073741824L));
          break;
        case 3:
          notify = (cityModel.hasFlag(16777216L))
              || ((cityModel.hasFlag(512L)) && (Job.hasNew()))
              || (cityModel.hasFlag(67108864L))
              || (cityModel.hasFlag(134217728L))
              || (cityModel.hasFlag(4294967296L));
          break;
        case 4:
          notify = (cityModel.hasFlag(2147483648L))
              || (Quest.hasUpdate());
          break;
        }
        BattleScreen.drawTabIcon(canvas, tabX + 5, tabY + 7, 32, tab);
        if (notify) {
          // Alternates frame 0 and 1 every 6 ticks.
          int blink = frameTicks % 12 / 6;
          GameScreen.drawFrame(canvas, tabX + 5 - 4, tabY + 7 + 11, game.spriteSheet.regions[86], game.spriteSheet.images[147], blink);
        }
        // Tab buttons exist only while state 1 holds, so tapping collapsed tabs does nothing.
        if ((flag) && (cityModel.counters2[0] == 1)) {
          HitArea hit = HitArea.create(8);
          hit.setMargins(0, 5, 1, 1);
          ScreenManager.registerButton(canvas, 4, tabX, tabY, 34, 34, 0x1a0000 | tab, hit);
        }
      }
    }
    boolean showAreaName = false;
    GameObject currentObj = cursor2.getScene();
    if ((currentObj.getId() == 6) && (mode == 0)) {
      showAreaName = true;
    }
    if ((showAreaName) && (cityModel.activeUnit > 0)) {
      GameMap stage = game.getCurrentStage();
      Customer event = game.paths[stage.currentStage.ids[0]];
      // The extra 37 px leave room for the stage number and icon, which sit before the name drawn
      // at +33.
      int labelWidth = canvas.getFont().stringWidth(event.name) + 37;
      int slideX;
      // activeUnit counts down through the slots. Between indexSlots[2] and indexSlots[1] the
      // label slides in from x -105. Below indexSlots[0] it slides back out to -105 as the count
      // reaches 0.
      if (cityModel.activeUnit >= BattleScreen.indexSlots[1]) {
        slideX = GameScreen.interpolateInt(cityModel.activeUnit, BattleScreen.indexSlots[2], BattleScreen.indexSlots[1], -105, 0, true);
      } else if (cityModel.activeUnit < BattleScreen.indexSlots[0]) {
        slideX = GameScreen.interpolateInt(cityModel.activeUnit, BattleScreen.indexSlots[0], 0, 0, -105, true);
      } else {
        slideX = 0;
      }
      canvas.setColor(Canvas2.rgb(236, 229, 211));
      canvas.drawRect(slideX, 0.0F, labelWidth - 1, 16.0F);
      canvas.setColor(Canvas2.rgb(247, 247, 230));
      canvas.fillRect(slideX + 1, 1.0F, labelWidth - 2, 15.0F);
      canvas.setColor(Canvas2.rgb(207, 210, 188));
      canvas.drawLine(slideX, 17.0F, slideX + labelWidth - 1, 17.0F);
      game.drawNumber(canvas, 7, 1 + stage.index, slideX + 2 + 1, 3, 0, 1);
      GameScreen.drawFrame(canvas, slideX + 11 + 1, 2, game.spriteSheet.regions[56], game.spriteSheet.images[386], 1);
      canvas.setColor(Canvas2.rgb(107, 109, 107));
      canvas.drawString(event.name, slideX + 33 + 1, 2.0F);
    }
    if ((!cityModel.hasSelection) || ((game.cameraController.mode != 7) && (game.cameraController.mode != 8) && (game.cameraController.mode != 9))) {
      boolean isError = false;
      GameObject so2 = GameTicker.getInstance().getScene();
      if ((so2.getId() == 6) || (so2.getId() == 7)) {
        isError = true;
      }
      if (((so2.getId() == 6) && (game.cursor.state != 0)) || ((so2.getId() == 7) && (game.cameraController.mode != 0))) {
        isError = false;
      }
      if (((so2.getId() == 6) && (game.cursor.state == 5)) || ((so2.getId() == 7) && (game.cameraController.mode == 6))) {
        isError = false;
      }
      if (isError) {
        cityModel.drawStatusBar(canvas);
        cityModel.drawMenuBar(canvas);
        cityModel.drawPopups(canvas);
      }
    }
    boolean showTabAlert = false;
    so3 = cursor2.getScene();
    if ((so3.getId() == 6) || (so3.getId() == 7)) {
      if (so3.getId() == 6) {
        if (mode == 0) {
          showTabAlert = true;
        }
      } else if ((so3.getId() == 7) && (game.cameraController.mode == 0)) {
        showTabAlert = true;
      }
    }
    if ((cityModel.toggles[0] == 1)) {
      showTabAlert = false;
    }
    if ((showTabAlert) && (game.areas.length > 0)) {
      int count = 0;
      if (cityModel.hasSelection) {
        count = 0;
      } else {
        // The last area sends 99 rather than its own number. Example: with 3 areas, selectedArea 2
        // sends 99 and selectedArea 0 sends 1.
        count = cityModel.selectedArea == game.areas.length - 1 ? 99 : cityModel.selectedArea + 1;
      }
      HitArea hit = HitArea.create(8);
      hit.setMargins(5, 0, 0, 5);
      hit.setFlags(134217728);

      // The button covers the whole 120 x 46 top bar, which ends at baseY.
      ScreenManager.registerButton(canvas, 4, baseY - 120, 0, 120, 46, 0x170000 | count, hit);
    }
  }

  public final void refreshLayout(boolean force) throws IOException {
    int frames = 2;
    // These lazy lookups let refreshLayout run before anything else sets game or cityModel.
    if (game == null) {
      game = GameScreen.getInstance();
    }
    if (cityModel == null) {
      cityModel = BattleScreen.getInstance();
    }
    int hours = game.colorTable.dates[2] + 1;
    // dates[2]+1 values 3-5, 6-8 and 9-11 pick variants 0-2. Everything else (1, 2, 12 and beyond)
    // falls to 3. Resource keys are therefore 10 to 13.
    if ((hours >= 3) && (hours <= 5)) {
      frames = 0;
    } else if ((hours >= 6) && (hours <= 8)) {
      frames = 1;
    } else if ((hours >= 9) && (hours <= 11)) {
      frames = 2;
    } else {
      frames = 3;
    }
    // Whenever dates[1] is 0, variant 1 is used regardless of dates[2].
    if (game.colorTable.dates[1] == 0) {
      frames = 1;
    }

    // stats[50] caches the loaded lighting variant, so the sprite set is reloaded only when the
    // variant changes or on force.
    if ((force) || (frames != cityModel.stats[50])) {
      int key = 10 + frames;

      // The previous set is released before the replacement is loaded.
      if (game.cardSprites != null) {
        game.cardSprites.release();
      }
      game.cardSprites = new ImageSet();
      game.cardSprites.load(ResourceLoader.open(1, key));

      cityModel.stats[50] = frames;
      // Reloading a variant seen before skips registration. Example: variant 2 tests and sets bit
      // 4.
      if (!Bits.hasBits(frameCounter, 1 << frames)) {
        frameCounter = Bits.setBits(frameCounter, 1 << frames);
        AnimationRegistry.register(game.cardSprites);
      }
    }
  }

}
