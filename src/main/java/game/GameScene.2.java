package game;

import engine.core.graphics.map.TileMap;
import game.sprite.Sprite;
import engine.core.io.BinReader;
import engine.core.layer.BgLayer;
import app.vm.ScriptVm;
import engine.core.ui.Canvas;
import javax.microedition.lcdui.Image;
import game.ai.Enemy;
import game.ai.EnemyAi;

/**
 * Game scene logic and key handling.
 */
public final class GameScene {

    // === State machine ===

    /**
     * Current scene state.
     */
    private int state = 5;

    private boolean ready = true;

    private int selectedIndex = -1;

    private int pendingIndex = -1;

    /**
     * Marker key value; counted apart from real key presses.
     */
    private static final int COUNTER = 268435455;

    private int counter = 40;

    // === Host reference ===
    private GameCore host;

    public int counter2 = 0;

    private int pageCount = 0;

    private String currentReplacement = Strings.text[64];

    private String currentSubstitution = "%";

    // === Graphics ===

    private BgLayer animator;

    private BinReader overlay = null;

    private Image background;

    // === Game objects ===
    private TileMap tileMap = null;
    public Character player = null;
    public Character partner = null;
    private EnemyAi layout = null;
    private Enemy[] allies = null;

    private Sprite[] effects = new Sprite[2];

    private Enemy bonus = null;

    public Enemy[] enemies = null;

    private Enemy[] reserve = null;

    private int[] bulletTimers = null;

    private Enemy[] bullets = null;

    private int depth = 1;

    public static boolean paused2 = false;

    private int healthLimit = 100;

    public static int cameraX;

    public static boolean debugMode = false;

    private static boolean bossDefeated = false;

    /**
     * Number of marker key values received in a row.
     */
    private static int encounterCount = 0;

    public final void handleKeyPressed(int key) {
        if (host.inputLocked) {
            return;
        }
        // Key presses are ignored until the game is running and unpaused and a player exists, so
        // every branch below may use player without a null check.
        if (!GameFlags.running || GameFlags.paused || player == null) {
            return;
        }
        // Only states 6 and 22 react to presses; state 5 and any other state drop the key.
        switch (state) {
            case 5:
                break;
            case 6:
                // A run of COUNTER values counts up encounterCount, and any real key resets it to
                // 0, so the count only covers marker values received back to back.
                if (key == COUNTER) {
                    encounterCount++;
                } else {
                    encounterCount = 0;
                }
                // The marker value never changes the attack type. Any real key sets it: fire (-5
                // or 53) selects type 1 and every other key selects type 2, movement keys
                // included.
                if (key != COUNTER) {
                    switch (key) {
                        case -5:
                        case 53:
                            player.attackType = 1;
                            break;
                        default:
                            player.attackType = 2;
                            break;
                    }
                }
                switch (key) {
                    // Every path through this key returns, so the soft key -7 does nothing in this
                    // state and also skips the quick-slot switch below.
                    case -7:
                        if (GameConfig.stage == 3 || GameConfig.stage == 11) {
                            return;
                        }
                        switch (GameConfig.stage) {
                            case 2:
                            case 10:
                            case 23:
                            case 28:
                            case 47:
                                return;
                            default:
                                return;
                        }
                    case -6:
                        // While the hud is locked, -6 is ignored. Otherwise it switches to screen
                        // 7 and plays sound 0.
                        if (host.hud.locked) {
                            break;
                        }
                        GameCore.setScreen(7);
                        GameScreen.playSound(0);
                        break;
                    case -5:
                    case 53:
                        // keyHeld[5] stays set until the matching release in handleKeyReleased
                        // clears it.
                        GameConfig.keyHeld[5] = true;
                        if (GameConfig.stage != 3 && GameConfig.stage != 11) {
                            int action;
                            // Picks the action that fire starts. Action 20 is used when the player
                            // is in action 22, or is moving vertically on a stage below 3. Action
                            // 24 is used when the player is in action 26, or is moving vertically
                            // on a stage above 3. Otherwise the action is left as it is. On stage
                            // 3 with vertical speed neither vertical test holds, so only actions
                            // 22 and 26 matter there.
                            if (player.getAction() != 22 && (player.getSpeedY() == 0 || GameConfig.stage >= 3)) {
                                if (player.getAction() != 26 && (player.getSpeedY() == 0 || GameConfig.stage <= 3)) {
                                    action = -1;
                                } else {
                                    action = 24;
                                }
                            } else {
                                action = 20;
                            }
                            if (action != -1) {
                                player.setAction(action);
                            }
                        }
                        // Starts the event that matches the tile under the player and the enemy type.
                        for (int i = 0; enemies != null && i < enemies.length; i++) {
                            // Only a player at a full stop can trigger an event. Nothing below
                            // changes the player's speed, so this test gives the same answer for
                            // every enemy in the loop.
                            if (enemies[i] != null && player.getSpeedX() == 0 && player.getSpeedY() == 0) {
                                Enemy enemy = enemies[i];
                                GameScene scene = this;
                                // Only enemy types up to 67 take part, and none do while the hud
                                // is locked.
                                if (!host.hud.locked && enemy.type2 <= 67) {
                                    // Writes the marker value as the last key, so the next pass
                                    // through this handler counts it as a marker and not as a real
                                    // press.
                                    Canvas.lastKey = COUNTER;
                                    // Each tile type under the player pairs with one enemy type
                                    // and one event id. sharedRegs[2] must be written before
                                    // startEvent, because it passes the chapter- and
                                    // variant-specific value to the script.
                                    if (scene.player.getTileType(scene.tileMap) == 1) {
                                        if (enemy.type2 == 58) {
                                            // Chapter 7 maps variants 1, 2 and 3 to 12, 9 and 4.
                                            // Later chapters all use 20, and earlier chapters
                                            // start nothing.
                                            if (Strings.chapter == 7) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startEvent(5, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startEvent(5, true);
                                                } else if (Strings.variant == 3) {
                                                    // Only variant 3 of this event clears hud flag 0
                                                    // before the script starts.
                                                    scene.host.hud.flags[0] = false;
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startEvent(5, true);
                                                }
                                            } else if (Strings.chapter > 7) {
                                                ScriptVm.sharedRegs[2] = 20;
                                                scene.host.startEvent(5, true);
                                            }
                                        }
                                    } else if (scene.player.getTileType(scene.tileMap) == 11) {
                                        if (enemy.type2 == 66) {
                                            // Chapters 13 to 22 and chapters above 34 fall through
                                            // every range here, so no event starts for them.
                                            if (Strings.chapter <= 12) {
                                                ScriptVm.sharedRegs[2] = 10005;
                                                scene.host.startEvent(15, true);
                                            } else if (Strings.chapter <= 26 && Strings.chapter >= 23) {
                                                ScriptVm.sharedRegs[2] = 10016;
                                                scene.host.startEvent(15, true);
                                            } else if (Strings.chapter <= 30 && Strings.chapter >= 27) {
                                                ScriptVm.sharedRegs[2] = 10020;
                                                scene.host.startEvent(15, true);
                                            } else if (Strings.chapter <= 34 && Strings.chapter >= 31) {
                                                ScriptVm.sharedRegs[2] = 10025;
                                                scene.host.startEvent(15, true);
                                            }
                                        }
                                    } else if (scene.player.getTileType(scene.tileMap) == 4) {
                                        if (enemy.type2 == 59) {
                                            // The chapter 10 test must come before the chapter <=
                                            // 12 range, because that range would also match
                                            // chapter 10.
                                            if (Strings.chapter == 10) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startEvent(11, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startEvent(11, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startEvent(11, true);
                                                }
                                            } else if (Strings.chapter <= 12) {
                                                ScriptVm.sharedRegs[2] = 10010;
                                                scene.host.startEvent(11, true);
                                            } else if (Strings.chapter <= 26 && Strings.chapter >= 23) {
                                                ScriptVm.sharedRegs[2] = 10015;
                                                scene.host.startEvent(11, true);
                                            } else if (Strings.chapter <= 30 && Strings.chapter >= 27) {
                                                ScriptVm.sharedRegs[2] = 10020;
                                                scene.host.startEvent(11, true);
                                            } else if (Strings.chapter <= 34 && Strings.chapter >= 31) {
                                                ScriptVm.sharedRegs[2] = 10025;
                                                scene.host.startEvent(11, true);
                                            }
                                        }
                                    } else if (scene.player.getTileType(scene.tileMap) == 3) {
                                        if (enemy.type2 == 62) {
                                            if (Strings.chapter == 9) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startEvent(10, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startEvent(10, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startEvent(10, true);
                                                }
                                            } else if (Strings.chapter <= 12) {
                                                ScriptVm.sharedRegs[2] = 10005;
                                                scene.host.startEvent(10, true);
                                            } else if (Strings.chapter <= 30 && Strings.chapter >= 27) {
                                                ScriptVm.sharedRegs[2] = 10018;
                                                scene.host.startEvent(10, true);
                                            } else if (Strings.chapter <= 34 && Strings.chapter >= 31) {
                                                ScriptVm.sharedRegs[2] = 10025;
                                                scene.host.startEvent(10, true);
                                            }
                                        }
                                    } else if (scene.player.getTileType(scene.tileMap) == 9) {
                                        if (enemy.type2 == 67) {
                                            // In chapters 16, 18, 20, 21 and 27 to 30, variant 1,
                                            // 2 and 3 map to a base value minus 0, 3 and 6. For
                                            // example, chapter 18 gives 23, 20 and 17. Any other
                                            // chapter uses 10020.
                                            if (Strings.chapter == 16) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startEvent(13, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startEvent(13, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startEvent(13, true);
                                                }
                                            } else if (Strings.chapter == 18) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 23;
                                                    scene.host.startEvent(13, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 20;
                                                    scene.host.startEvent(13, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 17;
                                                    scene.host.startEvent(13, true);
                                                }
                                            } else if (Strings.chapter == 20) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 32;
                                                    scene.host.startEvent(13, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 29;
                                                    scene.host.startEvent(13, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 26;
                                                    scene.host.startEvent(13, true);
                                                }
                                            } else if (Strings.chapter == 21) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 41;
                                                    scene.host.startEvent(13, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 38;
                                                    scene.host.startEvent(13, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 35;
                                                    scene.host.startEvent(13, true);
                                                }
                                            } else if (Strings.chapter == 27) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 50;
                                                    scene.host.startEvent(13, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 47;
                                                    scene.host.startEvent(13, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 44;
                                                    scene.host.startEvent(13, true);
                                                }
                                            } else if (Strings.chapter == 28) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 59;
                                                    scene.host.startEvent(13, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 56;
                                                    scene.host.startEvent(13, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 53;
                                                    scene.host.startEvent(13, true);
                                                }
                                            } else if (Strings.chapter == 29) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 68;
                                                    scene.host.startEvent(13, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 65;
                                                    scene.host.startEvent(13, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 62;
                                                    scene.host.startEvent(13, true);
                                                }
                                            } else if (Strings.chapter == 30) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 77;
                                                    scene.host.startEvent(13, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 74;
                                                    scene.host.startEvent(13, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 71;
                                                    scene.host.startEvent(13, true);
                                                }
                                            } else {
                                                ScriptVm.sharedRegs[2] = 10020;
                                                scene.host.startEvent(13, true);
                                            }
                                        }
                                    } else if (scene.player.getTileType(scene.tileMap) == 10) {
                                        if (enemy.type2 == 61) {
                                            if (Strings.chapter == 17) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startEvent(14, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startEvent(14, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startEvent(14, true);
                                                }
                                            } else if (Strings.chapter == 23) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 23;
                                                    scene.host.startEvent(14, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 20;
                                                    scene.host.startEvent(14, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 17;
                                                    scene.host.startEvent(14, true);
                                                }
                                            } else if (Strings.chapter == 24) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 32;
                                                    scene.host.startEvent(14, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 29;
                                                    scene.host.startEvent(14, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 26;
                                                    scene.host.startEvent(14, true);
                                                }
                                            } else if (Strings.chapter == 25) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 41;
                                                    scene.host.startEvent(14, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 38;
                                                    scene.host.startEvent(14, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 35;
                                                    scene.host.startEvent(14, true);
                                                }
                                            } else if (Strings.chapter == 26) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 50;
                                                    scene.host.startEvent(14, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 47;
                                                    scene.host.startEvent(14, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 44;
                                                    scene.host.startEvent(14, true);
                                                }
                                            } else if (Strings.chapter == 31) {
                                                // Chapter 31 breaks the usual minus-3 spacing:
                                                // variant 1 gives 60 here, while chapter 28 gives
                                                // 59.
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 60;
                                                    scene.host.startEvent(14, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 56;
                                                    scene.host.startEvent(14, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 53;
                                                    scene.host.startEvent(14, true);
                                                }
                                            } else if (Strings.chapter == 32) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 68;
                                                    scene.host.startEvent(14, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 65;
                                                    scene.host.startEvent(14, true);
                                                } else if (Strings.variant == 3) {
                                                    // Chapter 32 variant 3 gives 63, not the 62 that the
                                                    // base-minus-6 pattern would give.
                                                    ScriptVm.sharedRegs[2] = 63;
                                                    scene.host.startEvent(14, true);
                                                }
                                            } else if (Strings.chapter == 33) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 77;
                                                    scene.host.startEvent(14, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 74;
                                                    scene.host.startEvent(14, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 71;
                                                    scene.host.startEvent(14, true);
                                                }
                                            } else if (Strings.chapter == 34) {
                                                // Chapter 34 has no variant 1 entry, so variant 1
                                                // starts nothing in that chapter.
                                                if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 83;
                                                    scene.host.startEvent(14, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 81;
                                                    scene.host.startEvent(14, true);
                                                }
                                            } else if (Strings.chapter <= 22) {
                                                ScriptVm.sharedRegs[2] = 10012;
                                                scene.host.startEvent(14, true);
                                            } else if (Strings.chapter <= 26 && Strings.chapter >= 23) {
                                                ScriptVm.sharedRegs[2] = 10016;
                                                scene.host.startEvent(14, true);
                                            } else if (Strings.chapter <= 30 && Strings.chapter >= 27) {
                                                ScriptVm.sharedRegs[2] = 10020;
                                                scene.host.startEvent(14, true);
                                            } else if (Strings.chapter <= 34 && Strings.chapter >= 31) {
                                                ScriptVm.sharedRegs[2] = 10025;
                                                scene.host.startEvent(14, true);
                                            }
                                        }
                                    } else if (scene.player.getTileType(scene.tileMap) == 8) {
                                        if (enemy.type2 == 63) {
                                            if (Strings.chapter == 15) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startEvent(12, true);
                                                    // This branch uses continue to skip the range checks
                                                    // below. Without it, a chapter 15 event would be
                                                    // followed at once by a second startEvent from the
                                                    // chapter 15–21 range.
                                                    continue;
                                                }
                                                if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startEvent(12, true);
                                                    continue;
                                                }
                                                if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startEvent(12, true);
                                                    continue;
                                                }
                                            } else if (Strings.chapter == 19) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 23;
                                                    scene.host.startEvent(12, true);
                                                    continue;
                                                }
                                                if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 20;
                                                    scene.host.startEvent(12, true);
                                                    continue;
                                                }
                                                if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 17;
                                                    scene.host.startEvent(12, true);
                                                    continue;
                                                }
                                            } else if (Strings.chapter == 22) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 32;
                                                    scene.host.startEvent(12, true);
                                                    continue;
                                                }
                                                if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 29;
                                                    scene.host.startEvent(12, true);
                                                    continue;
                                                }
                                                if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 26;
                                                    scene.host.startEvent(12, true);
                                                    continue;
                                                }
                                            } else if (Strings.chapter < 14) {
                                                ScriptVm.sharedRegs[2] = 10005;
                                                scene.host.startEvent(12, true);
                                            }
                                            // Chapters 16 to 18, 20 and 21 reach this line and
                                            // start event 12 with 10010. Chapters 15 and 19 also
                                            // land here when their variant matched none of 1–3.
                                            // Chapter 22 with an unmatched variant uses 10015
                                            // instead.
                                            if (Strings.chapter <= 21 && Strings.chapter >= 15) {
                                                ScriptVm.sharedRegs[2] = 10010;
                                                scene.host.startEvent(12, true);
                                            } else if (Strings.chapter <= 26 && Strings.chapter >= 22) {
                                                ScriptVm.sharedRegs[2] = 10015;
                                                scene.host.startEvent(12, true);
                                            } else if (Strings.chapter <= 34 && Strings.chapter >= 27) {
                                                ScriptVm.sharedRegs[2] = 10020;
                                                scene.host.startEvent(12, true);
                                            }
                                        }
                                    } else if (scene.player.getTileType(scene.tileMap) == 2) {
                                        if (enemy.type2 == 65) {
                                            if (Strings.chapter == 8) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startEvent(6, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startEvent(6, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startEvent(6, true);
                                                }
                                            } else if (Strings.chapter == 11) {
                                                // Chapter 11 has no variant 1 entry. The chapter > 8
                                                // branch below does not catch chapter 11 variant 1
                                                // either, because the chapter 11 branch has already
                                                // been taken.
                                                if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 40;
                                                    scene.host.startEvent(6, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 17;
                                                    scene.host.startEvent(6, true);
                                                }
                                            } else if (Strings.chapter > 8) {
                                                ScriptVm.sharedRegs[2] = 30;
                                                scene.host.startEvent(6, true);
                                            }
                                        }
                                    } else if (scene.player.getTileType(scene.tileMap) == 5) {
                                        if (enemy.type2 == 57) {
                                            if (Strings.chapter == 12) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startEvent(7, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startEvent(7, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startEvent(7, true);
                                                }
                                            } else if (Strings.chapter > 12) {
                                                ScriptVm.sharedRegs[2] = 20;
                                                scene.host.startEvent(7, true);
                                            }
                                        }
                                    } else if (scene.player.getTileType(scene.tileMap) == 6) {
                                        if (enemy.type2 == 64) {
                                            if (Strings.chapter == 13) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startEvent(8, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startEvent(8, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startEvent(8, true);
                                                }
                                            } else if (Strings.chapter > 13) {
                                                ScriptVm.sharedRegs[2] = 20;
                                                scene.host.startEvent(8, true);
                                            }
                                        }
                                    } else if (scene.player.getTileType(scene.tileMap) == 7) {
                                        if (enemy.type2 == 60) {
                                            if (Strings.chapter == 14) {
                                                if (Strings.variant == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startEvent(9, true);
                                                } else if (Strings.variant == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startEvent(9, true);
                                                } else if (Strings.variant == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startEvent(9, true);
                                                }
                                            } else if (Strings.chapter > 14) {
                                                ScriptVm.sharedRegs[2] = 20;
                                                scene.host.startEvent(9, true);
                                            }
                                        }
                                    } else if (scene.player.getTileType(scene.tileMap) == 21) {
                                        if (enemy.type2 == 55) {
                                            // Both shop-style screens reset the hud's mode,
                                            // selection and scroll before switching to screen 11.
                                            // Mode 0 is set here and mode 1 in the branch below.
                                            scene.host.hud.mode = 0;
                                            scene.host.hud.selection = 0;
                                            scene.host.hud.scroll = 0;
                                            GameCore.setScreen(11);
                                        }
                                    } else if (scene.player.getTileType(scene.tileMap) == 22) {
                                        if (enemy.type2 == 56) {
                                            scene.host.hud.mode = 1;
                                            scene.host.hud.scroll = 0;
                                            scene.host.hud.selection = 0;
                                            GameCore.setScreen(11);
                                        }
                                    } else if (scene.player.getTileType(scene.tileMap) == 20 && enemy.type2 == 54) {
                                        scene.host.startEvent(23, true);
                                    }
                                }
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        // A right press is ignored while left is held, so the two directions never
                        // apply together. The press clears all held keys, turns the player to
                        // direction 0 and sets speed 7.
                        if (!GameConfig.keyHeld[4]) {
                            GameConfig.clearKeyHeld();
                            GameConfig.keyHeld[6] = true;
                            player.facing = 0;
                            player.setDirection(0);
                            player.setSpeedX(7);
                            break;
                        }
                        break;
                    case -3:
                    case 52:
                        // Mirror of the right key: ignored while right is held, and otherwise it
                        // sets direction 2 and speed -7.
                        if (!GameConfig.keyHeld[6]) {
                            GameConfig.clearKeyHeld();
                            GameConfig.keyHeld[4] = true;
                            player.setDirection(2);
                            player.facing = 2;
                            player.setSpeedX(-7);
                            break;
                        }
                        break;
                    case -1:
                    case 50:
                        // Up only steers while the player stands still vertically on the ground.
                        if (player.onGround && player.getSpeedY() == 0) {
                            GameConfig.clearKeyHeld();
                            GameConfig.keyHeld[2] = true;
                            setMoveDirection(2);
                        }
                        break;
                    case 49:
                        if (player.onGround && player.getSpeedY() == 0) {
                            GameConfig.clearKeyHeld();
                            GameConfig.keyHeld[1] = true;
                            setMoveDirection(1);
                        }
                        // In the air this key still pushes left. On the ground it turns into a
                        // move-direction request, so both branches never run together: when
                        // onGround holds only the first runs, and when it is false only the second
                        // runs.
                        if (!player.onGround) {
                            GameConfig.clearKeyHeld();
                            GameConfig.keyHeld[1] = true;
                            player.setSpeedX(-7);
                            break;
                        }
                        break;
                    case 51:
                        if (player.onGround && player.getSpeedY() == 0) {
                            GameConfig.clearKeyHeld();
                            GameConfig.keyHeld[3] = true;
                            setMoveDirection(3);
                        }
                        // Same split as key 49, but pushing right with speed 7.
                        if (!player.onGround) {
                            GameConfig.clearKeyHeld();
                            GameConfig.keyHeld[3] = true;
                            player.setSpeedX(7);
                            break;
                        }
                        break;
                    case 35:
                        // Keys 35, 42, 48, 55 and 57 choose quick slots 3, 2, 4, 0 and 1. The
                        // elapsed value must be set here, before the quick-slot switch below reads
                        // it.
                        GameScreen.elapsed = 3;
                        break;
                    case 42:
                        GameScreen.elapsed = 2;
                        break;
                    case 48:
                        GameScreen.elapsed = 4;
                        break;
                    case 55:
                        GameScreen.elapsed = 0;
                        break;
                    case 57:
                        GameScreen.elapsed = 1;
                        break;
                }
                // Quick-slot keys use the item in the selected slot.
                switch (key) {
                    case 35:
                    case 42:
                    case 48:
                    case 55:
                    case 57:
                        // Slots do nothing on stages 3 and 11, or when no layout is loaded.
                        if (GameConfig.stage != 3 && GameConfig.stage != 11 && layout != null) {
                            // A slot whose value in bestScores is not 1 holds a consumable. Using
                            // it lowers its count, and once the count reaches 0 both slot arrays
                            // are reset to -1 to mark the slot empty.
                            if (GameScreen.bestScores[GameScreen.elapsed] != 1) {
                                GameScreen.selectSlot(GameScreen.elapsed, false);
                                if (host.hud.getItemCount(GameScreen.bestScores[GameScreen.elapsed], GameScreen.slotCounts[GameScreen.elapsed]) > 0) {
                                    GameScreen.checkUnlock(host.hud.getItemId(GameScreen.bestScores[GameScreen.elapsed], GameScreen.slotCounts[GameScreen.elapsed]));
                                    host.hud.useItem(GameScreen.bestScores[GameScreen.elapsed], GameScreen.slotCounts[GameScreen.elapsed]);
                                    if (host.hud.getItemCount(GameScreen.bestScores[GameScreen.elapsed], GameScreen.slotCounts[GameScreen.elapsed]) == 0) {
                                        GameScreen.bestScores[GameScreen.elapsed] = -1;
                                        GameScreen.slotCounts[GameScreen.elapsed] = -1;
                                        return;
                                    }
                                }
                                return;
                            }
                            // While items are locked, item 9 is refused with a message lasting 10.
                            if (Strings.isItemLocked() && host.hud.getItemId(GameScreen.bestScores[GameScreen.elapsed], GameScreen.slotCounts[GameScreen.elapsed]) == 9) {
                                host.hud.showMessage(Strings.text[65], 10);
                                return;
                            }
                            if (GameScreen.checkUnlock(host.hud.getItemId(GameScreen.bestScores[GameScreen.elapsed], GameScreen.slotCounts[GameScreen.elapsed]))) {
                                EnemyAi.pending = false;
                                // Item 9 can only be used on the ground. Note that EnemyAi.pending
                                // has already been cleared before this check returns.
                                if (host.hud.getItemId(GameScreen.bestScores[GameScreen.elapsed], GameScreen.slotCounts[GameScreen.elapsed]) == 9 && !player.onGround) {
                                    return;
                                }
                                GameScreen.selectSlot(GameScreen.elapsed, false);
                                EnemyAi.recordState = 0;
                                // Only in EnemyAi mode 2 does the slot value become the partner's
                                // pattern and locked index. Other modes just reset the phase and
                                // the flag.
                                if (EnemyAi.mode == 2) {
                                    partner.setMode(16);
                                    EnemyAi.pending = false;
                                    int slot = GameScreen.slotCounts[GameScreen.elapsed];
                                    EnemyAi.pattern = slot;
                                    EnemyAi.lockedIndex = slot;
                                    // Indexes 2 and 3 force the facing left and right. Index 1
                                    // faces left only when there is no companion.
                                    switch (EnemyAi.lockedIndex) {
                                        case 1:
                                            if (host.hud.companion == null) {
                                                EnemyAi.facingLeft = true;
                                            }
                                            break;
                                        case 2:
                                            EnemyAi.facingLeft = true;
                                            break;
                                        case 3:
                                            EnemyAi.facingLeft = false;
                                            break;
                                        default:
                                            break;
                                    }
                                    GameScreen.finished = true;
                                    // Indexes 1 to 3 and 7 aim at an offset from the player, taken
                                    // from xSteps and ySteps for the pattern. The aim is placed on
                                    // the side nearer the partner, then flipped when it would
                                    // leave the view on the right or go below 0. Example: target x
                                    // 100 with step 30 and the partner on the left gives aimX 70.
                                    if (EnemyAi.lockedIndex >= 1 && EnemyAi.lockedIndex <= 3 || EnemyAi.lockedIndex == 7) {
                                        EnemyAi.targetX = player.getX();
                                        EnemyAi.targetY = player.getY();
                                        EnemyAi.aimY = EnemyAi.targetY - EnemyAi.ySteps[EnemyAi.pattern];
                                        if (partner.getX() < EnemyAi.targetX) {
                                            EnemyAi.aimX = EnemyAi.targetX - EnemyAi.xSteps[EnemyAi.pattern];
                                        } else {
                                            EnemyAi.aimX = EnemyAi.targetX + EnemyAi.xSteps[EnemyAi.pattern];
                                        }
                                        if (EnemyAi.aimX > TileMap.viewWidth + TileMap.viewX) {
                                            EnemyAi.aimX = EnemyAi.targetX - EnemyAi.xSteps[EnemyAi.pattern];
                                        }
                                        // This check runs after the right-edge check, so when both
                                        // edges are crossed the aim ends up to the right of the
                                        // target.
                                        if (EnemyAi.aimX < 0) {
                                            EnemyAi.aimX = EnemyAi.targetX + EnemyAi.xSteps[EnemyAi.pattern];
                                        }
                                        EnemyAi.state = 2;
                                        // Pattern 3 replaces that offset with a spot 1 pixel from
                                        // the player, on the side given by the player's direction,
                                        // at the player's own height.
                                        if (EnemyAi.pattern == 3) {
                                            if (player.getDirection() == 0) {
                                                EnemyAi.aimX = EnemyAi.targetX + 1;
                                                EnemyAi.aimY = EnemyAi.targetY;
                                                return;
                                            }
                                            EnemyAi.aimX = EnemyAi.targetX - 1;
                                            EnemyAi.aimY = EnemyAi.targetY;
                                        }
                                        return;
                                    }
                                    // Other lock indexes go to findTarget, and the slot is then
                                    // selected again with true.
                                    findTarget(true);
                                } else {
                                    EnemyAi.phase = -1;
                                    EnemyAi.resetFlag = false;
                                }
                                GameScreen.selectSlot(GameScreen.elapsed, true);
                                return;
                            }
                            // An unlock check that fails shows a message only when energy is below
                            // 30.
                            if (Character.energy < 30) {
                                host.hud.showMessage(Strings.text[43], -1);
                            }
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 22:
                // State 22 reads Canvas.lastKey, not the key argument. The soft key -6 leaves the
                // scene: it clears the combo and the animator, then returns to a screen chosen by
                // the stage.
                switch (Canvas.lastKey) {
                    case -6: {
                        GameScene scene = this;
                        Character.comboCount = 0;
                        scene.player.actionTimer = 0;
                        if (scene.animator != null) {
                            // The animator is released before its reference is dropped, so its
                            // resources are freed and not just abandoned.
                            scene.animator.release();
                        }
                        scene.animator = null;
                        scene.counter2 = 0;
                        // Stages below 3 go to screen 2. Stages 3 to 10 snap to stage 3, and
                        // stages from 11 up snap to 11. Both of these go to screen 6, and every
                        // branch leaves the pending state set to 5.
                        if (GameConfig.stage < 3) {
                            scene.setPendingState(5);
                            GameCore.setScreen(2);
                        } else if (GameConfig.stage < 11) {
                            GameConfig.stage = 3;
                            scene.setPendingState(5);
                            GameCore.setScreen(6);
                        } else {
                            GameConfig.stage = 11;
                            scene.setPendingState(5);
                            GameCore.setScreen(6);
                        }
                        // The host reloads before the hud resets, so the hud starts clean on the
                        // reloaded scene.
                        scene.host.reload();
                        host.hud.reset();
                        break;
                    }
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    public final void handleKeyReleased(int key) {
        if (host.inputLocked) {
            return;
        }
        // Unlike presses, releases are still handled while paused, so a held key cannot stay stuck
        // after a pause.
        if (!GameFlags.running) {
            return;
        }
        switch (state) {
            case 5:
                return;
            case 6:
                if (player == null) {
                    return;
                }
                switch (key) {
                    case -5:
                    case 53:
                        GameConfig.keyHeld[5] = false;
                        return;
                    case -4:
                    case 54:
                        if (player != null) {
                            // When the right key is released during a level ground run, the player
                            // stops and switches to action 26. In the air, only the horizontal
                            // speed is cleared. A leftward speed is left alone, since the left key
                            // may be held.
                            if (player.getSpeedY() == 0 && player.getSpeedX() > 0) {
                                player.setSpeedX(0);
                                player.setAction(26);
                            } else if (player.getSpeedY() != 0) {
                                player.setSpeedX(0);
                            }
                        }
                        GameConfig.keyHeld[6] = false;
                        return;
                    case -3:
                    case 52:
                        if (player != null) {
                            // Mirror of the right-key release, acting only on leftward speed.
                            if (player.getSpeedY() == 0 && player.getSpeedX() < 0) {
                                player.setSpeedX(0);
                                player.setAction(26);
                            } else if (player.getSpeedY() != 0) {
                                player.setSpeedX(0);
                            }
                        }
                        GameConfig.keyHeld[4] = false;
                        return;
                    case -1:
                    case 50:
                        GameConfig.keyHeld[2] = false;
                        return;
                    // Quick-slot keys act on press only and hold no state to clear.
                    case 35:
                    case 42:
                    case 48:
                    case 55:
                    case 57:
                        return;
                    case 49:
                        GameConfig.keyHeld[1] = false;
                        return;
                    case 51:
                        GameConfig.keyHeld[3] = false;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

}
