package game;

import engine.core.base.view.FrameSource;
import engine.core.res.BinReader;
import engine.core.ui.Canvas;
import javax.microedition.lcdui.Graphics;
import game.ai.EnemyAi;

public final class GameScreen implements FrameSource {

    private Game owner = null;

    public BinReader sprites;
    private BinReader icons;

    private int[] cellKinds;

    private int[] cellLevels;

    public int[] counts;
    
    public boolean[] boughtFlagsA;
    
    public int[] levels;
    
    public boolean[] boughtFlagsB;
    
    public boolean[] enabled;

    public static final int[] LEVEL_COSTS;

    public static final int[] GRID_Y;
    
    public int[] levelValues;
    
    public int[] cardCounts;
    
    public int[] limits;
    
    public int delay = 120;
    
    public boolean[] cleared = new boolean[20];

    private boolean busy2 = false;
    /** Volume percentages; volumeIndex selects one. */
    private int[] volumeLevels = {0, 50, 75, 100};
    private int volumeIndex = 1; // default 50%

    public int cursor;
    
    public static int gold;
    
    private static boolean animating;
    
    private int frameTick = 0;
    
    private boolean editing = false;
    
    private int dialogResult = -1;

    public static int elapsed;
    
    public static int[] bestScores;
    
    public static int[] slotCounts;

    private static PollLoop loader;

    /** Sound codes picked at random for ordinary scenes. */
    public static int[] levelIds;

    /** Sound resource paths, indexed by sound code. */
    private static String[] soundPaths;

    private int dialogMode = 0;

    public static boolean finished;

    private static int frameLimit;

    public static int[] inventory;

    private void drawSlotRow(int row, int y, int col, boolean animate) {
        if (!animate) {
            // Only reached when animate is false, so the frame offset is always 0 and frameTick is
            // not advanced here.
            Canvas.drawRegion(this.sprites.getImage(71), (col * 30) + 45, y, 36 * (animate ? this.frameTick++ % 4 : 0), 0, 36, 28);
        }
        for (int i = 0; i < 5; i++) {
            this.sprites.getImage(71);
            int px = (i * 30) + 45;
            // Draws the slot frame from the image loaded by the getImage(71) call just above; that
            // call must stay before this line.
            Canvas.drawRegion(this.sprites.image, px, y, 0, 0, 36, 28);
            // Slot number badge: image 9 holds 5-pixel-wide digits, so slot i uses source x = i *
            // 5 (slot 3 starts at x 15).
            Canvas.drawRegion(this.sprites.getImage(9), (i * 30) + 45 + 28, y + 21, i * 5, 0, 5, 5);
            int val = getCategoryOffset(bestScores[i], slotCounts[i]);
            int val2 = getValue(bestScores[i], slotCounts[i]);
            int itemY0 = y + 3;
            int itemX0 = i * 30 + 45 + 4;
            // Only offsets 0 to 76 get an icon drawn; -1, as stored in an emptied slot, draws
            // nothing.
            if (val < 77 && val >= 0) {
                if (this.icons == null) {
                    // Icons are loaded on first use; that slot skips its icon and count this frame
                    // and shows them on the next repaint.
                    this.loadDjAssets();
                    continue;
                }
                Canvas.graphics.drawImage(this.icons.getImage(val), itemX0 + 11, itemY0 + 11, 3);
            }
            // A count of 0 or 1 is not printed; only counts of 2 or more appear.
            if (val2 > 1) {
                drawPaddedNumber(itemX0 + 22, (itemY0 + 21) - 7, val2, true, 1);
            }
        }
        if (animate) {
            // After 11 animated frames the highlight stops cycling and the global animating flag
            // is cleared.
            if (this.frameTick > 10) {
                this.frameTick = 0;
                animating = false;
            }
            // While animating, the frame cycles through offsets 0, 36, 72, 108; once stopped, it
            // rests on offset 360 (frame 10).
            Canvas.drawRegion(this.sprites.getImage(71), (col * 30) + 45, y, 36 * (animating ? animate ? this.frameTick++ % 4 : 0 : 10), 0, 36, 28);
        }
    }

    /**
     * Slot picker for the cell under cursor: left and right move through the 5 slots, back
     * cancels, confirm assigns.
     */
    private void updateEditing(Graphics g) {
        if (editing) {
            animating = true;
            drawBorder(37, 155, 165, 38);
            drawSlotRow(45, 160, elapsed, true);
            switch (Canvas.keyCode) {
                case -7:
                    editing = false;
                    // Cancel leaves the selection at 10, which is out of range for the 5 slots.
                    elapsed = 10;
                    busy2 = false;
                    dialogResult = -1;
                    break;
                case -6:
                case -5:
                case 53:
                    // The first confirm arms the choice, the next one stores the cell in the chosen slot
                    if (dialogResult == 20) {
                        int slot = elapsed;
                        int eb = cellKinds[cursor];
                        int n = cellLevels[cursor];
                        int m = eb;
                        int e2 = slot;
                        // A selection outside the score table (such as 10 after a cancel) stores
                        // nothing but still closes the picker.
                        if (slot < bestScores.length) {
                            // Clears every slot already holding the same kind and level, so each
                            // pair is assigned to one slot at most.
                            for (int i = 0; i < bestScores.length; i++) {
                                if (bestScores[i] == m && slotCounts[i] == n) {
                                    bestScores[i] = -1;
                                    slotCounts[i] = -1;
                                }
                            }
                            bestScores[e2] = m;
                            slotCounts[e2] = n;
                        }
                        busy2 = false;
                        editing = false;
                    }
                    // Set even after a store, so the next time the picker opens, its first confirm
                    // stores at once.
                    dialogResult = 20;
                    break;
                case -4:
                case 54:
                    // Both movement calls pass 5 and true, so the selection stays within the 5
                    // slots.
                    elapsed = Canvas.nextIndex(elapsed, 5, true);
                    break;
                case -3:
                case 52:
                    elapsed = Canvas.prevIndex(elapsed, 5, true);
                    break;
            }
        }
    }

    /** Math.max(a - c, 0) - clamped subtraction */
    public static int clampedSub(int a, int c) {
        int r;
        if ((r = a - c) < 0) r = 0;
        return r;
    }

    /** Math.min(a + c, max) - clamped addition */
    public static int addCapped(int a, int c, int max) {
        int r;
        if ((r = a + c) > max) r = max;
        return r;
    }

    /**
     * Instant effects (20-22, 25-30) apply and return false. Codes 7-15 change nothing and return
     * true only when mp is above the listed threshold. Other codes return false.
     */
    public static boolean checkUnlock(int effectCode) {
        switch (effectCode) {
            case 20:
                // Codes 20-22 each set one inventory entry to frameLimit.
                inventory[0] = frameLimit;
                break;
            case 21:
                inventory[1] = frameLimit;
                break;
            case 22:
                inventory[2] = frameLimit;
                break;
            case 25:
                // Heals a share of maxHp, capped at maxHp; with maxHp 150, code 25 adds 30, and hp
                // 140 becomes 150.
                Stats.hp = addCapped(Stats.hp, (Stats.maxHp * 20) / 100, Stats.maxHp);
                break;
            case 26:
                Stats.hp = addCapped(Stats.hp, (Stats.maxHp * 40) / 100, Stats.maxHp);
                break;
            case 27:
                Stats.hp = addCapped(Stats.hp, (Stats.maxHp * 80) / 100, Stats.maxHp);
                break;
            case 28:
                Stats.mp = addCapped(Stats.mp, (Stats.maxMp * 50) / 100, Stats.maxMp);
                break;
            case 29:
                Stats.mp = addCapped(Stats.mp, (Stats.maxMp * 75) / 100, Stats.maxMp);
                break;
            case 30:
                // Code 30 adds the full maxMp, so mp always ends at maxMp.
                Stats.mp = addCapped(Stats.mp, (Stats.maxMp * 100) / 100, Stats.maxMp);
                break;

            // Conditional effects: true when enough points are left
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                // Codes 7 and 15 fall through to false unless their own branch passes; code 7 has
                // no branch and always gives false.
                if (effectCode == 8) {
                    if (Stats.mp > 20) return true;
                } else if (effectCode == 9) {
                    // Code 9 also needs recordState to be -1 or 0 and the map to be unlocked.
                    if (Stats.mp > 8 && (EnemyAi.recordState == -1 || EnemyAi.recordState == 0)) {
                        if (!MapState.isLocked()) {
                            return true;
                        }
                    }
                } else if (effectCode == 10) {
                    if (Stats.mp > 10) return true;
                } else if (effectCode == 11) {
                    if (Stats.mp > 10) return true;
                } else if (effectCode == 12) {
                    if (Stats.mp > 15) return true;
                } else if (effectCode == 13) {
                    if (Stats.mp > 20) return true;
                } else if (effectCode == 14) {
                    if (Stats.mp > 25) return true;
                } else if (effectCode == 15) {
                    if (Stats.mp > 30) return true;
                }
                break;
        }
        return false;
    }
    
    public static void startLoader() {
        loader = new PollLoop();
        new Thread(loader).start();
    }
    
    public static void playSound(int code) {
        // All sound is skipped while autoMove is false.
        if (!EnemyAi.autoMove) {
            return;
        }
        switch (code) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 19:
            case 20:
                // Codes 0-6, 19 and 20 play as loops; 7 and 8 play once; other codes, such as 15
                // and 16, play nothing here.
                Canvas.playLoop(Game.loadSound(soundPaths[code]));
                return;
            case 7:
            case 8:
                Canvas.playClip(Game.loadSound(soundPaths[code]), false);
                break;
        }
    }

    /**
     * Applies the music volume: starts the music when loop is 0 and curRow is positive,
     * stops it when curRow is 0, otherwise only updates the level.
     */
    private void setVolume(int loop, int curRow) {
        // Music is restarted only at loop 0; later calls only change the level, and a row of 0
        // stops the sound and mutes it.
        if (loop == 0 && curRow > 0) {
            Canvas.volume = volumeLevels[volumeIndex];
            playSound(0);
        } else {
            if (curRow == 0) {
                Canvas.stopSound();
                Canvas.volume = 0;
            } else {
                Canvas.volume = volumeLevels[volumeIndex];
                Canvas.applyVolume();
            }
        }
    }

    /**
     * Selects and plays the music for the current game mode and scene.
     */
    private void playSceneMusic() {
        if (!EnemyAi.autoMove) {
            return;
        }
        // Modes 0 and 2 always use track 0; other modes pick by scene, and ordinary scenes get one
        // of the first three levelIds at random.
        if (Game.mode != 2 && Game.mode != 0) {
            if (Scene.current == 3) {
                playSound(3);
                return;
            }
            if (Scene.current == 11) {
                playSound(4);
                return;
            }
            if (Scene.current == 10 || Scene.current == 2 || Scene.current == 23 || Scene.current == 28 || Scene.current == 47 || Scene.current == 83) {
                playSound(6);
                return;
            }
            // If random() can return a negative value, the result of % is negative and the index
            // is out of range.
            int rndLevel = Canvas.random() % 3;
            playSound(levelIds[rndLevel]);
        } else {
            playSound(0);
        }
    }

    private void loadSlot(int slot) {
        // Each save value is read from a fixed base offset plus the slot.
        this.volumeIndex = Canvas.readSaveInt(1761, slot);
        int noRecord = -1;
        // No saved record is restored; loading always resets recordState to -1.
        EnemyAi.recordState = noRecord;
        int step = Canvas.readSaveInt(369, slot);
        EnemyAi.step = step;
        int savedGold = Canvas.readSaveInt(420, slot);
        gold = savedGold;
        int scene = Canvas.readSaveInt(1905, slot);
        Scene.current = scene;
        int area = Canvas.readSaveInt(1953, slot);
        MapState.areaId = area;
        int posX = Canvas.readSaveInt(2001, slot);
        MapState.posX = posX;
        int posY = Canvas.readSaveInt(2049, slot);
        MapState.posY = posY;
        int level = Canvas.readSaveInt(2097, slot);
        Stats.level = level;
        int hp = Canvas.readSaveInt(2148, slot);
        Stats.hp = hp;
        int mp = Canvas.readSaveInt(2340, slot);
        Stats.mp = mp;
        int attack = Canvas.readSaveInt(2532, slot);
        Stats.attack = attack;
        int defense = Canvas.readSaveInt(2724, slot);
        Stats.defense = defense;
        int agility = Canvas.readSaveInt(2916, slot);
        Stats.agility = agility;
        int luck = Canvas.readSaveInt(3108, slot);
        Stats.luck = luck;
        int exp = Canvas.readSaveInt(3300, slot);
        Stats.exp = exp;
        int nextExp = Canvas.readSaveInt(3492, slot);
        Stats.nextExp = nextExp;

        // HUD slots are cleared only when dialogMode is 0.
        for(int i = 0; this.dialogMode == 0 && i < 5; ++i) {
            this.owner.hud.clearSlot(i);
        }

        for(int i = 0; i < this.boughtFlagsB.length; ++i) {
            boolean[] flags = this.boughtFlagsB;
            boolean value;
            // Arrays are stored interleaved, three entries per index: entry i of a slot is at base
            // + i * 3 + slot, so slot must be 0-2.
            if(Canvas.readSaveInt(3969, i * 3 + slot) != 0) {
                value = true;
            } else {
                value = false;
            }

            flags[i] = value;
        }

        for(int i = 0; i < this.levels.length; ++i) {
            int[] values = this.levels;
            int value = Canvas.readSaveInt(4401, i * 3 + slot);
            values[i] = value;
        }

        for(int i = 0; i < this.enabled.length; ++i) {
            boolean[] flags = this.enabled;
            boolean value;
            if(Canvas.readSaveInt(4833, i * 3 + slot) != 0) {
                value = true;
            } else {
                value = false;
            }

            flags[i] = value;
        }

        for(int i = 0; i < this.boughtFlagsA.length; ++i) {
            boolean[] flags = this.boughtFlagsA;
            boolean value;
            if(Canvas.readSaveInt(5265, i * 3 + slot) != 0) {
                value = true;
            } else {
                value = false;
            }

            flags[i] = value;
        }

        for(int i = 0; i < this.counts.length; ++i) {
            int[] values = this.counts;
            int value = Canvas.readSaveInt(5553, i * 3 + slot);
            values[i] = value;
        }

        for(int i = 0; i < this.levelValues.length; ++i) {
            int[] values = this.levelValues;
            int value = Canvas.readSaveInt(5844, i * 3 + slot);
            values[i] = value;
        }

        for(int i = 0; i < this.cardCounts.length; ++i) {
            int[] values = this.cardCounts;
            int value = Canvas.readSaveInt(6996, i * 3 + slot);
            values[i] = value;
        }

        for(int i = 0; i < this.limits.length; ++i) {
            int[] values = this.limits;
            int value = Canvas.readSaveInt(8724, i * 3 + slot);
            values[i] = value;
        }

        for(int i = 0; i < this.slotCounts.length; ++i) {
            int[] values = this.slotCounts;
            int value = Canvas.readSaveInt(11028, i * 3 + slot);
            values[i] = value;
        }

        for(int i = 0; i < this.bestScores.length; ++i) {
            int[] values = this.bestScores;
            int value = Canvas.readSaveInt(10068, i * 3 + slot);
            values[i] = value;
        }

        for(int i = 0; i < EnemyAi.savedSelf.length; ++i) {
            int[] values = EnemyAi.savedSelf;
            int value = Canvas.readSaveInt(11988, i * 3 + slot);
            values[i] = value;
        }

        for(int i = 0; i < EnemyAi.savedTarget.length; ++i) {
            int[] values = EnemyAi.savedTarget;
            int value = Canvas.readSaveInt(12756, i * 3 + slot);
            values[i] = value;
        }

        for(int i = 0; i < this.cleared.length; ++i) {
            boolean[] flags = this.cleared;
            boolean value;
            // Unlike the other flags, only a stored 1 counts as cleared.
            if(Canvas.readSaveInt(13524, i * 3 + slot) == 1) {
                value = true;
            } else {
                value = false;
            }

            flags[i] = value;
        }

        playSound(16);
    }
    
    public static void selectSlot(int slotIdx, boolean flag) {
        // A slot holding -1 is empty and is ignored.
        if (bestScores[slotIdx] != -1) {
            animating = true;
            if (bestScores[slotIdx] == 1 && flag) {
                playSound(15);
                // In scenes 3 and 11 the sound still plays, but the record and finish steps are
                // skipped.
                if (Scene.current == 3 || Scene.current == 11) {
                    return;
                }
                EnemyAi.recordState = 0;
                if (EnemyAi.pattern == 2) {
                    EnemyAi.facingLeft = true;
                }
                finished = true;
            }
        }
    }

    /**
     * Draws the ending screen: black background, ending image and a centered caption.
     */
    public final void paintEnding() {
        Canvas.graphics.setColor(0);
        Canvas.graphics.fillRect(0, 0, 240, 320);
        Canvas.graphics.setColor(0xFFFFFF);
        String text = "~ \u5267\u7ec8 ~";
        BinReader spr = this.sprites;
        spr.getImage(32);
        // Anchor 36 is BOTTOM|LEFT, so the image sits against the bottom of the 240x320 screen.
        Canvas.graphics.drawImage(spr.image, 0, 320, 36);
        // Anchor 20 is TOP|LEFT; the x value centres the caption horizontally.
        Canvas.graphics.drawString(text, (240 - Canvas.font.stringWidth(text)) >> 1, 160, 20);
    }

}
