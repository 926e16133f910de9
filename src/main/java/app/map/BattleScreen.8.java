package app.map;

import app.core.BattleGame;
import app.game.GameMessage;
import app.game2.ScreenManager;
import app.model.Item;
import app.model.Person;
import app.model.Store;
import app.map.Terrain;
import kairo.android.engine.math.Vector3;
import kairo.android.input.HitArea;
import kairo.android.ui.Canvas2;
import kairo.android.ui.Font;
import kairo.android.ui.Image;
import kairo.android.ui.UiLayer;
import kairo.android.util.Bits;
import kairo.android.util.ObjectList;

public final class BattleScreen
{
    public static BattleGame game;
    public static Actor[] actors;
    public static Vector3[][] anchors;
    /** 光标所在格子 : [0]x [1]y */
    public static int[] cursor;
    /** 判定范围 : [0]x偏移 [1]y偏移 [2]宽 [3]高 */
    public static final float[][] hitBoxes = {{-BattleScreen.cellSize / 2.0F, BattleScreen.cellSize / 2.0F, BattleScreen.cellSize, BattleScreen.cellSize},
            {-BattleScreen.cellSize / 2.0F, BattleScreen.cellSize / 2.0F, BattleScreen.cellSize, BattleScreen.cellSize}};
    public static int layoutMode = 0;
    public static final int[] boxWidths = {150, 200};
    public static final int[] boxHeights = {70, 50};
    /** 切换店铺时的动画帧 */
    public static final int[] selectFrames = {4, 34, 38};
    /** 商品提示的动画帧 */
    public static final int[] noticeFrames = {7, 67, 74};
    /** 评价提示的动画帧 */
    public static final int[] ratingFrames = {7, 10, 18, 21, 29, 79, 86};
    public ObjectList pendingList;
    public int selectTimer;
    public int poseFrame;
    public UiLayer layer;
    public int selectStep;
    public Actor selectedActor;
    /** 当前选择的店铺 */
    public int shopIndex;
    public int[] slots;
    public int[] offsets;
    public ObjectList messages;
    public ObjectList popups;
    /** [6~9] 道路的起点和终点格子 */
    public int[] area;
    public ObjectList roadCells;
    public ObjectList roadPoints;
    /** 标记 [0~31] */
    public int flagsLow;
    /** 标记 [32~63] */
    public int flagsHigh;
    public int[] counters;
    public boolean cursorMode;
    public int[] marks;
    /** 提示队列 */
    public ObjectList notices;
    public ObjectList customers;
    public int tick = 0;
    public boolean busy = false;
    private int[][] rects;

    /** 绘制店铺选择栏 */
    public final void drawShopSelect(Canvas2 g)
    {
        int width = ScreenManager.getInstance().getWidth();
        int height = ScreenManager.getInstance().getHeight();
        int count;
        if (BattleScreen.game.shops != null) {
            count = BattleScreen.game.shops.length;
        } else {
            count = 0;
        }
        // Slot 0 is always the all-shops entry, so count is one more than the number of shops. It
        // is 1 when shops is null.
        count++;
        int selected;
        if (cursorMode) {
            selected = 0;
        } else {
            selected = shopIndex + 1;
        }
        int bandY = (height - 67) / 2 - 2;
        for (int x = 0; x <= width; x += 12) {
            g.drawImage(BattleScreen.game.resources.images[382], x, bandY);
        }
        int gap = BattleGame.interpolate(count, 2, 5, 28, 2, true);
        int startX = width / 2 - (count * 33 + (count - 1) * gap) / 2;
        int top = height / 2 - 19;
        for (int n = 0; n < count; n++) {
            int x = startX + (gap + 33) * n;
            // 99 为全部店铺
            int shopNo;
            if (n == 0) {
                shopNo = 99;
            } else {
                shopNo = n - 1;
            }
            BattleGame.drawSprite(g, x, top, BattleScreen.game.resources.sprites[55], BattleScreen.game.resources.images[383], n == selected ? 0 : 1);
            // The touch id carries the shop number in its low bits: shop 2 gives 0x160002, all
            // shops gives 0x160063.
            ScreenManager.addTouchArea(g, 39, x, top, 33, 33, 0x160000 | shopNo, HitArea.obtain().setInsets(15, 15, 15, 15));
            if (shopNo == 99) {
                g.drawImage(BattleScreen.game.resources.images[384], x + 4, top + 1);
                BattleGame.drawSprite(g, x + 5, top + 18, BattleScreen.game.resources.sprites[56], BattleScreen.game.resources.images[386], 0);
            } else {
                drawIcon(g, x + 4, top - 3, 30, BattleScreen.game.shopTypes[BattleScreen.game.shops[shopNo].data.values[0]].icon);
                BattleGame.drawSprite(g, x + 11, top + 18, BattleScreen.game.resources.sprites[56], BattleScreen.game.resources.images[386], 1);
                BattleScreen.game.drawNumber(g, 7, (long) (shopNo + 1), x + 2, top + 16, 0, 1);
            }
        }
        for (int n = 0; n < count; n++) {
            int x = startX + (gap + 33) * n;
            if (n == selected) {
                HitArea leftArea = HitArea.obtain();
                leftArea.setInsets(10, 7, 13, 13);
                HitArea rightArea = HitArea.obtain();
                rightArea.setInsets(7, 10, 13, 13);
                ScreenManager.addTouchArea(g, 29, x - 5 - 2, top + 11, BattleScreen.game.resources.sprites[0], 0, 16, leftArea);
                ScreenManager.addTouchArea(g, 29, x + 38 - 2, top + 11, BattleScreen.game.resources.sprites[0], 1, 18, rightArea);
            }
        }
        // Index 0 is the all-shops slot, so the detail frame is drawn only for a real shop, found
        // at selected - 1.
        if (selected != 0 && BattleScreen.game.shops.length > 0) {
            Shop shop = BattleScreen.game.shops[selected - 1];
            Store store = shop.data.getStore();
            Image frame = BattleScreen.game.resources.images[11];
            int frameX = (width - 165) / 2;
            int frameY = height / 2 - 64;
            g.drawRegion(frame, frameX + 2, frameY, 2, 0, 161, frame.getHeight());
            g.drawRegion(frame, frameX, frameY, 0, 0, 2, frame.getHeight());
            g.drawRegion(frame, frameX + 165 - 2, frameY, frame.getWidth() - 2, 0, 2, frame.getHeight());
            g.setColor(GameMessage.titleColor);
            g.drawString(selected + "\u53f7\u5e97 " + store.name, width / 2, frameY + 4, 2);
            // 开店挑战进行中
            if (shop.data.challenge[2] == 0) {
                int boxX = width / 2 - 119;
                int boxY = height - 86;
                g.setColor(Canvas2.rgb(185, 177, 139));
                g.drawRect(boxX, boxY, 237.0F, 59.0F);
                g.setColor(Canvas2.rgb(239, 228, 176));
                g.fillRect(boxX + 1, boxY + 1, 236.0F, 18.0F);
                g.setColor(Canvas2.rgb(247, 246, 246));
                g.fillRect(boxX + 1, boxY + 1 + 18, 236.0F, 22.0F);
                g.setColor(Canvas2.rgb(239, 228, 176));
                g.fillRect(boxX + 1, boxY + 1 + 18 + 22, 236.0F, 18.0F);
                int monthsLeft = shop.data.challenge[1] - shop.data.challenge[3];
                g.setColor(GameMessage.textColor);
                g.drawString(selected + "\u53f7\u5e97 \u5f00\u5e97\u6311\u6218", boxX + 30, boxY + 5);
                g.drawString("\u8fd8\u5269 " + monthsLeft + "\u4e2a\u6708", boxX + 146, boxY + 5);
                g.drawString("\u6b8b\u4f59\u8fbe\u6210\u6761\u4ef6", boxX + 8, boxY + 25);
                long remaining = BattleGame.atLeast(shop.data.targets[0] - shop.data.targets[2], 0L);
                BattleScreen.game.drawAmount(g, 9, boxX + 233, boxY + 26, remaining, 3, 4);
                String text = getChallengeText(shop);
                // Measured width of the challenge text plus 26 px for the icon. The width of an
                // empty color tag pair is taken off, so only visible text counts when centering.
                int textWidth = g.getFont().stringWidth(text) + 26;
                if (text.indexOf("<co=") != -1) {
                    textWidth -= g.getFont().stringWidth("<co=FF0000></co>");
                }
                // The clip shows only a 25x18 part of the icon at the left end of the centered
                // text.
                g.setClip(boxX + 119 - textWidth / 2, boxY + 41, 25.0F, 18.0F);
                GameMessage.drawIcon(g, 1, boxX + 119 - textWidth / 2 + 11, boxY + 68, 0, 1, 0);
                g.resetClip();
                g.setColor(GameMessage.textColor);
                g.drawRichString(getChallengeText(shop), boxX + 119 + textWidth / 2, boxY + 44, 4);
            }
        }
        ScreenManager.commitTouchAreas(4, HitArea.obtain(2));
    }

    /** 绘制画面右侧滑入的提示 */
    public final void drawNotice(Canvas2 g, int y)
    {
        ScreenManager screen = ScreenManager.getInstance();
        // Only the head of the queue is drawn. notice[0] is its frame, [3] its kind (0 item, 1
        // rating, else blank), [1] and [2] the item and its variant, [4] to [6] the rating
        // numbers.
        if (notices.size > 0) {
            int[] notice = (int[]) notices.items[0];
            int time = notice[0];
            Item item = null;
            if (notice[3] == 0) {
                item = BattleScreen.game.items[notice[1]];
            }
            int icon;
            String bonusText;
            String ratingText;
            String text;
            if (notice[3] == 0) {
                text = item.getName(notice[2]);
                icon = Item.iconIds[item.getIconIndex(notice[2])];
                bonusText = "";
                ratingText = "";
            } else if (notice[3] == 1) {
                // Between ratingFrames[3] and [4] (frames 18 to 21) the shown points count from
                // notice[4] up to notice[5].
                int points = BattleGame.interpolate(notice[0], ratingFrames[3], ratingFrames[4], notice[4], notice[5], true);
                text = "\u8bc4\u4ef7UP! " + notice[5] + "pt +" + notice[6];
                ratingText = "\u8bc4\u4ef7UP! " + points + "pt ";
                bonusText = "+" + notice[6];
                icon = -1;
            } else {
                icon = -1;
                bonusText = "";
                ratingText = "";
                text = "";
            }
            // Matches the drawn width: a 24 px left cap, a middle of text + 10 and a 2 px right
            // cap add up to text + 36.
            int boxWidth = g.getFont().stringWidth(text) + 29 + 5 + 2;
            int[] frames = BattleScreen.noticeFrames;
            if (notice[3] == 0) {
                frames = BattleScreen.noticeFrames;
            } else if (notice[3] == 1) {
                frames = ratingFrames;
            }
            // Slides in from the right edge during the first frames[0] frames, holds, then slides
            // out between the last two frames. For noticeFrames {7, 67, 74} that is in over 0..7,
            // held to 67, out by 74.
            int x;
            if (time < frames[0]) {
                x = BattleGame.interpolate(notice[0], 0, frames[0], screen.getWidth(), screen.getWidth() - boxWidth, true) + 0;
            } else if (notice[0] >= frames[frames.length - 2]) {
                x = BattleGame.interpolate(notice[0], frames[frames.length - 2], frames[frames.length - 1], screen.getWidth() - boxWidth, screen.getWidth(), true) + 0;
            } else {
                x = screen.getWidth() - boxWidth + 0;
            }
            int rest = g.getFont().stringWidth(text) + 5 + 5;
            g.setEffect(1, 234, 21);
            g.drawRegion(BattleScreen.game.resources.images[460], x, y, 0, 0, 24, 22);
            int partX = x + 24;
            // A do-while, so at least one middle slice is drawn even when the text is empty. The
            // middle strip is tiled in slices of at most 24 px, e.g. rest 58 gives 24, 24 and 10.
            do {
                int part = BattleGame.min(24, rest);
                g.drawRegion(BattleScreen.game.resources.images[460], partX, y, 25, 0, part, 22);
                partX += part;
                rest -= part;
            } while (rest > 0);
            g.drawRegion(BattleScreen.game.resources.images[460], partX, y, 72, 0, 2, 22);
            g.clearEffect();
            if (notice[3] == 0) {
                g.drawImage(BattleScreen.game.resources.images[461], x, y - 7);
            }
            if (icon != -1) {
                // The item icon animation starts counting only after the slide-in ends.
                drawItemIcon(g, x + 4 + 8, y + 3 + 16, BattleGame.max(notice[0] - BattleScreen.noticeFrames[0], 0), icon);
            } else {
                BattleGame.drawSprite(g, x + 21, y + 24, BattleScreen.game.resources.sprites[51], BattleScreen.game.resources.images[378], 1);
            }
            g.drawImage(BattleScreen.game.resources.images[148], x - 2, y + 17);
            if (notice[3] == 0) {
                g.setColor(GameMessage.textColor);
                g.drawString(text, x + 24 + 5, y + 5, 1);
            } else if (notice[3] == 1) {
                g.setColor(GameMessage.textColor);
                g.drawString(ratingText, x + 24 + 5 + 1, y + 5, 1);
                // The bonus text appears from frame 10 and jumps 6 px over the 8 frames up to
                // frame 18.
                if (notice[0] >= ratingFrames[1]) {
                    int jump = -(int) BattleGame.jumpHeight(6.0F, ratingFrames[2] - ratingFrames[1], notice[0] - ratingFrames[1]);
                    g.drawString(bonusText, x + 24 + 5 + 1 + g.getFont().stringWidth(ratingText), jump + (y + 5), 1);
                }
            }
            int areaWidth = g.getFont().stringWidth(text) + 5 + 5;
            HitArea hitArea = HitArea.obtain(8);
            hitArea.setInsets(10, 0, 10, 10);
            hitArea.addFlags(134217728);
            ScreenManager.addTouchArea(g, 4, x, y, areaWidth, 22, 65556, hitArea);
        }
    }

    /** 绘制画面下方的状态栏 */
    public final void drawStatusBar(Canvas2 g, boolean open, int time)
    {
        ScreenManager screen = ScreenManager.getInstance();
        int left = screen.getMargin() + 0;
        int bottom = screen.getHeight() + 0;
        int barWidth = screen.getWidth() - screen.getMargin() * 2;
        Building building;
        int ownedFlag;
        int buildingFlag;
        if (cursorMode) {
            int[] cursor = BattleScreen.cursor;
            MapCell cell = TownMap.getCell(cursor[0], cursor[1]);
            if (cell != null && cell.building != null && (cell.building.type == 2 || cell.building.type == 3)) {
                ownedFlag = cell.building.type == 2 ? 1 : 0;
                building = cell.building;
                buildingFlag = 1;
            } else {
                building = null;
                ownedFlag = 0;
                buildingFlag = 0;
            }
        } else {
            building = null;
            ownedFlag = 0;
            buildingFlag = 0;
        }
        int barY = bottom - 20;
        drawFrame(g, BattleScreen.game.resources.images[394], 220, left, barY, 20, left + 10, barY, barWidth - 20, 20, left + barWidth - 10, barY, 230, 20);
        // The monthly label shows only outside building view, while time is below 80 or the bar is
        // open, and not in scenes 1 or 15.
        if (buildingFlag == 0 && (time < 80 || open) && BattleScreen.game.scene.id != 1 && BattleScreen.game.scene.id != 15) {
            int labelY = bottom - 32;
            g.setColor(Canvas2.rgb(255, 255, 254));
            g.drawRect(left, labelY, 91.0F, 15.0F);
            g.setColor(Canvas2.rgb(224, 193, 176));
            g.fillRect(left + 1, labelY + 1, 90.0F, 14.0F);
            g.setColor(GameMessage.textColor);
            g.drawString("\u672c\u6708\u7684\u5168\u5e97\u94fa", left + 46, labelY + 2, 2);
        }
        if (buildingFlag != 0) {
            Person person = actors[0].getPerson();
            // The shared person's look and parts[6] are borrowed for this drawing and put back
            // afterwards. When the building is owned, the resident's person replaces it and its
            // own values are saved instead.
            int savedLook = person.look;
            int savedPart = person.parts[6];
            int kind = -1;
            int style = 0;
            int lookValue = 0;
            if (ownedFlag != 0) {
                person = BattleScreen.game.tiles[building.position[1]][building.position[0]].resident.getPerson();
                if (person != null) {
                    kind = person.kind;
                    style = person.style;
                    lookValue = person.look;
                    savedLook = person.look;
                    savedPart = person.parts[6];
                }
            } else {
                kind = building.params[7];
                style = building.params[8];
                lookValue = building.params[9];
                // The style packs two values, e.g. 1203 gives look 12 and part 3.
                person.look = style / 100;
                person.parts[6] = style % 100;
            }
            // 暂时换上外观绘制，之后恢复
            if (kind != -1 && person != null) {
                applyLook(person, kind, style, lookValue);
                setPose(0, person, 0, 1, poseFrame);
                drawPerson(g, left + 6 + 10, bottom - 18 + 26);
                resetPose(person);
                person.look = savedLook;
                person.parts[6] = savedPart;
            }
            String name = ownedFlag != 0 ? BattleScreen.game.tiles[building.position[1]][building.position[0]].getTerrain().getOwner().name : building.name;
            g.setColor(GameMessage.titleColor);
            g.drawString(name, left + 26, bottom - 15);
            int maxValue;
            int currentValue;
            // With params[5] at 0, params[3] is reset to the maximum and both numbers show the
            // maximum.
            if (building.params[5] == 0) {
                building.params[3] = building.getValue(2);
                maxValue = building.getValue(2);
                currentValue = building.getValue(2);
            } else {
                maxValue = building.getValue(2);
                currentValue = building.getValue(1);
            }
            Font font = g.getFont();
            // Right-aligned layout: current digits * 8 plus 9 for the separator, plus max digits *
            // 6. For 45 of 120 that is 25 + 18 = 43 px.
            int currentWidth = BattleGame.digitCount((long) currentValue) * 8 + 1 + 7 + 1;
            int totalWidth = currentWidth + BattleGame.digitCount((long) maxValue) * 6;
            int valueX = barWidth - 4 + left - totalWidth;
            int valueY = bottom - 14;
            g.setColor(GameMessage.titleColor);
            g.drawString("\u7ecf\u8425\u4f53\u529b", valueX - (font.stringWidth("\u7ecf\u8425\u4f53\u529b") + 2), valueY - 1);
            BattleScreen.game.drawNumber(g, 10, (long) currentValue, valueX, valueY, 0, 1);
            BattleGame.drawSprite(g, valueX + (BattleGame.digitCount((long) currentValue) * 8 + 1), valueY + 1, BattleScreen.game.resources.sprites[10], BattleScreen.game.resources.images[105], 20);
            BattleScreen.game.drawNumber(g, 17, (long) maxValue, valueX + totalWidth, valueY + 3, 0, 4);
        } else {
            int salesTotal = 0;
            int visitorTotal = 0;
            int change = counters[36];
            for (int n = 0; n < BattleScreen.game.shops.length; n++) {
                Shop shop = BattleScreen.game.shops[n];
                salesTotal += shop.data.values[7];
                visitorTotal += shop.data.values[9];
            }
            int offsetY = 0;
            int numX = left + 39;
            int numY = bottom - 13;
            if (!open) {
                // The number jumps only while closed. When open, offsetY stays 0, and the change
                // figure below reuses that 0.
                offsetY = -(int) BattleGame.jumpHeight(4.0F, 6, 6 - counters[31]);
            }
            BattleScreen.game.drawNumber(g, 9, (long) salesTotal, numX - 10, numY + offsetY, 4);
            BattleScreen.game.resources.sprites[25].draw(g, numX - 10 + 1, numY + 1, BattleScreen.game.resources.images, 4);
            if (!open) {
                offsetY = -(int) BattleGame.jumpHeight(4.0F, 6, 6 - counters[32]);
            }
            int customerLabel;
            // The label gets 3 px less padding once the count reaches three digits.
            if (customers.size < 100) {
                customerLabel = 4;
            } else {
                customerLabel = 1;
            }
            customerLabel += 15;
            int customerWidth = customerLabel + BattleGame.digitCount((long) customers.size) * 8;
            BattleGame.drawSprite(g, numX + 41 - customerWidth + 6, numY + 13, BattleScreen.game.resources.sprites[77], BattleScreen.game.resources.images[422], 0);
            BattleScreen.game.drawNumber(g, 9, (long) customers.size, numX + 41, numY + offsetY, 4);
            if (!open) {
                offsetY = -(int) BattleGame.jumpHeight(4.0F, 6, 6 - counters[33]);
            }
            int visitorLabel;
            if (visitorTotal < 100) {
                visitorLabel = 4;
            } else {
                visitorLabel = 1;
            }
            visitorLabel += 13;
            int visitorWidth = visitorLabel + BattleGame.digitCount((long) visitorTotal) * 8;
            BattleGame.drawSprite(g, numX + 80 - visitorWidth + 6, numY + 13, BattleScreen.game.resources.sprites[77], BattleScreen.game.resources.images[422], 12);
            BattleScreen.game.drawNumber(g, 9, (long) visitorTotal, numX + 80, numY + offsetY, 4);
            int changeOffset = !open ? -(int) BattleGame.jumpHeight(4.0F, 6, 6 - counters[34]) : offsetY;
            int changeWidth = BattleGame.digitCount((long) Math.abs(change)) * 8 + 15;
            drawIcon(g, barWidth - 42 + numX - changeWidth - 1, numY - 2, 20, 0);
            // 增加与减少用不同的数字字体
            int changeFont = change >= 0 ? 10 : 13;
            BattleScreen.game.drawNumber(g, changeFont, (long) Math.abs(change), barWidth - 42 + numX - changeWidth + 15, numY + changeOffset, 1);
        }
        if (open) {
            int right = left + (barWidth - 1);
            // The box slides in over time 0 to 3 and widens 10 px per digit of counters[18]. Its
            // contents appear only from time 3.
            int boxX = BattleGame.interpolate(time, 0, 3, right - 2, right - (BattleGame.digitCount((long) counters[18]) * 10 + 27), true);
            int boxY = bottom - 37;
            g.setColor(Canvas2.rgb(254, 212, 80));
            g.drawRect(boxX - 3, boxY - 6, right - boxX + 3, 22.0F);
            g.setColor(Canvas2.rgb(255, 180, 41));
            g.fillRect(boxX - 3 + 1, boxY - 6 + 1, right - boxX + 3 - 1, 21.0F);
            if (time >= 3) {
                g.drawRegion(BattleScreen.game.resources.images[517], boxX, boxY, 0, 3, 23, 14);
                BattleScreen.game.drawNumber(g, 11, (long) counters[18], right, boxY + 1, 0, 4);
            }
        }
    }

    /** 查找地图边缘的道路并生成经过点 */
    public final void findRoad(boolean refresh)
    {
        int column = 0;
        int vertical;
        // Scans the top row for a flag-4 cell whose cell below has flag 4 or 8. If one is found
        // the road runs vertically, otherwise horizontally. The lookup needs at least two rows.
        while (true) {
            if (column >= game.tiles[0].length) {
                vertical = 0;
                break;
            }
            if (Bits.has(game.tiles[0][column].getTerrain().flags, 4)) {
                Terrain terrain = game.tiles[1][column].getTerrain();
                if (Bits.has(terrain.flags, 4) || Bits.has(terrain.flags, 8)) {
                    vertical = 1;
                    break;
                }
            }
            column++;
        }
        // Only the start cell is reset to -1. area[8] and [9] keep old values until a road is
        // found.
        area[6] = -1;
        area[7] = -1;
        if (roadCells.size > 0) {
            roadCells.clear();
        }
        if (roadPoints.size > 0) {
            roadPoints.clear();
        }
        if (vertical != 0) {
            // No break, so the last matching column wins. area[9] is one past the last row, hence
            // the bound check below.
            for (int x = 0; x < game.tiles[0].length; x++) {
                if (Bits.has(game.tiles[0][x].getTerrain().flags, 4)) {
                    area[6] = x;
                    area[7] = 0;
                    area[8] = x;
                    area[9] = game.tiles.length;
                }
            }
            if (area[6] != -1) {
                for (int y = area[7]; y <= area[9]; y++) {
                    if (y >= 0 && y < game.tiles.length && Bits.has(game.tiles[y][area[6]].getTerrain().flags, 8)) {
                        roadCells.add(new int[]{area[6], y});
                    }
                }
            }
        } else {
            // The last matching row in column 0 wins. The check below uses area[7] because area[6]
            // is set to 0 here.
            for (int y = 0; y < game.tiles.length; y++) {
                if (Bits.has(game.tiles[y][0].getTerrain().flags, 4)) {
                    area[6] = 0;
                    area[7] = y;
                    area[8] = game.tiles[0].length;
                    area[9] = y;
                }
            }
            if (area[7] != -1) {
                for (int x = area[6]; x <= area[8]; x++) {
                    if (x >= 0 && x < game.tiles[0].length && Bits.has(game.tiles[area[7]][x].getTerrain().flags, 8)) {
                        roadCells.add(new int[]{x, area[7]});
                    }
                }
            }
        }
        for (int n = 0; n < roadCells.size; n++) {
            int[] cell = (int[]) roadCells.items[n];
            Vector3 point = new Vector3();
            // A cell is 5000 units. Cell (3, 7) gives x 15000 and z 43500 when vertical, or x
            // 16000 and z 40000 when horizontal.
            point.x = cell[0] * 50 * 100;
            point.z = cell[1] * 50 * 100;
            if (vertical != 0) {
                point.z += 8500.0F;
            } else {
                point.x += 1000.0F;
                point.z += 5000.0F;
            }
            roadPoints.add(point);
        }
        // The mode change and view update come only after both road lists are rebuilt.
        if (refresh) {
            changeMode(1);
            updateView();
        }
    }

    /** 切换店铺 : 99 为全部店铺 */
    public final void selectShop(boolean direct, int index)
    {
        // Does nothing when there are no shops.
        if (game.shops.length != 0) {
            selectedActor = null;
            selectStep = 0;
            selectTimer = selectFrames[selectFrames.length - 1];
            int previous = this.shopIndex;
            // A direct pick of 99 returns after the selection state has been reset, leaving
            // shopIndex unchanged.
            if (direct) {
                if (index == 99) {
                    return;
                }
                game.scene.selectShop(index);
            } else if (index == 99) {
                game.view.focus(true, previous);
            } else {
                game.view.focus(false, previous);
            }
            // All shops is stored as index 0.
            if (index != 99) {
                this.shopIndex = index;
            } else {
                this.shopIndex = 0;
            }
        }
    }

    /** 标记判断 : 32位以上的标记查 flagsHigh */
    public final boolean hasFlag(long flag)
    {
        // A flag at or above 2^32 is tested in flagsHigh after shifting it right by 32, so
        // 4294967296L tests bit value 1 there. Smaller values, negative ones included, are cast to
        // int and tested in flagsLow.
        boolean result = true;
        if (flag >= 4294967296L) {
            if (!Bits.has(flagsHigh, (int) (flag >> 32))) {
                result = false;
            }
        } else if (!Bits.has(flagsLow, (int) flag)) {
            result = false;
        }
        return result;
    }

    /**
     * Fills and returns the shared rects[slot] array, so the next call with the same slot
     * overwrites it. index must be 0 or 1 to match hitBoxes.
     */
    public final int[] getRect(int slot, int index)
    {
        rects[slot][0] = (int) anchors[index][0].x;
        rects[slot][1] = (int) anchors[index][0].z;
        rects[slot][2] = (int) hitBoxes[index][2];
        rects[slot][3] = (int) hitBoxes[index][3];
        return rects[slot];
    }
}
