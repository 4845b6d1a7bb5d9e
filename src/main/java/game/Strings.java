package game;

/**
 * The game's texts by number, and the quest state: the quest id and its step (1 ready to hand
 * in, 2 running, 3 new: talk to its giver).
 */
public final class Strings {
    public static int questId;
    public static int questStep;
    /** A third quest value kept in the save slots. */
    public static int taskFlag;
    /** The two-choice menu a script opened (op 52); its first choice acts on it. */
    public static int menuIndex;
    /** Reset to 5 when a plain prompt closes. */
    public static int maxLevel = 5;

    /** Indices into the bought flags of the player's skills (the specials 32, 33, 34, 31, 30). */
    public static final int kindOne = 1;
    public static final int kindTwo = 2;
    public static final int kindThree = 3;
    public static final int kindFour = 4;
    public static final int kindFive = 5;

    /** Offset of the partner's shadow. */
    public static int[] partnerOffset = {0, 40};
    /** Door sprites of a level, on tiles 52 and 53. */
    public static int doorCount = 2;

    /**
     * Texts are looked up by index. Inserting or removing an entry shifts every later number. The
     * empty entries only hold places. The number comments mark the entries 10, 20 and so on.
     */
    public static String[] texts = {
            "\u5df2\u7ecf\u62e5\u6709\u4e86\u3002",
            "\u9053\u5177\u5361\u4e0d\u8db3\uff01\u9700\u8981",
            "\u6280\u80fd\u5361\u4e0d\u8db3\uff01\u9700\u8981",
            "\u8d2d\u4e70\u6210\u529f\uff01\u82b1\u8d39",
            "\u5f20\u6280\u80fd\u5361\u3002",
            "\u5f20\u9053\u5177\u5361\u3002",
            "\u5df2\u7ecf\u5347\u5230\u6700\u9ad8\u7ea7\u4e86\uff01",
            "\u5347\u7ea7\u6210\u529f\uff01\u82b1\u8d39",
            "\u5f20\u9053\u5177\u5f3a\u5316\u5361\u3002",
            "\u5f20\u6280\u80fd\u5f3a\u5316\u5361\u3002",
            // 10
            "\u9053\u5177\u5f3a\u5316\u5361\u4e0d\u8db3\uff01\u9700\u8981",
            "\u73b0\u5728\u53ea\u80fd\u5347\u7ea7\u7b2c\u4e00\u4e2a\u9053\u5177\u3002",
            "\u73b0\u5728\u53ea\u80fd\u5347\u7ea7\u7b2c\u4e00\u4e2a\u6280\u80fd\u3002",
            "\u6280\u80fd\u5f3a\u5316\u5361\u4e0d\u8db3\uff01\u9700\u8981",
            "", "", "", "", "",
            "\u5f97\u5230\u91d1\u5e01 ",
            // 20
            "\u5f97\u5230 ",
            "\u6253\u5f00\u5b9d\u7bb1\uff0c\u5f97\u5230 ",
            "\u5b9d\u7bb1\u9501\u5f97\u5f88\u7d27\uff0c\u73b0\u5728\u8fd8\u6253\u4e0d\u5f00\u3002",
            "\u8981\u7528\u91d1\u94a5\u5319\u624d\u80fd\u6253\u5f00\u8fd9\u4e2a\u5b9d\u7bb1\u3002",
            "\u8fd8\u6ca1\u6709",
            "\u53ef\u4ee5\u4f7f\u7528\u7684\u9053\u5177\u3002",
            "\u53ef\u4ee5\u4f7f\u7528\u7684\u6280\u80fd\u3002",
            "\u8fd9\u4e2a\u5b58\u6863\u662f\u7a7a\u7684\u3002",
            "",
            "\u73b0\u5728\u6ca1\u6709\u7279\u522b\u7684\u63d0\u793a\uff0c\u5230\u5904\u8d70\u8d70\u770b\u5427\u3002",
            // 30
            "\u8fd8\u6ca1\u6709\u5f97\u5230\u8fd9\u4e2a\u9053\u5177\u3002",
            "",
            "\u786e\u5b9a\u8981\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f",
            "\u5c1a\u672a\u5f00\u542f",
            "\u5f53\u524d\u7b49\u7ea7\uff1a",
            "\u5347\u7ea7\u9700\u8981",
            "\u5f20\u5361\u7247",
            "\u6309\u5de6\u53f3\u952e\u9009\u62e9\u6570\u91cf",
            "\u786e\u5b9a\u8d2d\u4e70\u5417\uff1f",
            "\u597d\u597d\u4f11\u606f\u4e86\u4e00\u4e0b\uff0c\u4f53\u529b\u548c\u9b54\u6cd5\u90fd\u6062\u590d\u4e86\uff01",
            // 40
            "",
            "\u8981\u5f00\u542f\u58f0\u97f3\u5417\uff1f",
            "",
            "\u9b54\u6cd5\u4e0d\u8db3\uff01",
            "",
            "\u8fd9\u4e2a\u4f4d\u7f6e\u4e0d\u80fd\u66f4\u6362\u3002",
            "", "",
            "\u91d1\u5e01\u4e0d\u8db3\uff01",
            "\u8bf7\u5148\u9009\u62e9\u8d2d\u4e70\u6570\u91cf\u3002",
            // 50
            "\u8d2d\u4e70\u6210\u529f\uff01\u5269\u4f59\u91d1\u5e01\uff1a",
            "\u53ea\u6709\u5728\u57ce\u9547\u91cc\u624d\u80fd\u5b58\u6863\u3002",
            "\u5b58\u6863\u6210\u529f\uff01",
            "", "",
            "\u8bf7\u5148\u8d2d\u4e70\u7b2c\u4e00\u4e2a\u9053\u5177\u3002",
            "\u505a\u4efb\u52a1\u65f6\u53ea\u80fd\u8d2d\u4e70\u7b2c\u4e00\u4e2a\u9053\u5177\u3002",
            "\u8bf7\u5148\u5b66\u4f1a\u7b2c\u4e00\u4e2a\u6280\u80fd\u3002",
            "\u505a\u4efb\u52a1\u65f6\u53ea\u80fd\u5b66\u4e60\u7b2c\u4e00\u4e2a\u6280\u80fd\u3002",
            "\u786e\u5b9a\u8981\u5220\u9664\u8fd9\u4e2a\u5b58\u6863\u5417\uff1f",
            // 60
            "",
            "\u4f60\u5012\u4e0b\u4e86\u2026\u2026\u518d\u8bd5\u4e00\u6b21\u5427\uff01",
            "\u80dc\u8d25\u4e43\u5175\u5bb6\u5e38\u4e8b\uff0c\u91cd\u65b0\u632f\u4f5c\u8d77\u6765\uff01",
            "\u8def\u8fd8\u5f88\u957f\uff0c\u4e0d\u8981\u653e\u5f03\uff01",
            "\u8f7d\u5165\u4e2d ",
            "\u8fd9\u91cc\u4e0d\u80fd\u4f7f\u7528\u4f20\u9001\u95e8\u3002"};

    /** Prompts of the scripts' rewards (ops 46 and 47), by the reward's number. */
    public static String[] taskMessages = new String[89];
    /** Labels of the scripts' two-choice menus (op 52): menu n uses 2n and 2n+1. */
    public static String[] menuLabels = {
            "\u8d2d\u4e70\u9053\u5177", "\u804a\u5929",
            "\u5b66\u4e60\u6280\u80fd", "\u804a\u5929",
            "\u5f3a\u5316\u9053\u5177", "\u804a\u5929",
            "\u5f3a\u5316\u6280\u80fd", "\u804a\u5929",
            "\u8d2d\u4e70\u91d1\u94a5\u5319", "\u804a\u5929",
            "\u4f11\u606f", "\u5b58\u6863"};
    /** Hint of the task page: 0 for quest 2, 1 for quests 3 and 4, quest - 5 for quests 7 to 34. */
    public static String[] stageHints = new String[30];

    static {
        // Every reward number first gets this common prompt; only the numbers set below differ. No
        // entry of taskMessages is ever null.
        String done = "\u4efb\u52a1\u5b8c\u6210\uff01";
        // 89 entries: reward numbers 0 to 88.
        for (int i = 0; i < taskMessages.length; i++) {
            taskMessages[i] = done;
        }
        taskMessages[4] = "\u4efb\u52a1\u5b8c\u6210\uff01\u5f97\u5230\u9053\u5177\u5361\u548c\u91d1\u5e01 ";
        taskMessages[5] = "\u4efb\u52a1\u5b8c\u6210\uff01\u5f97\u5230\u6280\u80fd\u5361\u3001\u91d1\u94a5\u5319\u548c\u91d1\u5e01 ";
        taskMessages[8] = "\u5f97\u5230\u4e86\u65b0\u9053\u5177\uff01\u53bb\u57ce\u9547\u770b\u770b\u5427\u3002";
        taskMessages[17] = "\u4ea4\u51fa\u4e94\u4e2a\u4efb\u52a1\u7269\u54c1\uff0c\u5f97\u5230\u9053\u5177\u5361\u548c\u6280\u80fd\u5f3a\u5316\u5361\uff01";
        taskMessages[20] = "\u4ea4\u51fa\u516b\u4e2a\u4efb\u52a1\u7269\u54c1\uff0c\u5f97\u5230\u9053\u5177\u5361\u548c\u9053\u5177\u5f3a\u5316\u5361\uff01";
        taskMessages[23] = "\u4ea4\u51fa\u5341\u4e2a\u4efb\u52a1\u7269\u54c1\uff0c\u4efb\u52a1\u5b8c\u6210\uff01";
        // 26, 31, 36 and 39 point to 23's string. Reassigning 23 later would not change them.
        taskMessages[26] = taskMessages[23];
        taskMessages[31] = taskMessages[23];
        taskMessages[36] = taskMessages[23];
        taskMessages[39] = taskMessages[23];
        taskMessages[45] = "\u5f97\u5230\u4e86\u65b0\u9053\u5177\uff01";
        taskMessages[85] = "\u5f97\u5230\u4e94\u5f20\u9053\u5177\u5361\uff0c\u79ef\u5206 ";
        taskMessages[86] = "\u5f97\u5230\u516d\u5f20\u9053\u5177\u5361\uff0c\u79ef\u5206 ";
        String hint = "\u53bb\u627e\u4efb\u52a1\u91cc\u63d0\u5230\u7684\u4eba\u8c08\u8c08\u5427\u3002";
        // All 30 hints start as the common one. Only 0 to 5 get their own below, so quests 11 to
        // 34 (indices 6 to 29) show the common hint.
        for (int i = 0; i < stageHints.length; i++) {
            stageHints[i] = hint;
        }
        stageHints[0] = "\u5411\u53f3\u8d70\uff0c\u7a7f\u8fc7\u68ee\u6797\u3002|\u6309\u65b9\u5411\u952e\u79fb\u52a8\uff0c5\u952e\u653b\u51fb\u3002";
        stageHints[1] = "\u6253\u8d25\u524d\u65b9\u7684\u602a\u7269\uff0c\u7136\u540e\u53bb\u57ce\u9547\u3002";
        stageHints[2] = "\u5728\u57ce\u9547\u7684\u5546\u5e97\u4e70\u4e00\u4e2a\u9053\u5177\u3002";
        stageHints[3] = "\u5728\u57ce\u9547\u5b66\u4f1a\u4e00\u4e2a\u6280\u80fd\u3002";
        stageHints[4] = "\u6536\u96c6\u4e94\u4e2a\u4efb\u52a1\u7269\u54c1\u4ea4\u7ed9\u59d4\u6258\u4eba\u3002";
        stageHints[5] = "\u6536\u96c6\u516b\u4e2a\u4efb\u52a1\u7269\u54c1\u4ea4\u7ed9\u59d4\u6258\u4eba\u3002";
    }

    /**
     * State of the level's doors: 0 on the last stage before the next map point and before the
     * boss stages 23 and 28, which only their quests open (the door on, tile 53, becomes the exit
     * to the map, 51), -1 elsewhere (tile 53 leads to the next stage).
     */
    public static int doorState() {
        // Stage 6 gives next 7: point 2 against point 1, so 0. Stage 7 gives next 8: both point 2,
        // so -1. Stage 22 gives next 23: both point 6, but 23 is a boss stage, so 0.
        int next = GameConfig.stage + 1;
        // Stage 2 also gives 0, since its point is -1 and stage 3 is point 0. Stage 79 and above
        // give -1.
        return next == 23 || next == 28 || GameFlags.mapPoint(next) != GameFlags.mapPoint(GameConfig.stage) ? 0 : -1;
    }

    /** The player's view reaches 240 pixels instead of 200 (480 from stage 2 on). */
    public static boolean isWide() {
        // Always false, so callers always get the 200-pixel view.
        return false;
    }

    /**
     * The door gadget (item 9), which takes the player back to town, may not be used in town
     * or on the stages of the scripted fights.
     */
    public static boolean isItemLocked() {
        int stage = GameConfig.stage;
        // Exact matches only. Any stage left out of this list lets the gadget be used.
        return stage == 3 || stage == 11 || stage == 2 || stage == 10 || stage == 23 || stage == 28 || stage == 47
                || stage == 83;
    }
}
