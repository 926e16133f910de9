package app.game;

import app.model.Resident;
import app.model.Shelf;
import app.model.Stall;

import app.map.BattleScreen;
import app.map.City;
import app.map.GameMap;
import app.map.MapTile;
import app.map.Route;
import app.map.TownMap;

import app.core.GameScreen;
import app.anim.AnimationRegistry;
import app.game2.ScreenManager;

import kairo.android.anim.Tween;
import kairo.android.geom.MapPoint;
import kairo.android.graphics.BlendMode;
import kairo.android.ui.Canvas2;
import kairo.android.ui.OffscreenImage;
import kairo.android.ui.SpriteSheet;
import kairo.android.ui.UiLayer;
import kairo.android.util.BitUtil;
import kairo.android.util.ObjectList;

/**
 * Draws the city view, the bottom info bar and the mode overlays. Most state, including the shared
 * game, lives in statics.
 */
public final class CityScreen extends GameForm
{
    /**
     * Must be set before any instance paints or any static helper here runs, since all of them
     * read it.
     */
    public static GameScreen game;
    
    // cursor position per mode, as indices into GameScreen.layoutValues
    public static final int[][] actionOffsets = { {18, 8},  { 0, 3},  { 0, 3},  { 0, 0}, {0, 0}, {18,  3}, {0, 3}, {0, 0}, {0, 0}, {0, 0} };
    
    public static int gridStep = 20;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int panelBase = 240;
    public static int footerHeight = 20;
    /**
     * Static fields initialize in order, so this is 240 - 0 - 20 = 220. paint later recomputes it
     * from the display height without subtracting the footer.
     */
    public static int viewHeight = 240 - CityScreen.offsetY - CityScreen.footerHeight;
    
    public static int[] alphaLevels      = {190, 255, 255, 190};
    public static int[] greenLevels      = {255, 255, 120, 100};
    
    public static final int[] markerSizes = { 20, 30, 50 };
    
    private static int[] scanArea = new int[4];
    
    public static int frameCounter = 0;
    
    public boolean eventPending;
    public int stepCount;
    public int beatsLimit;
    public int baseTop;
    public int panelAlpha;
    public int panelGreen;
    public int frameTicks;
    public boolean pressed;
    public boolean hovered;
    public int tick;
    private int busyFlag;
    private OffscreenImage camera;
    private Canvas2 hintPanel;
    
    public UiLayer renderer;
    
    public MapCursor cursor;
    
    public BattleScreen cityModel;
    
    public int mode;
    public int level;
    public int animTick;
    public int cellTotal;
    public long startTime;
    public int scrollPos;
    public int scrollTarget;
    public boolean dirty;
    public boolean visible = true;
    public MapPoint dragStart = new MapPoint();
    public int[] screenPos = new int[2];
    public int[] touchCell = new int[2];
    public String hintText = "";
    public int hour = -1;
    public int minute = -1;
    public MapPoint dragEnd = new MapPoint();
    
    private void confirmPlacement(int itemIndex)
    {
        setMode(0);
        // -1 and -2 are sentinel selections with no item behind them, and getSelectedItem returns
        // null for both.
        if (itemIndex != -1 && itemIndex != -2)
        {
            Shelf item = game.items[itemIndex];
            if (!item.isActive())
                BitUtil.check(item.flags, 128);
        }
        GameMessage message = new GameMessage(14);
        message.itemIndex = itemIndex;
        showMessage(message);
    }
    
    public final void setMode(int mode)
    {
        // jump cursor to the default position for this mode
        int[] params = CityScreen.actionOffsets[mode];
        // mode must be 0..9 to index actionOffsets. No entry is null, so the cursor always moves
        // here first.
        if (params != null)
            moveCursor(GameScreen.layoutValues[params[0]], GameScreen.layoutValues[params[1]]);
        
        this.mode = mode;
        // Each mode change restarts the submode at 0.
        this.level = 0;  // submode
        
        if (this.mode == 1)
        {
            hintText = "\u8981\u5728\u54ea\u91cc\u5efa\u5462";  // 要在哪里建呢
            beatsLimit = 0;
            
            // In place mode, -1 and ordinary items move the cursor x to a different layout value,
            // while -2 keeps the default from actionOffsets[1].
            if (Shelf.selectedIndex == -1)
                moveCursor(GameScreen.layoutValues[0], GameScreen.layoutValues[params[1]]);
            else if (Shelf.selectedIndex != -2)
                moveCursor(GameScreen.layoutValues[36], GameScreen.layoutValues[params[1]]);
        }
    }
    
    @Override
    public final void paint(Canvas2 canvas)
    {
        // busyFlag stays 2 if an exception escapes paint, since the reset to -1 at the end is then
        // never reached.
        busyFlag = 2;
        tick = 0;
        
        panelBase = display.width() - offsetX;
        viewHeight = display.height() - offsetY;
        
        // Scroll is kept between getScrollMin() and 240. setScroll runs only when clamping changed
        // the value.
        int clampedX = GameScreen.clamp(scrollPos, getScrollMin(), 240);
        if (clampedX != scrollPos)
            setScroll(clampedX);
        
        try
        {
            long t1 = System.currentTimeMillis();
            
            BattleScreen.setViewport(offsetX, offsetY, panelBase, viewHeight);
            
            // About 100/60 of the display size plus one. For example a 480 wide display gives an
            // 801 wide image. The image is rebuilt only when this size changes.
            int cellW = display.width() * 100 / 60 + 1;
            int cellH = display.height() * 100 / 60 + 1;
            
            if (this.camera == null || this.camera.getWidth() != cellW || this.camera.getHeight() != cellH)
            {
                if (this.camera != null)
                {
                    // The canvas is disposed before the image it draws into is released. A new
                    // image is filled black once, at creation.
                    this.hintPanel.dispose();
                    this.camera.release();
                }
                this.camera = OffscreenImage.create(cellW, cellH);
                
                this.hintPanel = this.camera.getCanvas();
                this.hintPanel.setColorRgb(0, 0, 0);
                this.hintPanel.fillRect(0.0F, 0.0F, cellW, cellH);
            }
            
            drawMap(canvas);
            
            if (this.mode == 0)
            {
                if (this.cursor.currentScene().getType() == 6)
                {
                    GameMap state = CityScreen.game.currentMap();
                    if (state.record.progress[2] != 1)
                    {
                        // top bar
                        int barW = display.width() - display.margin() * 2;
                        int barX = display.margin();
                        int barY = display.height() - 20 - 20;
                        canvas.setColor(Canvas2.rgb(185, 177, 139));
                        canvas.drawRect(barX, barY, barW - 1, 19.0F);
                        canvas.setColor(Canvas2.rgb(239, 228, 176));
                        canvas.fillRect(barX + 1, barY + 1, barW - 2, 18.0F);
                        
                        // goal label
                        canvas.setColor(GameMessage.titleColor);
                        canvas.drawString("\u5269\u4f59\u8fbe\u6210\u76ee\u6807", barX + 15, barY + 4);
                        // goal value
                        long remaining = GameScreen.max(state.record.amounts[0] - state.record.amounts[2], 0L);
                        CityScreen.game.drawNumberAt(canvas, 9, barX + 130, barY + 5, remaining, 3, 4);
                        canvas.drawString("\u5269\u4f59 " + (state.record.progress[1] - state.record.progress[3]) + "\u4e2a\u6708", barW - 85 + barX, barY + 4);
                    }
                    
                    int index = this.cityModel.targetIndex(selection);
                    CityScreen.game.drawTargetMarker(canvas, index);
                }
            }
            else if (this.mode == 1)
            {
                CityScreen.game.drawItemBar(canvas, Shelf.catalog, offsetY + viewHeight - 21);
                drawOverlay(canvas, 0, 0, CityScreen.game.currentMap().layer);
            }
            else if (this.mode == 5)
            {
                this.cityModel.draw(canvas);
            }
            else if (this.mode == 6 && menuCursor.currentScene().getType() == 6)
            {
                CityScreen.game.drawItemBar(canvas, Shelf.catalog, offsetY + viewHeight - 21);
            }
            
            // Holds the elapsed milliseconds of the map drawing above, not a start timestamp.
            this.startTime = System.currentTimeMillis() - t1;
            
            // hud controls
            drawHud(canvas);
            
            // hint text panel
            int x = display.margin();
            int bottom = display.height();
            int w = display.width() - display.margin() * 2;
            boolean showItem = this.mode == 1;
            
            MapTile hover = null;
            City stallPanel;
            if (!showItem && this.cityModel.currentPanel != null && this.cityModel.currentPanel.mode == 0)
                stallPanel = this.cityModel.currentPanel;
            else
                stallPanel = null;
            
            if (!showItem && stallPanel == null)
            {
                ObjectList g = MapTile.tilesAt(BattleScreen.hoverTile[0], BattleScreen.hoverTile[1], CityScreen.game.currentMap());
                if (g.size > 0)  // only the topmost tile
                    hover = (MapTile) g.items[0];
            }
            
            // Tiles of category 2 show no info panel.
            if (hover != null && hover.getDefinition().category == 2)
                hover = null;
            
            // background box
            int y = bottom - 20;
            BattleScreen.drawStretchedBar(canvas, CityScreen.game.spriteSheet.images[394], 220, x, y, 20, x + 10, y, w - 20, 20, x + w - 10, y, 230, 20);
            
            if (showItem)
            {
                // selected item info
                String text = (Shelf.selectedIndex == -1) ? "\u64a4\u9664" : ((Shelf.selectedIndex == -2) ? (((Shelf.placeMode == 7) && (Shelf.movingTile != null)) ? Shelf.movingTile.getDefinition().name + "\u7684\u79fb\u52a8" : "\u8bbe\u5907\u7684\u79fb\u52a8\u52d5") : CityScreen.game.items[Shelf.selectedIndex].name);
                Shelf item = getSelectedItem();
                
                // money info
                int moneyValue;
                // Place modes 6 and 7 always cost 300 and modes 3 to 5 are free. Mode 2 multiplies
                // the price by the number of placements under the hover tile.
                if (Shelf.placeMode == 6 || Shelf.placeMode == 7)
                    moneyValue = 300;
                else if (Shelf.placeMode == 4 || Shelf.placeMode == 5 || Shelf.placeMode == 3)
                    moneyValue = 0;
                else if (Shelf.placeMode == 2)
                    moneyValue = item.getPrice() * Shelf.countPlacements(BattleScreen.hoverTile, item, CityScreen.game.currentMap(), true);
                else if (item != null)
                    moneyValue = item.getPrice();
                else
                    moneyValue = 0;
                
                canvas.setColor(GameMessage.textColor);
                canvas.drawString(text, x + 8, bottom - 15);
            
                int c = CityScreen.game.canAfford((long) moneyValue) ? 10 : 13;
                CityScreen.game.drawNumberAt(canvas, c, x + w - 7, bottom - 14, (long) moneyValue, 1, 4);
            }
            else if (stallPanel != null)
            {
                // target stall info
                Stall s = stallPanel.getStall();
                
                int iconX = x + 15;
                int iconY = bottom + 6;
                canvas.setClip(iconX - 10, iconY - 26, 20.0F, 20.0F);
                BattleScreen.prepareStallIcon(0, s, 0, 1, animTick);
                BattleScreen.drawStallIcon(canvas, iconX, iconY);
                canvas.clearClip();
                
                // stall name
                canvas.setColor(GameMessage.textColor);
                canvas.drawString(s.name, x + 24, bottom - 17);
                
                // stall scale
                stallPanel.drawScale(canvas, x + 24 + stallPanel.getScaleWidth() / 2, bottom - 4);
                
                // popularity
                int heartX = x + w - 138;
                int heartY = bottom - 16;
                canvas.drawImage(CityScreen.game.spriteSheet.images[431], heartX, heartY);
                CityScreen.game.drawNumber(canvas, 11, (long) s.popularity, heartX + 15, heartY - 1, 0, 1);
                
                // visitor avatars
                int maxVisitors = (s.popularity >= 100) ? 5 : 6;
                int xOffset = 0;
                GameMap city = CityScreen.game.currentMap();
                for (int u=0; u<stallPanel.visitors.size && u < maxVisitors; u++)
                {
                    int visitorX = xOffset * 17 + (x + w - 105) + ((s.popularity >= 100) ? 17 : 0);
                    int visitorY = bottom - 18;
                    int[] visitorSlot = (int[]) stallPanel.visitors.items[u];
                    
                    // A character index of -1 marks an empty visitor slot.
                    if (visitorSlot[2] != -1)
                    {
                        MapTile visitorTile = city.findTile(visitorSlot[0]);
                        if (visitorTile != null && (visitorTile.getResident() != null || visitorTile.getDefinition().kind == 6))
                        {
                            int[] frame = CityScreen.game.characters[visitorSlot[2]].getFaceFrame(false);
                            BattleScreen.drawFace(canvas, visitorX, visitorY, frame[1], frame[2]);
                            long affection = visitorSlot[3];
                            visitorY += 11;
                            CityScreen.game.drawNumber(canvas, 14, affection, visitorX + 12, visitorY, 0, 2);
                            
                            // only shown visitors take a slot
                            ++xOffset;
                        }
                    }
                }
            }
            else if (hover != null)
            {
                // hovered tile info
                Resident resident = hover.getResident();
                int tileLevel;
                String text;
                if (resident != null)
                {
                    tileLevel = resident.level;
                    text = resident.name;
                }
                else
                {
                    tileLevel = hover.getDefinition().level;
                    text = hover.getDefinition().name;
                }
                
                canvas.setColor(GameMessage.textColor);
                canvas.drawString("Lv", x + 4, bottom - 15);
                CityScreen.game.drawPlainNumber(canvas, 10, (long) tileLevel, x + 18, bottom - 14);
                canvas.drawString(text, x + 40, bottom - 15);
                
                if (hover.getDefinition().isActive())
                    CityScreen.game.drawGauge(canvas, x + w - 73, bottom - 14, (long) hover.upkeep[1], (long) hover.getUpkeepLimit(), 9);
                
                // rating
                int rateX = x + w - 3;
                int rateY = bottom - 13;
                int animOffset = -(int) GameScreen.bounce(4.0F, 6, 6 - hover.bounceTimer);
                CityScreen.game.drawAlignedNumber(canvas, 9, (long) hover.ratings[0], rateX - 10, rateY + animOffset, 4);
                CityScreen.game.spriteSheet.animations[25].draw(canvas, rateX - 10 + 1, rateY + 1, CityScreen.game.spriteSheet.images, 4);
            }
            
            // default mode: city stats
            else
            {
                // The level test applies only in mode 0. In other modes the image is always drawn.
                if (((this.mode == 0) ? this.level : 0) < 80)
                    canvas.drawImage(CityScreen.game.spriteSheet.images[563], x - 1, y - 7);
                
                GameMap baseState = CityScreen.game.currentMap();
                int popularity = baseState.record.stats[15];
                int p1 = baseState.record.stats[7];
                int p2 = baseState.record.stats[8];
                int p3 = baseState.record.stats[9];
                int u = x + 39;
                int oy = bottom - 13;
                
                int animOffset = -(int) GameScreen.bounce(4.0F, 6, 6 - baseState.record.stats[10]);
                CityScreen.game.drawAlignedNumber(canvas, 9, (long) p1, u - 10, animOffset + oy, 4);
                CityScreen.game.spriteSheet.animations[25].draw(canvas, u - 10 + 1, oy + 1, CityScreen.game.spriteSheet.images, 4);
            
                animOffset = -(int) GameScreen.bounce(4.0F, 6, 6 - baseState.record.stats[11]);
                // The icon sits left of the number by a width that grows 8 pixels per digit. For
                // example p2 = 50 gives 4 + 15 + 16 = 35.
                int iconShift = ((p2 < 100) ? 4 : 1) + 15 + GameScreen.digitCount((long) p2) * 8;
                GameScreen.drawIcon(canvas, u + 41 - iconShift + 6, oy + 13, CityScreen.game.spriteSheet.animations[77], CityScreen.game.spriteSheet.images[422], 0);
                CityScreen.game.drawAlignedNumber(canvas, 9, (long) p2, u + 41, animOffset + oy, 4);
            
                animOffset = -(int) GameScreen.bounce(4.0F, 6, 6 - baseState.record.stats[12]);
                iconShift = ((p3 < 100) ? 4 : 1) + 13 + GameScreen.digitCount((long) p3) * 8;
                GameScreen.drawIcon(canvas, u + 80 - iconShift + 6, oy + 13, CityScreen.game.spriteSheet.animations[77], CityScreen.game.spriteSheet.images[422], 12);
                CityScreen.game.drawAlignedNumber(canvas, 9, (long) p3, u + 80, animOffset + oy, 4);
                
                // popularity
                animOffset = -(int) GameScreen.bounce(4.0F, 6, 6 - baseState.record.stats[13]);
                // The magnitude is drawn and the sign only changes the font. For example -7 gives
                // a label width of 8 + 15 = 23.
                int labelW = GameScreen.digitCount((long) Math.abs(popularity)) * 8 + 15;
                BattleScreen.drawFace(canvas, w - 42 + u - labelW - 1, oy - 2, 20, 0);
                int font = popularity >= 0 ? 10 : 13;
                CityScreen.game.drawAlignedNumber(canvas, font, (long) Math.abs(popularity), w - 42 + u - labelW + 15, oy + animOffset, 1);
            }
            
            // The clip includes the footer strip under the map view.
            canvas.setClip((float) offsetX, (float) offsetY, (float) panelBase, (float) (viewHeight + footerHeight));
            this.cityModel.drawMarkers(canvas);
            this.cityModel.drawHearts(canvas);
            canvas.clearClip();
            
            // screen transition effect
            if (this.mode != 5 && this.mode != 7 && this.mode != 8 && this.mode != 3)
            {
                if (display.isFlagSet(27))
                    ScreenManager.drawEffect(canvas, 27, -1000, -1000, 2000, 2000, 0, BlendMode.defaultMode().fade(40));
                else
                    ScreenManager.drawEffect(canvas, 27, offsetX, offsetY, panelBase, viewHeight, 0, BlendMode.defaultMode());
            }
            
            // Reset after a frame completes, so only two out-of-memory failures in consecutive
            // frames rethrow. A single failure drops the caches and skips the rest of this frame.
            GameScreen.oomCount = 0;
        }
        catch (OutOfMemoryError oome)
        {
            AnimationRegistry.clear();
            GameScreen.releaseCaches();
            
            // give up on the second failure in a row
            if (++GameScreen.oomCount >= 2)
                throw oome;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
        
        if (this.mode == 7)
        {
            GameMessage.drawActive(canvas);
        }
        
        this.busyFlag = -1;
    }
    
    public static Shelf getSelectedItem()
    {
        return (Shelf.selectedIndex != -1 && Shelf.selectedIndex != -2) ? CityScreen.game.items[Shelf.selectedIndex] : null;
    }

    public static void refreshHighlights()
    {
        updateTileHighlights();
    }
    
    private static void updateTileHighlights()
    {
        GameMap state = CityScreen.game.currentMap();
        
        // reset overlays
        for (int y=0; y<state.cells.length; y++)
        {
            for (int x=0; x<state.cells[y].length; x++)
            {
                Route slots = state.cells[y][x];
                // Clears the low 8 bits, covering both placement and event marks, before they are
                // recomputed.
                slots.flags = BitUtil.clear(slots.flags, 255);
            }
        }
        
        // selected item highlights
        if (Shelf.placeMode != 3)
        {
            Shelf selectedItem = getSelectedItem();
            // When moving a tile, the selected index is -2, so the moved tile's definition stands
            // in for the selection.
            if (Shelf.placeMode == 7)
            {
                selectedItem = Shelf.movingTile.getDefinition();
            }
            
            if (selectedItem != null)
            {
                // tiles covered by events
                for (int u=0; u<state.events.size; u++)
                {
                    // Ranges are inclusive. For type 0 the x range gains one column on the right,
                    // and for type 1 the y range gains one row above.
                    int[] topRight = (int[])((Object[])state.events.items[u])[0];
                    if (topRight[1] == 0)  // rectangular
                    {
                        if (topRight[0] == 0)
                        {
                            scanArea[0] = topRight[2];
                            scanArea[2] = topRight[4] + 1;
                            scanArea[1] = topRight[3];
                            scanArea[3] = topRight[5];
                        }
                        else if (topRight[0] == 1)
                        {
                            scanArea[0] = topRight[2];
                            scanArea[2] = topRight[4];
                            scanArea[1] = topRight[3] - 1;
                            scanArea[3] = topRight[5];
                        }
                    }
                    else if (topRight[1] == 1)  // linear
                    {
                        if (topRight[0] == 0)
                        {
                            scanArea[0] = topRight[2];
                            scanArea[2] = topRight[2] + 1;
                            scanArea[1] = topRight[3];
                            scanArea[3] = topRight[3];
                        }
                        else if (topRight[0] == 1)
                        {
                            scanArea[0] = topRight[2];
                            scanArea[2] = topRight[2];
                            scanArea[1] = topRight[3] - 1;
                            scanArea[3] = topRight[3];
                        }
                    }
                    
                    for (int y=scanArea[1]; y<=scanArea[3]; ++y)
                    {
                        for (int x=scanArea[0]; x<=scanArea[2]; ++x)
                        {
                            // quarter of the cell this subtile falls in
                            int slot = (y % 2 == 1) ? (((x % 2 == 1) ? (1) : (0))) : (((x % 2 == 1) ? 2 : 3));
                            // Subtile coordinates halve to the cell that holds them.
                            Route old = state.cells[y / 2][x / 2];
                            // Event coverage uses bits 16 to 128 (16 << slot) and placement uses
                            // bits 1 to 8 (1 << p), so the two never collide and the 255 reset
                            // clears both.
                            old.flags = BitUtil.set(old.flags, 16 << slot);
                        }
                    }
                }
            
                // Per-quarter placement marks are computed only for items with footprint 1.
                if (selectedItem.footprint == 1)
                {
                    // mark every quarter of a cell where the item can be placed
                    for (int y=0; y<state.cells.length; y++)
                    {
                        for (int x=0; x<state.cells[y].length; x++)
                        {
                            Route slot = state.cells[y][x];
                            for (int p=0; p<4; ++p)
                            {
                                int x2 = x * 2;
                                int y2 = y * 2;
                                if (p == 0)
                                    y2 += 1;
                                else if (p == 1)
                                {
                                    x2 += 1;
                                    y2 += 1;
                                }
                                else if (p == 2)
                                    x2 += 1;
                                
                                if (canPlace(state, x2, y2, Shelf.placeMode, false))
                                    slot.flags = BitUtil.set(slot.flags, 1 << p);
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateTimeOfDay()
    {
        // minutes since midnight
        int minutes = (int) GameScreen.interpolate((long) game.calendar.values[4] + 108000 * game.calendar.values[3], 0L, 432000L, 0L, 1440L, true);
        this.hour = minutes / 60;
        this.minute = minutes % 60;
        
        // Fetched lazily because the status reads below need it.
        if (cityModel == null)
            cityModel = BattleScreen.getInstance();

        // 0 = 4:00-7:00, 1 = 7:00-19:00, 2 = rest of the day
        int hour2 = (int) GameScreen.interpolate((long) game.calendar.values[4] + 108000 * game.calendar.values[3], 0L, 432000L, 0L, 1440L, true) / 60;
        // Hour 4 up to 6 gives 0, hour 7 up to 18 gives 1, and hours 19 to 3 give 2. For example
        // hour 19 is 2 and hour 3 is 2.
        int type = (hour2 >= 4 && hour2 < 7) ? 0 : (hour2 >= 7 && hour2 < 19) ? 1 : 2;
        if (type == 2)
        {
            // 3 = night with no open event left
            boolean done = true;
            // The labeled break leaves both loops at the first open event, meaning event[1] == 0
            // and event[8] != 1. With no active scenes or no events, done stays true and night
            // becomes type 3.
            search:
            for (int u=0; u<game.activeScenes.length; u++)
            {
                GameMap space = game.activeScenes[u];
                for (int x=0; x<space.events.size; ++x)
                {
                    int[] event = (int[])((Object[])space.events.items[x])[0];
                    if (event[1] == 0 && event[8] != 1)
                    {
                        done = false;
                        break search;
                    }
                }
            }
            
            if (done)
                type = 3;
        }
        
        // Compared against the type stored on the previous call, so events are finished and the
        // sound plays once, on entering type 3, and not every update.
        if (cityModel.status[27] != 3 && type == 3)
        {
            for (int i=0; i<game.activeScenes.length; i++)
                game.activeScenes[i].finishEvents();
            game.playSound(13);
        }
        // Likewise status[7] is cleared only on the transition into type 2.
        if (cityModel.status[27] != 2 && type == 2)
        {
            cityModel.status[7] = 0;
        }
        // Stored after the comparisons above; storing it first would hide every transition.
        this.cityModel.status[27] = type;
        this.baseTop = type;
    }

    private void updateDayState()
    {
        int daytime = this.baseTop;
        
        // alphaLevels and greenLevels have one entry per type 0..3, so baseTop must stay in that
        // range.
        this.panelAlpha = alphaLevels[daytime];
        
        if (daytime == 1 && !isEarlyRound() && hour < cityModel.status[2])
        {
            this.panelAlpha = alphaLevels[0];
        }
        else if (daytime == 0 && isEarlyRound())
        {
            this.panelAlpha = alphaLevels[1];
        }
        
        this.panelGreen = greenLevels[daytime];
        
        // number of steps until the next morning
        int startHour = -1;
        // Only runs for type 3 with values[3] == 0, which is why values[3] is left out of the sum
        // below. Steps 0 to 100 are tried (101 in all), each advancing getDelay() units.
        // frameTicks keeps -1 when no step reaches the 4:00-7:00 band.
        if (this.baseTop == 3 && game.calendar.values[3] == 0)
        {
            int delta = getDelay();
            for (int u=0, limit = 100; u<=limit; ++u)
            {
                int hour2 = (int) GameScreen.interpolate((long) game.calendar.values[4] + delta * u, 0L, 432000L, 0L, 1440L, true) / 60;
            
                int type2 = (hour2 >= 4 && hour2 < 7) ? 0 : (hour2 >= 7 && hour2 < 19) ? 1 : 2;
                if (type2 == 0)
                {
                    startHour = u;
                    break;
                }
            }
        }
        this.frameTicks = startHour;
    }
    
    public final void drawTileHighlight(Canvas2 canvas, int x, int y)
    {
        // The +14 shifts the pulse phase against animTick while keeping the 20-frame cycle.
        int frame = (animTick + 14) % 20;
        
        SpriteSheet sprites = CityScreen.game.spriteSheet;
        
        int m, n;
        if (Shelf.placeMode != 3 && Shelf.placeMode != 4 && Shelf.placeMode != 5)
        {
            n = 0;
            m = 31;
        }
        else
        {
            sprites = CityScreen.game.spriteSheet;
            n = 8;
            m = 126;
        }
        int[] sprite = sprites.animations[m].getFrame(n, 0);
        
        // pulsing scale and fade
        float scale = 1.1F + frame * 0.02F;
        int alpha = Tween.value(128, 0, 20, frame, 0);
        
        int rw = (int) (sprite[4] * scale), rh = (int) (scale * sprite[5]);
        canvas.setBlend(1, alpha);
        
        GameMap state = CityScreen.game.currentMap();
        if (state.isInside(x, y))
        {
            BattleScreen.toScreen(state.cellPositions[y / 2][x / 2], screenPos);
            // Each odd subtile coordinate shifts the cell position by half a cell. With both x and
            // y odd the shift is +40 in x and 0 in y.
            if (x % 2 == 1) {screenPos[0] += 20; screenPos[1] += 10;}
            if (y % 2 == 1) {screenPos[0] += 20; screenPos[1] -= 10;}
            // The offset centers the scaled sprite on the unscaled one. For example width 40
            // scaled to 60 shifts x by -10.
            GameScreen.drawScaled(canvas, (sprite[4] - rw) / 2 + screenPos[0], (sprite[5] - rh) / 2 + screenPos[1], sprites.animations[m], n, rw, rh);
        }
        
        // Blend is reset whether or not the tile was inside the map.
        canvas.resetBlend();
    }
    
    @Override
    public final int getStatValue(int menuSlot, int deviation)
    {
        int value = 0;
        // Only the high 16 bits select the stat. For example 0x00190007 reads counts[0]. The
        // masked key, not menuSlot, is what the superclass receives.
        int key = ~0x0000FFFF & menuSlot;
        switch (key)
        {
            case 0x00020000:
            case 0x00040000:
            case 0x001d0000:
                break;
            case 0x00160000:
            case 0x00170000:
                value = this.cityModel.total;
                break;
            case 0x00190000:
                value = this.cityModel.counts[0];
                break;
            case 0x001a0000:
                value = this.cityModel.counts[2];
                break;
            default:
                value = super.getStatValue(key, deviation);
                break;
        }
        
        return value;
    }
    
    public final void setScreenActive(boolean active, int mapIndex)
    {
        // -1 means no focus change.
        setScreenActive(active, mapIndex, -1);
    }
    
    public final void setScreenActive(boolean active, int mapIndex, int focusIndex)
    {
        if (active)
        {
            // On first activation, the given map's cursor, scroll and scroll position are saved
            // and the town view's are loaded. hasSelection keeps this from repeating while already
            // active.
            if (!this.cityModel.hasSelection)
            {
                this.cursor.attach(game.camera);
                this.cityModel.hasSelection = true;
                
                // keep the map's position and switch to the town view
                GameMap temp = game.getMap(mapIndex);
                temp.storeCursor(BattleScreen.cursorPoint);
                temp.storeScroll(BattleScreen.scrollPoint);
                temp.storeScrollPos(game.cityScreen.scrollPos);
                BattleScreen.cursorPoint.set(game.townMap.getCursor());
                BattleScreen.scrollPoint.set(game.townMap.getScroll());
                game.camera.restore(TownMap.homePosition());
                
                // On first activation the focus is only assigned; when already active it goes
                // through focus().
                if (focusIndex != -1)
                    game.camera.focusIndex = focusIndex;
            }
            else
            {
                this.cursor.attach(game.camera);
                
                if (focusIndex != -1)
                    game.camera.focus(focusIndex);
            }
        }
        else
        {
            // On deactivation the given map's view is saved and the current map's cursor and
            // scroll are restored.
            GameMap temp = game.getMap(mapIndex);
            temp.storeCursor(BattleScreen.cursorPoint);
            temp.storeScroll(BattleScreen.scrollPoint);
            temp.storeScrollPos(game.cityScreen.scrollPos);
            BattleScreen.cursorPoint.set(game.currentMap().getCursor());
            BattleScreen.scrollPoint.set(game.currentMap().getScroll());
            CityScreen screen = game.cityScreen;
            game.currentMap();
            screen.setScroll(GameMap.defaultScroll());
        }
        
        // Hearts and labels are refreshed on both activation and deactivation.
        this.cityModel.refreshHearts();
        this.cityModel.refreshLabels();
    }
}
