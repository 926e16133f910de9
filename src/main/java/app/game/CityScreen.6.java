package app.game;

import app.core.GameScreen;
import app.map.BattleScreen;
import app.map.GameMap;
import app.map.MapTile;
import app.map.SaveState;
import app.model.Achievement;
import app.model.Piece;
import app.model.Shelf;
import app.model.ShopItem;
import app.model.Staff;
import app.model.Stall;

import java.io.IOException;
import kairo.android.graphics.geom.MapPoint;
import kairo.android.ui.UiLayer;
import kairo.android.util.BitFlags;
import kairo.android.util.ObjectList;

public final class CityScreen extends GameForm {

  public static GameScreen game;

  /**
   * One pair of labels3 indices per mode, passed to showNotice.
   */
  public static final int[][] actionOffsets = {{18, 8}, {0, 3}, {0, 3}, {0, 0}, {0, 0}, {18, 3}, {0, 3}, {0, 0}, {0, 0}, {0, 0}};
  public static int gridStep = 20;
  public static int offsetY = 0;
  /**
   * Computed once when the class loads. Later changes to offsetY do not update it.
   */
  public static int viewHeight = 240 - offsetY - CityScreen.footerHeight;

  public static int pendingAction = 0;
  public static int flashTimer = 0;
  public static final int[] alphaRange = {0, 255};
  public static int frameCounter = 0;
  public int anim;
  public int selectedCol;
  public boolean dirty;
  public int costLimit;
  public int panelAlpha;
  public boolean pressed;
  public boolean hovered;
  public int level;
  private int busyFlag;
  private GameMessage pendingRequest; //待处理的消息请求
  private GameMessage cancelRequest;
  public UiLayer renderer;

  public boolean active = true;
  public GameTicker cursor2;

  public int selectedIndex4 = -1;

  public MapPoint inputBuffer = new MapPoint();
  public int[] cellIndices = new int[2];
  public int[] cellMarks = new int[2];
  public String hintText = "";
  public BattleScreen cityModel;

  public int hoverSlot = -1;
  public int mode;
  public int colCount;
  public int tick;
  public int kind;
  public long startTime;
  public int cellScale;
  public boolean done;
  public MapPoint buffer = new MapPoint();
  public MapPoint bufferB = new MapPoint();
  public ObjectList tileCache = new ObjectList();

  @Override
  public boolean update() throws IOException {


    boolean af = false;
    cityModel.onInit();

    cityModel.tickRound();


    // The reply to a choice dialog arrives here on a later frame. The tile is looked up again at
    // BattleScreen.hoverTile, so the pick is only meaningful while the hover tile is still where
    // it was when the dialog opened.
    if(pendingRequest != null) {
      int index = pendingRequest.index;
      int type = pendingRequest.kind;
      // Cleared before dispatching so that each reply is handled exactly once, even if the branch
      // below returns early.
      pendingRequest = null;

      if (type == 17) {
        ObjectList par = (ObjectList) MapTile.tilesAt(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], game.getCurrentStage());
        MapTile mt = null;
        // An index of -1 means no tile was chosen, and nothing happens.
        if (index != -1) {
          mt = (MapTile) par.items[index];
        }
        if (mt != null) {
          Shelf.removeShelf(mt, true, game.getCurrentStage(), false);
          Shelf.setTimedMessage("\u64a4\u9664\u5b8c\u6bd5");
          game.playSound(27);
          game.adjustCounter(0, 1);
        }
      } else if(type==18){
        ObjectList par = (ObjectList) MapTile.tilesAt(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], game.getCurrentStage());
        MapTile mt = null;
        if (index != -1) {
          mt = (MapTile) par.items[index];
        }
        if (mt != null) {
          Shelf.focusShelf = mt;
          Shelf.setCursorPos(BattleScreen.hoverTile);
          Shelf.setMessageIndex(7, null);
          Shelf.savedIndex = mt.rotation;
          game.displayHandler.resetPending();
          showNotice(GameScreen.labels3[36], GameScreen.labels3[3]);
        }
      } else if (type == 19) {
        ObjectList par = (ObjectList) MapTile.tilesAt(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], game.getCurrentStage());
        MapTile mt = null;
        if (index != -1) {
          mt = (MapTile) par.items[index];
        }
        if (mt != null) {
          if (mt.getType().getKind().type == 5) {
            if (mt.owner == null) {
              GameMessage msgm = new GameMessage(51);
              msgm.tile = mt;
              msgm.map = game.getCurrentStage();
              // This returns the message result directly, skipping the tick and logic passes for
              // this frame.
              return game.sendMessage(msgm);
            }
          }
          GameMessage msgm = new GameMessage(47);
          msgm.tile = mt;
          msgm.map = game.getCurrentStage();
          game.sendMessage(msgm);

        }
      }
    }
    // Adding one modulo Integer.MAX_VALUE wraps 2147483646 to 0, so tick never reaches the maximum
    // and the increment can never overflow to a negative value.
    tick = (tick + 1) % 2147483647;
    int phaseIdx = 1;


    // Number of logic passes this frame. A fixed 2 applies only in mode 0 with values[12] equal to
    // 1. Otherwise the count is read from bufferTypes, cycling through it one entry per frame, so
    // an entry of 0 gives a frame with no passes.
    if (game.colorTable.values[12] == 1) {
      phaseIdx = 2;
    }
    if (mode != 0) {
      phaseIdx = 1;
    }
    if (phaseIdx == 1) {
      cityModel.updateSpawnRate();
      cityModel.cooldown = (cityModel.cooldown + 1) % cityModel.bufferTypes.length;
      phaseIdx = cityModel.bufferTypes[cityModel.cooldown];
    }

    // busyFlag is 1 while the passes run and -1 after them. level records how far the current pass
    // got (100–106, then 199 at the end).
    busyFlag = 1;
    level = 0;
    {
      if (mode == 0 || mode == 1 || mode == 6) {
        cityModel.stepFrame();
      }

      for (int phase = 0; phase < phaseIdx; phase++) {
        colCount = (colCount + 1) % 2147483647;
        level = 100;
        game.updateParticles();
        level = 101;
        level = 102;
        // break step 跳过本轮剩余的处理；af 为 true 时结束整个循环
        step:
        {
          if (mode == 0 || mode == 7) {

            level = 103;
            // At most one block runs per pass: the first one that is not yet available and is
            // accessible. The rest of the pass is skipped.
            for (int i = 0; i < game.blocks.length; i++) {
              if (game.blocks[i] != null && !game.isAvailable(game.blocks[i].id) && game.hasAccess(game.blocks[i].name)) {
                game.runBlock(game.blocks[i].id, null, null);
                af = false;
                break step;
              }
            }

            // Each pending save counts down once per pass. When one expires, it is removed and
            // restored and the pass ends, so entries after it miss their decrement that pass.
            // Breaking right after removeAt also avoids stepping past the shifted list.
            for (int i = 0; i < game.entries.count; i++) {
              SaveState ss = (SaveState) game.entries.items[i];
              ss.level--;
              if (ss.level <= 0) {
                game.entries.removeAt(i);
                game.restoreSave(game.getGrid(ss.id), ss.name, ss.values, ss.flags, ss.lives, ss.stage);
                af = false;
                break step;
              }
            }
            level = 104;
            cityModel.update2();
            level = 105;

            {
              for (int y = 0; y < game.grid.length; y++)
                for (int x = 0; x < game.grid[y].length; x++) {
                  game.grid[y][x].tick();
                }
            }
            level = 106;


            if (renderer.isPressed(2 << 19)) {
              int[] ps = BattleScreen.pendingCost;
              GameMap gmap = game.getCurrentStage();

              if (gmap.getGridCell(ps[0], ps[1]) == null || BattleScreen.hoverTile[0] < 0) {
                af = false;
                break step;
              }
              ObjectList par;
              int rx = BattleScreen.hoverTile[0];
              int ry = BattleScreen.hoverTile[1];
              // Hover coordinates run at twice the cell resolution. For example, 10 cell columns
              // allow rx from 0 to 19.
              if (rx < 0 || rx >= gmap.cells[0].length * 2) {
                af = false;
                break step;
              }
              if (ry < 0 || ry >= gmap.cells.length * 2) {
                af = false;
                break step;
              }
              if (cityModel.currentPanel == null) {
                par = MapTile.tilesAt(rx, ry, gmap);
                // Two or more tiles share the spot, so a choice dialog is opened for the first
                // three. The answer comes back through pendingRequest as kind 19.
                if (par.count >= 2) {
                  MapTile mt1 = (MapTile) par.items[0];
                  MapTile mt2 = (MapTile) par.items[1];
                  MapTile mt3 = null;
                  if (par.count >= 3) {
                    mt3 = (MapTile) par.items[2];
                  }

                  {
                    pendingRequest = new GameMessage(19);
                    pendingRequest.first = mt1.getType();
                    pendingRequest.second = mt2.getType();
                    if (par.count >= 3) {
                      pendingRequest.third = mt3.getType();
                    }
                    game.sendMessage(pendingRequest);
                  }
                } else if (par.count == 1) {
                  MapTile mt1 = (MapTile) par.items[0];
                  // A kind-5 tile with no owner gets message 51 instead of the info message. A
                  // true result ends all passes for this frame.
                  if (mt1.getType().getKind().type == 5) {
                    if (mt1.owner == null) {


                      GameMessage msgm = new GameMessage(51);
                      msgm.tile = mt1;
                      msgm.map = game.getCurrentStage();
                      af = game.sendMessage(msgm);

                      break step;
                    }
                  }

                  {
                    boolean bc = true;
                    // Tiles with flag 2048 in zone 2 open no info message.
                    if (par.count == 1 && (BitFlags.has((mt1.getType().flags), 2048)
                        && mt1.getType().zone == 2)) {
                      bc = false;
                    }
                    if (bc) {
                      GameMessage msgm = new GameMessage(47);
                      msgm.tile = mt1;
                      msgm.map = game.getCurrentStage();
                      game.sendMessage(msgm);

                    }
                  }
                }
              } else {

                {
                  // With a panel selected, cityModel mode 0 starts the camera move (mode 3).
                  // Panels with registry 2 send nothing, and staff kinds other than 0 and 1 send
                  // nothing.
                  if (cityModel.mode == 0) {
                    setMode(3);
                    cityModel.setSelectedIndex(1);

                  } else if (cityModel.currentPanel.registry != 2) {
                    Staff cc = cityModel.currentPanel.getSalary();

                    if (cc.kind == 1) {

                      GameMessage msgm = new GameMessage(33);
                      msgm.map = gmap;
                      msgm.staff = cc;
                      game.sendMessage(msgm);
                    } else if (cc.kind == 0) {

                      GameMessage msgm = new GameMessage(45);
                      msgm.map = gmap;
                      msgm.staff = cc;
                      msgm.worker = cityModel.currentPanel;
                      game.sendMessage(msgm);
                    }
                  }
                }
              }
            } else {
              if (game.isKeyPressed(8)) {
                af = paintOwnership(cancelRequest);

                break step;
              } else if (game.isKeyPressed(7)) {
                af = paintOwnership(new GameMessage(6));

                break step;
              } else if (game.isKeyPressed(18)) {
                setMode(5);
              }
            }
          } else if (mode == 1) {

            // Build mode. Shelf.messageIndex selects the sub-state: 0 places, 1 sets a range
            // origin, 2 fills the range, 3 removes, 5 removes a line, 6 picks up a tile to move, 7
            // drops it.
            Shelf selected = getSelectedItem();
            {
              Shelf.tickMessage(selected);

              GameMap gmap = game.getCurrentStage();
              cityModel.elapsedTicks = 0;
              // Each of these blocks runs only while isAvailable reports it false.
              if (Shelf.messageIndex == 0 && selected.effectKind != -1) {
                if (!game.isAvailable(169)) {
                  game.runBlock(169, null, null);
                }
              }
              if (Shelf.messageIndex == 6 || Shelf.messageIndex == 7) {
                if (!game.isAvailable(155)) {
                  game.runBlock(155, null, null);
                }
              } else if (Shelf.messageIndex == 4 || Shelf.messageIndex == 5 || Shelf.messageIndex == 3 || Shelf.messageIndex == 2) {

              } else {
                Piece pc = selected != null ? selected.getKind() : null;

                {
                  if (pc.type == 18) {
                    if (!game.isAvailable(154)) {
                      game.runBlock(154, null, null);
                    }
                  } else if (pc.type == 5) {
                    if (!game.isAvailable(157)) {
                      game.runBlock(157, null, null);
                    }
                  } else if (pc.type == 6) {
                    if (!game.isAvailable(160)) {
                      game.runBlock(160, null, null);
                    }
                  } else if (selected.zone == 2) {
                    if (!game.isAvailable(159)) {
                      game.runBlock(159, null, null);
                    }
                  }
                }
              }

              for (int i = 0; i < gmap.getCharacters().count; i++) {
                MapTile ch = (MapTile) gmap.getCharacters().items[i];
                ch.advanceBonus();
              }

              if (renderer.isPressed(2 << 19)) {
                int site[] = BattleScreen.pendingCost;
                int scrDim[] = BattleScreen.hoverTile;
                if (canPlace(selected, gmap, true)) {

                  // The price depends on the sub-state. Moving costs 300, states 3, 4 and 5 are
                  // free, and a range costs the mask per matching tile (mask 50 over 4 tiles gives
                  // 200). A price above limits[0] runs block 7 and cancels the press.
                  int pr = 0;//物品价格
                  if (Shelf.messageIndex == 6 || Shelf.messageIndex == 7) {
                    pr = 300;
                  } else if (Shelf.messageIndex == 4 || Shelf.messageIndex == 5) {

                  } else if (Shelf.messageIndex == 3) {

                  } else if (Shelf.messageIndex == 2) {

                    pr = selected.getMask() * Shelf.countMatchingTiles(scrDim, selected, game.getCurrentStage(), true);
                  } else {

                    pr = selected != null ? selected.getMask() : 0;
                  }

                  if (pr > 0) {
                    if (pr > game.colorTable.limits[0]) { //玩家金币不够
                      game.runBlock(7, null, null);
                      af = false;

                      break step;
                    }
                  }

                  int rotation = Shelf.savedIndex;
                  GameMap ph = game.getCurrentStage();
                  {
                    if (Shelf.messageIndex == 0) {
                      Shelf chosen = getSelectedItem();

                      MapTile pm = placePiece(chosen, site, scrDim, rotation, ph, false);

                      // Paid types use one level of the focused zone and record the zone id in
                      // extra[0]. When the zone's upgradeLevel reaches 0, control goes to mode 8.
                      if (chosen.isPaidType()) {
                        Stall zone = Shelf.focusZone;
                        zone.decrementLevel();
                        pm.extra[0] = zone.id;
                        pm.extra[1] = 0;
                        pm.recalcStats();
                        zone.unlock();

                        pm.counters[2] = 0;
                        ph.currentStage.advance(ph);


                        Shelf.setTimedMessage("\u8bbe\u7f6e\u5b8c\u6bd5");
                        if (Shelf.focusZone.upgradeLevel <= 0) {
                          setMode(8);
                        }
                      }

                      if ((BitFlags.has(chosen.flags, 1 << 7))) {
                        pm.stats[0] = ((Shelf.buildMode).id);
                        pm.stats[1] = 0;
                      }

                      // The first time, this runs block 158; after that it runs block 188. Both
                      // run only when flag 4 is set on the current stage path.
                      if ((BitFlags.has(chosen.flags, 1 << 4))) {
                        if (!game.isAvailable(158)) {
                          if (BitFlags.has(game.paths[ph.currentStage.stageIds[0]].flags, 4)) {
                            game.runBlock(158, null, null);
                          }
                        } else {
                          if (BitFlags.has(game.paths[ph.currentStage.stageIds[0]].flags, 4)) {
                            game.runBlock(188, null, null);
                          }
                        }
                      }
                      // Pieces with flag 1 << 12 have a limited count. Using the last one goes to
                      // mode 8.
                      if ((BitFlags.has(chosen.flags, 1 << 12))) {
                        chosen.addValue(-1);
                        if (chosen.currentValue <= 0) {
                          setMode(8);
                        }
                      }

                      int k1 = chosen.getKind().id;

                      // The effect payload is {x, y, kind id} of the placed piece.
                      EffectManager.spawn(3, 0, 0, -1, null).payload = new int[]{scrDim[0], scrDim[1], k1};
                    } else if (Shelf.messageIndex == 1) {
                      Shelf.setOrigin(scrDim);
                      Shelf.setMessageIndex(2, null);
                    } else if (Shelf.messageIndex == 2) {
                      Shelf chosen = getSelectedItem();
                      int count = Shelf.countMatchingTiles(scrDim, chosen, ph, false);

                      Shelf.setMessageIndex(1, null);
                      long k1 = (long) (chosen.getMask() * count);

                      game.adjustCounter((k1), 1);

                      Shelf.setTimedMessage("\u8bbe\u7f6e\u5b8c\u6bd5");
                      game.playSound(26);
                    } else if (Shelf.messageIndex == 3) {
                      ObjectList par = null;

                      par = MapTile.tilesAt(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], game.getCurrentStage());
                      if (par.count >= 2) {
                        MapTile mt1 = (MapTile) par.items[0];
                        MapTile mt2 = (MapTile) par.items[1];
                        MapTile mt3 = null;
                        if (par.count >= 3) {
                          mt3 = (MapTile) par.items[2];
                        }

                        {

                          pendingRequest = new GameMessage(17);
                          pendingRequest.first = mt1.getType();
                          pendingRequest.second = mt2.getType();
                          if (par.count >= 3) {
                            pendingRequest.third = mt3.getType();
                          }
                          game.sendMessage(pendingRequest);
                        }
                      } else {
                        if (par.count == 1) {
                          MapTile mt1 = (MapTile) par.items[0];
                          Shelf.removeShelf(mt1, true, ph, false);
                          Shelf.setTimedMessage("\u64a4\u9664\u5b8c\u6bd5");
                          game.playSound(27);
                          game.adjustCounter(0, 1);
                        } else {
                          // An empty spot on a non-empty ground tile (tileType other than -1)
                          // switches to line removal at that cell. Note that tiles is indexed
                          // [y][x].
                          if (par.count == 0) {
                            if (ph.tiles[scrDim[1]][scrDim[0]].tileType != -1) {
                              Shelf.setTargetCell(scrDim);
                              Shelf.setMessageIndex(5, null);
                            }
                          }
                        }
                      }
                      cityModel.applyTileModifiers(ph);
                    } else if (Shelf.messageIndex == 5) {
                      int lineCount = Shelf.blockLine(ph, scrDim);

                      {
                        Shelf.setMessageIndex(3, null);
                        Shelf.setTimedMessage("\u64a4\u9664\u5b8c\u6bd5");
                        game.adjustCounter((long) (lineCount * 0), 1);
                        game.playSound(27);
                        cityModel.applyTileModifiers(ph);
                      }
                    } else if (Shelf.messageIndex == 6 || Shelf.messageIndex == 7) {
                      MapTile mt2 = null;

                      ObjectList par = null;

                      if (Shelf.messageIndex == 6) {

                        // Several tiles on the spot open a choice dialog (kind 18). A single tile
                        // is picked up directly and keeps its rotation.
                        par = MapTile.tilesAt(scrDim[0], scrDim[1], ph);
                        if (par.count >= 2) {
                          MapTile mt1 = (MapTile) par.items[0];
                          MapTile mt22 = (MapTile) par.items[1];
                          MapTile mt3 = null;
                          if (par.count >= 3) {
                            mt3 = (MapTile) par.items[2];
                          }

                          {
                            pendingRequest = new GameMessage(18);
                            pendingRequest.first = mt1.getType();
                            pendingRequest.second = mt22.getType();
                            if (par.count >= 3) {
                              pendingRequest.third = mt3.getType();
                            }
                            game.sendMessage(pendingRequest);
                          }
                        } else {
                          if (par.count == 1) {
                            MapTile mt1 = (MapTile) par.items[0];
                            Shelf.focusShelf = mt1;
                            Shelf.setCursorPos(scrDim);
                            Shelf.setMessageIndex(7, null);
                            Shelf.savedIndex = mt1.rotation;
                            game.displayHandler.resetPending();
                            showNotice(GameScreen.labels3[36], GameScreen.labels3[3]);
                          }
                        }
                      } else if (Shelf.messageIndex == 7) {
                        // The copy is placed and given the old tile's state before the original is
                        // removed, so copyState still has its source.
                        mt2 = placePiece(Shelf.focusShelf.getType(), site, scrDim, rotation, ph, true);
                        MapTile.copyState(Shelf.focusShelf, mt2, ph);
                        Shelf.removeShelf(Shelf.focusShelf, false, ph, true);
                        Shelf.setMessageIndex(6, null);
                        {
                          // mode is 1 here, so the notice uses actionOffsets[1].
                          int m1[] = actionOffsets[mode];
                          if (m1 != null) {
                            showNotice(GameScreen.labels3[m1[0]], GameScreen.labels3[m1[1]]);
                          }
                        }
                        game.playSound(26);
                        long k1 = 300;
                        game.adjustCounter((k1), 1);
                        game.displayHandler.resetPending();

                        cityModel.applyTileModifiers(ph);

                        Shelf.focusShelf = null;
                        cityModel.applyTileModifiers(ph);
                      }
                    }
                  }
                }
              } else {
                if (game.isKeyPressed(3)) {

                  // Back key: states 0, 1, 3, 4 and 6 leave build mode. The others step back to
                  // their parent state (2 to 1, 5 to 3, 7 to 6).
                  if (Shelf.messageIndex == 0 || Shelf.messageIndex == 1 || Shelf.messageIndex == 3 || Shelf.messageIndex == 4 || Shelf.messageIndex == 6) {
                    sendBuildCommand(Shelf.selectedIndex);
                    game.displayHandler.resetPending();
                  } else if (Shelf.messageIndex == 2) {
                    Shelf.setMessageIndex(1, null);
                  } else if (Shelf.messageIndex == 5) {
                    Shelf.setMessageIndex(3, null);
                  } else if (Shelf.messageIndex == 7) {
                    Shelf.setMessageIndex(6, null);
                    {
                      int m1[] = actionOffsets[mode];
                      if (m1 != null) {
                        showNotice(GameScreen.labels3[m1[0]], GameScreen.labels3[m1[1]]);
                      }
                    }
                  }
                } else if (game.isKeyPressed(36)) {
                  Shelf gc = Shelf.messageIndex == 7 ? Shelf.focusShelf.getType() : selected;
                  if (BitFlags.has(gc.flags, 1 << 2)) {//2方向
                    // Two-direction pieces toggle between 0 and 3. Any other value snaps to 0; for
                    // example, 1 becomes 2, which then becomes 0.
                    Shelf.savedIndex = 3 - Shelf.savedIndex;
                    //0->3->0
                    if (Shelf.savedIndex == 0 || Shelf.savedIndex == 3) {

                    } else {
                      Shelf.savedIndex = 0;
                    }
                  } else {
                    // Other pieces cycle 0, 1, 2, 3, 0.
                    Shelf.savedIndex = (Shelf.savedIndex + 1 + 4) % 4;
                  }

                  tick = 0;
                }
              }
            }
          } else if (mode == 3) {
            if (cityModel.currentPanel == null) {
              setMode(0);
              af = false;
              break step;
            } else {

              int targetPos[] = cityModel.currentPanel.skillNames;

              MapPoint cursorPos = BattleScreen.cursorPoint;
              MapPoint delta = cityModel.cameraRotation;

              // Moves the cursor toward the panel's position by a step ts that depends on the
              // distance, using bounds 10–150 and 5–26.
              float distance = (float) Math.sqrt((((targetPos[0] - cursorPos.x) * (targetPos[0] - cursorPos.x)) + ((targetPos[1] - cursorPos.y) * (targetPos[1] - cursorPos.y))));
              float ts = GameScreen.interpolate(distance, 10.0F, 150.0F, 5.0F, 26.0F, true);

              BattleScreen.cursor.x = targetPos[0];
              BattleScreen.cursor.y = targetPos[1];

              // Snapping once within one step prevents overshoot. It also means the division below
              // is reached only when distance is at least ts.
              if (distance < ts) {
                BattleScreen.cursorPoint.x = targetPos[0];
                BattleScreen.cursorPoint.y = targetPos[1];
                BattleScreen.cursor.x = targetPos[0];
                BattleScreen.cursor.y = targetPos[1];

                setMode(0);
              } else {
                // This is a step vector of length ts. For example, an offset of (30, 40) has
                // distance 50, and with ts 10 it gives (6, 8).
                delta.x = (targetPos[0] - cursorPos.x) * ts / distance;
                delta.y = ts * (targetPos[1] - cursorPos.y) / distance;

                BattleScreen.cursorPoint.setFrom(delta);
                BattleScreen.cursor.setFrom(delta);
              }
            }

          } else if (mode == 4) {
          } else if (mode == 5) {
            if (game.activeScenes.length > 0) {


              int dst = cityModel.mode2;

              if (renderer.isPressed(1 << 16)) {
                // Paging past either end of the scene list gives 99 instead of wrapping. For
                // example, with 3 scenes, going forward from index 2 gives 99 and going back from
                // 0 gives 99. The store is reopened only when the target changes.
                if (cityModel.mode2 == 0) {
                  dst = 99;
                } else {
                  dst--;
                  dst = (dst + game.activeScenes.length) % game.activeScenes.length;
                }
              }
              if (renderer.isPressed(1 << 18) || game.isKeyPressed(18)) {
                if (cityModel.mode2 == game.activeScenes.length - 1) {
                  dst = 99;
                } else {
                  dst++;
                  dst = (dst + game.activeScenes.length) % game.activeScenes.length;
                }
              }

              if (dst != cityModel.mode2) {
                cityModel.openStore(false, dst);
              }
            }
            if (renderer.isTapped(1 << 17) || renderer.isTapped(1 << 19) || renderer.isTapped(1 << 20)) {
              setMode(0);
            } else if (game.isKeyPressed(3)) {
              setMode(0);
            }
          } else if (mode == 6) {
            Shelf.tickMessage(null);

            GameMap gmap = game.getCurrentStage();
            for (int i = 0; i < gmap.getCharacters().count; i++) {
              MapTile ch = (MapTile) gmap.getCharacters().items[i];
              ch.advanceBonus();
            }

            if (renderer.isPressed(2 << 19)) {
              int[] site = BattleScreen.hoverTile;
              int[] dimension = BattleScreen.hoverTile;

              // When hasConflict returns false, the press is refused with a message and nothing is
              // used.
              if (!hasConflict()) {
                Shelf.setTimedMessage("\u6b64\u5904\u65e0\u6cd5\u4f7f\u7528");

                af = false;
                break step;
              }
              game.playSound(25);

              int[] coord = BattleScreen.hoverTile;
              coord = BattleScreen.hoverTile;
              ObjectList list = collectNeighbors(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1]);
              ShopItem tmpr = getCurrentTeam();
              GameMap stage = game.getCurrentStage();
              // A tile whose path covers several of the listed cells gets the effect once per
              // covered cell.
              for (int i = 0; i < list.count; i++) {
                int[] cell = (int[]) list.items[i];

                for (int j = 0; j < stage.characters.count; j++) {
                  MapTile tile = (MapTile) stage.characters.items[j];

                  if (!isCompatible(tile, tmpr)) continue;
                  int[][] cells = tile.getPathCells2();

                  boolean found = false;
                  for (int k = 0; k < cells.length; k++) {
                    if (cells[k][0] == cell[0] && cells[k][1] == cell[1]) {
                      found = true;
                      break;
                    }
                  }
                  if (found) {
                    // Requirement 1 sets bit 1 and runs 36 effect frames. Requirement 3 adds
                    // bonusValue to extra[2]. Requirement 4 fills extra[1] to the maximum.
                    // Requirement 5 sets the delay to subCell * 24.
                    if (tmpr.requirement == 1) {
                      tile.flags = (BitFlags.add(tile.flags, 1));
                      tile.effectFrames = 36;

                      tile.recalcStats();
                      Shelf.updateShelves(stage, false);

                      cityModel.adjustLuck(20, false);
                      cityModel.addToPhase(Achievement.costs[11], 11);

                      Shelf.setTimedMessage("\u7529\u5356\u6d3b\u52a8\u5f00\u59cb!");
                      tile.pushAt(7, 0, 0);
                    } else if (tmpr.requirement == 3) {
                      tile.extra[2] += tmpr.bonusValue;

                      Shelf.setTimedMessage("\u53ef\u9648\u5217\u6570\u4e0a\u5347!");
                      tile.pushAt(5, tmpr.bonusValue, 0);
                    } else if (tmpr.requirement == 4) {
                      tile.extra[1] = tile.getMaxHp();

                      Shelf.setTimedMessage("\u53ef\u9648\u5217\u6570\u5230\u8fbe\u9876\u70b9!");
                      tile.pushAt(6, 0, 0);
                    } else if (tmpr.requirement == 5) {
                      tile.delay = (GameScreen.subCell * 24);

                      Shelf.setTimedMessage("\u63fd\u5ba2\u6570\u4e0a\u5347!");
                      tile.pushAt(8, 0, 0);
                    }
                    game.displayHandler.applyShopItem(tmpr);
                  }
                }
              }

              // The item loses one level per use, whether or not any tile matched. At level 0,
              // control returns to mode 0.
              ShopItem item = getCurrentTeam();
              item.decreaseLevel();

              if (item.currentLevel == 0) {
                setMode(0);
              }
            } else if (game.isKeyPressed(3)) {
              setMode(0);
            }
          } else if (mode == 8) {
            // colCount advances once per pass. Once it reaches 12, build mode is left.
            if (colCount >= 12) {
              sendBuildCommand(Shelf.selectedIndex);
            }
          } else if (mode == 9) {
            // This sends message 14 once and ends all passes for the frame.
            setMode(0);

            paintOwnership(new GameMessage(14));
            af = true;

            break step;
          }

          // Effects tick and the cancel key is checked on every pass that is not cut short by
          // break step.
          game.tickEffects();

          if (game.isKeyPressed(8)) {
            af = paintOwnership(cancelRequest);
          } else {
            // Time advances only in mode 0.
            if (mode == 0) {
              advanceTime(getDelay(delaySource()));
            }
            level = 199;
            af = false;
          }
        }
        if (af) {
          break;
        }
      }
      busyFlag = -1;
      return true;
    }
  }
}
