package app.game;

import app.model.Achievement;
import app.model.Card;
import app.model.Job;
import model.Stage;
import app.model.Staff;
import app.map.BattleScreen;
import app.map.City;
import app.map.GameMap;
import app.map.MapTile;
import map.Tile;
import app.map.Unit;
import app.core.GameScreen;
import kairo.android.engine.geom.MapPoint;
import kairo.android.ui.Camera;
import kairo.android.ui.UiLayer;
import kairo.android.util.BitFlags;
import kairo.android.util.ObjectList;

public final class CityScreen extends Board
{
//	◇ フィールド & 定数

	public static GameScreen game;

	public static final int[][] actionOffsets = {
		 {18, 8}
	  ,{0, 3}
	  ,{0, 3}
	  ,{0, 0}
	  ,{0, 0}
	  ,{18, 3}
	  ,{0, 3}
	  ,{0, 0}
	  ,{0, 0}
	  ,{0, 0}
	};

	public static int headHeight = 20;
	public static int footerHeight = 0;

	/**
	 * This is evaluated once when the class is initialized. Changing footerHeight later does not
	 * update it.
	 */
	public static int viewHeight = 240 - CityScreen.footerHeight - CityScreen.offsetY;

	public static int flashTimer = 0;
	public static int[] alphaLevels = {190, 255, 255, 190};
	public static final int[] shades = {30, 0, 80, 128};
	public static final int[] alphaRange = {0, 255};
	public static final int[] dotSizes = {20, 30, 50};
	private static int dragStep = 0;

	public boolean hideMapAndBar;
	public MapPoint inputBuffer = new MapPoint();
	public UiLayer renderer;
	private Camera camera;
	public BattleScreen cityModel;
	public int mode;
	public long startTime;
	public int tick;
	public int level;
	public int phase;
	public int anim;
	private int busyFlag;
	public int frameTicks;
	public int[] cellCoords = new int[2];
	public int kind;
	public int costLimit;
	public boolean dirty;
	public boolean active = true;
	public String hintText = "";
	public int cursor = -1;
	public int hoverSlot = -1;
	public MapPoint buffer = new MapPoint();
	public MapPoint bufferB = new MapPoint();
	public int anchorY;
	public int cellScale;
	public int pickState;
	public int baseTop;
	public int panelAlpha;
	public int selectedIndex4 = -1;
	private int[] scrollPos = new int[2];
	public MapCursor mapCursor;
	private CellEvent pendingEvent;
	private CellEvent cancelRequest;

//	◇ メソッド

	public final int update(int delta)
	{
		// 4週分の経過を1440分に換算した時刻
		int minuteBefore = (int)GameScreen.interpolate((long)game.calendar.date[4] + 108000 * game.calendar.date[3], 0L, 432000L, 0L, 1440L, true);
		// 432000 ticks map to 1440 minutes, so one minute is 300 ticks. Each step of date[3] adds
		// 108000 ticks, which is 360 minutes or 6 hours.
		int h1 = minuteBefore / 60;
		// Time includes this update's delta. Hour handlers below fire only when the hour changes,
		// and only for the new hour h2. A delta that spans several hours skips the hours in
		// between.
		int minuteAfter = (int)GameScreen.interpolate((long)game.calendar.date[4] + delta + 108000 * game.calendar.date[3], 0L, 432000L, 0L, 1440L, true);
		int h2 = minuteAfter / 60;

		// new year event
		if (game.calendar.date[2] + 1 == 12 && minuteBefore < 1439 && minuteAfter >= 1439)
		{
			this.cityModel.setMode(6);
			CellEvent qc = new CellEvent(149);
			qc.kind = 2;
			qc.amount = 1;
			GameScreen.queueEvent(qc);
			game.runBlock(103, null, null);
			qc = new CellEvent(106);
			GameScreen.queueEvent(qc);
			game.runBlock(106, null, null);
			qc = new CellEvent(52);
			GameScreen.queueEvent(qc);
			game.runBlock(87, null, null);
		}

		if (h1 != h2)
		{
			// A stats[3] of -1 turns off both the stats[3] branch and the stats[2] branch below.
			if (h2 == this.cityModel.stats[3] && this.cityModel.stats[3] != -1)
			{
				for (int p = 0; p < game.activeScenes.length; p++)
				{
					GameMap map = game.activeScenes[p];
					Stage stage = map.currentStage.getTemplate();
					for (int i = 0; i < map.guests.size; i++)
					{
						City c = (City)map.guests.items[i];
						if (c.state != 0)
						{
							continue;
						}
						if (BitFlags.has(c.flags, 64))
						{
							continue;
						}
						if (stage.status == 0 && BitFlags.has(c.flags, 65536))
						{
							continue;
						}
						c.resetMovement();
						int cost = c.computeCost();
						if (cost > 0)
						{
							c.moveTo(cost, c.targetPos[0], c.targetPos[1], true);
						}
						c.setSpeed(-1);
						c.setTarget(-1, 0, 0);
						c.flags = BitFlags.set(c.flags, 1048576);
						c.flags = BitFlags.clear(c.flags, 8388608);
						c.pathIndex = 0;
					}
				}
			}
			else if (h2 == this.cityModel.stats[2])
			{
				if (this.cityModel.stats[3] != -1)
				{
					for (int p = 0; p < game.activeScenes.length; p++)
					{
						GameMap map = game.activeScenes[p];
						for (int i = 0; i < map.rides.size; i++)
						{
							int[] p2 = (int[])((Object[])map.rides.items[i])[0];
							if (p2[1] != 0)
							{
								continue;
							}
							if (p2[8] == 1)
							{
								continue;
							}
							int x = p2[2];
							int y = p2[3];
							// Each gridPoints cell holds two positions per axis. Odd x moves half
							// a 40x20 cell right and up, and odd y moves it right and down. For
							// example, x=3, y=4 reads cell [2][1] and then adds (20, -10).
							int cx = map.gridPoints[y / 2][x / 2][0];
							int cy = map.gridPoints[y / 2][x / 2][1];
							if (x % 2 == 1)
							{
								cx += 40 / 2;
								cy -= 20 / 2;
							}
							if (y % 2 == 1)
							{
								cx += 40 / 2;
								cy += 20 / 2;
							}
							if (p2[0] == 0)
							{
								cx += 38;
								cy += 31;
							}
							else if (p2[0] == 1)
							{
								cx += 23;
								cy += 22;
							}
							game.enqueueCommand(7, p, cx, cy);
						}
					}
					this.cityModel.stats[5] = 0;
					game.playSound(15);
				}
			}
		}

		if (h1 != h2)
		{
			for (int p = 0; p < game.activeScenes.length; p++)
			{
				GameMap map = game.activeScenes[p];
				for (int k = 0; k < map.slots.length; k++)
				{
					if (map.slots[k] == null)
					{
						continue;
					}
					Staff staff = map.slots[k];
					if (this.cityModel.flags[0] != 0)
					{
						if (this.cityModel.activeUnits.indexOf(staff) != -1)
						{
							continue;
						}
					}
					// Skips this staff only when buildingLevels[0] is neither 100 nor 5 and a
					// different character is current.
					if (!(this.cityModel.buildingLevels[0] == 100 || this.cityModel.buildingLevels[0] == 5 || this.cityModel.currentChar == null || this.cityModel.currentChar.serial != staff.serial))
					{
						continue;
					}
					City ct = null;
					for (int i = 0; i < map.workers.size; i++)
					{
						ct = (City)map.workers.items[i];
						if (staff.serial == ct.getStaff().serial)
						{
							break;
						}
						// ct is cleared on a mismatch, so after the loop it is null unless the
						// serial matched.
						ct = null;
					}
					if (ct == null)
					{
						//まだキャラクターが配置されていない
						this.cityModel.findCharFor(staff, map);
					}
					else
					{
						if (BitFlags.has(ct.flags, 1))
						{
							int[] moveState = staff.moveState;
						}
					}
				}
			}
			if (isInMainRound())
			{
				for (int p = 0; p < game.activeScenes.length; p++)
				{
					GameMap map = game.activeScenes[p];
					for (int k = 0; k < map.characters.size; k++)
					{
						MapTile mapTile = (MapTile)map.characters.items[k];
						// Counts down once per hour, and only inside the main round. Flag 1 is
						// cleared when the count reaches zero.
						if (mapTile.cooldown > 0)
						{
							mapTile.cooldown--;
							if (mapTile.cooldown == 0)
							{
								mapTile.flags = BitFlags.clear(mapTile.flags, 1);
							}
						}
					}
				}
			}
			if (isInMainRound() && this.cityModel.stats[44] != 0)
			{
				// Moves luck by 3 against the sign of stats[44].
				this.cityModel.adjustLuck(this.cityModel.stats[44] > 0 ? -3 : 3, true);
			}
			// The labelled block lets the case with no scenes drop out with eventState set back to
			// 0. It fires at hour 10 when stats[3] is -1, otherwise at stats[2] + 2.
			spawnEvent:
			if (this.cityModel.eventState[0] == 1)
			{
				if (h2 == (this.cityModel.stats[3] == -1 ? 10 : this.cityModel.stats[2] + 2))
				{
					Staff staff = game.actors[this.cityModel.eventState[1]];
					GameMap t = null;
					ObjectList list = new ObjectList();
					for (int i = 0; i < game.activeScenes.length; i++)
					{
						if (game.activeScenes[i].currentStage.acceptsStaff(staff))
						{
							list.add(game.activeScenes[i]);
						}
					}
					// If no scene accepts the staff, every scene becomes a candidate.
					if (list.size == 0)
					{
						for (int i = 0; i < game.activeScenes.length; i++)
						{
							list.add(game.activeScenes[i]);
						}
						if (list.size == 0)
						{
							this.cityModel.eventState[0] = 0;
							break spawnEvent;
						}
					}
					staff.flags = BitFlags.set(staff.flags, 128);
					for (int i = 0; i < list.size; i++)
					{
						GameMap map2 = (GameMap)list.items[i];
						if (staff.costA != map2.currentStage.ids[0])
						{
							continue;
						}
						t = map2;
						break;
					}
					// A scene whose stage ids[0] equals costA is preferred. Otherwise one is
					// picked at random.
					if (t == null)
					{
						int a = GameScreen.randomInt(list.size);
						t = (GameMap)list.items[a];
					}
					Unit u = new Unit();
					u.id = Unit.countIds(t);
					u.initPoints();
					// The unit and the actor are linked both ways through links/target and
					// job/slot, before prepare() runs.
					u.links = new City[1];
					t.getFacilities().add(u);
					int no = City.nextId();
					City c = BattleScreen.createActor(0, no, staff.entryId, t, staff);
					c.ownerSlots = new int[4];
					c.ownerSlots[0] = 0;
					t.getGuests().add(c);
					c.job = u;
					c.slot = 0;
					u.links[0] = c;
					u.target = c;
					c.prepare();
					for (int i = 0; i < u.points.length; i++)
					{
						u.advance();
					}
					u.applyScoreMultipliers();
					game.runBlock(121, staff.surname, null);
					game.enqueueStoryCommand(staff.skillTableA, game.calendar.stamp[0], null, 0, 1, staff.entryId);
					if (this.cityModel.hasSelection)
					{
						game.cameraController.focusOn(t.id, 3);
					}
					else
					{
						int oldStageId = game.getCurrentStage().id;
						this.cityModel.mode2 = t.id;
						CityScreen t2 = game.displayHandler;
						int dest = this.cityModel.mode2;
						t2.enterScreen(false, oldStageId, 0);
						this.mapCursor.attach(game.displayHandler);
					}
					game.displayHandler.setMode(3);
					this.cityModel.setSelectedIndex(1);
					this.cityModel.currentPanel = c;
					this.cityModel.eventState[0] = 2;
				}
			}

			for (int p = 0; p < game.activeScenes.length; p++)
			{
				BattleScreen.applyTileModifiers(game.activeScenes[p]);
			}
			if (h2 == 1)
			{
				for (int p = 0; p < game.activeScenes.length; p++)
				{
					GameMap map = game.activeScenes[p];
					for (int i = 0; i < map.characters.size; i++)
					{
						MapTile tile = (MapTile)map.characters.items[i];
						if (tile.getType().getKind().typeId == 6)
						{
							tile.level = 0;
						}
					}
				}
			}

			if (h2 == 3 || h2 == 15)
			{
				int count = 0;
				int count2 = 0;
				for (int p = 0; p < game.activeScenes.length; p++)
				{
					GameMap map = game.activeScenes[p];
					for (int i = 0; i < map.characters.size; i++)
					{
						MapTile tile1 = (MapTile)map.characters.items[i];
						if (BitFlags.has(tile1.getType().flags, 128))
						{
							Card card = tile1.getSpecies();
							if (card != null)
							{
								if (tile1.stats[1] < 100)
								{
									// The division runs first, so a count below 100 gives 0. For
									// example, count 250 with stats[1] at 60 gives 2 * 40 = 80.
									int cash = card.count / 100 * (100 - tile1.stats[1]);
									count += cash;
									count2 += 100 - tile1.stats[1];
									tile1.stats[1] = 100;
									map.currentStage.addAmount(cash);
									map.currentStage.subtractAmount(-cash);
									map.refreshVisibility();
								}
							}
						}
					}
				}
				if (count > 0)
				{
					game.adjustCounter((long)count, 0);
					game.showMessage(20, count2 + "\t-" + count, -count);
				}
			}

			if (h2 == 5)
			{
				int gc = 0;

				for (int p = 0; p < game.activeScenes.length; p++)
				{
					GameMap map2 = game.activeScenes[p];
					for (int i = 0; i < map2.characters.size; i++)
					{
						MapTile tile1 = (MapTile)map2.characters.items[i];
						gc += tile1.values[3];
						map2.currentStage.addAmount(tile1.values[3]);
						map2.currentStage.subtractAmount(-tile1.values[3]);
					}
				}
				int owner = gc;

				for (int p = 0; p < this.cityModel.buildings.size; p++)
				{
					Staff staff = (Staff)this.cityModel.buildings.items[p];
					if (staff.targetIndex != -1)
					{
						if (staff.targetIndex < game.activeScenes.length)
						{
							owner += staff.getJobScore();
							game.activeScenes[staff.targetIndex].currentStage.addAmount(staff.getJobScore());
							game.activeScenes[staff.targetIndex].currentStage.subtractAmount(-staff.getJobScore());
							staff.targetIndex = -1;
						}
					}
				}
				for (int p = 0; p < this.cityModel.buildings.size; p++)
				{
					Staff staff = (Staff)this.cityModel.buildings.items[p];
					if (staff.facility == null)
					{
						if (staff.targetIndex == -1)
						{
							// Heals 30% of stat 0, rounded down. A stat of 57 gives 17.
							staff.restoreHp(staff.getStat(0) * 30 / 100);
						}
					}
				}
				BattleScreen.assignShopIndices();

				game.showMessage(6, GameScreen.formatNumber((long)owner) + "\u5143", -owner);
				// Counter 1 gets the tile income, and counter 2 gets the staff job scores.
				game.adjustCounter((long)gc, 1);
				game.adjustCounter((long)(owner - gc), 2);

				for (int p = 0; p < game.activeScenes.length; p++)
				{
					GameMap map2 = game.activeScenes[p];
					for (int k = 0; k < map2.slots.length; k++)
					{
						if (map2.slots[k] == null)
						{
							continue;
						}
						Staff staff = map2.slots[k];
						// Capped at 80.
						staff.lastAction[1] = GameScreen.minInt(staff.lastAction[1] + 1, 80);
					}

					// Compares tens of rank. For example, rank 35 against stats[29] of 20 gives 3
					// > 2, so the bonus is paid and stats[29] becomes 30. Only one step of ten is
					// paid per map per hour.
					if (map2.calcRank() / 10 > this.cityModel.stats[29] / 10)
					{
						this.cityModel.addToPhase(Achievement.costs[8], 8);
						this.cityModel.stats[29] += 10;
					}
				}
			}

			for (int p = 0; p < 4; p++)
			{
				// With p from 0 to 3, this matches hours 4, 10, 16 and 22.
				if (h2 == p * (24 / 4) + 4)
				{
					for (int pp = 0; pp < game.activeScenes.length; pp++)
					{
						GameMap map = game.activeScenes[pp];
						for (int k = 0; k < map.characters.size; k++)
						{
							MapTile tile1 = (MapTile)map.characters.items[k];
							if (tile1.getType().isPaidType())
							{
								if (tile1.getLinked() != null)
								{
									if (map.pickTarget(tile1.getLinked()) == false)
									{
										tile1.lifetime = GameMap.cycleLength;
									}
								}
							}
						}
					}
				}
			}

			//5時
			if (h2 == 5)
			{
				this.cityModel.trySpawnEnemy();
			}

			//6時
			if (h2 == 6)
			{
				if (this.cityModel.hasFlag(34359738368L) == false)
				{
					if (game.isAvailable(170) == false)
					{
						Tile t = null;
						for (int x = 0; x < game.grid.length; x++)
						{
							for (int y = 0; y < game.grid[x].length; y++)
							{
								if (game.grid[x][y].occupant != null)
								{
									if (game.grid[x][y].occupant.type == 1)
									{
										t = game.grid[x][y];
										break;
									}
								}
							}
							if (t != null)
							{
								// Also leaves the outer loop, so t is the first type-1 occupant in
								// x-major order.
								break;
							}
						}
						if (t != null)
						{
							game.cameraController.cameraPos[0] = t.position[0];
							game.cameraController.cameraPos[1] = t.position[1];
							game.runBlock(170, this.cityModel.getCurrentSetting().name + "\t" + t.getMapchipData().getDefinition().name, null);
						}
					}
				}
			}


			//7時
			if (h2 == 7)
			{
				this.cityModel.collectUnits();
			}

			//8時
			if (h2 == 8)
			{
				BattleScreen.notifyNewEntries();
			}

			//10時
			if (h2 == 10)
			{
				this.cityModel.flushNotice();
			}

			//13時
			if (h2 == 13)
			{
				if (game.calendar.date[2] + 1 == 4 || game.calendar.date[2] + 1 == 10)
				{
					if (this.cityModel.hasFlag(4L))
					{
						this.cityModel.stats[16]++;
						game.runBlock(71, null, null);
						CellEvent c = new CellEvent(143);
						GameScreen.queueEvent(c);
					}
				}
			}

			if (h2 == 15)
			{
				if (this.cityModel.hasFlag(2L))
				{
					this.cityModel.tickEvent();
				}
			}

			//24時
			if (h2 == 24)
			{
				this.cityModel.updateLayout();
			}
			if (this.cityModel.stats[8] == 1)
			{
				if (delta != 0)
				{
					// Counts hours while stats[8] is 1. It ends once the count reaches stats[10].
					this.cityModel.stats[9]++;
					if (this.cityModel.stats[9] >= this.cityModel.stats[10])
					{
						this.cityModel.stats[8] = 0;
						game.runBlock(22, null, null);
						CellEvent c = new CellEvent(42);
						GameScreen.queueEvent(c);
					}
				}
			}


			if (game.isAvailable(183) == false)
			{
				boolean flag1 = false;
				boolean flag2 = false;
				for (int p = 0; p < game.activeScenes.length; p++)
				{
					GameMap map = game.activeScenes[p];
					if (game.scratchSlots[map.currentStage.ids[0]].status == 2)
					{
						continue;
					}

					flag2 = true;
					for (int k = 0; k < map.characters.size; k++)
					{
						MapTile tile1 = (MapTile)map.characters.items[k];
						if (tile1.getType().getKind().typeId == 18)
						{
							flag1 = true;
							break;
						}
					}
					if (flag1)
					{
						break;
					}
				}
				// Runs block 183 only when at least one scene was checked and none of the checked
				// scenes holds a kind-18 tile.
				if (flag1 == false && flag2)
				{
					game.runBlock(183, null, null);
				}
			}

			if (game.isAvailable(185) == false)
			{
				boolean flag1 = false;
				boolean flag2 = false;
				for (int p = 0; p < game.activeScenes.length; p++)
				{
					GameMap map = game.activeScenes[p];
					if (BitFlags.has(game.scratchSlots[map.currentStage.ids[0]].flags, 4))
					{
						flag2 = true;
						for (int k = 0; k < map.characters.size; k++)
						{
							MapTile tile1 = (MapTile)map.characters.items[k];
							if (BitFlags.has(tile1.getType().flags, 16))
							{
								flag1 = true;
								break;
							}
						}
						if (flag1)
						{
							break;
						}
					}
				}
				// Runs block 185 only when some scene has flag 4 and none of those scenes holds a
				// tile with type flag 16.
				if (flag1 == false && flag2)
				{
					game.runBlock(185, null, null);
				}
			}

			// Steps once per hour. Phase 2 activates after cost steps. Phases 3 and 5 end after
			// duration or reward steps, and a value of -1 never ends them.
			if (delta != 0)
			{
				for (int p = 0; p < game.heroes.length; p++)
				{
					Job pq = game.heroes[p];
					if (pq.phase == 2)
					{
						pq.stepCount++;
						if (pq.stepCount >= pq.cost)
						{
							pq.activate();
						}
					}
					else if (pq.phase == 3)
					{
						pq.stepCount++;
						if (pq.stepCount >= pq.duration && pq.duration != -1)
						{
							pq.deactivate();
						}
					}
					else if (pq.phase == 5)
					{

						pq.stepCount++;
						if (pq.stepCount >= pq.reward && pq.reward != -1)
						{
							pq.setState(1);
						}
					}
				}
			}
		}
		// The delta is returned unchanged.
		return delta;
	}

	@Override
	public final boolean onExit()
	{
		// This only requests a collection, and the JVM may ignore it.
		System.gc();

		return true;
	}

	public final void reset()
	{
		this.cellScale = 100;
		this.baseTop = 0;
		this.cursor = -1;
		this.hoverSlot = -1;
		this.pickState = 0;
		this.panelAlpha = 0;
	}

	public final void setScroll(int index)
	{
		int[] initTarget = this.scrollPos;
		// initTarget and scrollPos are the same array. The scale is clamped between the menu
		// height and 200, and an unchanged value is left alone.
		this.scrollPos[0] = getMenuHeight();
		initTarget[1] = 200;
		int value = GameScreen.clamp(index, initTarget[0], initTarget[1]);
		if (value == this.cellScale)
		{
			return;
		}
		this.cellScale = value;
	}

	public final void initHud()
	{
		this.cancelRequest = new CellEvent(2, (byte)0);
	}

	public final int getMode()
	{
		return this.baseTop;
	}

	public final int getCursor()
	{
		return this.cursor;
	}

	public final int getTarget()
	{
		return this.hoverSlot;
	}

	public final int getTurnState()
	{
		return this.pickState;
	}

	public final int getPhase()
	{
		return this.panelAlpha;
	}

	public final int getSpeed()
	{
		return this.frameTicks;
	}

	public final boolean isEarlyRound()
	{
		boolean result = true;
		if (this.cityModel.stats[3] != -1)
		{
			// When stats[3] is -1, every round predicate is true. Otherwise this one needs the
			// cursor in [stats[2], stats[3]-2]. With 9 and 18 that is 9..16.
			if ((this.cursor < this.cityModel.stats[2]) || (this.cursor > this.cityModel.stats[3] - 2))
			{
				result = false;
			}
		}
		return result;
	}

	public final boolean isMidRound()
	{
		boolean result = true;
		if (this.cityModel.stats[3] != -1)
		{
			// Needs the cursor in [stats[2], stats[3]-3]. With 9 and 18 that is 9..15.
			if ((this.cursor < this.cityModel.stats[2]) || (this.cursor >= this.cityModel.stats[3] - 2))
			{
				result = false;
			}
		}
		return result;
	}

	public final boolean isInMainRound()
	{
		boolean result = true;
		if (this.cityModel.stats[3] != -1)
		{
			// Needs the cursor in [stats[2], stats[3]-1]. With 9 and 18 that is 9..17.
			if ((this.cursor < this.cityModel.stats[2]) || (this.cursor >= this.cityModel.stats[3]))
			{
				result = false;
			}
		}
		return result;
	}

	public final boolean isLateRound()
	{
		boolean result = true;
		if (this.cityModel.stats[3] != -1)
		{
			// Starts two earlier, at [stats[2]-2, stats[3]-1]. With 9 and 18 that is 7..17.
			if ((this.cursor < this.cityModel.stats[2] - 2) || (this.cursor >= this.cityModel.stats[3]))
			{
				result = false;
			}
		}
		return result;
	}

	public final int getDelay()
	{
		int result;

		// With no scenes the delay is 0. It triples when baseTop is 3 and buildingLevels[0] is
		// 100.
		if (game.activeScenes.length == 0)
		{
			result = 0;
		}
		else
		{
			result = GameScreen.ticksPerUnit;
			if (this.baseTop == 3 && this.cityModel.buildingLevels[0] == 100)
			{
				result = GameScreen.ticksPerUnit * 3;
			}
		}
		return result;
	}

	@Override
	public final String toString()
	{
		return "GameForm:" + this.mode + "," + this.busyFlag + "," + this.level;
	}
}
