package game;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import lib.core.app.Canvas;
import lib.core.app.RecordReader;
import lib.core.base.map.TileMap;
import lib.core.base.screen.IScreen;
import lib.core.gfx.ImageUtil;
import lib.core.res.BinReader;
import game.ai.EnemyAi;

public final class GameScreen implements IScreen {

	private GameCore owner = null;

	private RecordReader helpText;

	private int blinkTick;
	public BinReader sprites;

	private BinReader arrowImages;
	public BinReader bgImages;

	private BinReader buttonImages;
	private BinReader shopImages;

	private int[] cellLevels;

	public int scrollOffset2 = 0;

	private String[] itemNames;
	private int[] itemExtras;

	public int[] counts;
	public boolean[] boughtFlagsA;
	private String[] groupNames;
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
	public int[] labelCounts;
	public String[] cardNames;
	public int[] cardCounts;
	public String[] names;
	public int[] nameCounts;

	private int fadeAlpha = 20;
	private int frameCount = 0;

	private int animPhase = 0;

	public int delay = 120;

	private int mode = 0;
	private int slideX = 120;
	private boolean flagA = false;
	private int fadeStep = 20;
	private boolean animFinished = false;

	private int cursorIndex = 0;

	private int[] mapCoords = { 165 - 8, 282 - 30, 197 - 8, 256 - 30, 219 - 8,
			211 - 30, 104 - 8, 168 - 30, 105 - 8, 275 - 30, 67 - 8, 276 - 30,
			24 - 8, 280 - 30, 17 - 8, 229 - 30, 147 - 8, 157 - 30, 185 - 8,
			148 - 30, 176 - 8, 132 - 30, 200 - 8, 102 - 30, 37 - 8, 174 - 30,
			31 - 8, 133 - 30, 77 - 8, 86 - 30, 25 - 8, 56 - 30, 92 - 8,
			50 - 30, 144 - 8, 74 - 30, 198 - 8, 28 - 30, 125 - 8, 25 - 30 };

	private int offsetX = 0;
	private int blinkTimer = 0;

	private int lastKey2 = -2;

	public boolean[] cleared = new boolean[20];

	private boolean mapReady = false;
	private int mode2 = 1;
	public int mode3 = 0;
	private int actionType = 0;
	private boolean busy2 = false;
	private int[] volumeLevels = { 0, 50, 75, 100 };

	private int lives = 4;
	private int volumeIndex = 1;
	private int lastTick;
	private int idleTicks = 0;
	private int maxCombo = 5;
	private int pulse = 0;
	private int speed = 2;
	private final byte[] orderIndex = { 5, 6, 7, 1, 2, 3, 4 };
	private int bounceCount = 0;
	private int bounceDir2 = 1;

	private int bounceOffset = 0;
	private boolean paused = false;

	private int introFrame = -5;
	private int introStep = 1;

	private int hover = 0;
	private int drag = 0;
	private RecordReader activeGroup = null;
	private int hpMax = 10;
	public boolean inputBlocked = false;

	private int eventE = 0;

	private boolean confirmEnabled = true;
	private int lastKey = -1;

	private static int stickyPromptId;

	private int mainMenuIndex;

	public int cursor;
	private boolean busy = false;

	public static int gold;

	private int keyAnimFrame = 0;

	private boolean buyConfirmed = false;

	private int mainMode = 1;

	private int dialogX;
	private int dialogY;

	private static boolean animating;

	private boolean editing = false;

	private int dialogResult = -1;
	public static int elapsed;
	public static int[] bestScores;
	public static int[] slotCounts;
	private static long[] timers;

	private int mapStatus = -1;

	private int dialogMode = 0;

	private Calendar calendar;

	public int[] levelIds2 = { 3, 4, 7, 11, 12, 15, 19, 24, 29, 33, 38, 42, 48,
			52, 56, 61, 66, 70, 74, 79 };
	public static boolean introDone;

	public final void paint(Graphics gfx) {
		// Each paint call handles one GameCore.state. A "break screen" leaves only this switch, so
		// the script step and the prompt overlay below it still run in the same frame.
		screen: switch (GameCore.state) {
		case 0:
			drawBackdrop(introFrame);
			hover++;
			// introFrame moves on once every introStep + 1 paint calls. With introStep 1, that is
			// every second frame, so the start value of -5 holds the backdrop back for about ten
			// frames.
			if (hover > introStep) {
				introFrame++;
				hover = 0;
			}
			// The intro frame loops between 12 and 15 until a key is pressed. After that it runs
			// on to 24 and the main menu opens.
			if (introFrame > 15 && !paused) {
				introFrame = 12;
			}
			if (introFrame >= 12 && !paused) {
				// The prompt arrow shows for 4 frames out of every 8.
				if (blinkTick % 8 < 4) {
					arrowImages.getImage(11);
					Canvas.graphics.drawImage(arrowImages.image, 120, 293, 17);
				}
				blinkTick++;
			}
			// 0xFFFFFFF is the "no key" value used all through this class. Any other value, even a
			// key already released, ends the intro loop.
			if (Canvas.keyCode != 0xFFFFFFF) {
				paused = true;
			}
			if (introFrame >= 24) {
				GameCore.setState(2);
				playSound(0);
			}
			sprites.getImage(13);
			// Anchor 20 is TOP|LEFT. Subtracting the image height and one pixel pins the two
			// soft-key icons into the bottom corners of the 240x320 screen.
			Canvas.graphics.drawImage(sprites.image, 1,
					320 - sprites.image.getHeight() - 1, 20);
			sprites.getImage(14);
			Canvas.graphics.drawImage(sprites.image,
					240 - sprites.image.getWidth() - 1, 320
							- sprites.image.getHeight() - 1, 20);
			break;
		case 2: {
			// While a yes/no prompt is open on the main menu, this block takes the keys. Right
			// soft (-7) only closes it. Fire or left soft exits the app when "yes" is selected and
			// closes the prompt otherwise. Up and down are swallowed, so the menu cursor does not
			// move behind the prompt.
			if (inputBlocked && eventE == 1) {
				switch (Canvas.keyCode) {
				case -7:
					closePrompt();
					break screen;
				case -6:
				case -5:
				case 53:
					if (confirmEnabled) {
						Canvas.exitApp();
					}
					closePrompt();
					break screen;
				case -2:
				case -1:
				case 50:
				case 56:
					break screen;
				default:
					break;
				}
			}
			drawBackdrop(23);
			sprites.getImage(13);
			gfx.drawImage(sprites.image, 1,
					320 - sprites.image.getHeight() - 1, 20);
			sprites.getImage(14);
			gfx.drawImage(sprites.image,
					240 - sprites.image.getWidth() - 1, 320
							- sprites.image.getHeight() - 1, 20);
			int choice = -1;
			// Input is dropped for the first 11 frames after entering the menu, while the rows are
			// still sliding in.
			if (pulse <= 10) {
				Canvas.keyCode = 0xFFFFFFF;
			}
			switch (Canvas.keyCode) {
			case -6:
			case -5:
			case 53:
				// Entry 3 plays no confirm sound here, because it opens the sound screen.
				choice = lastTick;
				if (lastTick != 3) {
					playSound(10);
				}
				break;
			case -2:
			case 56:
				playSound(9);
				// idleTicks is the first visible row and maxCombo is the number of rows shown.
				// These two checks keep the selection inside that window. With maxCombo 5, moving
				// down to row 5 sets idleTicks to 1.
				lastTick = Canvas.nextIndex(lastTick, 7, true);
				if (lastTick >= idleTicks + maxCombo) {
					idleTicks = lastTick - maxCombo + 1;
				}
				if (lastTick < idleTicks) {
					idleTicks = lastTick;
				}
				break;
			case -1:
			case 50:
				playSound(9);
				lastTick = Canvas.prevIndex(lastTick, 7, true);
				if (lastTick >= idleTicks + maxCombo) {
					idleTicks = lastTick - maxCombo + 1;
				}
				if (lastTick < idleTicks) {
					idleTicks = lastTick;
				}
				break;
			// The records use three interleaved save slots: entry n of an array is stored at index
			// n * 3 + slot, so a loop's stride is always 3.
			case 57: {
				// fills save slots 1 and 2 with preset data
				Canvas.writeRecord(1, 1761, 1);
				Canvas.writeRecord(-1, 1810, 1);
				Canvas.writeRecord(1000, 420, 1);
				Canvas.writeRecord(2, 369, 1);
				Canvas.writeRecord(-1, 321, 1);
				Canvas.writeRecord(23, 1905, 1);
				Canvas.writeRecord(19, 1953, 1);
				Canvas.writeRecord(2, 2001, 1);
				Canvas.writeRecord(20, 2049, 1);
				Canvas.writeRecord(20, 2097, 1);
				Canvas.writeRecord(410, 2340, 1);
				Canvas.writeRecord(0, 2532, 1);
				Canvas.writeRecord(158, 2724, 1);
				Canvas.writeRecord(149, 2916, 1);
				Canvas.writeRecord(83, 3108, 1);
				Canvas.writeRecord(19, 3300, 1);
				Canvas.writeRecord(14, 3492, 1);
				Canvas.writeRecord(14, 273, 1);
				Canvas.writeRecord(83, 996, 1);
				Canvas.writeRecord(271, 1572, 1);
				Canvas.writeRecord(48, 804, 1);
				Canvas.writeRecord(300, 1380, 1);
				Canvas.writeRecord(0, 612, 1);
				Canvas.writeRecord(40, 1188, 1);
				// The reset loop runs only while dialogMode is 0.
				for (int n = 0; dialogMode == 0 && n < 5; n++) {
					owner.dataStore.resetEntry(n);
				}
				for (int n = 0; n < boughtFlagsB.length; n++) {
					Canvas.writeRecord(1, 3969, n * 3 + 1);
				}
				for (int n = 0; n < levels.length; n++) {
					Canvas.writeRecord(1, 4401, n * 3 + 1);
				}
				for (int n = 0; n < enabled.length; n++) {
					Canvas.writeRecord(1, 4833, n * 3 + 1);
				}
				for (int n = 0; n < counts.length; n++) {
					Canvas.writeRecord(1, 5553, n * 3 + 1);
				}
				for (int n = 0; n < boughtFlagsA.length; n++) {
					Canvas.writeRecord(1, 5265, n * 3 + 1);
				}
				for (int n = 0; n < labelCounts.length; n++) {
					Canvas.writeRecord(99, 5844, n * 3 + 1);
				}
				for (int n = 0; n < cardCounts.length; n++) {
					Canvas.writeRecord(99, 6996, n * 3 + 1);
				}
				for (int n = 0; n < nameCounts.length; n++) {
					Canvas.writeRecord(99, 8724, n * 3 + 1);
				}
				for (int n = 0; n < slotCounts.length; n++) {
					// The per-slot starting values are 3, 4, 6, 7, then 8 for every later entry.
					Canvas.writeRecord(n == 0 ? 3 : n == 1 ? 4 : n == 2 ? 6 : n == 3 ? 7 : 8, 11028,
							n * 3 + 1);
				}
				for (int n = 0; n < bestScores.length; n++) {
					Canvas.writeRecord(1, 10068, n * 3 + 1);
				}
				for (int n = 0; n < EnemyAi.stageRecords.length; n++) {
					Canvas.writeRecord(-1, 11988, n * 3 + 1);
				}
				for (int n = 0; n < EnemyAi.stageRanks.length; n++) {
					Canvas.writeRecord(-1, 12756, n * 3 + 1);
				}
				for (int n = 0; n < cleared.length; n++) {
					Canvas.writeRecord(1, 13524, n * 3 + 1);
				}
				// The date and time fields are written at index mode3, not at the slot filled
				// above.
				Canvas.writeRecord(2010, 3682, mode3);
				Canvas.writeRecord(8, 3778, mode3);
				Canvas.writeRecord(8, 3874, mode3);
				Canvas.writeRecord(8, 84, mode3);
				Canvas.saveRecords();
				playSound(16);

				Canvas.writeRecord(1, 1761, 2);
				Canvas.writeRecord(-1, 1810, 2);
				Canvas.writeRecord(1000, 420, 2);
				Canvas.writeRecord(2, 369, 2);
				Canvas.writeRecord(-1, 321, 2);
				Canvas.writeRecord(83, 1905, 2);
				Canvas.writeRecord(34, 1953, 2);
				Canvas.writeRecord(2, 2001, 2);
				Canvas.writeRecord(20, 2049, 2);
				Canvas.writeRecord(20, 2097, 2);
				Canvas.writeRecord(410, 2340, 2);
				Canvas.writeRecord(0, 2532, 2);
				Canvas.writeRecord(158, 2724, 2);
				Canvas.writeRecord(149, 2916, 2);
				Canvas.writeRecord(83, 3108, 2);
				Canvas.writeRecord(19, 3300, 2);
				Canvas.writeRecord(14, 3492, 2);
				Canvas.writeRecord(29, 273, 2);
				Canvas.writeRecord(8, 996, 2);
				Canvas.writeRecord(226, 1572, 2);
				Canvas.writeRecord(48, 804, 2);
				Canvas.writeRecord(276, 1380, 2);
				Canvas.writeRecord(0, 612, 2);
				Canvas.writeRecord(16, 1188, 2);
				for (int n = 0; dialogMode == 0 && n < 5; n++) {
					owner.dataStore.resetEntry(n);
				}
				for (int n = 0; n < boughtFlagsB.length; n++) {
					Canvas.writeRecord(1, 3969, n * 3 + 2);
				}
				for (int n = 0; n < levels.length; n++) {
					Canvas.writeRecord(1, 4401, n * 3 + 2);
				}
				for (int n = 0; n < enabled.length; n++) {
					Canvas.writeRecord(1, 4833, n * 3 + 2);
				}
				for (int n = 0; n < counts.length; n++) {
					Canvas.writeRecord(1, 5553, n * 3 + 2);
				}
				for (int n = 0; n < boughtFlagsA.length; n++) {
					Canvas.writeRecord(1, 5265, n * 3 + 2);
				}
				for (int n = 0; n < labelCounts.length; n++) {
					Canvas.writeRecord(99, 5844, n * 3 + 2);
				}
				for (int n = 0; n < cardCounts.length; n++) {
					Canvas.writeRecord(99, 6996, n * 3 + 2);
				}
				for (int n = 0; n < nameCounts.length; n++) {
					Canvas.writeRecord(99, 8724, n * 3 + 2);
				}
				for (int n = 0; n < slotCounts.length; n++) {
					Canvas.writeRecord(n == 0 ? 3 : n == 1 ? 4 : n == 2 ? 6 : n == 3 ? 7 : 8, 11028,
							n * 3 + 2);
				}
				for (int n = 0; n < bestScores.length; n++) {
					Canvas.writeRecord(1, 10068, n * 3 + 2);
				}
				for (int n = 0; n < EnemyAi.stageRecords.length; n++) {
					Canvas.writeRecord(-1, 11988, n * 3 + 2);
				}
				for (int n = 0; n < EnemyAi.stageRanks.length; n++) {
					Canvas.writeRecord(-1, 12756, n * 3 + 2);
				}
				for (int n = 0; n < cleared.length; n++) {
					Canvas.writeRecord(1, 13524, n * 3 + 2);
				}
				Canvas.writeRecord(2010, 3682, mode3);
				Canvas.writeRecord(8, 3778, mode3);
				Canvas.writeRecord(8, 3874, mode3);
				Canvas.writeRecord(8, 84, mode3);
				Canvas.saveRecords();
				playSound(16);
				break;
			}
			default:
				break;
			}
			int rowY = 110;
			sprites.getImage(43);
			gfx.drawImage(sprites.image, 120, 105, 33);
			sprites.getImage(43);
			Canvas.drawMirrored(sprites.image, 120, 110 + 35 * maxCombo + 5, 17);
			// Each visible row starts 60 px further right per row and slides left 60 px per frame
			// until it is clamped at the centre line of 120. For example, the first row at pulse 0
			// is at 360, and at pulse 4 it reaches 120.
			for (int row = idleTicks; row < 7 && row < maxCombo + idleTicks; row++) {
				int itemX;
				if ((itemX = 360 + (row - idleTicks - pulse) * 60) < 120) {
					itemX = 120;
				}
				// orderIndex maps the on-screen row to the label strip in sprite 44. Each label is
				// 21 px high, and column 0 or 76 selects the highlighted or plain version.
				byte label = orderIndex[row];
				boolean selected = lastTick == row;
				arrowImages.getImage(15);
				Canvas.graphics.drawImage(arrowImages.image, itemX, rowY - 7, 17);
				sprites.getImage(44);
				// The label holds off until pulse passes label + 2, sliding in 10 px behind its
				// arrow until then.
				ImageUtil.drawRegion(sprites.image, pulse > label + 2 ? itemX
						: itemX + (pulse - (label + 2)) * 10, rowY,
						selected ? 0 : 76, label * 21, 76, 21, 17);
				if (selected) {
					itemX -= 40;
					// 0 / speed is always 0, so this offset is a fixed 0 and arrowX equals itemX.
					int arrowX = itemX - (4 - Math.abs(0 / speed - 4)) * 20;
					sprites.getImage(10);
					ImageUtil.drawImage(sprites.image, arrowX - bounceOffset, rowY + 12, 10, 4);
					bounceCount++;
					bounceOffset += bounceDir2;
					// bounceOffset swings over about -1 to 11, reversing whenever it leaves 0..10,
					// which makes the selection arrow bob sideways.
					if (bounceOffset > 10 || bounceOffset < 0) {
						bounceDir2 = -bounceDir2;
					}
				}
				rowY += 35;
			}
			pulse++;
			// When the slide-in ends at pulse 10, the selection is forced to the top row, whatever
			// keys came earlier.
			if (pulse == 10) {
				lastTick = 0;
			}
			switch (choice) {
			// New game. The item and name arrays are set to null before loadData is called for
			// groups 0 to 4, so that it rebuilds them. The cleared flags are reset, so the map
			// starts locked again.
			case 0:
				playSound(2);
				Strings.taskId = 0;
				GameData.level = -1;
				GameCore.setState(17);
				frameCount = 0;
				busy2 = false;
				gold = 0;
				Character.level = 20;
				Character.setLevel(20, 1);
				// bestScores, slotCounts and timers are indexed together, so they must be the same
				// length.
				for (int n = 0; n < bestScores.length; n++) {
					bestScores[n] = -1;
					slotCounts[n] = -1;
					timers[n] = 0L;
				}
				counts = null;
				boughtFlagsA = null;
				labelCounts = null;
				cardCounts = null;
				nameCounts = null;
				boughtFlagsB = null;
				levels = null;
				enabled = null;
				itemNames = null;
				groupNames = null;
				labels2 = null;
				names = null;
				cardNames = null;
				for (int n = 0; n < 5; n++) {
					loadData(n);
				}
				for (int n = 0; n < cleared.length; n++) {
					cleared[n] = false;
				}
				break;
			case 1:
				actionType = 0;
				dialogMode = 0;
				mode3 = 0;
				mapStatus = -1;
				GameCore.setState(10);
				break;
			case 2:
				GameCore.setState(125);
				break;
			case 3:
				GameCore.setState(8);
				Canvas.resetKeys();
				break;
			case 4:
				GameCore.setState(3);
				break;
			case 5:
				GameCore.setState(9);
				break;
			case 6:
				GameCore.setState(124);
				break;
			default:
				break;
			}
			break;
		}
		case 3:
		case 9:
			// States 3 and 9 share this text screen. Only the highlighted tab differs: 1 or 2.
			Canvas.clear(0);
			switch (Canvas.keyCode) {
			case -7:
				GameCore.setState(GameCore.previousState);
				break;
			default:
				break;
			}
			// handleInput runs only when this screen was entered from the main menu (state 2).
			if (GameCore.previousState == 2) {
				handleInput();
			}
			drawTabs(Canvas.graphics, 120, 0, GameCore.state == 3 ? 1 : 2);
			drawPanelFrame(6, 50, 228, 255);
			drawPanel(6, 50, 228, 255, -1, 0);
			helpText.draw(10, 50, this, 1611181, 20);
			break;
		case 4:
			// Both branches store back the value they tested. Sound is left on at volume step 1 or
			// off at 0, and the app then goes to the intro.
			if (EnemyAi.autoMove) {
				EnemyAi.autoMove = true;
				volumeIndex = 1;
				Canvas.volume = volumeLevels[volumeIndex];
				playSound(0);
			} else {
				EnemyAi.autoMove = false;
				volumeIndex = 0;
				Canvas.volume = 0;
			}
			closePrompt();
			GameCore.setState(0);
			break;
		case 7:
			Canvas.clear(0);
			// Tab switching is blocked while an item is being edited, the screen is busy, or a
			// prompt is open.
			if (!editing && !busy && !inputBlocked) {
				switch (Canvas.keyCode) {
				case -7:
					GameCore.setState(6);
					playSceneMusic();
					cursor = 0;
					animating = false;
					break;
				case -4:
				case 54:
					// Changing tab resets the list scroll, so a short list is never opened part
					// way down.
					scrollOffset2 = 0;
					mainMenuIndex = Canvas.nextIndex(mainMenuIndex, 6, true);
					updateTab(mainMenuIndex);
					break;
				case -3:
				case 52:
					scrollOffset2 = 0;
					mainMenuIndex = Canvas.prevIndex(mainMenuIndex, 6, true);
					updateTab(mainMenuIndex);
					break;
				default:
					break;
				}
			}
			drawTabs(gfx, 120, 50, -1);
			drawPanelFrame(30, 100, 180, 160);
			drawPanel(30, 100, 180, 160, -1, 0);
			switch (mainMenuIndex) {
			case 0: {
				sprites.getImage(62);
				gfx.drawImage(sprites.image, 120, 165, 17);
				drawNumber(83, 186, Character.attack, false, 1);
				drawNumber(83, 205, Character.defense, false, 1);
				drawNumber(175, 186, Character.strength, true, 1);
				drawNumber(175, 205, Character.agility, true, 1);
				drawNumber(175, 223, Character.luck, true, 1);
				sprites.getImage(61);
				gfx.drawImage(sprites.image, 44, 114, 20);
				sprites.getImage(61).getHeight();
				int mp = Character.mp;
				int hp = Character.hp;
				sprites.getImage(60);
				Canvas.drawRegion(sprites.image, 111, 125, 0, 0, 29, 7);
				Canvas.drawRegion(sprites.image, 111, 143, 0, 7, 29, 7);
				sprites.getImage(25);
				Canvas.drawRegion(sprites.image, 136, 125, 0, 0, 62, 8);
				Canvas.drawRegion(sprites.image, 136, 143, 0, 8, 62, 8);
				gfx.setColor(0);
				// The black rectangle covers the missing part of the 52 px HP bar. For example,
				// with hp 30 of maxHp 40 it starts at 139 + 39 = 178 and is 13 px wide. A maxHp or
				// maxMp of 0 would throw ArithmeticException.
				gfx.fillRect(139 + hp * 52 / Character.maxHp, 127,
						(Character.maxHp - hp) * 52 / Character.maxHp, 4);
				gfx.setColor(0);
				gfx.fillRect(139 + mp * 45 / Character.maxMp, 145,
						(Character.maxMp - mp) * 45 / Character.maxMp, 4);
				drawRatio(162, 118, hp, Character.maxHp);
				drawRatio(162, 136, mp, Character.maxMp);
				break;
			}
			case 1:
				drawItemList(gfx, mainMenuIndex, 0);
				break;
			case 2:
				drawItemList(gfx, mainMenuIndex, 0);
				if (!editing) {
					switch (Canvas.keyCode) {
					case -7:
						busy2 = false;
						dialogResult = 1;
						break;
					case -6:
					case -5:
					case 53:
						// Cursor 0 cannot be picked here. Other entries open for editing only when
						// their boughtFlagsB flag is set.
						if (cursor == 0) {
							openPrompt(Strings.text[45], 15, false);
							busy2 = false;
						} else if (boughtFlagsB[cursor]) {
							elapsed = 0;
							editing = true;
							animating = true;
						} else {
							openPrompt(Strings.text[30], 15, false);
							busy2 = false;
						}
						dialogResult = 1;
						dialogResult = 0;
						break;
					default:
						break;
					}
				}
				updateEditing(gfx);
				break;
			case 3:
				paintItems(gfx);
				updateEditing(gfx);
				break;
			case 4:
				helpText.drawPlain(40, 100, this, 20);
				break;
			case 5:
				drawMiscTab();
				drawPanel(30, 100, 180, 160, 0, -1);
				break;
			default:
				break;
			}
			break;
		case 8:
			Canvas.clear(0);
			if (GameCore.previousState == 2) {
				handleInput();
			}
			drawTabs(Canvas.graphics, 120, 50, 0);
			drawPanelFrame(6, 130, 228, 60);
			drawPanel(6, 130, 228, 60, 0, 0);
			gfx.drawImage(sprites.getImage(55), 51, 160, 3);
			gfx.drawImage(sprites.getImage(59), 158, 160, 3);
			gfx.drawImage(sprites.getImage(56), 208, 160, 6);
			gfx.drawImage(sprites.getImage(58), 108, 160, 10);
			// The knob position is volumeIndex * 90 / lives, with lives = 4 steps. Index 3 puts it
			// at 125 + 67 = 192.
			gfx.drawImage(sprites.getImage(57), 125 + volumeIndex * 90
					/ lives, 160, 3);
			switch (Canvas.keyCode) {
			case -7:
			case -6:
				// Leaving the sound screen applies the chosen level. Any non-zero step turns
				// EnemyAi.autoMove on, and step 0 turns it off.
				Canvas.volume = volumeLevels[volumeIndex];
				if (volumeIndex != 0) {
					EnemyAi.autoMove = true;
				} else {
					EnemyAi.autoMove = false;
				}
				if (GameCore.previousState == 2) {
					playSceneMusic();
				}
				GameCore.setState(GameCore.previousState);
				break;
			case -4:
			case 54: {
				// The old volume is captured before the change so setVolume can move from it to
				// the new level.
				int oldVolume = Canvas.volume;
				volumeIndex = Canvas.nextIndex(volumeIndex, lives, true);
				Canvas.volume = volumeLevels[volumeIndex];
				setVolume(oldVolume, Canvas.volume);
				break;
			}
			case -3:
			case 52: {
				int oldVolume = Canvas.volume;
				volumeIndex = Canvas.prevIndex(volumeIndex, lives, true);
				Canvas.volume = volumeLevels[volumeIndex];
				setVolume(oldVolume, Canvas.volume);
				break;
			}
			default:
				break;
			}
			break;
		case 10:
			Canvas.clear(0);
			// A confirmed prompt here wipes the slot selected by mode3, using the same n * 3 +
			// slot layout as the save code below.
			if (inputBlocked) {
				switch (Canvas.keyCode) {
				case -6:
				case -5:
				case 53:
					if (confirmEnabled) {
						// clears the selected save slot
						int slot = mode3;
						Canvas.writeRecord(0, 1761, slot);
						Canvas.writeRecord(-1, 1810, slot);
						Canvas.writeRecord(0, 420, slot);
						Canvas.writeRecord(0, 273, slot);
						Canvas.writeRecord(0, 369, slot);
						Canvas.writeRecord(0, 321, slot);
						Canvas.writeRecord(0, 1905, slot);
						Canvas.writeRecord(0, 1953, slot);
						Canvas.writeRecord(0, 2001, slot);
						Canvas.writeRecord(0, 2049, slot);
						Canvas.writeRecord(0, 2097, slot);
						Canvas.writeRecord(0, 2340, slot);
						Canvas.writeRecord(0, 2532, slot);
						Canvas.writeRecord(0, 2724, slot);
						Canvas.writeRecord(0, 2916, slot);
						Canvas.writeRecord(0, 3108, slot);
						Canvas.writeRecord(0, 3300, slot);
						Canvas.writeRecord(0, 3492, slot);
						Canvas.writeRecord(0, 273, slot);
						Canvas.writeRecord(-1, 996, slot);
						Canvas.writeRecord(-1, 1572, slot);
						Canvas.writeRecord(-1, 804, slot);
						Canvas.writeRecord(-1, 1380, slot);
						Canvas.writeRecord(-1, 612, slot);
						Canvas.writeRecord(-1, 1188, slot);
						for (int n = 0; dialogMode == 0 && n < 5; n++) {
							owner.dataStore.resetEntry(n);
						}
						for (int n = 0; n < boughtFlagsB.length; n++) {
							Canvas.writeRecord(0, 3969, n * 3 + slot);
						}
						for (int n = 0; n < levels.length; n++) {
							Canvas.writeRecord(0, 4401, n * 3 + slot);
						}
						for (int n = 0; n < enabled.length; n++) {
							Canvas.writeRecord(0, 4833, n * 3 + slot);
						}
						for (int n = 0; n < counts.length; n++) {
							Canvas.writeRecord(0, 5553, n * 3 + slot);
						}
						for (int n = 0; n < boughtFlagsA.length; n++) {
							Canvas.writeRecord(0, 5265, n * 3 + slot);
						}
						for (int n = 0; n < labelCounts.length; n++) {
							Canvas.writeRecord(0, 5844, n * 3 + slot);
						}
						for (int n = 0; n < cardCounts.length; n++) {
							Canvas.writeRecord(0, 6996, n * 3 + slot);
						}
						for (int n = 0; n < nameCounts.length; n++) {
							Canvas.writeRecord(0, 8724, n * 3 + slot);
						}
						for (int n = 0; n < slotCounts.length; n++) {
							Canvas.writeRecord(-1, 11028, n * 3 + slot);
						}
						for (int n = 0; n < bestScores.length; n++) {
							Canvas.writeRecord(-1, 10068, n * 3 + slot);
						}
						for (int n = 0; n < EnemyAi.stageRecords.length; n++) {
							Canvas.writeRecord(-1, 11988, n * 3 + slot);
						}
						for (int n = 0; n < EnemyAi.stageRanks.length; n++) {
							Canvas.writeRecord(-1, 12756, n * 3 + slot);
						}
						for (int n = 0; n < cleared.length; n++) {
							Canvas.writeRecord(-1, 13524, n * 3 + slot);
						}
						Canvas.writeRecord(0, 3682, mode3);
						Canvas.writeRecord(0, 3778, mode3);
						Canvas.writeRecord(0, 3874, mode3);
						Canvas.writeRecord(0, 84, mode3);
						Canvas.saveRecords();
						playSound(16);
					}
					closePrompt();
					break screen;
				default:
					break;
				}
			}
			if (GameCore.previousState == 2) {
				handleInput();
			}
			drawTabs(gfx, 120, 50, 4);
			drawPanelFrame(30, 100, 180, 160);
			// All three slots are drawn, then dimmed, then the selected slot is drawn again on top
			// at full brightness. The progress record is scaled by 100 / 30, so a stored 15 shows
			// as 50.
			for (int n = 0; n < 3; n++) {
				drawStatusBar(120, 110 + n * 48, n + 1,
						Canvas.readRecord(84, n),
						Canvas.readRecord(273, n) * 100 / 30,
						Canvas.readRecord(2097, n),
						Canvas.readRecord(369, n), false,
						Canvas.readRecord(3682, n),
						Canvas.readRecord(3778, n),
						Canvas.readRecord(3874, n));
			}
			ImageUtil.fillAlpha(30, 100, 180, 160, 0, 50);
			drawPanel(30, 100, 180, 160, 0, 0);
			drawStatusBar(120, 110 + mode3 * 48, mode3 + 1,
					Canvas.readRecord(84, mode3),
					Canvas.readRecord(273, mode3) * 100 / 30,
					Canvas.readRecord(2097, mode3),
					Canvas.readRecord(369, mode3), true,
					Canvas.readRecord(3682, mode3),
					Canvas.readRecord(3778, mode3),
					Canvas.readRecord(3874, mode3));
			if (!busy2) {
				switch (Canvas.keyCode) {
				case -7:
					GameCore.setState(GameCore.previousState);
					break;
				case -6:
				case -5:
				case 53:
					// dialogMode 0 opens the per-slot action menu only when record 321 for the
					// slot is positive. dialogMode 1 saves, and dialogMode 2 loads.
					if (dialogMode == 0) {
						if (Canvas.readRecord(321, mode3) > 0) {
							busy2 = true;
							dialogResult = -1;
							break screen;
						}
						openPrompt(Strings.text[27], 15, false);
						break screen;
					}
					if (dialogMode == 1) {
						// Saving is only allowed while GameData.level is 3 or 11. Any other level
						// shows a refusal prompt.
						if (GameData.level != 3 && GameData.level != 11) {
							openPrompt(Strings.text[51], 10, false);
						} else {
							// writes the current game into the selected slot
							int slot = mode3;
							Canvas.writeRecord(volumeIndex, 1761, slot);
							Canvas.writeRecord(EnemyAi.gameMode, 1810, slot);
							Canvas.writeRecord(gold, 420, slot);
							Canvas.writeRecord(EnemyAi.difficulty, 369, slot);
							Canvas.writeRecord(mapStatus, 321, slot);
							Canvas.writeRecord(GameData.level, 1905, slot);
							Canvas.writeRecord(Strings.taskId, 1953, slot);
							Canvas.writeRecord(Strings.taskState, 2001, slot);
							Canvas.writeRecord(Strings.taskFlag, 2049, slot);
							Canvas.writeRecord(Character.level, 2097, slot);
							// hp is written to record 2148, which the wipe and preset code above
							// never touch.
							Canvas.writeRecord(Character.hp, 2148, slot);
							Canvas.writeRecord(Character.mp, 2340, slot);
							Canvas.writeRecord(Character.exp, 2532, slot);
							Canvas.writeRecord(Character.attack, 2724, slot);
							Canvas.writeRecord(Character.defense, 2916, slot);
							Canvas.writeRecord(Character.strength, 3108, slot);
							Canvas.writeRecord(Character.agility, 3300, slot);
							Canvas.writeRecord(Character.luck, 3492, slot);
							int progress;
							// Progress is packed from taskId: ids below 9 are halved, and later
							// ids are offset by 5. For example, taskId 7 gives 3 and taskId 12
							// gives 7.
							if (Strings.taskId < 9) {
								progress = Strings.taskId >> 1;
							} else {
								progress = Strings.taskId - 5;
							}
							Canvas.writeRecord(progress, 273, slot);
							// An empty item slot is stored as -1 for both its id and its level.
							Canvas.writeRecord(owner.world.primaryItem == null ? -1
									: owner.world.primaryItem.getId(), 996, slot);
							Canvas.writeRecord(owner.world.primaryItem == null ? -1
									: owner.world.primaryItem.getLevel(), 1572, slot);
							Canvas.writeRecord(owner.world.secondaryItem == null ? -1
									: owner.world.secondaryItem.getId(), 804, slot);
							Canvas.writeRecord(owner.world.secondaryItem == null ? -1
									: owner.world.secondaryItem.getLevel(), 1380, slot);
							Canvas.writeRecord(TileMap.scrollX, 612, slot);
							Canvas.writeRecord(TileMap.scrollY, 1188, slot);
							for (int n = 0; n < boughtFlagsB.length; n++) {
								Canvas.writeRecord(boughtFlagsB[n] ? 1 : 0, 3969, n * 3 + slot);
							}
							for (int n = 0; n < levels.length; n++) {
								Canvas.writeRecord(levels[n], 4401, n * 3 + slot);
							}
							for (int n = 0; n < enabled.length; n++) {
								Canvas.writeRecord(enabled[n] ? 1 : 0, 4833, n * 3 + slot);
							}
							for (int n = 0; n < counts.length; n++) {
								Canvas.writeRecord(counts[n], 5553, n * 3 + slot);
							}
							for (int n = 0; n < boughtFlagsA.length; n++) {
								Canvas.writeRecord(boughtFlagsA[n] ? 1 : 0, 5265, n * 3 + slot);
							}
							for (int n = 0; n < labelCounts.length; n++) {
								Canvas.writeRecord(labelCounts[n], 5844, n * 3 + slot);
							}
							for (int n = 0; n < cardCounts.length; n++) {
								Canvas.writeRecord(cardCounts[n], 6996, n * 3 + slot);
							}
							for (int n = 0; n < nameCounts.length; n++) {
								Canvas.writeRecord(nameCounts[n], 8724, n * 3 + slot);
							}
							for (int n = 0; n < slotCounts.length; n++) {
								Canvas.writeRecord(slotCounts[n], 11028, n * 3 + slot);
							}
							for (int n = 0; n < bestScores.length; n++) {
								Canvas.writeRecord(bestScores[n], 10068, n * 3 + slot);
							}
							for (int n = 0; n < EnemyAi.stageRecords.length; n++) {
								Canvas.writeRecord(EnemyAi.stageRecords[n], 11988, n * 3 + slot);
							}
							for (int n = 0; n < EnemyAi.stageRanks.length; n++) {
								Canvas.writeRecord(EnemyAi.stageRanks[n], 12756, n * 3 + slot);
							}
							for (int n = 0; n < cleared.length; n++) {
								// Cleared map points are saved as 1 and locked ones as -1, not 0.
								Canvas.writeRecord(cleared[n] ? 1 : -1, 13524, n * 3 + slot);
							}
							Canvas.writeRecord(0, 33, mode3);
							if (calendar == null) {
								calendar = Calendar.getInstance();
							}
							calendar.setTime(new Date());
							int year = calendar.get(Calendar.YEAR);
							int month = calendar.get(Calendar.MONTH) + 1;
							int day = calendar.get(Calendar.DAY_OF_MONTH);
							// The time is stored as seconds since midnight. For example, 13:05:30
							// gives 13 * 3600 + 5 * 60 + 30 = 47130.
							int seconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600
									+ calendar.get(Calendar.MINUTE) * 60
									+ calendar.get(Calendar.SECOND);
							Canvas.writeRecord(year, 3682, mode3);
							Canvas.writeRecord(month, 3778, mode3);
							Canvas.writeRecord(day, 3874, mode3);
							Canvas.writeRecord(seconds, 84, mode3);
							Canvas.saveRecords();
							playSound(16);
							busy2 = false;
							openPrompt(Strings.text[52], 10, false);
						}
					} else if (dialogMode == 2) {
						// Loading needs record 321 for the slot to be positive. Otherwise the
						// empty-slot prompt is shown.
						if (Canvas.readRecord(321, mode3) > 0) {
							busy2 = false;
							setSelected(mode3);
							introDone = true;
							GameCore.setState(6);
							owner.world.pendingEvent = -1;
							owner.world.load(5);
							owner.startLevel();
						} else {
							openPrompt(Strings.text[27], 20, false);
							busy2 = false;
						}
					}
					dialogResult = 1;
					break screen;
				case -2:
				case 56:
					mode3 = Canvas.nextIndex(mode3, 3, true);
					break;
				case -1:
				case 50:
					mode3 = Canvas.prevIndex(mode3, 3, true);
					break;
				default:
					break;
				}
			}
			if (busy2) {
				drawBorder(120, 110 + mode3 * 48, 50, 40);
				sprites.getImage(19);
				// actionType selects between the menu's entries. 0 loads the slot, and 1 asks for
				// confirmation through openChoice.
				drawMenuOptions(120, 110 + mode3 * 48, actionType, 3, 67, 2);
				switch (Canvas.keyCode) {
				case -6:
				case -5:
				case 53:
					if (actionType == 0) {
						setSelected(mode3);
						introDone = true;
						GameCore.setState(6);
						owner.world.pendingEvent = -1;
						owner.world.load(5);
						owner.startLevel();
						busy2 = false;
					} else if (actionType == 1) {
						openChoice(Strings.text[59], true, 100);
						busy2 = false;
					}
					dialogResult = 0;
					break;
				default:
					break;
				}
			}
			break;
		case 11:
			Canvas.clear(0);
			drawShop(gfx);
			break;
		case 12:
			Canvas.clear(0);
			drawPanelFrame(30, 100, 180, 160);
			drawPanel(30, 100, 180, 160, -1, 0);
			drawItemList(gfx, mode2, 1);
			if (!busy2 && !inputBlocked) {
				switch (Canvas.keyCode) {
				case -7:
					GameCore.setState(GameCore.previousState);
					break;
				case -6:
				case -5:
				case 53:
					// Buying is offered only when the list is not empty and the entry under the
					// cursor is not yet owned in the current mode (1 uses boughtFlagsA, 2 uses
					// boughtFlagsB). cellLevels maps the visible cursor row to the item index.
					if (cellLevels.length > 0
							&& (mode2 == 1 && !boughtFlagsA[cellLevels[cursor]] || mode2 == 2
									&& !boughtFlagsB[cellLevels[cursor]])) {
						dialogResult = -1;
						busy2 = true;
						actionType = 1;
					}
					break;
				default:
					break;
				}
			}
			if (busy2) {
				drawBorder(dialogX, dialogY, 50, 40);
				sprites.getImage(19);
				drawMenuOptions(dialogX, dialogY, actionType, 3, 128, 2);
				switch (Canvas.keyCode) {
				case -6:
				case -5:
				case 53:
					// The menu acts only on the second confirm. The first press after opening
					// leaves dialogResult at -1 and then sets it to 0.
					if (dialogResult == 0) {
						if (actionType == 0) {
							busy2 = false;
							break;
						}
						if (actionType == 1) {
							if (mode2 == 2) {
								// The unlock price is taken by cursor row, not by item index, so
								// there must be no more than six rows.
								int[] prices = { 3, 5, 6, 9, 12, 15 };
								// While taskId is 7, only row 0 can be bought. Buying it sets
								// taskState to 1, and other rows get a hint prompt.
								if (Strings.taskId == 7) {
									if (!boughtFlagsB[cellLevels[cursor]]) {
										if (cursor == 0) {
											if (cardCounts[0] >= prices[cursor]) {
												openPrompt(new StringBuffer().append(Strings.text[3])
														.append(prices[cursor]).append(Strings.text[5])
														.toString(), 20, false);
												cardCounts[0] -= prices[cursor];
												busy2 = false;
												// Buying marks the item owned and starts it at level
												// 1.
												Strings.taskState = 1;
												boughtFlagsB[cellLevels[cursor]] = true;
												levels[cellLevels[cursor]] = 1;
												break;
											}
											openPrompt(new StringBuffer().append(Strings.text[1])
													.append(prices[cursor]).append(Strings.text[5])
													.toString(), 20, false);
											busy2 = false;
											break;
										}
										if (!boughtFlagsB[cellLevels[0]]) {
											openPrompt(Strings.text[55], 20, false);
										} else {
											openPrompt(Strings.text[56], 20, false);
										}
										busy2 = false;
										break;
									}
									openPrompt(Strings.text[0], 20, false);
									busy2 = false;
									break;
								}
								if (!boughtFlagsB[cellLevels[cursor]]) {
									if (cardCounts[0] >= prices[cursor]) {
										if (Strings.taskId == 7) {
											Strings.taskState = 1;
										}
										openPrompt(new StringBuffer().append(Strings.text[3])
												.append(prices[cursor]).append(Strings.text[5])
												.toString(), 20, false);
										cardCounts[0] -= prices[cursor];
										busy2 = false;
										boughtFlagsB[cellLevels[cursor]] = true;
										levels[cellLevels[cursor]] = 1;
										break;
									}
									openPrompt(new StringBuffer().append(Strings.text[1])
											.append(prices[cursor]).append(Strings.text[5])
											.toString(), 20, false);
									busy2 = false;
									break;
								}
								openPrompt(Strings.text[0], 20, false);
								busy2 = false;
								break;
							}
							if (mode2 == 1) {
								int[] prices = { 3, 5, 6, 9, 12, 15 };
								if (!boughtFlagsA[cellLevels[cursor]]) {
									// While taskId is 8, the same rule limits mode 1 purchases to
									// row 0.
									if (Strings.taskId == 8) {
										if (cursor == 0) {
											if (cardCounts[2] >= prices[cursor]) {
												Strings.taskState = 1;
												openPrompt(new StringBuffer().append(Strings.text[3])
														.append(prices[cursor]).append(Strings.text[4])
														.toString(), 20, false);
												cardCounts[2] -= prices[cursor];
												busy2 = false;
												boughtFlagsA[cellLevels[cursor]] = true;
												counts[cellLevels[cursor]] = 1;
												break;
											}
											openPrompt(new StringBuffer().append(Strings.text[2])
													.append(prices[cursor]).append(Strings.text[4])
													.toString(), 20, false);
											busy2 = false;
											break;
										}
										if (!boughtFlagsA[0]) {
											openPrompt(Strings.text[57], 20, false);
										} else {
											openPrompt(Strings.text[58], 20, false);
										}
										busy2 = false;
										break;
									}
									if (cardCounts[2] >= prices[cursor]) {
										openPrompt(new StringBuffer().append(Strings.text[3])
												.append(prices[cursor]).append(Strings.text[4])
												.toString(), 20, false);
										cardCounts[2] -= prices[cursor];
										busy2 = false;
										boughtFlagsA[cellLevels[cursor]] = true;
										counts[cellLevels[cursor]] = 1;
										break;
									}
									openPrompt(new StringBuffer().append(Strings.text[2])
											.append(prices[cursor]).append(Strings.text[4])
											.toString(), 20, false);
									busy2 = false;
									break;
								}
								openPrompt(Strings.text[0], 20, false);
								busy2 = false;
							}
						}
						break;
					}
					dialogResult = 0;
					break;
				default:
					break;
				}
			}
			break;
		case 13:
			Canvas.clear(0);
			drawPanelFrame(30, 100, 180, 160);
			drawPanel(30, 100, 180, 160, -1, 0);
			drawItemList(gfx, mode2, 2);
			if (!busy2 && !inputBlocked) {
				switch (Canvas.keyCode) {
				case -7:
					GameCore.setState(GameCore.previousState);
					break;
				case -6:
				case -5:
				case 53:
					if (cellLevels.length > 0) {
						dialogResult = -1;
						busy2 = true;
						actionType = 1;
					}
					break;
				default:
					break;
				}
			}
			if (busy2) {
				drawBorder(dialogX, dialogY, 50, 40);
				sprites.getImage(19);
				drawMenuOptions(dialogX, dialogY, actionType, 3, 144, 2);
				switch (Canvas.keyCode) {
				case -6:
				case -5:
				case 53:
					if (dialogResult == 0) {
						if (actionType == 0) {
							busy2 = false;
							break;
						}
						if (actionType == 1) {
							if (mode2 == 2) {
								if (Strings.taskId == 12) {
									if (cursor == 0) {
										// While taskId is 12, an upgrade costs one card. Outside
										// that task, an upgrade costs the current level, as long
										// as that level is below the cap in groupLevels.
										if (cardCounts[1] >= levels[cellLevels[cursor]]) {
											if (levels[cellLevels[cursor]] < groupLevels[cellLevels[cursor]]) {
												cardCounts[1]--;
												openPrompt(new StringBuffer().append(Strings.text[7])
														.append(1).append(Strings.text[8]).toString(),
														20, false);
												busy2 = false;
												Strings.taskState = 1;
												boughtFlagsB[0] = true;
												levels[0]++;
												break;
											}
											openPrompt(Strings.text[6], 20, false);
											busy2 = false;
											break;
										}
										openPrompt(new StringBuffer().append(Strings.text[10])
												.append(levels[cellLevels[cursor]])
												.append(Strings.text[8]).toString(), 20, false);
										busy2 = false;
										break;
									}
									openPrompt(Strings.text[11], 20, false);
									busy2 = false;
									break;
								}
								if (cursor >= 0
										&& levels[cellLevels[cursor]] < groupLevels[cellLevels[cursor]]) {
									if (cardCounts[1] >= levels[cellLevels[cursor]]) {
										// For example, raising an item from level 3 to 4 takes 3
										// cards from cardCounts[1].
										cardCounts[1] -= levels[cellLevels[cursor]];
										openPrompt(new StringBuffer().append(Strings.text[7])
												.append(levels[cellLevels[cursor]])
												.append(Strings.text[8]).toString(), 20, false);
										busy2 = false;
										levels[cellLevels[cursor]]++;
										break;
									}
									openPrompt(new StringBuffer().append(Strings.text[10])
											.append(levels[cellLevels[cursor]])
											.append(Strings.text[8]).toString(), 20, false);
									busy2 = false;
									break;
								}
								openPrompt(Strings.text[6], 20, false);
								busy2 = false;
								break;
							}
							if (mode2 == 1) {
								if (Strings.taskId == 13) {
									if (cursor == 0) {
										if (cardCounts[3] >= counts[cellLevels[cursor]]) {
											// Mode 1 upgrades use cardCounts[3], with itemExtras
											// as the cap. The cost is the current count.
											if (counts[cellLevels[cursor]] < itemExtras[cellLevels[cursor]]) {
												cardCounts[3] -= counts[cellLevels[cursor]];
												openPrompt(new StringBuffer().append(Strings.text[7])
														.append(counts[cellLevels[cursor]])
														.append(Strings.text[9]).toString(), 20, false);
												busy2 = false;
												Strings.taskState = 1;
												counts[0]++;
												break;
											}
											openPrompt(Strings.text[6], 20, false);
											busy2 = false;
											break;
										}
										openPrompt(new StringBuffer().append(Strings.text[13])
												.append(counts[cellLevels[cursor]])
												.append(Strings.text[9]).toString(), 20, false);
										busy2 = false;
										break;
									}
									openPrompt(Strings.text[12], 20, false);
									busy2 = false;
									break;
								}
								if (cursor >= 0
										&& counts[cellLevels[cursor]] < itemExtras[cellLevels[cursor]]) {
									if (cardCounts[3] >= counts[cellLevels[cursor]]) {
										cardCounts[3] -= counts[cellLevels[cursor]];
										openPrompt(new StringBuffer().append(Strings.text[7])
												.append(counts[cellLevels[cursor]])
												.append(Strings.text[9]).toString(), 20, false);
										busy2 = false;
										counts[cellLevels[cursor]]++;
										break;
									}
									openPrompt(new StringBuffer().append(Strings.text[13])
											.append(counts[cellLevels[cursor]])
											.append(Strings.text[9]).toString(), 20, false);
									busy2 = false;
									break;
								}
								openPrompt(Strings.text[6], 20, false);
								busy2 = false;
							}
						}
						break;
					}
					dialogResult = 0;
					break;
				default:
					break;
				}
			}
			break;
		case 14:
			Canvas.clear(0);
			// mapReady makes the task-to-flag mapping run once per entry to the map. It is skipped
			// when taskState is 3.
			if (mapReady) {
				if (Strings.taskState != 3) {
					if (Strings.taskId == 9)
						setFlag(1);
					else if (Strings.taskId == 10)
						setFlag(2);
					else if (Strings.taskId == 11)
						setFlag(3);
					else if (Strings.taskId == 15 || Strings.taskId == 16)
						setFlag(4);
					else if (Strings.taskId == 17 || Strings.taskId == 18)
						setFlag(5);
					else if (Strings.taskId == 19 || Strings.taskId == 20)
						setFlag(6);
					else if (Strings.taskId == 21 || Strings.taskId == 22)
						setFlag(7);
					else if (Strings.taskId == 23)
						setFlag(8);
					else if (Strings.taskId == 24)
						setFlag(9);
					else if (Strings.taskId == 25)
						setFlag(10);
					else if (Strings.taskId == 26)
						setFlag(11);
					else if (Strings.taskId == 27)
						setFlag(12);
					else if (Strings.taskId == 28)
						setFlag(13);
					else if (Strings.taskId == 29)
						setFlag(14);
					else if (Strings.taskId == 30)
						setFlag(15);
					else if (Strings.taskId == 31)
						setFlag(16);
					else if (Strings.taskId == 32)
						setFlag(17);
					else if (Strings.taskId == 33)
						setFlag(18);
					else if (Strings.taskId == 34)
						setFlag(19);
				}
				mapReady = false;
			}
			buttonImages.getImage(14);
			gfx.drawImage(buttonImages.image, 120, 0, 17);
			drawCounter(12, 0, offsetX);
			drawCounter(13, 2, offsetX);
			drawCounter(14, 4, offsetX);
			drawCounter(15, 6, offsetX);
			drawCounter(20, 8, offsetX);
			drawCounter(22, 10, offsetX);
			drawCounter(23, 12, offsetX);
			// offsetX cycles through 0 to 8 and is shared by all the counters drawn above.
			offsetX++;
			offsetX %= 9;
			drawBottomButtons();
			mapInput: {
				if (inputBlocked) {
					switch (Canvas.keyCode) {
					case -5:
					case 53:
						if (confirmEnabled) {
							closePrompt();
							leaveMap();
							break mapInput;
						}
						closePrompt();
						break mapInput;
					default:
						break;
					}
				}
				sprites.getImage(10);
				// mapCoords holds x,y pairs, already shifted by -8 and -30 so the marker sits
				// above the point. The abs of lastKey2 (-2 to 2) gives a 2,1,0,1,2 bob.
				Canvas.graphics.drawImage(sprites.image,
						mapCoords[cursorIndex << 1],
						mapCoords[(cursorIndex << 1) + 1]
								- Math.abs(lastKey2), 20);
				lastKey2++;
				if (lastKey2 > 2) {
					lastKey2 = -2;
				}
				int mapIndex = cursorIndex;
				switch (Canvas.keyCode) {
				case -7:
					openChoice(Strings.text[32], true, 111);
					break;
				case -5:
				case 53:
					owner.world.pendingEvent = -1;
					GameData.level = levelIds2[cursorIndex];
					// This string is built and then discarded, so it has no effect.
					new StringBuffer()
							.append("U: 1646\u884c iSelMapAddr:")
							.append(cursorIndex)
							.append(" level:")
							.append(levelIds2[cursorIndex])
							.toString();
					// Choosing level 11 while taskId is 111 fires event 33 instead of loading the
					// level. The key is cleared so it is not handled twice.
					if (Strings.taskId == 111 && GameData.level == 11) {
						owner.triggerEvent(33, true);
						Canvas.keyCode = 0xFFFFFFF;
						break;
					}
					owner.world.load(5);
					GameCore.setState(6);
					owner.startLevel();
					break;
				case -4:
				case 54:
					// Each direction key only moves along the links listed for the current point,
					// offset by 4. Any point not listed ignores that key.
					switch (cursorIndex + 4) {
					case 7:
					case 9:
					case 10:
					case 19:
					case 23:
						blinkTimer = 1;
						cursorIndex--;
						break;
					case 12:
					case 20:
					case 21:
						blinkTimer = 1;
						cursorIndex++;
						break;
					case 16:
						blinkTimer = 1;
						cursorIndex = 3;
						break;
					default:
						break;
					}
					break;
				case -3:
				case 52:
					switch (cursorIndex + 4) {
					case 6:
					case 8:
					case 9:
					case 18:
						blinkTimer = 1;
						cursorIndex++;
						break;
					case 7:
						blinkTimer = 1;
						cursorIndex = 12;
						break;
					case 13:
					case 21:
					case 22:
						blinkTimer = 1;
						cursorIndex--;
						break;
					default:
						break;
					}
					break;
				case -2:
				case 56:
					switch (cursorIndex + 4) {
					case 5:
					case 6:
					case 11:
					case 13:
					case 14:
					case 15:
					case 17:
					case 18:
					case 23:
						blinkTimer = 1;
						cursorIndex--;
						break;
					case 7:
						blinkTimer = 1;
						cursorIndex++;
						break;
					case 12:
						blinkTimer = 1;
						cursorIndex = 3;
						break;
					case 20:
						blinkTimer = 1;
						cursorIndex = 14;
						break;
					default:
						break;
					}
					break;
				case -1:
				case 50:
					switch (cursorIndex + 4) {
					case 4:
					case 5:
					case 10:
					case 12:
					case 13:
					case 14:
					case 16:
					case 17:
					case 22:
						blinkTimer = 1;
						cursorIndex++;
						break;
					case 7:
						blinkTimer = 1;
						cursorIndex = 8;
						break;
					case 8:
						blinkTimer = 1;
						cursorIndex--;
						break;
					case 18:
						blinkTimer = 1;
						cursorIndex = 16;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				// locked map points cannot be selected
				if (mapIndex != cursorIndex && !cleared[cursorIndex]) {
					cursorIndex = mapIndex;
					blinkTimer = 0;
				}
			}
			drawOverlay();
			drawOverlay2();
			ImageUtil.fillAlpha(0, 0, 240, 19, 0, 40);
			sprites.getImage(21);
			// The title strip for each map point is 13 px high and starts three strips into sprite
			// 21.
			ImageUtil.drawRegion(sprites.image, 120, 3, 0,
					13 * (cursorIndex + 3), 90, 13, 17);
			break;
		case 15:
			Canvas.clear(0);
			updateIntro();
			break;
		case 16:
			Canvas.clear(0);
			drawScene(false);
			break;
		case 17:
			Canvas.clear(0);
			bgImages.getImage(0);
			Canvas.graphics.drawImage(bgImages.image, 120,
					(160 - bgImages.image.getHeight()) / 2, 17);
			drawScene(true);
			break;
		case 18:
			Canvas.clear(0);
			switch (mode) {
			case 0:
				bgImages.getImage(10);
				gfx.drawImage(bgImages.image, 120,
						(160 - bgImages.image.getHeight()) / 2, 17);
				break;
			case 1:
				bgImages.getImage(10);
				gfx.drawImage(bgImages.image, slideX,
						(160 - bgImages.image.getHeight()) / 2, 17);
				bgImages.getImage(11);
				gfx.drawImage(bgImages.image, slideX + 240,
						(160 - bgImages.image.getHeight()) / 2, 17);
				if (!flagA) {
					slideX -= 20;
					// The two backgrounds scroll left 20 px per frame. When the first one passes
					// -120, the slide stops once and the script is advanced.
					if (slideX < -120) {
						slideX = -120;
						flagA = true;
						owner.nextStep();
					}
				}
				break;
			case 2:
				// The second image keeps scrolling at 10 px per frame until it is fully off to the
				// left, and then the script moves on.
				if (slideX + 240 > -120) {
					bgImages.getImage(11);
					gfx.drawImage(bgImages.image, slideX + 240,
							(160 - bgImages.image.getHeight()) / 2, 17);
					slideX -= 10;
					break;
				}
				owner.nextStep();
				break;
			case 3:
				drawCutscene();
				// The fade-in drops by 20 alpha per frame. The script advances once, when it
				// reaches 0.
				if (fadeStep > 0) {
					ImageUtil.fillAlpha(0, 0, 240, 320, 0, fadeStep);
					fadeStep -= 20;
					if (fadeStep <= 0) {
						fadeStep = 0;
						owner.nextStep();
					}
				}
				if (animPhase == 12 && !animFinished) {
					animFinished = true;
				}
				break;
			case 4:
			case 5:
				drawCutscene();
				break;
			default:
				break;
			}
			break;
		case 20:
			// Entering state 20 always sets taskId to 6.
			Strings.taskId = 6;
			Canvas.clear(0);
			bgImages.getImage(9);
			gfx.drawImage(bgImages.image, 0, 0, 20);
			break;
		case 21: {
			Canvas.clear(0);
			owner.world.draw(gfx);
			drawBorder(70, 110, 100, 127);
			shopImages.getImage(24);
			gfx.drawImage(shopImages.image, 109, 115, 20);
			sprites.getImage(74);
			// keyAnimFrame runs from 0 to 5. Halving it gives three 22 px frames, each held for
			// two paints.
			Canvas.drawRegion(sprites.image, 109, 115, keyAnimFrame / 2 * 22, 0, 22, 22);
			keyAnimFrame++;
			keyAnimFrame %= 6;
			gfx.setColor(15320869);
			gfx.drawString("\u91d1\u94a5\u5319", 120, 155, 33);
			gfx.drawLine(70, 160, 170, 160);
			gfx.drawString(Strings.text[37], 120, 165, 17);
			drawQuantityBox(120, 200, 50);
			drawNumber(113, 197, mainMode, false, 2);
			sprites.getImage(63);
			gfx.drawImage(sprites.image, 134, 222, 24);
			drawNumber(126, 222, gold, true, 1);
			sprites.getImage(65);
			gfx.drawImage(sprites.image,
					126 - new StringBuffer().append(gold).append("").toString().length() * 7, 218, 24);
			// The buy confirmation is handled only while prompt 10 is open. Its "break" leaves
			// this state's code without reading the quantity keys.
			if (inputBlocked && eventE == 1 && lastKey == 10) {
				switch (Canvas.keyCode) {
				case -6:
				case -5:
				case 53:
					if (confirmEnabled) {
						closePrompt();
						buyConfirmed = false;
						// The total price is 300 gold per key. For example, 4 keys cost 1200.
						int price = mainMode * 300;
						new StringBuffer().append("\u5f53\u524d\u4f59\u989d\uff1a").append(gold)
								.append(" \u4ef7\u683c\uff1a").append(300).append("\u8d2d\u4e70\u4e86:")
								.append(mainMode).append(" \u9700\u8981\u91d1\u5e01\uff1a").append(price)
								.toString();
						if (mainMode == 0) {
							openPrompt(Strings.text[49], 20, false);
							break;
						}
						// The check is strict, so gold equal to the price is refused.
						if (gold > price) {
							cardCounts[8] += mainMode;
							gold -= price;
							openPrompt(new StringBuffer().append(Strings.text[50]).append(gold)
									.toString(), 20, false);
							if (Strings.taskId == 14 && Strings.taskState == 2) {
								Strings.taskState = 1;
							}
							break;
						}
						openPrompt(Strings.text[48], 20, false);
						break;
					}
					closePrompt();
					break;
				default:
					break;
				}
				break;
			}
			// After a key is held for 5 ticks, the repeat key is read instead. This lets the
			// quantity run quickly through 1 to 99.
			switch (Canvas.keyHoldTicks < 5 ? Canvas.keyCode : Canvas.repeatKey) {
			case -4:
			case 54:
				if (!inputBlocked) {
					if (mainMode < 99) {
						mainMode++;
					}
					break;
				}
				break screen;
			case -3:
			case 52:
				if (!inputBlocked) {
					if (mainMode > 1) {
						mainMode--;
					}
					break;
				}
				break screen;
			default:
				break;
			}
			switch (Canvas.keyCode) {
			case -7:
				buyConfirmed = false;
				closePrompt();
				GameCore.setState(6);
				break;
			case -6:
			case -5:
			case 53:
				openChoice(Strings.text[38], true, 10);
				break;
			default:
				break;
			}
			break;
		}
		case 120:
			owner.paintAbout(gfx);
			break;
		case 121:
			owner.paintHelp(gfx);
			break;
		case 122:
			owner.paintRanking(gfx);
			break;
		case 123:
			owner.paintMore(gfx);
			break;
		case 124:
			owner.paintExit(gfx);
			break;
		default:
			break;
		}
		// Script actions run after the state drawing, so they paint over it in the same frame.
		if (owner.scriptRunning) {
			owner.updateScript();
			switch (owner.scriptAction) {
			case 1:
				if (bgImages == null) {
					loadStoryAssets();
				}
				drawScene(false);
				break;
			case 2:
				// The fade darkens in 20-alpha steps (20, 40, 60, 80). When it reaches 100, the
				// script advances and the alpha resets to 20.
				ImageUtil.fillAlpha(0, 0, 240, 320, 0, fadeAlpha);
				fadeAlpha += 20;
				if (fadeAlpha >= 100) {
					owner.nextStep();
					fadeAlpha = 20;
				}
				break;
			case 3:
				// A wait step advances once waitTicks reaches waitLimit. The counter is still
				// increased on that frame.
				if (owner.waitTicks >= owner.waitLimit) {
					owner.nextStep();
				}
				owner.waitTicks++;
				break;
			case 4:
				loadStoryAssets();
				loadUiAssets();
				drawOptionsMenu(gfx);
				ImageUtil.drawRegion(sprites.getImage(12), 2, 320, 0, 0, 28, 15, 36);
				ImageUtil.drawRegion(sprites.getImage(12), 238, 320, 28, 0, 28, 15, 40);
				break;
			case 5:
				if (bgImages == null) {
					loadStoryAssets();
				}
				updateIntro();
				break;
			default:
				break;
			}
		}
		if (inputBlocked) {
			// This closes the prompt on any key, but only after more than 1 frame for eventE 2, or
			// more than 5 frames for eventE 0. It never applies to the sticky prompt or in state
			// 22. The key is cleared so no later screen sees it.
			if (hpMax != -5 && Canvas.keyCode != 0xFFFFFFF && drag > 1
					&& (eventE == 0 || eventE == 2) && GameCore.state != 22
					&& lastKey != stickyPromptId
					&& (eventE != 0 || eventE == 0 && drag > 5)) {
				closePrompt();
				Canvas.keyCode = 0xFFFFFFF;
				Canvas.repeatKey = 0xFFFFFFF;
				if (owner.scriptRunning && !owner.dialog.active) {
					owner.nextStep();
				}
				return;
			}
			// When hpMax is -5, a prompt with no buttons waits for the left soft key instead.
			if (hpMax == -5 && Canvas.keyCode == -6 && lastKey == -1
					&& eventE == 0 && drag > 5) {
				closePrompt();
				Canvas.keyCode = 0xFFFFFFF;
				Canvas.repeatKey = 0xFFFFFFF;
				if (owner.scriptRunning && !owner.dialog.active) {
					owner.nextStep();
				}
				return;
			}
			if (drag > 0 || lastKey == stickyPromptId) {
				int textHeight = activeGroup.lineCount * 20;
				// The prompt box grows 20 px per text line, plus 28 px for buttons, with a minimum
				// of 30. For example, 2 lines with buttons gives a 68 px box from y 126 to 194.
				int textY = 160 - textHeight / 2 - (eventE >= 1 ? 14 : 0);
				int boxHeight;
				if ((boxHeight = textHeight + (eventE >= 1 ? 28 : 0)) < 30) {
					boxHeight = 30;
				}
				// Plain prompts in state 6 are raised by 80 px.
				int shiftY = eventE == 0 && GameCore.state == 6 ? -80 : 0;
				drawBorder(40, 160 - boxHeight / 2 + shiftY, 160, boxHeight);
				activeGroup.draw(120, textY + shiftY, null, 16777215, 17);
				if (eventE >= 1 && eventE <= 2) {
					int buttonY = 160 + boxHeight / 2 - 5 - 18;
					if (eventE == 1) {
						ImageUtil.drawRegion(sprites.getImage(67), 80, buttonY,
								confirmEnabled ? 0 : 52, 0, 52, 18, 17);
						ImageUtil.drawRegion(sprites.getImage(67), 160, buttonY,
								!confirmEnabled ? 0 : 52, 0, 52, 18, 17);
						ImageUtil.drawRegion(sprites.getImage(69), 80, buttonY + 3,
								confirmEnabled ? 0 : 13, 0, 13, 13, 17);
						ImageUtil.drawRegion(sprites.getImage(69), 160, buttonY + 3,
								!confirmEnabled ? 26 : 39, 0, 13, 13, 17);
						switch (Canvas.keyCode) {
						case -4:
						case -3:
						case 52:
						case 54:
							// Left or right flips which of the two buttons is selected.
							confirmEnabled = !confirmEnabled;
							break;
						default:
							break;
						}
					}
					if (eventE == 2) {
						ImageUtil.drawRegion(sprites.getImage(67), 120, buttonY, 0, 0, 52, 18, 17);
						ImageUtil.drawRegion(sprites.getImage(69), 120, buttonY + 3, 0, 0, 13, 13, 17);
					}
				}
				drag++;
				// hpMax -1 or -5 means the prompt never times out. Otherwise it closes, and an
				// idle script step advances, once drag reaches hpMax frames.
				if (hpMax == -1 || hpMax == -5) {
					return;
				}
				if (drag >= hpMax) {
					if (owner.scriptRunning && !owner.dialog.active) {
						owner.nextStep();
					}
					closePrompt();
				}
			}
		}
	}
}
