package game;

import engine.lib.anim.base.FrameSource;
import engine.lib.anim.player.AnimPlayer;
import engine.lib.gfx.ImageUtil;
import engine.lib.layer.BgLayer;
import engine.lib.res.BinReader;
import engine.lib.script.ScriptRunner;
import app.vm.ScriptVm;
import engine.lib.util.Canvas;
import engine.lib.util.ChargeRequest;
import engine.lib.util.RecordReader;
import java.util.Calendar;
import javax.microedition.lcdui.Image;

public final class GameScreen implements FrameSource
{
    private GameCore owner = null;
    private RecordReader buffer1;
    private AnimPlayer coverPlayer;
    private int coverStep;
    private Canvas settings;

    private BinReader background;
    public BinReader sprites;
    private BinReader arrowImages;
    public BinReader bgImages;
    private BinReader buttonImages;
    private BinReader djImages;

    private int[] idArray;
    private int[] dqArray;
    public int selectedIndex = 0;

    private String[] itemNames;
    private String[] itemDescriptions;
    private int[] itemValues;
    private int[] itemExtras;
    public int[] itemCounts;
    public boolean[] boughtFlagsA;

    private String[] groupNames;
    private String[] groupDescriptions;
    private int[] groupValues;
    private int[] groupExtras;
    public int[] groupCounts;
    public boolean[] boughtFlagsB;
    public boolean[] enabled;

    public static final int[] LEVEL_COSTS;
    public static final int[] LEVEL_BONUS;
    public static final int[] GRID_X;
    public static final int[] GRID_Y;
    public static final int[] GRID_ROWS;

    public String[] labels2;
    private String[] descriptions3;
    private int[] labelValues;
    private int[] labelExtras;
    public int[] levelValues;

    public String[] cardNames;
    private String[] cardDescriptions;
    private int[] cardValues;
    public int[] cardCounts;
    private boolean[] cardFlags;

    public String[] names;
    private String[] descriptions0;
    private int[] nameValues;
    public int[] limits;

    private int flagBits = 0;
    private int fadeAlpha = 20;
    private RecordReader buffer2;
    private RecordReader buffer3;
    private int frameCount = 0;
    private int animPhase = 0;
    private int currentId;
    private int currentAmount;
    private boolean dirty = false;
    private int fadeSpeed = 1;
    public int delay = 120;
    private int[] frameTable = { 52, 58, 56, 55, 85, 75, 43, 59, 46, 63, 37, 44, 41, 60, 80, 100, 83, 90, 41, 48, 40, 62, 63, 69,
            76, 91, 121, 106 };
    private int frame = 0;
    private boolean exitRequested = false;
    private String message = "0\u952e\u8df3\u8fc7";
    private int mode = 0;
    private int slideX = 120;
    private boolean storyPaused = false;
    private int fadeStep = 20;
    private int scrollOffset = 0;
    private boolean showFlash = false;
    private boolean showCombo = false;
    private boolean showBonus = false;
    private boolean animFinished = false;
    private int storyLine = 0;
    private int storyTick = 0;
    private int storyDelay = 0;
    private boolean storyLocked = false;
    private BgLayer anim;
    private int comboFrame = 0;
    private int[] markX;
    private int[] markY;
    private int[] comboPos = { 109, 231, 130, 207, 183, 207 };
    private int cursorIndex = 0;
    /**
     * animStartFrames and animEndFrames are paired by index and have the same length, 19 entries.
     */
    private int[] animStartFrames = { 4, 5, 6, 7, 12, 13, 14, 7, 8, 9, 10, 7, 16, 17, 18, 18, 20, 21, 22 };
    private int[] animEndFrames = { 5, 6, 7, 12, 13, 14, 15, 8, 9, 10, 11, 16, 17, 18, 19, 20, 21, 22, 23 };
    private int[] spriteX = { 179, 284, 205, 234, 166, 231, 133, 177, 158, 167, 184, 149, 185, 132, 102, 258, 88, 297, 36,
            302, 13, 266, 48, 202, 39, 169, 54, 129, 46, 92, 80, 76, 114, 70, 161, 54, 143, 19 };
    private int[] counterPos = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 145, 166, 194, 152, 175, 142, 190, 108, 0, 0, 0,
            0, 0, 0, 0, 0, 89, 57, 0, 0, 187, 16, 119, 14 };
    private int[] bottomPos = { 155, 291, 185, 265, 217, 222, 0, 0, 100, 283, 50, 284, 12, 290, 2, 246, 138, 163, 176, 151, 175,
            141, 189, 108, 20, 176, 12, 127, 61, 93, 0, 63, 89, 55, 135, 58, 175, 16, 117, 12 };
    private int[] mapCoords = { 157, 252, 189, 226, 211, 181, 96, 138, 97, 245, 59, 246, 16, 250, 9, 199, 139, 127, 177, 118,
            168, 102, 192, 72, 29, 144, 23, 103, 69, 56, 17, 26, 84, 20, 136, 44, 190, -2, 117, -5 };
    private int offsetX = 0;
    private int blinkTimer = 0;
    private int blinkFrame = 0;
    private int lastKey2 = -2;
    private int[] bounceX = { 128, 106, 30, 105, 175 };
    private int[] bounceY = { 251, 197, 207, 229, 230 };
    private int[] bounceKind = { 1, 0, 1, 1, 1 };
    private int bounceDir = -1;
    public boolean[] cleared = new boolean[20];
    private boolean mapReady = false;
    private int mode2 = 1;
    public int mode3 = 0;
    private int actionType = 0;
    private boolean busy2 = false;
    private int[] volumeLevels = { 0, 50, 75, 100 };
    private int lives = 4;
    private int volumeIndex = 1;
    private int animFrame = 0;
    private int lastTick;
    private int idleTicks = 0;
    private int maxCombo = 5;
    private int pulse = 0;
    private int pulseTick = 0;
    private int speed = 2;
    /**
     * Seven entries, one per weekday, in the order the calendar code reads them.
     */
    private final byte[] dayOrder = { 5, 6, 7, 1, 2, 3, 4 };
    private int bounceOffset = 0;
    private int direction = 1;
    private int introCounter = 0;
    private boolean coverStarted = false;
    private int introFrame = -5;
    private int introStep = 1;
    private int hover = 0;
    private int drag = 0;
    private RecordReader activeGroup = null;
    private int hpMax = 10;
    public boolean inputBlocked = false;
    private int dialogResult = 0;
    private boolean dialogVisible = true;
    private int dialogChoice = -1;
    private static int KEY_NONE;
    private int menuOffset;
    public int menuCursor;
    private boolean editing = false;
    public static int gold;
    private int pendingKey = 0;
    private int holdTicks = 0;
    private int repeatTicks = 0;
    public int buildMode = 0;
    private boolean busy = false;
    private int pageIndex = 1;
    private static int savedStage;
    private int bannerFrame = 0;
    private String[] labels = null;
    private int lastKey = 0;
    private int[] bannerIntervals = { 10, 20, 30, 20 };
    private int dialogX;
    private int dialogY;
    private static boolean animating;
    private int mapStatus = 0;
    private boolean toggle = false;
    private int dialogMode = -1;
    public static int elapsed;
    public static int[] bestScores;
    public static int[] slotCounts;
    private static long[] timers;
    private static PollLoop loader;
    public static int[] specialLevels;
    private static String[] soundPaths;
    private int selectedDay = -1;
    private int dayCount = 0;
    private Calendar calendar;
    public static boolean finished;
    public int[] levelIds = { 3, 4, 7, 11, 12, 15, 19, 24, 29, 33, 38, 42, 48, 52, 56, 61, 66, 70, 74, 79 };
    public static boolean needsRedraw;
    public static boolean introDone;
    private static int frameLimit;
    public static int[] inventory;

    static
    {
        int[] costTable = { 5, 60, 0, 5, 10, 10, 15, 15, 20 };
        int[] bonusTable = { 0, 20, 8, 10, 10, 15, 20, 25, 30 };
        int[] kindTable = { 1, 1, 1, 0, 2, 3, 3, 3, 3 };
        LEVEL_COSTS = new int[] { 10, 0, 0, 0, 10, 10, 5, 15, 20 };
        LEVEL_BONUS = new int[] { 35, 0, 0, 0, 40, 45, 50, 55, 60 };
        GRID_X = new int[] { 2, 0, 0, 0, 2, 2, 2, 2, 2 };
        GRID_Y = new int[] { 10, 10, 15, 15, 20, 20 };
        GRID_ROWS = new int[] { 130, 140, 150, 160, 170, 180 };
        int[] rewardTable = { 3, 3, 3, 5, 8, 10 };
        int[] discountTable = { 25, 20, 0, 20, 20, 15 };
        KEY_NONE = 110;
        gold = 1000;
        animating = false;
        elapsed = 10;
        bestScores = new int[] { -1, -1, -1, -1, -1 };
        slotCounts = new int[] { -1, -1, -1, -1, -1 };
        timers = new long[] { 0L, 0L, 0L, 0L, 0L };
        loader = null;
        specialLevels = new int[] { 5, 19, 20 };
        int[] iconTable = { 12, 13, 14 };
        // Sound entries are read by index; playSound(0) uses the first one.
        soundPaths = new String[] { "1.1", "1.2", "1.3", "1.4", "1.5", "1.6", "1.7", "1.8", "1.9", "2.1", "2.2", "2.3", "2.4",
                "2.5", "2.6", "2.7", "2.8", "2.9", "2.10", "1.62", "1.63" };
        finished = false;
        needsRedraw = false;
        introDone = false;
        frameLimit = 500;
        inventory = new int[3];
    }

    /**
     * Bits above 31 wrap, because Java masks an int shift count to five bits; i = 32 sets bit 0
     * again.
     */
    private void setFlagBit(int i)
    {
        flagBits |= 1 << i;
    }

    public GameScreen()
    {
        calendar = Calendar.getInstance();
    }

    // Fills idArray with the entry kind and dqArray with the table index of every entry shown in list i.
    public final void buildSelection(int i)
    {
        switch (i) {
        case 0: // '\0'
            idArray = new int[4];
            dqArray = new int[4];
            for (int i2 = 0; i2 < 4; i2++)
            {
                idArray[i2] = 3;
                // List 0 skips index 2: positions 0..3 map to rows 0, 1, 3, 4.
                dqArray[i2] = i2 >= 2 ? i2 + 1 : i2;
            }

            break;

        case 1: // '\001'
            idArray = new int[6];
            dqArray = new int[6];
            for (int i3 = 0; i3 < 6; i3++)
            {
                idArray[i3] = 3;
                dqArray[i3] = i3;
            }

            break;

        case 2: // '\002'
            int ct2 = groupNames.length;
            idArray = new int[ct2];
            dqArray = new int[ct2];
            for (int i4 = 0; i4 < ct2; i4++)
            {
                idArray[i4] = 1;
                dqArray[i4] = i4;
            }

            break;

        case 3: // '\003'
            // Count first so the arrays are sized exactly. An empty result gives zero-length
            // arrays, which enterState checks through dqArray.length.
            int ct = 0;
            for (int l1 = 0; l1 < enabled.length; l1++)
                ct += enabled[l1] ? 1 : 0;

            idArray = new int[ct];
            dqArray = new int[ct];
            int p = 0;
            for (int l2 = 0; l2 < enabled.length; l2++)
            {
                if (enabled[l2])
                {
                    idArray[p] = 1;
                    dqArray[p] = l2;
                    p++;
                }
            }

            break;

        case 4: // '\004'
            int ct3 = 0;
            for (int q1 = 0; q1 < boughtFlagsB.length; q1++)
                ct3 += boughtFlagsB[q1] ? 1 : 0;

            idArray = new int[ct3];
            dqArray = new int[ct3];
            int p2 = 0;
            for (int s3 = 0; s3 < boughtFlagsB.length; s3++)
                if (boughtFlagsB[s3])
                {
                    idArray[p2] = 1;
                    dqArray[p2] = s3;
                    p2++;
                }

            break;

        case 5: // '\005'
        case 6: // '\006'
            int ct5 = itemNames.length;
            idArray = new int[ct5];
            dqArray = new int[ct5];
            for (int j1 = 0; j1 < idArray.length; j1++)
            {
                idArray[j1] = 4;
                dqArray[j1] = j1;
            }

            break;

        case 7: // '\007'
            int ct4 = 0;
            for (int q2 = 0; q2 < boughtFlagsA.length; q2++)
                ct4 += boughtFlagsA[q2] ? 1 : 0;

            idArray = new int[ct4];
            dqArray = new int[ct4];
            int p3 = 0;
            for (int q3 = 0; q3 < boughtFlagsA.length; q3++)
                if (boughtFlagsA[q3])
                {
                    idArray[p3] = 4;
                    dqArray[p3] = q3;
                    p3++;
                }

            break;

        case 8: // '\b'
            int c = 0;
            // Cards 6 and 7 are never listed, whatever their count.
            for (int l3 = 0; l3 < cardNames.length; l3++)
                c += l3 != 7 && l3 != 6 ? cardCounts[l3] > 0 ? 1 : 0 : 0;

            for (int l4 = 0; l4 < levelValues.length; l4++)
                if (levelValues[l4] > 0)
                    c++;

            for (int l5 = 0; l5 < names.length; l5++)
                if (limits[l5] > 0)
                    c++;

            // The size is the sum of three passes and the fill below repeats the same conditions:
            // level rows first, then cards, then names. Changing one condition without the
            // matching one overruns or under-fills the arrays.
            idArray = new int[c];
            dqArray = new int[c];
            int pos = 0;
            // This loop runs over labels2.length while the count loop used levelValues.length;
            // both arrays come from the same loadTable call, so they are the same length.
            for (int l6 = 0; l6 < labels2.length; l6++)
                if (levelValues[l6] > 0)
                {
                    idArray[pos] = 3;
                    dqArray[pos] = l6;
                    pos++;
                }

            // cardFlags and cardCounts are allocated together with the same row count, so bounding
            // by cardFlags.length indexes cardCounts in range.
            for (int l7 = 0; l7 < cardFlags.length; l7++)
                if (cardCounts[l7] > 0 && l7 != 7 && l7 != 6)
                {
                    idArray[pos] = 2;
                    dqArray[pos] = l7;
                    pos++;
                }

            for (int l8 = 0; l8 < names.length; l8++)
                if (limits[l8] > 0)
                {
                    idArray[pos] = 0;
                    dqArray[pos] = l8;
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
        // Each call makes a fresh reader; the finally block clears it whether or not parsing
        // succeeds, so no parsed rows are kept in it.
        RecordReader reader = new RecordReader();
        loadRawAssets();
        try
        {
            // Table i is stored at entry i + 4 of the raw pack, so table 0 is entry 4 and table 4
            // is entry 8.
            reader.load(background.read(i + 4));
            // The pack is closed right after the one read; loadRawAssets does not reopen it,
            // because background is already non-null.
            background.close();
            switch (i) {
            case 0: // '\0'
                // A non-null names array marks table 0 as parsed, so a second call leaves earlier
                // data and any limits already set untouched.
                if (names != null)
                    break;
                descriptions0 = new String[reader.count];
                names = new String[reader.count];
                nameValues = new int[reader.count];
                limits = new int[reader.count];
                for (int row = 0; row < reader.count; row++)
                {
                    // Row layout: parts[0] is the name, parts[1] an integer value, parts[2] the
                    // description. A row with too few fields or a non-numeric value throws, and
                    // the catch below swallows it.
                    String[] parts = RecordReader.split(reader.line(row), "|");
                    names[row] = parts[0];
                    descriptions0[row] = parts[2];
                    nameValues[row] = Integer.parseInt(parts[1]);
                }

                break;

            case 1: // '\001'
                if (groupNames != null)
                    break;
                groupDescriptions = new String[reader.count];
                groupNames = new String[reader.count];
                groupValues = new int[reader.count];
                groupExtras = new int[reader.count];
                groupCounts = new int[reader.count];
                boughtFlagsB = new boolean[reader.count];
                enabled = new boolean[reader.count];
                for (int row = 0; row < reader.count; row++)
                {
                    String[] parts = RecordReader.split(reader.line(row), "|");
                    groupNames[row] = parts[0];
                    groupDescriptions[row] = parts[2];
                    groupValues[row] = Integer.parseInt(parts[1]);
                    groupExtras[row] = Integer.parseInt(parts[3]);
                    // The fifth field is 1 for an entry that list 3 of buildSelection shows; any
                    // other number leaves it hidden.
                    enabled[row] = Integer.parseInt(parts[4]) == 1;
                }

                break;

            case 2: // '\002'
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
                    // The fourth field of a card row is read as a flag: only the value 1 sets it.
                    cardFlags[row] = Integer.parseInt(parts[3]) == 1;
                }

                break;

            case 3: // '\003'
                if (labels2 != null)
                    break;
                descriptions3 = new String[reader.count];
                labels2 = new String[reader.count];
                labelValues = new int[reader.count];
                labelExtras = new int[reader.count];
                levelValues = new int[reader.count];
                for (int row = 0; row < reader.count; row++)
                {
                    String[] parts = RecordReader.split(reader.line(row), "|");
                    labels2[row] = parts[0];
                    descriptions3[row] = parts[2];
                    labelValues[row] = Integer.parseInt(parts[1]);
                    labelExtras[row] = Integer.parseInt(parts[3]);
                }

                break;

            case 4: // '\004'
                if (itemNames != null)
                    break;
                itemDescriptions = new String[reader.count];
                itemNames = new String[reader.count];
                itemValues = new int[reader.count];
                itemExtras = new int[reader.count];
                itemCounts = new int[reader.count];
                boughtFlagsA = new boolean[reader.count];
                for (int row = 0; row < reader.count; row++)
                {
                    String[] parts = RecordReader.split(reader.line(row), "|");
                    itemNames[row] = parts[0];
                    itemDescriptions[row] = parts[2];
                    itemValues[row] = Integer.parseInt(parts[1]);
                    itemExtras[row] = Integer.parseInt(parts[3]);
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
     * background pack.
     */
    public GameScreen(GameCore core)
    {
        owner = core;
        settings = owner.canvas;
        loadRawAssets();
        ScriptVm.initTables();
        owner.scripts = new ScriptRunner(owner, background);
        owner.scripts.start(1);
    }

    /**
     * Opens the raw pack only once; a failed open leaves background null, and later reads through
     * it throw.
     */
    private void loadRawAssets()
    {
        if (background == null)
            try
            {
                background = new BinReader("raw", 1, 1);
            }

            catch(Exception exc)
            {
                exc.printStackTrace();
            }
    }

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

    private void loadUiAssets()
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

    public final void prepareStory()
    {
        loadStoryAssets();
    }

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
        switch (GameCore.state) {
        case 0: // '\0'
            if (coverPlayer == null)
                coverPlayer = new AnimPlayer(this, "coverdata", 24);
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
            ImageUtil.reset();
            introFrame = -5;
            coverStarted = false;
            coverStep = 0;
            break;

        case 2: // '\002'
            owner.logoShown = false;
            owner.endImage = null;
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
            lastTick = -1;
            idleTicks = 0;
            break;

        case 3: // '\003'
        case 9: // '\t'
            if (buffer1 == null)
                buffer1 = new RecordReader();
            try
            {
                // Help text (state 9) is entry 2 of the raw pack, and state 3 uses entry 168. A
                // failed read is only logged, and the old contents of buffer1 are laid out.
                buffer1.load(background.read(GameCore.state == 9 ? 2 : 168));
            }

            catch(Exception exc)
            {
                System.out.println("error on load help txt");
            }
            // Layout runs after the load so it wraps the new text: width 210, height 240, '|' as
            // the line break.
            buffer1.setColor(6086376);
            buffer1.layout(210, 240, '|');
            buffer1.setSpacing(10);
            break;

        case 4: // '\004'
            loadRawAssets();
            loadUiAssets();
            showDialog(TextTable.strings[41], true, 0);
            break;

        case 7: // '\007'
            menuOffset = 0;
            menuCursor = 0;
            // Coming back from states 8, 10 or 3 starts the menu list 5 rows down.
            if (GameCore.lastState == 8 || GameCore.lastState == 10 || GameCore.lastState == 3)
                menuOffset = 5;
            break;

        case 8: // '\b'
            if (Canvas.soundLevel != 0)
                playSound(0);
            break;

        case 10: // '\n'
            break;

        case 11: // '\013'
            pageIndex = 1;
            loadDjAssets();
            buildSelection(buildMode == 0 ? 0 : 1);
            break;

        case 12: // '\f'
        case 13: // '\r'
            menuOffset = 0;
            menuCursor = 0;
            loadDjAssets();
            // mode2 == 1 selects item lists (6 for state 12, 7 for 13); otherwise group lists (3
            // or 4). An empty selection shows a notice built from strings 24 plus 25 or 26.
            buildSelection(mode2 == 1 ? GameCore.state == 12 ? 6 : 7 : GameCore.state == 12 ? 3 : 4);
            if (dqArray.length <= 0)
            {
                String text = TextTable.strings[24] + (GameCore.state == 12 ? TextTable.strings[25] : TextTable.strings[26]);
                showNotice(text, -1, false);
            }
            break;

        case 14: // '\016'
            // Clears every bit set by setFlagBit before the map state runs.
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
            // State 15 loads stage 161 with argument 0; states 16 and 17 both use stage 9 with
            // argument 1.
            loadStage(161, 0);
            break;

        case 16: // '\020'
            loadStoryAssets();
            loadStage(9, 1);
            break;

        case 17: // '\021'
            loadStoryAssets();
            loadStage(9, 1);
            break;

        case 18: // '\022'
            loadStoryAssets();
            // Resets the story state so a replay starts from its first line, at fade step 100.
            fadeStep = 100;
            scrollOffset = 0;
            showFlash = false;
            showCombo = false;
            showBonus = false;
            animFinished = false;
            storyLine = 0;
            storyTick = 0;
            TextTable.storyIndex = 1;
            break;

        case 21: // '\025'
            pageIndex = 1;
            loadDjAssets();
            break;

        case 120: // 'x'
            owner.noticeLines = GameCore.wrapText(((ChargeRequest) null).text(), 230, 6);
            break;

        case 121: // 'y'
            ((ChargeRequest) null).reset();
            ((ChargeRequest) null).put("sender", "202");
            ((ChargeRequest) null).put("cpId", "YOUR_CP_ID");
            ((ChargeRequest) null).put("cpServiceId", "YOUR_CP_SERVICE_ID");
            ((ChargeRequest) null).put("channelId", "YOUR_CHANNEL_ID");
            ((ChargeRequest) null).send();
            owner.noticeScroll = 0;
            break;

        case 122: // 'z'
            owner.noticeLines = GameCore.wrapText(owner.noticeText, 230, 6);
            break;

        case 123: // '{'
            if (owner.endImage == null)
                try
                {
                    owner.endImage = Image.createImage("/logo/last.png");
                }

                catch(Exception exc)
                {
                }
            break;

        case 124: // '|'
            break;

        case 125: // '}'
            // The canvas is deactivated before quit so no more frames run on it during shutdown.
            Canvas.setActive(false);
            owner.quit();
            break;

        default:
            break;
        }
    }

    // Frees the resources of the screen state just left.
    public final void leaveState()
    {
        switch (GameCore.lastState) {
        case 0: // '\0'
            arrowImages.release();
            coverPlayer.release();
            break;

        case 2: // '\002'
            sprites.release();
            coverPlayer.release();
            background.release();
            arrowImages.release();
            break;

        case 14: // '\016'
            sprites.release();
            buttonImages.release();
            break;

        case 18: // '\022'
            // The animation is stopped before its reference is dropped, and the story pack is
            // released only if it was opened.
            if (anim != null)
                anim.stop();
            anim = null;
            if (bgImages != null)
                bgImages.release();
            break;

        default:
            break;
        }
    }
}
