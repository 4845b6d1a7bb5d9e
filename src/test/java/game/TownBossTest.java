package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.core.ui.Canvas;
import game.ai.Enemy;
import org.junit.BeforeClass;
import org.junit.Test;

/** The town's NPC events and shops, and a boss with its scripted scenes, played through the keys. */
public class TownBossTest {
    /**
     * The boot and menu setup run once for the class, so every test after the first starts from
     * whatever state the previous test left.
     */
    @BeforeClass
    public static void boot() {
        Play.boot();
        MenuTest.menu(-1);
    }

    /** Walks to x and stands still there. */
    private static void walkTo(int x) {
        GameScene s = Play.core.gameScene;
        // At most 400 frames. Key -4 moves toward larger x and -3 toward smaller. A target not
        // reached within 6 pixels leaves the player where he stopped, with no failure here.
        for (int i = 0; i < 400 && Math.abs(s.player.getX() - x) > 6; i++) {
            Play.hold(s.player.getX() < x ? -4 : -3, 1);
            Play.frame();
        }
        Play.frames(5);
    }

    /** Talks to the NPC at x: true when that starts its event. */
    private static boolean talk(int x) {
        walkTo(x);
        Play.press(-5);
        return Play.core.scriptRunning;
    }

    /** Fire on the list's first row, then on its question: that row is bought or learnt. */
    private static void takeFirstRow() {
        Play.frame();
        // The list must already be open one frame after the event. State 12 is checked before any
        // key reaches it.
        assertEquals(12, ActivationScreen.state);
        Play.press(53);
        Play.press(53);
        Play.frames(25);
    }

    @Test
    public void theChiefsCardsBuyQuest7sGadgetAndItsRewardTeachesQuest8sSkill() {
        GameScreen screen = Play.core.subScreen;
        Play.load(3, 6, 3);
        // These are zeroed so that each value asserted after a script is exactly what that script
        // gave: 3 cards and 1000 gold from the landing.
        screen.cardCounts[0] = 0;
        screen.cardCounts[2] = 0;
        screen.boughtFlagsA[0] = false;
        GameScreen.gold = 0;
        // the landing: the village story and the chief's reward; quest 7 is new
        Play.playScript();
        assertEquals(3, screen.cardCounts[0]);
        assertEquals(1000, GameScreen.gold);
        assertEquals(7, Strings.questId);
        // the gadget seller (NPC 58) stands on event tile 1; fire on his menu opens his list
        assertTrue(talk(780));
        Play.playScript();
        takeFirstRow();
        assertEquals(1, Strings.questStep);
        // All three cards from the landing go on the gadget.
        assertEquals(0, screen.cardCounts[0]);
        assertTrue(screen.boughtFlagsB[0]);
        // The back key leaves the event before the next talk. Without it the following talk would
        // not start a new event.
        Play.press(-7);
        Play.frames(3);
        // handed in: the skill cards; the skill teacher (NPC 65), off since the load, gives quest 8
        assertTrue(talk(780));
        Play.playScript();
        assertEquals(8, Strings.questId);
        assertEquals(3, screen.cardCounts[2]);
        // This is 1000 from the landing plus 1000 from the hand-in.
        assertEquals(2000, GameScreen.gold);
        Play.press(-7);
        Play.frames(3);
        assertTrue(talk(876));
        Play.playScript();
        takeFirstRow();
        assertEquals(1, Strings.questStep);
        // This flag was set false at the start, so true here means this purchase learnt it.
        assertTrue(screen.boughtFlagsA[0]);
    }

    @Test
    public void theItemsOfQuests20And21DropInTheStagesOpenThenAndTheHerbGrannyTakesThem() throws Exception {
        GameScreen screen = Play.core.subScreen;
        // {quest, stage, enemy type, item}
        int[][] quests = {{20, 24, 106, 4}, {21, 25, 107, 5}};
        for (int q = 0; q < quests.length; q++) {
            GameScene s = Play.load(quests[q][1], quests[q][0], 2);
            EnemyData.playerLevel = 20;
            EnemyData.applyLevel(20, 1);
            // The count starts at 9 so the loop below stops on the first pickup, and 10 afterwards
            // proves exactly one item came.
            screen.questItemCounts[quests[q][3]] = 9;
            int k = Play.slot(s, quests[q][2]);
            Enemy e = s.enemies[k];
            // killed again and again over the player, who picks up what drops, until the item does
            for (int i = 0; i < 200 && screen.questItemCounts[quests[q][3]] == 9; i++) {
                s.player.blinkTimer = 10;
                Play.fireAt(s, k, e, 5);
                Play.frames(8);
            }
            assertEquals(10, screen.questItemCounts[quests[q][3]]);
            // the herb granny (NPC 67) in the port
            Play.load(11, quests[q][0], 2);
            assertEquals(1, Strings.questStep);
            assertTrue(talk(1260));
            Play.playScript();
            // Quest 20 becomes 21 and quest 21 becomes 22.
            assertEquals(quests[q][0] + 1, Strings.questId);
        }
    }

    @Test
    public void quest30EndsInTheVillageNotAtItsGiverAndOpensTheLastMapPoints() {
        GameScreen screen = Play.core.subScreen;
        // back from stage 65's exit, at the herb granny (NPC 67) in the port first
        Play.load(11, 30, 1);
        assertTrue(talk(1260));
        Play.playScript();
        assertEquals(30, Strings.questId);
        // These are cleared first so the asserts below can only pass if the village's script sets
        // them.
        for (int i = 16; i < 20; i++) {
            screen.cleared[i] = false;
        }
        Play.load(3, 30, 1);
        Play.playScript();
        assertEquals(31, Strings.questId);
        for (int i = 16; i < 20; i++) {
            assertTrue(screen.cleared[i]);
        }
    }

    @Test
    public void onTheWayToThePortTheVillagesGiversAreOffAndNoWallKeepsThePlayerFromTheTownExits() {
        // back in the village on the way to the port, then in the port as the captain sends him on
        int[] stages = {3, 11};
        for (int i = 0; i < stages.length; i++) {
            Play.load(stages[i], 111, 2);
            if (i == 0) {
                assertFalse(talk(876));
            } else {
                Play.playScript();
            }
            // The player walks right while the state stays 6. State 14 is what every exit test
            // here expects once the map is left.
            for (int k = 0; k < 400 && ActivationScreen.state == 6; k++) {
                Play.hold(-4, 2);
            }
            assertEquals(14, ActivationScreen.state);
        }
    }

    @Test
    public void theVillagesShutExitHoldsThePlayerOnTheMapUntilTheHuntersQuest9OpensIt() {
        GameScene s = Play.load(3, 7, 3);
        // 300 holds of 2 frames each. If the exit is shut, the state never leaves 6.
        for (int i = 0; i < 300; i++) {
            Play.hold(-4, 2);
        }
        // at the map's end (68 cells), standing on its last floor cell
        assertEquals(6, ActivationScreen.state);
        // 68 * 24 - 12 = 1620, the centre of the last cell.
        assertEquals(68 * 24 - 12, s.player.getX());
        // 12 * 24 + 12 = 300, the centre of row 12.
        assertEquals(12 * 24 + 12, s.player.getY());
        Play.load(3, 9, 3);
        assertTrue(talk(396));
        Play.playScript();
        assertEquals(2, Strings.questStep);
        for (int i = 0; i < 300 && ActivationScreen.state == 6; i++) {
            Play.hold(-4, 2);
        }
        assertEquals(14, ActivationScreen.state);
    }

    @Test
    public void theInnsMenuWaitsForTheUsersChoiceOfRestOrSave() {
        Play.load(3, 7, 3);
        // the innkeeper (NPC 54): one press opens the menu and picks nothing
        walkTo(300);
        EnemyData.playerHp = 1;
        Play.press(53);
        assertEquals(4, Play.core.promptMode);
        // HP is still low: the opening press showed the menu but rested nothing.
        assertTrue(EnemyData.playerHp < 4);
        Play.frames(3);
        Play.press(53);
        assertEquals(EnemyData.playerMaxHp, EnemyData.playerHp);
        // the menu stays until the back key
        Play.frames(20);
        Play.press(-7);
        Play.frames(3);
        Play.press(-5);
        Play.frames(3);
        // down to save, which opens the slots; the first slot saves
        Play.press(-2);
        Play.press(53);
        Play.frame();
        assertEquals(10, ActivationScreen.state);
        // The record is zeroed first so the 1 read back can only come from this save.
        Canvas.writeRecord(0, 321, 0);
        Play.press(53);
        assertEquals(1, Canvas.readSaveInt(321, 0));
    }

    /** Talks to the shopkeeper standing at x, goes up the list (from the top: to its last row), buys two
     * and leaves. */
    private static void buyLastRow(int x) {
        Play.load(3, 7, 3);
        // Both counts are zeroed, so a 2 afterwards is exactly the quantity bought.
        Play.core.subScreen.potionCounts[4] = 0;
        Play.core.subScreen.potionCounts[5] = 0;
        walkTo(x);
        Play.press(-5);
        Play.frame();
        assertEquals(11, ActivationScreen.state);
        Play.frames(3);
        // up, the row, a quantity of 2, then yes on the question
        int[] keys = {-1, -5, -4, -5, -5};
        for (int i = 0; i < keys.length; i++) {
            Play.press(keys[i]);
            Play.frames(3);
        }
        // the notice goes after 20 frames, the soft key leaves the shop
        Play.frames(25);
        Play.press(-7);
        Play.frame();
        assertEquals(6, ActivationScreen.state);
    }

    @Test
    public void shopsSellTheirRowsForGoldAndTheKeyShopHasTwoMore() {
        GameScreen screen = Play.core.subScreen;
        GameScreen.gold = 1000;
        // the shop lists rows 0, 1, 3 and 4: the last is row 4 at 70 gold
        buyLastRow(108);
        // 1000 - 2 * 70 = 860.
        assertEquals(860, GameScreen.gold);
        assertEquals(2, screen.potionCounts[4]);
        // the key shop next door lists all six: the last is row 5 at 100 gold
        buyLastRow(204);
        // Play.load in buyLastRow keeps GameScreen.gold, so this starts from 860: 860 - 2 * 100 =
        // 660.
        assertEquals(660, GameScreen.gold);
        assertEquals(2, screen.potionCounts[5]);
    }

    @Test
    public void bossSceneFightAndWinOpenTheRoadToThePort() {
        GameScene s = Play.load(10, 11, 2);
        GameScreen screen = Play.core.subScreen;
        screen.cleared[3] = false;
        // the landing plays the boss's entrance (script 28, scene steps 19-22)
        Play.playScript();
        Enemy boss = s.enemies[0];
        assertEquals(111, boss.type2);
        // The boss is given zero hp instead of being fought. Up to 100 frames are allowed for its
        // defeat script to start.
        boss.hp = 0;
        for (int i = 0; i < 100 && !Play.core.scriptRunning; i++) {
            Play.frame();
        }
        // script 29: the player runs on (scene step 23), the road opens, and the port's map point
        Play.playScript();
        assertEquals(null, s.enemies);
        assertEquals(111, Strings.questId);
        assertTrue(screen.cleared[3]);
    }

    @Test
    public void afterTheDragonAndTheStage28BossTheArenaLetsThePlayerWalkToItsExit() {
        GameScreen screen = Play.core.subScreen;
        // {stage, quest, boss type, quest after the victory script}
        int[][] fights = {{23, 19, 112, 20}, {28, 22, 110, 22}};
        for (int f = 0; f < fights.length; f++) {
            GameScene s = Play.load(fights[f][0], fights[f][1], 2);
            Play.playScript();
            Enemy boss = s.enemies[Play.slot(s, fights[f][2])];
            boss.hp = 0;
            for (int i = 0; i < 100 && !Play.core.scriptRunning; i++) {
                Play.frame();
            }
            Play.playScript();
            assertEquals(fights[f][3], Strings.questId);
            // This is cleared again on every pass, so the final assert can only be met by the last
            // exit, stage 28's.
            screen.cleared[8] = false;
            for (int i = 0; i < 300 && ActivationScreen.state == 6; i++) {
                Play.hold(-4, 2);
                // Scripts that start during the walk are played through, or the hold keys would go
                // to them.
                if (Play.core.scriptRunning) {
                    Play.playScript();
                }
            }
            assertEquals(14, ActivationScreen.state);
        }
        // stage 28's exit played script 34: quest 23, and the snow peak's map points
        assertEquals(23, Strings.questId);
        assertTrue(screen.cleared[8]);
    }

    @Test
    public void lastFightEndsWhenWhatThePartnerDropsFillsTheMeter() {
        GameScene s = Play.load(83, 34, 2);
        // a new game's player, with five large potions bought and put on quick slot 0 (key 7)
        EnemyData.playerLevel = 20;
        EnemyData.applyLevel(20, 1);
        Play.core.subScreen.potionCounts[2] = 5;
        // Kind 3 with row 2 points quick slot 0 at potionCounts[2]. Key 55 is KEY_NUM7.
        GameScreen.quickSlotKinds[0] = 3;
        GameScreen.quickSlotRows[0] = 2;
        // he walks past the boss to the map's end
        for (int i = 0; i < 400 && !Play.core.scriptRunning; i++) {
            Play.hold(-4, 2);
        }
        // the boss's entrance (script 24, scene steps 35-37), then the villain's words (script 38)
        Play.playScript();
        assertTrue(GameScene.meterActive);
        // the boss's hits land and push him left; he walks back under the partner, bats what it
        // drops at the boss and drinks a potion when low
        int knockedTo = 2000;
        int back = 0;
        for (int i = 0; i < 1000 && ActivationScreen.state == 6; i++) {
            int x = s.player.getX();
            // A potion is drunk when hp is below a third of max, e.g. under 100 of 300.
            if (EnemyData.playerHp < EnemyData.playerMaxHp / 3) {
                Play.press(55);
            } else if (x < s.partner.getX() - 30) {
                Play.hold(-4, 1);
            } else {
                Play.hold(-5, 1);
            }
            // knockedTo tracks the leftmost x reached by a leftward move.
            if (s.player.getX() < x && s.player.getX() < knockedTo) {
                knockedTo = s.player.getX();
            }
            // Only a rightward step that ends more than 7 pixels past that low point counts as
            // walking back.
            if (s.player.getX() > x && s.player.getX() > knockedTo + 7) {
                back++;
            }
            if (Play.core.scriptRunning) {
                // Any script that starts during the fight is advanced with -5 so the loop keeps
                // running.
                Play.press(-5);
            }
        }
        assertTrue(back > 0);
        // script 42: the ending, then the main menu
        assertEquals(2, ActivationScreen.state);
        assertEquals(0, Strings.questId);
    }
}
