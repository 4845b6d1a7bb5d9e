package game;

import engine.core.scene.frame.FrameSource;
import engine.core.gfx.ImageUtil;
import engine.core.ui.Canvas;
import engine.core.ui.RecordReader;
import engine.core.res.BinReader;
import game.sprite.SpriteCache;
import javax.microedition.lcdui.Graphics;

public final class GameScreen implements FrameSource {
   private RecordReader helpText;
   private SpriteCache coverData;
   private BinReader background;
   public BinReader sprites;
   private int[] cellKinds;
   private int[] cellLevels;
   private String[] itemNames;
   private String[] descriptions4;
   private String[] groupNames;
   private String[] descriptions1;
   public boolean[] enabled;
   public static final int[] LEVEL_COSTS;
   public static final int[] GRID_X;
   public String[] labels2;
   private String[] descriptions3;
   public int[] levelValues;
   public String[] cardNames;
   private String[] cardNotes;
   public int[] cardCounts;
   public String[] names;
   private String[] descriptions0;
   public int[] limits;
   public int mode3 = 0;
   private int actionType = 0;
   private boolean busy2 = false;
   private int animFrame = 0;
   private boolean paused = false;
   private int introFrame = -5;
   private int drag = 0;
   private RecordReader activeGroup = null;
   private int hpMax = 10;

   public boolean inputBlocked = false;
   private int promptKind = 0;
   private boolean confirmEnabled = true;
   private int lastKey = -1;
   private int mainMenuIndex;
   public int cursor;
   private boolean busy = false;
   public static int gold;
   private int offscreenX = 0;
   private int offscreenY = 0;
   private int bannerFrame = 0;
   private int[] bannerIntervals = new int[]{10, 20, 30, 20};
   private static boolean animating;
   private boolean editing = false;
   private int dialogResult = -1;
   public static int elapsed;
   private int dialogMode = 0;
   private static int frameLimit;
   public static int[] inventory;


   /**
    * Draws the two numbers on either side of a 7x7 separator, for example the item count out of 35
    * slots.
    */
   private void drawSlotIcon(int x, int y, int current, int max) {
      this.drawNumber(x - 4, y, current, true);
      this.sprites.loadImage(46);
      ImageUtil.drawRegion(this.sprites.image, x, y, 70, 0, 7, 7, 17);
      this.drawNumber(x + 4, y, max, false);
   }

   private void drawTabs(Graphics g, int x, int y, int selected) {
      this.sprites.loadImage(70);
      g.drawImage(this.sprites.image, 120, y, 24);
      Canvas.drawMirrored(this.sprites.image, 120, y, 20);
      // Any selected value of 0 or more shows that tab's 13-pixel strip. Otherwise all six icons
      // are drawn, the mainMenuIndex one at full alpha and the rest at 100.
      if (selected > -1) {
         ImageUtil.drawRegion(this.sprites.loadImage(20), 120, y + 13, 0, selected * 13, 69, 13, 17);
      } else {
         for (int i = 0; i < 6; ++i) {
            this.sprites.loadImageAlpha(i + 26, this.mainMenuIndex == i?(byte)-1:100);
            g.drawImage(this.sprites.image, 56 + (i * 22), y + 13, 20);
         }
      }

   }

   /**
    * Each clip limits one mirrored or flipped corner piece to its quadrant, so the pieces cannot
    * overlap on small panels.
    */
   private void drawPanelFrame(int x, int y, int w, int h) {
      Canvas.graphics.setColor(9542);
      Canvas.graphics.fillRect(x, y, w, h);
      this.sprites.loadImage(36);
      Canvas.graphics.setClip(x - 6, y - 15, w / 2 + 6, h / 2 + 15);
      Canvas.graphics.drawImage(this.sprites.image, x - 6, y - 15, 20);
      Canvas.graphics.setClip(x + w / 2, y - 15, w / 2 + 6, h / 2 + 15);
      Canvas.drawMirrored(this.sprites.image, x + w + 6, y - 15, 24);
      this.sprites.loadImage(35);
      Canvas.graphics.setClip(x - 6, y + h / 2, w / 2 + 6, h / 2 + 15);
      Canvas.graphics.drawImage(this.sprites.image, x - 6, y + h + 15, 36);
      Canvas.graphics.setClip(x + w / 2, y + h / 2, w / 2 + 6, h / 2 + 15);
      Canvas.drawMirrored(this.sprites.image, x + w + 6, y + h + 15, 40);

      // vertical edges between the corner pieces
      if (y - 15 + 50 < y + h + 15 - 63) {
         Canvas.graphics.setClip(x - 6, y - 15 + 50, w + 12, y + h + 15 - 63 - (y - 15 + 50));
         for (int ty = y - 15 + 50; ty < y + h + 15 - 63; ty += 46) {
            Canvas.graphics.drawImage(this.sprites.loadImage(34), x - 6, ty, 20);
            Canvas.drawMirrored(this.sprites.loadImage(34), x + w + 6, ty, 24);
         }
      }

      // horizontal edges between the corner pieces
      if (x - 6 + 55 < x + w + 6 - 55) {
         Canvas.graphics.setClip(x - 6 + 55, y - 15, x + w + 6 - 55 - (x - 6 + 55), h + 30);
         for (int tx = x - 6 + 55; tx < x + w + 6 - 55; tx += 28) {
            Canvas.graphics.drawImage(this.sprites.loadImage(37), tx, y - 15 + 3, 20);
            Canvas.drawFlipped(this.sprites.loadImage(37), tx, y + h + 15 - 2, 36);
         }
      }

      // Restores the full-screen clip for whatever is drawn next.
      Canvas.graphics.setClip(0, 0, 240, 320);
   }

   private void drawFooterIcons(int x, int y, int w, int h, int state, int flag) {
      if (state == 0) {
         ImageUtil.drawRegion(this.sprites.loadImage(12), x, y + h + 15 - 8, 0, 0, 28, 15, 36);
      }

      if (state == 1) {
         Canvas.graphics.drawImage(this.sprites.loadImage(39), x, y + h + 15 - 8, 36);
      }

      if (state == 2) {
         Canvas.graphics.drawImage(this.sprites.loadImage(39), x, y + h + 15 - 8, 36);
         // animFrame runs 0 to 3 and is shared by states 2 and 3. The overlay shows, or the icon
         // rises 2 pixels, on half of those frames.
         if (this.animFrame < 2) {
            Canvas.graphics.drawImage(this.sprites.loadImage(40), x + 1, y + h + 15 - 8 - 9, 36);
         }

         ++this.animFrame;
         this.animFrame %= 4;
      }

      if (state == 3) {
         Canvas.graphics.drawImage(this.sprites.loadImage(54), x, y + h + 15 - 8 - (this.animFrame < 2?0:2), 36);
         ++this.animFrame;
         this.animFrame %= 4;
      }

      if (state == 4) {
         Canvas.graphics.drawImage(this.sprites.loadImage(53), x, y + h + 15 - 8, 36);
      }

      // The right-hand footer icon is drawn only when flag is 0.
      if (flag == 0) {
         ImageUtil.drawRegion(this.sprites.loadImage(12), x + w, y + h + 15 - 8, 28, 0, 28, 15, 40);
      }

   }

   private void drawBorder(int x, int y, int w, int h) {
      Canvas.graphics.setColor(464183);
      Canvas.graphics.fillRect(x - 2, y - 2, w + 4, h + 4);
      this.sprites.loadImage(68);
      Canvas.graphics.drawImage(this.sprites.image, x - 4, y - 4, 20);
      Canvas.drawMirrored(this.sprites.image, x + w - 6, y - 4, 20);
      Canvas.drawFlipped(this.sprites.image, x - 4, y + h + 4, 36);
      Canvas.drawTransformed(this.sprites.image, x + w - 6, y + h - 6, 3);
      this.sprites.loadImage(66);

      int py;
      // Border tiles repeat every 10 pixels along each side, between the four transformed corners.
      for (py = x; py < x + w; py += 10) {
         Canvas.graphics.drawImage(this.sprites.image, py, y - 4, 20);
         Canvas.drawFlipped(this.sprites.image, py, y + h + 2, 20);
      }

      for (py = y; py < y + h; py += 10) {
         Canvas.drawTransformed(this.sprites.image, x - 4, py, 6);
         Canvas.drawTransformed(this.sprites.image, x + w + 2, py, 5);
      }

   }

   private void drawBackdrop(int step) {
      this.drawOverlay2();
      // The banner starts only from intro frame 10 and holds while paused. It cycles shade steps 0
      // to 3 from bannerIntervals.
      if (this.introFrame >= 10 && !this.paused) {
         ++this.bannerFrame;
         if (this.bannerFrame > 3) {
            this.bannerFrame = 0;
         }

         this.sprites.loadImageAlphaShade(7, (byte)-1, this.bannerIntervals[this.bannerFrame]);
         Canvas.graphics.drawImage(this.sprites.image, 0, 0, 20);
      }

      // Steps 0 to 23 pick a cover frame, and steps -1 to -9 fade to white with 10 to 90 opacity.
      // Any other step shows only the background.
      if (step < 24 && step >= 0) {
         this.coverData.setFrame(step + 0);
         this.coverData.drawFrame(0, 0, 20, 0);
      }

      // negative steps lay a white overlay over the screen
      if (step < 0 && step > -10) {
         int opacity = -step * 10;
         ImageUtil.fillAlphaRect(0, 0, 240, 320, 16777215, opacity);
      }

   }

   /**
    * Maps value onto a bar of height-12 pixels; high must be nonzero and differ from low or the
    * integer division throws. Example: height 52, low 0, high 10, value 5 gives 5 * 40 / 10 = 20,
    * so the marker sits at y + 26.
    */
   public final void drawGauge(int x, int y, int value, int low, int high, int height) {
      int barLength = height - 12;
      Canvas.graphics.setColor(1611181);
      Canvas.graphics.drawLine(x, y + 6, x, y + 6 + barLength);
      this.sprites.loadImage(57);
      Canvas.graphics.drawImage(this.sprites.image, x, y + 6 + (value + value * low / (high - low)) * barLength / high, 3);
   }

   /**
    * Lays the text out twice: first in a 160x30 box only to learn lineCount, then again at 20
    * pixels per line, so three lines give a 160x60 box. It also sets drag and inputBlocked, which
    * keep other key handling off until closePrompt.
    */
   private void layoutText(String text) {
      this.drag = 1;
      this.inputBlocked = true;
      this.activeGroup.setText(text);
      this.activeGroup.setColors(13227513, 52224);
      this.activeGroup.setSize(160, 30);
      // lineCount is read after the first setText/setSize pair; moving this above it would size
      // the box from the previous text.
      int boxHeight = this.activeGroup.lineCount * 20;
      this.activeGroup.setText(text);
      this.activeGroup.setSize(160, boxHeight);
      System.currentTimeMillis();
   }

   public final void openPromptSimple(String text, int hpMax) {
      this.openPrompt(text, hpMax, false);
   }

   public final void openPrompt(String text, int hpMax, boolean flag) {
      if (this.activeGroup == null) {
         this.activeGroup = new RecordReader();
      }

      this.hpMax = hpMax;
      this.layoutText(text);
      this.promptKind = 0;
      this.lastKey = -1;
   }

   public final void openConfirm(String text, int kind) {
      if (this.activeGroup == null) {
         this.activeGroup = new RecordReader();
      }

      // promptKind is set before layoutText and hpMax after it. The 111 in lastKey matches neither
      // choice handler in drawMainMenu.
      this.promptKind = 2;
      this.layoutText(text);
      this.hpMax = -1;
      this.lastKey = 111;
   }

   private void openChoice(String text, boolean confirm, int key) {
      if (this.activeGroup == null) {
         this.activeGroup = new RecordReader();
      }

      this.promptKind = 1;
      this.confirmEnabled = true;
      this.layoutText(text);
      this.hpMax = -1;
      this.lastKey = key;
   }

   /**
    * Restores the idle defaults that the prompt openers change. Only a plain prompt, kind 0, also
    * resets QuestData.maxLevel to 5.
    */
   public final void closePrompt() {
      if (this.promptKind == 0) {
         QuestData.maxLevel = 5;
      }

      this.drag = 0;
      this.hpMax = 10;
      this.inputBlocked = false;
      this.promptKind = 0;
      this.confirmEnabled = false;
      this.lastKey = -1;
   }

   private void drawOverlay2() {
      this.background.loadImage(0);
      Canvas.graphics.drawImage(this.background.image, 0, 0, 20);
   }

   private void returnToMainMenu() {
      GameCore.changeState(2);
      this.playSound(0);
   }

   private void updateTab(int tab) {
      this.cursor = 0;
      // Parks the offscreen position far outside the 240x320 screen.
      this.offscreenX = -1000;
      this.offscreenY = -1000;
      switch(tab) {
         case 1:
         case 2:
         case 3:
            this.loadDjAssets();
            break;
         default:
            break;
      }

      if (tab >= 1 && tab <= 3) {
         this.loadDjAssets();
         // Tabs 1, 2 and 3 build selections 5, 2 and 8; the trailing 3 is never reached inside
         // this range.
         this.buildSelection(tab == 1 ? 5 : tab == 2 ? 2 : tab == 3 ? 8 : 3);
      }

      if (tab == 4) {
         if (this.helpText == null) {
            this.helpText = new RecordReader();
         }

         // pick the hint that belongs to the current stage, or the generic message
         int hintIndex = QuestData.stage >= 7 && QuestData.stage <= 34 ? QuestData.stage - 5
               : QuestData.stage == 2 ? 0
               : QuestData.stage != 3 && QuestData.stage != 4 ? -1 : 1;
         if (hintIndex != -1 && QuestData.mode != 3) {
            this.helpText.setText(QuestData.stageHints[hintIndex]);
         } else {
            this.helpText.setText(QuestData.messages[29]);
         }

         this.helpText.wrap(160, 145, '|');
         this.helpText.setLineGap(10);
         this.helpText.setColor(16289805);
      }
   }

   private void drawInventory(Graphics g) {
      if (!this.busy) {
         this.cursor = -1;
      }

      for (int row = 0; row < 5; ++row) {
         for (int col = 0; col < 7; ++col) {
            int slot = row * 7 + col;
            // Slots past the item count are drawn empty, with icon -1 and count 0.
            if (slot >= 0 && slot < this.cellKinds.length) {
               this.drawSlot(34 + col * 25, 123 + row * 25, iconIndex(this.cellKinds[slot], this.cellLevels[slot]), this.cursor == slot, this.countItems(this.cellKinds[slot], this.cellLevels[slot]));
            } else {
               this.drawSlot(34 + col * 25, 123 + row * 25, -1, this.cursor == slot, 0);
            }
         }
      }

      if (this.cursor >= 0 && this.cursor < this.cellLevels.length) {
         String name = this.itemName(this.cellKinds[this.cursor], this.cellLevels[this.cursor]);
         // The subtraction binds tighter than the shift, so this centres the name on the 240-pixel
         // screen. For example, a 60-pixel name gives x = 90.
         int nameX = 240 - Canvas.font.stringWidth(name) >> 1;
         ImageUtil.fillAlphaRect(nameX, 250, Canvas.font.stringWidth(name) + 4, 20, 0, 50);
         Canvas.graphics.setColor(12600064);
         Canvas.graphics.drawRect(nameX, 250, Canvas.font.stringWidth(name) + 4, 20);
         Canvas.graphics.setColor(-1);
         Canvas.graphics.drawString(name, nameX + 2, 251, 20);
      }

      this.sprites.loadImage(64);
      g.drawImage(this.sprites.image, 34, 106, 20);
      this.drawSlotIcon(68, 108, this.cellKinds.length, 35);
      this.sprites.loadImage(63);
      g.drawImage(this.sprites.image, 198, 108, 24);
      this.drawNumberAnchored(190, 108, gold, true, 1);
      this.sprites.loadImage(65);
      // Places the gold icon just left of the digits at 7 pixels each. For example, 1234 gold
      // gives x = 162.
      g.drawImage(this.sprites.image, 190 - (gold + "").length() * 7, 104, 24);

      // Until the grid is entered, only the select or down keys enter it, and they always start at
      // slot 0.
      if (!this.busy && !this.busy2) {
         switch(Canvas.keyCode) {
            case -6:
            case -5:
            case -2:
            case 53:
            case 56:
               this.cursor = 0;
               this.busy = true;
               return;
            default:
               return;
         }
      }

      ImageUtil.fillAlphaRect(29, 50, 182, 38, 0, 70);
      int kind = 0;
      if (this.busy && !this.busy2 && !this.editing && !this.inputBlocked) {
         switch(Canvas.keyCode) {
            case -7:
               this.cursor = 0;
               this.busy = false;
               return;
            case -6:
            case -5:
            case 53:
               if (this.cursor < this.cellKinds.length) {
                  this.busy2 = true;
                  if (this.cellKinds[this.cursor] != 3 && this.cellKinds[this.cursor] != 1 && (this.cellKinds[this.cursor] != 2 || this.cellLevels[this.cursor] < 4 || this.cellLevels[this.cursor] > 6)) {
                     this.actionType = 1;
                     return;
                  }

                  this.actionType = 3;
                  return;
               }
               break;
            case -4:
            case 54:
               this.cursor = Canvas.nextIndex(this.cursor, 35, true);
               break;
            case -3:
            case 52:
               this.cursor = Canvas.prevIndex(this.cursor, 35, true);
               return;
            case -2:
            case 56:
               // Down wraps within the 35-slot grid, so slot 30 moves to 2.
               this.cursor += 7;
               this.cursor %= 35;
               return;
            case -1:
            case 50:
               // moving up from the top row leaves the grid
               if (this.cursor >= 0 && this.cursor <= 6) {
                  this.cursor = 0;
                  this.busy = false;
               }

               // Adding 35 before the modulo keeps the result non-negative, so slot 10 moves to 3
               // and slot 3 to 31.
               this.cursor -= 7;
               this.cursor += 35;
               this.cursor %= 35;
               return;
            default:
               break;
         }

         return;
      }

      if (this.cursor >= 0 && this.cursor < this.cellKinds.length) {
         kind = this.cellKinds[this.cursor];
      }

      // Items of kind 1 or 3, and kind 2 at levels 4 to 6, are usable. They get the taller
      // four-entry action menu; everything else gets a two-entry one.
      boolean usable = !(kind != 3 && kind != 1 && (kind != 2 || this.cellLevels[this.cursor] < 4 || this.cellLevels[this.cursor] > 6));
      if (this.busy2) {
         // A popup opened from the last column is drawn one column to the left.
         int col = this.cursor % 7 == 6 ? 5 : this.cursor % 7;
         this.drawBorder(34 + col * 25, 123 + this.cursor / 7 * 25 + 25, 50, usable ? 80 : 40);
         this.drawActionMenu(34 + col * 25, 123 + this.cursor / 7 * 25 + 25, this.actionType, usable ? 15 : 3, usable ? 29984 : 32, usable ? 4 : 2);
      }

      if (this.busy2 && !this.editing) {
         switch(Canvas.keyCode) {
            case -7:
               this.busy2 = false;
               this.actionType = 0;
               break;
            case -6:
            case -5:
            case 53:
               switch(this.actionType) {
                  case 0:
                     this.busy2 = false;
                     break;
                  case 1:
                     this.openPrompt(this.itemDescription(this.cellKinds[this.cursor], this.cellLevels[this.cursor]), -1, false);
                     this.busy2 = false;
                     break;
                  case 2:
                     switch(this.cellKinds[this.cursor]) {
                        case 2:
                           switch(this.cellLevels[this.cursor]) {
                              case 4:
                                 inventory[0] = frameLimit;
                                 break;
                              case 5:
                                 inventory[1] = frameLimit;
                                 break;
                              case 6:
                                 inventory[2] = frameLimit;
                                 break;
                              default:
                                 break;
                           }

                           // When a card's count drops to zero, the selection is rebuilt so the
                           // empty slot disappears, and the action menu closes.
                           this.cardCounts[this.cellLevels[this.cursor]]--;
                           if (this.cardCounts[this.cellLevels[this.cursor]] <= 0) {
                              this.actionType = 0;
                              this.busy2 = false;
                              this.buildSelection(8);
                           }
                           break;
                        case 3:
                           // restore a share of health or energy, capped at the maximum
                           if (this.cellLevels != null && this.cursor >= 0 && this.cursor < this.cellLevels.length) {
                              switch(this.cellLevels[this.cursor]) {
                                 case 0: {
                                    // Restores a share of the maximum, which addClamped caps. With
                                    // maxHealth 100, levels 0 to 2 restore 20, 40 and 80; with
                                    // maxEnergy 100, levels 3 to 5 restore 50, 75 and 100.
                                    int amount = PlayerStats.maxHealth * 20 / 100;
                                    PlayerStats.health = this.addClamped(PlayerStats.health, amount, PlayerStats.maxHealth);
                                    break;
                                 }
                                 case 1: {
                                    int amount = PlayerStats.maxHealth * 40 / 100;
                                    PlayerStats.health = this.addClamped(PlayerStats.health, amount, PlayerStats.maxHealth);
                                    break;
                                 }
                                 case 2: {
                                    int amount = PlayerStats.maxHealth * 80 / 100;
                                    PlayerStats.health = this.addClamped(PlayerStats.health, amount, PlayerStats.maxHealth);
                                    break;
                                 }
                                 case 3: {
                                    int amount = PlayerStats.maxEnergy * 50 / 100;
                                    PlayerStats.energy = this.addClamped(PlayerStats.energy, amount, PlayerStats.maxEnergy);
                                    break;
                                 }
                                 case 4: {
                                    int amount = PlayerStats.maxEnergy * 75 / 100;
                                    PlayerStats.energy = this.addClamped(PlayerStats.energy, amount, PlayerStats.maxEnergy);
                                    break;
                                 }
                                 case 5: {
                                    int amount = PlayerStats.maxEnergy;
                                    PlayerStats.energy = this.addClamped(PlayerStats.energy, amount, PlayerStats.maxEnergy);
                                    break;
                                 }
                                 default:
                                    break;
                              }
                           }

                           // Same rule as cards: the slot disappears once its count reaches zero.
                           this.levelValues[this.cellLevels[this.cursor]]--;
                           if (this.levelValues[this.cellLevels[this.cursor]] <= 0) {
                              this.actionType = 0;
                              this.busy2 = false;
                              this.buildSelection(8);
                           }
                           break;
                        default:
                           break;
                     }

                     this.busy2 = false;
                     break;
                  case 3:
                     // Starts the use sequence. editing blocks both grid and menu keys until it is
                     // cleared elsewhere.
                     animating = true;
                     this.editing = true;
                     elapsed = 0;
                     this.dialogResult = -1;
                     this.busy2 = false;
                     break;
                  default:
                     break;
               }

               return;
            default:
               break;
         }
      }
   }

   private void drawMainMenu() {
      // lastKey tells the choice prompts apart: 11 asks to quit the application, and 12 asks to
      // return to the main menu. Select acts only while confirmEnabled is set; both keys close the
      // prompt.
      if (this.inputBlocked && this.promptKind == 1 && this.lastKey == 11) {
         switch(Canvas.keyCode) {
            case -7:
               this.closePrompt();
               return;
            case -6:
            case -5:
            case 53:
               if (this.confirmEnabled) {
                  Canvas.requestExit();
               }

               this.closePrompt();
               return;
            default:
               break;
         }
      }

      if (this.inputBlocked && this.promptKind == 1 && this.lastKey == 12) {
         switch(Canvas.keyCode) {
            case -7:
               this.closePrompt();
               return;
            case -6:
            case -5:
            case 53:
               if (this.confirmEnabled) {
                  this.returnToMainMenu();
               }

               this.closePrompt();
               return;
            default:
               break;
         }
      }

      for (int i = 0; i < 5; ++i) {
         this.sprites.loadImage(23);
         ImageUtil.drawRegion(this.sprites.image, 120, 122 + i * 25, 0, this.cursor == i ? 0 : 18, 112, 18, 17);
         this.sprites.loadImage(22);
         ImageUtil.drawRegion(this.sprites.image, 120, 122 + i * 25 + 2, this.cursor == i ? 0 : 49, i * 13, 49, 13, 17);
      }

      // While a prompt is open, the menu is drawn but ignores its own keys.
      if (this.inputBlocked) {
         return;
      }

      int choice = -1;
      switch(Canvas.keyCode) {
         case -6:
         case -5:
         case 53:
            choice = this.cursor;
            break;
         case -2:
         case 56:
            this.playSound(9);
            this.cursor = Canvas.nextIndex(this.cursor, 5, true);
            break;
         case -1:
         case 50:
            this.playSound(9);
            this.cursor = Canvas.prevIndex(this.cursor, 5, true);
            break;
         default:
            break;
      }

      switch(choice) {
         // Entries 0 and 1 both go to state 10 and differ only in dialogMode. Entry 4 asks for
         // confirmation first, and drawMainMenu handles the answer under key 12.
         case 0:
            this.dialogMode = 1;
            this.mode3 = 0;
            this.dialogResult = -1;
            GameCore.changeState(10);
            return;
         case 1:
            this.dialogMode = 2;
            this.mode3 = 0;
            this.dialogResult = -1;
            GameCore.changeState(10);
            return;
         case 2:
            GameCore.changeState(8);
            return;
         case 3:
            GameCore.changeState(3);
            return;
         case 4:
            this.openChoice(QuestData.messages[32], true, 12);
            break;
         default:
            break;
      }
   }

   /**
    * Kinds 1 and 4 have no stored count and report 0.
    */
   private int countItems(int kind, int level) {
      switch(kind) {
         case 0:
            return this.limits[level];
         case 2:
            return this.cardCounts[level];
         case 3:
            return this.levelValues[level];
         default:
            return 0;
      }
   }

   /**
    * Only kinds 2 and 3 are counted; other kinds are left unchanged.
    */
   public final void consumeItem(int kind, int level) {
      switch(kind) {
         case 2:
            this.cardCounts[level]--;
            break;
         case 3:
            this.levelValues[level]--;
            return;
         default:
            break;
      }
   }

   public final int getItemCount(int kind, int level) {
      return this.countItems(kind, level);
   }

   public final int getIconIndex(int kind, int level) {
      return iconIndex(kind, level);
   }

   // icons of all kinds share one strip; each kind starts at its own offset
   private static int iconIndex(int kind, int level) {
      switch(kind) {
         case 0:
            return level + 0;
         case 1:
            return level + 7;
         case 2:
            return level + 16;
         case 3:
            return level + 25;
         case 4:
            return level + 31;
         default:
            return -1;
      }
   }

   private String itemName(int kind, int level) {
      switch(kind) {
         case 0:
            return this.names[level];
         case 1:
            return this.groupNames[level];
         case 2:
            return this.cardNames[level];
         case 3:
            return this.labels2[level];
         case 4:
            return this.itemNames[level];
         default:
            return "";
      }
   }

   private String itemDescription(int kind, int level) {
      switch(kind) {
         case 0:
            return this.descriptions0[level];
         case 1:
            return this.descriptions1[level];
         case 2:
            return this.cardNotes[level];
         case 3:
            return this.descriptions3[level];
         case 4:
            return this.descriptions4[level];
         default:
            return "";
      }
   }

}
