/*
 * Drives most of the app's screens outside play, one ActivationScreen.state per paint call: cover
 * intro, main menu, help and about pages, sound question, pause-menu tabs, volume, save slots,
 * potion and key shops, buy and upgrade lists, world map, and story and dialogue scenes.
 * enterState and leaveState open and release BinReader image packs and data tables around each
 * state change. paint reads Canvas.keyCode, updates this object's fields, then lets a running
 * script take one step and draws the shared prompt box. Game progress lives in parallel arrays
 * filled by loadTable from '|'-separated rows; the save, clear and load code mirrors them into
 * records at index n * 3 + slot. Static fields such as gold, the quick slots and the effect timers
 * link this screen to the HUD and item-use code.
 */
package game;

import game.core.FrameSource;
import game.sprite.SpriteCache;
import engine.core.gfx.ImageUtil;
import engine.core.layer.BgLayer;
import engine.core.io.BinReader;
import engine.lib.script.ScriptRunner;
import app.vm.ScriptVm;
import engine.core.ui.ActivationInfo;
import engine.core.ui.Canvas;
import engine.lib.util.ChargeRequest;
import engine.core.ui.RecordReader;
import engine.core.gfx.map.TileMap;
import game.ai.EnemyAi;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements FrameSource
{
    /**
     * Owning screen that supplies the display, the script runner and the game scene. Only the
     * one-argument constructor sets it, and paint's script step and many state handlers
     * dereference it.
     */
    private ActivationScreen owner = null;
    /**
     * Text reader for the help or about page (states 3 and 9) and for the hint on pause tab 4.
     * Whichever of them filled it last is what gets drawn.
     */
    private RecordReader pageText;
    /**
     * Frame player for the cover animation, built in state 0 with 24 frames. drawBackdrop selects
     * frames 0 to 23 from introFrame.
     */
    private SpriteCache coverPlayer;
    /**
     * Counts paints once the cover reaches its loop. The press-key arrow shows while coverStep % 8
     * is below 4, so it is on for four frames and off for four.
     */
    private int coverStep;
    private Canvas canvas;

    /**
     * The "raw" pack. Its entries hold the five data tables at entries 4 to 8, page text at 2 and
     * 168, script records read through readRecord, and the menu background as image 0. The script
     * runner is handed this same reader.
     */
    private BinReader rawPack;
    /**
     * The "ui" pack with most menu, HUD and frame art. getImage loads an entry into the reader's
     * image field, and the next draw call reads that field, so the two calls must stay paired.
     */
    public BinReader sprites;
    /**
     * The "cover" pack, opened in state 0 and used for the blinking cover arrow and the main-menu
     * row backing image.
     */
    private BinReader arrowImages;
    /**
     * The "story" pack: intro and scene backgrounds, portraits at 13 plus the speaker id, and the
     * story overlay images.
     */
    public BinReader bgImages;
    /**
     * The "map" pack, opened in state 14: map background, node and link images, and node animation
     * frames.
     */
    private BinReader buttonImages;
    /**
     * The "dj" pack of item icons, addressed through iconIndex and by the timed-effect icons 20 to
     * 22 in drawHud.
     */
    private BinReader djImages;

    /**
     * entryKinds and entryRows are parallel. Entry k of the current list is row entryRows[k] of
     * the table chosen by entryKinds[k]: 0 quest items, 1 groups, 2 cards, 3 potions, 4 items.
     * buildSelection always rebuilds both together.
     */
    private int[] entryKinds;
    private int[] entryRows;
    /**
     * First visible row of the five-row lists. Moving the cursor past listTop + 4 or above listTop
     * scrolls it so the cursor stays visible.
     */
    public int listTop = 0;

    /**
     * Table 4, the items. Names, descriptions, values and level caps come from the pack. Levels
     * and bought flags are game state, saved per slot and reset by a new game.
     */
    private String[] itemNames;
    private String[] itemDescriptions;
    private int[] itemValues;
    private int[] itemMaxLevels;
    public int[] itemLevels;
    public boolean[] boughtFlagsA;

    /**
     * Table 1, the groups. enabled comes from field 4 of each row and decides which groups list 3
     * offers for buying.
     */
    private String[] groupNames;
    private String[] groupDescriptions;
    private int[] groupValues;
    private int[] groupMaxLevels;
    public int[] groupLevels;
    public boolean[] boughtFlagsB;
    public boolean[] enabled;

    /**
     * Cost tables indexed by group row, nine entries each. drawItemList reads them for tab 2, so
     * they cover group rows 0 to 8.
     */
    public static final int[] GROUP_POWER_STEP;
    public static final int[] GROUP_POWER_BASE;
    public static final int[] GROUP_POWER_FACTOR;
    /**
     * Cost tables indexed by item row, six entries each, covering item rows 0 to 5 for tab 1 in
     * drawItemList.
     */
    public static final int[] ITEM_POWER_STEP;
    public static final int[] ITEM_POWER_BASE;

    /**
     * Table 3, the potions. potionIcons is added to 25 to get the shop icon, and potionPrices is
     * the gold price per unit.
     */
    public String[] potionNames;
    private String[] potionDescriptions;
    private int[] potionIcons;
    private int[] potionPrices;
    public int[] potionCounts;

    /**
     * Table 2, the cards. cardCounts also serves as currency: row 0 buys groups, row 1 upgrades
     * groups, row 2 buys items, row 3 upgrades items, and row 8 receives the keys bought in state
     * 21.
     */
    public String[] cardNames;
    private String[] cardDescriptions;
    private int[] cardValues;
    public int[] cardCounts;
    private boolean[] cardFlags;

    /**
     * Table 0, the quest items. The inventory list shows only rows whose count is above zero.
     */
    public String[] questItemNames;
    private String[] questItemDescriptions;
    private int[] questItemValues;
    public int[] questItemCounts;

    /**
     * One bit per map node. Bit i marks node i as the current task's node, so drawMapPoints leaves
     * it out of the neighbour pass and blinks it on even blinkFrame values.
     */
    private int flagBits = 0;
    /**
     * Opacity of the script fade overlay (promptMode 2). It goes 20, 40, 60, 80 on successive
     * frames; at 100 the script resumes and the value returns to 20.
     */
    private int fadeAlpha = 20;
    /**
     * Reader holding the current intro or dialogue text. loadScript fills it and setupPanel sets
     * its colours and layout.
     */
    private RecordReader dialogueBox;
    /**
     * Reader for a kind-1 script record: a flat list of fields that nextEntry consumes three at a
     * time.
     */
    private RecordReader scriptLines;
    /**
     * Offset added to story image 0 to pick the intro picture. loadScript kind 0 reads it from
     * field 0 of the record, and questId 111 forces it to 7.
     */
    private int introImage = 0;
    /**
     * In dialogue, the field index of the next three-field entry in scriptLines. setMode and
     * loadScript reset it to 0, and drawOverlay compares it with the fixed phases 12, 15, 21 and
     * 24.
     */
    private int animPhase = 0;
    /**
     * Speaker id of the current dialogue entry. It selects portrait image 13 + id and the size
     * pair at portraitSizes[2 * id].
     */
    private int currentId;
    /**
     * Column in the portrait frame strip; the source x is currentAmount * width.
     */
    private int currentAmount;
    /**
     * True when the current entry's frame amount was 10 or more. The portrait is then drawn
     * flipped at the right edge instead of plain at the left.
     */
    private boolean dirty = false;
    /**
     * Speed passed to typeIntoRect for the intro text: 5 while 5 or fire was the last key, else 1.
     */
    private int fadeSpeed = 1;
    /**
     * Fade-out opacity, where 120 means no fade is running. Setting it to 20 starts a fade that
     * adds 20 per frame; once past 100 it returns to 120 and control goes back to the script.
     */
    public int delay = 120;
    /**
     * Width and height pairs per speaker id: 28 values, covering ids 0 to 13.
     */
    private int[] portraitSizes = { 52, 58, 56, 55, 85, 75, 43, 59, 46, 63, 37, 44, 41, 60, 80, 100, 83, 90, 41, 48, 40, 62, 63, 69,
            76, 91, 121, 106 };
    /**
     * Cycles 0 to 3. The dialogue page arrow uses the second half of its image and sits 4 px
     * higher on values 0 to 2.
     */
    private int frame = 0;
    /**
     * Set when the dialogue ends without a fade or when key 0 is pressed. While it is set,
     * drawDialogue resumes or starts a script on every frame, until loadScript kind 1 clears it.
     */
    private boolean exitRequested = false;
    /**
     * Text drawn at the top-right corner of every dialogue frame. It is first drawn four times,
     * offset by one pixel each way, to outline it.
     */
    private String skipHint = "0\u952e\u8df3\u8fc7";
    /**
     * Story scene step, set by setMode. State 18 and drawOverlay switch on it.
     */
    private int mode = 0;
    /**
     * X of the panned story image. It starts at 120, the screen centre, and moves left.
     */
    private int slideX = 120;
    /**
     * Stops the mode-1 pan once slideX reaches -120, so the script is resumed only once.
     */
    private boolean storyPaused = false;
    /**
     * Mode-3 fade-in opacity. Entering state 18 sets it to 100, and each frame takes 20 off.
     */
    private int fadeStep = 20;
    /**
     * Height of the coloured wipe rising from the bottom of the screen in drawOverlay. Zero means
     * none; otherwise it grows by 10 per frame up to 320.
     */
    private int scrollOffset = 0;
    /**
     * Switches for the flash, combo and bonus story effects; drawOverlay turns them on at
     * animPhase 15, 24 and 21 in mode 5.
     */
    private boolean showFlash = false;
    private boolean showCombo = false;
    private boolean showBonus = false;
    /**
     * Shows overlay images 29 to 31. It is set when animPhase is 12 in mode 3 and cleared at phase
     * 15.
     */
    private boolean animFinished = false;
    /**
     * Cycles 0 to 3. Halved, it alternates overlay images 30 and 31 every two frames.
     */
    private int storyLine = 0;
    /**
     * Paints of the flash image so far. The image shows only on even ticks below 10; the tick then
     * stays at 10 and the image stays visible.
     */
    private int flashTick = 0;
    /**
     * Same blink-then-hold counter as flashTick, for the bonus images 32 and 37.
     */
    private int bonusTick = 0;
    /**
     * Marks that the mode-5 BgLayer has been built. A null anim rebuilds it as well.
     */
    private boolean storyLocked = false;
    private BgLayer anim;
    /**
     * Cycles 0 to 7. comboFrame / 2 plus the point index picks one of four images for each combo
     * point.
     */
    private int comboFrame = 0;
    /**
     * 20 particle slots for the combo effect. A markX value of -100 marks a free slot.
     */
    private int[] markX;
    private int[] markY;
    /**
     * Three x,y anchor points for the combo effect.
     */
    private int[] comboPos = { 109, 231, 130, 207, 183, 207 };
    /**
     * Selected map node, 0 to 19. The link and key tables number nodes from 4, so node n appears
     * there as n + 4.
     */
    private int cursorIndex = 0;
    /**
     * linkStarts and linkEnds are paired by index and have the same length, 19 entries.
     */
    private int[] linkStarts = { 4, 5, 6, 7, 12, 13, 14, 7, 8, 9, 10, 7, 16, 17, 18, 18, 20, 21, 22 };
    private int[] linkEnds = { 5, 6, 7, 12, 13, 14, 15, 8, 9, 10, 11, 16, 17, 18, 19, 20, 21, 22, 23 };
    /**
     * One x,y pair per link, 38 values for the 19 links; link i is drawn as map image 15 + i at
     * that position.
     */
    private int[] linkPos = { 179, 284, 205, 234, 166, 231, 133, 177, 158, 167, 184, 149, 185, 132, 102, 258, 88, 297, 36,
            302, 13, 266, 48, 202, 39, 169, 54, 129, 46, 92, 80, 76, 114, 70, 161, 54, 143, 19 };
    /**
     * An x,y pair per node counted from node 4, 40 values. Only the pairs for nodes 12 to 15, 20,
     * 22 and 23, the ones drawNodeAnimation is called for, are non-zero.
     */
    private int[] counterPos = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 145, 166, 194, 152, 175, 142, 190, 108, 0, 0, 0,
            0, 0, 0, 0, 0, 89, 57, 0, 0, 187, 16, 119, 14 };
    /**
     * Top-left x,y of each of the 20 node images. Node 3 is 0,0, and every drawing loop skips node
     * 3.
     */
    private int[] nodePos = { 155, 291, 185, 265, 217, 222, 0, 0, 100, 283, 50, 284, 12, 290, 2, 246, 138, 163, 176, 151, 175,
            141, 189, 108, 20, 176, 12, 127, 61, 93, 0, 63, 89, 55, 135, 58, 175, 16, 117, 12 };
    /**
     * Top-left x,y of the cursor arrow for each map node.
     */
    private int[] mapCoords = { 157, 252, 189, 226, 211, 181, 96, 138, 97, 245, 59, 246, 16, 250, 9, 199, 139, 127, 177, 118,
            168, 102, 192, 72, 29, 144, 23, 103, 69, 56, 17, 26, 84, 20, 136, 44, 190, -2, 117, -5 };
    /**
     * Cycles 0 to 8, shared by the node animations.
     */
    private int offsetX = 0;
    /**
     * Set to 1 by any map move. While it is positive, drawMapPoints and drawMapLinks draw every
     * node and link through setFrame instead of only those around the cursor. drawMapPoints counts
     * it up and returns it to 0 after it passes 5.
     */
    private int blinkTimer = 0;
    /**
     * Counts normal map frames. Task nodes and the cursor node are drawn only when it is even, so
     * they blink.
     */
    private int blinkFrame = 0;
    /**
     * Runs -2 to 2. Its absolute value, 2, 1, 0, 1, 2, lifts the map cursor arrow in a small
     * bounce.
     */
    private int lastKey2 = -2;
    /**
     * Five map decorations: start x, start y, and which of images 34 or 35 each uses. They all
     * move by bounceDir each frame.
     */
    private int[] bounceX = { 128, 106, 30, 105, 175 };
    private int[] bounceY = { 251, 197, 207, 229, 230 };
    private int[] bounceKind = { 1, 0, 1, 1, 1 };
    /**
     * Shared step of all the decorations. drawBouncers reverses it when decoration 4 goes left of
     * -20 or decoration 2 goes right of 260.
     */
    private int bounceDir = -1;
    /**
     * One flag per map node. The cursor cannot move onto an uncleared node, and links between two
     * cleared nodes are drawn plainly. The save stores 1 or -1, and loading treats only 1 as
     * cleared.
     */
    public boolean[] cleared = new boolean[20];
    /**
     * Makes the task-to-flag mapping in state 14 run on the first paint after enterState.
     */
    private boolean mapReady = false;
    /**
     * Which table the buy and upgrade screens (states 12 and 13) act on: 1 the items, 2 the
     * groups. drawChoiceMenu sets it.
     */
    private int mode2 = 1;
    /**
     * Selected save slot 0 to 2 in state 10. The slot header records (date and time) are written
     * at this index.
     */
    public int mode3 = 0;
    /**
     * Cursor row of the open action menu; drawActionMenu moves it over count rows.
     */
    private int actionType = 0;
    /**
     * True while an action menu is open over a list, save slot or grid. The screen beneath then
     * ignores its navigation keys.
     */
    private boolean busy2 = false;
    /**
     * Canvas.volume for each of the volumeSteps settings; index 0 means off.
     */
    private int[] volumeLevels = { 0, 50, 75, 100 };
    private int volumeSteps = 4;
    /**
     * Current volume step. A new game keeps it, a save stores it in record 1761, and loadSlot
     * restores it.
     */
    private int volumeIndex = 1;
    /**
     * Cycles 0 to 3 for the animated footer icons, states 2 and 3.
     */
    private int animFrame = 0;
    /**
     * Selected main-menu row. It is -1 on entry, so no row is highlighted, and becomes 0 when
     * pulse reaches 10.
     */
    private int lastTick;
    /**
     * First main-menu row on screen, kept so that the selected row stays among the maxCombo
     * visible rows.
     */
    private int idleTicks = 0;
    /**
     * Number of main-menu rows visible at once.
     */
    private int maxCombo = 5;
    /**
     * Paints since the main menu opened. Keys are dropped while it is 10 or less, and the rows
     * slide in from the right as it grows.
     */
    private int pulse = 0;
    private int pulseTick = 0;
    /**
     * Divisor in the selected-row arrow offset; the dividend there is 0.
     */
    private int speed = 2;
    /**
     * The label strip row in sprite 44 for each main-menu row, top to bottom.
     */
    private final byte[] mainMenuLabels = { 5, 6, 7, 1, 2, 3, 4 };
    /**
     * Counts paints that have a highlighted main-menu row.
     */
    private int bounceOffset = 0;
    /**
     * Step of +1 or -1 added to arrowBob each paint.
     */
    private int direction = 1;
    /**
     * Sideways offset of the main-menu selection arrow.
     */
    private int arrowBob = 0;
    /**
     * Set by any key during the cover. It stops the frame 12 to 15 loop, the blinking arrow and
     * the banner.
     */
    private boolean coverKeyPressed = false;
    /**
     * Cover progress: -5 to -1 fade in from white, 0 to 23 are the animation frames, and 24 moves
     * on to the main menu.
     */
    private int introFrame = -5;
    /**
     * introFrame advances only after hover exceeds this, so with 1 it steps on every second paint.
     */
    private int introStep = 1;
    /**
     * Paints since introFrame last advanced.
     */
    private int hover = 0;
    /**
     * Paints the current prompt has been shown. Zero means no prompt is drawn, unless promptId is
     * KEY_NONE.
     */
    private int promptTicks = 0;
    /**
     * Reader laid out by layoutText for the prompt box; the first opener call creates it.
     */
    private RecordReader promptText = null;
    /**
     * Frames before a prompt closes itself. -1 and -5 disable the timeout, and -5 also lets the
     * left soft key close a plain prompt.
     */
    private int promptTimeout = 10;
    /**
     * True while a prompt is open. Most screens skip their own key handling while it is set.
     */
    public boolean inputBlocked = false;
    /**
     * Prompt type: 0 plain text, 1 yes/no buttons, 2 one button. It decides the layout, the
     * buttons and which keys close the prompt.
     */
    private int promptKind = 0;
    /**
     * Highlighted button of a yes/no prompt; 4 or 6 toggles it. Within this class only openChoice
     * and that toggle set it to true.
     */
    private boolean yesSelected = true;
    /**
     * Tells open prompts apart: 0 sound question, 10 buy quantity, 11 quit, 12 back to main menu,
     * 100 delete slot, 111 leave map or one-button confirm. -1 means none.
     */
    private int promptId = -1;
    /**
     * A prompt with this id is drawn even while promptTicks is 0, and it is not closed by the
     * any-key rule.
     */
    private static int KEY_NONE;
    /**
     * Open pause-menu tab, 0 to 5.
     */
    private int tabIndex;
    /**
     * Cursor in the current list, inventory grid or system menu. It is -1 in the inventory while
     * the grid is not being edited.
     */
    public int menuCursor;
    /**
     * True while the inventory grid has the cursor. The first confirm or down press turns it on.
     */
    private boolean editing = false;
    /**
     * Gold, shared with the save code and the shops. A new game sets it to 0.
     */
    public static int gold;
    /**
     * Cycles 0 to 5 for the selection highlight. Every highlighted drawSlot call and state 21
     * advance it, so two highlights in one frame advance it twice.
     */
    private int highlightTick = 0;
    /**
     * Horizontal scroll of the description line and of the selected name. -1000 makes the next
     * draw restart them from 80 and 50.
     */
    private int descScrollX = 0;
    private int nameScrollX = 0;
    /**
     * 0 shows shop list 0; any other value shows list 1.
     */
    public int buildMode = 0;
    /**
     * True while the potion shop's quantity box is open.
     */
    private boolean quantityOpen = false;
    /**
     * Amount to buy, kept between 1 and 99 by the arrow keys.
     */
    private int quantity = 1;
    /**
     * Counts quantity-box paints. quantityBoxTick / 2 % 3 pushes the arrows outward by 0 to 2 px.
     */
    private static int quantityBoxTick;
    /**
     * Index into bannerShades, 0 to 3.
     */
    private int bannerFrame = 0;
    /**
     * Labels of the two-row choice menu, set by setChoices.
     */
    private String[] labels = null;
    /**
     * Highlighted row, 0 or 1, of the choice menu.
     */
    private int choiceCursor = 0;
    /**
     * Values cycled through setFrame for the cover banner.
     */
    private int[] bannerShades = { 10, 20, 30, 20 };
    /**
     * Top-left of the selected list row, recorded by drawItemList so the action menu opens next to
     * that row.
     */
    private int dialogX;
    private int dialogY;
    /**
     * True while the quick-slot highlight animation runs. drawSlotRow clears it once its tick
     * passes 10.
     */
    private static boolean animating;
    /**
     * Frame counter of the quick-slot highlight; % 4 picks the 36 px frame.
     */
    private int slotHighlightTick = 0;
    /**
     * True while the quick-slot picker row is open. Grid and menu keys are ignored meanwhile.
     */
    private boolean slotPickerOpen = false;
    /**
     * Step of the confirm dialogs: -1 just opened, 0 armed so the next confirm acts, 20 quick-slot
     * picker armed.
     */
    private int dialogMode = -1;
    /**
     * Selected quick slot 0 to 4. The value 10 means none, which draws the highlight past the row
     * and stores nothing.
     */
    public static int quickSlot;
    /**
     * Item kind and table row stored in each of the five quick slots, with -1 for empty. iconIndex
     * and countItems read them the same way as list entries.
     */
    public static int[] quickSlotKinds;
    public static int[] quickSlotRows;
    /**
     * One value per quick slot, zeroed whenever that slot is emptied.
     */
    private static long[] timers;
    private static PollLoop loader;
    /**
     * Sound codes that playSceneMusic picks at random for ordinary stages.
     */
    public static int[] stageTracks;
    /**
     * Sound paths by playSound code, 21 entries. Codes 0 to 6, 19 and 20 loop; codes 7 and 8 play
     * once.
     */
    private static String[] soundPaths;
    private int selectedDay = -1;
    /**
     * What a confirm does in state 10: 0 opens the slot's action menu, 1 saves, 2 loads. The
     * quick-slot clearing in the reset and load code runs only at 0.
     */
    private int slotMode = 0;
    /**
     * Reused for the save date. The no-argument constructor creates it, and the save code
     * recreates it if it is null.
     */
    private Calendar calendar;
    public static boolean finished;
    /**
     * Stage loaded for each of the 20 map nodes.
     */
    public int[] levelIds = { 3, 4, 7, 11, 12, 15, 19, 24, 29, 33, 38, 42, 48, 52, 56, 61, 66, 70, 74, 79 };
    /**
     * Makes drawHud draw the corner frames on its next call only.
     */
    public static boolean needsRedraw;
    public static boolean slotLoaded;
    /**
     * Effect duration in frames. drawHud shows a timer of 500 as 50.
     */
    private static int frameLimit;
    /**
     * Frames left for the three timed effects. drawHud counts each one down while the state is 6.
     */
    public static int[] effectTimers;

    static
    {
        int[] costTable = { 5, 60, 0, 5, 10, 10, 15, 15, 20 };
        int[] bonusTable = { 0, 20, 8, 10, 10, 15, 20, 25, 30 };
        int[] kindTable = { 1, 1, 1, 0, 2, 3, 3, 3, 3 };
        GROUP_POWER_STEP = new int[] { 10, 0, 0, 0, 10, 10, 5, 15, 20 };
        GROUP_POWER_BASE = new int[] { 35, 0, 0, 0, 40, 45, 50, 55, 60 };
        GROUP_POWER_FACTOR = new int[] { 2, 0, 0, 0, 2, 2, 2, 2, 2 };
        ITEM_POWER_STEP = new int[] { 10, 10, 15, 15, 20, 20 };
        ITEM_POWER_BASE = new int[] { 130, 140, 150, 160, 170, 180 };
        int[] rewardTable = { 3, 3, 3, 5, 8, 10 };
        int[] discountTable = { 25, 20, 0, 20, 20, 15 };
        // Start values for the shared statics. gold begins at 1000 until a new game sets it to 0.
        KEY_NONE = 110;
        gold = 1000;
        animating = false;
        quickSlot = 10;
        // Five quick slots, all empty, each with a matching timer. The three arrays are walked
        // with one index, so they must keep the same length.
        quickSlotKinds = new int[] { -1, -1, -1, -1, -1 };
        quickSlotRows = new int[] { -1, -1, -1, -1, -1 };
        timers = new long[] { 0L, 0L, 0L, 0L, 0L };
        loader = null;
        // Sound codes for ordinary stages. playSound plays each of them as a loop.
        stageTracks = new int[] { 5, 19, 20 };
        int[] iconTable = { 12, 13, 14 };
        soundPaths = new String[] { "1.1", "1.2", "1.3", "1.4", "1.5", "1.6", "1.7", "1.8", "1.9", "2.1", "2.2", "2.3", "2.4",
                "2.5", "2.6", "2.7", "2.8", "2.9", "2.10", "1.62", "1.63" };
        finished = false;
        needsRedraw = false;
        slotLoaded = false;
        frameLimit = 500;
        effectTimers = new int[3];
    }

    /**
     * Sets bit i of flagBits. The state-14 mapping passes 1 to 19, matching map node indices.
     */
    private void setFlagBit(int i)
    {
        flagBits |= 1 << i;
    }

    /**
     * Sets only the calendar. owner, canvas and every pack stay null, so methods that draw or
     * touch owner need the other constructor.
     */
    public GameScreen()
    {
        calendar = Calendar.getInstance();
    }

    // Fills entryKinds with the entry kind and entryRows with the table index of every entry shown in list i.
    public final void buildSelection(int i)
    {
        // Lists 0 and 1 are the fixed potion lists of the two shop modes. Lists 2 to 4 hold
        // groups, 5 to 7 hold items, and 8 is the inventory. Any other value leaves the previous
        // arrays in place.
        switch (i) {
        case 0: // '\0'
            entryKinds = new int[4];
            entryRows = new int[4];
            for (int i2 = 0; i2 < 4; i2++)
            {
                entryKinds[i2] = 3;
                // Maps positions 0, 1, 2, 3 to potion rows 0, 1, 3 and 4, so list 0 leaves out row
                // 2.
                entryRows[i2] = i2 >= 2 ? i2 + 1 : i2;
            }

            break;

        case 1: // '\001'
            entryKinds = new int[6];
            entryRows = new int[6];
            for (int i3 = 0; i3 < 6; i3++)
            {
                entryKinds[i3] = 3;
                entryRows[i3] = i3;
            }

            break;

        case 2: // '\002'
            // Every group, whatever its flags, in table order; tab 2 of the pause menu shows this.
            int ct2 = groupNames.length;
            entryKinds = new int[ct2];
            entryRows = new int[ct2];
            for (int i4 = 0; i4 < ct2; i4++)
            {
                entryKinds[i4] = 1;
                entryRows[i4] = i4;
            }

            break;

        case 3: // '\003'
            // Count first so the arrays are sized exactly. An empty result gives zero-length
            // arrays, which enterState checks through entryRows.length.
            int ct = 0;
            // List 3 holds the groups marked enabled in table 1; the group buy screen uses it.
            for (int l1 = 0; l1 < enabled.length; l1++)
                ct += enabled[l1] ? 1 : 0;

            entryKinds = new int[ct];
            entryRows = new int[ct];
            int p = 0;
            for (int l2 = 0; l2 < enabled.length; l2++)
            {
                if (enabled[l2])
                {
                    entryKinds[p] = 1;
                    entryRows[p] = l2;
                    p++;
                }
            }

            break;

        case 4: // '\004'
            int ct3 = 0;
            // List 4 holds only the groups already bought; the group upgrade screen uses it.
            for (int q1 = 0; q1 < boughtFlagsB.length; q1++)
                ct3 += boughtFlagsB[q1] ? 1 : 0;

            entryKinds = new int[ct3];
            entryRows = new int[ct3];
            int p2 = 0;
            for (int s3 = 0; s3 < boughtFlagsB.length; s3++)
                if (boughtFlagsB[s3])
                {
                    entryKinds[p2] = 1;
                    entryRows[p2] = s3;
                    p2++;
                }

            break;

        case 5: // '\005'
        case 6: // '\006'
            // Lists 5 and 6 both hold every item, as kind 4 entries; the pause tab and the item
            // buy screen use them.
            int ct5 = itemNames.length;
            entryKinds = new int[ct5];
            entryRows = new int[ct5];
            for (int j1 = 0; j1 < entryKinds.length; j1++)
            {
                entryKinds[j1] = 4;
                entryRows[j1] = j1;
            }

            break;

        case 7: // '\007'
            // List 7 holds only the items already bought; the item upgrade screen uses it.
            int ct4 = 0;
            for (int q2 = 0; q2 < boughtFlagsA.length; q2++)
                ct4 += boughtFlagsA[q2] ? 1 : 0;

            entryKinds = new int[ct4];
            entryRows = new int[ct4];
            int p3 = 0;
            for (int q3 = 0; q3 < boughtFlagsA.length; q3++)
                if (boughtFlagsA[q3])
                {
                    entryKinds[p3] = 4;
                    entryRows[p3] = q3;
                    p3++;
                }

            break;

        case 8: // '\b'
            // Card rows 6 and 7 are never counted. The fill loop below skips the same two rows, so
            // the count and the fill agree.
            int c = 0;
            for (int l3 = 0; l3 < cardNames.length; l3++)
                c += l3 != 7 && l3 != 6 ? cardCounts[l3] > 0 ? 1 : 0 : 0;

            for (int l4 = 0; l4 < potionCounts.length; l4++)
                if (potionCounts[l4] > 0)
                    c++;

            for (int l5 = 0; l5 < questItemNames.length; l5++)
                if (questItemCounts[l5] > 0)
                    c++;

            // The size is the sum of three passes and the fill below repeats the same conditions:
            // potion rows first, then cards, then quest items. Changing one condition without the
            // matching one overruns or under-fills the arrays.
            entryKinds = new int[c];
            entryRows = new int[c];
            int pos = 0;
            // This loop runs over potionNames.length while the count loop used potionCounts.length;
            // both arrays come from the same loadTable call, so they are the same length.
            for (int l6 = 0; l6 < potionNames.length; l6++)
                if (potionCounts[l6] > 0)
                {
                    entryKinds[pos] = 3;
                    entryRows[pos] = l6;
                    pos++;
                }

            for (int l7 = 0; l7 < cardFlags.length; l7++)
                if (cardCounts[l7] > 0 && l7 != 7 && l7 != 6)
                {
                    entryKinds[pos] = 2;
                    entryRows[pos] = l7;
                    pos++;
                }

            for (int l8 = 0; l8 < questItemNames.length; l8++)
                if (questItemCounts[l8] > 0)
                {
                    entryKinds[pos] = 0;
                    entryRows[pos] = l8;
                    pos++;
                }

            break;

        default:
            break;
        }
    }

    // Reads the '|'-separated table i from the raw pack; each table is parsed only once.
    public final void loadTable(int i)
    {
        // A fresh reader per call; the finally block clears it whether or not parsing succeeds.
        RecordReader reader = new RecordReader();
        loadRawAssets();
        try
        {
            // Table i is raw entry i + 4, so tables 0 to 4 come from entries 4 to 8.
            reader.load(rawPack.read(i + 4));
            // The pack is closed right after the one read; loadRawAssets does not reopen it,
            // because rawPack is already non-null. It needs no reopening: every read opens its
            // entry again.
            rawPack.close();
            switch (i) {
            case 0: // '\0'
                // A non-null questItemNames array marks table 0 as parsed, so a second call leaves earlier
                // data and any questItemCounts already set untouched.
                if (questItemNames != null)
                    break;
                questItemDescriptions = new String[reader.count];
                questItemNames = new String[reader.count];
                questItemValues = new int[reader.count];
                questItemCounts = new int[reader.count];
                for (int row = 0; row < reader.count; row++)
                {
                    // Every row has at least three fields: name, a number, and the description.
                    // Because of that order, parts[1] is parsed and parts[2] is the text.
                    String[] parts = RecordReader.split(reader.line(row), "|");
                    questItemNames[row] = parts[0];
                    questItemDescriptions[row] = parts[2];
                    questItemValues[row] = Integer.parseInt(parts[1]);
                }

                break;

            case 1: // '\001'
                // Group rows have five fields: name, value, description, level cap, and an enabled
                // flag where 1 means true. Levels start at 0 and bought flags at false.
                if (groupNames != null)
                    break;
                groupDescriptions = new String[reader.count];
                groupNames = new String[reader.count];
                groupValues = new int[reader.count];
                groupMaxLevels = new int[reader.count];
                groupLevels = new int[reader.count];
                boughtFlagsB = new boolean[reader.count];
                enabled = new boolean[reader.count];
                for (int row = 0; row < reader.count; row++)
                {
                    String[] parts = RecordReader.split(reader.line(row), "|");
                    groupNames[row] = parts[0];
                    groupDescriptions[row] = parts[2];
                    groupValues[row] = Integer.parseInt(parts[1]);
                    groupMaxLevels[row] = Integer.parseInt(parts[3]);
                    enabled[row] = Integer.parseInt(parts[4]) == 1;
                }

                break;

            case 2: // '\002'
                // Card rows have four fields: name, value, description, and a flag where 1 means
                // true. Counts start at 0.
                if (cardNames != null)
                    break;
                cardDescriptions = new String[reader.count];
                cardNames = new String[reader.count];
                cardValues = new int[reader.count];
                cardFlags = new boolean[reader.count];
                cardCounts = new int[reader.count];
                for (int row = 0; row < reader.count; row++)
                {
                    String[] parts = RecordReader.split(reader.line(row), "|");
                    cardNames[row] = parts[0];
                    cardDescriptions[row] = parts[2];
                    cardValues[row] = Integer.parseInt(parts[1]);
                    cardFlags[row] = Integer.parseInt(parts[3]) == 1;
                }

                break;

            case 3: // '\003'
                // Potion rows have four fields: name, icon offset, description, and price in gold.
                // Counts start at 0.
                if (potionNames != null)
                    break;
                potionDescriptions = new String[reader.count];
                potionNames = new String[reader.count];
                potionIcons = new int[reader.count];
                potionPrices = new int[reader.count];
                potionCounts = new int[reader.count];
                for (int row = 0; row < reader.count; row++)
                {
                    String[] parts = RecordReader.split(reader.line(row), "|");
                    potionNames[row] = parts[0];
                    potionDescriptions[row] = parts[2];
                    potionIcons[row] = Integer.parseInt(parts[1]);
                    potionPrices[row] = Integer.parseInt(parts[3]);
                }

                break;

            case 4: // '\004'
                // Item rows have four fields: name, value, description, and level cap. Levels
                // start at 0 and bought flags at false.
                if (itemNames != null)
                    break;
                itemDescriptions = new String[reader.count];
                itemNames = new String[reader.count];
                itemValues = new int[reader.count];
                itemMaxLevels = new int[reader.count];
                itemLevels = new int[reader.count];
                boughtFlagsA = new boolean[reader.count];
                for (int row = 0; row < reader.count; row++)
                {
                    String[] parts = RecordReader.split(reader.line(row), "|");
                    itemNames[row] = parts[0];
                    itemDescriptions[row] = parts[2];
                    itemValues[row] = Integer.parseInt(parts[1]);
                    itemMaxLevels[row] = Integer.parseInt(parts[3]);
                }

                break;

            default:
                break;
            }
        }

        catch(Exception exc)
        {
            // a table that fails to load stays unset
        }

        finally
        {
            reader.clear();
        }
    }

    /**
     * loadRawAssets must run before the ScriptRunner is built, since the runner is handed the
     * rawPack.
     */
    public GameScreen(ActivationScreen core)
    {
        owner = core;
        // Kept so the same display object is reachable without going through owner.
        canvas = owner.display;
        loadRawAssets();
        // The script VM tables are set up before the runner is created and started.
        ScriptVm.initTables();
        owner.scriptRunner = new ScriptRunner(owner, rawPack);
        // The runner starts at once, while the screen is still being constructed.
        owner.scriptRunner.start(1);
    }

    /**
     * Opens the raw pack only once; a failed open leaves rawPack null, and later reads through
     * it throw.
     */
    private void loadRawAssets()
    {
        // A non-null rawPack is never replaced, even after loadTable closes it or leaveState
        // releases it.
        if (rawPack == null)
            try
            {
                rawPack = new BinReader("raw", 1, 1);
            }

            catch(Exception exc)
            {
                exc.printStackTrace();
            }
    }

    /**
     * Opens the "dj" icon pack on first use. drawSlot and drawSlotRow draw from it through
     * iconIndex; a failed open leaves djImages null, so the next call tries again.
     */
    private void loadDjAssets()
    {
        if (djImages == null)
            try
            {
                djImages = new BinReader("dj", 37, 37);
            }

            catch(Exception exc)
            {
                exc.printStackTrace();
            }
    }

    /**
     * Opens the "ui" pack on first use. Almost every draw helper reads sprites, so a failed open
     * leaves them without their images.
     */
    public final void loadUiAssets()
    {
        if (sprites == null)
            try
            {
                sprites = new BinReader("ui", 77, 77);
            }

            catch(Exception exc)
            {
                exc.printStackTrace();
            }
    }

    /**
     * Public entry that makes sure the story pack is open before a story screen is entered.
     */
    public final void prepareStory()
    {
        loadStoryAssets();
    }

    /**
     * Opens the "story" pack once. leaveState for state 18 releases it but keeps the object, so
     * this does not reopen it.
     */
    private void loadStoryAssets()
    {
        if (bgImages == null)
            try
            {
                bgImages = new BinReader("story", 38, 38);
            }

            catch(Exception exc)
            {
                exc.printStackTrace();
            }
    }

    // Sets up the resources and state needed by the screen state just entered.
    public final void enterState()
    {
        // Keyed on the state just set. States with no case here need no preparation.
        switch (ActivationScreen.state) {
        case 0: // '\0'
            // Cover intro. The frame player and the cover pack are created once and kept across
            // visits.
            if (coverPlayer == null)
                coverPlayer = new SpriteCache(this, "coverdata", 24);
            if (arrowImages == null)
                try
                {
                    arrowImages = new BinReader("cover", 18, 18);
                }

                catch(Exception exc)
                {
                    exc.printStackTrace();
                }
            loadRawAssets();
            // Resets ImageUtil before the cover animation starts.
            ImageUtil.reset();
            // -5 starts drawBackdrop's white fade: step -5 gives opacity 50, then 40, 30 and so on
            // down to frame 0.
            introFrame = -5;
            coverKeyPressed = false;
            coverStep = 0;
            break;

        case 2: // '\002'
            // Main menu. The splash image is dropped, and the logo is loaded on first entry only;
            // a failed load is ignored.
            owner.exitRequested = false;
            owner.splashImage = null;
            if (owner.logoImage == null)
                try
                {
                    owner.logoImage = Image.createImage("/logo/hotG.png");
                }

                catch(Exception exc)
                {
                }
            loadUiAssets();
            pulse = 0;
            // lastTick -1 shows no highlighted row until pulse reaches 10, and idleTicks 0 scrolls
            // the list to the top.
            lastTick = -1;
            idleTicks = 0;
            break;

        case 3: // '\003'
        case 9: // '\t'
            if (pageText == null)
                pageText = new RecordReader();
            try
            {
                // Help text (state 9) is entry 2 of the raw pack, and state 3 uses entry 168. A
                // failed read is only logged, and the old contents of pageText are laid out.
                pageText.load(rawPack.read(ActivationScreen.state == 9 ? 2 : 168));
            }

            catch(Exception exc)
            {
                System.out.println("error on load help txt");
            }
            // The same layout serves both pages: a 210 by 240 frame, '|' as line break, 10 px
            // spacing.
            pageText.setColor(6086376);
            pageText.setFrame(210, 240, '|');
            pageText.setSpacing(10);
            break;

        case 4: // '\004'
            loadRawAssets();
            loadUiAssets();
            // Sound question as a yes/no prompt with promptId 0. State 4 in paint waits for fire,
            // 5 or the left soft key.
            openChoice(Strings.texts[41], true, 0);
            break;

        case 7: // '\007'
            // Pause menu: opens on tab 0 with the cursor at the top.
            tabIndex = 0;
            menuCursor = 0;
            // Coming back from volume (8), save slots (10) or the page screen (3) reopens tab 5,
            // the system tab that offers those entries.
            if (ActivationScreen.previousState == 8 || ActivationScreen.previousState == 10 || ActivationScreen.previousState == 3)
                tabIndex = 5;
            break;

        case 8: // '\b'
            // Volume screen: the menu music is restarted if sound is on.
            if (Canvas.volume != 0)
                playSound(0);
            break;

        case 10: // '\n'
            // The slot screen reads and writes the tables' arrays, which a game continued from the
            // main menu has not loaded yet.
            for (int n = 0; n < 5; n++)
                loadTable(n);
            break;

        case 11: // '\013'
            // Potion shop: quantity resets to 1, and buildMode picks list 0 or list 1.
            quantity = 1;
            loadDjAssets();
            buildSelection(buildMode == 0 ? 0 : 1);
            break;

        case 12: // '\f'
        case 13: // '\r'
            tabIndex = 0;
            menuCursor = 0;
            loadDjAssets();
            // mode2 1 gives list 6 (every item) in state 12 and list 7 (bought items) in state 13.
            // mode2 2 gives list 3 (enabled groups) or list 4 (bought groups).
            buildSelection(mode2 == 1 ? ActivationScreen.state == 12 ? 6 : 7 : ActivationScreen.state == 12 ? 3 : 4);
            // An empty list shows texts[24] plus the buy or upgrade word in a prompt with timeout
            // -1, which never times out.
            if (entryRows.length <= 0)
            {
                String text = Strings.texts[24] + (ActivationScreen.state == 12 ? Strings.texts[25] : Strings.texts[26]);
                openPrompt(text, -1, false);
            }
            break;

        case 14: // '\016'
            // World map: task flags are cleared here and set again by the mapping that mapReady
            // triggers on the first paint.
            flagBits = 0;
            if (buttonImages == null)
                try
                {
                    buttonImages = new BinReader("map", 55, 55);
                }

                catch(Exception exc)
                {
                    exc.printStackTrace();
                }
            mapReady = true;
            break;

        case 15: // '\017'
            loadStoryAssets();
            // State 15 loads record 161 with argument 0; states 16 and 17 both use record 9 with
            // argument 1.
            loadScript(161, 0);
            break;

        case 16: // '\020'
            loadStoryAssets();
            loadScript(9, 1);
            break;

        case 17: // '\021'
            loadStoryAssets();
            loadScript(9, 1);
            break;

        case 18: // '\022'
            loadStoryAssets();
            // Story scene: fadeStep 100 makes mode 3 fade in from full black, and every effect
            // starts off.
            fadeStep = 100;
            scrollOffset = 0;
            showFlash = false;
            showCombo = false;
            showBonus = false;
            animFinished = false;
            storyLine = 0;
            flashTick = 0;
            // Entering the story scene sets the quest id to 1.
            Strings.questId = 1;
            break;

        case 21: // '\025'
            // Key shop: quantity resets to 1 and the icon pack is opened for the slot art.
            quantity = 1;
            loadDjAssets();
            break;

        case 120: // 'x'
            // The breaks are of the offer that paintActivationInfo draws.
            owner.lineBreaks = ActivationScreen.computeLineBreaks(owner.activationText, 230, 6);
            break;

        case 121: // 'y'
            ((ChargeRequest) null).reset();
            ((ChargeRequest) null).put("sender", "202");
            ((ChargeRequest) null).put("cpId", "YOUR_CP_ID");
            ((ChargeRequest) null).put("cpServiceId", "YOUR_CP_SERVICE_ID");
            ((ChargeRequest) null).put("channelId", "YOUR_CHANNEL_ID");
            ((ChargeRequest) null).send();
            owner.scrollOffset = 0;
            break;

        case 122: // 'z'
            owner.lineBreaks = ActivationScreen.computeLineBreaks(((ActivationInfo) null).getMessage(), 230, 6);
            break;

        case 123: // '{'
            if (owner.splashImage == null)
                try
                {
                    owner.splashImage = Image.createImage("/logo/last.png");
                }

                catch(Exception exc)
                {
                }
            break;

        case 124: // '|'
            break;

        case 125: // '}'
            // Canvas.setActive(false) comes before the owner's openMoreGames call.
            Canvas.setActive(false);
            owner.openMoreGames();
            break;

        default:
            break;
        }
    }

    // Frees the resources of the screen state just left.
    public final void leaveState()
    {
        // Keyed on the state just left. Releasing a pack keeps its field non-null, so the load
        // helpers that test for null do not rebuild it on the next visit.
        switch (ActivationScreen.previousState) {
        case 0: // '\0'
            arrowImages.release();
            coverPlayer.release();
            break;

        case 2: // '\002'
            sprites.release();
            coverPlayer.release();
            rawPack.release();
            arrowImages.release();
            break;

        case 14: // '\016'
            sprites.release();
            buttonImages.release();
            break;

        case 18: // '\022'
            // anim is set to null so drawOverlay builds a fresh BgLayer on the next story visit.
            if (anim != null)
                anim.release();
            anim = null;
            if (bgImages != null)
                bgImages.release();
            break;

        default:
            break;
        }
    }

	/**
	 * Runs one frame of the current screen. A switch on ActivationScreen.state draws the screen
	 * and reacts to Canvas.keyCode, which several handlers read and sometimes overwrite within the
	 * same frame. Then a running script takes one step with its overlay, and last the prompt box
	 * is drawn and closed by a key or by its timeout. Some handlers leave the switch early so that
	 * an open prompt keeps the key for itself.
	 */
	public final void paint(Graphics gfx) {
		// Each paint call handles one ActivationScreen.state. A "break screen" leaves only this switch, so
		// the script step and the prompt overlay below it still run in the same frame.
		screen: switch (ActivationScreen.state) {
		case 0:
			drawBackdrop(introFrame);
			hover++;
			// introFrame advances once every introStep + 1 paints, so with introStep 1 the 24
			// cover frames take 48 paints.
			if (hover > introStep) {
				introFrame++;
				hover = 0;
			}
			// Without a key press, frames 12 to 15 loop: going past 15 jumps back to 12, so the
			// cover waits there.
			if (introFrame > 15 && !coverKeyPressed) {
				introFrame = 12;
			}
			if (introFrame >= 12 && !coverKeyPressed) {
				// The press-key arrow blinks only during that wait loop.
				if (coverStep % 8 < 4) {
					arrowImages.getImage(11);
					Canvas.graphics.drawImage(arrowImages.image, 120, 293, 17);
				}
				coverStep++;
			}
			// 0xFFFFFFF is the value this code uses for "no key". Any other key lets the intro run
			// past frame 15 to frame 24.
			if (Canvas.keyCode != 0xFFFFFFF) {
				coverKeyPressed = true;
			}
			// At frame 24 the main menu opens and sound code 0 starts as a loop.
			if (introFrame >= 24) {
				ActivationScreen.setState(2);
				playSound(0);
			}
			// Two corner images, drawn 1 px in from the bottom-left and bottom-right: x = 240 -
			// width - 1 and y = 320 - height - 1.
			sprites.getImage(13);
			Canvas.graphics.drawImage(sprites.image, 1,
					320 - sprites.image.getHeight() - 1, 20);
			sprites.getImage(14);
			Canvas.graphics.drawImage(sprites.image,
					240 - sprites.image.getWidth() - 1, 320
							- sprites.image.getHeight() - 1, 20);
			break;
		case 2: {
			// While a yes/no prompt is open on the main menu, the right soft key closes it, and
			// fire or 5 exits the app when yes is selected. Up and down leave the state switch,
			// skipping the menu drawing for that frame, so the menu cursor stays put.
			if (inputBlocked && promptKind == 1) {
				switch (Canvas.keyCode) {
				case -7:
					closePrompt();
					break screen;
				case -6:
				case -5:
				case 53:
					if (yesSelected) {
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
			// During the first ten paints the key is discarded, so nothing can be chosen while the
			// rows slide in.
			if (pulse <= 10) {
				Canvas.keyCode = 0xFFFFFFF;
			}
			switch (Canvas.keyCode) {
			case -6:
			case -5:
			case 53:
				// Confirm picks the highlighted row; row 3, the volume screen, plays no click
				// sound.
				choice = lastTick;
				if (lastTick != 3) {
					playSound(10);
				}
				break;
			case -2:
			case 56:
				playSound(9);
				// After the cursor moves, the five-row window follows it. For example, with
				// idleTicks 0, reaching row 5 gives 5 >= 0 + 5, so idleTicks becomes 1 and rows 1
				// to 5 show.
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
				// The reset loop runs only while slotMode is 0.
				for (int n = 0; slotMode == 0 && n < 5; n++) {
					clearSlot(n);
				}
				// Per-row tables are stored three indices apart (n * 3 + slot), so each row keeps
				// one value for each of the save slots 0 to 2. These loops read the table arrays,
				// so they need loadTable to have run.
				for (int n = 0; n < boughtFlagsB.length; n++) {
					Canvas.writeRecord(1, 3969, n * 3 + 1);
				}
				for (int n = 0; n < groupLevels.length; n++) {
					Canvas.writeRecord(1, 4401, n * 3 + 1);
				}
				for (int n = 0; n < enabled.length; n++) {
					Canvas.writeRecord(1, 4833, n * 3 + 1);
				}
				for (int n = 0; n < itemLevels.length; n++) {
					Canvas.writeRecord(1, 5553, n * 3 + 1);
				}
				for (int n = 0; n < boughtFlagsA.length; n++) {
					Canvas.writeRecord(1, 5265, n * 3 + 1);
				}
				for (int n = 0; n < potionCounts.length; n++) {
					Canvas.writeRecord(99, 5844, n * 3 + 1);
				}
				for (int n = 0; n < cardCounts.length; n++) {
					Canvas.writeRecord(99, 6996, n * 3 + 1);
				}
				for (int n = 0; n < questItemCounts.length; n++) {
					Canvas.writeRecord(99, 8724, n * 3 + 1);
				}
				for (int n = 0; n < quickSlotRows.length; n++) {
					Canvas.writeRecord(n == 0 ? 3 : n == 1 ? 4 : n == 2 ? 6 : n == 3 ? 7 : 8, 11028,
							n * 3 + 1);
				}
				for (int n = 0; n < quickSlotKinds.length; n++) {
					Canvas.writeRecord(1, 10068, n * 3 + 1);
				}
				for (int n = 0; n < EnemyAi.savedPlayer.length; n++) {
					Canvas.writeRecord(-1, 11988, n * 3 + 1);
				}
				for (int n = 0; n < EnemyAi.savedPartner.length; n++) {
					Canvas.writeRecord(-1, 12756, n * 3 + 1);
				}
				for (int n = 0; n < cleared.length; n++) {
					Canvas.writeRecord(1, 13524, n * 3 + 1);
				}
				// The date and time header records use mode3, the slot selected on the slot
				// screen, rather than the slot being filled.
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
				for (int n = 0; slotMode == 0 && n < 5; n++) {
					clearSlot(n);
				}
				for (int n = 0; n < boughtFlagsB.length; n++) {
					Canvas.writeRecord(1, 3969, n * 3 + 2);
				}
				for (int n = 0; n < groupLevels.length; n++) {
					Canvas.writeRecord(1, 4401, n * 3 + 2);
				}
				for (int n = 0; n < enabled.length; n++) {
					Canvas.writeRecord(1, 4833, n * 3 + 2);
				}
				for (int n = 0; n < itemLevels.length; n++) {
					Canvas.writeRecord(1, 5553, n * 3 + 2);
				}
				for (int n = 0; n < boughtFlagsA.length; n++) {
					Canvas.writeRecord(1, 5265, n * 3 + 2);
				}
				for (int n = 0; n < potionCounts.length; n++) {
					Canvas.writeRecord(99, 5844, n * 3 + 2);
				}
				for (int n = 0; n < cardCounts.length; n++) {
					Canvas.writeRecord(99, 6996, n * 3 + 2);
				}
				for (int n = 0; n < questItemCounts.length; n++) {
					Canvas.writeRecord(99, 8724, n * 3 + 2);
				}
				for (int n = 0; n < quickSlotRows.length; n++) {
					Canvas.writeRecord(n == 0 ? 3 : n == 1 ? 4 : n == 2 ? 6 : n == 3 ? 7 : 8, 11028,
							n * 3 + 2);
				}
				for (int n = 0; n < quickSlotKinds.length; n++) {
					Canvas.writeRecord(1, 10068, n * 3 + 2);
				}
				for (int n = 0; n < EnemyAi.savedPlayer.length; n++) {
					Canvas.writeRecord(-1, 11988, n * 3 + 2);
				}
				for (int n = 0; n < EnemyAi.savedPartner.length; n++) {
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
			// The first row is drawn at y 110, and each row is 35 px below the previous one.
			int rowY = 110;
			sprites.getImage(43);
			// Sprite 43 frames the list: its top copy ends at y 105, and the mirrored copy sits
			// below the last row at 110 + 35 * 5 + 5 = 290.
			gfx.drawImage(sprites.image, 120, 105, 33);
			sprites.getImage(43);
			Canvas.drawMirrored(sprites.image, 120, 110 + 35 * maxCombo + 5, 17);
			for (int row = idleTicks; row < 7 && row < maxCombo + idleTicks; row++) {
				int itemX;
				// Rows slide in from the right, each starting 60 px further out, and stop at the
				// centre x 120. Row 0 is at 360 on the first paint and reaches 120 at pulse 4; row
				// 2 reaches it at pulse 6.
				if ((itemX = 360 + (row - idleTicks - pulse) * 60) < 120) {
					itemX = 120;
				}
				// mainMenuLabels maps the on-screen row to the label strip in sprite 44. Each label is
				// 21 px high, and column 0 or 76 selects the highlighted or plain version.
				byte label = mainMenuLabels[row];
				boolean selected = lastTick == row;
				arrowImages.getImage(15);
				Canvas.graphics.drawImage(arrowImages.image, itemX, rowY - 7, 17);
				sprites.getImage(44);
				// Each label trails its row until pulse passes label + 2. Before that it is
				// shifted by (pulse - label - 2) * 10; label 5 at pulse 3, for example, sits 40 px
				// to the left.
				ImageUtil.drawRegion(sprites.image, pulse > label + 2 ? itemX
						: itemX + (pulse - (label + 2)) * 10, rowY,
						selected ? 0 : 76, label * 21, 76, 21, 17);
				if (selected) {
					itemX -= 40;
					// Because 0 / speed is 0, the offset term is zero and arrowX equals itemX,
					// which was already moved 40 px left.
					int arrowX = itemX - (4 - Math.abs(0 / speed - 4)) * 20;
					sprites.getImage(10);
					ImageUtil.drawFrame(sprites.image, arrowX - arrowBob, rowY + 12, 10, 4);
					bounceOffset++;
					arrowBob += direction;
					// arrowBob swings over about -1 to 11, reversing whenever it leaves 0..10,
					// which makes the selection arrow bob sideways.
					if (arrowBob > 10 || arrowBob < 0) {
						direction = -direction;
					}
				}
				rowY += 35;
			}
			pulse++;
			// At pulse 10 row 0 becomes selected; from the next paint on, keys are accepted.
			if (pulse == 10) {
				lastTick = 0;
			}
			// Menu rows: 0 new game, 1 save slots in browse mode, 2 state 125, 3 volume, 4 the
			// page of state 3, 5 the help page, 6 state 124.
			switch (choice) {
			// New game. The item and name arrays are set to null before loadTable is called for
			// groups 0 to 4, so that it rebuilds them. The cleared flags are reset, so the map
			// starts locked again.
			case 0:
				playSound(2);
				Strings.questId = 0;
				GameConfig.stage = -1;
				// The scene may still hold a stage of an earlier game; it loads the first stage anew.
				owner.gameScene.setPendingState(5);
				ActivationScreen.setState(17);
				introImage = 0;
				busy2 = false;
				// A new game starts with no gold and player level 20.
				gold = 0;
				EnemyData.playerLevel = 20;
				EnemyData.applyLevel(20, 1);
				// quickSlotKinds, quickSlotRows and timers are indexed together, so they must be the same
				// length.
				for (int n = 0; n < quickSlotKinds.length; n++) {
					quickSlotKinds[n] = -1;
					quickSlotRows[n] = -1;
					timers[n] = 0L;
				}
				itemLevels = null;
				boughtFlagsA = null;
				potionCounts = null;
				cardCounts = null;
				questItemCounts = null;
				boughtFlagsB = null;
				groupLevels = null;
				enabled = null;
				itemNames = null;
				groupNames = null;
				potionNames = null;
				questItemNames = null;
				cardNames = null;
				for (int n = 0; n < 5; n++) {
					loadTable(n);
				}
				for (int n = 0; n < cleared.length; n++) {
					cleared[n] = false;
				}
				break;
			case 1:
				// slotMode 0 makes the slot screen open the per-slot action menu (load or delete)
				// instead of saving or loading directly.
				actionType = 0;
				slotMode = 0;
				mode3 = 0;
				selectedDay = -1;
				ActivationScreen.setState(10);
				break;
			case 2:
				ActivationScreen.setState(125);
				break;
			case 3:
				ActivationScreen.setState(8);
				// Keys are reset when entering the volume screen.
				Canvas.resetKeys();
				break;
			case 4:
				ActivationScreen.setState(3);
				break;
			case 5:
				ActivationScreen.setState(9);
				break;
			case 6:
				ActivationScreen.setState(124);
				break;
			default:
				break;
			}
			break;
		}
		case 3:
		case 9:
			Canvas.clear(0);
			switch (Canvas.keyCode) {
			case -7:
				// The right soft key returns to whichever state opened the page.
				ActivationScreen.setState(ActivationScreen.previousState);
				break;
			default:
				break;
			}
			// drawMenuBackground runs only when this screen was entered from the main menu (state 2).
			if (ActivationScreen.previousState == 2) {
				drawMenuBackground();
			}
			// Strip 1 or 2 of the tab header names the page.
			drawTabs(Canvas.graphics, 120, 0, ActivationScreen.state == 3 ? 1 : 2);
			drawPanelFrame(6, 50, 228, 255);
			drawFooterIcons(6, 50, 228, 255, -1, 0);
			pageText.draw(10, 50, this, 1611181, 20);
			break;
		case 4:
			// The sound question stays open until fire, 5 or the left soft key. Its yes/no choice in
			// yesSelected then leaves sound on at volume step 1 or off at 0, and the app goes to
			// the intro.
			if (Canvas.keyCode != -6 && Canvas.keyCode != -5 && Canvas.keyCode != 53) {
				break;
			}
			if (yesSelected) {
				// EnemyAi.autoMove doubles as the sound switch: playSound and playSceneMusic
				// return at once while it is false.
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
			ActivationScreen.setState(0);
			break;
		case 7:
			Canvas.clear(0);
			// Tab switching and leaving the menu work only when no picker, inventory grid or
			// prompt has the keys.
			if (!slotPickerOpen && !editing && !inputBlocked) {
				switch (Canvas.keyCode) {
				case -7:
					// The right soft key closes the pause menu, returns to state 6 and restarts
					// the scene music.
					ActivationScreen.setState(6);
					playSceneMusic();
					menuCursor = 0;
					animating = false;
					break;
				case -4:
				case 54:
					listTop = 0;
					// Changing tab scrolls the list back to the top and prepares the new tab
					// through updateTab.
					tabIndex = Canvas.nextIndex(tabIndex, 6, true);
					updateTab(tabIndex);
					break;
				case -3:
				case 52:
					listTop = 0;
					tabIndex = Canvas.prevIndex(tabIndex, 6, true);
					updateTab(tabIndex);
					break;
				default:
					break;
				}
			}
			drawTabs(gfx, 120, 50, -1);
			drawPanelFrame(30, 100, 180, 160);
			drawFooterIcons(30, 100, 180, 160, -1, 0);
			switch (tabIndex) {
			// Tab 0 is the status page: five stat numbers, then HP and MP bars with their
			// fractions.
			case 0: {
				sprites.getImage(62);
				gfx.drawImage(sprites.image, 120, 165, 17);
				drawPaddedNumber(83, 186, EnemyData.playerAttack, false, 1);
				drawPaddedNumber(83, 205, EnemyData.playerDefense, false, 1);
				drawPaddedNumber(175, 186, EnemyData.attackRange, true, 1);
				drawPaddedNumber(175, 205, EnemyData.defense, true, 1);
				drawPaddedNumber(175, 223, EnemyData.dropRate, true, 1);
				sprites.getImage(61);
				gfx.drawImage(sprites.image, 44, 114, 20);
				sprites.getImage(61).getHeight();
				int mp = EnemyData.playerMp;
				int hp = EnemyData.playerHp;
				sprites.getImage(60);
				Canvas.drawRegion(sprites.image, 111, 125, 0, 0, 29, 7);
				Canvas.drawRegion(sprites.image, 111, 143, 0, 7, 29, 7);
				sprites.getImage(25);
				Canvas.drawRegion(sprites.image, 136, 125, 0, 0, 62, 8);
				Canvas.drawRegion(sprites.image, 136, 143, 0, 8, 62, 8);
				gfx.setColor(0);
				// The HP bar is 52 px and the MP bar 45 px; black covers the missing part. With
				// playerMaxHp 100 and hp 50, the cover starts at x 165 and is 26 px wide.
				gfx.fillRect(139 + hp * 52 / EnemyData.playerMaxHp, 127,
						(EnemyData.playerMaxHp - hp) * 52 / EnemyData.playerMaxHp, 4);
				gfx.setColor(0);
				gfx.fillRect(139 + mp * 45 / EnemyData.playerMaxMp, 145,
						(EnemyData.playerMaxMp - mp) * 45 / EnemyData.playerMaxMp, 4);
				drawFraction(162, 118, hp, EnemyData.playerMaxHp);
				drawFraction(162, 136, mp, EnemyData.playerMaxMp);
				break;
			}
			case 1:
				// Tab 1 lists every item (list 5). drawItemList handles the cursor; this tab has
				// no actions.
				drawItemList(gfx, tabIndex, 0);
				break;
			case 2:
				// Tab 2 lists every group (list 2). Confirm on a bought group opens the quick-slot
				// picker to assign it.
				drawItemList(gfx, tabIndex, 0);
				if (!slotPickerOpen) {
					switch (Canvas.keyCode) {
					case -7:
						busy2 = false;
						dialogMode = 1;
						break;
					case -6:
					case -5:
					case 53:
						// Row 0 always shows the texts[45] prompt instead of the picker; other
						// rows need their bought flag.
						if (menuCursor == 0) {
							openPrompt(Strings.texts[45], 15, false);
							busy2 = false;
						} else if (boughtFlagsB[menuCursor]) {
							quickSlot = 0;
							slotPickerOpen = true;
							animating = true;
						} else {
							openPrompt(Strings.texts[30], 15, false);
							busy2 = false;
						}
						// dialogMode ends at 0 here. updateSlotPicker then runs with the same key
						// in this frame, sees 0 rather than 20, and arms itself, so the next
						// confirm stores the group in a slot.
						dialogMode = 1;
						dialogMode = 0;
						break;
					default:
						break;
					}
				}
				updateSlotPicker(gfx);
				break;
			case 3:
				// Tab 3 is the inventory grid, with the same picker for potions, groups and usable
				// cards.
				drawInventory(gfx);
				updateSlotPicker(gfx);
				break;
			case 4:
				// Tab 4 shows the hint page that updateTab prepared.
				pageText.drawPlain(40, 100, this, 20);
				break;
			case 5:
				// Tab 5 is the system menu; a left footer icon is added below it.
				drawSystemTab();
				drawFooterIcons(30, 100, 180, 160, 0, -1);
				break;
			default:
				break;
			}
			break;
		case 8:
			// Volume screen: a slider with volumeSteps positions; changes take effect at once.
			Canvas.clear(0);
			if (ActivationScreen.previousState == 2) {
				drawMenuBackground();
			}
			drawTabs(Canvas.graphics, 120, 50, 0);
			drawPanelFrame(6, 130, 228, 60);
			drawFooterIcons(6, 130, 228, 60, 0, 0);
			gfx.drawImage(sprites.getImage(55), 51, 160, 3);
			gfx.drawImage(sprites.getImage(59), 158, 160, 3);
			gfx.drawImage(sprites.getImage(56), 208, 160, 6);
			gfx.drawImage(sprites.getImage(58), 108, 160, 10);
			// The knob position is volumeIndex * 90 / volumeSteps, with volumeSteps = 4. Index 3 puts it
			// at 125 + 67 = 192.
			gfx.drawImage(sprites.getImage(57), 125 + volumeIndex * 90
					/ volumeSteps, 160, 3);
			switch (Canvas.keyCode) {
			case -7:
			case -6:
				// Either soft key keeps the chosen volume, sets the sound switch from it, restarts
				// the menu music when the screen came from the main menu, and goes back.
				Canvas.volume = volumeLevels[volumeIndex];
				if (volumeIndex != 0) {
					EnemyAi.autoMove = true;
				} else {
					EnemyAi.autoMove = false;
				}
				if (ActivationScreen.previousState == 2) {
					playSceneMusic();
				}
				ActivationScreen.setState(ActivationScreen.previousState);
				break;
			case -4:
			case 54: {
				int oldVolume = Canvas.volume;
				// Changing the step applies the new level at once. setVolume starts the music when
				// coming from 0 and stops it when going to 0.
				volumeIndex = Canvas.nextIndex(volumeIndex, volumeSteps, true);
				Canvas.volume = volumeLevels[volumeIndex];
				setVolume(oldVolume, Canvas.volume);
				break;
			}
			case -3:
			case 52: {
				int oldVolume = Canvas.volume;
				volumeIndex = Canvas.prevIndex(volumeIndex, volumeSteps, true);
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
			// While a prompt is open, fire or 5 with yes selected wipes the selected slot. Only
			// the delete question from the slot action menu leaves yes selected here, since other
			// prompts use openPrompt.
			if (inputBlocked) {
				switch (Canvas.keyCode) {
				case -6:
				case -5:
				case 53:
					if (yesSelected) {
						// clears the selected save slot
						int slot = mode3;
						// The wipe writes zero or -1 to the same records the save uses, so record
						// 321 goes back to 0 and loading then refuses the slot.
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
						for (int n = 0; slotMode == 0 && n < 5; n++) {
							clearSlot(n);
						}
						for (int n = 0; n < boughtFlagsB.length; n++) {
							Canvas.writeRecord(0, 3969, n * 3 + slot);
						}
						for (int n = 0; n < groupLevels.length; n++) {
							Canvas.writeRecord(0, 4401, n * 3 + slot);
						}
						for (int n = 0; n < enabled.length; n++) {
							Canvas.writeRecord(0, 4833, n * 3 + slot);
						}
						for (int n = 0; n < itemLevels.length; n++) {
							Canvas.writeRecord(0, 5553, n * 3 + slot);
						}
						for (int n = 0; n < boughtFlagsA.length; n++) {
							Canvas.writeRecord(0, 5265, n * 3 + slot);
						}
						for (int n = 0; n < potionCounts.length; n++) {
							Canvas.writeRecord(0, 5844, n * 3 + slot);
						}
						for (int n = 0; n < cardCounts.length; n++) {
							Canvas.writeRecord(0, 6996, n * 3 + slot);
						}
						for (int n = 0; n < questItemCounts.length; n++) {
							Canvas.writeRecord(0, 8724, n * 3 + slot);
						}
						for (int n = 0; n < quickSlotRows.length; n++) {
							Canvas.writeRecord(-1, 11028, n * 3 + slot);
						}
						for (int n = 0; n < quickSlotKinds.length; n++) {
							Canvas.writeRecord(-1, 10068, n * 3 + slot);
						}
						for (int n = 0; n < EnemyAi.savedPlayer.length; n++) {
							Canvas.writeRecord(-1, 11988, n * 3 + slot);
						}
						for (int n = 0; n < EnemyAi.savedPartner.length; n++) {
							Canvas.writeRecord(-1, 12756, n * 3 + slot);
						}
						for (int n = 0; n < cleared.length; n++) {
							Canvas.writeRecord(-1, 13524, n * 3 + slot);
						}
						// The date and time header records are zeroed too, so the slot card shows
						// zeros.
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
			if (ActivationScreen.previousState == 2) {
				drawMenuBackground();
			}
			drawTabs(gfx, 120, 50, 4);
			drawPanelFrame(30, 100, 180, 160);
			// All three slots are drawn dimmed, the panel is darkened, and the selected slot is
			// drawn lit on top.
			for (int n = 0; n < 3; n++) {
				// The gauge is record 273 as a percentage of 30: a saved progress of 15 shows as
				// 50.
				drawSaveSlot(120, 110 + n * 48, n + 1,
						Canvas.readSaveInt(84, n),
						Canvas.readSaveInt(273, n) * 100 / 30,
						Canvas.readSaveInt(2097, n),
						Canvas.readSaveInt(369, n), false,
						Canvas.readSaveInt(3682, n),
						Canvas.readSaveInt(3778, n),
						Canvas.readSaveInt(3874, n));
			}
			ImageUtil.fillRect(30, 100, 180, 160, 0, 50);
			drawFooterIcons(30, 100, 180, 160, 0, 0);
			drawSaveSlot(120, 110 + mode3 * 48, mode3 + 1,
					Canvas.readSaveInt(84, mode3),
					Canvas.readSaveInt(273, mode3) * 100 / 30,
					Canvas.readSaveInt(2097, mode3),
					Canvas.readSaveInt(369, mode3), true,
					Canvas.readSaveInt(3682, mode3),
					Canvas.readSaveInt(3778, mode3),
					Canvas.readSaveInt(3874, mode3));
			// Slot keys work only while the action menu is closed.
			if (!busy2) {
				switch (Canvas.keyCode) {
				case -7:
					ActivationScreen.setState(ActivationScreen.previousState);
					break;
				case -6:
				case -5:
				case 53:
					// slotMode 0 opens the per-slot action menu only when record 321 for the
					// slot is positive. slotMode 1 saves, and slotMode 2 loads.
					if (slotMode == 0) {
						// In browse mode only a used slot opens the action menu; an empty slot
						// shows texts[27].
						if (Canvas.readSaveInt(321, mode3) > 0) {
							busy2 = true;
							dialogMode = -1;
							break screen;
						}
						openPrompt(Strings.texts[27], 15, false);
						break screen;
					}
					if (slotMode == 1) {
						// Saving is only allowed while GameConfig.stage is 3 or 11. Any other level
						// shows a refusal prompt.
						if (GameConfig.stage != 3 && GameConfig.stage != 11) {
							openPrompt(Strings.texts[51], 10, false);
						} else {
							// writes the current game into the selected slot
							int slot = mode3;
							// The save writes the same records, in the same layout, that loadSlot
							// reads back.
							Canvas.writeRecord(volumeIndex, 1761, slot);
							Canvas.writeRecord(EnemyAi.recordState, 1810, slot);
							Canvas.writeRecord(gold, 420, slot);
							Canvas.writeRecord(EnemyAi.attackTier, 369, slot);
							// Record 321 marks the slot in use: the slot menu and loading need it positive.
							Canvas.writeRecord(1, 321, slot);
							Canvas.writeRecord(GameConfig.stage, 1905, slot);
							Canvas.writeRecord(Strings.questId, 1953, slot);
							Canvas.writeRecord(Strings.questStep, 2001, slot);
							Canvas.writeRecord(Strings.taskFlag, 2049, slot);
							Canvas.writeRecord(EnemyData.playerLevel, 2097, slot);
							// HP is written to record 2148, which loadSlot reads.
							Canvas.writeRecord(EnemyData.playerHp, 2148, slot);
							Canvas.writeRecord(EnemyData.playerMp, 2340, slot);
							Canvas.writeRecord(EnemyData.bonusLevel, 2532, slot);
							Canvas.writeRecord(EnemyData.playerAttack, 2724, slot);
							Canvas.writeRecord(EnemyData.playerDefense, 2916, slot);
							Canvas.writeRecord(EnemyData.attackRange, 3108, slot);
							Canvas.writeRecord(EnemyData.defense, 3300, slot);
							Canvas.writeRecord(EnemyData.dropRate, 3492, slot);
							int progress;
							// Progress is packed from questId: ids below 9 are halved, and later
							// ids are offset by 5. For example, questId 7 gives 3 and questId 12
							// gives 7.
							if (Strings.questId < 9) {
								progress = Strings.questId >> 1;
							} else {
								progress = Strings.questId - 5;
							}
							Canvas.writeRecord(progress, 273, slot);
							// A missing partner or player is stored as -1 for both its x and its y.
							Canvas.writeRecord(owner.gameScene.partner == null ? -1
									: owner.gameScene.partner.getX(), 996, slot);
							Canvas.writeRecord(owner.gameScene.partner == null ? -1
									: owner.gameScene.partner.getY(), 1572, slot);
							Canvas.writeRecord(owner.gameScene.player == null ? -1
									: owner.gameScene.player.getX(), 804, slot);
							Canvas.writeRecord(owner.gameScene.player == null ? -1
									: owner.gameScene.player.getY(), 1380, slot);
							Canvas.writeRecord(TileMap.cameraX, 612, slot);
							Canvas.writeRecord(TileMap.cameraY, 1188, slot);
							for (int n = 0; n < boughtFlagsB.length; n++) {
								Canvas.writeRecord(boughtFlagsB[n] ? 1 : 0, 3969, n * 3 + slot);
							}
							for (int n = 0; n < groupLevels.length; n++) {
								Canvas.writeRecord(groupLevels[n], 4401, n * 3 + slot);
							}
							for (int n = 0; n < enabled.length; n++) {
								Canvas.writeRecord(enabled[n] ? 1 : 0, 4833, n * 3 + slot);
							}
							for (int n = 0; n < itemLevels.length; n++) {
								Canvas.writeRecord(itemLevels[n], 5553, n * 3 + slot);
							}
							for (int n = 0; n < boughtFlagsA.length; n++) {
								Canvas.writeRecord(boughtFlagsA[n] ? 1 : 0, 5265, n * 3 + slot);
							}
							for (int n = 0; n < potionCounts.length; n++) {
								Canvas.writeRecord(potionCounts[n], 5844, n * 3 + slot);
							}
							for (int n = 0; n < cardCounts.length; n++) {
								Canvas.writeRecord(cardCounts[n], 6996, n * 3 + slot);
							}
							for (int n = 0; n < questItemCounts.length; n++) {
								Canvas.writeRecord(questItemCounts[n], 8724, n * 3 + slot);
							}
							for (int n = 0; n < quickSlotRows.length; n++) {
								Canvas.writeRecord(quickSlotRows[n], 11028, n * 3 + slot);
							}
							for (int n = 0; n < quickSlotKinds.length; n++) {
								Canvas.writeRecord(quickSlotKinds[n], 10068, n * 3 + slot);
							}
							for (int n = 0; n < EnemyAi.savedPlayer.length; n++) {
								Canvas.writeRecord(EnemyAi.savedPlayer[n], 11988, n * 3 + slot);
							}
							for (int n = 0; n < EnemyAi.savedPartner.length; n++) {
								Canvas.writeRecord(EnemyAi.savedPartner[n], 12756, n * 3 + slot);
							}
							for (int n = 0; n < cleared.length; n++) {
								Canvas.writeRecord(cleared[n] ? 1 : -1, 13524, n * 3 + slot);
							}
							Canvas.writeRecord(0, 33, mode3);
							if (calendar == null) {
								calendar = Calendar.getInstance();
							}
							// Calendar.MONTH counts from 0, hence the + 1.
							calendar.setTime(new Date());
							int year = calendar.get(Calendar.YEAR);
							int month = calendar.get(Calendar.MONTH) + 1;
							int day = calendar.get(Calendar.DAY_OF_MONTH);
							// Time of day in seconds since midnight: 13:05:20 gives 13 * 3600 + 5
							// * 60 + 20 = 47120. drawSaveSlot splits it back into hours, minutes
							// and seconds.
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
							openPrompt(Strings.texts[52], 10, false);
						}
					} else if (slotMode == 2) {
						// Loading needs record 321 set for the slot. After loading, the game state
						// resumes at the saved stage through the scene's pending state 5, and the
						// script stops.
						if (Canvas.readSaveInt(321, mode3) > 0) {
							busy2 = false;
							loadSlot(mode3);
							slotLoaded = true;
							ActivationScreen.setState(6);
							owner.gameScene.loadStep = -1;
							owner.gameScene.setPendingState(5);
							owner.stopScript();
						} else {
							openPrompt(Strings.texts[27], 20, false);
							busy2 = false;
						}
					}
					// dialogMode 1 before leaving the switch; the action menu is not drawn in this
					// frame.
					dialogMode = 1;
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
				// Action menu beside the selected slot. packedLabels 67 is 0x43, so row 0 shows
				// label 3 and row 1 shows label 4; mask 3 leaves both rows bright.
				drawBorder(120, 110 + mode3 * 48, 50, 40);
				sprites.getImage(19);
				drawActionMenu(120, 110 + mode3 * 48, actionType, 3, 67, 2);
				switch (Canvas.keyCode) {
				case -6:
				case -5:
				case 53:
					// Row 0 loads the slot. Row 1 asks for confirmation with a yes/no prompt (id
					// 100), which the prompt branch at the top of this state answers.
					if (actionType == 0) {
						loadSlot(mode3);
						slotLoaded = true;
						ActivationScreen.setState(6);
						owner.gameScene.loadStep = -1;
						owner.gameScene.setPendingState(5);
						owner.stopScript();
						busy2 = false;
					} else if (actionType == 1) {
						openChoice(Strings.texts[59], true, 100);
						busy2 = false;
					}
					dialogMode = 0;
					break;
				default:
					break;
				}
			}
			break;
		case 11:
			Canvas.clear(0);
			// Potion shop; drawShop handles both drawing and keys.
			drawShop(gfx);
			break;
		case 12:
			Canvas.clear(0);
			drawPanelFrame(30, 100, 180, 160);
			drawFooterIcons(30, 100, 180, 160, -1, 0);
			// Frame style 1 shows footer icon 2 while the selected entry is not yet bought.
			drawItemList(gfx, mode2, 1);
			// List keys work only with no action menu and no prompt open.
			if (!busy2 && !inputBlocked) {
				switch (Canvas.keyCode) {
				case -7:
					ActivationScreen.setState(ActivationScreen.previousState);
					break;
				case -6:
				case -5:
				case 53:
					// Buying is offered only when the list is not empty and the entry under the
					// cursor is not yet owned in the current mode (1 uses boughtFlagsA, 2 uses
					// boughtFlagsB). entryRows maps the visible cursor row to the item index.
					if (entryRows.length > 0
							&& (mode2 == 1 && !boughtFlagsA[entryRows[menuCursor]] || mode2 == 2
									&& !boughtFlagsB[entryRows[menuCursor]])) {
						// dialogMode -1 matters because the busy2 block below runs in this same
						// frame with the same key. It only sets dialogMode to 0 then, so the
						// opening press does not also buy.
						dialogMode = -1;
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
				// packedLabels 128 is 0x80: row 0 shows label 0 and row 1 shows label 8.
				drawActionMenu(dialogX, dialogY, actionType, 3, 128, 2);
				switch (Canvas.keyCode) {
				case -6:
				case -5:
				case 53:
					// The menu acts only on the second confirm. The first press after opening
					// leaves dialogMode at -1 and then sets it to 0.
					if (dialogMode == 0) {
						// Row 0 only closes the menu; row 1 buys.
						if (actionType == 0) {
							busy2 = false;
							break;
						}
						if (actionType == 1) {
							if (mode2 == 2) {
								// The price is indexed by the cursor row, not the table row: row 3
								// costs 9 cards. Groups are paid with card row 0, items with card
								// row 2.
								int[] prices = { 3, 5, 6, 9, 12, 15 };
								// While questId is 7, only row 0 can be bought. Buying it sets
								// questStep to 1, and other rows get a hint prompt.
								if (Strings.questId == 7) {
									// While questId is 7, only row 0 can be bought. An unbought
									// row 0 gives texts[55] on other rows, a bought one gives
									// texts[56], and an owned row gives texts[0].
									if (!boughtFlagsB[entryRows[menuCursor]]) {
										if (menuCursor == 0) {
											if (cardCounts[0] >= prices[menuCursor]) {
												openPrompt(new StringBuffer().append(Strings.texts[3])
														.append(prices[menuCursor]).append(Strings.texts[5])
														.toString(), 20, false);
												cardCounts[0] -= prices[menuCursor];
												busy2 = false;
												Strings.questStep = 1;
												boughtFlagsB[entryRows[menuCursor]] = true;
												groupLevels[entryRows[menuCursor]] = 1;
												break;
											}
											openPrompt(new StringBuffer().append(Strings.texts[1])
													.append(prices[menuCursor]).append(Strings.texts[5])
													.toString(), 20, false);
											busy2 = false;
											break;
										}
										if (!boughtFlagsB[entryRows[0]]) {
											openPrompt(Strings.texts[55], 20, false);
										} else {
											openPrompt(Strings.texts[56], 20, false);
										}
										busy2 = false;
										break;
									}
									openPrompt(Strings.texts[0], 20, false);
									busy2 = false;
									break;
								}
								// A normal purchase marks the group bought at level 1, so it
								// appears in list 4 for upgrading.
								if (!boughtFlagsB[entryRows[menuCursor]]) {
									if (cardCounts[0] >= prices[menuCursor]) {
										if (Strings.questId == 7) {
											Strings.questStep = 1;
										}
										openPrompt(new StringBuffer().append(Strings.texts[3])
												.append(prices[menuCursor]).append(Strings.texts[5])
												.toString(), 20, false);
										cardCounts[0] -= prices[menuCursor];
										busy2 = false;
										boughtFlagsB[entryRows[menuCursor]] = true;
										groupLevels[entryRows[menuCursor]] = 1;
										break;
									}
									openPrompt(new StringBuffer().append(Strings.texts[1])
											.append(prices[menuCursor]).append(Strings.texts[5])
											.toString(), 20, false);
									busy2 = false;
									break;
								}
								openPrompt(Strings.texts[0], 20, false);
								busy2 = false;
								break;
							}
							// Buying an item mirrors buying a group, paid from card row 2, with
							// prompt text 4 instead of 5.
							if (mode2 == 1) {
								int[] prices = { 3, 5, 6, 9, 12, 15 };
								if (!boughtFlagsA[entryRows[menuCursor]]) {
									// While questId is 8, the same rule limits mode 1 purchases to
									// row 0.
									if (Strings.questId == 8) {
										if (menuCursor == 0) {
											if (cardCounts[2] >= prices[menuCursor]) {
												Strings.questStep = 1;
												openPrompt(new StringBuffer().append(Strings.texts[3])
														.append(prices[menuCursor]).append(Strings.texts[4])
														.toString(), 20, false);
												cardCounts[2] -= prices[menuCursor];
												busy2 = false;
												boughtFlagsA[entryRows[menuCursor]] = true;
												itemLevels[entryRows[menuCursor]] = 1;
												break;
											}
											openPrompt(new StringBuffer().append(Strings.texts[2])
													.append(prices[menuCursor]).append(Strings.texts[4])
													.toString(), 20, false);
											busy2 = false;
											break;
										}
										// While questId is 8, other rows get texts[57] until item
										// row 0 is bought, and texts[58] after.
										if (!boughtFlagsA[0]) {
											openPrompt(Strings.texts[57], 20, false);
										} else {
											openPrompt(Strings.texts[58], 20, false);
										}
										busy2 = false;
										break;
									}
									if (cardCounts[2] >= prices[menuCursor]) {
										openPrompt(new StringBuffer().append(Strings.texts[3])
												.append(prices[menuCursor]).append(Strings.texts[4])
												.toString(), 20, false);
										cardCounts[2] -= prices[menuCursor];
										busy2 = false;
										boughtFlagsA[entryRows[menuCursor]] = true;
										itemLevels[entryRows[menuCursor]] = 1;
										break;
									}
									openPrompt(new StringBuffer().append(Strings.texts[2])
											.append(prices[menuCursor]).append(Strings.texts[4])
											.toString(), 20, false);
									busy2 = false;
									break;
								}
								openPrompt(Strings.texts[0], 20, false);
								busy2 = false;
							}
						}
						break;
					}
					dialogMode = 0;
					break;
				default:
					break;
				}
			}
			break;
		case 13:
			Canvas.clear(0);
			// Upgrade screen: the same layout as the buy screen with frame style 2, which shows
			// footer icon 3 while the level is below its cap.
			drawPanelFrame(30, 100, 180, 160);
			drawFooterIcons(30, 100, 180, 160, -1, 0);
			drawItemList(gfx, mode2, 2);
			if (!busy2 && !inputBlocked) {
				switch (Canvas.keyCode) {
				case -7:
					ActivationScreen.setState(ActivationScreen.previousState);
					break;
				case -6:
				case -5:
				case 53:
					// Any non-empty list opens the action menu; the level cap is checked only on
					// the second confirm.
					if (entryRows.length > 0) {
						dialogMode = -1;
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
				// packedLabels 144 is 0x90: row 0 shows label 0 and row 1 shows label 9.
				drawActionMenu(dialogX, dialogY, actionType, 3, 144, 2);
				switch (Canvas.keyCode) {
				case -6:
				case -5:
				case 53:
					if (dialogMode == 0) {
						if (actionType == 0) {
							busy2 = false;
							break;
						}
						if (actionType == 1) {
							if (mode2 == 2) {
								// While questId is 12, only row 0 can be upgraded and other rows
								// get texts[11].
								if (Strings.questId == 12) {
									if (menuCursor == 0) {
										// While questId is 12, an upgrade costs one card. Outside
										// that task, an upgrade costs the current level, as long
										// as that level is below the cap in groupMaxLevels.
										if (cardCounts[1] >= groupLevels[entryRows[menuCursor]]) {
											if (groupLevels[entryRows[menuCursor]] < groupMaxLevels[entryRows[menuCursor]]) {
												cardCounts[1]--;
												openPrompt(new StringBuffer().append(Strings.texts[7])
														.append(1).append(Strings.texts[8]).toString(),
														20, false);
												busy2 = false;
												Strings.questStep = 1;
												boughtFlagsB[0] = true;
												groupLevels[0]++;
												break;
											}
											openPrompt(Strings.texts[6], 20, false);
											busy2 = false;
											break;
										}
										openPrompt(new StringBuffer().append(Strings.texts[10])
												.append(groupLevels[entryRows[menuCursor]])
												.append(Strings.texts[8]).toString(), 20, false);
										busy2 = false;
										break;
									}
									openPrompt(Strings.texts[11], 20, false);
									busy2 = false;
									break;
								}
								if (menuCursor >= 0
										&& groupLevels[entryRows[menuCursor]] < groupMaxLevels[entryRows[menuCursor]]) {
									if (cardCounts[1] >= groupLevels[entryRows[menuCursor]]) {
										// Normal group upgrades cost the current level in card row
										// 1: level 3 costs 3 cards and moves to level 4, provided
										// the cap in groupMaxLevels is above 3.
										cardCounts[1] -= groupLevels[entryRows[menuCursor]];
										openPrompt(new StringBuffer().append(Strings.texts[7])
												.append(groupLevels[entryRows[menuCursor]])
												.append(Strings.texts[8]).toString(), 20, false);
										busy2 = false;
										groupLevels[entryRows[menuCursor]]++;
										break;
									}
									openPrompt(new StringBuffer().append(Strings.texts[10])
											.append(groupLevels[entryRows[menuCursor]])
											.append(Strings.texts[8]).toString(), 20, false);
									busy2 = false;
									break;
								}
								openPrompt(Strings.texts[6], 20, false);
								busy2 = false;
								break;
							}
							if (mode2 == 1) {
								// While questId is 13, only row 0 can be upgraded and other rows
								// get texts[12].
								if (Strings.questId == 13) {
									if (menuCursor == 0) {
										if (cardCounts[3] >= itemLevels[entryRows[menuCursor]]) {
											// Mode 1 upgrades use cardCounts[3], with itemMaxLevels
											// as the cap. The cost is the current level.
											if (itemLevels[entryRows[menuCursor]] < itemMaxLevels[entryRows[menuCursor]]) {
												cardCounts[3] -= itemLevels[entryRows[menuCursor]];
												openPrompt(new StringBuffer().append(Strings.texts[7])
														.append(itemLevels[entryRows[menuCursor]])
														.append(Strings.texts[9]).toString(), 20, false);
												busy2 = false;
												Strings.questStep = 1;
												itemLevels[0]++;
												break;
											}
											openPrompt(Strings.texts[6], 20, false);
											busy2 = false;
											break;
										}
										openPrompt(new StringBuffer().append(Strings.texts[13])
												.append(itemLevels[entryRows[menuCursor]])
												.append(Strings.texts[9]).toString(), 20, false);
										busy2 = false;
										break;
									}
									openPrompt(Strings.texts[12], 20, false);
									busy2 = false;
									break;
								}
								if (menuCursor >= 0
										&& itemLevels[entryRows[menuCursor]] < itemMaxLevels[entryRows[menuCursor]]) {
									if (cardCounts[3] >= itemLevels[entryRows[menuCursor]]) {
										// Normal item upgrades cost the current level in card row
										// 3 and raise the level by one below the itemMaxLevels
										// cap.
										cardCounts[3] -= itemLevels[entryRows[menuCursor]];
										openPrompt(new StringBuffer().append(Strings.texts[7])
												.append(itemLevels[entryRows[menuCursor]])
												.append(Strings.texts[9]).toString(), 20, false);
										busy2 = false;
										itemLevels[entryRows[menuCursor]]++;
										break;
									}
									openPrompt(new StringBuffer().append(Strings.texts[13])
											.append(itemLevels[entryRows[menuCursor]])
											.append(Strings.texts[9]).toString(), 20, false);
									busy2 = false;
									break;
								}
								openPrompt(Strings.texts[6], 20, false);
								busy2 = false;
							}
						}
						break;
					}
					dialogMode = 0;
					break;
				default:
					break;
				}
			}
			break;
		case 14:
			Canvas.clear(0);
			// mapReady makes the task-to-flag mapping run once per entry to the map. It is skipped
			// when questStep is 3.
			if (mapReady) {
				if (Strings.questStep != 3) {
					if (Strings.questId == 9)
						setFlagBit(1);
					else if (Strings.questId == 10)
						setFlagBit(2);
					else if (Strings.questId == 11)
						setFlagBit(3);
					else if (Strings.questId == 15 || Strings.questId == 16)
						setFlagBit(4);
					else if (Strings.questId == 17 || Strings.questId == 18)
						setFlagBit(5);
					else if (Strings.questId == 19 || Strings.questId == 20)
						setFlagBit(6);
					else if (Strings.questId == 21 || Strings.questId == 22)
						setFlagBit(7);
					else if (Strings.questId == 23)
						setFlagBit(8);
					else if (Strings.questId == 24)
						setFlagBit(9);
					else if (Strings.questId == 25)
						setFlagBit(10);
					else if (Strings.questId == 26)
						setFlagBit(11);
					else if (Strings.questId == 27)
						setFlagBit(12);
					else if (Strings.questId == 28)
						setFlagBit(13);
					else if (Strings.questId == 29)
						setFlagBit(14);
					else if (Strings.questId == 30)
						setFlagBit(15);
					else if (Strings.questId == 31)
						setFlagBit(16);
					else if (Strings.questId == 32)
						setFlagBit(17);
					else if (Strings.questId == 33)
						setFlagBit(18);
					else if (Strings.questId == 34)
						setFlagBit(19);
				}
				mapReady = false;
			}
			// Map background, then the animated nodes, the map points, the cursor, the links, the
			// decorations and the area title.
			buttonImages.getImage(14);
			gfx.drawImage(buttonImages.image, 120, 0, 17);
			// Each call pairs a node (12, 13, 14, 15, 20, 22, 23) with two consecutive map images
			// starting at base 0, 2, ... 12.
			drawNodeAnimation(12, 0, offsetX);
			drawNodeAnimation(13, 2, offsetX);
			drawNodeAnimation(14, 4, offsetX);
			drawNodeAnimation(15, 6, offsetX);
			drawNodeAnimation(20, 8, offsetX);
			drawNodeAnimation(22, 10, offsetX);
			drawNodeAnimation(23, 12, offsetX);
			// offsetX cycles through 0 to 8 and is shared by all the node animations drawn above.
			offsetX++;
			offsetX %= 9;
			drawMapPoints();
			mapInput: {
				// A prompt on the map takes fire or 5: yes returns to the main menu, and either
				// answer closes the prompt. Other keys fall through to the map.
				if (inputBlocked) {
					switch (Canvas.keyCode) {
					case -5:
					case 53:
						if (yesSelected) {
							closePrompt();
							returnToMainMenu();
							break mapInput;
						}
						closePrompt();
						break mapInput;
					default:
						break;
					}
				}
				// The cursor arrow is raised by |lastKey2| px, giving a five-frame bounce.
				sprites.getImage(10);
				Canvas.graphics.drawImage(sprites.image,
						mapCoords[cursorIndex << 1],
						mapCoords[(cursorIndex << 1) + 1]
								- Math.abs(lastKey2), 20);
				lastKey2++;
				if (lastKey2 > 2) {
					lastKey2 = -2;
				}
				int previousCursor = cursorIndex;
				switch (Canvas.keyCode) {
				case -7:
					// The right soft key asks whether to leave the map (promptId 111).
					openChoice(Strings.texts[32], true, 111);
					break;
				case -5:
				case 53:
					owner.gameScene.loadStep = -1;
					// The chosen node's stage becomes the stage to load.
					GameConfig.stage = levelIds[cursorIndex];
					new StringBuffer()
							.append("U: 1646\u884c iSelMapAddr:")
							.append(cursorIndex)
							.append(" level:")
							.append(levelIds[cursorIndex])
							.toString();
					// Choosing level 11 while questId is 111 fires event 33 instead of loading the
					// level. The key is cleared so it is not handled twice.
					if (Strings.questId == 111 && GameConfig.stage == 11) {
						owner.startScript(33, true);
						Canvas.keyCode = 0xFFFFFFF;
						break;
					}
					// Otherwise the stage loads through the scene's pending state 5, the screen
					// goes to state 6, and any script stops.
					owner.gameScene.setPendingState(5);
					ActivationScreen.setState(6);
					owner.stopScript();
					break;
				case -4:
				case 54:
					// Right moves follow fixed links keyed on node + 4: node 5 (9) moves to node
					// 4, node 8 (12) to node 9, and node 12 (16) to node 3.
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
					// Left moves keyed the same way: node 3 (7) jumps to node 12, and node 9 (13)
					// moves back to node 8.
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
					// Down moves: node 8 (12) jumps to node 3, and node 16 (20) to node 14.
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
					// Up moves: node 3 (7) jumps to node 8, and node 14 (18) to node 16.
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
				if (previousCursor != cursorIndex && !cleared[cursorIndex]) {
					cursorIndex = previousCursor;
					blinkTimer = 0;
				}
			}
			drawMapLinks();
			drawBouncers();
			// Darkened top strip with the area name; names are rows of 13 px in sprite 21, so node
			// n uses row n + 3.
			ImageUtil.fillRect(0, 0, 240, 19, 0, 40);
			sprites.getImage(21);
			ImageUtil.drawRegion(sprites.image, 120, 3, 0,
					13 * (cursorIndex + 3), 90, 13, 17);
			break;
		case 15:
			Canvas.clear(0);
			// Intro screen: a picture with typed text.
			updateIntro();
			break;
		case 16:
			Canvas.clear(0);
			drawDialogue(false);
			break;
		case 17:
			Canvas.clear(0);
			// Dialogue over story background 0; a fade runs when the entries run out.
			bgImages.getImage(0);
			Canvas.graphics.drawImage(bgImages.image, 120,
					(160 - bgImages.image.getHeight()) / 2, 17);
			drawDialogue(true);
			break;
		case 18:
			Canvas.clear(0);
			// Story scene steps set by setMode: 0 still image, 1 pan, 2 pan out, 3 fade-in with
			// overlay, 4 and 5 overlay.
			switch (mode) {
			case 0:
				bgImages.getImage(10);
				gfx.drawImage(bgImages.image, 120,
						(160 - bgImages.image.getHeight()) / 2, 17);
				break;
			case 1:
				bgImages.getImage(10);
				// Images 10 and 11 sit 240 px apart and slide left 20 px per frame; going from 120
				// to -120 takes 12 frames, then the script resumes once.
				gfx.drawImage(bgImages.image, slideX,
						(160 - bgImages.image.getHeight()) / 2, 17);
				bgImages.getImage(11);
				gfx.drawImage(bgImages.image, slideX + 240,
						(160 - bgImages.image.getHeight()) / 2, 17);
				if (!storyPaused) {
					slideX -= 20;
					if (slideX < -120) {
						slideX = -120;
						storyPaused = true;
						owner.resumeScript();
					}
				}
				break;
			case 2:
				// Image 11 keeps moving left 10 px per frame until slideX + 240 is at most -120.
				// From -120 that takes 24 frames, after which the script is resumed on every
				// frame.
				if (slideX + 240 > -120) {
					bgImages.getImage(11);
					gfx.drawImage(bgImages.image, slideX + 240,
							(160 - bgImages.image.getHeight()) / 2, 17);
					slideX -= 10;
					break;
				}
				owner.resumeScript();
				break;
			case 3:
				drawOverlay();
				// The fade-in ends at 0 and resumes the script once.
				if (fadeStep > 0) {
					ImageUtil.fillRect(0, 0, 240, 320, 0, fadeStep);
					fadeStep -= 20;
					if (fadeStep <= 0) {
						fadeStep = 0;
						owner.resumeScript();
					}
				}
				// At phase 12 the mode-3 overlay images come on.
				if (animPhase == 12 && !animFinished) {
					animFinished = true;
				}
				break;
			case 4:
			case 5:
				drawOverlay();
				break;
			default:
				break;
			}
			break;
		case 20:
			// Entering state 20 always sets questId to 6.
			Strings.questId = 6;
			Canvas.clear(0);
			bgImages.getImage(9);
			gfx.drawImage(bgImages.image, 0, 0, 20);
			break;
		case 21: {
			Canvas.clear(0);
			// Key shop over the running scene: one key icon, quantity arrows and the gold balance.
			owner.gameScene.paint(gfx);
			drawBorder(70, 110, 100, 127);
			djImages.getImage(24);
			gfx.drawImage(djImages.image, 109, 115, 20);
			sprites.getImage(74);
			// highlightTick runs from 0 to 5. Halving it gives three 22 px frames, each held for
			// two paints.
			Canvas.drawRegion(sprites.image, 109, 115, highlightTick / 2 * 22, 0, 22, 22);
			highlightTick++;
			highlightTick %= 6;
			gfx.setColor(15320869);
			gfx.drawString("\u91d1\u94a5\u5319", 120, 155, 33);
			gfx.drawLine(70, 160, 170, 160);
			gfx.drawString(Strings.texts[37], 120, 165, 17);
			drawQuantityArrows(120, 200, 50);
			drawPaddedNumber(113, 197, quantity, false, 2);
			sprites.getImage(63);
			gfx.drawImage(sprites.image, 134, 222, 24);
			// Gold is right-aligned at 126, and the coin icon is placed 7 px further left per
			// digit of gold.
			drawPaddedNumber(126, 222, gold, true, 1);
			sprites.getImage(65);
			gfx.drawImage(sprites.image,
					126 - new StringBuffer().append(gold).append("").toString().length() * 7, 218, 24);
			if (inputBlocked && promptKind == 1 && promptId == 10) {
				switch (Canvas.keyCode) {
				case -6:
				case -5:
				case 53:
					if (yesSelected) {
						closePrompt();
						quantityOpen = false;
						// Each key costs 300 gold.
						int price = quantity * 300;
						new StringBuffer().append("\u5f53\u524d\u4f59\u989d\uff1a").append(gold)
								.append(" \u4ef7\u683c\uff1a").append(300).append("\u8d2d\u4e70\u4e86:")
								.append(quantity).append(" \u9700\u8981\u91d1\u5e01\uff1a").append(price)
								.toString();
						if (quantity == 0) {
							openPrompt(Strings.texts[49], 20, false);
							break;
						}
						// Gold must be above the price, so exactly 300 gold for one key is
						// refused. Bought keys go to card row 8.
						if (gold > price) {
							cardCounts[8] += quantity;
							gold -= price;
							openPrompt(new StringBuffer().append(Strings.texts[50]).append(gold)
									.toString(), 20, false);
							// Buying a key during quest 14, step 2, moves the quest to step 1.
							if (Strings.questId == 14 && Strings.questStep == 2) {
								Strings.questStep = 1;
							}
							break;
						}
						openPrompt(Strings.texts[48], 20, false);
						break;
					}
					closePrompt();
					break;
				default:
					break;
				}
				break;
			}
			// After five ticks of holding, the repeat key drives the quantity so it keeps
			// changing.
			switch (Canvas.keyHoldTicks < 5 ? Canvas.keyCode : Canvas.repeatKey) {
			case -4:
			case 54:
				if (!inputBlocked) {
					if (quantity < 99) {
						quantity++;
					}
					break;
				}
				// Arrow keys while a prompt is open leave the switch at once.
				break screen;
			case -3:
			case 52:
				if (!inputBlocked) {
					if (quantity > 1) {
						quantity--;
					}
					break;
				}
				break screen;
			default:
				break;
			}
			switch (Canvas.keyCode) {
			case -7:
				quantityOpen = false;
				closePrompt();
				ActivationScreen.setState(6);
				break;
			case -6:
			case -5:
			case 53:
				// Confirm asks for purchase confirmation with promptId 10, which the branch above
				// answers on a later frame.
				openChoice(Strings.texts[38], true, 10);
				break;
			default:
				break;
			}
			break;
		}
		case 120:
			owner.paintActivationInfo(gfx);
			break;
		case 121:
			owner.paintActivating(gfx);
			break;
		case 122:
			owner.paintActivationResult(gfx);
			break;
		case 123:
			owner.paintMoreGames(gfx);
			break;
		case 124:
			owner.paintExitConfirm(gfx);
			break;
		default:
			break;
		}
		// One script step per frame, after the screen's own logic, even when the screen left its
		// case early. promptMode chooses the overlay the script needs.
		if (owner.scriptRunning) {
			owner.stepScript();
			switch (owner.promptMode) {
			case 1:
				if (bgImages == null) {
					loadStoryAssets();
				}
				drawDialogue(false);
				break;
			case 2:
				// Fade to black in steps of 20; at 100 the script continues and the fade resets.
				ImageUtil.fillRect(0, 0, 240, 320, 0, fadeAlpha);
				fadeAlpha += 20;
				if (fadeAlpha >= 100) {
					owner.resumeScript();
					fadeAlpha = 20;
				}
				break;
			case 3:
				// A wait step advances once owner.waitedFrames reaches owner.waitFrames. The counter is
				// still increased on that frame.
				if (owner.waitedFrames >= owner.waitFrames) {
					owner.resumeScript();
				}
				owner.waitedFrames++;
				break;
			case 4:
				loadStoryAssets();
				loadUiAssets();
				drawChoiceMenu(gfx);
				// Soft-key icons at both bottom corners of the choice menu.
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
		// Prompt overlay, drawn last so it covers the screen.
		if (inputBlocked) {
			// This closes the prompt on any key, but only after more than 1 frame for promptKind 2,
			// or more than 5 frames for promptKind 0. It never applies to the sticky prompt or in
			// state 22. The key is cleared so no later screen sees it.
			if (promptTimeout != -5 && Canvas.keyCode != 0xFFFFFFF && promptTicks > 1
					&& (promptKind == 0 || promptKind == 2) && ActivationScreen.state != 22
					&& promptId != KEY_NONE
					&& (promptKind != 0 || promptKind == 0 && promptTicks > 5)) {
				closePrompt();
				Canvas.keyCode = 0xFFFFFFF;
				Canvas.repeatKey = 0xFFFFFFF;
				if (owner.scriptRunning && !owner.scriptRunner.active) {
					owner.resumeScript();
				}
				return;
			}
			// When promptTimeout is -5, a prompt with no buttons waits for the left soft key instead.
			if (promptTimeout == -5 && Canvas.keyCode == -6 && promptId == -1
					&& promptKind == 0 && promptTicks > 5) {
				closePrompt();
				Canvas.keyCode = 0xFFFFFFF;
				Canvas.repeatKey = 0xFFFFFFF;
				if (owner.scriptRunning && !owner.scriptRunner.active) {
					owner.resumeScript();
				}
				return;
			}
			// promptTicks is 0 on the frame closePrompt runs, so the box disappears from that
			// frame on.
			if (promptTicks > 0 || promptId == KEY_NONE) {
				// Box layout at 20 px per line. For a two-line yes/no prompt, textHeight is 40,
				// textY is 160 - 20 - 14 = 126 and boxHeight is 68; boxes are never under 30 px.
				int textHeight = promptText.lineCount * 20;
				int textY = 160 - textHeight / 2 - (promptKind >= 1 ? 14 : 0);
				int boxHeight;
				if ((boxHeight = textHeight + (promptKind >= 1 ? 28 : 0)) < 30) {
					boxHeight = 30;
				}
				// Plain prompts in state 6 are moved up 80 px.
				int shiftY = promptKind == 0 && ActivationScreen.state == 6 ? -80 : 0;
				drawBorder(40, 160 - boxHeight / 2 + shiftY, 160, boxHeight);
				promptText.draw(120, textY + shiftY, null, 16777215, 17);
				if (promptKind >= 1 && promptKind <= 2) {
					// Buttons sit 5 px above the box bottom: for a 68 px box, 160 + 34 - 23 = 171.
					int buttonY = 160 + boxHeight / 2 - 5 - 18;
					if (promptKind == 1) {
						ImageUtil.drawRegion(sprites.getImage(67), 80, buttonY,
								yesSelected ? 0 : 52, 0, 52, 18, 17);
						ImageUtil.drawRegion(sprites.getImage(67), 160, buttonY,
								!yesSelected ? 0 : 52, 0, 52, 18, 17);
						ImageUtil.drawRegion(sprites.getImage(69), 80, buttonY + 3,
								yesSelected ? 0 : 13, 0, 13, 13, 17);
						ImageUtil.drawRegion(sprites.getImage(69), 160, buttonY + 3,
								!yesSelected ? 26 : 39, 0, 13, 13, 17);
						// Left and right or 4 and 6 switch the highlighted button; the screen's
						// own handler reads yesSelected on confirm.
						switch (Canvas.keyCode) {
						case -4:
						case -3:
						case 52:
						case 54:
							yesSelected = !yesSelected;
							break;
						default:
							break;
						}
					}
					if (promptKind == 2) {
						ImageUtil.drawRegion(sprites.getImage(67), 120, buttonY, 0, 0, 52, 18, 17);
						ImageUtil.drawRegion(sprites.getImage(69), 120, buttonY + 3, 0, 0, 13, 13, 17);
					}
				}
				// Counts toward promptTimeout.
				promptTicks++;
				// promptTimeout -1 or -5 means the prompt never times out. Otherwise it closes, and an
				// idle script step advances, once promptTicks reaches promptTimeout frames.
				if (promptTimeout == -1 || promptTimeout == -5) {
					return;
				}
				if (promptTicks >= promptTimeout) {
					if (owner.scriptRunning && !owner.scriptRunner.active) {
						owner.resumeScript();
					}
					closePrompt();
				}
			}
		}
	}

	/**
	 * Kind 0 reads field 0 of the record as the intro image offset and field 1 as the
	 * intro text, then drops the script reader. Kind 1 re-creates the reader if needed and reads the
	 * record as a list of dialogue entries.
	 */
	public final void loadScript(int record, int kind) {
		if (scriptLines == null) {
			scriptLines = new RecordReader();
		}
		if (dialogueBox == null) {
			dialogueBox = new RecordReader();
		}
		try {
			if (kind == 0) {
				// Kind 0: an intro record. Field 0 is the picture offset and field 1 is the text.
				// The line reader is dropped afterwards, so kind 1 recreates it.
				scriptLines.setText(rawPack.readRecord(record));
				introImage = Integer.parseInt(scriptLines.line(0));
				dialogueBox.setText(scriptLines.line(1));
				scriptLines.clear();
				scriptLines = null;
				setupPanel(0);
			}
			if (kind == 1) {
				exitRequested = false;
				scriptLines.setText(rawPack.readRecord(record));
				// Kind 1: dialogue starts from field 0 and the first entry is loaded at once.
				animPhase = 0;
				nextEntry();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the text layout: kind 0 is the full-width intro text from y 160 with a large page
	 * height for typing; any other kind is the 200 by 60 dialogue box with the alignment and style
	 * the dialogue uses.
	 */
	private void setupPanel(int kind) {
		if (kind == 0) {
			dialogueBox.setColors(0xffffff, 0xff0000);
			dialogueBox.setFrame(220, 0x7d00, '|');
			dialogueBox.setRect(10, 160, 220, 120);
		} else {
			dialogueBox.setColors(0xffffff, 0xff0000);
			dialogueBox.setFrame(200, 60, '|');
			dialogueBox.setAlign(2);
			dialogueBox.setStyle(1);
		}
	}

	/**
	 * Each entry takes three fields: speaker id, frame amount and text. It returns false once
	 * animPhase passes scriptLines.count, which callers treat as the end of the dialogue.
	 */
	private boolean nextEntry() {
		if (animPhase < scriptLines.count) {
			// Entry fields: speaker id, frame amount, text. An amount of 12, for example, becomes
			// frame 2 with dirty set, which flips the portrait to the right side.
			currentId = Integer.parseInt(scriptLines.line(animPhase));
			currentAmount = Integer.parseInt(scriptLines.line(animPhase + 1));
			dirty = false;
			if (currentAmount >= 10) {
				currentAmount -= 10;
				dirty = true;
			}
			dialogueBox.setText(scriptLines.line(animPhase + 2));
			setupPanel(1);
			animPhase += 3;
			return true;
		}
		return false;
	}

	/**
	 * Draws the intro picture and types its text. Once typeIntoRect reports true, the footer icon
	 * appears and confirm either resumes the running script, clearing its prompt mode, or starts a
	 * fade. The fade resumes the script at its end if one is running then.
	 */
	private void updateIntro() {
		Canvas.clear(0);
		if (Strings.questId == 111)
			introImage = 7;
		bgImages.getImage(0 + introImage);
		Canvas.graphics.drawImage(bgImages.image, 240 / 2, (160 - bgImages.image.getHeight()) / 2, 17);
		// Holding 5 or fire passes speed 5 instead of 1 to typeIntoRect.
		fadeSpeed = (Canvas.lastKeyCode != 53 && Canvas.lastKeyCode != -5) ? 1 : 5;
		if (dialogueBox.typeIntoRect(20, fadeSpeed, 17)) {
			drawFooterIcons(2, 0, 236, 310, 0, -1);
			if (Canvas.keyCode == -6 || Canvas.keyCode == -5 || Canvas.keyCode == 53) {
				if (owner.scriptRunning) {
					owner.setPromptMode(0);
					owner.resumeScript();
					return;
				} else {
					delay = 20;
				}
			}
		}
		// Fade to black over four frames, 20 to 100 in steps of 20, then back to the idle value
		// 120.
		if (delay != 120) {
			ImageUtil.fillRect(0, 0, 240, 320, 0x000000, delay);
			delay += 20;
			if (delay > 100) {
				delay = 120;
				if (owner.scriptRunning) {
					owner.resumeScript();
				}
			}
		}
	}

	// The portrait is always drawn at the fixed bottom corner positions.
	private void drawPortrait(int x, int y) {
		bgImages.getImage(13 + currentId);
		// portraitSizes holds a width and height pair per speaker id, so id 3 reads entries 6 and 7,
		// giving 43 by 59. The frame strip is sliced by currentAmount * w.
		int w = portraitSizes[(currentId << 1)];
		int h = portraitSizes[(currentId << 1) + 1];
		// Flipped portraits sit at the right with their right edge at x 234 (239 for speaker 2)
		// and bottom at 237; speaker 3 lands at x 191, y 178. Others are anchored bottom-left (36)
		// at x 6, or x 1 for speaker 2.
		if (dirty) {
			if (currentId == 2) {
				ImageUtil.drawFrameFlipped(bgImages.image, 234 - w + 5, 237 - h, currentAmount * w, 0, w, h, 2);
			} else {
				ImageUtil.drawFrameFlipped(bgImages.image, 234 - w, 237 - h, currentAmount * w, 0, w, h, 2);
			}
		} else if (currentId == 2) {
			ImageUtil.drawRegion(bgImages.image, 1, 237, w * currentAmount, 0, w, h, 36);
		} else {
			ImageUtil.drawRegion(bgImages.image, 6, 237, w * currentAmount, 0, w, h, 36);
		}
	}

	/**
	 * One dialogue frame: portrait, panel, page arrow, text and outlined corner text. A key that
	 * finishes the last page loads the next entry; when none is left, it either starts the fade
	 * (fadeAtEnd) or requests exit, which hands control to the script. Nothing is drawn while a
	 * prompt is open.
	 */
	private void drawDialogue(boolean fadeAtEnd) {
		if (inputBlocked) {
			return;
		}
		drawPortrait(6, 237);
		drawPanelFrame(6, 248, 228, 60);
		sprites.getImage(6);
		// The arrow image is split in half: the left half for frame values 0 to 2, the right half
		// for 3.
		ImageUtil.drawRegion(sprites.image, 120 * 2, 160 * 2, frame > 2 ? sprites.image.getWidth() >> 1 : 0, 0,
				sprites.image.getWidth() >> 1, sprites.image.getHeight(), 40);
		sprites.getImage(5);
		Canvas.graphics.drawImage(sprites.image, 237, 317 - (frame <= 2 ? 4 : 0), 40);
		frame++;
		frame %= 4;

		dialogueBox.drawBox(20, 124 * 2, 23, 20);
		// Pages turn only while no fade is running.
		if (delay == 120 && dialogueBox.advancePage(Canvas.keyCode)) {
			if (!nextEntry()) {
				if (fadeAtEnd) {
					delay = 20;
				} else {
					exitRequested = true;
				}
			}
		}
		if (fadeAtEnd && delay != 120) {
			ImageUtil.fillRect(0, 0, 240, 320, 0x000000, delay);
			delay += 20;
			if (delay > 100) {
				delay = 120;
				exitRequested = true;
			}
		}
		// Key 0 ends the dialogue at once.
		if (Canvas.keyCode == 48) {
			exitRequested = true;
		}
		// With no script running, script 0 is started instead of resumed.
		if (exitRequested) {
			if (owner.scriptRunning) {
				owner.resumeScript();
			} else {
				owner.startScript(0, true);
			}
		}
		// setColor(-1) gives white; the text is drawn white four times around its spot, then black
		// on top.
		Canvas.graphics.setColor(-1);
		Canvas.graphics.drawString(skipHint, 240 - 1, 0, 24);
		Canvas.graphics.drawString(skipHint, 240, -1, 24);
		Canvas.graphics.drawString(skipHint, 240 + 1, 0, 24);
		Canvas.graphics.drawString(skipHint, 240, 1, 24);
		Canvas.graphics.setColor(0x000000);
		Canvas.graphics.drawString(skipHint, 240, 0, 24);
	}

	/**
	 * Starts story step mode: resets animPhase and the pan pause, mirrors the step into
	 * GameScene.sceneStep, and prepares mode-specific state. Mode 4 empties the 20 particle slots
	 * and starts the wipe at 10; modes 6 and 19 set up scene sprites through the game scene.
	 */
	public final void setMode(int mode) {
		this.mode = mode;
		animPhase = 0;
		storyPaused = false;
		GameScene.sceneStep = mode;

		switch (mode) {
			case 4 :
				markX = new int[20];
				markY = new int[20];
				scrollOffset = 10;
				for (int index = 0; index < 20; index++) {
					markX[index] = -100;
					markY[index] = -100;
				}
				return;
			case 6 :
				owner.gameScene.initSprites();
				return;
			case 19 :
				owner.gameScene.initBossSprites();
				break;
			default :
				break;
		}
	}

	/**
	 * Draws the story overlay: the animated layer (mode 5) or still image 9, then the effects
	 * whose flags are set, the rising wipe, and in mode 5 the phase checks that switch effects on.
	 */
	private void drawOverlay() {
		if (mode == 5) {
			// The layer is built on the first mode-5 frame, or again whenever anim has been set
			// back to null.
			if (!storyLocked || anim == null) {
				storyLocked = true;
				try {
					anim = new BgLayer();
					anim.init(bgImages.getImage(9), 1, 5, 2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				anim.paint(Canvas.graphics, 0, -15, 20);
				anim.advance(-1);
			}
			anim.paint(Canvas.graphics, 0, -15, 20);
			anim.advance(-1);
		} else {
			bgImages.getImage(9);
			Canvas.graphics.drawImage(bgImages.image, 0, 0, 20);
		}

		if (animFinished) {
			bgImages.getImage(29);
			Canvas.graphics.drawImage(bgImages.image, 112, 190, 20);
			// storyLine cycles 0..3, so i is 0 for two frames and 1 for two frames. Each image has
			// its own offset.
			int i = storyLine / 2;
			bgImages.getImage(30 + i);
			Canvas.graphics.drawImage(bgImages.image, i == 0 ? 95 : 100, i == 0 ? 183 : 178, 20);
			storyLine++;
			if (storyLine >= 4) {
				storyLine = 0;
			}
		}
		if (showFlash) {
			if ((flashTick < 10 && flashTick % 2 == 0) || flashTick >= 10) {
				bgImages.getImage(28);
				Canvas.graphics.drawImage(bgImages.image, 54, 192, 20);
			}
			flashTick++;
			if (flashTick > 10) {
				flashTick = 10;
			}
		}
		if (showCombo) {
			for (int index = 0; index < 3; index++) {
				int px = comboPos[index << 1];
				int py = comboPos[(index << 1) + 1];
				int j = index;
				bgImages.getImage(33 + (comboFrame / 2 + j) % 4);
				Canvas.graphics.drawImage(bgImages.image, px, py, 33);
				// A particle is spawned near a combo point on even frames when that point shows an
				// even image, into the first free slot; with all 20 in use, none is added.
				if ((((comboFrame / 2 + j) % 4) % 2) == 0 && (comboFrame % 2) == 0) {
					int k = j;
					for (int i = 0; i < 20; i++) {
						if (markX[i] == -100) {
							// Spawn position is the point minus Canvas.randomValue(0, 20) in each
							// axis.
							markX[i] = comboPos[k << 1] - Canvas.randomValue(0, 20);
							markY[i] = comboPos[(k << 1) + 1] - Canvas.randomValue(0, 20);
							break;
						}
					}
				}
			}
			for (int index = 0; index < 20; index++) {
				if (markX[index] != -100) {
					bgImages.getImage(27);
					Canvas.graphics.drawImage(bgImages.image, markX[index], markY[index], 40);
					// Particles drift 20 px left and 10 px up per frame and are freed once x
					// reaches 0 or less.
					markX[index] -= 20;
					markY[index] -= 10;
					if (markX[index] <= 0) {
						markX[index] = -100;
						markY[index] = -100;
					}
				}
			}
			comboFrame++;
			comboFrame %= 8;
		}
		if (showBonus) {
			if ((bonusTick < 10 && bonusTick % 2 == 0) || bonusTick >= 10) {
				bgImages.getImage(32);
				Canvas.graphics.drawImage(bgImages.image, 162, 209, 20);
				bgImages.getImage(37);
				Canvas.graphics.drawImage(bgImages.image, 76, 222, 20);
			}
			bonusTick++;
			if (bonusTick > 10) {
				bonusTick = 10;
			}
		}

		if (scrollOffset > 0) {
			ImageUtil.fillRect(0, 320 - scrollOffset, 240, scrollOffset, 0x6176ff, 20);
			scrollOffset += 10;
			if (scrollOffset > 320) {
				scrollOffset = 320;
				// In mode 4 the wipe reaching the full 320 px resumes the script and switches to
				// mode 5.
				if (mode == 4) {
					owner.resumeScript();
					mode = 5;
				}
			}
		}
		// Mode 5 turns effects on at phases 15 (flash, and the mode-3 images off), 21 (bonus) and
		// 24 (combo).
		if (mode == 5) {
			if (animPhase == 15) {
				animFinished = false;
				showFlash = true;
			}
			if (animPhase == 21) {
				showBonus = true;
			}
			if (animPhase == 24) {
				showCombo = true;
			}

			// GameScene.counter is set to 0 on every mode-5 frame.
			GameScene.counter = 0;
		}
	}

	/**
	 * Sets the map cursor node; cleared[] is not checked here.
	 */
	public final void setSelected(int cursorIndex) {
		this.cursorIndex = cursorIndex;
	}

	/**
	 * Draws the map links around the cursor node, or every link with setFrame during the blink
	 * after a move. Links whose two ends are both cleared are drawn plainly; the rest are drawn
	 * through setFrame with 100.
	 */
	private void drawMapLinks() {
		int blink = blinkTimer > 0 ? 1 : 0;
		// linkStarts[i] and linkEnds[i] are the two node indices (plus 4) joined by link i,
		// and linkPos holds an x,y pair per link. Only links touching the cursor node are drawn,
		// at full opacity when both ends are cleared and faded otherwise.
		for (int index = 0; index < linkStarts.length; index++) {
			if (blink != 0) {
				buttonImages.setFrame(index + 15, (byte) 0xff, 100);
			} else if (linkStarts[index] == cursorIndex + 4 || linkEnds[index] == cursorIndex + 4) {
				// Link ends are stored as node + 4, so 4 is subtracted to index cleared.
				if (cleared[linkStarts[index] - 4] && cleared[linkEnds[index] - 4]) {
					buttonImages.getImage(index + 15);
				} else {
					buttonImages.setFrame(index + 15, (byte) 100);
				}
			} else {
				continue;
			}
			// setFrame and getImage both leave the image in buttonImages.image, which this draw
			// uses.
			Canvas.graphics.drawImage(buttonImages.image, linkPos[index << 1], linkPos[(index << 1) + 1], 20);
		}
	}

	/**
	 * Draws the map nodes. During the blink after a move it draws every node except 3. Otherwise
	 * it draws the cursor's neighbours, using setFrame with 100 for uncleared ones, and on even
	 * blinkFrame values also the task nodes and the cursor node.
	 */
	private void drawMapPoints() {
		int blink = blinkTimer > 0 ? 1 : 0;
		if (blinkTimer > 0) {
			blinkTimer++;
			if (blinkTimer > 5) {
				blinkTimer = 0;
			}
		}
		if (blink != 0) {
			for (int index = 0; index < 20; index++) {
				if (index != 3) {
					// Node n uses map image n + 36, minus 1 past node 3: node 2 is 38 and node 4
					// is 39.
					buttonImages.setFrame(index + 36 + (index > 3 ? -1 : 0), (byte) 0xff, 100);
					Canvas.graphics.drawImage(buttonImages.image, nodePos[(index << 1)], nodePos[(index << 1) + 1], 20);
				}
			}
		} else {
			for (int index = 0; index < linkStarts.length; index++) {
				int other = 0;
				if (linkStarts[index] == cursorIndex + 4) {
					other = linkEnds[index] - 4;
				}
				if (linkEnds[index] == cursorIndex + 4) {
					other = linkStarts[index] - 4;
				}
				// This pass never draws node 3 or the cursor node.
				if (other != 3 && (cursorIndex != other)) {
					if (!cleared[other]) {
						buttonImages.setFrame(other + 36 + (other > 3 ? -1 : 0), (byte) 100);
					} else {
						buttonImages.getImage(other + 36 + (other > 3 ? -1 : 0));
					}
					// Task-flagged nodes are skipped here; the even-frame pass below draws them.
					if (((flagBits >> other) & 1) == 0) {
						Canvas.graphics.drawImage(buttonImages.image, nodePos[(other << 1)], nodePos[(other << 1) + 1], 20);
					}
				}
			}
			if ((blinkFrame % 2) == 0) {
				for (int index = 0; index < 20; index++) {
					if ((((flagBits >> index) & 1) > 0) && index != 3 && index != cursorIndex) {
						buttonImages.getImage(index + 36 + (index > 3 ? -1 : 0));
						Canvas.graphics.drawImage(buttonImages.image, nodePos[(index << 1)], nodePos[(index << 1) + 1], 20);
					}
				}
				if (cursorIndex != 3) {
					buttonImages.getImage(cursorIndex + 36 + (cursorIndex > 3 ? -1 : 0));
					Canvas.graphics.drawImage(buttonImages.image, nodePos[(cursorIndex << 1)], nodePos[(cursorIndex << 1) + 1],
							20);
				}
			}
			blinkFrame++;
		}
	}

	/**
	 * Moves the five map decorations together by bounceDir and reverses direction when decoration
	 * 4's x goes under -20 or decoration 2's x goes over 260.
	 */
	private void drawBouncers() {
		for (int index = 0; index < 5; index++) {
			Canvas.graphics.drawImage(buttonImages.getImage(34 + bounceKind[index]), bounceX[index], bounceY[index], 20);
			bounceX[index] += bounceDir;
		}
		int x = bounceX[2];
		int y = bounceX[4];
		if (y < -20) {
			bounceDir = -bounceDir;
		}
		if (x > 220 + 40) {
			bounceDir = -bounceDir;
		}
	}

	/**
	 * Draws one frame of a node's two-image animation at counterPos for that node. tick / 3 of 1
	 * or 2 picks image base or base + 1; ticks 0 to 2 draw nothing.
	 */
	private void drawNodeAnimation(int index, int base, int tick) {
		int count;
		// One image step per 3 ticks. Ticks 0..2 draw nothing, and a tick of 7 selects base + 1.
		// counterPos is indexed from node 4 onward.
		if ((count = tick / 3) > 0) {
			buttonImages.getImage(base + count - 1);
			Canvas.graphics.drawImage(buttonImages.image, counterPos[(index - 4) << 1], counterPos[((index - 4) << 1) + 1], 20);
		}
	}

	/**
	 * Returns the cover pack whatever index is passed. It is null until state 0 has opened it.
	 */
	public final BinReader getBin(int index) {
		return arrowImages;
	}

	/**
	 * Draws a vertical menu of count labels, 18 px apart, with a bracket around cursorRow. While
	 * busy2 is set and no picker is open, it moves actionType with up and down and closes on the
	 * right soft key, setting dialogMode back to -1.
	 */
	private void drawActionMenu(int x, int y, int cursorRow, int mask, int packedLabels, int count) {
		if (busy2 && !slotPickerOpen) {
			switch (Canvas.keyCode) {
				case -2 :
				case 56 :
					actionType = Canvas.nextIndex(actionType, count, true);
					break;
				case -1 :
				case 50 :
					actionType = Canvas.prevIndex(actionType, count, true);
					break;
				case -7 :
					dialogMode = -1;
					busy2 = false;
					break;
				default :
					break;
			}
		}
		// The labels start 1 px right and 5 px down; the bracket halves are 40 px apart and the
		// labels 12 px in.
		x++;
		y += 5;
		sprites.getImage(75);
		Canvas.graphics.drawImage(sprites.image, x, y + cursorRow * 18, 20);
		Canvas.drawMirrored(sprites.image, x + 40, y + cursorRow * 18, 20);
		x += 12;
		sprites.getImage(19);

		// packedLabels packs one 4-bit digit per row, with row i at bits 4i..4i+3. A clear bit i in mask
		// dims that row.
		for (int i = 0; i < count; i++) {
			Canvas.drawRegion(sprites.image, x, y + i * 18, 0, 12 * ((packedLabels >> (i << 2)) & 15), 24, 12);
			if (((mask >> i) & 1) == 0) {
				ImageUtil.fillRect(x, y + i * 18, 24, 12, 0x000000, 24);
			}
		}
	}

	/**
	 * Draws one save-slot card: the background lit or dimmed, the date, the time of day, a
	 * three-bar signal from bars, the slot number and a progress gauge with its value. In state 10
	 * the arguments come from records 84 (time), 273 (progress), 2097, 369 (bars) and 3682 to 3874
	 * (date).
	 */
	private void drawSaveSlot(int x, int y, int slotNumber, int seconds, int gaugeValue, int maxValue, int bars, boolean lit,
			int year, int month, int day) {
		if (!lit) {
			sprites.setFrame(49, (byte) 4);
		} else {
			sprites.getImage(49);
		}
		Canvas.graphics.drawImage(sprites.image, 120, y, 17);
		int scoreCopy = day;
		int bonusCopy = month;
		int coinCopy = year;
		int seconds2 = seconds;
		x = 30 + 15;
		y += 16;
		if (true) {
			sprites.getImage(50);
			Canvas.graphics.drawImage(sprites.image, x, y, 20);
			x += 15;
			y += 2;
			// The year is split into two pairs: 2010 shows as 20 and 10.
			drawDigitsWithIcon(x, y, coinCopy / 100, 0);
			drawDigitsWithIcon(x + 15, y, coinCopy % 100, 3);
			drawDigitsWithIcon(x + 15 + 20, y, bonusCopy, 3);
			drawDigitsWithIcon(x + 15 + 20 + 20, y, scoreCopy, 0);
			x += 75;
		}

		// 计时
		if (true) {
			// The saved time of day, in seconds, is split for display, so 3725 shows as 01, 02, 05.
			int hours = seconds2 / 3600;
			int minutes = (seconds2 / 60) % 60;
			int secs = seconds2 % 60;
			sprites.getImage(48);
			drawDigitsWithIcon(x, y, hours, 1);
			x += 21;
			drawDigitsWithIcon(x, y, minutes, 1);
			x += 21;
			drawDigitsWithIcon(x, y, secs, 0);
		}

		x = 44;
		y += 10;
		if (true) {
			int bars2 = bars;
			sprites.getImage(38);
			Canvas.graphics.drawImage(sprites.image, x, y, 20);
			Canvas.graphics.setColor(0);

			// Each missing level blacks out one bar from the tallest down: bars 1 hides the two
			// tallest.
			if (bars2 < 3) {
				Canvas.graphics.fillRect(x + 7, y + 1, 2, 7);
			}
			if (bars2 < 2) {
				Canvas.graphics.fillRect(x + 4, y + 3, 2, 5);
			}
			if (bars2 < 1) {
				Canvas.graphics.fillRect(x + 1, y + 5, 2, 3);
			}
		}

		int iconBase = slotNumber;
		y -= 25;
		x += 3;
		if (true) {
			int iconY = y;
			int iconX = x;
			sprites.getImage(51);
			Canvas.graphics.drawImage(sprites.image, iconX, iconY, 20);
			sprites.getImage(46);
			// The slot number is a 7 px digit taken from sprite 46 at slotNumber * 7.
			Canvas.drawRegion(sprites.image, iconX + 12, iconY + 1, iconBase * 7, 0, 7, 7);
		}

		y += 26;
		x += 11;
		if (true) {
			int gaugeY = y;
			int gaugeX = x;
			Canvas.graphics.setColor(0xffffff);
			Canvas.graphics.fillRect(gaugeX, gaugeY + 1, 110, 7);
			Canvas.graphics.setColor(0xff0000);
			// The red fill is scaled to 108 of 110 px: a value of 50 gives 49 px.
			Canvas.graphics.fillRect(gaugeX + 1, gaugeY + 2, (gaugeValue * 108) / 110, 5);
		}
		x += 3;
		y += 1;
		if (true) {
			drawDigitsWithIcon(x + 110 + 2, y, gaugeValue, 2);
		}
	}

	/**
	 * Draws a two-digit value from sprite 48 followed by a glyph: kinds 1, 2 and 3 pick glyphs 10,
	 * 11 and 12, and any other kind picks 13. Each glyph is 7 px wide.
	 */
	private void drawDigitsWithIcon(int x, int y, int value, int kind) {
		sprites.getImage(48);
		Canvas.drawRegion(sprites.image, x, y, (value / 10) * 7, 0, 7, 7);
		x += 7;
		Canvas.drawRegion(sprites.image, x, y, (value % 10) * 7, 0, 7, 7);
		x += 7;
		Canvas.drawRegion(sprites.image, x, y, ((kind == 1) ? 10 : (kind == 2) ? 11 : (kind == 3) ? 12 : 13) * 7, 0, 7, 7);
	}

	/**
	 * Draws value with the digits of sprite 45, which start 14 px into the strip, zero-padded to
	 * minDigits. Right-aligned numbers end at x; left-aligned ones start at x. A value of 7 with
	 * minDigits 2 draws 07.
	 */
	private void drawPaddedNumber(int x, int y, int value, boolean alignRight, int minDigits) {
		sprites.getImage(45);
		int length = new StringBuffer().append(value).append("").toString().length();
		if (minDigits > length) {
			length = minDigits;
		}
		if (!alignRight) {
			x += 7 * (length - 1);
		}
		for (int i = 0; i < length; i++) {
			ImageUtil.drawRegion(sprites.image, x, y, 14 + (value % 10) * 7, 0, 7, 7, alignRight ? 24 : 20);
			value /= 10;
			x -= 7;
		}
	}

	/**
	 * Like drawPaddedNumber, but with the sprite 46 digits and no padding.
	 */
	private void drawNumber(int x, int y, int value, boolean alignRight) {
		sprites.getImage(46);
		int length = new StringBuffer().append(value).append("").toString().length();
		// Left-aligned numbers have x moved to the last digit so they grow rightward from x. Right-aligned numbers
		// use right-anchored drawing from x.
		if (!alignRight) {
			x += 7 * (length - 1);
		}
		for (int i = 0; i < length; i++) {
			ImageUtil.drawRegion(sprites.image, x, y, (value % 10) * 7, 0, 7, 7, alignRight ? 24 : 20);
			value /= 10;
			x -= 7;
		}
	}

   /**
    * Draws current/max around x: current right-aligned to end at x - 4, the slash glyph at strip x
    * 70 centred on x, and max starting at x + 4.
    */
   private void drawFraction(int x, int y, int current, int max) {
      this.drawNumber(x - 4, y, current, true);
      this.sprites.getImage(46);
      ImageUtil.drawRegion(this.sprites.image, x, y, 70, 0, 7, 7, 17);
      this.drawNumber(x + 4, y, max, false);
   }

   /**
    * Draws the tab header at y, mirrored around x 120. A selected value of 0 or more shows that 13
    * px name strip; otherwise all six tab icons are shown. The x argument is not read.
    */
   private void drawTabs(Graphics g, int x, int y, int selected) {
      this.sprites.getImage(70);
      g.drawImage(this.sprites.image, 120, y, 24);
      Canvas.drawMirrored(this.sprites.image, 120, y, 20);
      // Any selected value of 0 or more shows that tab's 13-pixel strip. Otherwise all six icons
      // are drawn, the tabIndex one at full alpha and the rest at 100.
      if (selected > -1) {
         ImageUtil.drawRegion(this.sprites.getImage(20), 120, y + 13, 0, selected * 13, 69, 13, 17);
      } else {
         for (int i = 0; i < 6; ++i) {
            this.sprites.setFrame(i + 26, this.tabIndex == i?(byte)-1:100);
            g.drawImage(this.sprites.image, 56 + (i * 22), y + 13, 20);
         }
      }

   }

   /**
    * Fills the panel rectangle and draws its frame from one corner image per half, mirrored and
    * clipped to each quarter, plus tiled edge pieces. The clip is reset to the full 240 by 320
    * screen at the end.
    */
   private void drawPanelFrame(int x, int y, int w, int h) {
      Canvas.graphics.setColor(9542);
      Canvas.graphics.fillRect(x, y, w, h);
      this.sprites.getImage(36);
      // Each corner is clipped to its own quarter, so one image can serve both sides.
      Canvas.graphics.setClip(x - 6, y - 15, w / 2 + 6, h / 2 + 15);
      Canvas.graphics.drawImage(this.sprites.image, x - 6, y - 15, 20);
      Canvas.graphics.setClip(x + w / 2, y - 15, w / 2 + 6, h / 2 + 15);
      Canvas.drawMirrored(this.sprites.image, x + w + 6, y - 15, 24);
      this.sprites.getImage(35);
      Canvas.graphics.setClip(x - 6, y + h / 2, w / 2 + 6, h / 2 + 15);
      Canvas.graphics.drawImage(this.sprites.image, x - 6, y + h + 15, 36);
      Canvas.graphics.setClip(x + w / 2, y + h / 2, w / 2 + 6, h / 2 + 15);
      Canvas.drawMirrored(this.sprites.image, x + w + 6, y + h + 15, 40);

      // vertical edges between the corner pieces
      if (y - 15 + 50 < y + h + 15 - 63) {
         // Side tiles fill the gap between the corner pieces every 46 px. For y 100 and h 160 the
         // gap is 135 to 212, giving tiles at 135 and 181.
         Canvas.graphics.setClip(x - 6, y - 15 + 50, w + 12, y + h + 15 - 63 - (y - 15 + 50));
         for (int ty = y - 15 + 50; ty < y + h + 15 - 63; ty += 46) {
            Canvas.graphics.drawImage(this.sprites.getImage(34), x - 6, ty, 20);
            Canvas.drawMirrored(this.sprites.getImage(34), x + w + 6, ty, 24);
         }
      }

      // horizontal edges between the corner pieces
      if (x - 6 + 55 < x + w + 6 - 55) {
         // Top and bottom tiles every 28 px. For x 30 and w 180 the gap is 79 to 161, giving tiles
         // at 79, 107 and 135.
         Canvas.graphics.setClip(x - 6 + 55, y - 15, x + w + 6 - 55 - (x - 6 + 55), h + 30);
         for (int tx = x - 6 + 55; tx < x + w + 6 - 55; tx += 28) {
            Canvas.graphics.drawImage(this.sprites.getImage(37), tx, y - 15 + 3, 20);
            Canvas.drawFlipped(this.sprites.getImage(37), tx, y + h + 15 - 2, 36);
         }
      }

      Canvas.graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Draws soft-key icons below a panel at y + h + 7. state chooses the left icon (0 to 4; any
    * other value draws none), and flag 0 adds the right icon at x + w. States 2 and 3 animate
    * through animFrame.
    */
   private void drawFooterIcons(int x, int y, int w, int h, int state, int flag) {
      if (state == 0) {
         ImageUtil.drawRegion(this.sprites.getImage(12), x, y + h + 15 - 8, 0, 0, 28, 15, 36);
      }

      if (state == 1) {
         Canvas.graphics.drawImage(this.sprites.getImage(39), x, y + h + 15 - 8, 36);
      }

      if (state == 2) {
         Canvas.graphics.drawImage(this.sprites.getImage(39), x, y + h + 15 - 8, 36);
         if (this.animFrame < 2) {
            Canvas.graphics.drawImage(this.sprites.getImage(40), x + 1, y + h + 15 - 8 - 9, 36);
         }

         ++this.animFrame;
         this.animFrame %= 4;
      }

      if (state == 3) {
         Canvas.graphics.drawImage(this.sprites.getImage(54), x, y + h + 15 - 8 - (this.animFrame < 2?0:2), 36);
         ++this.animFrame;
         this.animFrame %= 4;
      }

      if (state == 4) {
         Canvas.graphics.drawImage(this.sprites.getImage(53), x, y + h + 15 - 8, 36);
      }

      if (flag == 0) {
         ImageUtil.drawRegion(this.sprites.getImage(12), x + w, y + h + 15 - 8, 28, 0, 28, 15, 40);
      }

   }

   /**
    * Draws a filled box 2 px larger than the rectangle, corner pieces from sprite 68, and edge
    * tiles from sprite 66 every 10 px along each side.
    */
   private void drawBorder(int x, int y, int w, int h) {
      Canvas.graphics.setColor(464183);
      Canvas.graphics.fillRect(x - 2, y - 2, w + 4, h + 4);
      this.sprites.getImage(68);
      Canvas.graphics.drawImage(this.sprites.image, x - 4, y - 4, 20);
      Canvas.drawMirrored(this.sprites.image, x + w - 6, y - 4, 20);
      Canvas.drawFlipped(this.sprites.image, x - 4, y + h + 4, 36);
      Canvas.drawAt(this.sprites.image, x + w - 6, y + h - 6, 3);
      this.sprites.getImage(66);

      int py;
      for (py = x; py < x + w; py += 10) {
         Canvas.graphics.drawImage(this.sprites.image, py, y - 4, 20);
         Canvas.drawFlipped(this.sprites.image, py, y + h + 2, 20);
      }

      for (py = y; py < y + h; py += 10) {
         Canvas.drawAt(this.sprites.image, x - 4, py, 6);
         Canvas.drawAt(this.sprites.image, x + w + 2, py, 5);
      }

   }

   /**
    * Draws the menu background, the cover banner while the intro waits, the cover frame for steps
    * 0 to 23, and a white overlay for steps -9 to -1. Step -5, for example, gives opacity 50.
    */
   private void drawBackdrop(int step) {
      this.drawMenuBackground();
      // The banner starts only from intro frame 10 and holds once coverKeyPressed is set. It cycles
      // shade steps 0 to 3 from bannerShades.
      if (this.introFrame >= 10 && !this.coverKeyPressed) {
         ++this.bannerFrame;
         if (this.bannerFrame > 3) {
            this.bannerFrame = 0;
         }

         this.sprites.setFrame(7, (byte)-1, this.bannerShades[this.bannerFrame]);
         Canvas.graphics.drawImage(this.sprites.image, 0, 0, 20);
      }

      if (step < 24 && step >= 0) {
         this.coverPlayer.selectFrame(step + 0);
         this.coverPlayer.drawFixed(0, 0, 20, 0);
      }

      // negative steps lay a white overlay over the screen
      if (step < 0 && step > -10) {
         int opacity = -step * 10;
         ImageUtil.fillRect(0, 0, 240, 320, 16777215, opacity);
      }

   }

   /**
    * Draws a vertical line height - 12 px long and places the knob on it from value, low and high.
    * With value 50, low 0, high 100 and height 112, the knob sits 56 px below y.
    */
   public final void drawGauge(int x, int y, int value, int low, int high, int height) {
      int barLength = height - 12;
      Canvas.graphics.setColor(1611181);
      Canvas.graphics.drawLine(x, y + 6, x, y + 6 + barLength);
      this.sprites.getImage(57);
      Canvas.graphics.drawImage(this.sprites.image, x, y + 6 + (value + value * low / (high - low)) * barLength / high, 3);
   }

   /**
    * Lays the text out twice: first in a 160x30 box only to learn lineCount, then again at 20
    * pixels per line, so three lines give a 160x60 box. It also sets promptTicks and inputBlocked, which
    * keep other key handling off until closePrompt.
    */
   private void layoutText(String text) {
      this.promptTicks = 1;
      this.inputBlocked = true;
      this.promptText.setText(text);
      this.promptText.setColors(13227513, 52224);
      this.promptText.setSize(160, 30);
      int boxHeight = this.promptText.lineCount * 20;
      this.promptText.setText(text);
      this.promptText.setSize(160, boxHeight);
      System.currentTimeMillis();
   }

   /**
    * Opens a plain prompt with the given timeout.
    */
   public final void openPromptSimple(String text, int timeout) {
      this.openPrompt(text, timeout, false);
   }

   /**
    * Opens a plain (kind 0) text prompt. timeout is in frames; -1 keeps the prompt until another
    * handler closes it, and -5 lets the left soft key close it. The third argument is not read.
    */
   public final void openPrompt(String text, int timeout, boolean flag) {
      if (this.promptText == null) {
         this.promptText = new RecordReader();
      }

      this.promptTimeout = timeout;
      this.layoutText(text);
      this.promptKind = 0;
      this.promptId = -1;
   }

   /**
    * Opens a one-button (kind 2) prompt with no timeout and promptId 111. The any-key rule in
    * paint closes it after two frames.
    */
   public final void openConfirm(String text, int kind) {
      if (this.promptText == null) {
         this.promptText = new RecordReader();
      }

      // promptKind is set before layoutText and promptTimeout after it. The 111 in promptId matches neither
      // choice handler in drawSystemTab.
      this.promptKind = 2;
      this.layoutText(text);
      this.promptTimeout = -1;
      this.promptId = 111;
   }

   /**
    * Opens a yes/no prompt with yes highlighted and no timeout. The screen's own handler
    * recognises it by promptId and must call closePrompt.
    */
   private void openChoice(String text, boolean confirm, int promptId) {
      if (this.promptText == null) {
         this.promptText = new RecordReader();
      }

      this.promptKind = 1;
      this.yesSelected = true;
      this.layoutText(text);
      this.promptTimeout = -1;
      this.promptId = promptId;
   }

   /**
    * Restores the idle defaults that the prompt openers change. Only a plain prompt, kind 0, also
    * resets Strings.maxLevel to 5.
    */
   public final void closePrompt() {
      if (this.promptKind == 0) {
         Strings.maxLevel = 5;
      }

      this.promptTicks = 0;
      this.promptTimeout = 10;
      this.inputBlocked = false;
      this.promptKind = 0;
      this.yesSelected = false;
      this.promptId = -1;
   }

   /**
    * Draws raw image 0 over the whole screen.
    */
   private void drawMenuBackground() {
      this.rawPack.getImage(0);
      Canvas.graphics.drawImage(this.rawPack.image, 0, 0, 20);
   }

   /**
    * Goes back to the main menu and restarts the menu music.
    */
   private void returnToMainMenu() {
      ActivationScreen.setState(2);
      this.playSound(0);
   }

   /**
    * Prepares the newly selected pause tab. It resets the cursor and both scrolls, opens the icon
    * pack and builds the list for tabs 1 to 3 (lists 5, 2 and 8), and fills the hint page for tab
    * 4.
    */
   private void updateTab(int tab) {
      this.menuCursor = 0;
      // -1000 makes both text scrolls restart from their start positions on the next draw.
      this.descScrollX = -1000;
      this.nameScrollX = -1000;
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
         this.buildSelection(tab == 1 ? 5 : tab == 2 ? 2 : tab == 3 ? 8 : 3);
      }

      if (tab == 4) {
         if (this.pageText == null) {
            this.pageText = new RecordReader();
         }

         // pick the hint that belongs to the current stage, or the generic message
         int hintIndex = Strings.questId >= 7 && Strings.questId <= 34 ? Strings.questId - 5
               : Strings.questId == 2 ? 0
               : Strings.questId != 3 && Strings.questId != 4 ? -1 : 1;
         if (hintIndex != -1 && Strings.questStep != 3) {
            this.pageText.setText(Strings.stageHints[hintIndex]);
         } else {
            this.pageText.setText(Strings.texts[29]);
         }

         this.pageText.setFrame(160, 145, '|');
         this.pageText.setSpacing(10);
         this.pageText.setColor(16289805);
      }
   }

   /**
    * Inventory grid, tab 3: 35 cells in 5 rows of 7, filled from list 8. The first confirm or down
    * press gives the grid the cursor. A second confirm opens an action menu of 4 rows for usable
    * entries or 2 rows for the rest; it can describe, use (decrementing the count) or assign the
    * entry to a quick slot.
    */
   private void drawInventory(Graphics g) {
      if (!this.editing) {
         this.menuCursor = -1;
      }

      for (int row = 0; row < 5; ++row) {
         for (int col = 0; col < 7; ++col) {
            // Cells beyond the list are drawn empty but can still take the cursor.
            int slot = row * 7 + col;
            if (slot >= 0 && slot < this.entryKinds.length) {
               this.drawSlot(34 + col * 25, 123 + row * 25, iconIndex(this.entryKinds[slot], this.entryRows[slot]), this.menuCursor == slot, this.countItems(this.entryKinds[slot], this.entryRows[slot]));
            } else {
               this.drawSlot(34 + col * 25, 123 + row * 25, -1, this.menuCursor == slot, 0);
            }
         }
      }

      if (this.menuCursor >= 0 && this.menuCursor < this.entryRows.length) {
         String name = this.itemName(this.entryKinds[this.menuCursor], this.entryRows[this.menuCursor]);
         // - binds tighter than >>, so this is (240 - width) / 2: a 60 px name is drawn from x 90.
         int nameX = 240 - Canvas.font.stringWidth(name) >> 1;
         ImageUtil.fillRect(nameX, 250, Canvas.font.stringWidth(name) + 4, 20, 0, 50);
         Canvas.graphics.setColor(12600064);
         Canvas.graphics.drawRect(nameX, 250, Canvas.font.stringWidth(name) + 4, 20);
         Canvas.graphics.setColor(-1);
         Canvas.graphics.drawString(name, nameX + 2, 251, 20);
      }

      this.sprites.getImage(64);
      g.drawImage(this.sprites.image, 34, 106, 20);
      // Shows the number of entries out of the 35 cells.
      this.drawFraction(68, 108, this.entryKinds.length, 35);
      this.sprites.getImage(63);
      g.drawImage(this.sprites.image, 198, 108, 24);
      this.drawPaddedNumber(190, 108, gold, true, 1);
      this.sprites.getImage(65);
      g.drawImage(this.sprites.image, 190 - (gold + "").length() * 7, 104, 24);

      if (!this.editing && !this.busy2) {
         switch(Canvas.keyCode) {
            case -6:
            case -5:
            case -2:
            case 53:
            case 56:
               this.menuCursor = 0;
               this.editing = true;
               return;
            default:
               return;
         }
      }

      // Darkens the header area while the grid has the cursor.
      ImageUtil.fillRect(29, 50, 182, 38, 0, 70);
      int kind = 0;
      if (this.editing && !this.busy2 && !this.slotPickerOpen && !this.inputBlocked) {
         switch(Canvas.keyCode) {
            case -7:
               this.menuCursor = 0;
               this.editing = false;
               return;
            case -6:
            case -5:
            case 53:
               if (this.menuCursor < this.entryKinds.length) {
                  this.busy2 = true;
                  // Potions, groups and card rows 4 to 6 are usable. Their menu opens on row 3,
                  // the quick-slot action; other entries open on row 1, the description.
                  if (this.entryKinds[this.menuCursor] != 3 && this.entryKinds[this.menuCursor] != 1 && (this.entryKinds[this.menuCursor] != 2 || this.entryRows[this.menuCursor] < 4 || this.entryRows[this.menuCursor] > 6)) {
                     this.actionType = 1;
                     return;
                  }

                  this.actionType = 3;
                  return;
               }
               break;
            case -4:
            case 54:
               // Left and right step across cells; down adds 7 and wraps at 35.
               this.menuCursor = Canvas.nextIndex(this.menuCursor, 35, true);
               break;
            case -3:
            case 52:
               this.menuCursor = Canvas.prevIndex(this.menuCursor, 35, true);
               return;
            case -2:
            case 56:
               this.menuCursor += 7;
               this.menuCursor %= 35;
               return;
            case -1:
            case 50:
               // moving up from the top row leaves the grid
               if (this.menuCursor >= 0 && this.menuCursor <= 6) {
                  this.menuCursor = 0;
                  this.editing = false;
               }

               this.menuCursor -= 7;
               this.menuCursor += 35;
               this.menuCursor %= 35;
               return;
            default:
               break;
         }

         return;
      }

      if (this.menuCursor >= 0 && this.menuCursor < this.entryKinds.length) {
         kind = this.entryKinds[this.menuCursor];
      }

      boolean usable = !(kind != 3 && kind != 1 && (kind != 2 || this.entryRows[this.menuCursor] < 4 || this.entryRows[this.menuCursor] > 6));
      if (this.busy2) {
         // Column 6 uses column 5's x so the menu stays on screen.
         int col = this.menuCursor % 7 == 6 ? 5 : this.menuCursor % 7;
         this.drawBorder(34 + col * 25, 123 + this.menuCursor / 7 * 25 + 25, 50, usable ? 80 : 40);
         // Usable entries get packedLabels 29984 (0x7520: labels 0, 2, 5 and 7) with all four rows
         // lit; others get 32 (labels 0 and 2).
         this.drawActionMenu(34 + col * 25, 123 + this.menuCursor / 7 * 25 + 25, this.actionType, usable ? 15 : 3, usable ? 29984 : 32, usable ? 4 : 2);
      }

      if (this.busy2 && !this.slotPickerOpen) {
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
                     // The description prompt has timeout -1 and closes through the any-key rule.
                     this.openPrompt(this.itemDescription(this.entryKinds[this.menuCursor], this.entryRows[this.menuCursor]), -1, false);
                     this.busy2 = false;
                     break;
                  case 2:
                     switch(this.entryKinds[this.menuCursor]) {
                        case 2:
                           switch(this.entryRows[this.menuCursor]) {
                              case 4:
                                 // Card rows 4 to 6 start timed effects 0 to 2, each lasting
                                 // frameLimit frames.
                                 effectTimers[0] = frameLimit;
                                 break;
                              case 5:
                                 effectTimers[1] = frameLimit;
                                 break;
                              case 6:
                                 effectTimers[2] = frameLimit;
                                 break;
                              default:
                                 break;
                           }

                           // When the last one is used, the list is rebuilt without that row and
                           // the menu closes.
                           this.cardCounts[this.entryRows[this.menuCursor]]--;
                           if (this.cardCounts[this.entryRows[this.menuCursor]] <= 0) {
                              this.actionType = 0;
                              this.busy2 = false;
                              this.buildSelection(8);
                           }
                           break;
                        case 3:
                           // restore a share of health or energy, capped at the maximum
                           if (this.entryRows != null && this.menuCursor >= 0 && this.menuCursor < this.entryRows.length) {
                              switch(this.entryRows[this.menuCursor]) {
                                 case 0: {
                                    // Restores a share of the maximum, which addCapped caps. With
                                    // playerMaxHp 100, levels 0 to 2 restore 20, 40 and 80; with
                                    // playerMaxMp 100, levels 3 to 5 restore 50, 75 and 100.
                                    int amount = EnemyData.playerMaxHp * 20 / 100;
                                    // addCapped keeps the result at or below the maximum.
                                    EnemyData.playerHp = this.addCapped(EnemyData.playerHp, amount, EnemyData.playerMaxHp);
                                    break;
                                 }
                                 case 1: {
                                    int amount = EnemyData.playerMaxHp * 40 / 100;
                                    EnemyData.playerHp = this.addCapped(EnemyData.playerHp, amount, EnemyData.playerMaxHp);
                                    break;
                                 }
                                 case 2: {
                                    int amount = EnemyData.playerMaxHp * 80 / 100;
                                    EnemyData.playerHp = this.addCapped(EnemyData.playerHp, amount, EnemyData.playerMaxHp);
                                    break;
                                 }
                                 case 3: {
                                    int amount = EnemyData.playerMaxMp * 50 / 100;
                                    EnemyData.playerMp = this.addCapped(EnemyData.playerMp, amount, EnemyData.playerMaxMp);
                                    break;
                                 }
                                 case 4: {
                                    int amount = EnemyData.playerMaxMp * 75 / 100;
                                    EnemyData.playerMp = this.addCapped(EnemyData.playerMp, amount, EnemyData.playerMaxMp);
                                    break;
                                 }
                                 case 5: {
                                    int amount = EnemyData.playerMaxMp;
                                    EnemyData.playerMp = this.addCapped(EnemyData.playerMp, amount, EnemyData.playerMaxMp);
                                    break;
                                 }
                                 default:
                                    break;
                              }
                           }

                           this.potionCounts[this.entryRows[this.menuCursor]]--;
                           if (this.potionCounts[this.entryRows[this.menuCursor]] <= 0) {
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
                     // Starts the use sequence. slotPickerOpen blocks both grid and menu keys until it is
                     // cleared elsewhere.
                     animating = true;
                     this.slotPickerOpen = true;
                     // The picker opens on slot 0, and the next confirm there arms it.
                     quickSlot = 0;
                     this.dialogMode = -1;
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

   /**
    * System tab of the pause menu: five entries to save, load, volume, the page of state 3, and
    * back to the main menu. It first answers the open quit (11) or back-to-menu (12) prompt, then
    * draws the entries, and takes keys only while no prompt is open.
    */
   private void drawSystemTab() {
      // promptId tells the choice prompts apart: 11 asks to quit the application, and 12 asks to
      // return to the main menu. Select acts only while yesSelected is set; both keys close the
      // prompt.
      if (this.inputBlocked && this.promptKind == 1 && this.promptId == 11) {
         switch(Canvas.keyCode) {
            case -7:
               this.closePrompt();
               return;
            case -6:
            case -5:
            case 53:
               if (this.yesSelected) {
                  Canvas.exitApp();
               }

               this.closePrompt();
               return;
            default:
               break;
         }
      }

      if (this.inputBlocked && this.promptKind == 1 && this.promptId == 12) {
         switch(Canvas.keyCode) {
            case -7:
               this.closePrompt();
               return;
            case -6:
            case -5:
            case 53:
               if (this.yesSelected) {
                  this.returnToMainMenu();
               }

               this.closePrompt();
               return;
            default:
               break;
         }
      }

      for (int i = 0; i < 5; ++i) {
         this.sprites.getImage(23);
         // Both strips use row 0 for the highlighted entry: the frame strip's other version starts
         // 18 px down and the label strip's 49 px across.
         ImageUtil.drawRegion(this.sprites.image, 120, 122 + i * 25, 0, this.menuCursor == i ? 0 : 18, 112, 18, 17);
         this.sprites.getImage(22);
         ImageUtil.drawRegion(this.sprites.image, 120, 122 + i * 25 + 2, this.menuCursor == i ? 0 : 49, i * 13, 49, 13, 17);
      }

      if (this.inputBlocked) {
         return;
      }

      int choice = -1;
      switch(Canvas.keyCode) {
         case -6:
         case -5:
         case 53:
            choice = this.menuCursor;
            break;
         case -2:
         case 56:
            this.playSound(9);
            this.menuCursor = Canvas.nextIndex(this.menuCursor, 5, true);
            break;
         case -1:
         case 50:
            this.playSound(9);
            this.menuCursor = Canvas.prevIndex(this.menuCursor, 5, true);
            break;
         default:
            break;
      }

      switch(choice) {
         // Entries 0 and 1 both go to state 10 and differ only in slotMode. Entry 4 asks for
         // confirmation first, and drawSystemTab handles the answer under promptId 12.
         case 0:
            this.slotMode = 1;
            this.mode3 = 0;
            this.dialogMode = -1;
            ActivationScreen.setState(10);
            return;
         case 1:
            this.slotMode = 2;
            this.mode3 = 0;
            this.dialogMode = -1;
            ActivationScreen.setState(10);
            return;
         case 2:
            ActivationScreen.setState(8);
            return;
         case 3:
            ActivationScreen.setState(3);
            return;
         case 4:
            this.openChoice(Strings.texts[32], true, 12);
            break;
         default:
            break;
      }
   }

   /**
    * Stack size of a list entry. Groups and items (kinds 1 and 4) return 0, so drawSlot shows no
    * count for them.
    */
   private int countItems(int kind, int level) {
      switch(kind) {
         case 0:
            return this.questItemCounts[level];
         case 2:
            return this.cardCounts[level];
         case 3:
            return this.potionCounts[level];
         default:
            return 0;
      }
   }

   /**
    * Takes one card or potion from the given row; other kinds are left unchanged. The count is not
    * checked against zero here.
    */
   public final void consumeItem(int kind, int level) {
      switch(kind) {
         case 2:
            this.cardCounts[level]--;
            break;
         case 3:
            this.potionCounts[level]--;
            return;
         default:
            break;
      }
   }

   /**
    * Public access to the stack size used by the slot drawing.
    */
   public final int getItemCount(int kind, int level) {
      return this.countItems(kind, level);
   }

   /**
    * Public access to the shared icon numbering.
    */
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

   /**
    * Name of a list entry; an unknown kind gives an empty string.
    */
   private String itemName(int kind, int level) {
      switch(kind) {
         case 0:
            return this.questItemNames[level];
         case 1:
            return this.groupNames[level];
         case 2:
            return this.cardNames[level];
         case 3:
            return this.potionNames[level];
         case 4:
            return this.itemNames[level];
         default:
            return "";
      }
   }

   /**
    * Description of a list entry; an unknown kind gives an empty string.
    */
   private String itemDescription(int kind, int level) {
      switch(kind) {
         case 0:
            return this.questItemDescriptions[level];
         case 1:
            return this.groupDescriptions[level];
         case 2:
            return this.cardDescriptions[level];
         case 3:
            return this.potionDescriptions[level];
         case 4:
            return this.itemDescriptions[level];
         default:
            return "";
      }
   }

    /** Draws the list of items of one tab (1 or 2) with its description line. */
    private void drawItemList(Graphics graphics, int tab, int frameStyle) {
        graphics.setColor(15320869);
        graphics.drawLine(30, 220, 210, 220);
        graphics.drawLine(205, 100, 205, 215);
        sprites.getImage(15);
        // The thumb moves over 115 px: with 6 entries and the cursor on 3, it sits at 100 + 3 *
        // 115 / 5 = 169.
        Canvas.graphics.drawImage(sprites.image, 205, 100 + (entryKinds.length == 1 ? 0 : menuCursor * 115 / (entryKinds.length - 1)), 3);
        int y = 100;
        // Returns after the track is drawn, so an empty list shows only the track and thumb, and
        // every later read of entryRows[menuCursor] can assume at least one entry.
        if (entryRows.length <= 0) {
            return;
        }
        // An entry counts as locked while its bought flag is false.
        boolean locked = tab == 1 ? !boughtFlagsA[entryRows[menuCursor]] : !boughtFlagsB[entryRows[menuCursor]];
        String progress = tab == 1
                ? new StringBuffer().append(itemLevels[entryRows[menuCursor]]).append("/").append(itemMaxLevels[entryRows[menuCursor]]).toString()
                : new StringBuffer().append(groupLevels[entryRows[menuCursor]]).append("/").append(groupMaxLevels[entryRows[menuCursor]]).toString();
        // Tab 1 cost is level * ITEM_POWER_STEP + ITEM_POWER_BASE of the selected item; e.g. level 2,
        // step 30, base 10 gives 70. On any other tab this is 100 and goes unused.
        int costA = tab == 1 ? menuCursor >= 0 && menuCursor < entryRows.length
                ? itemLevels[entryRows[menuCursor]] * ITEM_POWER_STEP[entryRows[menuCursor]] + ITEM_POWER_BASE[entryRows[menuCursor]] : menuCursor : 100;
        // Tab 2 cost is (level * GROUP_POWER_STEP + GROUP_POWER_BASE) * GROUP_POWER_FACTOR; e.g. level 1, step 20, base
        // 5, factor 2 gives 50.
        int costB = tab == 2 ? menuCursor >= 0 && menuCursor < entryRows.length
                ? (groupLevels[entryRows[menuCursor]] * GROUP_POWER_STEP[entryRows[menuCursor]] + GROUP_POWER_BASE[entryRows[menuCursor]]) * GROUP_POWER_FACTOR[entryRows[menuCursor]] : menuCursor : 100;
        int cost = tab == 1 ? costA : tab == 2 ? costB : 100;
        int style = -1;
        // Frame style 0 (pause tabs) shows footer icon 1 when locked, style 1 (buy) shows icon 2
        // when not yet bought, and style 2 (upgrade) shows icon 3 while the level is below its
        // cap; otherwise no left icon.
        switch (frameStyle) {
            case 0:
                style = locked ? 1 : -1;
                break;
            case 1:
                style = locked ? 2 : -1;
                break;
            case 2:
                style = (tab == 1 ? itemLevels[entryRows[menuCursor]] < itemMaxLevels[entryRows[menuCursor]]
                        : groupLevels[entryRows[menuCursor]] < groupMaxLevels[entryRows[menuCursor]]) ? 3 : -1;
                break;
            default:
                break;
        }
        String message;
        if (locked) {
            message = Strings.texts[33];
        } else {
            // Bought entries show progress; group rows 1 to 3 show no cost, and all others append
            // the cost between texts 35 and 36.
            message = new StringBuffer().append(Strings.texts[34]).append(progress)
                    .append(entryRows[menuCursor] >= 1 && entryRows[menuCursor] <= 3 && tab == 2 ? "\uff0c"
                    : new StringBuffer().append("\uff0c").append(Strings.texts[35]).append(cost).append(Strings.texts[36]).toString())
                    .toString();
        }
        drawFooterIcons(30, 100, 180, 160, style, 0);
        // At most five rows are shown, starting at listTop.
        for (int row = listTop; row < entryKinds.length && row < listTop + 5; row++) {
            drawSlot(40, y + 5, iconIndex(entryKinds[row], entryRows[row]), menuCursor == row, 0);
            graphics.setColor(9371635);
            String name = itemName(entryKinds[row], entryRows[row]);
            int textY = y + 2;
            if (nameScrollX == -1000) {
                nameScrollX = 50;
            }
            int stringWidth = Canvas.font.stringWidth(name);
            if (row != menuCursor) {
                Canvas.graphics.setClip(70, textY, 100, 22);
                Canvas.graphics.drawString(name, 70, textY, 20);
                Canvas.graphics.setClip(0, 0, 240, 320);
            } else {
                // the selected name scrolls when it is wider than its box
                if (stringWidth <= 100) {
                    Canvas.graphics.drawString(name, 70, textY, 20);
                } else {
                    Canvas.graphics.setClip(70, textY, 100, 22);
                    // A name wider than 100 px scrolls left 2 px per frame from x 120. A 150 px
                    // name resets once 170 - nameScrollX drops below 70 - 150 = -80, then enters
                    // again from x 170.
                    Canvas.graphics.drawString(name, 170 - nameScrollX, textY, 20);
                    nameScrollX += 2;
                    if (170 - nameScrollX < 70 - stringWidth) {
                        nameScrollX = 0;
                    }
                }
                Canvas.graphics.setClip(0, 0, 240, 320);
            }
            if (row == menuCursor) {
                dialogX = 70;
                dialogY = y + 2;
            }
            y += 22;
        }
        // Locked entries show only the locked message, without a description.
        boolean isLocked = message.equals(Strings.texts[33]);
        graphics.setColor(9371635);
        drawScrollingText(new StringBuffer().append(message)
                .append(isLocked ? "" : itemDescription(entryKinds[menuCursor], entryRows[menuCursor])).toString(), 40, 231, 160, 18, true, 17);
        // Navigation is ignored while busy2 or slotPickerOpen is set, so the list stays still under an
        // open dialog.
        if (!busy2 && !slotPickerOpen) {
            switch (Canvas.keyCode) {
                case -2:
                case 56:
                    menuCursor = Canvas.nextIndex(menuCursor, entryKinds.length, true);
                    // The five-row window follows the cursor: stepping to row 5 with listTop 0
                    // moves listTop to 1.
                    if (menuCursor >= listTop + 5) listTop = menuCursor - 5 + 1;
                    if (menuCursor < listTop) listTop = menuCursor;
                    descScrollX = -1000;
                    nameScrollX = -1000;
                    break;
                case -1:
                case 50:
                    menuCursor = Canvas.prevIndex(menuCursor, entryKinds.length, true);
                    if (menuCursor >= listTop + 5) listTop = menuCursor - 5 + 1;
                    if (menuCursor < listTop) listTop = menuCursor;
                    descScrollX = -1000;
                    nameScrollX = -1000;
                    break;
                default:
                    break;
            }
        }
        if (5 >= entryKinds.length) {
            return;
        }
    }

    /**
     * Draws one 22 by 22 cell: the frame, the animated highlight when selected, the icon centred
     * from djImages when it is 0 to 76, and the count when above 1. A negative icon draws an empty
     * cell.
     */
    private void drawSlot(int x, int y, int icon, boolean selected, int count) {
        Canvas.drawRegion(sprites.getImage(73), x, y, 0, 0, 22, 22);
        if (selected) {
            sprites.getImage(74);
            // The highlight cycles over three 22-pixel frames, each held for two calls, because
            // highlightTick runs 0 to 5 and is halved.
            Canvas.drawRegion(sprites.image, x, y, highlightTick / 2 * 22, 0, 22, 22);
            ++highlightTick;
            highlightTick %= 6;
        }
        if (icon < 77 && icon >= 0) {
            Canvas.graphics.drawImage(djImages.getImage(icon), x + 11, y + 11, 3);
        }
        if (count > 1) {
            drawPaddedNumber(x + 22, y + 21 - 7, count, true, 1);
        }
    }

    /**
     * Draws a line of text in the description box, scrolling it horizontally
     * when it is too wide.
     */
    private void drawScrollingText(String text, int x, int y, int w, int h, boolean flag, int align) {
        if (descScrollX == -1000) {
            descScrollX = 80;
        }
        int tw;
        // Text up to 160 px wide is centred at x 120. Wider text starts at x 200 - 80 = 120 and
        // moves 5 px left per frame until its right end passes x 40, then restarts at x 200.
        if ((tw = Canvas.font.stringWidth(text)) <= 160) {
            Canvas.graphics.setClip(40, 231, 160, 18);
            Canvas.graphics.drawString(text, 120, 231, 17);
        } else {
            Canvas.graphics.setClip(40, 231, 160, 18);
            Canvas.graphics.drawString(text, 200 - descScrollX, 231, 20);
            descScrollX += 5;
            if (200 - descScrollX < 40 - tw) {
                descScrollX = 0;
            }
        }
        Canvas.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Potion shop, state 11: up to five potion rows with icons and names, the description, the
     * gold balance, and a quantity box. A purchase costs potionPrices times quantity and needs at
     * least that much gold.
     */
    private void drawShop(Graphics graphics) {
        drawTabs(graphics, 120, 50, 11);
        drawPanelFrame(30, 100, 180, 160);
        drawFooterIcons(30, 100, 180, 160, 0, 0);
        graphics.setColor(15320869);
        graphics.drawLine(30, 220, 210, 220);
        int y = 100;
        // List 0 has four rows and is drawn 10 px lower; other lists 2 px lower.
        int offset = entryKinds.length == 4 ? 10 : 2;
        for (int i = listTop; i < entryKinds.length && i < listTop + 5; i++) {
            // Shop icons use the same offset 25 as iconIndex for potions, plus the row's icon
            // value.
            drawSlot(40, offset + y, 25 + potionIcons[entryRows[i]], menuCursor == i, 0);
            graphics.setColor(9371635);
            graphics.drawString(potionNames[entryRows[i]], 70, offset + y + 2, 20);
            y += 22;
        }
        if (!quantityOpen) {
            switch (Canvas.keyCode) {
                case -2:
                case 56:
                    descScrollX = -1000;
                    menuCursor = Canvas.nextIndex(menuCursor, entryKinds.length, true);
                    if (menuCursor >= listTop + 5) listTop = menuCursor - 5 + 1;
                    if (menuCursor < listTop) listTop = menuCursor;
                    break;
                case -1:
                case 50:
                    descScrollX = -1000;
                    menuCursor = Canvas.prevIndex(menuCursor, entryKinds.length, true);
                    if (menuCursor >= listTop + 5) listTop = menuCursor - 5 + 1;
                    if (menuCursor < listTop) listTop = menuCursor;
                    break;
                default:
                    break;
            }
            if (5 < entryKinds.length) {
                Canvas.graphics.setColor(1611181);
                Canvas.graphics.drawLine(190, 106, 190, 204);
                sprites.getImage(57);
                // The thumb moves over 98 px, shown only when more than five rows exist.
                Canvas.graphics.drawImage(sprites.image, 190, 106 + menuCursor * 98 / (entryKinds.length - 1), 3);
            }
        }
        drawScrollingText(itemDescription(entryKinds[menuCursor], entryRows[menuCursor]), 40, 231, 160, 18, true, 17);
        sprites.getImage(63);
        graphics.drawImage(sprites.image, 134, 255, 24);
        drawPaddedNumber(126, 255, gold, true, 1);
        sprites.getImage(65);
        graphics.drawImage(sprites.image, 126 - new StringBuffer().append(gold).append("").toString().length() * 7, 251, 24);
        if (!quantityOpen) {
            switch (Canvas.keyCode) {
                case -7:
                    ActivationScreen.setState(6);
                    break;
                case -6:
                case -5:
                case 53:
                    // Confirm opens the quantity box at 1 and returns, so the box's own keys are
                    // not read in this frame.
                    quantity = 1;
                    quantityOpen = true;
                    return;
                default:
                    break;
            }
            return;
        }
        int idx = menuCursor;
        drawBorder(70, 110, 100, 100);
        drawSlot(109, 115, iconIndex(entryKinds[idx], entryRows[idx]), false, 0);
        graphics.setColor(15320869);
        graphics.drawString(itemName(entryKinds[idx], entryRows[idx]), 120, 155, 33);
        graphics.drawLine(70, 160, 170, 160);
        graphics.drawString(Strings.texts[37], 120, 165, 17);
        drawQuantityArrows(120, 200, 50);
        drawPaddedNumber(113, 197, quantity, false, 2);
        // The buy prompt (promptId 10) takes the keys while it is open.
        if (inputBlocked && promptKind == 1 && promptId == 10) {
            switch (Canvas.keyCode) {
                case -7:
                    closePrompt();
                    return;
                case -6:
                case -5:
                case 53:
                    if (yesSelected) {
                        closePrompt();
                        quantityOpen = false;
                        int price = potionPrices[entryRows[idx]];
                        int total = quantity * price;
                        new StringBuffer().append("\u5f53\u524d\u4f59\u989d\uff1a").append(gold)
                                .append(" \u4ef7\u683c\uff1a").append(price).append("\u8d2d\u4e70\u4e86:").append(quantity)
                                .append(" \u9700\u8981\u91d1\u5e01\uff1a").append(total).toString();
                        if (quantity == 0) {
                            openPrompt(Strings.texts[49], 20, false);
                            break;
                        }
                        // With enough gold the count is added and the gold taken: 3 units at price
                        // 40 need 120 gold.
                        if (gold >= total) {
                            potionCounts[entryRows[idx]] += quantity;
                            gold -= total;
                            openPrompt(new StringBuffer().append(Strings.texts[50]).append(gold).toString(), 20, false);
                            new StringBuffer().append("\u5f53\u524d\u8d2d\u4e70\u4e86 ").append(itemName(entryKinds[idx], entryRows[idx]))
                                    .append(" ").append(quantity).append(" \u4e2a").toString();
                            break;
                        }
                        openPrompt(Strings.texts[48], 20, false);
                        new StringBuffer().append("\u5f53\u524d\u4f59\u989d\u4e0d\u8db3 ")
                                .append(itemName(entryKinds[idx], entryRows[idx])).append(" ").append(quantity).append(" \u4e2a").toString();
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
        switch (Canvas.keyHoldTicks >= 5 ? Canvas.repeatKey : Canvas.keyCode) {
            case -7:
                closePrompt();
                break;
            case -4:
            case 54:
                if (!inputBlocked) {
                    if (quantity < 99) {
                        quantity += 1;
                    }
                    break;
                }
                return;
            case -3:
            case 52:
                if (!inputBlocked) {
                    if (quantity > 1) {
                        quantity -= 1;
                    }
                    break;
                }
                return;
            default:
                break;
        }
        switch (Canvas.keyCode) {
            case -7:
                quantityOpen = false;
                break;
            case -6:
            case -5:
            case 53:
                // Confirm asks for purchase confirmation with promptId 10.
                openChoice(Strings.texts[38], true, 10);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the two halves of sprite 8 as arrows at x 95 and 145 around y 200, pushed outward by 0
     * to 2 px as quantityBoxTick advances.
     */
    private void drawQuantityArrows(int x, int y, int w) {
        sprites.getImage(8);
        int halfW = sprites.image.getWidth() / 2;
        int h = sprites.image.getHeight();
        Canvas.drawRegion(sprites.image, 95 - quantityBoxTick / 2 % 3, 200 - h / 2, 0, 0, halfW, h);
        Canvas.drawRegion(sprites.image, 145 - halfW + quantityBoxTick / 2 % 3, 200 - h / 2, halfW, 0, halfW, h);
        quantityBoxTick++;
    }

    /** Set the cursor options (Y/N) list. */
    public final void setChoices(String[] labels, int selected) {
        this.labels = labels;
        // The cursor starts at 0; the checks keep it inside a non-empty labels array.
        choiceCursor = 0;
        if (choiceCursor < 0) choiceCursor = 0;
        if (choiceCursor >= labels.length) choiceCursor = labels.length - 1;
        // Speaker 0, unflipped, for the portrait that drawChoiceMenu draws.
        currentId = 0;
        dirty = false;
    }

    /** Draw the Y/N options menu. */
    private void drawChoiceMenu(Graphics g) {
        drawPortrait(6, 237);
        drawPanelFrame(6, 248, 228, 60);
        // Two rows, 26 px apart from y 256, with the highlighted row coloured and bracketed.
        for (int i = 0; i < 2; i++) {
            if (i == choiceCursor) {
                sprites.getImage(75);
                Canvas.graphics.drawImage(sprites.image, 120 - Canvas.font.stringWidth(labels[i]) / 2 - 10, 256 + i * 26 + 9, 10);
                Canvas.drawMirrored(sprites.image, 120 + Canvas.font.stringWidth(labels[i]) / 2 + 10, 256 + i * 26 + 9, 6);
            }
            g.setColor(choiceCursor == i ? 16745992 : 16777215);
            g.drawString(labels[i], 120, 256 + i * 26, 17);
        }

        switch (Canvas.keyCode) {
            case -1:
            case 50:
                choiceCursor = Canvas.prevIndex(choiceCursor, 2, true);
                return;
            case -2:
            case 56:
                choiceCursor = Canvas.nextIndex(choiceCursor, 2, true);
                return;
            case -5:
            case -6:
            case 53:
                // The first row acts on Strings.menuIndex: 0 to 3 open the buy (12) or upgrade
                // (13) screen for groups or items, 4 the key shop, and 5 refills HP and MP.
                if (choiceCursor == 0) {
                    switch (Strings.menuIndex) {
                        case 0:
                            listTop = 0;
                            mode2 = 2;
                            ActivationScreen.setState(12);
                            owner.stopScript();
                            return;
                        case 1:
                            listTop = 0;
                            mode2 = 1;
                            ActivationScreen.setState(12);
                            owner.stopScript();
                            return;
                        case 2:
                            listTop = 0;
                            mode2 = 2;
                            ActivationScreen.setState(13);
                            owner.stopScript();
                            return;
                        case 3:
                            listTop = 0;
                            mode2 = 1;
                            ActivationScreen.setState(13);
                            owner.stopScript();
                            return;
                        case 4:
                            owner.stopScript();
                            ActivationScreen.setState(21);
                            return;
                        case 5:
                            closePrompt();
                            openPrompt(Strings.texts[39], 15, false);
                            EnemyData.playerMp = EnemyData.playerMaxMp;
                            EnemyData.playerHp = EnemyData.playerMaxHp;
                            return;
                        default:
                            return;
                    }
                } else {
                    // The second choice starts scripts 18 to 22, or, for
                    // menuIndex 5, opens screen 10 with the dialog state reset.
                    switch (Strings.menuIndex) {
                        case 0:
                            owner.stopScript();
                            owner.startScript(18, true);
                            return;
                        case 1:
                            owner.stopScript();
                            owner.startScript(19, true);
                            return;
                        case 2:
                            owner.stopScript();
                            owner.startScript(20, true);
                            return;
                        case 3:
                            owner.stopScript();
                            owner.startScript(21, true);
                            return;
                        case 4:
                            owner.stopScript();
                            owner.startScript(22, true);
                            return;
                        case 5:
                            closePrompt();
                            owner.stopScript();
                            slotMode = 1;
                            mode3 = 0;
                            dialogMode = -1;
                            ActivationScreen.setState(10);
                            return;
                        default:
                            return;
                    }
                }
            // The right soft key only stops the script.
            case -7:
                owner.stopScript();
                return;
            default:
                return;
        }
    }

    /**
     * Returns null for any arguments.
     */
    public final BinReader getIcon(int a, int b) {
        return null;
    }

    /**
     * Draws the in-game HUD: corner frames once after needsRedraw is set, the area title, corner
     * art, the player panel with timed-effect icons and their timers, the HP and MP bars, a bottom
     * strip, and the quick-slot row except in stages 3 and 11 and while a menu is open.
     */
    public final void drawHud(Graphics g, boolean static_) {
        if (needsRedraw) {
            sprites.getImage(18);
            int frameWidth = sprites.image.getWidth();
            sprites.image.getHeight();
            ImageUtil.drawFrame(sprites.image, 0, 0, 20, 0);
            // The four corner frames come from sprite 18, and the inner pieces from sprite 17 sit
            // one frame width in from each side.
            ImageUtil.drawFrame(sprites.image, TileMap.screenWidth, 0, 24, 2);
            ImageUtil.drawFrame(sprites.image, 0, TileMap.viewHeight, 36, 1);
            ImageUtil.drawFrame(sprites.image, TileMap.screenWidth, TileMap.viewHeight, 40, 3);
            sprites.getImage(17);
            ImageUtil.drawFrame(sprites.image, frameWidth, 0, 20, 3);
            ImageUtil.drawFrame(sprites.image, TileMap.screenWidth - frameWidth, 0, 24, 1);
            ImageUtil.drawFrame(sprites.image, frameWidth, TileMap.viewHeight, 36, 2);
            ImageUtil.drawFrame(sprites.image, TileMap.screenWidth - frameWidth, TileMap.viewHeight, 40, 0);
            needsRedraw = false;
        }
        ImageUtil.fillRect(0, 0, 240, 20, 0, 40);
        sprites.getImage(21);
        // The title row comes from GameFlags.areaTitleRow(), in 13 px rows of sprite 21.
        ImageUtil.drawRegion(sprites.image, 120, 3, 0, 13 * GameFlags.areaTitleRow(), 90, 13, 17);
        Canvas.drawAt(sprites.getImage(16), 0, 320 - (sprites.getImage(16).getHeight() >> 1) - 5, 2);
        Canvas.drawAt(sprites.getImage(16), 240 - sprites.getImage(16).getWidth(), 320 - (sprites.getImage(16).getHeight() >> 1) - 5, 0);
        Canvas.drawAt(sprites.getImage(72), 240 - sprites.getImage(72).getWidth(), 0, 2);
        Canvas.drawAt(sprites.getImage(72), 0, 0, 0);
        int cornerHeight = sprites.getImage(72).getHeight();
        sprites.getImage(24);
        g.drawImage(sprites.image, 0, cornerHeight, 20);
        sprites.image.getHeight();
        // Animation value 0 to 90 in steps of 10, from the frame count, passed to setFrame for the
        // effect icons.
        int frame = Canvas.frameCount() % 10 * 10;
        int firstRowY = cornerHeight + sprites.image.getHeight() + 10;
        for (int j = 0; j < 3; j++) {
            int rowY = firstRowY + j * 20;
            // Each of the three effectTimers entries counts down once per frame while ActivationScreen.state is
            // 6; the number shown is that count divided by 10.
            if (effectTimers[j] > 0) {
                int timeLeft = effectTimers[j] / 10;
                if (djImages == null) {
                    loadDjAssets();
                }
                // Effect j uses dj image 20 + j, and its time is drawn right of the icon.
                djImages.setFrame(j + 20, (byte) -1, frame);
                int width = djImages.image.getWidth();
                Canvas.drawAt(djImages.image, 0, rowY, 0);
                sprites.getImage(45);
                drawPaddedNumber(width + 2, rowY + 5, timeLeft, false, 1);
                if (ActivationScreen.state == 6) {
                    effectTimers[j]--;
                }
            }
        }
        g.setColor(0);
        // Blacks out the empty part of the 52-pixel HP bar; e.g. 30 of 100 HP covers 36 pixels
        // starting at x 58. playerMaxHp and playerMaxMp must not be zero.
        g.fillRect(43 + EnemyData.playerHp * 52 / EnemyData.playerMaxHp, cornerHeight + 21, (EnemyData.playerMaxHp - EnemyData.playerHp) * 52 / EnemyData.playerMaxHp, 4);
        g.setColor(0);
        g.fillRect(39 + EnemyData.playerMp * 45 / EnemyData.playerMaxMp, cornerHeight + 31, (EnemyData.playerMaxMp - EnemyData.playerMp) * 45 / EnemyData.playerMaxMp, 4);
        drawFraction(93, cornerHeight + 13, EnemyData.playerHp, EnemyData.playerMaxHp);
        drawFraction(103, cornerHeight + 25, EnemyData.playerMp, EnemyData.playerMaxMp);
        g.setColor(0);
        // Green-outlined black strip across the bottom of the screen.
        g.fillRect(0, 315, 240, 4);
        g.setColor(65280);
        g.drawRect(0, 315, 240, 4);
        sprites.getImage(42);
        g.drawImage(sprites.image, 0, 320, 36);
        // The quick slot row is hidden in phases 3 and 11 and while a menu is open.
        if (GameConfig.stage != 3 && GameConfig.stage != 11 && !GameFlags.inMenu) {
            drawSlotRow(45, 320 - sprites.getImage(71).getHeight() - 5, quickSlot, true);
        }
    }

    /**
     * Draws the five quick slots at x 45 + 30i, each with its small key number, item icon and
     * count, plus the highlight frame on selectedSlot. With animate set, the highlight cycles
     * through frames while animating is set and then stays on frame 10 of sprite 71.
     */
    private void drawSlotRow(int x, int y, int selectedSlot, boolean animate) {
        if (!animate) {
            // Only reached when animate is false, so the frame offset is always 0 and slotHighlightTick is
            // not advanced here.
            Canvas.drawRegion(this.sprites.getImage(71), (selectedSlot * 30) + 45, y, 36 * (animate ? this.slotHighlightTick++ % 4 : 0), 0, 36, 28);
        }
        for (int i = 0; i < 5; i++) {
            this.sprites.getImage(71);
            int px = (i * 30) + 45;
            Canvas.drawRegion(this.sprites.image, px, y, 0, 0, 36, 28);
            // The small slot numbers are 5 px glyphs from sprite 9 at i * 5.
            Canvas.drawRegion(this.sprites.getImage(9), (i * 30) + 45 + 28, y + 21, i * 5, 0, 5, 5);
            int icon = iconIndex(quickSlotKinds[i], quickSlotRows[i]);
            int count = countItems(quickSlotKinds[i], quickSlotRows[i]);
            int itemY0 = y + 3;
            int itemX0 = i * 30 + 45 + 4;
            if (icon < 77 && icon >= 0) {
                // In the frame the icon pack first opens, that slot's icon and count are skipped.
                if (this.djImages == null) {
                    this.loadDjAssets();
                    continue;
                }
                Canvas.graphics.drawImage(this.djImages.getImage(icon), itemX0 + 11, itemY0 + 11, 3);
            }
            if (count > 1) {
                drawPaddedNumber(itemX0 + 22, (itemY0 + 21) - 7, count, true, 1);
            }
        }
        if (animate) {
            // After 11 ticks the highlight stops animating.
            if (this.slotHighlightTick > 10) {
                this.slotHighlightTick = 0;
                animating = false;
            }
            Canvas.drawRegion(this.sprites.getImage(71), (selectedSlot * 30) + 45, y, 36 * (animating ? animate ? this.slotHighlightTick++ % 4 : 0 : 10), 0, 36, 28);
        }
    }

    /**
     * Quick-slot picker over the pause tabs. Left and right choose a slot, and the right soft key
     * cancels with quickSlot 10. The first confirm arms the picker; the next one stores the entry
     * under the list cursor in the chosen slot and closes the picker.
     */
    private void updateSlotPicker(Graphics g) {
        if (slotPickerOpen) {
            animating = true;
            drawBorder(37, 155, 165, 38);
            drawSlotRow(45, 160, quickSlot, true);
            switch (Canvas.keyCode) {
                case -7:
                    slotPickerOpen = false;
                    quickSlot = 10;
                    busy2 = false;
                    dialogMode = -1;
                    break;
                case -6:
                case -5:
                case 53:
                    // The first confirm arms the choice, the next one stores the cell in the chosen slot
                    if (dialogMode == 20) {
                        int slot = quickSlot;
                        int kind = entryKinds[menuCursor];
                        int level = entryRows[menuCursor];
                        int m = kind;
                        int e2 = slot;
                        // A selection outside quickSlotKinds (such as 10 after a cancel) stores
                        // nothing but still closes the picker.
                        if (slot < quickSlotKinds.length) {
                            for (int i = 0; i < quickSlotKinds.length; i++) {
                                if (quickSlotKinds[i] == m && quickSlotRows[i] == level) {
                                    quickSlotKinds[i] = -1;
                                    quickSlotRows[i] = -1;
                                }
                            }
                            quickSlotKinds[e2] = m;
                            quickSlotRows[e2] = level;
                        }
                        busy2 = false;
                        slotPickerOpen = false;
                    }
                    dialogMode = 20;
                    break;
                case -4:
                case 54:
                    quickSlot = Canvas.nextIndex(quickSlot, 5, true);
                    break;
                case -3:
                case 52:
                    quickSlot = Canvas.prevIndex(quickSlot, 5, true);
                    break;
            }
        }
    }

    /** Math.max(current - amount, 0) - clamped subtraction */
    public static int clampedSub(int current, int amount) {
        int r;
        if ((r = current - amount) < 0) r = 0;
        return r;
    }

    /** Math.min(current + amount, max) - clamped addition */
    public static int addCapped(int current, int amount, int max) {
        int r;
        if ((r = current + amount) > max) r = max;
        return r;
    }

    /**
     * Applies an effect by its icon code. 20 to 22 (card rows 4 to 6) start timed effects, and 25
     * to 30 (potion rows 0 to 5) restore HP or MP like the inventory. 7 to 15 (group rows 0 to 8)
     * only test whether enough MP is left and return true if so. Every other path returns false.
     */
    public static boolean applyItemEffect(int effectCode) {
        switch (effectCode) {
            case 20:
                // Codes 20-22 each set one effectTimers entry to frameLimit.
                effectTimers[0] = frameLimit;
                break;
            case 21:
                effectTimers[1] = frameLimit;
                break;
            case 22:
                effectTimers[2] = frameLimit;
                break;
            case 25:
                EnemyData.playerHp = addCapped(EnemyData.playerHp, (EnemyData.playerMaxHp * 20) / 100, EnemyData.playerMaxHp);
                break;
            case 26:
                EnemyData.playerHp = addCapped(EnemyData.playerHp, (EnemyData.playerMaxHp * 40) / 100, EnemyData.playerMaxHp);
                break;
            case 27:
                EnemyData.playerHp = addCapped(EnemyData.playerHp, (EnemyData.playerMaxHp * 80) / 100, EnemyData.playerMaxHp);
                break;
            case 28:
                EnemyData.playerMp = addCapped(EnemyData.playerMp, (EnemyData.playerMaxMp * 50) / 100, EnemyData.playerMaxMp);
                break;
            case 29:
                EnemyData.playerMp = addCapped(EnemyData.playerMp, (EnemyData.playerMaxMp * 75) / 100, EnemyData.playerMaxMp);
                break;
            case 30:
                EnemyData.playerMp = addCapped(EnemyData.playerMp, (EnemyData.playerMaxMp * 100) / 100, EnemyData.playerMaxMp);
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
                if (effectCode == 8) {
                    if (EnemyData.playerMp > 20) return true;
                } else if (effectCode == 9) {
                    // Code 9 also needs recordState -1 or 0 and an unlocked item.
                    if (EnemyData.playerMp > 8 && (EnemyAi.recordState == -1 || EnemyAi.recordState == 0)) {
                        if (!Strings.isItemLocked()) {
                            return true;
                        }
                    }
                } else if (effectCode == 10) {
                    if (EnemyData.playerMp > 10) return true;
                } else if (effectCode == 11) {
                    if (EnemyData.playerMp > 10) return true;
                } else if (effectCode == 12) {
                    if (EnemyData.playerMp > 15) return true;
                } else if (effectCode == 13) {
                    if (EnemyData.playerMp > 20) return true;
                } else if (effectCode == 14) {
                    if (EnemyData.playerMp > 25) return true;
                } else if (effectCode == 15) {
                    if (EnemyData.playerMp > 30) return true;
                }
                break;
        }
        return false;
    }
    
    /**
     * Starts a PollLoop on a new thread and keeps it in loader.
     */
    public static void startLoader() {
        loader = new PollLoop();
        new Thread(loader).start();
    }
    
    /**
     * Plays a sound code only while EnemyAi.autoMove is set: codes 0 to 6, 19 and 20 as loops, and
     * 7 and 8 once. Any other code does nothing.
     */
    public static void playSound(int code) {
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
                Canvas.playLoop(ActivationScreen.loadSound(soundPaths[code]));
                return;
            case 7:
            case 8:
                Canvas.playClip(ActivationScreen.loadSound(soundPaths[code]), false);
                break;
        }
    }

    /**
     * Applies the music volume: starts the music when previousVolume is 0 and newVolume is positive,
     * stops it when newVolume is 0, otherwise only updates the level.
     */
    private void setVolume(int previousVolume, int newVolume) {
        // Music is restarted only when previousVolume is 0; other calls only change the level, and a newVolume of 0
        // stops the sound and mutes it.
        if (previousVolume == 0 && newVolume > 0) {
            Canvas.volume = volumeLevels[volumeIndex];
            playSound(0);
        } else {
            if (newVolume == 0) {
                Canvas.stopSound();
                Canvas.volume = 0;
            } else {
                Canvas.volume = volumeLevels[volumeIndex];
                Canvas.applyVolume();
            }
        }
    }

    /**
     * Selects and plays the music for the current app state and scene.
     */
    private void playSceneMusic() {
        if (!EnemyAi.autoMove) {
            return;
        }
        // States 0 and 2 always use track 0; other states pick by scene, and ordinary scenes get one
        // of the first three stageTracks at random.
        if (ActivationScreen.state != 2 && ActivationScreen.state != 0) {
            // Stage 3 plays code 3, stage 11 plays code 4, and the listed stages play code 6; any
            // other stage picks one of stageTracks 0 to 2.
            if (GameConfig.stage == 3) {
                playSound(3);
                return;
            }
            if (GameConfig.stage == 11) {
                playSound(4);
                return;
            }
            if (GameConfig.stage == 10 || GameConfig.stage == 2 || GameConfig.stage == 23 || GameConfig.stage == 28 || GameConfig.stage == 47 || GameConfig.stage == 83) {
                playSound(6);
                return;
            }
            int trackIndex = Canvas.random() % 3;
            playSound(stageTracks[trackIndex]);
        } else {
            playSound(0);
        }
    }

    // Empties quick slot i, as a new game does for every slot.
    private void clearSlot(int i) {
        quickSlotKinds[i] = -1;
        quickSlotRows[i] = -1;
        timers[i] = 0L;
    }

    /**
     * Reads a save slot into the static game state and the table arrays, record by record in the
     * layout the save uses. The table arrays must already exist; state 10 loads them on entry.
     * recordState is set to -1 instead of being read.
     */
    private void loadSlot(int slot) {
        this.volumeIndex = Canvas.readSaveInt(1761, slot);
        int noRecord = -1;
        EnemyAi.recordState = noRecord;
        int step = Canvas.readSaveInt(369, slot);
        EnemyAi.attackTier = step;
        int savedGold = Canvas.readSaveInt(420, slot);
        gold = savedGold;
        int scene = Canvas.readSaveInt(1905, slot);
        GameConfig.stage = scene;
        int area = Canvas.readSaveInt(1953, slot);
        Strings.questId = area;
        int posX = Canvas.readSaveInt(2001, slot);
        Strings.questStep = posX;
        int posY = Canvas.readSaveInt(2049, slot);
        Strings.taskFlag = posY;
        int level = Canvas.readSaveInt(2097, slot);
        EnemyData.playerLevel = level;
        int hp = Canvas.readSaveInt(2148, slot);
        EnemyData.playerHp = hp;
        int mp = Canvas.readSaveInt(2340, slot);
        EnemyData.playerMp = mp;
        int exp = Canvas.readSaveInt(2532, slot);
        EnemyData.bonusLevel = exp;
        int attack = Canvas.readSaveInt(2724, slot);
        EnemyData.playerAttack = attack;
        int defense = Canvas.readSaveInt(2916, slot);
        EnemyData.playerDefense = defense;
        int strength = Canvas.readSaveInt(3108, slot);
        EnemyData.attackRange = strength;
        int agility = Canvas.readSaveInt(3300, slot);
        EnemyData.defense = agility;
        int luck = Canvas.readSaveInt(3492, slot);
        EnemyData.dropRate = luck;

        // HUD slots are cleared only when slotMode is 0.
        for(int i = 0; this.slotMode == 0 && i < 5; ++i) {
            this.clearSlot(i);
        }

        for(int i = 0; i < this.boughtFlagsB.length; ++i) {
            boolean[] flags = this.boughtFlagsB;
            boolean value;
            if(Canvas.readSaveInt(3969, i * 3 + slot) != 0) {
                value = true;
            } else {
                value = false;
            }

            flags[i] = value;
        }

        for(int i = 0; i < this.groupLevels.length; ++i) {
            int[] values = this.groupLevels;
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

        for(int i = 0; i < this.itemLevels.length; ++i) {
            int[] values = this.itemLevels;
            int value = Canvas.readSaveInt(5553, i * 3 + slot);
            values[i] = value;
        }

        for(int i = 0; i < this.potionCounts.length; ++i) {
            int[] values = this.potionCounts;
            int value = Canvas.readSaveInt(5844, i * 3 + slot);
            values[i] = value;
        }

        for(int i = 0; i < this.cardCounts.length; ++i) {
            int[] values = this.cardCounts;
            int value = Canvas.readSaveInt(6996, i * 3 + slot);
            values[i] = value;
        }

        for(int i = 0; i < this.questItemCounts.length; ++i) {
            int[] values = this.questItemCounts;
            int value = Canvas.readSaveInt(8724, i * 3 + slot);
            values[i] = value;
        }

        for(int i = 0; i < this.quickSlotRows.length; ++i) {
            int[] values = this.quickSlotRows;
            int value = Canvas.readSaveInt(11028, i * 3 + slot);
            values[i] = value;
        }

        for(int i = 0; i < this.quickSlotKinds.length; ++i) {
            int[] values = this.quickSlotKinds;
            int value = Canvas.readSaveInt(10068, i * 3 + slot);
            values[i] = value;
        }

        for(int i = 0; i < EnemyAi.savedPlayer.length; ++i) {
            int[] values = EnemyAi.savedPlayer;
            int value = Canvas.readSaveInt(11988, i * 3 + slot);
            values[i] = value;
        }

        for(int i = 0; i < EnemyAi.savedPartner.length; ++i) {
            int[] values = EnemyAi.savedPartner;
            int value = Canvas.readSaveInt(12756, i * 3 + slot);
            values[i] = value;
        }

        for(int i = 0; i < this.cleared.length; ++i) {
            boolean[] flags = this.cleared;
            boolean value;
            // Only an exact 1 marks a node cleared, so the -1 written by the save and the wipe
            // both read as locked.
            if(Canvas.readSaveInt(13524, i * 3 + slot) == 1) {
                value = true;
            } else {
                value = false;
            }

            flags[i] = value;
        }

        playSound(16);
    }
    
    /**
     * Activates quick slot slotIdx. A non-empty slot starts the highlight. A group (kind 1) with
     * flag set plays sound 15 and, outside stages 3 and 11, sets recordState 0, faces left in
     * pattern 2, and sets finished.
     */
    public static void selectSlot(int slotIdx, boolean flag) {
        if (quickSlotKinds[slotIdx] != -1) {
            animating = true;
            if (quickSlotKinds[slotIdx] == 1 && flag) {
                playSound(15);
                if (GameConfig.stage == 3 || GameConfig.stage == 11) {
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
        Canvas.graphics.drawImage(spr.image, 0, 320, 36);
        Canvas.graphics.drawString(text, (240 - Canvas.font.stringWidth(text)) >> 1, 160, 20);
    }
}
