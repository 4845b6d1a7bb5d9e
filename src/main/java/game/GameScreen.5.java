package game;

import javax.microedition.lcdui.Graphics;

import engine.base.gfx.ImageUtil;
import engine.base.res.BinReader;
import engine.base.scene.map.TileMap;
import engine.base.scene.view.FrameSource;
import engine.base.ui.Canvas;

public final class GameScreen implements FrameSource {

    private GameCore parent = null;

    public BinReader sprites;

    private BinReader iconReader;

    private int[] cellKinds;

    private int[] cellValues;

    public int scrollOffset2 = 0;

    private int[] previewIndex;

    public int[] counts;

    public boolean[] boughtFlagsA;

    private int[] groupLevels;

    public int[] levels;

    public boolean[] boughtFlagsB;

    public boolean[] enabled;

    public static final int[] LEVEL_COSTS;

    public static final int[] LEVEL_BONUS;

    public static final int[] GRID_X;

    public static final int[] GRID_Y;

    public static final int[] GRID_ROWS;

    public String[] labels2;

    private int[] iconIds;

    private int[] menuLevels;

    public int[] levelValues;

    public String[] cardNames;

    public int[] limits;

    private int currentId;

    private boolean dirty = false;

    private int mode2 = 1;

    public int mode3 = 0;

    private boolean busy2 = false;

    public boolean inputBlocked = false;

    private int promptState = 0;

    private boolean confirmEnabled = true;

    private int lastKey = -1;

    public int cursor;

    public static int gold;

    /** Animation frame of the selection highlight. */
    private int highlightFrame = 0;

    /** Scroll position of the description line; -1000 means restart. */
    private int descScroll = 0;

    /** Scroll position of the selected item name; -1000 means restart. */
    private int nameScroll = 0;

    /** Set while the quantity dialog of the shop is open. */
    private boolean buyConfirmed = false;

    private int mainMode = 1;

    private static int frameCounter;

    /** Selected row of the two-choice menu. */
    private int choiceIndex = 0;

    private String[] labels = null;

    private int dialogX;
    private int dialogY;
    private boolean editing = false;
    private int dialogResult = -1;
    public static int elapsed;
    private int dialogMode = 0;
    public static boolean needsRedraw;
    public static int[] inventory;

    /** Draws the list of items of one tab (1 or 2) with its description line. */
    private void drawItemList(Graphics graphics, int tab, int frameStyle) {
        graphics.setColor(15320869);
        graphics.drawLine(30, 220, 210, 220);
        graphics.drawLine(205, 100, 205, 215);
        sprites.getFrame(15);
        // The thumb slides over 115 pixels in proportion to the cursor; a one-item list is
        // special-cased to avoid dividing by zero.
        Canvas.graphics.drawImage(sprites.image, 205, 100 + (cellKinds.length == 1 ? 0 : cursor * 115 / (cellKinds.length - 1)), 3);
        int y = 100;
        // Returns after the track is drawn, so an empty list shows only the track and thumb, and
        // every later read of cellValues[cursor] can assume at least one entry.
        if (cellValues.length <= 0) {
            return;
        }
        // Tab 1 reads boughtFlagsA and tab 2 boughtFlagsB, both indexed by the item's value rather
        // than by its row.
        boolean locked = tab == 1 ? !boughtFlagsA[cellValues[cursor]] : !boughtFlagsB[cellValues[cursor]];
        String progress = tab == 1
                ? new StringBuffer().append(counts[cellValues[cursor]]).append("/").append(previewIndex[cellValues[cursor]]).toString()
                : new StringBuffer().append(levels[cellValues[cursor]]).append("/").append(groupLevels[cellValues[cursor]]).toString();
        // Tab 1 cost is count * GRID_Y + GRID_ROWS of the selected item; e.g. count 2, GRID_Y 30,
        // GRID_ROWS 10 gives 70. On any other tab this is 100 and goes unused.
        int costA = tab == 1 ? cursor >= 0 && cursor < cellValues.length
                ? counts[cellValues[cursor]] * GRID_Y[cellValues[cursor]] + GRID_ROWS[cellValues[cursor]] : cursor : 100;
        // Tab 2 cost is (level * LEVEL_COSTS + LEVEL_BONUS) * GRID_X; e.g. level 1, cost 20, bonus
        // 5, factor 2 gives 50.
        int costB = tab == 2 ? cursor >= 0 && cursor < cellValues.length
                ? (levels[cellValues[cursor]] * LEVEL_COSTS[cellValues[cursor]] + LEVEL_BONUS[cellValues[cursor]]) * GRID_X[cellValues[cursor]] : cursor : 100;
        int cost = tab == 1 ? costA : tab == 2 ? costB : 100;
        int style = -1;
        // frameStyle picks which condition highlights the panel: 0 and 1 mark a locked item, 2
        // marks one still below its cap; -1 means no highlight.
        switch (frameStyle) {
            case 0:
                style = locked ? 1 : -1;
                break;
            case 1:
                style = locked ? 2 : -1;
                break;
            case 2:
                style = (tab == 1 ? counts[cellValues[cursor]] < previewIndex[cellValues[cursor]]
                        : levels[cellValues[cursor]] < groupLevels[cellValues[cursor]]) ? 3 : -1;
                break;
            default:
                break;
        }
        String message;
        if (locked) {
            message = Strings.messages[33];
        } else {
            // On tab 2, values 1 to 3 get no cost text, only the separator after the progress.
            message = new StringBuffer().append(Strings.messages[34]).append(progress)
                    .append(cellValues[cursor] >= 1 && cellValues[cursor] <= 3 && tab == 2 ? "\uff0c"
                    : new StringBuffer().append("\uff0c").append(Strings.messages[35]).append(cost).append(Strings.messages[36]).toString())
                    .toString();
        }
        drawPanelFrameStyled(30, 100, 180, 160, style, 0);
        // At most five rows are shown, starting at scrollOffset2.
        for (int row = scrollOffset2; row < cellKinds.length && row < scrollOffset2 + 5; row++) {
            drawSlot(40, y + 5, getCategoryOffset(cellKinds[row], cellValues[row]), cursor == row, 0);
            graphics.setColor(9371635);
            String name = getItemName(cellKinds[row], cellValues[row]);
            int textY = y + 2;
            // -1000 is the restart marker set on cursor moves; restarting at 50 makes the new name
            // first appear partly inside its box.
            if (nameScroll == -1000) {
                nameScroll = 50;
            }
            int stringWidth = Canvas.font.stringWidth(name);
            if (row != cursor) {
                Canvas.graphics.setClip(70, textY, 100, 22);
                Canvas.graphics.drawString(name, 70, textY, 20);
                Canvas.graphics.setClip(0, 0, 240, 320);
            } else {
                // the selected name scrolls when it is wider than its box
                if (stringWidth <= 100) {
                    Canvas.graphics.drawString(name, 70, textY, 20);
                } else {
                    Canvas.graphics.setClip(70, textY, 100, 22);
                    // The text starts at the right edge of the 100-pixel box (x 170) and moves 2
                    // pixels per frame to the left.
                    Canvas.graphics.drawString(name, 170 - nameScroll, textY, 20);
                    nameScroll += 2;
                    // Once the text's right end has passed the box's left edge at 70, the scroll
                    // goes back to 0, putting the text at the right edge again.
                    if (170 - nameScroll < 70 - stringWidth) {
                        nameScroll = 0;
                    }
                }
                Canvas.graphics.setClip(0, 0, 240, 320);
            }
            if (row == cursor) {
                // Remembers where the selected row's text sits, for later use with the dialog.
                dialogX = 70;
                dialogY = y + 2;
            }
            y += 22;
        }
        // A locked item is recognised by its message text, so messages 33 and 34 must differ for
        // the description to be added.
        boolean isLocked = message.equals(Strings.messages[33]);
        graphics.setColor(9371635);
        drawScrollingText(new StringBuffer().append(message)
                .append(isLocked ? "" : getItemDescription(cellKinds[cursor], cellValues[cursor])).toString(), 40, 231, 160, 18, true, 17);
        // Navigation is ignored while busy2 or editing is set, so the list stays still under an
        // open dialog.
        if (!busy2 && !editing) {
            switch (Canvas.key) {
                case -2:
                case 56:
                    cursor = Canvas.wrapUp(cursor, cellKinds.length, true);
                    // Keeps the cursor inside the five-row window: moving past the bottom scrolls
                    // so the cursor becomes the last visible row, and moving above the top makes
                    // it the first.
                    if (cursor >= scrollOffset2 + 5) scrollOffset2 = cursor - 5 + 1;
                    if (cursor < scrollOffset2) scrollOffset2 = cursor;
                    // Both scroll positions restart, so the new item's text begins again from its
                    // start position.
                    descScroll = -1000;
                    nameScroll = -1000;
                    break;
                case -1:
                case 50:
                    cursor = Canvas.wrapDown(cursor, cellKinds.length, true);
                    if (cursor >= scrollOffset2 + 5) scrollOffset2 = cursor - 5 + 1;
                    if (cursor < scrollOffset2) scrollOffset2 = cursor;
                    descScroll = -1000;
                    nameScroll = -1000;
                    break;
                default:
                    break;
            }
        }
        if (5 >= cellKinds.length) {
            return;
        }
    }

    private void drawSlot(int x, int y, int icon, boolean selected, int count) {
        Canvas.drawCell(sprites.getFrame(73), x, y, 0, 0, 22, 22);
        if (selected) {
            sprites.getFrame(74);
            // The highlight cycles over three 22-pixel frames, each held for two calls, because
            // highlightFrame runs 0 to 5 and is halved.
            Canvas.drawCell(sprites.image, x, y, highlightFrame / 2 * 22, 0, 22, 22);
            ++highlightFrame;
            highlightFrame %= 6;
        }
        // Only icon indices 0 to 76 are drawn; anything else leaves the slot empty.
        if (icon < 77 && icon >= 0) {
            Canvas.graphics.drawImage(iconReader.getFrame(icon), x + 11, y + 11, 3);
        }
        // A count of 0 or 1 shows no number.
        if (count > 1) {
            drawPaddedNumber(x + 22, y + 21 - 7, count, true, 1);
        }
    }

    /**
     * Draws a line of text in the description box, scrolling it horizontally
     * when it is too wide.
     */
    private void drawScrollingText(String text, int x, int y, int w, int h, boolean flag, int align) {
        if (descScroll == -1000) {
            descScroll = 80;
        }
        int tw;
        // Text up to 160 pixels wide is centred at x 120 and not scrolled.
        if ((tw = Canvas.font.stringWidth(text)) <= 160) {
            Canvas.graphics.setClip(40, 231, 160, 18);
            Canvas.graphics.drawString(text, 120, 231, 17);
        } else {
            Canvas.graphics.setClip(40, 231, 160, 18);
            // Wide text enters from the box's right edge (200) and moves 5 pixels per frame,
            // wrapping back to the right edge once its end has passed x 40.
            Canvas.graphics.drawString(text, 200 - descScroll, 231, 20);
            descScroll += 5;
            if (200 - descScroll < 40 - tw) {
                descScroll = 0;
            }
        }
        // Resets the clip to the full 240x320 screen so later drawing is not cut off.
        Canvas.graphics.setClip(0, 0, 240, 320);
    }

    private void drawShop(Graphics graphics) {
        drawTabs(graphics, 120, 50, 11);
        drawPanelFrame(30, 100, 180, 160);
        drawPanelFrameStyled(30, 100, 180, 160, 0, 0);
        graphics.setColor(15320869);
        graphics.drawLine(30, 220, 210, 220);
        int y = 100;
        // A four-item list is pushed down 10 pixels instead of 2.
        int offset = cellKinds.length == 4 ? 10 : 2;
        for (int i = scrollOffset2; i < cellKinds.length && i < scrollOffset2 + 5; i++) {
            // Shop icons start at offset 25 in the icon frames.
            drawSlot(40, offset + y, 25 + iconIds[cellValues[i]], cursor == i, 0);
            graphics.setColor(9371635);
            graphics.drawString(labels2[cellValues[i]], 70, offset + y + 2, 20);
            y += 22;
        }
        if (!buyConfirmed) {
            switch (Canvas.key) {
                case -2:
                case 56:
                    descScroll = -1000;
                    cursor = Canvas.wrapUp(cursor, cellKinds.length, true);
                    if (cursor >= scrollOffset2 + 5) scrollOffset2 = cursor - 5 + 1;
                    if (cursor < scrollOffset2) scrollOffset2 = cursor;
                    break;
                case -1:
                case 50:
                    descScroll = -1000;
                    cursor = Canvas.wrapDown(cursor, cellKinds.length, true);
                    if (cursor >= scrollOffset2 + 5) scrollOffset2 = cursor - 5 + 1;
                    if (cursor < scrollOffset2) scrollOffset2 = cursor;
                    break;
                default:
                    break;
            }
            // The scrollbar appears only when the list has more than the five visible rows; its
            // thumb then travels 98 pixels.
            if (5 < cellKinds.length) {
                Canvas.graphics.setColor(1611181);
                Canvas.graphics.drawLine(190, 106, 190, 204);
                sprites.getFrame(57);
                Canvas.graphics.drawImage(sprites.image, 190, 106 + cursor * 98 / (cellKinds.length - 1), 3);
            }
        }
        drawScrollingText(getItemDescription(cellKinds[cursor], cellValues[cursor]), 40, 231, 160, 18, true, 17);
        sprites.getFrame(63);
        graphics.drawImage(sprites.image, 134, 255, 24);
        drawPaddedNumber(126, 255, gold, true, 1);
        sprites.getFrame(65);
        // The coin image sits left of the gold number, moved 7 pixels per digit.
        graphics.drawImage(sprites.image, 126 - new StringBuffer().append(gold).append("").toString().length() * 7, 251, 24);
        // While the quantity dialog is closed, the soft key leaves to screen 6, and the select
        // keys open the dialog with the quantity reset to 1.
        if (!buyConfirmed) {
            switch (Canvas.key) {
                case -7:
                    GameCore.changeScreen(6);
                    break;
                case -6:
                case -5:
                case 53:
                    mainMode = 1;
                    buyConfirmed = true;
                    return;
                default:
                    break;
            }
            return;
        }
        int idx = cursor;
        drawBorder(70, 110, 100, 100);
        drawSlot(109, 115, getCategoryOffset(cellKinds[idx], cellValues[idx]), false, 0);
        graphics.setColor(15320869);
        graphics.drawString(getItemName(cellKinds[idx], cellValues[idx]), 120, 155, 33);
        graphics.drawLine(70, 160, 170, 160);
        graphics.drawString(Strings.messages[37], 120, 165, 17);
        drawScrollingBackground(120, 200, 50);
        drawPaddedNumber(113, 197, mainMode, false, 2);
        // This branch handles the answer to the purchase confirmation, which is recognised by
        // prompt id 10.
        if (inputBlocked && promptState == 1 && lastKey == 10) {
            switch (Canvas.key) {
                case -7:
                    closePrompt();
                    return;
                case -6:
                case -5:
                case 53:
                    if (confirmEnabled) {
                        closePrompt();
                        buyConfirmed = false;
                        int price = menuLevels[cellValues[idx]];
                        int total = mainMode * price;
                        new StringBuffer().append("\u5f53\u524d\u4f59\u989d\uff1a").append(gold)
                                .append(" \u4ef7\u683c\uff1a").append(price).append("\u8d2d\u4e70\u4e86:").append(mainMode)
                                .append(" \u9700\u8981\u91d1\u5e01\uff1a").append(total).toString();
                        // A zero quantity is refused with its own message before any gold is
                        // checked.
                        if (mainMode == 0) {
                            openPrompt(Strings.messages[49], 20, false);
                            break;
                        }
                        // Buying adds the quantity to the item's stock and takes quantity * price
                        // from gold; e.g. 3 at 40 costs 120. With too little gold nothing changes.
                        if (gold >= total) {
                            levelValues[cellValues[idx]] += mainMode;
                            gold -= total;
                            openPrompt(new StringBuffer().append(Strings.messages[50]).append(gold).toString(), 20, false);
                            new StringBuffer().append("\u5f53\u524d\u8d2d\u4e70\u4e86 ").append(getItemName(cellKinds[idx], cellValues[idx]))
                                    .append(" ").append(mainMode).append(" \u4e2a").toString();
                            break;
                        }
                        openPrompt(Strings.messages[48], 20, false);
                        new StringBuffer().append("\u5f53\u524d\u4f59\u989d\u4e0d\u8db3 ")
                                .append(getItemName(cellKinds[idx], cellValues[idx])).append(" ").append(mainMode).append(" \u4e2a").toString();
                        return;
                    }
                    closePrompt();
                    break;
                default:
                    break;
            }
            return;
        }
        // a held key repeats the quantity change
        switch (Canvas.keyCount >= 5 ? Canvas.heldKey : Canvas.key) {
            case -7:
                closePrompt();
                break;
            case -4:
            case 54:
                if (!inputBlocked) {
                    // The quantity stays between 1 and 99.
                    if (mainMode < 99) {
                        mainMode += 1;
                    }
                    break;
                }
                return;
            case -3:
            case 52:
                if (!inputBlocked) {
                    if (mainMode > 1) {
                        mainMode -= 1;
                    }
                    break;
                }
                return;
            default:
                break;
        }
        switch (Canvas.key) {
            case -7:
                buyConfirmed = false;
                break;
            case -6:
            case -5:
            case 53:
                // Prompt id 10 is what the confirmation branch above checks for.
                openConfirmPrompt(Strings.messages[38], true, 10);
                return;
            default:
                break;
        }
    }

    private void drawScrollingBackground(int x, int y, int w) {
        sprites.getFrame(8);
        int halfW = sprites.image.getWidth() / 2;
        int h = sprites.image.getHeight();
        // The two halves of frame 8 are drawn apart and move in and out by up to 2 pixels, one
        // step every two frames. The x and y parameters are not read; the position is fixed.
        Canvas.drawCell(sprites.image, 95 - frameCounter / 2 % 3, 200 - h / 2, 0, 0, halfW, h);
        Canvas.drawCell(sprites.image, 145 - halfW + frameCounter / 2 % 3, 200 - h / 2, halfW, 0, halfW, h);
        frameCounter++;
    }

    /** Set the cursor options (Y/N) list. */
    public final void setChoices(String[] labels, int selected) {
        this.labels = labels;
        // The index is always reset to 0 and the selected parameter is not read, so the clamping
        // below only matters for an empty array, where the index ends up -1.
        choiceIndex = 0;
        if (choiceIndex < 0) choiceIndex = 0;
        if (choiceIndex >= labels.length) choiceIndex = labels.length - 1;
        currentId = 0;
        dirty = false;
    }

    /** Draw the Y/N options menu. */
    private void drawChoiceMenu(Graphics g) {
        drawIcon(6, 237);
        drawPanelFrame(6, 248, 228, 60);
        // Exactly two choices are drawn, so labels must hold at least two entries.
        for (int i = 0; i < 2; i++) {
            if (i == choiceIndex) {
                sprites.getFrame(75);
                Canvas.graphics.drawImage(sprites.image, 120 - Canvas.font.stringWidth(labels[i]) / 2 - 10, 256 + i * 26 + 9, 10);
                Canvas.drawMirrored(sprites.image, 120 + Canvas.font.stringWidth(labels[i]) / 2 + 10, 256 + i * 26 + 9, 6);
            }
            g.setColor(choiceIndex == i ? 16745992 : 16777215);
            g.drawString(labels[i], 120, 256 + i * 26, 17);
        }

        switch (Canvas.key) {
            case -1:
            case 50:
                choiceIndex = Canvas.wrapDown(choiceIndex, 2, true);
                return;
            case -2:
            case 56:
                choiceIndex = Canvas.wrapUp(choiceIndex, 2, true);
                return;
            case -5:
            case -6:
            case 53:
                // The first choice acts according to Strings.menuIndex: cases 0 to 3 reset the
                // list scroll and set mode2 before changing screen, and case 5 refills HP and MP
                // to their maximums.
                if (choiceIndex == 0) {
                    switch (Strings.menuIndex) {
                        case 0:
                            scrollOffset2 = 0;
                            mode2 = 2;
                            GameCore.changeScreen(12);
                            parent.popScreen();
                            return;
                        case 1:
                            scrollOffset2 = 0;
                            mode2 = 1;
                            GameCore.changeScreen(12);
                            parent.popScreen();
                            return;
                        case 2:
                            scrollOffset2 = 0;
                            mode2 = 2;
                            GameCore.changeScreen(13);
                            parent.popScreen();
                            return;
                        case 3:
                            scrollOffset2 = 0;
                            mode2 = 1;
                            GameCore.changeScreen(13);
                            parent.popScreen();
                            return;
                        case 4:
                            parent.popScreen();
                            GameCore.changeScreen(21);
                            return;
                        case 5:
                            closePrompt();
                            openPrompt(Strings.messages[39], 15, false);
                            Character.mpCurrent = Character.mpMax;
                            Character.hpCurrent = Character.hpMax;
                            return;
                        default:
                            return;
                    }
                } else {
                    // The second choice replaces this screen with screens 18 to 22, or, for
                    // menuIndex 5, opens screen 10 with the dialog state reset.
                    switch (Strings.menuIndex) {
                        case 0:
                            parent.popScreen();
                            parent.pushScreen(18, true);
                            return;
                        case 1:
                            parent.popScreen();
                            parent.pushScreen(19, true);
                            return;
                        case 2:
                            parent.popScreen();
                            parent.pushScreen(20, true);
                            return;
                        case 3:
                            parent.popScreen();
                            parent.pushScreen(21, true);
                            return;
                        case 4:
                            parent.popScreen();
                            parent.pushScreen(22, true);
                            return;
                        case 5:
                            closePrompt();
                            parent.popScreen();
                            dialogMode = 1;
                            mode3 = 0;
                            dialogResult = -1;
                            GameCore.changeScreen(10);
                            return;
                        default:
                            return;
                    }
                }
            case -7:
                parent.popScreen();
                return;
            default:
                return;
        }
    }

    public final BinReader getIcon(int a, int b) {
        return null;
    }

    public final void drawHud(Graphics g, boolean static_) {
        // The corner frames are drawn only when needsRedraw is set, and the flag is then cleared,
        // so they are not redrawn every frame.
        if (needsRedraw) {
            sprites.getFrame(18);
            int frameWidth = sprites.image.getWidth();
            sprites.image.getHeight();
            ImageUtil.drawFrame(sprites.image, 0, 0, 20, 0);
            ImageUtil.drawFrame(sprites.image, TileMap.tileWidth, 0, 24, 2);
            ImageUtil.drawFrame(sprites.image, 0, TileMap.tileHeight, 36, 1);
            ImageUtil.drawFrame(sprites.image, TileMap.tileWidth, TileMap.tileHeight, 40, 3);
            sprites.getFrame(17);
            ImageUtil.drawFrame(sprites.image, frameWidth, 0, 20, 3);
            ImageUtil.drawFrame(sprites.image, TileMap.tileWidth - frameWidth, 0, 24, 1);
            ImageUtil.drawFrame(sprites.image, frameWidth, TileMap.tileHeight, 36, 2);
            ImageUtil.drawFrame(sprites.image, TileMap.tileWidth - frameWidth, TileMap.tileHeight, 40, 0);
            needsRedraw = false;
        }
        ImageUtil.fillArea(0, 0, 240, 20, 0, 40);
        sprites.getFrame(21);
        ImageUtil.drawCell(sprites.image, 120, 3, 0, 13 * GameFlags.getPulse(), 90, 13, 17);
        Canvas.drawAt(sprites.getFrame(16), 0, 320 - (sprites.getFrame(16).getHeight() >> 1) - 5, 2);
        Canvas.drawAt(sprites.getFrame(16), 240 - sprites.getFrame(16).getWidth(), 320 - (sprites.getFrame(16).getHeight() >> 1) - 5, 0);
        Canvas.drawAt(sprites.getFrame(72), 240 - sprites.getFrame(72).getWidth(), 0, 2);
        Canvas.drawAt(sprites.getFrame(72), 0, 0, 0);
        int fw = sprites.getFrame(72).getHeight();
        sprites.getFrame(24);
        g.drawImage(sprites.image, 0, fw, 20);
        sprites.image.getHeight();
        // The animation frame moves forward by 10 each tick and cycles through 0 to 90.
        int frame = Canvas.getTick() % 10 * 10;
        int i0 = fw + sprites.image.getHeight() + 10;
        for (int j = 0; j < 3; j++) {
            int rowY = i0 + j * 20;
            // Each of the three inventory slots counts down once per frame while GameCore.mode is
            // 6; the number shown is that count divided by 10.
            if (inventory[j] > 0) {
                int count2 = inventory[j] / 10;
                // The icons are loaded only the first time a slot needs one.
                if (iconReader == null) {
                    loadIcons();
                }
                iconReader.loadIcon(j + 20, (byte) -1, frame);
                int width = iconReader.image.getWidth();
                Canvas.drawAt(iconReader.image, 0, rowY, 0);
                sprites.getFrame(45);
                drawPaddedNumber(width + 2, rowY + 5, count2, false, 1);
                if (GameCore.mode == 6) {
                    inventory[j]--;
                }
            }
        }
        g.setColor(0);
        // Blacks out the empty part of the 52-pixel HP bar; e.g. 30 of 100 HP covers 36 pixels
        // starting at x 58. hpMax and mpMax must not be zero.
        g.fillRect(43 + Character.hpCurrent * 52 / Character.hpMax, fw + 21, (Character.hpMax - Character.hpCurrent) * 52 / Character.hpMax, 4);
        g.setColor(0);
        g.fillRect(39 + Character.mpCurrent * 45 / Character.mpMax, fw + 31, (Character.mpMax - Character.mpCurrent) * 45 / Character.mpMax, 4);
        drawSlotIcon(93, fw + 13, Character.hpCurrent, Character.hpMax);
        drawSlotIcon(103, fw + 25, Character.mpCurrent, Character.mpMax);
        g.setColor(0);
        g.fillRect(0, 315, 240, 4);
        g.setColor(65280);
        g.drawRect(0, 315, 240, 4);
        sprites.getFrame(42);
        g.drawImage(sprites.image, 0, 320, 36);
        // The row of elapsed time is hidden in phases 3 and 11 and while a menu is open.
        if (GameData.phase != 3 && GameData.phase != 11 && !MenuState.inMenu) {
            drawSlotRow(45, 320 - sprites.getFrame(71).getHeight() - 5, elapsed, true);
        }
    }
}
