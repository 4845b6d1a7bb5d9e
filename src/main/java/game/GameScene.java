/*
 * Runs one level of the game as a small state machine. State 5 loads the level one step per
 * update, state 6 plays it, state 22 shows the level-over overlay and state 23 counts down before
 * handing control to host state 2. update advances the logic, paint draws and runs the per-frame
 * work that lives in paintLevel, and the two key handlers turn input into player and partner
 * actions. State changes are queued with setPendingState and applied by applyPendingState at the
 * end of update. Stage, quest progress and partner-AI state are shared through static fields of
 * GameConfig, Strings, EnemyAi and Clock.
 */
package game;

import javax.microedition.lcdui.Image;
import game.ai.Enemy;
import game.ai.EnemyAi;
import engine.core.layer.BgLayer;
import engine.core.io.BinReader;
import engine.core.gfx.map.TileMap;
import game.sprite.Sprite;
import javax.microedition.lcdui.Graphics;
import game.ai.ActorFactory;
import app.vm.ScriptVm;
import engine.core.ui.Canvas;
import engine.core.world.map.Effects;
import engine.core.gfx.ImageUtil;

public final class GameScene
{

    // 状态
    private int state = 5;
    // 上一个状态
    private int previousState = -1;
    // 待切换的状态，-1 表示没有
    private int pendingState = -1;

    /**
     * Marker key value; counted apart from real key presses.
     */
    private static final int COUNTER = 268435455;

    /**
     * Owning screen. Through it the scene reaches subScreen (prompts, inventory, item tables,
     * HUD), the display for repaints, and the script controls startScript, resumeScript and
     * stopScript.
     */
    private ActivationScreen host;

    // 为 false 时，下一次切换状态不执行离开/进入处理
    private boolean ready = true;

    /**
     * Frames that paint waits in state 23 before switching the host to state 2. It is put back to
     * 40 once the wait ends, so the next exit waits again.
     */
    private int exitDelay = 40;
    /**
     * Index of the loading step that update runs in state 5. It is incremented after every step,
     * and paint shows it as loadStep * 10 percent. It is public so that other code can restart
     * loading by writing 0.
     */
    public int loadStep = 0;
    /**
     * Animation counter for the loading screen. paint steps it from 0 to 100 and wraps it, and
     * timer % 5 picks one of five spinner images.
     */
    private int timer = 0;

    /**
     * Prefix of the loading label. paint appends the percentage and percentSign to it each frame,
     * so loadStep 4 shows this text followed by 40%.
     */
    private String title = Strings.texts[64];//初始化标题
    private String percentSign = "%";
    /**
     * Animated background layer built by loadBackground, then painted and advanced by
     * paintBackground. It is released and nulled before a reload. Stage 11 never creates one and
     * draws the background image instead.
     */
    private BgLayer animator;
    /**
     * Reader for the bg resource. It only lives during loadBackground and is closed, released and
     * nulled once the image is read.
     */
    private BinReader bgReader = null;
    /**
     * Raw background image. It is kept only on stage 11, where paintBackground draws it directly.
     * On other stages it is cleared once the image is handed to animator.
     */
    private Image background;
    /**
     * Level map built at load step 2 and used for collisions, tile swaps, scrolling and drawing.
     * It is disposed and nulled when leaving states 6/22 for anything but 22.
     */
    private TileMap tileMap = null;

    /**
     * The player actor, created at load step 3. Both key handlers do nothing while it is null, and
     * many per-frame paths dereference it without a check, so it must exist in state 6.
     */
    public EnemyData player = null;
    /**
     * The partner actor, created at load step 4. It stays null on stages 3 and 11, which skip that
     * step.
     */
    public EnemyData partner = null;
    /**
     * AI that moves the partner. It is created at load step 6 and so is null on stages 3 and 11.
     * The quick-slot keys test it before using any slot.
     */
    private EnemyAi partnerAi = null;

    /**
     * Shots fired by partner moves and by the stage-83 meter mini-game. updatePartner nulls
     * emptied slots and sets the whole array back to null when every slot is free, which re-arms
     * the spawn checks that test partnerShots == null.
     */
    private Enemy[] partnerShots = null;

    /**
     * Door sprites. The field starts with two empty slots and load step 7 replaces it with
     * Strings.doorCount sprites. doors[0] and doors[1] are indexed directly by the loaders, the
     * exits in update and the scripted scenes.
     */
    private Sprite[] doors = new Sprite[2];

    /**
     * Portal actor, type 4. Load step 7 creates it only when returning to stage 3 or 11 with
     * recordState 11. Touching it sets recordState 3 through updateEntity.
     */
    private Enemy returnPortal = null;

    /**
     * One actor per map object, or the scripted actors made by initSprites, initBossSprites and
     * the scene steps. Slots are set to null once their actor is disabled, so every loop checks
     * for null.
     */
    public Enemy[] enemies = null;
    /**
     * Shots fired by ranged kinds 102 and 106 in updateEnemy. Created lazily with rangedShotSlots
     * entries; paintLevel moves, spins, tests and clears them.
     */
    private Enemy[] rangedShots = null;
    /**
     * Per-shot frame counters kept in step with rangedShots. paintLevel uses them to spin each
     * shot's facing.
     */
    private int[] bulletTimers = null;

    /**
     * Drops spawned by spawnDrop (gold, potions, quest items, chests). Load step 5 creates 20
     * slots. paintLevel runs them through updateEntity with skipAi set and nulls them once
     * disabled.
     */
    private Enemy[] bullets = null;
    /**
     * Enemy projectiles from bosses and scripted scenes. The array is recreated with sizes 1, 2, 3
     * or 5 depending on who fires. paintLevel moves them, tests them against the player and culls
     * them.
     */
    private Enemy[] projectiles = null;
    /**
     * Slot count for rangedShots. With 1, only one ranged shot can be in flight at a time, and a
     * shooter that fires while it is taken produces nothing.
     */
    private int rangedShotSlots = 1;
    /**
     * Resource pack names filled at load step 1. Index 0 is read for actor frames and index 1 for
     * the map.
     */
    private String[] packNames;

    /**
     * Enemy shots caught by partner move 2 and sent back with reversed X velocity. updatePartner
     * tests them against enemies and moves, draws and clears them.
     */
    private Enemy[] reflectedShots = new Enemy[10];
    /**
     * Scales partner shot capacity. The meter mini-game allows difficulty shots at once, and
     * partner move 3 allows difficulty << 2, which is 8 at the default 2.
     */
    public static int difficulty = 2;

    /**
     * Raised at the end of scripted step 36 on stage 83. While set, updatePartner runs the meter
     * mini-game, updatePlayer lets attacks swat falling shots, and paintLevel skips the player's
     * normal hit-box update.
     */
    public static boolean meterActive = false;

    /**
     * Step of the scripted scene that paintLevel runs while a script is active. Scripts write it,
     * and each step sets it to -1 when it resumes the script.
     */
    public static int sceneStep = 0;
    /**
     * Frame counter shared by the scripted steps. Fade steps run it from 0 up to 10 and then from
     * -10 back to 0, drawing black at Math.abs(counter) * 10, so counter 3 or -3 both give 30.
     */
    public static int counter = 0;

    /**
     * Set on the first frame the stage-2 runner touches its target prop. The scene only resumes
     * its script once this is set, and then clears it.
     */
    private static boolean contactMade = false;
    /**
     * Number of projectiles spawned in scripted step 21 on stage 10. The step ends once it exceeds
     * 4 and resets it.
     */
    private int shotsSpawned = 0;
    /**
     * Becomes true when the partner's type-14 animation reaches its last frame in scripted step 32
     * on stage 47. That lets the step finish.
     */
    private boolean partnerMoveDone = false;
    private int healthLimit = 100;

    /**
     * Camera X for the stage-83 boss arena. Load step 2 sets it to the map width minus one 240-px
     * screen. The intro then copies it into leftLimit, and handleMapEvent compares the two to
     * decide whether the final script may start.
     */
    public static int cameraX;

    /**
     * Set when the player reaches the end of stage 83 at quest 34 step 2, which starts the boss
     * intro. handleMapEvent clears it when it starts script 24, so the script runs once.
     */
    private boolean bossIntroPending = false;
    /**
     * Lets partnerAi.update run even while a script is active. Scripted step 32 on stage 47 raises
     * it, and lowers it again when the step ends.
     */
    public static boolean scriptedAttack = false;

    /**
     * Counts 0 to 19 in the meter mini-game. A new falling shot is tried only when it is 0.
     */
    private int frameCounter = 0;

    /**
     * Flags allocated together with the move-3 partnerShots array, with the same length.
     */
    private boolean[] hitFlags;

    /**
     * Cycles from 0 to 49 in state 6. It hits 30 once per cycle, which is when HP and MP
     * regenerate.
     */
    private int frameCount = 0;

    /**
     * True after each load. handleMapEvent clears it when it starts a stage script, and the
     * landing code calls handleMapEvent only while it is still true.
     */
    private boolean mapEventPending = true;
    /**
     * Set to 1 by checkBossDefeat on stage 83 and reset to 0 by the boss intro. While it is
     * positive the type-114 boss cannot be killed again.
     */
    private byte finalBossBeaten = 0;

    /**
     * Raised by the boss branches in update when a boss dies. checkBossDefeat reads it later in
     * the same frame and clears it.
     */
    private static boolean bossDefeated = false;

    /**
     * Current fill of the stage-83 meter. It starts at 10 at the boss intro, rises by each scoring
     * shot's share and is capped at meterMax. Reaching meterMax exactly starts script 42.
     */
    private int meterValue = 10;

    /**
     * Amount each falling meter shot adds to meterValue when it scores. It is carried on the shot
     * in knockbackTimer.
     */
    private int meterGain = 5;

    /**
     * Cap of the meter and the width of its bar in pixels. The drawn frame is 4 px wider.
     */
    private int meterMax = 100;

    /**
     * attackStep and dirty2 (below) are only cleared at load step 0.
     */
    private int attackStep = 0;

    private boolean dirty2 = false;

    /**
     * Position that findTarget last found. Both values at 0 mean no enemy was found.
     */
    private int foundX = 0;
    private int foundY = 0;

    /**
     * Number of consecutive COUNTER marker values seen as keys. updatePlayer ends an attack chain
     * only when this is 0 or at least 7, so a run of 1 to 6 markers keeps the chain going.
     */
    private static int noKeyFrames = 0;

    /**
     * Frames before a locked chest may show its hint again. It is reset to 100 when a hint shows
     * and lowered once per chest per update.
     */
    private int cooldown = 100;



    /**
     * Only stores the host; all level content is created by the loading steps in update, starting
     * from state 5.
     */
    public GameScene(ActivationScreen gameCore)
    {
        this.host = gameCore;
    }

    // 切换到待切换的状态，并执行旧状态的离开处理和新状态的进入处理
    public final void applyPendingState() {
        // A negative pending value means no switch was requested, so state, previousState and
        // ready are left as they are.
        if (pendingState < 0) {
            return;
        }
        // previousState keeps the state being left. The leave switch below reads it while state
        // already holds the new value, which is how the 6/22 case can tell a move into 22 apart
        // from a real exit.
        previousState = state;
        state = pendingState;
        // The request is cleared before any hook runs, so a new request made during a hook is kept
        // for the next call.
        pendingState = -1;
        // With ready false the switch happens without leave or enter handling, and ready goes back
        // to true, so only one switch is affected.
        if (!ready) {
            ready = true;
            return;
        }
        switch (previousState) {
            case 5:
                // Leaving the loading state frees the sprite set whose images paint uses as the
                // loading spinner. Entering state 5 reloads UI assets in the second switch.
                host.subScreen.sprites.release();
                break;
            case 6:
            case 22:
                // 离开关卡时释放场景资源（切换到 22 时保留）
                if (state != 22) {
                    // Leaving the level (but not for state 22) tears the scene down: loading
                    // restarts at step 0 and every actor array is disposed slot by slot and then
                    // set to null. After this, any code that touches enemies, projectiles, shots
                    // or bullets must test for null or wait for a new load.
                    loadStep = 0;
                    if (enemies != null) {
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null) {
                                enemies[i].dispose();
                                enemies[i] = null;
                            }
                        }
                    }
                    enemies = null;
                    if (doors != null) {
                        for (int i = 0; i < doors.length; i++) {
                            doors[i] = null;
                        }
                    }
                    if (projectiles != null) {
                        for (int i = 0; i < projectiles.length; i++) {
                            if (projectiles[i] != null) {
                                projectiles[i].dispose();
                                projectiles[i] = null;
                            }
                        }
                    }
                    projectiles = null;
                    if (rangedShots != null) {
                        for (int i = 0; i < rangedShots.length; i++) {
                            if (rangedShots[i] != null) {
                                rangedShots[i].dispose();
                                rangedShots[i] = null;
                            }
                        }
                    }
                    rangedShots = null;
                    if (partnerShots != null) {
                        for (int i = 0; i < partnerShots.length; i++) {
                            if (partnerShots[i] != null) {
                                partnerShots[i].dispose();
                                partnerShots[i] = null;
                            }
                        }
                    }
                    partnerShots = null;
                    if (bullets != null) {
                        for (int i = 0; i < bullets.length; i++) {
                            if (bullets[i] != null) {
                                bullets[i].dispose();
                                bullets[i] = null;
                            }
                        }
                    }
                    bullets = null;
                    // After this, doors is null, so any code that indexes it must first set up
                    // the scene again.
                    doors = null;
                    // Map, player and partner are disposed and nulled as well, so both key
                    // handlers stop acting until load step 3 creates a new player.
                    if (tileMap != null) {
                        tileMap.dispose();
                    }
                    tileMap = null;
                    if (player != null) {
                        player.dispose();
                    }
                    player = null;
                    if (partner != null) {
                        partner.dispose();
                    }
                    partner = null;
                    partnerAi = null;
                    // Marks the scene as not ready and drops the pack names, which load step 1
                    // sets again.
                    GameFlags.sceneReady = false;
                    packNames = null;
                }
                break;
            default:
                break;
        }
        // Enter handling: only state 5 has any, reloading the UI assets that the leave hook for
        // state 5 released.
        switch (state) {
            case 5:
                host.subScreen.loadUiAssets();
                break;
            default:
                break;
        }
    }

    /**
     * Only forwards the request to the host's display.
     */
    final void requestRedraw() {
        host.display.repaint();
    }

    /**
     * Queues newState for the next applyPendingState. A second call before then replaces the
     * first. ready is forced true so that switch runs its leave and enter handling.
     */
    public final void setPendingState(int newState) {
        this.ready = true;
        pendingState = newState;
    }

    /**
     * Turns one key press into actions while playing (state 6) or into the exit choice of the
     * level-over overlay (state 22). Nothing happens while a script runs, while the game is paused
     * or not running, or before the player exists. In state 6 the key first updates noKeyFrames
     * and the player's actionOffset. A first switch then handles fire, movement, jumps, the menu
     * key and the quick-slot selection, and a second switch uses the selected quick slot for keys
     * 35, 42, 48, 55 and 57.
     */
    public final void handleKeyPressed(int key) {
        if (host.scriptRunning) {
            return;
        }
        if (!GameFlags.running || GameFlags.paused || player == null) {
            return;
        }
        switch (state) {
            case 5:
                break;
            case 6:
                // A run of COUNTER values counts up noKeyFrames, and any real key resets it to
                // 0, so the count only covers marker values received back to back.
                if (key == COUNTER) {
                    noKeyFrames++;
                } else {
                    noKeyFrames = 0;
                }
                // Marker values leave actionOffset alone. The fire keys -5 and 53 (the '5' key
                // code) give offset 1, and any other real key gives 2.
                if (key != COUNTER) {
                    switch (key) {
                        case -5:
                        case 53:
                            player.actionOffset = 1;
                            break;
                        default:
                            player.actionOffset = 2;
                            break;
                    }
                }
                // Key codes 48 to 57 are the digit keys '0' to '9', 35 is '#' and 42 is '*'. The
                // negative codes are read as they come from the device.
                switch (key) {
                    case -7:
                        // Key -7 does nothing more on any stage, because every path through this
                        // case returns.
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
                        // The menu key -6 opens host state 7 with sound 0, unless a prompt is
                        // blocking input.
                        if (host.subScreen.inputBlocked) {
                            break;
                        }
                        ActivationScreen.setState(7);
                        GameScreen.playSound(0);
                        break;
                    case -5:
                    case 53:
                        // keyHeld[5] marks fire as held. updatePlayer reads it to keep chaining
                        // attacks, and handleKeyReleased clears it. Stages 3 and 11 skip the
                        // attack pose but still check for events below.
                        GameConfig.keyHeld[5] = true;
                        if (GameConfig.stage != 3 && GameConfig.stage != 11) {
                            int action;
                            // Worked cases: a player in type 22, or moving vertically below stage
                            // 3, gets action 20. Otherwise type 26, or vertical motion above stage
                            // 3, gets 24. For example, stage 5, type 26, standing still gives 24.
                            if (player.getType() != 22 && (player.getVelocityY() == 0 || GameConfig.stage >= 3)) {
                                if (player.getType() != 26 && (player.getVelocityY() == 0 || GameConfig.stage <= 3)) {
                                    action = -1;
                                } else {
                                    action = 24;
                                }
                            } else {
                                action = 20;
                            }
                            // -1 means no pose change. The player then keeps its current attack or
                            // move.
                            if (action != -1) {
                                player.changeTypeTo(action);
                            }
                        }
                        // Starts the event that matches the tile under the player and the enemy type.
                        for (int i = 0; enemies != null && i < enemies.length; i++) {
                            // Events need the player standing still, with both velocities at zero.
                            // Each enemy slot is tested in turn.
                            if (enemies[i] != null && player.getVelocityX() == 0 && player.getVelocityY() == 0) {
                                Enemy enemy = enemies[i];
                                GameScene scene = this;
                                // Only pickup and prop kinds (type2 up to 67) can start events,
                                // and not while a prompt blocks input.
                                if (!host.subScreen.inputBlocked && enemy.type2 <= 67) {
                                    // Writes the marker value as the last key, so the key held
                                    // down counts as released from here on and is not repeated
                                    // on later frames.
                                    Canvas.lastKeyCode = COUNTER;
                                    // Each tile type under the player pairs with one enemy type
                                    // and one event id. sharedRegs[2] must be written before
                                    // startScript, because it passes the chapter- and
                                    // variant-specific value to the script.
                                    if (scene.player.getCellType(scene.tileMap) == 1) {
                                        // Cell type 1 pairs with kind 58 and script 5. Quest 7
                                        // picks a value by step (12, 9, 4), and any quest above 7
                                        // passes 20. Step 3 of quest 7 also clears
                                        // boughtFlagsB[0].
                                        if (enemy.type2 == 58) {
                                            if (Strings.questId == 7) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startScript(5, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startScript(5, true);
                                                } else if (Strings.questStep == 3) {
                                                    scene.host.subScreen.boughtFlagsB[0] = false;
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startScript(5, true);
                                                }
                                            } else if (Strings.questId > 7) {
                                                ScriptVm.sharedRegs[2] = 20;
                                                scene.host.startScript(5, true);
                                            }
                                        }
                                    } else if (scene.player.getCellType(scene.tileMap) == 11) {
                                        // Cell type 11 pairs with kind 66 and script 15. The value
                                        // depends only on the quest band: up to 12 passes 10005,
                                        // 23 to 26 pass 10016, 27 to 30 pass 10020 and 31 to 34
                                        // pass 10025. Quests 13 to 22 start nothing.
                                        if (enemy.type2 == 66) {
                                            if (Strings.questId <= 12) {
                                                ScriptVm.sharedRegs[2] = 10005;
                                                scene.host.startScript(15, true);
                                            } else if (Strings.questId <= 26 && Strings.questId >= 23) {
                                                ScriptVm.sharedRegs[2] = 10016;
                                                scene.host.startScript(15, true);
                                            } else if (Strings.questId <= 30 && Strings.questId >= 27) {
                                                ScriptVm.sharedRegs[2] = 10020;
                                                scene.host.startScript(15, true);
                                            } else if (Strings.questId <= 34 && Strings.questId >= 31) {
                                                ScriptVm.sharedRegs[2] = 10025;
                                                scene.host.startScript(15, true);
                                            }
                                        }
                                    } else if (scene.player.getCellType(scene.tileMap) == 4) {
                                        // Cell type 4 pairs with kind 59 and script 11. Quest 10
                                        // uses the per-step values 12, 9 and 4. Other quests up to
                                        // 12 pass 10010, 23 to 26 pass 10015, 27 to 30 pass 10020
                                        // and 31 to 34 pass 10025.
                                        if (enemy.type2 == 59) {
                                            if (Strings.questId == 10) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startScript(11, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startScript(11, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startScript(11, true);
                                                }
                                            } else if (Strings.questId <= 12) {
                                                ScriptVm.sharedRegs[2] = 10010;
                                                scene.host.startScript(11, true);
                                            } else if (Strings.questId <= 26 && Strings.questId >= 23) {
                                                ScriptVm.sharedRegs[2] = 10015;
                                                scene.host.startScript(11, true);
                                            } else if (Strings.questId <= 30 && Strings.questId >= 27) {
                                                ScriptVm.sharedRegs[2] = 10020;
                                                scene.host.startScript(11, true);
                                            } else if (Strings.questId <= 34 && Strings.questId >= 31) {
                                                ScriptVm.sharedRegs[2] = 10025;
                                                scene.host.startScript(11, true);
                                            }
                                        }
                                    } else if (scene.player.getCellType(scene.tileMap) == 3) {
                                        // Cell type 3 pairs with kind 62 and script 10. Quest 9
                                        // picks by step, other quests up to 12 pass 10005, 27 to
                                        // 30 pass 10018 and 31 to 34 pass 10025. Quests 13 to 26
                                        // start nothing.
                                        if (enemy.type2 == 62) {
                                            if (Strings.questId == 9) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startScript(10, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startScript(10, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startScript(10, true);
                                                }
                                            } else if (Strings.questId <= 12) {
                                                ScriptVm.sharedRegs[2] = 10005;
                                                scene.host.startScript(10, true);
                                            } else if (Strings.questId <= 30 && Strings.questId >= 27) {
                                                ScriptVm.sharedRegs[2] = 10018;
                                                scene.host.startScript(10, true);
                                            } else if (Strings.questId <= 34 && Strings.questId >= 31) {
                                                ScriptVm.sharedRegs[2] = 10025;
                                                scene.host.startScript(10, true);
                                            }
                                        }
                                    } else if (scene.player.getCellType(scene.tileMap) == 9) {
                                        // Cell type 9 pairs with kind 67 and script 13. Quest 16
                                        // uses 12, 9 and 4. Quests 18, 20, 21, 27, 28, 29 and 30
                                        // each have three step values that fall by 3, e.g. quest
                                        // 20 step 2 passes 29. Every other quest reaches the final
                                        // else and passes 10020, while a listed quest whose step
                                        // is not 1 to 3 starts nothing.
                                        if (enemy.type2 == 67) {
                                            if (Strings.questId == 16) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startScript(13, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startScript(13, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startScript(13, true);
                                                }
                                            } else if (Strings.questId == 18) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 23;
                                                    scene.host.startScript(13, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 20;
                                                    scene.host.startScript(13, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 17;
                                                    scene.host.startScript(13, true);
                                                }
                                            } else if (Strings.questId == 20) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 32;
                                                    scene.host.startScript(13, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 29;
                                                    scene.host.startScript(13, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 26;
                                                    scene.host.startScript(13, true);
                                                }
                                            } else if (Strings.questId == 21) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 41;
                                                    scene.host.startScript(13, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 38;
                                                    scene.host.startScript(13, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 35;
                                                    scene.host.startScript(13, true);
                                                }
                                            } else if (Strings.questId == 27) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 50;
                                                    scene.host.startScript(13, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 47;
                                                    scene.host.startScript(13, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 44;
                                                    scene.host.startScript(13, true);
                                                }
                                            } else if (Strings.questId == 28) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 59;
                                                    scene.host.startScript(13, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 56;
                                                    scene.host.startScript(13, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 53;
                                                    scene.host.startScript(13, true);
                                                }
                                            } else if (Strings.questId == 29) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 68;
                                                    scene.host.startScript(13, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 65;
                                                    scene.host.startScript(13, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 62;
                                                    scene.host.startScript(13, true);
                                                }
                                            } else if (Strings.questId == 30) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 77;
                                                    scene.host.startScript(13, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 74;
                                                    scene.host.startScript(13, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 71;
                                                    scene.host.startScript(13, true);
                                                }
                                            } else {
                                                ScriptVm.sharedRegs[2] = 10020;
                                                scene.host.startScript(13, true);
                                            }
                                        }
                                    } else if (scene.player.getCellType(scene.tileMap) == 10) {
                                        // Cell type 10 pairs with kind 61 and script 14. Quests
                                        // 17, 23 to 26 and 31 to 34 have per-step values, and
                                        // quest 34 only has values for steps 2 and 3. Other quests
                                        // up to 22 pass 10012, and 27 to 30 pass 10020. The later
                                        // band checks for 23 to 26 and 31 to 34 are never reached,
                                        // because those quests have their own blocks above. Quests
                                        // above 34 start nothing.
                                        if (enemy.type2 == 61) {
                                            if (Strings.questId == 17) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startScript(14, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startScript(14, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startScript(14, true);
                                                }
                                            } else if (Strings.questId == 23) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 23;
                                                    scene.host.startScript(14, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 20;
                                                    scene.host.startScript(14, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 17;
                                                    scene.host.startScript(14, true);
                                                }
                                            } else if (Strings.questId == 24) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 32;
                                                    scene.host.startScript(14, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 29;
                                                    scene.host.startScript(14, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 26;
                                                    scene.host.startScript(14, true);
                                                }
                                            } else if (Strings.questId == 25) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 41;
                                                    scene.host.startScript(14, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 38;
                                                    scene.host.startScript(14, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 35;
                                                    scene.host.startScript(14, true);
                                                }
                                            } else if (Strings.questId == 26) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 50;
                                                    scene.host.startScript(14, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 47;
                                                    scene.host.startScript(14, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 44;
                                                    scene.host.startScript(14, true);
                                                }
                                            } else if (Strings.questId == 31) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 60;
                                                    scene.host.startScript(14, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 56;
                                                    scene.host.startScript(14, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 53;
                                                    scene.host.startScript(14, true);
                                                }
                                            } else if (Strings.questId == 32) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 68;
                                                    scene.host.startScript(14, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 65;
                                                    scene.host.startScript(14, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 63;
                                                    scene.host.startScript(14, true);
                                                }
                                            } else if (Strings.questId == 33) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 77;
                                                    scene.host.startScript(14, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 74;
                                                    scene.host.startScript(14, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 71;
                                                    scene.host.startScript(14, true);
                                                }
                                            } else if (Strings.questId == 34) {
                                                if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 83;
                                                    scene.host.startScript(14, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 81;
                                                    scene.host.startScript(14, true);
                                                }
                                            } else if (Strings.questId <= 22) {
                                                ScriptVm.sharedRegs[2] = 10012;
                                                scene.host.startScript(14, true);
                                            } else if (Strings.questId <= 26 && Strings.questId >= 23) {
                                                ScriptVm.sharedRegs[2] = 10016;
                                                scene.host.startScript(14, true);
                                            } else if (Strings.questId <= 30 && Strings.questId >= 27) {
                                                ScriptVm.sharedRegs[2] = 10020;
                                                scene.host.startScript(14, true);
                                            } else if (Strings.questId <= 34 && Strings.questId >= 31) {
                                                ScriptVm.sharedRegs[2] = 10025;
                                                scene.host.startScript(14, true);
                                            }
                                        }
                                    } else if (scene.player.getCellType(scene.tileMap) == 8) {
                                        // Cell type 8 pairs with kind 63 and script 12. In this
                                        // block the per-quest branches end with continue, and the
                                        // band checks further down form a separate if, not part of
                                        // the same chain.
                                        if (enemy.type2 == 63) {
                                            if (Strings.questId == 15) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startScript(12, true);
                                                    // This branch uses continue to skip the range checks
                                                    // below. Without it, a chapter 15 event would be
                                                    // followed at once by a second startScript from the
                                                    // chapter 15–21 range.
                                                    continue;
                                                }
                                                if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startScript(12, true);
                                                    continue;
                                                }
                                                if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startScript(12, true);
                                                    continue;
                                                }
                                            } else if (Strings.questId == 19) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 23;
                                                    scene.host.startScript(12, true);
                                                    continue;
                                                }
                                                if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 20;
                                                    scene.host.startScript(12, true);
                                                    continue;
                                                }
                                                if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 17;
                                                    scene.host.startScript(12, true);
                                                    continue;
                                                }
                                            } else if (Strings.questId == 22) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 32;
                                                    scene.host.startScript(12, true);
                                                    continue;
                                                }
                                                if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 29;
                                                    scene.host.startScript(12, true);
                                                    continue;
                                                }
                                                if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 26;
                                                    scene.host.startScript(12, true);
                                                    continue;
                                                }
                                            } else if (Strings.questId < 14) {
                                                // Quests below 14 pass 10005 and stop there, since
                                                // they fall in none of the bands below. The bands
                                                // give 10010 for 15 to 21, 10015 for 22 to 26 and
                                                // 10020 for 27 to 34. Quest 14 starts nothing.
                                                ScriptVm.sharedRegs[2] = 10005;
                                                scene.host.startScript(12, true);
                                            }
                                            if (Strings.questId <= 21 && Strings.questId >= 15) {
                                                ScriptVm.sharedRegs[2] = 10010;
                                                scene.host.startScript(12, true);
                                            } else if (Strings.questId <= 26 && Strings.questId >= 22) {
                                                ScriptVm.sharedRegs[2] = 10015;
                                                scene.host.startScript(12, true);
                                            } else if (Strings.questId <= 34 && Strings.questId >= 27) {
                                                ScriptVm.sharedRegs[2] = 10020;
                                                scene.host.startScript(12, true);
                                            }
                                        }
                                    } else if (scene.player.getCellType(scene.tileMap) == 2) {
                                        // Cell type 2 pairs with kind 65 and script 6. Quest 8
                                        // picks by step, quest 11 passes 40 at step 2 and 17 at
                                        // step 3, and any other quest above 8 passes 30.
                                        if (enemy.type2 == 65) {
                                            if (Strings.questId == 8) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startScript(6, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startScript(6, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startScript(6, true);
                                                }
                                            } else if (Strings.questId == 11) {
                                                if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 40;
                                                    scene.host.startScript(6, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 17;
                                                    scene.host.startScript(6, true);
                                                }
                                            } else if (Strings.questId > 8) {
                                                ScriptVm.sharedRegs[2] = 30;
                                                scene.host.startScript(6, true);
                                            }
                                        }
                                    } else if (scene.player.getCellType(scene.tileMap) == 5) {
                                        // Cell types 5, 6 and 7 follow one pattern, with kinds 57,
                                        // 64 and 60 and scripts 7, 8 and 9. Quest 12, 13 or 14
                                        // respectively picks 12, 9 or 4 by step, and any later
                                        // quest passes 20.
                                        if (enemy.type2 == 57) {
                                            if (Strings.questId == 12) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startScript(7, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startScript(7, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startScript(7, true);
                                                }
                                            } else if (Strings.questId > 12) {
                                                ScriptVm.sharedRegs[2] = 20;
                                                scene.host.startScript(7, true);
                                            }
                                        }
                                    } else if (scene.player.getCellType(scene.tileMap) == 6) {
                                        if (enemy.type2 == 64) {
                                            if (Strings.questId == 13) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startScript(8, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startScript(8, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startScript(8, true);
                                                }
                                            } else if (Strings.questId > 13) {
                                                ScriptVm.sharedRegs[2] = 20;
                                                scene.host.startScript(8, true);
                                            }
                                        }
                                    } else if (scene.player.getCellType(scene.tileMap) == 7) {
                                        if (enemy.type2 == 60) {
                                            if (Strings.questId == 14) {
                                                if (Strings.questStep == 1) {
                                                    ScriptVm.sharedRegs[2] = 12;
                                                    scene.host.startScript(9, true);
                                                } else if (Strings.questStep == 2) {
                                                    ScriptVm.sharedRegs[2] = 9;
                                                    scene.host.startScript(9, true);
                                                } else if (Strings.questStep == 3) {
                                                    ScriptVm.sharedRegs[2] = 4;
                                                    scene.host.startScript(9, true);
                                                }
                                            } else if (Strings.questId > 14) {
                                                ScriptVm.sharedRegs[2] = 20;
                                                scene.host.startScript(9, true);
                                            }
                                        }
                                    } else if (scene.player.getCellType(scene.tileMap) == 21) {
                                        // Cell 21 with kind 55 and cell 22 with kind 56 open host
                                        // state 11 with buildMode 0 or 1. The list cursor and top
                                        // row are reset first, so the list opens at its start.
                                        if (enemy.type2 == 55) {
                                            scene.host.subScreen.buildMode = 0;
                                            scene.host.subScreen.menuCursor = 0;
                                            scene.host.subScreen.listTop = 0;
                                            ActivationScreen.setState(11);
                                        }
                                    } else if (scene.player.getCellType(scene.tileMap) == 22) {
                                        if (enemy.type2 == 56) {
                                            scene.host.subScreen.buildMode = 1;
                                            scene.host.subScreen.listTop = 0;
                                            scene.host.subScreen.menuCursor = 0;
                                            ActivationScreen.setState(11);
                                        }
                                    } else if (scene.player.getCellType(scene.tileMap) == 20 && enemy.type2 == 54) {
                                        // Cell 20 with kind 54 starts script 23 without writing
                                        // sharedRegs[2] first.
                                        scene.host.startScript(23, true);
                                    }
                                }
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        // Right (keys -4 and 54, '6') is ignored while left is held. Otherwise all
                        // held flags are cleared so that only keyHeld[6] stays set, and the player
                        // gets direction 0 and X velocity 7. Both the direction field and
                        // setDirection are written.
                        if (!GameConfig.keyHeld[4]) {
                            GameConfig.clearKeyHeld();
                            GameConfig.keyHeld[6] = true;
                            player.direction = 0;
                            player.setDirection(0);
                            player.setVelocityX(7);
                            break;
                        }
                        break;
                    case -3:
                    case 52:
                        // Left mirrors right: it is ignored while keyHeld[6] is set, and otherwise
                        // it sets keyHeld[4], direction 2 and X velocity -7.
                        if (!GameConfig.keyHeld[6]) {
                            GameConfig.clearKeyHeld();
                            GameConfig.keyHeld[4] = true;
                            player.setDirection(2);
                            player.direction = 2;
                            player.setVelocityX(-7);
                            break;
                        }
                        break;
                    case -1:
                    case 50:
                        // A jump needs the player on the ground with zero vertical velocity. The
                        // held flag lets updatePlayer repeat the jump on each landing while the
                        // key stays down.
                        if (player.onGround && player.getVelocityY() == 0) {
                            GameConfig.clearKeyHeld();
                            GameConfig.keyHeld[2] = true;
                            jump(2);
                        }
                        break;
                    case 49:
                        // Key 49 ('1') jumps up and to the left from the ground. In the air it
                        // only steers, setting X velocity -7. Key 51 ('3') below mirrors this to
                        // the right with +7.
                        if (player.onGround && player.getVelocityY() == 0) {
                            GameConfig.clearKeyHeld();
                            GameConfig.keyHeld[1] = true;
                            jump(1);
                        }
                        if (!player.onGround) {
                            GameConfig.clearKeyHeld();
                            GameConfig.keyHeld[1] = true;
                            player.setVelocityX(-7);
                            break;
                        }
                        break;
                    case 51:
                        if (player.onGround && player.getVelocityY() == 0) {
                            GameConfig.clearKeyHeld();
                            GameConfig.keyHeld[3] = true;
                            jump(3);
                        }
                        if (!player.onGround) {
                            GameConfig.clearKeyHeld();
                            GameConfig.keyHeld[3] = true;
                            player.setVelocityX(7);
                            break;
                        }
                        break;
                    case 35:
                        // Keys 35, 42, 48, 55 and 57 choose quick slots 3, 2, 4, 0 and 1. The
                        // quickSlot value must be set here, before the quick-slot switch below reads
                        // it.
                        GameScreen.quickSlot = 3;
                        break;
                    case 42:
                        GameScreen.quickSlot = 2;
                        break;
                    case 48:
                        GameScreen.quickSlot = 4;
                        break;
                    case 55:
                        GameScreen.quickSlot = 0;
                        break;
                    case 57:
                        GameScreen.quickSlot = 1;
                        break;
                }
                // Quick-slot keys use the item in the selected slot.
                switch (key) {
                    case 35:
                    case 42:
                    case 48:
                    case 55:
                    case 57:
                        // Slots do nothing on stages 3 and 11, or when no partnerAi is loaded.
                        if (GameConfig.stage != 3 && GameConfig.stage != 11 && partnerAi != null) {
                            // A slot whose value in quickSlotKinds is not 1 holds a consumable. Using
                            // it lowers its count, and once the count reaches 0 both slot arrays
                            // are reset to -1 to mark the slot empty.
                            if (GameScreen.quickSlotKinds[GameScreen.quickSlot] != 1) {
                                // Consumable path: the slot is shown as selected, and if the
                                // inventory still holds the item, its icon's effect is applied and
                                // one is consumed. When the count reaches 0 the slot is emptied.
                                // Every path here returns, so a consumable never reaches the
                                // partner code below.
                                GameScreen.selectSlot(GameScreen.quickSlot, false);
                                if (host.subScreen.getItemCount(GameScreen.quickSlotKinds[GameScreen.quickSlot], GameScreen.quickSlotRows[GameScreen.quickSlot]) > 0) {
                                    GameScreen.applyItemEffect(host.subScreen.getIconIndex(GameScreen.quickSlotKinds[GameScreen.quickSlot], GameScreen.quickSlotRows[GameScreen.quickSlot]));
                                    host.subScreen.consumeItem(GameScreen.quickSlotKinds[GameScreen.quickSlot], GameScreen.quickSlotRows[GameScreen.quickSlot]);
                                    if (host.subScreen.getItemCount(GameScreen.quickSlotKinds[GameScreen.quickSlot], GameScreen.quickSlotRows[GameScreen.quickSlot]) == 0) {
                                        GameScreen.quickSlotKinds[GameScreen.quickSlot] = -1;
                                        GameScreen.quickSlotRows[GameScreen.quickSlot] = -1;
                                        return;
                                    }
                                }
                                return;
                            }
                            // A kind-1 slot drives the partner instead. While
                            // Strings.isItemLocked() is true, the one with icon 9 only shows
                            // texts[65] with prompt code 10.
                            if (Strings.isItemLocked() && host.subScreen.getIconIndex(GameScreen.quickSlotKinds[GameScreen.quickSlot], GameScreen.quickSlotRows[GameScreen.quickSlot]) == 9) {
                                host.subScreen.openPromptSimple(Strings.texts[65], 10);
                                return;
                            }
                            // applyItemEffect reports whether the effect could be used. On true,
                            // the partner's AI is set up for the move. On false, control falls
                            // through to the MP message.
                            if (GameScreen.applyItemEffect(host.subScreen.getIconIndex(GameScreen.quickSlotKinds[GameScreen.quickSlot], GameScreen.quickSlotRows[GameScreen.quickSlot]))) {
                                EnemyAi.pending = false;
                                // With icon 9 the handler stops here while the player is in the
                                // air, after the effect has been applied and the pending flag
                                // cleared.
                                if (host.subScreen.getIconIndex(GameScreen.quickSlotKinds[GameScreen.quickSlot], GameScreen.quickSlotRows[GameScreen.quickSlot]) == 9 && !player.onGround) {
                                    return;
                                }
                                GameScreen.selectSlot(GameScreen.quickSlot, false);
                                EnemyAi.recordState = 0;
                                // In mode 2 the partner switches to type 16, and the slot's row
                                // becomes both the AI pattern and lockedIndex. Index 2 sets
                                // facingLeft and index 3 clears it.
                                if (EnemyAi.mode == 2) {
                                    partner.changeTypeTo(16);
                                    EnemyAi.pending = false;
                                    int slot = GameScreen.quickSlotRows[GameScreen.quickSlot];
                                    EnemyAi.pattern = slot;
                                    EnemyAi.lockedIndex = slot;
                                    switch (EnemyAi.lockedIndex) {
                                        case 1:
                                            if (partner == null) {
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
                                    // Patterns 1 to 3 and 7 aim beside the player. Example: player
                                    // at x 100, xSteps[p] 30 and partner at x 60 (left of the
                                    // player) give aimX 70. If the aim passes the view's right
                                    // edge it is moved to the left side, and if it drops below 0
                                    // it is moved to the right side.
                                    if (EnemyAi.lockedIndex >= 1 && EnemyAi.lockedIndex <= 3 || EnemyAi.lockedIndex == 7) {
                                        EnemyAi.targetX = player.getX();
                                        EnemyAi.targetY = player.getY();
                                        EnemyAi.aimY = EnemyAi.targetY - EnemyAi.ySteps[EnemyAi.pattern];
                                        if (partner.getX() < EnemyAi.targetX) {
                                            EnemyAi.aimX = EnemyAi.targetX - EnemyAi.xSteps[EnemyAi.pattern];
                                        } else {
                                            EnemyAi.aimX = EnemyAi.targetX + EnemyAi.xSteps[EnemyAi.pattern];
                                        }
                                        if (EnemyAi.aimX > TileMap.viewWidth + TileMap.cameraX) {
                                            EnemyAi.aimX = EnemyAi.targetX - EnemyAi.xSteps[EnemyAi.pattern];
                                        }
                                        if (EnemyAi.aimX < 0) {
                                            EnemyAi.aimX = EnemyAi.targetX + EnemyAi.xSteps[EnemyAi.pattern];
                                        }
                                        EnemyAi.state = 2;
                                        // Pattern 3 puts the aim point 1 px beside the player at
                                        // the player's own height, on the right when the player
                                        // faces direction 0 and on the left otherwise.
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
                                    // Other patterns look for an enemy near the player instead.
                                    // Passing true lets findTarget apply the pattern-5 offset.
                                    findTarget(true);
                                } else {
                                    // Outside mode 2 the AI phase is set to -1 and resetFlag
                                    // cleared, and the slot is then shown as used.
                                    EnemyAi.phase = -1;
                                    EnemyAi.resetFlag = false;
                                }
                                GameScreen.selectSlot(GameScreen.quickSlot, true);
                                return;
                            }
                            // When applyItemEffect fails, a message is shown only when playerMp is below
                            // 30.
                            if (EnemyData.playerMp < 30) {
                                host.subScreen.openPromptSimple(Strings.texts[43], -1);
                            }
                            return;
                        }
                        // Stages 3 and 11, or a missing partnerAi, end here without using the
                        // slot.
                        return;
                    default:
                        return;
                }
            case 22:
                // State 22 reads Canvas.lastKeyCode, not the key argument. The soft key -6 leaves the
                // scene: it clears sceneStep and the animator, then returns to a screen chosen by
                // the stage.
                switch (Canvas.lastKeyCode) {
                    case -6: {
                        GameScene scene = this;
                        sceneStep = 0;
                        scene.player.ticksLeft = 0;
                        if (scene.animator != null) {
                            scene.animator.release();
                        }
                        scene.animator = null;
                        scene.loadStep = 0;
                        // Stages below 3 return to host state 2. Higher stages are first reset to
                        // stage 3 (below 11) or 11 and then open host state 6. Either way the
                        // scene is queued to reload in state 5.
                        if (GameConfig.stage < 3) {
                            scene.setPendingState(5);
                            ActivationScreen.setState(2);
                        } else if (GameConfig.stage < 11) {
                            GameConfig.stage = 3;
                            scene.setPendingState(5);
                            ActivationScreen.setState(6);
                        } else {
                            GameConfig.stage = 11;
                            scene.setPendingState(5);
                            ActivationScreen.setState(6);
                        }
                        // Any running script is stopped and the confirm prompt closed after the
                        // switch has been queued.
                        scene.host.stopScript();
                        host.subScreen.closePrompt();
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

    /**
     * Clears the held flags that handleKeyPressed set, so that updatePlayer stops repeating walks
     * and jumps. Only state 6 with a player reacts. A running script or a stopped game blocks it
     * like the press handler, but a pause does not.
     */
    public final void handleKeyReleased(int key) {
        if (host.scriptRunning) {
            return;
        }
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
                            // Releasing right while grounded and moving right stops the player and
                            // sets type 26. In the air only the X speed is dropped, so the jump
                            // keeps its vertical motion.
                            if (player.getVelocityY() == 0 && player.getVelocityX() > 0) {
                                player.setVelocityX(0);
                                player.changeTypeTo(26);
                            } else if (player.getVelocityY() != 0) {
                                player.setVelocityX(0);
                            }
                        }
                        GameConfig.keyHeld[6] = false;
                        return;
                    case -3:
                    case 52:
                        if (player != null) {
                            // Left release mirrors right: it only reacts to leftward motion
                            // (negative X velocity).
                            if (player.getVelocityY() == 0 && player.getVelocityX() < 0) {
                                player.setVelocityX(0);
                                player.changeTypeTo(26);
                            } else if (player.getVelocityY() != 0) {
                                player.setVelocityX(0);
                            }
                        }
                        GameConfig.keyHeld[4] = false;
                        return;
                    case -1:
                    case 50:
                        // Up, '1' and '3' only clear their flags on release, and quick-slot keys
                        // do nothing on release.
                        GameConfig.keyHeld[2] = false;
                        return;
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

	/**
	 * Advances the scene by one frame. In state 5 it runs the current loading step and then moves
	 * loadStep on. In state 6 it moves the player, handles reloads, exits and the game-over check,
	 * runs each enemy's AI, settles boss defeats and regenerates HP and MP. Queued state changes
	 * are applied at the end unless the method has returned early.
	 */
	public final void update() {
		// While the activation screen is busy, nothing runs, and applyPendingState() is skipped too, so
		// pending state changes wait.
		if (host.scriptRunning) {
			return;
		}
		switch (state) {
		case 5:
			// Level loading runs one step per frame
			switch (loadStep) {
			case 0:
				// Negative stages are clamped to 0 before any step reads the stage.
				if (GameConfig.stage < 0) {
					GameConfig.stage = 0;
				}
				// Step 0 resets per-level flags and keys, closes prompts, sets the walkable X
				// range to 0..5000 and loads the background. mapEventPending is set again so the
				// stage's map event can fire after landing.
				meterActive = false;
				attackStep = 0;
				dirty2 = false;
				mapEventPending = true;
				host.subScreen.closePrompt();
				Canvas.resetKeys();
				new StringBuffer().append("当前载入的关卡为:...........................................").append(GameConfig.stage).append(" 总关卡:").append(83).toString();
				// FontUtils.ready is cleared here and set again at step 7 only on the return paths
				// of record states 11 and 33.
				FontUtils.ready = false;
				GameConfig.leftLimit = 0;
				GameConfig.rightLimit = 5000;
				loadBackground();
				break;
			case 1:
				// A new array of nine held-key flags replaces the old one, so no key stays held
				// across a load.
				GameConfig.keyHeld = new boolean[9];
				for (int i = 0; i < GameConfig.keyHeld.length; i++) {
					GameConfig.keyHeld[i] = false;
				}
				// Index 0 names the actor frame pack, 1 the map pack (read at step 2) and 2 the UI
				// pack.
				packNames = new String[3];
				packNames[0] = "enemydata";
				packNames[1] = "mapdata";
				packNames[2] = "ui";
				break;
			case 2:
				// Step 2 builds the map from the mapdata pack and sets up tile animation: tiles 1
				// to 3 and 10 to 14 get animateTile calls, and tiles 15 to 20 flicker.
				tileMap = new TileMap(GameConfig.frameDelay);
				tileMap.load(packNames[1], 336, 5);
				tileMap.build();
				for (int k = 1; k <= 3; k++) {
					tileMap.cells.animateTile(k, FontUtils.tileDelayA, k - 1, 2);
				}
				for (int k = 10; k <= 14; k++) {
					tileMap.cells.animateTile(k, FontUtils.tileDelayB, FontUtils.tileStartPhase, k >> 1);
				}
				for (int k = 15; k <= 20; k++) {
					tileMap.cells.flickerTile(k, 100, 20);
				}
				// Stage 83 starts the camera at the map's last 240-px screen. updatePlayer later
				// uses this value as the boss arena's left limit.
				if (GameConfig.stage == 83) {
					cameraX = tileMap.getWidth() - 240;
				}
				break;
			case 3:
				// Step 3 creates the player and its data bins, then places it either at a saved
				// position or at the start of a walk-in.
				player = new EnemyData(12, true);
				EnemyData.initBins(7);
				// A saved position means the player drops in airborne with type 27. update's state
				// 6 then returns early each frame until Phase 4 of updatePlayer lands it.
				if (FontUtils.savedPosition() != null) {
					Clock.airborne = true;
					player.setPosition(FontUtils.savedPosition()[0], FontUtils.savedPosition()[1]);
					player.changeType(27);
				} else {
					Clock.airborne = false;
					Clock.introWalking = true;
					// Without a saved position, the player walks in from x = 2 * spriteWidth.
					// Every row whose column-1 tile is 0 sets Y, so the last such row wins. For
					// example, with spriteHeight 24 and the last match in row 10, Y is 240 plus
					// getLandingOffset(player.tileId).
					for (int row = 0; row < tileMap.cells.rows; row++) {
						if (tileMap.cells.tileAt(row, 1) == 0) {
							player.setX(GameConfig.spriteWidth << 1);
							player.setY(row * GameConfig.spriteHeight + getLandingOffset(player.tileId));
						}
					}
					// Stages below 3 use the pose family around 19 and 22, the others the family
					// around 23 and 26. baseType below follows the same split, so baseType + 3
					// gives 22 or 26 (idle) and baseType + 1 gives 20 or 24, the basic attacks.
					if (GameConfig.stage < 3) {
						player.changeType(22);
					} else {
						player.changeType(26);
					}
				}
				// Body hit box is 24x40. The hit3 box is the search range findTarget uses, 240
				// wide on wide screens and 200 otherwise, both 150 high.
				player.setHitSize(24, 40);
				if (Strings.isWide()) {
					player.setHit3Size(240, 150);
				} else {
					player.setHit3Size(200, 150);
				}
				// updateSearchBox reads the map height, so it needs the map built at step 2.
				updateSearchBox();
				if (GameConfig.stage < 3) {
					player.baseType = 19;
				} else {
					player.baseType = 23;
				}
				// A loaded save slot overrides the start position here, and the partner's at step
				// 4.
				if (GameScreen.slotLoaded) {
					player.setPosition(Canvas.readSaveInt(804, host.subScreen.mode3), Canvas.readSaveInt(1380, host.subScreen.mode3));
				}
				break;
			case 4:
				// Stages 3 and 11 have no partner, so steps 4 and 6 do nothing there. partner and
				// partnerAi then stay null, which is what the quick-slot code and updatePartner
				// test.
				if (GameConfig.stage == 3 || GameConfig.stage == 11) {
					break;
				}
				partner = new EnemyData(11, true);
				// The partner starts 40 px left of and 50 px above the player. On stages 2, 10, 23
				// and 28 it is moved to x 10.
				partner.setPosition(player.getX() - 40, player.getY() - 50);
				partner.setDirection(0);
				if (GameConfig.stage < 3) {
					partner.changeType(15);
				} else {
					partner.changeType(16);
				}
				partner.setHit2Size(40, 40);
				if (GameConfig.stage == 2 || GameConfig.stage == 10 || GameConfig.stage == 23 || GameConfig.stage == 28) {
					partner.setPosition(10, player.getY() - 40);
				}
				if (GameScreen.slotLoaded) {
					partner.setPosition(Canvas.readSaveInt(996, host.subScreen.mode3), Canvas.readSaveInt(1572, host.subScreen.mode3));
				}
				// The view is centred on the player before the first frame is drawn.
				tileMap.scrollTo(player.getX(), player.getY());
				break;
			case 5:
				// Stages 2 and 10 leave enemies and bullets null here. initSprites and
				// initBossSprites fill enemies only while it is null.
				if (GameConfig.stage == 2 || GameConfig.stage == 10) {
					break;
				}

				int objects[][];
				// Each object row holds kind, x and y. One actor is created per row, and the array
				// has exactly that many slots.
				objects = tileMap.cells.getObjects();
				enemies = new Enemy[objects.length];
				// bullets holds up to 20 drops at once for spawnDrop.
				bullets = new Enemy[20];
				for (int i1 = 0; i1 < enemies.length; i1++) {
					enemies[i1] = ActorFactory.create(objects[i1][0], true);
					enemies[i1].setPosition(objects[i1][1], objects[i1][2]);
					int[] levelChoices = { 0, 0 };
					// The level comes from two choices per stage band, chosen by Canvas.random() %
					// 2. Stage 5, for example, gives 18 or 19. Stages 3, 11 and any value outside
					// 0 to 83 match no band, so levelChoices stays {0, 0} and the level is 0.
					if (GameConfig.stage >= 0 && GameConfig.stage < 3) {
						levelChoices[0] = 15;
						levelChoices[1] = 17;
					} else if (GameConfig.stage >= 4 && GameConfig.stage < 11) {
						levelChoices[0] = 18;
						levelChoices[1] = 19;
					} else if (GameConfig.stage >= 12 && GameConfig.stage < 29) {
						levelChoices[0] = 19;
						levelChoices[1] = 21;
					} else if (GameConfig.stage >= 29 && GameConfig.stage < 66) {
						levelChoices[0] = 21;
						levelChoices[1] = 23;
					} else if (GameConfig.stage >= 66 && GameConfig.stage <= 83) {
						levelChoices[0] = 24;
						levelChoices[1] = 25;
					}
					enemies[i1].level = levelChoices[Canvas.random() % 2];
					enemies[i1].setDirection(0);
					// Stats are set first with isBoss false. The shadow created next is the hit
					// flash that performAttack turns on with type 71.
					enemies[i1].initStats(enemies[i1].level, false, EnemyAi.attackTier);
					enemies[i1].createShadow(-1);
					enemies[i1].shadow.bindFrames("enemydata", 20);
					enemies[i1].shadow.setEnabled(false);
					enemies[i1].shadowFinished = false;
					// Types 110..114 get initStats a second time with isBoss set to true.
					if (enemies[i1].type2 == 114 || enemies[i1].type2 == 112 || enemies[i1].type2 == 110 || enemies[i1].type2 == 111 || enemies[i1].type2 == 113) {
						enemies[i1].initStats(enemies[i1].level, true, EnemyAi.attackTier);
					}
					Enemy anotherSprite = enemies[i1];
					// On stage 3, quests 12 to 22 hide kinds 66 and 59 and clear tiles 11 and 4,
					// and quests 12 to 26 hide kind 62 and clear tile 3. The tile calls repeat for
					// each object.
					if (GameConfig.stage == 3) {
						if (Strings.questId >= 12 && Strings.questId <= 22) {
							if (anotherSprite.type2 == 66) {
								anotherSprite.setEnabled(false);
							}
							if (anotherSprite.type2 == 59) {
								anotherSprite.setEnabled(false);
							}
							tileMap.replaceTile(11, -1);
							tileMap.replaceTile(4, -1);
						}
						if (Strings.questId >= 12 && Strings.questId <= 26) {
							if (anotherSprite.type2 == 62) {
								anotherSprite.setEnabled(false);
							}
							tileMap.replaceTile(3, -1);
						}
					}
					// Types 108/109 on stage 47 start in the action at baseType + 4, which is
					// the idle state aiState 4 uses.
					if (GameConfig.stage == 47 && (enemies[i1].type2 == 108 || enemies[i1].type2 == 109)) {
						enemies[i1].changeTypeTo(enemies[i1].baseType + 4);
					}
					// On stage 83 the type-114 actor stays enabled only at quest 34 step 2.
					if (GameConfig.stage == 83 && enemies[i1].type2 == 114) {
						if (Strings.questId != 34 || Strings.questStep != 2) {
							enemies[i1].setEnabled(false);
						}
					}
				}

				// Stage 47 starts with its first two objects disabled. Its scripted scene creates
				// new actors in slots 0 and 1 when they are null.
				if (GameConfig.stage == 47) {
					enemies[0].setEnabled(false);
					enemies[1].setEnabled(false);
				}
				break;
			case 6:
				if (GameConfig.stage == 3 || GameConfig.stage == 11) {
					break;
				}
				// Step 6 creates the partner AI and the partner's shadow, bound to the actor pack
				// with type 5 and offset by Strings.partnerOffset.
				partnerAi = new EnemyAi(this);
				partner.createShadow(0);
				partner.shadow.bindFrames(packNames[0], 20);
				partner.shadow.changeType(5);
				partner.shadow.shadowFinished = false;
				partner.setShadowOffset(Strings.partnerOffset[0], Strings.partnerOffset[1]);
				break;
			case 7:
				// Step 7 loads and builds the five item tables, then creates and places the doors.
				for (int i2 = 0; i2 < 5; i2++) {
					host.subScreen.loadTable(i2);
				}
				for (int i2 = 0; i2 < 5; i2++) {
					host.subScreen.buildSelection(i2);
				}
				// Stage 0 starts with boughtFlagsB[0] set and group 0 at level 1.
				if (GameConfig.stage == 0) {
					host.subScreen.boughtFlagsB[0] = true;
					host.subScreen.groupLevels[0] = 1;
				}
				// Doors sit on tiles 52 and 53 of the map
				doors = new Sprite[Strings.doorCount];
				for (int i3 = 0; i3 < doors.length; i3++) {
					// Door i sits on the first tile 52 + i that findTile returns. cell[0] is the
					// row and cell[1] the column, so X is the tile's centre and Y the row times
					// spriteHeight. With spriteWidth 24, column 5 gives x 132.
					doors[i3] = new Sprite(115, false);
					doors[i3].bindFrames(packNames[0], 5);
					int[] cell = tileMap.cells.findTile(i3 + 52, i3);
					doors[i3].setPosition(cell[1] * GameConfig.spriteWidth + (GameConfig.spriteWidth >> 1), cell[0] * GameConfig.spriteHeight);
					doors[i3].changeType(70);
					doors[i3].frameIndex = i3;
					doors[i3].active = false;
					doors[i3].setEnabled(true);
				}
				// Door 0 is then moved off the left edge, since -spriteWidth << 1 equals -2 *
				// spriteWidth, for example -48.
				doors[0].setPosition(-GameConfig.spriteWidth << 1, doors[0].getY());
				if ((GameConfig.stage != 22 || Strings.questId != 19 || Strings.questStep != 2) && (GameConfig.stage != 27 || Strings.questId != 22 || Strings.questStep != 2)) {
					// Unless the stage is 22 at quest 19 step 2 or 27 at quest 22 step 2,
					// doorState picks the layout. 1 disables both doors and swaps tiles 52 and 53
					// to 50 and 51, -1 swaps only 52 and enables door 0, and 0 swaps only 53.
					if (Strings.doorState() == 1) {
						doors[0].setEnabled(false);
						doors[1].setEnabled(false);
						tileMap.replaceTile(52, 50);
						tileMap.replaceTile(53, 51);
					} else if (Strings.doorState() == -1) {
						tileMap.replaceTile(52, 50);
						doors[0].setEnabled(true);
					} else if (Strings.doorState() == 0) {
						tileMap.replaceTile(53, 51);
					}
				}
				// Stages 3 and 11 always get the 50/51 tiles. On stage 3 up to quest 9, both doors
				// are enabled only at quest 9 steps 1 and 2.
				if (GameConfig.stage == 3) {
					if (Strings.questId <= 9) {
						if ((Strings.questStep == 2 || Strings.questStep == 1) && Strings.questId == 9) {
							tileMap.replaceTile(52, 50);
							tileMap.replaceTile(53, 51);
							doors[0].setEnabled(true);
							doors[1].setEnabled(true);
						} else {
							tileMap.replaceTile(52, 50);
							tileMap.replaceTile(53, 51);
							doors[0].setEnabled(false);
							doors[1].setEnabled(false);
						}
					} else {
						tileMap.replaceTile(52, 50);
						tileMap.replaceTile(53, 51);
					}
				} else if (GameConfig.stage == 11) {
					tileMap.replaceTile(52, 50);
					tileMap.replaceTile(53, 51);
				}
				returnPortal = null;
				// Returning to stage 3 or 11 with recordState 11 hides both doors and places a
				// returnPortal near the left edge, then sets recordState to 2.
				if (EnemyAi.recordState == 11 && (GameConfig.stage == 3 || GameConfig.stage == 11)) {
					EnemyAi.facingLeft = true;
					doors[0].setEnabled(false);
					doors[1].setEnabled(false);
					returnPortal = ActorFactory.create(4, false);
					returnPortal.setPosition(GameConfig.spriteWidth >> 1, player.getY() - 5);
					EnemyAi.recordState = 2;
					FontUtils.ready = true;
				} else if (EnemyAi.recordState == 33) {
					// Record state 33 is set when state 6 swaps back to returnStage. It restores
					// the saved player and partner positions, types and frames, resets the AI
					// pattern and flags, clears the record state and scrolls to the player.
					EnemyAi.facingLeft = true;
					Clock.airborne = false;
					Clock.introWalking = false;
					if (EnemyAi.savedPlayer != null) {
						player.setPosition(EnemyAi.savedPlayer[0], EnemyAi.savedPlayer[1]);
						player.changeTypeTo(EnemyAi.savedPlayer[2]);
						player.setFrame(EnemyAi.savedPlayer[3]);
						partner.setPosition(EnemyAi.savedPartner[0], EnemyAi.savedPartner[1]);
						partner.changeTypeTo(EnemyAi.savedPartner[2]);
						partner.setFrame(EnemyAi.savedPartner[3]);
						partner.changeTypeTo(EnemyAi.savedPartner[2]);
					}
					EnemyAi.pattern = 0;
					EnemyAi.resetFlag = true;
					GameScreen.finished = false;
					EnemyAi.engaged = false;
					EnemyAi.recordState = -1;
					tileMap.scrollTo(player.getX(), player.getY());
					FontUtils.ready = true;
				}
				if (GameConfig.stage == 3 || GameConfig.stage == 11) {
					break;
				}
				// Outside stages 3 and 11, tiles 52 and 50 are removed and door 0 is disabled,
				// whatever was set above.
				tileMap.replaceTile(52, -1);
				tileMap.replaceTile(50, -1);
				doors[0].setEnabled(false);
				break;
			case 8:
				// Step 8 frees and stops the player, then selects the entry of levelIds that
				// covers the current stage.
				player.locked = false;
				player.setVelocity(0, 0);
				for (int i4 = 0; i4 < host.subScreen.levelIds.length; i4++) {
					// Selects the entry of levelIds whose range contains the stage. At or past
					// the last id it keeps selecting, so the last index wins.
					if (GameConfig.stage == host.subScreen.levelIds[0]) {
						host.subScreen.setSelected(0);
					} else {
						if (GameConfig.stage >= host.subScreen.levelIds[host.subScreen.levelIds.length - 1]) {
							host.subScreen.setSelected(i4);
						} else if (GameConfig.stage >= host.subScreen.levelIds[i4] && GameConfig.stage < host.subScreen.levelIds[i4 + 1]) {
							host.subScreen.setSelected(i4);
							break;
						}
					}
				}
				break;
			case 9:
				// Music plays only when EnemyAi.autoMove is set: sound 3 on stage 3, 4 on stage 11
				// and 6 on the listed special stages.
				if (EnemyAi.autoMove) {
					if (GameConfig.stage == 3) {
						GameScreen.playSound(3);
						break;
					}
					if (GameConfig.stage == 11) {
						GameScreen.playSound(4);
						break;
					}
					if (GameConfig.stage == 10 || GameConfig.stage == 2 || GameConfig.stage == 23 || GameConfig.stage == 28 || GameConfig.stage == 47 || GameConfig.stage == 83) {
						GameScreen.playSound(6);
					} else {
						// Outside the listed stages, a random one of the first three stageTracks is
						// used as the sound.
						int i5 = Canvas.random() % 3;
						GameScreen.playSound(GameScreen.stageTracks[i5]);
					}
				}
				break;
			case 10:
				// Step 10 finishes loading. The player gets blinkTimer 100, and since enemy
				// attacks only land when blinkTimer is at or below 0, this delays the first hits.
				TileMap.frozen = false;
				GameScreen.slotLoaded = false;
				player.blinkTimer = 100;
				// These swaps hide quest trigger tiles until their quest. updatePlayer swaps each
				// one back once questId matches; for example, tile 2 becomes 128 here and returns
				// to 2 at quest 8.
				if (GameConfig.stage == 3 && (Strings.questId < 8 || Strings.questId == 111)) {
					tileMap.replaceTile(2, 128);
				}
				if (GameConfig.stage == 11 && (Strings.questId < 14 || Strings.questId == 111)) {
					tileMap.replaceTile(7, 448);
				}
				if (GameConfig.stage == 11 && (Strings.questId < 13 || Strings.questId == 111)) {
					tileMap.replaceTile(6, 384);
				}
				if (GameConfig.stage == 11 && (Strings.questId < 12 || Strings.questId == 111)) {
					tileMap.replaceTile(5, 320);
				}
				if (GameConfig.stage == 3 && (Strings.questId < 7 || Strings.questId == 111)) {
					tileMap.replaceTile(1, 64);
				}
				// The partner AI starts by aiming beside the player with pattern 0, state 0 and
				// mode 2. Mode 2 is what the quick-slot code requires before it drives the
				// partner.
				EnemyAi.targetX = player.getX();
				EnemyAi.targetY = player.getY();
				EnemyAi.aimX = EnemyAi.targetX - EnemyAi.xSteps[0];
				EnemyAi.aimY = EnemyAi.targetY - EnemyAi.ySteps[0];
				EnemyAi.pattern = 0;
				EnemyAi.state = 0;
				EnemyAi.mode = 2;
				EnemyAi.enabled = true;
				// State 6 takes effect when applyPendingState runs at the end of this update.
				setPendingState(6);
				// Set to -1 because the loadStep++ below turns it into 0. The next load then
				// begins at step 0 rather than step 1.
				loadStep = -1;
				handleKeyReleased(Canvas.lastKeyCode);
				break;
			default:
				break;
			}
			// This runs after every loading case, including the no-op default, so each update
			// moves exactly one step on.
			loadStep++;
			break;
		case 6:
			// updatePlayer runs first, so its landing and tile results are visible to the exit
			// checks below.
			updatePlayer();
			boolean reloading = false;
			if (EnemyAi.recordState == 1) {
				// Stages up to 3, and stage 11, ignore a recordState 1 request.
				if (GameConfig.stage <= 3 || GameConfig.stage == 11) {
					reloading = false;
				} else {
					// returnStage holds the stage to return to. The recordState == 3
					// branch below swaps it back.
					GameConfig.returnStage = GameConfig.stage;
					if (GameConfig.stage < 11) {
						GameConfig.stage = 3;
					} else {
						GameConfig.stage = 11;
					}
					animator.release();
					animator = null;
					// In state 6 loadStep is not incremented, so -1 gives one idle loading frame
					// (default case) before step 0 runs.
					loadStep = -1;
					setPendingState(5);
					EnemyAi.recordState = 11;
					reloading = true;
				}
			} else if (EnemyAi.recordState == 3) {
				background = null;
				// Swaps stage and returnStage. Example: returnStage 20 and stage 3 become stage 20 and returnStage
				// 3.
				int previous = GameConfig.stage;
				GameConfig.stage = GameConfig.returnStage;
				GameConfig.returnStage = previous;
				loadStep = -1;
				setPendingState(5);
				EnemyAi.recordState = 33;
				reloading = true;
			}
			if (!reloading && !Clock.airborne) {
				// A player marked boundsDisabled (hp at 0, see updatePlayer's hurt branch) opens
				// the level-over overlay in state 22 with a text chosen by stage band, plays sound
				// 7 and stops any script.
				if (player.boundsDisabled) {
					// Set to 0, not -1, because state 6 never increments loadStep. Loading then
					// starts straight at step 0.
					loadStep = 0;
					setPendingState(22);
					ActivationScreen.setState(22);
					if (GameConfig.stage < 3) {
						host.subScreen.openConfirm(Strings.texts[61], 111);
					} else if (GameConfig.stage < 11) {
						host.subScreen.openConfirm(Strings.texts[62], 111);
					} else {
						host.subScreen.openConfirm(Strings.texts[63], 111);
					}
					GameScreen.playSound(7);
					host.stopScript();
				} else if (player.tileId == 51 && Strings.questId == 11 && Strings.questStep == 2 && GameConfig.stage == 3) {
					if (host.subScreen.inputBlocked) {
						host.subScreen.closePrompt();
					}
					animator.release();
					animator = null;
					GameConfig.stage = 10;
					loadStep = 0;
					setPendingState(5);
				} else if (player.tileId == 51 && Strings.questId == 22 && Strings.questStep == 1 && GameConfig.stage == 28) {
					if (host.subScreen.inputBlocked) {
						host.subScreen.closePrompt();
					}
					host.startScript(34, true);
				} else if (player.tileId == 51 && Strings.questId == 26 && Strings.questStep == 2 && GameConfig.stage == 46) {
					if (host.subScreen.inputBlocked) {
						host.subScreen.closePrompt();
					}
					host.startScript(35, true);
				} else if (player.tileId == 51 && Strings.questId == 26 && Strings.questStep == 1 && GameConfig.stage == 47) {
					if (host.subScreen.inputBlocked) {
						host.subScreen.closePrompt();
					}
					host.startScript(36, true);
				} else if (player.tileId == 51 && Strings.questId == 30 && Strings.questStep == 2 && GameConfig.stage == 65) {
					// Quest 30 step 2 on stage 65 is moved back to step 1 before script 37 starts.
					Strings.questStep = 1;
					if (host.subScreen.inputBlocked) {
						host.subScreen.closePrompt();
					}
					host.startScript(37, true);
				} else {
					switch (player.tileId) {
					case 51:
						// On tile 51 with right held and door 1 enabled, quest progress is checked
						// by map, the scene reloads and host state 14 opens, with sound 1 when
						// autoMove is set.
						if (GameConfig.keyHeld[6] && doors[1].isEnabled()) {
							checkQuestProgress(true);
							if (host.subScreen.inputBlocked) {
								host.subScreen.closePrompt();
							}
							loadStep = 0;
							setPendingState(5);
							ActivationScreen.setState(14);
							if (EnemyAi.autoMove) {
								GameScreen.playSound(1);
							}
						}
						break;
					case 53:
						// Tile 53 with right held moves on to the next stage, wrapping 83 back to
						// 0, and remembers the current one in returnStage. Stage 11 drops its
						// background image, and other stages release the animator.
						if (GameConfig.keyHeld[6] && doors[1].isEnabled()) {
							if (host.subScreen.inputBlocked) {
								host.subScreen.closePrompt();
							}
							if (GameConfig.stage == 11) {
								background = null;
							} else {
								animator.release();
								animator = null;
							}
							GameConfig.returnStage = GameConfig.stage;
							if (GameConfig.stage < 83) {
								GameConfig.stage += 1;
							} else {
								GameConfig.stage = 0;
							}
							loadStep = 0;
							setPendingState(5);
						}
						break;
					default:
						break;
					}
				}
			}
			// Cleared each frame before the enemy loop, so checkBossDefeat only sees a death from
			// this frame.
			bossDefeated = false;
			// Leaves before applyPendingState() runs. A state set above is only applied on a later
			// frame that gets past this point.
			if (Clock.airborne) {
				return;
			}
			// Each enabled enemy runs the AI for its kind. A disabled one has its slot cleared
			// here.
			if (enemies != null) {
				for (int i5 = 0; i5 < enemies.length; i5++) {
					if (enemies[i5] == null) {
						continue;
					}
					if (enemies[i5].isEnabled()) {
						int roll;
						if (enemies[i5].type2 == 110) {
							// Each frame, targetPointX and targetPointY are set to an offset from the
							// sprite's own position: 60 left and up for type 110, 65/35 for 111,
							// 40/25 for 112.
							enemies[i5].targetPointX = enemies[i5].getX() - 60;
							enemies[i5].targetPointY = enemies[i5].getY() - 60;
							Enemy anotherSprite1 = enemies[i5];
							anotherSprite1.updateHitBoxes(anotherSprite1.hitBoxKind);
							// The type-110 boss only acts on stages 2 and 28. Elsewhere it only
							// gets its target point and hit boxes.
							if (GameConfig.stage == 2 || GameConfig.stage == 28) {
								// Its death waits until the player is not moving vertically. It
								// then sets bossDefeated, puts the partner in type 15, resets the
								// player's pose and disables the boss.
								if (isDead(anotherSprite1) && player.getVelocityY() == 0) {
									kill(anotherSprite1);
									bossDefeated = true;
									GameScreen.playSound(8);
									partner.changeTypeTo(15);
									if (GameConfig.stage < 3) {
										player.changeType(22);
									} else {
										player.changeType(26);
									}
									anotherSprite1.setEnabled(false);
								} else if (anotherSprite1.aiState == 0) {
									anotherSprite1.changeTypeTo(49);
									anotherSprite1.updateHitBoxes(anotherSprite1.hitBoxKind);
									if (anotherSprite1.ticksLeft < 0) {
										if ((roll = Canvas.random() % 5) == 0) {
											anotherSprite1.aiState = 3;
										} else if (anotherSprite1.hitTest1(player.hitX, player.hitY, player.hitWidth, player.hitHeight)) {
											damagePlayer(anotherSprite1);
											anotherSprite1.aiState = 1;
										}
									}
								} else if (anotherSprite1.aiState == 2) {
									// aiState 2 (type 47) is the hurt state set by performAttack.
									// At its last frame, one roll in four counter-attacks and the
									// rest return to idle.
									if (anotherSprite1.getFrame() == anotherSprite1.getFrameCount() - 1) {
										if (Canvas.random() % 4 == 0) {
											anotherSprite1.aiState = 1;
										} else {
											anotherSprite1.aiState = 0;
										}
									}
									anotherSprite1.changeTypeTo(47);
								} else if (anotherSprite1.aiState == 1) {
									// aiState 1 (type 48) waits for its pause to end. ticksLeft 10
									// delays the next idle attack, and damage lands only on frame
									// 8.
									if (anotherSprite1.isPauseDone()) {
										anotherSprite1.ticksLeft = 10;
										anotherSprite1.updateHitBoxes(anotherSprite1.hitBoxKind);
										if (anotherSprite1.getFrame() == anotherSprite1.getFrameCount() - 1) {
											anotherSprite1.setPause(-1);
											anotherSprite1.aiState = 0;
										}
										if (anotherSprite1.hitTest1(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && anotherSprite1.getFrame() == 8) {
											damagePlayer(anotherSprite1);
										}
										anotherSprite1.changeTypeTo(48);
									}
								} else if (anotherSprite1.aiState == 3 && anotherSprite1.isPauseDone()) {
									// Example for the push: a player at x 200 moves to 207 on each
									// frame of the second half, but only while its X lies between
									// 120 and 247.
									anotherSprite1.ticksLeft = 10;
									if (anotherSprite1.getFrame() == anotherSprite1.getFrameCount() - 1) {
										anotherSprite1.setPause(-1);
										if (Canvas.random() % 4 == 0) {
											anotherSprite1.aiState = 1;
										} else {
											anotherSprite1.aiState = 0;
										}
									}
									// Pushes the player back during the second half of the animation
									if (anotherSprite1.getFrame() > (anotherSprite1.getFrameCount() >> 1) && player.getX() > 120 && player.getX() < 247) {
										player.setPosition(player.getX() + 7, player.getY());
									}
									anotherSprite1.changeTypeTo(50);
								}
							}
						} else if (enemies[i5].type2 == 111) {
							// Types 111 and 112 get their target points here and run in
							// updateSummonerBoss and updateShooterBoss.
							enemies[i5].targetPointX = enemies[i5].getX() - 65;
							enemies[i5].targetPointY = enemies[i5].getY() - 35;
							updateSummonerBoss(enemies[i5]);
						} else if (enemies[i5].type2 == 112) {
							enemies[i5].targetPointX = enemies[i5].getX() - 40;
							enemies[i5].targetPointY = enemies[i5].getY() - 25;
							updateShooterBoss(enemies[i5]);
						} else if (enemies[i5].type2 == 113) {
							// Type 113: aiState 0 wanders, 1 strikes, 2 plays the hurt animation,
							// 3 shoots, 4 plays the death animation, and 5 and 6 play types 96 and
							// 97 once. Its death sets bossDefeated and clears its projectiles.
							Enemy anotherSprite2 = enemies[i5];
							if (isDead(anotherSprite2)) {
								kill(anotherSprite2);
								partner.changeTypeTo(16);
								bossDefeated = true;
								anotherSprite2.aiState = 4;
								GameScreen.playSound(8);
								clearMinions();
							} else {
								anotherSprite2.updateHitBoxes(anotherSprite2.hitBoxKind);
								// Keeps the boss on screen: past the right edge minus one cell it
								// walks left at 1 px, and near the left edge it walks right.
								if (anotherSprite2.getX() > 240 - GameConfig.spriteWidth + TileMap.cameraX) {
									anotherSprite2.setVelocityX(-1);
								}
								if (anotherSprite2.getX() < TileMap.cameraX + GameConfig.spriteWidth) {
									anotherSprite2.setVelocityX(1);
								}
								if (anotherSprite2.aiState == 0) {
									wander(anotherSprite2);
									anotherSprite2.changeTypeTo(94);
									// From idle, hit box 2 touching a non-blinking player starts
									// the strike. Otherwise, hit box 3 in range starts a shot on
									// one roll in three. Both need ticksLeft below 0.
									if (anotherSprite2.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.blinkTimer < 0 && anotherSprite2.ticksLeft < 0) {
										anotherSprite2.aiState = 1;
									} else if (anotherSprite2.hitTest3(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && Canvas.random() % 3 == 0 && anotherSprite2.ticksLeft < 0) {
										anotherSprite2.aiState = 3;
									}
								} else if (anotherSprite2.aiState == 1) {
									if (anotherSprite2.isPauseDone()) {
										anotherSprite2.ticksLeft = 10;
										anotherSprite2.updateHitBoxes(anotherSprite2.hitBoxKind);
										if (anotherSprite2.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.blinkTimer < 0) {
											damagePlayer(anotherSprite2);
										}
										anotherSprite2.changeTypeTo(93);
										if (anotherSprite2.getFrame() == anotherSprite2.getFrameCount() - 1) {
											anotherSprite2.setPause(-1);
											anotherSprite2.aiState = 0;
										}
									}
								} else if (anotherSprite2.aiState == 2) {
									anotherSprite2.changeTypeTo(92);
									if (anotherSprite2.getFrame() == anotherSprite2.getFrameCount() - 1) {
										anotherSprite2.aiState = 0;
									}
								} else if (anotherSprite2.aiState == 3 && anotherSprite2.isPauseDone()) {
									// The frame-5 shot replaces projectiles with a new one-slot
									// array. It starts 45 px ahead and 25 px up, moving 4 px per
									// frame toward the facing side.
									anotherSprite2.ticksLeft = 10;
									anotherSprite2.changeTypeTo(98);
									// Fires a projectile on frame 5
									if (anotherSprite2.getFrame() == 5) {
										anotherSprite2.setPause(-1);
										projectiles = null;
										projectiles = new Enemy[1];
										projectiles[0] = ActorFactory.create(22, false);
										projectiles[0].setEnabled(true);
										projectiles[0].attack = anotherSprite2.attack;
										if (anotherSprite2.getDirection() == 0) {
											projectiles[0].setVelocity(-4, 0);
											projectiles[0].setPosition(anotherSprite2.getX() - 45, anotherSprite2.getY() - 25);
										} else {
											projectiles[0].setVelocity(4, 0);
											projectiles[0].setPosition(anotherSprite2.getX() + 45, anotherSprite2.getY() - 25);
										}
									}
									if (anotherSprite2.getFrame() == anotherSprite2.getFrameCount() - 1) {
										anotherSprite2.aiState = 0;
									}
								} else if (anotherSprite2.aiState == 4) {
									// At the end of the death animation the boss is marked
									// boundsDisabled with hp 0.
									anotherSprite2.changeTypeTo(95);
									if (anotherSprite2.getFrame() == anotherSprite2.getFrameCount() - 1) {
										anotherSprite2.boundsDisabled = true;
										anotherSprite2.hp = 0;
									}
								} else if (anotherSprite2.aiState == 5) {
									anotherSprite2.changeTypeTo(96);
									if (anotherSprite2.getFrame() == anotherSprite2.getFrameCount() - 1) {
										anotherSprite2.aiState = 0;
									}
								} else if (anotherSprite2.aiState == 6) {
									anotherSprite2.changeTypeTo(97);
									if (anotherSprite2.getFrame() == anotherSprite2.getFrameCount() - 1) {
										anotherSprite2.aiState = 0;
									}
								}
							}
							Effects.apply(enemies[i5], tileMap);
						} else if (enemies[i5].type2 == 114) {
							// Type 114's hit box is its whole frame, centred on X and ending at
							// the feet.
							enemies[i5].hitWidth = enemies[i5].getFrameWidth();
							enemies[i5].hitHeight = enemies[i5].getFrameHeight();
							enemies[i5].hitX = enemies[i5].getX() - (enemies[i5].hitWidth >> 1);
							enemies[i5].hitY = enemies[i5].getY() - enemies[i5].hitHeight;
							Enemy anotherSprite1 = enemies[i5];
							// Type 114 can only die while finalBossBeaten is 0 or less.
							if (isDead(anotherSprite1) && finalBossBeaten <= 0) {
								kill(anotherSprite1);
								bossDefeated = true;
								GameScreen.playSound(8);
								anotherSprite1.changeTypeTo(74);
								clearMinions();
							} else if (anotherSprite1.aiState == 0) {
								// Idle wanders and strikes when the player is close. One roll in
								// 50 starts the projectile attack (state 4) instead.
								wander(anotherSprite1);
								anotherSprite1.changeTypeTo(74);
								if (anotherSprite1.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.blinkTimer < 0 && anotherSprite1.ticksLeft < 0) {
									anotherSprite1.aiState = 1;
								}
								if (Canvas.random() % 50 == 0) {
									anotherSprite1.aiState = 4;
									anotherSprite1.changeTypeTo(75);
								}
							} else if (anotherSprite1.aiState == 1) {
								anotherSprite1.changeTypeTo(73);
								if (anotherSprite1.getFrame() >= anotherSprite1.getFrameCount() - 1) {
									anotherSprite1.aiState = 5;
									anotherSprite1.changeTypeTo(77);
								}
								if (anotherSprite1.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.blinkTimer < 0 && anotherSprite1.getFrame() >= 5) {
									damagePlayer(anotherSprite1);
								}
							} else if (anotherSprite1.aiState == 2) {
								anotherSprite1.changeTypeTo(72);
								if (anotherSprite1.getFrame() >= anotherSprite1.getFrameCount() - 1) {
									anotherSprite1.aiState = 5;
									anotherSprite1.changeTypeTo(77);
								}
							} else if (anotherSprite1.aiState == 3) {
								anotherSprite1.changeTypeTo(76);
								if (anotherSprite1.getFrame() >= anotherSprite1.getFrameCount() - 1) {
									anotherSprite1.aiState = 5;
									anotherSprite1.changeTypeTo(77);
								}
							} else if (anotherSprite1.aiState == 4) {
								anotherSprite1.changeTypeTo(75);
								if (anotherSprite1.getFrame() >= anotherSprite1.getFrameCount() - 1) {
									// The projectile leaves at the end of the state-4 animation,
									// then the boss recovers in state 5.
									spawnProjectile(anotherSprite1);
									anotherSprite1.aiState = 5;
									anotherSprite1.changeTypeTo(77);
								}
							} else if (anotherSprite1.aiState == 5) {
								// Recovery faces direction 0 and rolls 0 to 29 each frame: 0
								// starts the projectile attack and 1 the strike, while other
								// values stay in recovery.
								anotherSprite1.setDirection(0);
								anotherSprite1.changeTypeTo(77);
								if ((roll = Canvas.random() % 30) == 0) {
									anotherSprite1.aiState = 4;
									anotherSprite1.changeTypeTo(75);
								}
								if (roll == 1) {
									anotherSprite1.changeTypeTo(73);
									anotherSprite1.aiState = 1;
								}
							}
						} else if (enemies[i5].type2 == 107 && GameConfig.stage != 0) {
							// Kind 107 runs this AI on every stage but 0. On stage 0 it takes the
							// default branch.
							Enemy anotherSprite3 = enemies[i5];
							anotherSprite3.updateHitBoxes(anotherSprite3.hitBoxKind);
							// State 11 guards against killing and spawning a drop twice.
							if (anotherSprite3.aiState != 11 && isDead(anotherSprite3)) {
								kill(anotherSprite3);
								anotherSprite3.aiState = 11;
								spawnDrop(anotherSprite3);
							}
							if (anotherSprite3.aiState == 0) {
								// extraOffset works as a started-walking flag, so the walk speed
								// is applied only on the first idle frame.
								if (anotherSprite3.extraOffset == 0) {
									anotherSprite3.setVelocityX(anotherSprite3.walkSpeedX);
									anotherSprite3.extraOffset = 1;
								}
								wander(anotherSprite3);
								anotherSprite3.changeTypeTo(62);
								if (anotherSprite3.ticksLeft < 0) {
									// From idle it charges when the player is in hit box 3 and
									// within 20 px vertically, and otherwise attacks on hit-box-1
									// contact, in both cases only while the player is not
									// blinking.
									if (anotherSprite3.hitTest3(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && Math.abs(anotherSprite3.getY() - player.getY()) < 20 && player.blinkTimer < 0) {
										anotherSprite3.aiState = 3;
									} else if (anotherSprite3.hitTest1(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.blinkTimer < 0) {
										anotherSprite3.aiState = 1;
									}
								}
							} else if (anotherSprite3.aiState == 1) {
								anotherSprite3.changeTypeTo(61);
								anotherSprite3.updateHitBoxes(anotherSprite3.hitBoxKind);
								if (anotherSprite3.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.blinkTimer <= 0) {
									damagePlayer(anotherSprite3);
								}
								if (anotherSprite3.getFrame() == anotherSprite3.getFrameCount() - 1) {
									anotherSprite3.aiState = 0;
								}
							} else if (anotherSprite3.aiState == 2) {
								anotherSprite3.changeTypeTo(61);
								if (anotherSprite3.getFrame() == anotherSprite3.getFrameCount() - 1) {
									anotherSprite3.aiState = 0;
								}
							} else if (anotherSprite3.aiState == 3) {
								// Charge towards the player
								anotherSprite3.ticksLeft = 10;
								anotherSprite3.changeTypeTo(61);
								// -walkSpeedX << 2 is (-walkSpeedX) * 4. Charging left is four times
								// walkSpeedX and charging right is twice walkSpeedX.
								anotherSprite3.setVelocity(anotherSprite3.getX() > player.getX() ? -anotherSprite3.walkSpeedX << 2 : anotherSprite3.walkSpeedX << 1, 0);
								anotherSprite3.updateHitBoxes(anotherSprite3.hitBoxKind);
								if (anotherSprite3.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.blinkTimer < 0) {
									damagePlayer(anotherSprite3);
								}
								anotherSprite3.changeTypeTo(63);
								if (anotherSprite3.getFrame() == anotherSprite3.getFrameCount() - 1) {
									anotherSprite3.aiState = 0;
								}
							} else if (anotherSprite3.aiState == 11) {
								// Falls off the screen after being defeated
								anotherSprite3.actionOffset = 0;
								anotherSprite3.setFrame(0);
								anotherSprite3.setDirection(5);
								// The defeated actor falls under GameConfig.gravity until
								// deactivateIfOffscreen disables it, and the enemy loop then
								// clears its slot.
								anotherSprite3.setVelocityY(anotherSprite3.getVelocityY() + GameConfig.gravity);
								anotherSprite3.setPosition(anotherSprite3.getX(), anotherSprite3.getY() + anotherSprite3.getVelocityY());
								deactivateIfOffscreen(anotherSprite3);
							}
							enemies[i5].moveByVelocity();
						} else if (enemies[i5].type2 == 108 || enemies[i5].type2 == 109) {
							// Kinds 108 and 109 use pose offsets from baseType by state: 0 walks
							// with +2, 1 attacks with +1, 2 hurt uses +0, 3 death uses +3 and 4
							// idle uses +4.
							Enemy anotherSprite2 = enemies[i5];
							anotherSprite2.updateHitBoxes(anotherSprite2.hitBoxKind);
							if (isDead(anotherSprite2)) {
								kill(anotherSprite2);
								anotherSprite2.aiState = 3;
							}
							if (anotherSprite2.aiState == 0) {
								if (anotherSprite2.extraOffset != 1) {
									anotherSprite2.setVelocityX(anotherSprite2.walkSpeedX);
									anotherSprite2.extraOffset = 1;
								}
								wander(anotherSprite2);
								anotherSprite2.changeTypeTo(2 + anotherSprite2.baseType);
								if (anotherSprite2.ticksLeft < 0 && anotherSprite2.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.blinkTimer < 0) {
									// An attack starts only when the player is in front: to the
									// left while facing 0, or to the right while facing 2.
									if (anotherSprite2.getX() > player.getX() && anotherSprite2.getDirection() == 0 || anotherSprite2.getX() < player.getX() && anotherSprite2.getDirection() == 2) {
										anotherSprite2.resetBlink();
										anotherSprite2.aiState = 1;
									}
								}
							} else if (anotherSprite2.aiState == 1) {
								anotherSprite2.ticksLeft = 10;
								anotherSprite2.setVelocity(0, 0);
								anotherSprite2.extraOffset = 0;
								if (anotherSprite2.getFrame() >= anotherSprite2.getFrameCount() - 1) {
									anotherSprite2.aiState = 0;
								}
								anotherSprite2.updateHitBoxes(anotherSprite2.hitBoxKind);
								// Damage lands only in the last two frames of the attack.
								if (anotherSprite2.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.blinkTimer < 0 && anotherSprite2.getFrame() >= anotherSprite2.getFrameCount() - 2) {
									damagePlayer(anotherSprite2);
								}
								anotherSprite2.changeTypeTo(1 + anotherSprite2.baseType);
							} else if (anotherSprite2.aiState == 2) {
								if (anotherSprite2.getFrame() == anotherSprite2.getFrameCount() - 1) {
									anotherSprite2.extraOffset = 0;
									anotherSprite2.aiState = 0;
								}
								anotherSprite2.changeTypeTo(0 + anotherSprite2.baseType);
								anotherSprite2.setVelocity(0, 0);
								anotherSprite2.extraOffset = 0;
							} else if (anotherSprite2.aiState == 3) {
								anotherSprite2.setVelocity(0, 0);
								anotherSprite2.extraOffset = 0;
								anotherSprite2.changeTypeTo(3 + anotherSprite2.baseType);
								// A drop spawns at the end of the death animation. Disabling the
								// enemy makes the loop drop it next frame.
								if (anotherSprite2.getFrame() == anotherSprite2.getFrameCount() - 1) {
									spawnDrop(anotherSprite2);
									anotherSprite2.setEnabled(false);
								}
							} else if (anotherSprite2.aiState == 4) {
								anotherSprite2.setVelocity(0, 0);
								anotherSprite2.extraOffset = 0;
								anotherSprite2.changeTypeTo(4 + anotherSprite2.baseType);
								// Idle state 4, set for these kinds at stage-47 load, breaks into
								// an attack on one roll in five.
								if (Canvas.random() % 5 == 0) {
									anotherSprite2.aiState = 1;
								}
							}
							Effects.apply(enemies[i5], tileMap);
						} else {
							// headingCount 2 actors get tile effects unless they are in the defeated
							// state 11; other actors simply move by their velocity.
							if (enemies[i5].headingCount == 2) {
								if (enemies[i5].aiState != 11) {
									Effects.apply(enemies[i5], tileMap);
								}
							} else {
								enemies[i5].moveByVelocity();
							}
							updateEntity(enemies[i5], false);
						}
					} else {
						enemies[i5] = null;
					}
				}
			}
			// Runs after all AI, so a boss killed this frame starts its stage's script now.
			checkBossDefeat();
			frameCount += 1;
			// Regenerates the player's stats once per cycle
			if (frameCount == 30) {
				if (EnemyData.playerHp < EnemyData.playerMaxHp) {
					EnemyData.playerHp = GameScreen.addCapped(EnemyData.playerHp, 2, EnemyData.playerMaxHp);
				}
				if (EnemyData.playerMp < EnemyData.playerMaxMp) {
					EnemyData.playerMp = GameScreen.addCapped(EnemyData.playerMp, 2, EnemyData.playerMaxMp);
				}
			}
			// frameCount cycles from 0 to 49, so the regeneration at 30 fires once every 50
			// updates. For example, HP 99 of 100 becomes 100 through addCapped.
			frameCount %= 50;
			break;
		default:
			break;
		}
		// Reached only without an early return. This is where queued state changes take effect.
		applyPendingState();
	}

    /**
     * Draws the current state: the loading screen with gauge and spinner, the level (with a dark
     * overlay in state 22), or nothing while state 23 counts down. paint also advances timer and
     * exitDelay, so its call rate sets their pace.
     */
    public final void paint(Graphics g) {
        switch (state) {

            case 5: {   // loading screen with progress gauge
                Canvas.setLayer(0);

                // The gauge is a 100x4 track at (70,310) with a one-pixel outline drawn around it.
                g.setColor(0x092329);
                g.fillRect(70, 310, 100, 4);
                g.setColor(0x044B74);
                g.drawRect(69, 309, 102, 6);

                g.setColor(0x2EC9C2);
                // Each loading step is worth 10 percent, so loadStep 4 draws a 40-px bar. The
                // value is clamped to 0..100, so loadStep -1 shows 0.
                int pct = loadStep * 10;
                if (pct <= 0) pct = 0;
                if (pct > 100) pct = 100;
                g.fillRect(70, 310, pct * 100 / 100, 5);

                g.setColor(0x13808D);
                g.fillRect(70, 313, pct * 100 / 100, 2);

                // timer % 5 picks one of five spinner images, centred at (120,160) by anchor 3
                // (HCENTER | VCENTER).
                g.drawImage(host.subScreen.sprites.getImage(0 + timer % 5), 120, 160, 3);

                g.setColor(0x003750);
                String text = title + pct + percentSign;
                // dark outline around the label
                int baseY = 160 + (host.subScreen.sprites.image.getHeight() >> 1) + 5;
                // Anchor 20 is TOP | LEFT. The four copies offset by one pixel in each diagonal
                // sit under the bright label drawn at x 83.
                g.drawString(text, 84, baseY + 1, 20);
                g.drawString(text, 84, baseY - 1, 20);
                g.drawString(text, 82, baseY + 1, 20);
                g.drawString(text, 82, baseY - 1, 20);

                g.setColor(0x009FE9);
                g.drawString(text, 83, baseY, 20);

                // timer counts to 100 and then restarts at 0.
                if (timer < 100) {
                    timer++;
                } else {
                    timer = 0;
                }
                break;
            }

            case 22:   // in-game level under a translucent overlay
                // Clock.dirty is set on each overlay frame before the shared level drawing.
                Clock.dirty = true;
                // fall through
            case 6:   // in-game level
                paintLevel(g);

                if (this.tileMap != null) {
                    // With keyHeld[8] set, the map scroll is pinned at 0,0 and the method returns
                    // before following the player or drawing the overlay.
                    if (GameConfig.keyHeld[8]) {
                        this.tileMap.setScrollX(0);
                        this.tileMap.setScrollY(0);
                        return;
                    }
                    this.tileMap.scrollTo(this.player.getX(),
                                    this.player.getY());
                }

                if (state == 22) {
                    // The overlay covers the full 240x320 screen after the level is drawn.
                    ImageUtil.fillRect(0, 0, 240, 320, 0, 80);
                }
                break;

            case 23:   // wait, then switch to state 2
                // exitDelay counts down 40 frames, closing prompts each time. It is then reset and
                // control goes to host state 2, whose pending state the host applies at once.
                if (exitDelay > 0) {
                    exitDelay--;
                    host.subScreen.closePrompt();
                } else {
                    exitDelay = 40;
                    ActivationScreen.setState(2);
                    host.applyPendingState();
                }
                break;

            default:
                break;
        }
    }

    /* ════════════════════════════════════════════════════════════════
     *  UPDATEPLAYER – player movement, attacks, bounds and landing
     * ════════════════════════════════════════════════════════════════ */

    /** Per-tick player movement, attacks, bounds and landing. */
    private void updatePlayer() {
        // ── Phase 1: character walks in (cutscene) ──────────────────
        if (Clock.introWalking && this.player.getX() < 80) {
            // Phase 1: both actors walk right (partner 6 px, player 7 px per frame) until the
            // player passes x 80. The pose then changes, and since introWalking stays set, Phase 3
            // drops the player to the ground.
            if (this.partner != null) {
                this.partner.nextFrame();
                this.partner.setVelocity(6, 0);
                this.partner.moveByVelocity();
            }
            this.player.nextFrame();
            this.player.setVelocity(7, 0);
            this.player.moveByVelocity();

            if (this.player.getX() <= 80) return;

            if (GameConfig.stage == 0) {
                this.player.changeType(125);
            } else {
                this.player.changeType(37);
            }
            return;
        }

        // ── Phase 2: normal input handling ──────────────────────────
        if (!Clock.introWalking && !Clock.airborne) {
            // Tile effects are skipped for a player marked boundsDisabled.
            if (!this.player.boundsDisabled) {
                Effects.apply(this.player, this.tileMap);
            }
            // Each stage/quest pair turns its quest giver's trigger, off since loading, back on.
            // The calls are repeated every grounded tick.
            if (GameConfig.stage == 3 && Strings.questId == 8) {
                this.tileMap.replaceTile(128, 2);
            }
            if (GameConfig.stage == 11 && Strings.questId == 14) {
                this.tileMap.replaceTile(448, 7);
            }
            if (GameConfig.stage == 11 && Strings.questId == 13) {
                this.tileMap.replaceTile(384, 6);
            }
            if (GameConfig.stage == 11 && Strings.questId == 12) {
                this.tileMap.replaceTile(320, 5);
            }
            if (GameConfig.stage == 3 && Strings.questId == 7) {
                this.tileMap.replaceTile(64, 1);
            }

            // Standing on cell types 1 to 29 sets effectType 4, and anything else sets -1.
            if (this.player.getCellType(this.tileMap) > 0
                    && this.player.getCellType(this.tileMap) < 30) {
                this.player.effectType = 4;
            } else {
                this.player.effectType = -1;
            }

            // The forward attack box is 40x30 above the feet, extending right of x when facing 0
            // and left of x when facing 2.
            this.player.hit2Width = 40;
            this.player.hit2Height = 30;
            this.player.hit2X    = this.player.getX()
                - (this.player.getDirection() == 2 ? this.player.hit2Width : 0);
            this.player.hit2Y    = this.player.getY() - this.player.hit2Height;

            // Level 83: boss intro once the player reaches the end of the map
            if (GameConfig.stage == 83 && !bossIntroPending
                    && this.player.getX() >= this.tileMap.getWidth() - 240 + (GameConfig.spriteWidth >> 1)
                    && this.player.onGround
                    && GameConfig.leftLimit == 0 && Strings.questId == 34 && Strings.questStep == 2) {
                // The intro needs stage 83, the grounded player at the map's last screen plus half
                // a cell, leftLimit still 0, and quest 34 step 2. Setting leftLimit to cameraX
                // stops it from repeating and lets handleMapEvent's leftLimit == cameraX test
                // pass.
                bossIntroPending = true;
                this.player.setVelocity(0, 0);
                this.player.changeTypeTo(26);
                // The player is placed at x 980, the partner just above its head, and enemies[0]
                // two cells from the map's right end.
                this.player.setPosition(980, this.player.getY());
                GameScreen.playSound(6);
                this.partner.changeTypeTo(16);
                this.partner.setDirection(0);
                this.partner.setPosition(this.player.getX(),
                        this.player.getY() - this.player.getFrameHeight());
                this.enemies[0].setPosition(this.tileMap.getWidth() - (GameConfig.spriteWidth << 1),
                        this.enemies[0].getY());
                GameConfig.leftLimit = cameraX;
                handleMapEvent(GameConfig.stage);
                EnemyAi.facingLeft = false;
                this.finalBossBeaten = 0;
                this.meterValue = 10;
                // Resets counter, meterActive, sceneStep and frameCounter so the boss fight starts from zero.
                counter = 0;
                meterActive = false;
                sceneStep = 0;
                this.frameCounter = 0;
                return;
            }

            boolean attacking = false;

            switch (this.player.getType()) {
                // Types 20, 24 and 29 to 34 are the basic attacks and special moves set by the
                // fire key and the random special choice below.
                case 20: case 24: case 29: case 30: case 31:
                case 32: case 33: case 34:
                    if (this.player.getFrame() % 3 == 0
                            && Canvas.frameCount() % 5 == 0) {
                        GameScreen.needsRedraw = true;
                    }
                    attacking = true;
                    break;
                default:
                    break;
            }
            if (attacking) {
                // In the meter mini-game, holding fire keeps attack 24 going. Type 24 at its last
                // frame falls back to 26, and any other attack keeps its type.
                if (meterActive) {
                    if (GameConfig.keyHeld[5]) {
                        this.player.changeTypeTo(24);
                    } else {
                        if (this.player.getType() == 24
                                && this.player.getFrame()
                                    == this.player.getFrameCount() - 1) {
                            this.player.changeTypeTo(26);
                        } else {
                            this.player.changeTypeTo(this.player.getType());
                        }
                    }
                    updatePlayerHitBoxes();
                    // The swat loop stops at the first empty slot.
                    for (int i = 0; partnerShots != null && i < partnerShots.length && partnerShots[i] != null; i++) {
                        if (partnerShots[i].isEnabled()
                                && partnerShots[i].hitTest1(this.player.hit2X, this.player.hit2Y,
                                                       this.player.hit2Width, this.player.hit2Height)) {
                            // A shot touching the attack box is knocked away from the player at 14
                            // px per frame. Only such moving shots score in updatePartner's meter
                            // game.
                            if (this.player.getX() < partnerShots[i].getX()) {
                                partnerShots[i].setVelocity(14, 0);
                            } else {
                                partnerShots[i].setVelocity(-14, 0);
                            }
                        }
                    }
                } else {
                    // Outside the meter game the attack either continues, ends or chains into the
                    // next move.
                    this.player.actionOffset = 1;
                    // The move counts as still running unless it is on its last frame. Type 24
                    // also counts as done at frames 3 and 9 when Canvas.frameCount() is even,
                    // which are its chain points.
                    if (this.player.getFrame() != this.player.getFrameCount() - 1
                            && (this.player.getType() != 24
                                || (this.player.getFrame() != 3 || Canvas.frameCount() % 2 != 0)
                                && (this.player.getFrame() != 9 || Canvas.frameCount() % 2 != 0))) {
                        // attack animation still running
                        if (this.player.getType() != 24 && this.player.getType() != 20) {
                            this.player.changeTypeTo(this.player.getType());
                            if (this.player.getType() == 32 && this.player.getFrame() == 4) {
                                this.player.setVelocity(0, -23);
                            }
                        } else if (!GameConfig.keyHeld[5]
                                && (this.player.getFrame() == 3 || this.player.getFrame() == 9)) {
                            // If the attack key is released at a chain point of type 24 or 20, the
                            // player returns to the idle pose of its base type.
                            this.player.changeTypeTo(this.player.baseType + 3);
                        } else {
                            this.player.changeTypeTo(this.player.getType());
                        }
                        // Grounded attacks hold the player still.
                        if (this.player.onGround) this.player.setVelocityX(0);
                    } else if (!GameConfig.keyHeld[5] && (noKeyFrames >= 7 || noKeyFrames <= 0)) {
                        if (this.player.getType() == 32
                                && host.subScreen.boughtFlagsA[Strings.kindTwo]
                                && EnemyData.playerMp >= 3) {
                            this.player.changeType(33); // sword combo
                            EnemyData.playerMp -= 3;
                        } else {
                            this.player.changeTypeTo(this.player.baseType + 3);
                        }
                    } else if (GameConfig.stage < 3) {
                        this.player.changeType(20);
                    } else if (this.player.getType() == 24) {
                        // pick a random special move the player can afford
                        int dr = Canvas.frameCount() % 100;
                        if (dr > 75 && host.subScreen.boughtFlagsA[0] && EnemyData.playerMp >= 3) {
                            this.player.changeType(29);
                            EnemyData.playerMp -= 3;
                        } else if (dr <= 75 && dr > 55
                                && host.subScreen.boughtFlagsA[Strings.kindOne] && EnemyData.playerMp >= 3) {
                            this.player.changeType(32);
                            EnemyData.playerMp -= 3;
                        } else if (dr <= 55 && dr > 35
                                && host.subScreen.boughtFlagsA[Strings.kindFour] && EnemyData.playerMp >= 8) {
                            this.player.changeType(31);
                            EnemyData.playerMp -= 8;
                        } else if (dr <= 35 && dr > 15
                                && host.subScreen.boughtFlagsA[Strings.kindThree] && EnemyData.playerMp >= 5) {
                            this.player.changeType(34);
                            EnemyData.playerMp -= 5;
                        } else if (dr <= 15 && dr > 0
                                && host.subScreen.boughtFlagsA[Strings.kindFive] && EnemyData.playerMp >= 10) {
                            this.player.changeType(30);
                            EnemyData.playerMp -= 10;
                        } else {
                            this.player.changeTypeTo(this.player.baseType + 1);
                        }
                    } else if (this.player.getType() == 32
                            && host.subScreen.boughtFlagsA[Strings.kindTwo] && EnemyData.playerMp >= 3) {
                        this.player.changeType(33); // sword combo
                        EnemyData.playerMp -= 3;
                    } else {
                        // Any other finished move restarts basic attack 24.
                        this.player.changeType(24);
                    }

                    // Only visible, enabled actors of types 100 to 114 can be hit. On a hit,
                    // Enemy.state is reset to 0, and it is reused below as a frame counter.
                    for (int i = 0; this.enemies != null && i < this.enemies.length; i++) {
                        if (this.enemies[i] == null || !this.enemies[i].isEnabled()) continue;
                        if (!TileMap.isVisible(this.enemies[i].getX(),
                                             this.enemies[i].getY(),
                                             this.enemies[i].getFrameWidth()  >> 1,
                                             this.enemies[i].getFrameHeight() >> 1)) continue;
                        if (this.enemies[i].type2 <= 114 && this.enemies[i].type2 >= 100) {
                            if (this.player.hitTest2(
                                    this.enemies[i].hitX, this.enemies[i].hitY,
                                    this.enemies[i].hitWidth, this.enemies[i].hitHeight)
                                    && this.enemies[i].blinkTimer <= 0) {
                                this.enemies[i].state = 0;
                                performAttack(this.enemies[i], true, this.player.getType());
                            }
                            // A target moving faster than 2 px vertically, as after kinds 32 and
                            // 33 push it, is slowed to 1 px once state passes 5, which takes six
                            // frames.
                            if (this.enemies[i].getVelocityY() > 2) {
                                if (++this.enemies[i].state > 5) {
                                    this.enemies[i].setVelocityY(1);
                                    this.enemies[i].state = 0;
                                }
                            } else if (this.enemies[i].getVelocityY() < -2) {
                                if (++this.enemies[i].state > 5) {
                                    this.enemies[i].setVelocityY(-1);
                                    this.enemies[i].state = 0;
                                }
                            }
                        }
                    }
                }

            } else if (this.player.getType() == 23
                    || this.player.getType() == 19
                    || this.player.getType() == 35) {
                // Hurt types 19, 23 and 35: once HP is 0 the player is marked boundsDisabled, and
                // update's state 6 turns that into the level-over overlay.
                if (EnemyData.playerHp <= 0 || this.player.boundsDisabled) {
                    this.player.boundsDisabled = true;
                }
                // Type 35 stays in place. 19 and 23 move the player 7 px per frame: right when
                // facing 2, left otherwise.
                if (this.player.getType() == 35) {
                    this.player.setVelocity(0, 0);
                } else if (this.player.getDirection() == 2) {
                    this.player.setVelocity(7, 0);
                } else {
                    this.player.setVelocity(-7, 0);
                }
                // At the last hurt frame the player stops and goes back to idle.
                if (this.player.getFrame() == this.player.getFrameCount() - 1) {
                    this.player.setVelocity(0, 0);
                    this.player.changeTypeTo(this.player.baseType + 3);
                } else {
                    this.player.changeTypeTo(this.player.getType());
                }

            } else {
                // Rising uses 124 or 36 and falling 126 or 37, split at stage 3 like baseType.
                if (this.player.getVelocityY() != 0) {
                    int t;
                    if (this.player.getVelocityY() < 0) {
                        if (GameConfig.stage < 3) {
                            t = 124;
                        } else {
                            t = 36;
                        }
                    } else {
                        if (GameConfig.stage < 3) {
                            t = 126;
                        } else {
                            t = 37;
                        }
                    }
                    this.player.changeType(t);
                } else if (GameConfig.keyHeld[4]) {
                    this.player.setVelocity(-7, 0);
                    // Offsets from baseType: +1 is the base pose, +2 the walk and +3 the idle.
                    this.player.changeTypeTo(this.player.baseType + 2);
                } else if (GameConfig.keyHeld[6]) {
                    this.player.setVelocity(7, 0);
                    this.player.changeTypeTo(this.player.baseType + 2);
                } else {
                    this.player.setVelocity(0, 0);
                    this.player.changeTypeTo(this.player.baseType + 3);
                }
            }

            // ── Movement direction keys ──────────────────────────
            if (this.player.onGround) {
                // Held jump flags repeat the jump each time the player is back on the ground.
                if (GameConfig.keyHeld[1]) {
                    jump(1);
                } else if (GameConfig.keyHeld[2]) {
                    jump(2);
                } else if (GameConfig.keyHeld[3]) {
                    jump(3);
                }
            }

            // ── Clamp player X to level bounds ───────────────────
            if (GameConfig.stage != 10 && GameConfig.stage != 2 && GameConfig.stage != 23 && GameConfig.stage != 28) {
                // Normal stages keep X between leftLimit plus half a cell and rightLimit minus a
                // cell. For example, leftLimit 0, rightLimit 5000 and spriteWidth 24 give 12 to
                // 4976.
                if (this.player.getX() < GameConfig.leftLimit + (GameConfig.spriteWidth >> 1)) {
                    this.player.setPosition(GameConfig.leftLimit + (GameConfig.spriteWidth >> 1),
                                              this.player.getY());
                }
                if (this.player.getX() > GameConfig.rightLimit - GameConfig.spriteWidth) {
                    this.player.setPosition(GameConfig.rightLimit - GameConfig.spriteWidth,
                                              this.player.getY());
                }
            } else {
                // Stages 2, 10, 23 and 28 count empty enemy slots to tell whether any actor is
                // left.
                int emptySlots = 0;
                if (this.enemies != null) {
                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] == null) emptySlots++;
                    }
                }
                // When at least one enemy slot is filled in those stages, the player is held
                // between half a cell width and x=180.
                if (this.enemies != null && emptySlots != this.enemies.length) {
                    if (this.player.getX() < GameConfig.spriteWidth >> 1) {
                        this.player.setPosition(GameConfig.spriteWidth >> 1, this.player.getY());
                    }
                    if (this.player.getX() > 180) {
                        this.player.setPosition(180, this.player.getY());
                    }
                } else {
                    if (this.player.getX() < GameConfig.leftLimit + (GameConfig.spriteWidth >> 1)) {
                        this.player.setPosition(GameConfig.leftLimit + (GameConfig.spriteWidth >> 1),
                                                  this.player.getY());
                    }
                    if (this.player.getX() > GameConfig.rightLimit - GameConfig.spriteWidth) {
                        this.player.setPosition(GameConfig.rightLimit - GameConfig.spriteWidth,
                                                  this.player.getY());
                    }
                }
            }

            // ── Per-enemy quest checks ────────────────────────────
            if (this.enemies != null) {
                for (int i = 0; i < this.enemies.length; i++) {
                    if (this.enemies[i] == null) continue;
                    this.enemies[i].effectType = 0;

                    // True for the one actor kind tied to the current quest on stage 3 or 11. Such
                    // an actor shows the quest step through effectType.
                    boolean focusedQuestEnemy =
                            (Strings.questId == 7  && this.enemies[i].type2 == 58 && GameConfig.stage == 3) ||
                            (Strings.questId == 8  && this.enemies[i].type2 == 65 && GameConfig.stage == 3) ||
                            (Strings.questId == 9  && this.enemies[i].type2 == 62 && GameConfig.stage == 3) ||
                            (Strings.questId == 10 && this.enemies[i].type2 == 59 && GameConfig.stage == 3) ||
                            (Strings.questId == 11 && this.enemies[i].type2 == 65 && GameConfig.stage == 3) ||
                            (Strings.questId == 12 && this.enemies[i].type2 == 57 && GameConfig.stage == 11) ||
                            (Strings.questId == 13 && this.enemies[i].type2 == 64 && GameConfig.stage == 11) ||
                            (Strings.questId == 14 && this.enemies[i].type2 == 60 && GameConfig.stage == 11) ||
                            (Strings.questId == 15 && this.enemies[i].type2 == 63 && GameConfig.stage == 11) ||
                            (Strings.questId == 16 && this.enemies[i].type2 == 67 && GameConfig.stage == 11) ||
                            (Strings.questId == 17 && this.enemies[i].type2 == 61 && GameConfig.stage == 11) ||
                            (Strings.questId == 18 && this.enemies[i].type2 == 67 && GameConfig.stage == 11) ||
                            (Strings.questId == 19 && this.enemies[i].type2 == 63 && GameConfig.stage == 11) ||
                            (Strings.questId == 20 && this.enemies[i].type2 == 67 && GameConfig.stage == 11) ||
                        (Strings.questId == 22 && this.enemies[i].type2 == 63 && GameConfig.stage == 11) ||
                        (Strings.questId == 21 && this.enemies[i].type2 == 67 && GameConfig.stage == 11) ||
                        (Strings.questId == 23 && this.enemies[i].type2 == 61 && GameConfig.stage == 11) ||
                        (Strings.questId == 24 && this.enemies[i].type2 == 61 && GameConfig.stage == 11) ||
                        (Strings.questId == 25 && this.enemies[i].type2 == 61 && GameConfig.stage == 11) ||
                        (Strings.questId == 26 && this.enemies[i].type2 == 61 && GameConfig.stage == 11) ||
                        (Strings.questId == 27 && this.enemies[i].type2 == 67 && GameConfig.stage == 11) ||
                        (Strings.questId == 28 && this.enemies[i].type2 == 67 && GameConfig.stage == 11) ||
                        (Strings.questId == 29 && this.enemies[i].type2 == 67 && GameConfig.stage == 11) ||
                        (Strings.questId == 30 && this.enemies[i].type2 == 67 && GameConfig.stage == 11) ||
                        (Strings.questId == 31 && this.enemies[i].type2 == 61 && GameConfig.stage == 11) ||
                        (Strings.questId == 32 && this.enemies[i].type2 == 61 && GameConfig.stage == 11) ||
                        (Strings.questId == 33 && this.enemies[i].type2 == 61 && GameConfig.stage == 11) ||
                        (Strings.questId == 34 && this.enemies[i].type2 == 61 && GameConfig.stage == 11)
                            ;

                    if (focusedQuestEnemy) {
                        // The quest step is cast to a byte, so values above 127 would wrap.
                        this.enemies[i].effectType = (byte) Strings.questStep;
                    }
                    // checkQuestProgress(false) moves step 2 to 1 once enough quest items are
                    // held. It runs once per enemy slot, with the same result each time.
                    checkQuestProgress(false);

                    if (Strings.questId == 9 && Strings.questStep != 3) {
                        this.doors[1].setEnabled(true);
                        // Quest 9 turns door 1 on while questStep is not 3. Record state
                        // 2 on stage 3 hides both doors instead.
                        if (EnemyAi.recordState == 2 && GameConfig.stage == 3) {
                            EnemyAi.facingLeft = true;
                            this.doors[0].setEnabled(false);
                            this.doors[1].setEnabled(false);
                            EnemyAi.recordState = 2;
                            Clock.dirty = true;
                        }
                    }
                }
            }
            return;
        }

        // ── Phase 3: player is in the air ───────────────────────────
        this.player.nextFrame();
        // Phase 3 runs while walking in or airborne, and the animation of both actors advances.
        if (this.partner != null) this.partner.nextFrame();
        // On these stages the map event starts while the player is still in the air, and onGround
        // is set at once.
        if ((GameConfig.stage == 2 || GameConfig.stage == 10
                || GameConfig.stage == 23 || GameConfig.stage == 28
                || GameConfig.stage == 47) && mapEventPending) {
            handleMapEvent(GameConfig.stage);
            this.player.onGround = true;
        }

        // ── Phase 4: falling → test for ground collision ─────────
        if (this.player.getVelocityY() > 0) {
            // Landing needs a downward speed and a solid tile id, as decided by getLandingOffset.
            int tileType = this.player.tileId;
            if (getLandingOffset(tileType) != -1) {
                this.player.onGround = true;

                // The landing pose is 123 on stage 0, 22 below stage 3 and 26 otherwise.
                if (GameConfig.stage == 0) {
                    this.player.changeType(123);
                } else if (GameConfig.stage < 3) {
                    this.player.changeType(22);
                } else {
                    this.player.changeType(26);
                }

                int y = this.player.getY();
                // Snaps the feet to 12 px inside the tile row. With a spriteHeight of 24 and y=70,
                // the row is 2 and the new y is 60.
                int gridRow = y / GameConfig.spriteHeight;
                this.player.setPosition(this.player.getX(),
                        gridRow * GameConfig.spriteHeight + getLandingOffset(this.player.tileId));
                this.player.setVelocity(0, 0);
                if (this.partner != null) this.partner.setVelocity(0, 0);
                // Clearing introWalking and airborne hands control back to Phase 2 and lets
                // update's state 6 reach its enemy loop again.
                Clock.introWalking = false;
                Clock.airborne = false;
                Clock.dirty = true;
                GameConfig.clearKeyHeld();
                if (mapEventPending) {
                    handleMapEvent(GameConfig.stage);
                }
                if (this.partner != null) this.partner.setDirection(0);
                // Blinking is cancelled on landing, so the player can be hit at once.
                this.player.blinkTimer = 0;
                return;
            }
        }

        // ── Apply gravity ─────────────────────────────────────────
        int newVelY = GameConfig.gravity + this.player.getVelocityY();
        this.player.setVelocity(0, newVelY);
        this.player.moveByVelocity();
    }

    /** Landing offset inside a tile row for solid tile types, -1 for the others. */
    private static int getLandingOffset(int tileId) {
        // Tile ids 0 to 4 and 16 to 19 are solid, with an offset of 12. -1 marks any other tile as
        // one the player falls through.
        switch (tileId) {
            case 0: case 1: case 2: case 3: case 4:
            case 16: case 17: case 18: case 19:
                return 12;
            default:
                return -1;
        }
    }

    /**
     * Loads this stage's background and wraps it in an effect layer. Any failure is only logged,
     * and animator then stays as it was.
     */
    private void loadBackground() {
            // The image index comes from Clock.backgroundFor(stage), and the reader is closed and
            // released right after the read.
            try {
                bgReader = new BinReader("bg", 10, 0);
                bgReader.open();
                System.out.println("C.getEffectBg(gData.level):" + Clock.backgroundFor(GameConfig.stage));
                System.out.println("gData.level:" + GameConfig.stage);
                background = bgReader.readImage(Clock.backgroundFor(GameConfig.stage));
                bgReader.close();
                bgReader.release();
                bgReader = null;
                // Stage 11 keeps the raw image in background and draws it without a layer.
                if (GameConfig.stage == 11) {
                    return;
                }
                animator = new BgLayer();
                animator.init(background, 1, 5, 2);
                // After the image is handed to the layer, the field is dropped so that only
                // animator refers to it.
                background = null;
            } catch (Exception ex) {
                System.out.println("初始化水纹出错");
                ex.printStackTrace();
            }
    }

    // Kinds up to 67 are pickups and props; higher kinds are run by the enemy AI.
    private void updateEntity(Enemy enemy, boolean skipAi) {
        if(enemy.type2 <= 67) {
            // Kind 4 is the return portal. Touching it sets recordState 3, which update's state 6
            // turns into a return to returnStage.
            if(enemy.type2 == 4) {
                if(enemy.hitTest1(player.hitX, player.hitY, player.hitWidth, player.hitHeight)) {
                    EnemyAi.recordState = 3;
                }
                return;
            }
            if(enemy.type2 == 9) {
                // Kind 9 is gold. Type 116 waits for contact, then switches to 117, plays sound 17
                // and adds enemy.score through collectDrop. Type 117 disables itself on its last
                // frame.
                if(enemy.getType() == 116) {
                    if(enemy.hitTest1(player.hitX, player.hitY, player.hitWidth, player.hitHeight)) {
                        enemy.changeType(117);
                        GameScreen.playSound(17);
                        collectDrop(9, enemy.score);
                    }
                    return;
                }

                if(enemy.getType() == 117) {
                    if(enemy.getFrame() == enemy.getFrameCount() - 1) {
                        enemy.setEnabled(false);
                    }
                    return;
                }
            } else if(enemy.type2 == 6) {
                // Kind 6 is a chest with tile effects. Type 118 is its opening animation, which
                // disables it at the last frame, and type 128 is the closed chest.
                Effects.apply(enemy, tileMap);
                if(enemy.getType() == 118) {
                    if(enemy.getFrame() == enemy.getFrameCount() - 1) {
                        enemy.setEnabled(false);
                    }
                    enemy.changeType(118);
                    return;
                }

                if(enemy.hitTest1(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && enemy.getType() == 128) {
                    // Before quest 14 step 2 the chest is locked and only shows a hint; hints are
                    // limited by cooldown, reset to 100 and counted down once per chest tick.
                    if(Strings.questId <= 14 && (Strings.questId != 14 || Strings.questStep != 2)) {
                        if(cooldown < 0) {
                            cooldown = 100;
                            host.subScreen.openPromptSimple(Strings.texts[22], 15);
                        }
                    } else {
                        int slot;
                        // Opening needs cardCounts[8] of at least 1. One is spent, and a random
                        // slot 0 to 5 of cardCounts gains one, named in the prompt.
                        if(host.subScreen.cardCounts[8] < 1) {
                            if(cooldown < 0) {
                                cooldown = 100;
                                host.subScreen.openPromptSimple(Strings.texts[23], 15);
                            }
                        } else {
                            GameScreen.playSound(17);
                            slot = Canvas.random() % 6;
                            host.subScreen.cardCounts[8]--;
                            host.subScreen.cardCounts[slot]++;
                            host.subScreen.openPromptSimple(new StringBuffer().append(Strings.texts[21]).append(host.subScreen.cardNames[slot]).toString(), 15);
                            enemy.changeType(118);
                        }
                    }
                }

                // cooldown goes down on every update of every chest, so several chests on
                // screen shorten the wait.
                --cooldown;
                return;
            } else if(enemy.type2 == 8) {
                // Kinds 8 and 10 give the potion at dropItemIndex, and kind 7 the quest item at
                // questItemIndex. Each one vanishes on pickup.
                if(enemy.hitTest1(player.hitX, player.hitY, player.hitWidth, player.hitHeight)) {
                    GameScreen.playSound(17);
                    collectDrop(8, enemy.dropItemIndex);
                    enemy.setEnabled(false);
                }
                return;
            } else if(enemy.type2 == 10) {
                if(enemy.hitTest1(player.hitX, player.hitY, player.hitWidth, player.hitHeight)) {
                    GameScreen.playSound(17);
                    collectDrop(10, enemy.dropItemIndex);
                    enemy.setEnabled(false);
                }
                return;
            } else if(enemy.type2 == 7) {
                if(enemy.hitTest1(player.hitX, player.hitY, player.hitWidth, player.hitHeight)) {
                    GameScreen.playSound(17);
                    collectDrop(7, enemy.questItemIndex);
                    enemy.setEnabled(false);
                }
                return;
            } else {
                // Other kinds up to 67 only animate.
                enemy.nextFrame();
                return;
            }
        } else {
            // Kinds above 67 get AI unless skipAi is set, as paintLevel does for drops in bullets.
            if(!skipAi) {
                updateEnemy(enemy);
            }

        }
    }

    /**
     * Generic AI for enemy kinds above 67 that have no branch of their own in update. aiState 0
     * wanders and watches the player, 1 attacks, 2 plays the hurt animation set by performAttack,
     * 3 chases and 11 falls off screen after death. The pose is baseType plus actionOffset, as
     * left by the previous frame.
     */
    private void updateEnemy(Enemy enemy) {
        enemy.updateHitBoxes(enemy.hitBoxKind);
        // actionOffset picks the pose: 0 for hurt and dead, 1 for attack, 2 for walk.
        enemy.changeTypeTo(enemy.actionOffset + enemy.baseType);
        // State 11 is set after kill and spawnDrop, so a dead enemy is killed and rewarded only
        // once.
        if(enemy.aiState != 11 && isDead(enemy)) {
            kill(enemy);
            enemy.aiState = 11;
            spawnDrop(enemy);
        }

        if(enemy.aiState == 0) {
            // Idle and chase use the walk pose.
            enemy.actionOffset = 2;
            enemy.actionOffset = 2;
            wander(enemy);
            // Idle state: calls wander, then may switch to attack (state 1, on a coin
            // flip) or chase (state 3) only while the player is not in hurt recovery.
            if(enemy.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.blinkTimer <= 0 && Canvas.random() % 2 == 0) {
                enemy.aiState = 1;
            } else if(enemy.hitTest3(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.blinkTimer <= 0) {
                enemy.aiState = 3;
                if(enemy.type2 == 106 || enemy.type2 == 102) {
                    enemy.aiState = 1;
                }
            }

            // Bounce off the map edges by reversing velocity with the enemy's walk speed; X and Y
            // are checked separately, so corners flip both axes.
            if(enemy.getX() < 0) {
                enemy.setVelocityX(enemy.walkSpeedX);
            }

            if(enemy.getX() > tileMap.getWidth()) {
                enemy.setVelocityX(-enemy.walkSpeedX);
            }

            if(enemy.getY() < 0) {
                enemy.setVelocityY(enemy.walkSpeedY);
            }

            if(enemy.getY() > tileMap.getHeight()) {
                enemy.setVelocityY(-enemy.walkSpeedY);
            }

            if(GameConfig.stage < 3) {
                // Below stage 3, enemies keep to a band from 160 px below the camera top to 80 px
                // above the map bottom.
                if(enemy.getY() < TileMap.cameraY + 160) {
                    enemy.setVelocityY(enemy.walkSpeedY);
                }

                if(enemy.getY() > tileMap.getHeight() - 80) {
                    enemy.setVelocityY(-enemy.walkSpeedY);
                }
            }
        } else {
            int index;
            if(enemy.aiState == 1) {
                enemy.actionOffset = 1;
                enemy.updateHitBoxes(enemy.hitBoxKind);
                // Kinds 106 and 102 fire at the end of their attack animation instead of striking.
                if(enemy.type2 == 106 || enemy.type2 == 102) {
                    if(enemy.getFrame() == enemy.getFrameCount() - 1) {
                        // The projectile arrays are created lazily on first use and keep
                        // rangedShotSlots slots; when all slots are taken, no shot fires but the
                        // enemy still returns to idle.
                        if(rangedShots == null) {
                            rangedShots = new Enemy[rangedShotSlots];
                            bulletTimers = new int[rangedShotSlots];
                        }

                        for(index = 0; index < rangedShots.length; ++index) {
                            if(rangedShots[index] == null) {
                                // Kind 106 fires shot kind 21 from 30 px up, and others fire kind
                                // 20 from 12 px up. The shot starts 20 px ahead and flies at 10 px
                                // per frame: toward +X when direction is 0, toward -X otherwise.
                                rangedShots[index] = new Enemy(enemy.type2 == 106?21:20, false);
                                if(enemy.direction == 0) {
                                    rangedShots[index].setPosition(enemy.getX() + 20, enemy.getY() - (enemy.type2 == 106?30:12));
                                    rangedShots[index].setVelocity(10, 0);
                                } else {
                                    rangedShots[index].setPosition(enemy.getX() - 20, enemy.getY() - (enemy.type2 == 106?30:12));
                                    rangedShots[index].setVelocity(-10, 0);
                                }
                                break;
                            }
                        }

                        enemy.aiState = 0;
                    }
                } else {
                    // Melee: contact with a non-blinking player clears the pause and deals damage.
                    if(enemy.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.blinkTimer <= 0) {
                        enemy.setPause(-1);
                        if(enemy.type2 == 104) {
                            enemy.getFrame();
                            int lastFrame = enemy.getFrameCount() - 1;
                        }

                        damagePlayer(enemy);
                    }

                    // The attack returns to idle at its last frame.
                    if(enemy.getFrame() == enemy.getFrameCount() - 1) {
                        enemy.aiState = 0;
                    }
                }
            } else if(enemy.aiState == 2) {
                (new StringBuffer()).append("2 frame:").append(enemy.getFrame()).toString();
                // The hurt animation plays with offset 0 and returns to idle at its last frame.
                enemy.actionOffset = 0;
                if(enemy.isEnabled()) {
                    if(enemy.getFrame() == enemy.getFrameCount() - 1) {
                        enemy.setPause(-1);
                        enemy.aiState = 0;
                    }
                }
            } else if(enemy.aiState == 3) {
                // Only one update in three (randomInt(3) == 1) steers the chase. On the others,
                // velocity and pose stay as they were.
                index = randomInt(3);
                if(index != 1) {
                    return;
                }

                enemy.actionOffset = 2;
                // The walk speed acts as a dead zone: no X or Y change is made while the enemy is
                // within one step of the player on that axis.
                if(enemy.getX() > player.getX() + enemy.walkSpeedX) {
                    enemy.setVelocityX(-enemy.walkSpeedX);
                } else if(enemy.getX() < player.getX() - enemy.walkSpeedX) {
                    enemy.setVelocityX(enemy.walkSpeedX);
                }

                if(enemy.getY() > player.getY() + enemy.walkSpeedY) {
                    enemy.setVelocityY(-enemy.walkSpeedY);
                } else if(enemy.getY() < player.getY() - enemy.walkSpeedY) {
                    enemy.setVelocityY(enemy.walkSpeedY);
                }

                if(enemy.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.blinkTimer <= 0) {
                    enemy.aiState = 1;
                }
            } else if(enemy.aiState == 11) {
                // A dead enemy shows frame 0 facing 5 and falls under gravity until it leaves the
                // view.
                enemy.actionOffset = 0;
                enemy.setFrame(0);
                enemy.setDirection(5);
                enemy.boundsDisabled = true;
                enemy.setVelocityY(enemy.getVelocityY() + GameConfig.gravity);
                enemy.setPosition(enemy.getX(), enemy.getY() + enemy.getVelocityY());
                deactivateIfOffscreen(enemy);
            }

        }
    }

    /**
     * Returns 0 to max - 1 even when Canvas.random() is negative, because the absolute value of
     * the remainder is taken. A max of 0 would divide by zero.
     */
    private static int randomInt(int max) {
        return Math.abs(Canvas.random() % max);
    }

    /**
     * Creates the three actors of the stage-2 opening scene, but only while enemies is null, which
     * load step 5 leaves it on stage 2. enemies[0] is kind 65 shown as type 109, moving left from
     * (240,280). enemies[1] is a level-17 type-110 boss in attack state 1. enemies[2] is a kind-5
     * prop at (80,295) that enemies[0] runs into in paintLevel.
     */
    public final void initSprites() {
        if(enemies == null) {
            enemies = new Enemy[3];
            enemies[0] = ActorFactory.create(65, true);
            enemies[1] = ActorFactory.create(110, true);
            enemies[0].changeType(109);
            enemies[0].setPosition(240, 280);
            enemies[0].setVelocity(-8, 0);
            enemies[0].setEnabled(true);
            enemies[2] = ActorFactory.create(5,false);
            enemies[2].setPosition(80,295);
            enemies[1].level = 17;
            enemies[1].initStats(enemies[1].level, false, EnemyAi.attackTier);
            enemies[1].aiState = 1;
            Enemy actor = enemies[1];
            actor.createShadow(-1);
            actor.shadow.bindFrames("enemydata", 20);
            actor.shadow.setEnabled(false);
            actor.shadowFinished = false;
        }

    }

    /**
     * Creates one type-111 actor shown as type 133 in the bottom-right corner at level 19, only
     * while enemies is null. Its aiState 5 matches none of updateSummonerBoss's states, so until
     * it changes, that method only updates its hit boxes, death check and projectiles.
     */
    public final void initBossSprites() {
        if(enemies == null) {
            counter = 0;
            enemies = new Enemy[1];
            enemies[0] = ActorFactory.create(111, true);
            enemies[0].changeType(133);
            enemies[0].setFrame(0);
            enemies[0].setPosition(240 - (GameConfig.spriteWidth >> 1), 320 - GameConfig.spriteHeight);
            enemies[0].level = 19;
            enemies[0].initStats(enemies[0].level, false, EnemyAi.attackTier);
            enemies[0].aiState = 5;
            Enemy actor = enemies[0];
            actor.createShadow(-1);
            actor.shadow.bindFrames("enemydata", 20);
            actor.shadow.setEnabled(false);
            actor.shadowFinished = false;
        }

    }

    /**
     * Disables and drops every projectile, then the array itself, so the next spawner creates a
     * new one.
     */
    private void clearMinions() {
        int index;
        if(projectiles != null) {
            for(index = 0; index < projectiles.length; ++index) {
                if(projectiles[index] != null) {
                    projectiles[index].setEnabled(false);
                    projectiles[index] = null;
                }
            }
        }

        projectiles = null;
    }

    /**
     * Type-111 AI: aiState 0 waits with type 53, 1 summons falling projectiles with type 51, and 2
     * strikes with type 52. A death sets bossDefeated, plays sound 8 and clears the projectiles.
     * The falling projectiles are moved here every frame.
     */
    private void updateSummonerBoss(Enemy enemy) {
        enemy.updateHitBoxes(enemy.hitBoxKind);
        if(isDead(enemy)) {
            kill(enemy);
            bossDefeated = true;
            GameScreen.playSound(8);
            clearMinions();
        } else {
            int index;
            if(enemy.aiState == 0) {
                // Once ticksLeft drops below 0, one roll in five starts a summon and the rest
                // strike.
                enemy.changeTypeTo(53);
                if(enemy.ticksLeft < 0) {
                    if(Canvas.random() % 5 == 0) {
                        enemy.aiState = 1;
                    } else {
                        enemy.aiState = 2;
                    }
                }

                // Contact with either hit box forces the strike state 2, overriding the roll
                // above.
                if(enemy.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight)) {
                    enemy.aiState = 2;
                } else if(enemy.hitTest1(player.hitX, player.hitY, player.hitWidth, player.hitHeight)) {
                    enemy.aiState = 2;
                }
            } else if(enemy.aiState == 1 && enemy.isPauseDone()) {
                enemy.ticksLeft = 10;
                enemy.changeTypeTo(51);
                if(enemy.getFrame() == enemy.getFrameCount() - 1) {
                    enemy.setPause(20);
                    if(projectiles == null) {
                        projectiles = new Enemy[3];
                        TileMap.refreshAll = true;
                    }

                    // Each summon fills one free slot of three. Slot i gets kind i % 3 at x = i *
                    // 50 + 20 and y 20, falling 2 px per frame. Slot 2, for example, gives kind 2
                    // at x 120.
                    for(index = 0; index < projectiles.length; ++index) {
                        if(projectiles[index] == null) {
                            projectiles[index] = ActorFactory.create(index % 3, false);
                            projectiles[index].setVelocity(0, 2);
                            projectiles[index].attack = enemy.attack;
                            projectiles[index].setPosition(index * 50 + 20, 20);
                            projectiles[index].setEnabled(true);
                            break;
                        }
                    }

                    // The summoner only hits when blinkTimer is below zero, which is stricter than
                    // the regular enemy's check of at most zero.
                    if(enemy.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.blinkTimer < 0) {
                        damagePlayer(enemy);
                    }

                    // Next state: 0 returns to idle, 1 summons again, and 2 leaves aiState at 1,
                    // so two rolls in three summon again.
                    index = Canvas.random() % 3;
                    if(index == 0) {
                        enemy.aiState = 0;
                    }

                    if(index == 1) {
                        enemy.aiState = 1;
                    }
                }
            } else if(enemy.aiState == 2 && enemy.isPauseDone()) {
                enemy.ticksLeft = 10;
                enemy.changeTypeTo(52);
                if(enemy.getFrame() == enemy.getFrameCount() - 1) {
                    enemy.setPause(20);
                    enemy.aiState = 0;
                }

                if(enemy.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.blinkTimer < 0) {
                    damagePlayer(enemy);
                }
            }

            // Projectiles keep their fall speed and are removed once below y 320.
            if(projectiles != null) {
                for(index = 0; index < projectiles.length; ++index) {
                    if(projectiles[index] != null) {
                        projectiles[index].setVelocityY(projectiles[index].getVelocityY());
                        projectiles[index].moveByVelocity();
                        if(projectiles[index].getY() > 320) {
                            projectiles[index].setEnabled(false);
                            projectiles[index] = null;
                        }
                    }
                }
            }

        }
    }

    /**
     * Type-112 AI with three states: 0 idle (type 80), 1 shooting (type 79) and 2 hurt (type 78).
     * From idle, a 1-in-5 roll with ticksLeft below 0 starts a shot. At its last frame, a kind-3
     * projectile is placed in a free slot of three, 10 px above the boss and moving left at 2 px.
     * paintLevel moves, draws and tests these projectiles.
     */
    private void updateShooterBoss(Enemy enemy) {
        enemy.updateHitBoxes(enemy.hitBoxKind);
        // Unlike the summoner, this boss is disabled as soon as it dies.
        if(isDead(enemy)) {
            kill(enemy);
            bossDefeated = true;
            GameScreen.playSound(8);
            enemy.setEnabled(false);
            clearMinions();
        } else {
            if(enemy.aiState == 0) {
                enemy.changeTypeTo(80);
                if(Canvas.random() % 5 == 0) {
                    if(enemy.ticksLeft < 0) {
                        enemy.aiState = 1;
                    }
                }
            } else if(enemy.aiState == 1 && enemy.isPauseDone()) {
                enemy.ticksLeft = 10;
                enemy.changeTypeTo(79);
                if(enemy.getFrame() == enemy.getFrameCount() - 1) {
                    enemy.setPause(-1);
                    enemy.aiState = 0;
                    int index;
                    if(projectiles == null) {
                        projectiles = new Enemy[3];
                    }

                    for(index = 0; index < projectiles.length; ++index) {
                        if(projectiles[index] == null) {
                            projectiles[index] = ActorFactory.create(3, false);
                            projectiles[index].setVelocity(-2, 0);
                            projectiles[index].attack = enemy.attack;
                            projectiles[index].aiState = 0;
                            projectiles[index].setPosition(enemy.getX(), enemy.getY() - 10);
                            break;
                        }
                    }
                }
            } else if(enemy.aiState == 2) {
                enemy.changeTypeTo(78);
                if(enemy.getFrame() == enemy.getFrameCount() - 1) {
                    enemy.aiState = 0;
                }
            }

        }
    }

    /**
     * Moves a quest from step 2 back to step 1 when its goal is met. With byMap, that is leaving
     * by tile 51 on the quest's target stage, e.g. quest 23 on stage 32. Otherwise it is holding
     * enough quest items, e.g. quest 9 needs questItemCounts[1] of 5. Other steps are left alone.
     */
    private void checkQuestProgress(boolean byMap) {
        if(byMap) {
            if(Strings.questId == 23 && GameConfig.stage == 32 || Strings.questId == 24 && GameConfig.stage == 37 || Strings.questId == 25 && GameConfig.stage == 41 || Strings.questId == 17 && GameConfig.stage == 18 || Strings.questId == 27 && GameConfig.stage == 51 || Strings.questId == 28 && GameConfig.stage == 55 || Strings.questId == 29 && GameConfig.stage == 60 || Strings.questId == 30 && GameConfig.stage == 65 || Strings.questId == 31 && GameConfig.stage == 69 || Strings.questId == 32 && GameConfig.stage == 73 || Strings.questId == 33 && GameConfig.stage == 78 || Strings.questId == 15 && GameConfig.stage == 47) {
                if(Strings.questStep == 2) {
                    Strings.questStep = 1;
                }
            }
        } else if(Strings.questId == 9 && host.subScreen.questItemCounts[1] >= 5 || Strings.questId == 10 && host.subScreen.questItemCounts[0] >= 8 || Strings.questId == 15 && host.subScreen.questItemCounts[6] >= 10 || Strings.questId == 16 && host.subScreen.questItemCounts[2] >= 10 || Strings.questId == 18 && host.subScreen.questItemCounts[3] >= 10 || Strings.questId == 20 && host.subScreen.questItemCounts[4] >= 10 || Strings.questId == 21 && host.subScreen.questItemCounts[5] >= 10) {
            if(Strings.questStep == 2) {
                Strings.questStep = 1;
            }
        }

    }

    /**
     * Applies a picked-up drop. Type 9 adds amount as gold and shows it, type 7 counts one quest
     * item of index amount, and types 8 and 10 count one potion of index amount. Negative amounts
     * and type 6 do nothing.
     */
    private void collectDrop(int type, int amount) {
        StringBuffer text = (new StringBuffer()).append("得到掉落物类型 ");
        String typeName;
        if(type == 9) {
            typeName = "金币";
        } else if(type == 7) {
            typeName = "任务物品";
        } else if(type == 6) {
            typeName = "宝箱";
        } else {
            typeName = "消耗品";
        }

        text.append(typeName).append(" ").append(amount).append(" 个").toString();
        if(amount < 0) {
            return;
        }

        switch(type) {
            case 6: {
                return;
            }
            case 9: {
                String goldText = (new StringBuffer()).append(Strings.texts[19]).append(amount).toString();
                host.subScreen.openPromptSimple(goldText, 35);
                GameScreen.gold += amount;
                return;
            }
            case 7: {
                // Counts only move for quest indexes 0 to 6 and potion indexes 0 to 5.
                if(amount >= 0 && amount <= 6) {
                    host.subScreen.questItemCounts[amount]++;
                }

                String questText = (new StringBuffer()).append(Strings.texts[20]).append(host.subScreen.questItemNames[amount]).toString();
                host.subScreen.openPromptSimple(questText, 35);
                return;
            }
            case 8:
            case 10: {
                if(amount >= 0 && amount <= 5) {
                    host.subScreen.potionCounts[amount]++;
                }

                String itemText = (new StringBuffer()).append(Strings.texts[20]).append(host.subScreen.potionNames[amount]).toString();
                host.subScreen.openPromptSimple(itemText, 35);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Kinds below 110 use factor 10, and others use 20; the result, targetLevel * factor * 50, is scaled
     * by a random spread from 60 to 119. For example, targetLevel 10 of a kind below 110 with spread 100 gives
     * 10*10*50*100/10000 = 50.
     */
    private static int calcReward(int targetLevel, int targetKind) {
        boolean lowKind = targetKind < 110;

        byte factor;
        switch(lowKind?0:1) {
            case 0: {
                factor = 10;
                break;
            }
            case 1: {
                factor = 20;
                break;
            }
            default: {
                factor = 20;
            }
        }

        int scale = 50;
        // Example: level 20 of kind 111 (factor 20) with spread 60 gives 20*20*50*60/10000 = 120.
        int spread = 60 + Math.abs(Canvas.random() % 60);
        return targetLevel * factor * scale * spread / 10000;
    }

    /**
     * Every scripted case clears mapEventPending before startScript, so the event fires only
     * once per load.
     */
    private void handleMapEvent(int mapId) {
        switch(mapId) {
            case 0: {
                // Stages 0 and 2 set the quest id themselves (2 or 3) before starting their
                // opening scripts 1 and 2.
                Strings.questId = 2;
                mapEventPending = false;
                host.startScript(1, true);
                GameConfig.clearKeyHeld();
                return;
            }
            case 2: {
                Strings.questId = 3;
                mapEventPending = false;
                host.startScript(2, true);
                GameConfig.clearKeyHeld();
                return;
            }
            case 3: {
                GameConfig.clearKeyHeld();
                // On stage 3, quest 6 moves to step 3 and starts script 4, and quest 30 at step 1
                // starts script 17.
                if(Strings.questId == 6) {
                    Strings.questStep = 3;
                    mapEventPending = false;
                    host.startScript(4, true);
                    return;
                }

                if(Strings.questId == 30 && Strings.questStep == 1) {
                    mapEventPending = false;
                    host.startScript(17, true);
                    return;
                }
                break;
            }
            case 10: {
                GameConfig.clearKeyHeld();
                // Each of these stages starts one script when its quest is at the listed step.
                // Otherwise mapEventPending stays true, and the check runs again on the next
                // landing or airborne frame that calls it.
                if(Strings.questId == 11 && Strings.questStep == 2) {
                    mapEventPending = false;
                    host.startScript(28, true);
                    return;
                }
                break;
            }
            case 11: {
                GameConfig.clearKeyHeld();
                if(Strings.questId == 111 && Strings.questStep == 2) {
                    mapEventPending = false;
                    host.startScript(16, true);
                    return;
                }
                break;
            }
            case 23: {
                GameConfig.clearKeyHeld();
                if(Strings.questId == 19 && Strings.questStep == 2) {
                    mapEventPending = false;
                    host.startScript(26, true);
                    return;
                }
                break;
            }
            case 28: {
                GameConfig.clearKeyHeld();
                if(Strings.questId == 22 && Strings.questStep == 2) {
                    mapEventPending = false;
                    host.startScript(32, true);
                    return;
                }
                break;
            }
            case 47: {
                GameConfig.clearKeyHeld();
                if(Strings.questId == 26 && Strings.questStep == 2) {
                    mapEventPending = false;
                    host.startScript(30, true);
                    return;
                }
                break;
            }
            case 83: {
                GameConfig.clearKeyHeld();
                if(Strings.questId == 34 && Strings.questStep == 2) {
                    // The final quest script plays once, only on the quest map and while
                    // bossIntroPending is set, which is cleared here.
                    if(GameConfig.leftLimit == cameraX) {
                        if(bossIntroPending) {
                            bossIntroPending = false;
                            mapEventPending = false;
                            host.startScript(24, true);
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }

    }

    /**
     * Turns a boss death flagged this frame into the stage's follow-up. Stage 2 sets quest 5 and
     * starts script 3. Stages 10 and 23 clear projectiles and start 29 or 27. Stages 28 and 47
     * enable door 1 and start 41 or 31. Stage 83 marks finalBossBeaten and starts 25. Each branch
     * clears bossDefeated and the held keys. Other stages ignore the flag, which update clears
     * next frame.
     */
    private void checkBossDefeat() {
        if(bossDefeated && GameConfig.stage == 2) {
            bossDefeated = false;
            // Quest 5 is what enables the stage-2 scripted steps 7 to 10 in paintLevel.
            Strings.questId = 5;
            player.changeType(22);
            host.startScript(3, true);
            GameConfig.clearKeyHeld();
        } else if(bossDefeated && GameConfig.stage == 10) {
            bossDefeated = false;
            if(projectiles != null) {
                for(int index = 0; index < projectiles.length; ++index) {
                    if(projectiles[index] != null) {
                        projectiles[index].setEnabled(false);
                        projectiles[index] = null;
                    }
                }
            }

            projectiles = null;
            host.startScript(29, true);
            player.changeTypeTo(26);
            GameConfig.clearKeyHeld();
        } else if(bossDefeated && GameConfig.stage == 23) {
            bossDefeated = false;
            if(projectiles != null) {
                for(int index = 0; index < projectiles.length; ++index) {
                    if(projectiles[index] != null) {
                        projectiles[index].setEnabled(false);
                        projectiles[index] = null;
                    }
                }
            }

            projectiles = null;
            host.startScript(27, true);
            player.changeTypeTo(26);
            GameConfig.clearKeyHeld();
        } else if(bossDefeated && GameConfig.stage == 28) {
            bossDefeated = false;
            player.changeTypeTo(26);
            doors[1].setEnabled(true);
            host.startScript(41, true);
            GameConfig.clearKeyHeld();
        } else if(bossDefeated && GameConfig.stage == 47) {
            bossDefeated = false;
            player.changeTypeTo(26);
            doors[1].setEnabled(true);
            host.startScript(31, true);
            GameConfig.clearKeyHeld();
        } else if(bossDefeated && GameConfig.stage == 83) {
            finalBossBeaten = 1;
            bossDefeated = false;
            doors[1].setEnabled(true);
            host.startScript(25, true);
            GameConfig.clearKeyHeld();
        }

    }

    /**
     * Starts a jump: onGround is cleared, the pose becomes 124 below stage 3 and 36 otherwise, and
     * the speed is 23 up with 7 to the left (1), none (2) or 7 to the right (3). Phase 4 of
     * updatePlayer lands it. Any other direction keeps the old speed.
     */
    private void jump(int direction) {
        player.onGround = false;
        player.changeType(GameConfig.stage < 3?124:36);
        switch(direction) {
            case 1: {
                player.setVelocity(-7, -23);
                return;
            }
            case 2: {
                player.setVelocity(0, -23);
                return;
            }
            case 3: {
                player.setVelocity(7, -23);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void wander(Enemy enemy) {
        long elapsed;
        // A new heading is drawn when more than GameConfig.turnInterval ms have passed since
        // lastTurnAt, or on the first call while attackFrames is still 0.
        if((elapsed = System.currentTimeMillis() - enemy.lastTurnAt) > GameConfig.turnInterval || enemy.attackFrames == 0) {
            enemy.attackFrames = 1;
            int heading;
            // headingCount bounds the choice of headings: 2 allows only horizontal walking, and 4
            // allows the four straight directions.
            switch(heading = randomInt(enemy.headingCount)) {
                // 0 is right, 1 left, 2 down and 3 up. The diagonals 4 to 7 come up only with a
                // headingCount above 4.
                case 0: {
                    enemy.setVelocity(enemy.walkSpeedX, 0);
                    break;
                }
                case 1: {
                    enemy.setVelocity(-enemy.walkSpeedX, 0);
                    break;
                }
                case 2: {
                    enemy.setVelocity(0, enemy.walkSpeedY);
                    break;
                }
                case 3: {
                    enemy.setVelocity(0, -enemy.walkSpeedY);
                    break;
                }
                case 4: {
                    enemy.setVelocity(-enemy.walkSpeedX, -enemy.walkSpeedY);
                    break;
                }
                case 5: {
                    enemy.setVelocity(enemy.walkSpeedX, enemy.walkSpeedY);
                    break;
                }
                case 6: {
                    enemy.setVelocity(-enemy.walkSpeedX, enemy.walkSpeedY);
                    break;
                }
                case 7: {
                    enemy.setVelocity(enemy.walkSpeedX, -enemy.walkSpeedY);
                    break;
                }
                default: {
                    break;
                }
            }

            enemy.lastTurnAt = System.currentTimeMillis();
        }

        // Turn around when walking into wall tiles.
        if(enemy.headingCount == 2) {
            int tile;
            // Tiles 1, 3, 6, 16, 18 and 21 push the walker right (+walkSpeedX), and tiles 2, 4, 5,
            // 17, 19 and 20 push it left. Other tiles leave the speed alone. The tile read is the
            // one at the enemy's own row and column.
            if((tile = tileMap.cells.tileAt(enemy.getRowIndex(), enemy.getColIndex())) != 1 && tile != 3 && tile != 16 && tile != 18 && tile != 6 && tile != 21) {
                if(tile == 2 || tile == 4 || tile == 17 || tile == 5 || tile == 19 || tile == 20) {
                    enemy.setVelocityX(-enemy.walkSpeedX);
                }
            } else {
                enemy.setVelocityX(enemy.walkSpeedX);
            }

            return;
        }
    }

    /**
     * Runs once per frame. When the partner is present it places the partner on the map, moves the
     * partnerAi towards the player and draws the partner. Then it runs one of two branches: the meter
     * mini-game while meterActive is set, and move handling otherwise.
     */
    private void updatePartner() {
        // Placing, approaching and drawing happen before either branch, so the partner is drawn
        // even while the meter game runs.
        if (this.partner != null) {
            this.partner.placeOnMap(this.tileMap);
            this.partnerAi.approach(this.player.getX(), this.player.getY());
            this.partner.render();
            if (meterActive) {
                this.updatePlayerHitBoxes();
                // The meter is drawn straight onto Canvas.graphics.
                Graphics g = Canvas.graphics;
                // meter bar in the top right corner
                int barWidth = this.meterMax + 4;
                // The bar is right-aligned to a 240-pixel-wide screen with a 5-pixel margin. With
                // meterMax = 100 the bar is 104 wide and its left edge sits at 240 - 104 - 5 =
                // 131.
                int barLeft = 240 - barWidth - 5;
                g.setColor(0);
                g.fillRect(barLeft, 20, barWidth, 15);
                // 16776960 is 0xFFFF00, yellow, for both fills.
                g.setColor(16776960);
                // The fill width follows meterValue, inset 2 pixels per side for the outer fill
                // and 4 for the inner one. With meterValue = 10 the widths are 6 and 2. Any
                // meterValue below 8 gives a negative inner width.
                g.fillRect(barLeft + 2, 22, this.meterValue - 4, 11);
                g.setColor(16776960);
                g.fillRect(barLeft + 4, 24, this.meterValue - 8, 7);
                // frameCounter wraps at 20, so a new falling shot is tried once every 20 frames.
                // Each try fills at most one empty slot, and partnerShots holds difficulty slots.
                if (this.frameCounter == 0) {
                    // The partner shows type 12 while dropping a shot.
                    this.partner.changeTypeTo(12);
                    if (this.partnerShots == null) {
                        this.partnerShots = new Enemy[difficulty];
                    }

                    for (int i = 0; i < this.partnerShots.length; ++i) {
                        if (this.partnerShots[i] == null) {
                            this.partnerShots[i] = ActorFactory.create(13, false);
                            // Shots fall straight down at 14 px per frame from just below the
                            // partner. The player swats them sideways in updatePlayer.
                            this.partnerShots[i].setPosition(this.partner.getX() + 5, this.partner.getY() + 15);
                            this.partnerShots[i].setVelocity(0, 14);
                            this.partnerShots[i].setEnabled(true);
                            // knockbackTimer carries the amount this shot adds to meterValue when
                            // it hits; it is read and then cleared on contact.
                            this.partnerShots[i].knockbackTimer = this.meterGain;
                            break;
                        }
                    }
                }

                meter: {
                    if (this.partnerShots != null) {
                        for (int i = 0; i < this.partnerShots.length; ++i) {
                            if (this.partnerShots[i] != null) {
                                this.partnerShots[i].hitX = this.partnerShots[i].getX() - (this.partnerShots[i].getFrameWidth() >> 1);
                                this.partnerShots[i].hitY = this.partnerShots[i].getY() - this.partnerShots[i].getFrameHeight() + 10;
                                this.partnerShots[i].moveByVelocity();
                                // Scoring tests only against enemies[0], the actor the stage-83
                                // intro placed at the right end.
                                if (this.partnerShots[i].isEnabled()
                                        && this.partnerShots[i].hitTest1(this.enemies[0].hitX, this.enemies[0].hitY, this.enemies[0].hitWidth, this.enemies[0].hitHeight)) {
                                    // Only a moving shot scores. Shots spawn with zero X
                                    // velocity, so they count only once something else has given
                                    // them sideways speed.
                                    if (this.partnerShots[i].getVelocityX() != 0) {
                                        this.enemies[0].changeTypeTo(76);
                                        TileMap.dirty = true;
                                        // Clearing knockbackTimer means a second contact from the
                                        // same shot adds nothing. The sum is capped at meterMax.
                                        this.meterValue += this.partnerShots[i].knockbackTimer;
                                        this.partnerShots[i].knockbackTimer = 0;
                                        if (this.meterValue > this.meterMax) {
                                            this.meterValue = this.meterMax;
                                        }

                                        this.partnerShots[i].setEnabled(false);
                                    }
                                }

                                // A full meter ends the mini-game. Once host state 42 is set,
                                // labelled break meter skips the drawing, the counter step and the
                                // shot cleanup for this frame.
                                if (this.meterValue == this.meterMax) {
                                    if (this.host.subScreen.inputBlocked) {
                                        this.host.subScreen.closePrompt();
                                    }

                                    this.host.startScript(42, true);
                                    break meter;
                                }
                            }
                        }
                    }

                    if (this.partnerShots != null) {
                        for (int i = 0; i < this.partnerShots.length; ++i) {
                            if (this.partnerShots[i] != null) {
                                this.partnerShots[i].render();
                            }
                        }
                    }

                    // The counter steps once per frame and wraps at 20, and the partner is turned
                    // to face direction 0.
                    this.frameCounter++;
                    this.frameCounter %= 20;
                    this.partner.setDirection(0);
                    if (this.partnerShots != null) {
                        for (int i = 0; i < this.partnerShots.length; ++i) {
                            if (this.partnerShots[i] != null) {
                                deactivateIfOffscreen(this.partnerShots[i]);
                                if (!this.partnerShots[i].isEnabled()) {
                                    // Disabled shots are cleared here so their slots can be
                                    // filled by the next spawn.
                                    this.partnerShots[i] = null;
                                }
                            }
                        }
                    }
                }

                // enemies[0] left of the screen centre walks left at 7 px, and the player is held
                // at or left of camera X + 120.
                if (this.enemies[0].getX() < TileMap.cameraX + 120) {
                    this.enemies[0].setVelocityX(-7);
                }

                if (this.player.getX() > TileMap.cameraX + 120) {
                    this.player.setPosition(TileMap.cameraX + 120, this.player.getY());
                }
            } else {
                // Outside the meter game the partner's hit boxes use kind 16 and the AI runs
                // unless the game is paused.
                this.partner.updateHitBoxes(16);
                if (!GameFlags.paused) {
                    // At phase 0 the AI phase state is reset. The search box is updated and a target is
                    // searched for only when there are enemies.
                    if (EnemyAi.phase == 0) {
                        EnemyAi.phaseTimer = 0;
                        EnemyAi.phaseDone = false;
                        if (this.enemies == null) {
                            EnemyAi.phase = 0;
                        } else {
                            this.updateSearchBox();
                            this.findTarget(false);
                        }
                    }

                    // partnerAi runs only while no script is running, or while scriptedAttack is set.
                    if (!this.host.scriptRunning || scriptedAttack) {
                        this.partnerAi.update();
                    }
                }

                // MP is spent on frame 0 of each move type, so the cost recurs every time that
                // move's animation returns to frame 0. Type 14 also adds back an amount that
                // scales with gadget level 1 and the maximum MP. For example, with level 3 and
                // maximum 50 that adds 3 * 20 * 50 / 100 = 30.
                if (this.partner.getType() == 14) {
                    // Costs are: type 4 takes 8, types 2 and 6 take 10, type 11 takes 15, types 0
                    // and 14 take 20, and type 12 takes 25, each through GameScreen.clampedSub.
                    if (this.partner.getFrame() == 0) {
                        EnemyData.playerMp = GameScreen.clampedSub(EnemyData.playerMp, 20);
                        EnemyData.playerMp = GameScreen.addCapped(EnemyData.playerMp, this.host.subScreen.groupLevels[1] * 20 * EnemyData.playerMaxMp / 100, EnemyData.playerMaxMp);
                    }
                } else if (this.partner.getType() == 4) {
                    if (this.partner.getFrame() == 0) {
                        EnemyData.playerMp = GameScreen.clampedSub(EnemyData.playerMp, 8);
                    }
                } else if (this.partner.getType() == 2) {
                    if (this.partner.getFrame() == 0) {
                        EnemyData.playerMp = GameScreen.clampedSub(EnemyData.playerMp, 10);
                    }
                } else if (this.partner.getType() == 6) {
                    if (this.partner.getFrame() == 0) {
                        EnemyData.playerMp = GameScreen.clampedSub(EnemyData.playerMp, 10);
                    }
                } else if (this.partner.getType() == 11) {
                    if (this.partner.getFrame() == 0) {
                        EnemyData.playerMp = GameScreen.clampedSub(EnemyData.playerMp, 15);
                    }
                } else if (this.partner.getType() == 0) {
                    if (this.partner.getFrame() == 0) {
                        EnemyData.playerMp = GameScreen.clampedSub(EnemyData.playerMp, 20);
                    }
                } else if (this.partner.getType() == 12) {
                    if (this.partner.getFrame() == 0) {
                        EnemyData.playerMp = GameScreen.clampedSub(EnemyData.playerMp, 25);
                    }
                }

                // A reflected shot hits the first enemy slot whose hit box it touches with a
                // partner attack of kind -1, which falls back to the plain playerAttack, and is
                // then removed.
                if (this.reflectedShots != null) {
                    for (int i = 0; i < this.reflectedShots.length; ++i) {
                        if (this.reflectedShots[i] != null && this.enemies != null) {
                            for (int j = 0; j < this.enemies.length; ++j) {
                                if (this.enemies[j] != null) {
                                    // The reflected shot's box is 30x30, centred on X and ending
                                    // at its feet.
                                    this.reflectedShots[i].setHitSize(30, 30);
                                    this.reflectedShots[i].hitX = this.reflectedShots[i].getX() - (this.reflectedShots[i].getFrameWidth() >> 1);
                                    this.reflectedShots[i].hitY = this.reflectedShots[i].getY() - this.reflectedShots[i].getFrameHeight();
                                    if (this.reflectedShots[i].hitTest1(this.enemies[j].hitX, this.enemies[j].hitY, this.enemies[j].hitWidth, this.enemies[j].hitHeight)) {
                                        this.performAttack(this.enemies[j], false, -1);
                                        this.reflectedShots[i].setEnabled(false);
                                        this.reflectedShots[i] = null;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // For move type 2, frames after 0 open a 40x60 box on the side the partner faces.
                // Shots caught in view are moved into a free reflectedShots slot with their X velocity
                // reversed.
                if (this.partner.getType() == 2) {
                    if (this.reflectedShots == null) {
                        this.reflectedShots = new Enemy[10];
                    }

                    if (this.partner.getFrame() != 0) {
                        this.partner.setHitSize(40, 60);
                        // The box opens on the facing side: from x to the right when facing 0, and
                        // ending at x otherwise.
                        this.partner.hitX = this.partner.getDirection() == 0 ? this.partner.getX() : this.partner.getX() - this.partner.hitWidth;
                        this.partner.hitY = this.partner.getY() - this.partner.hitHeight;

                        // reflect shots caught in the partner's hit box
                        for (int i = 0; this.projectiles != null && i < this.projectiles.length; ++i) {
                            // Projectiles are skipped only when they are kind 21 already in type
                            // 136. Type 136 of any other kind is switched back to 81 before the
                            // touch test.
                            if (this.projectiles[i] != null && (this.projectiles[i].type2 != 21 || this.projectiles[i].getType() != 136)) {
                                if (this.projectiles[i].getType() == 136) {
                                    this.projectiles[i].changeTypeTo(81);
                                }

                                if (this.touchesPartner(this.projectiles[i])) {
                                    for (int slot = 0; slot < this.reflectedShots.length; ++slot) {
                                        if (this.reflectedShots[slot] == null) {
                                            this.reflectedShots[slot] = this.projectiles[i];
                                            this.reflectedShots[slot].setVelocityX(-this.reflectedShots[slot].getVelocityX());
                                            this.projectiles[i] = null;
                                            this.reflectedShots[slot].setFrame(0);
                                            // Returns right after one capture. This catches at
                                            // most one shot per frame and skips the rest of this
                                            // frame's update, including drawing bullets and
                                            // partner shots.
                                            return;
                                        }
                                    }
                                }
                            }
                        }

                        for (int i = 0; this.rangedShots != null && i < this.rangedShots.length; ++i) {
                            if (this.rangedShots[i] != null && this.touchesPartner(this.rangedShots[i])) {
                                for (int slot = 0; slot < this.reflectedShots.length; ++slot) {
                                    if (this.reflectedShots[slot] == null) {
                                        this.reflectedShots[slot] = this.rangedShots[i];
                                        this.reflectedShots[slot].setVelocityX(-this.reflectedShots[slot].getVelocityX());
                                        this.rangedShots[i] = null;
                                        // Same as above for rangedShots: one capture per frame,
                                        // with an early return.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                } else if (this.partner.getType() == 0) {
                    // On frames 2 to 4 the strike box is 40x40, placed 100 px below the partner's
                    // y. When not facing 2 the X expression reduces to x, since rightWidth is
                    // frameWidth - drawX.
                    if (this.partner.getFrame() >= 2 && this.partner.getFrame() <= 4) {
                        int frameWidth = this.partner.getFrameWidth();
                        int drawX = this.partner.getDrawX();
                        int rightWidth = frameWidth - this.partner.getDrawX();
                        this.partner.hit2Width = 40;
                        this.partner.hit2Height = 40;
                        this.partner.hit2X = this.partner.getDirection() == 2 ? this.partner.getX() - drawX : this.partner.getX() - rightWidth + frameWidth - drawX;
                        this.partner.hit2Y = this.partner.getY() + 100;
                    }

                    // Every enemy touching the strike box takes a type-0 partner attack (skillType
                    // 6) on each frame of overlap. On stages 2, 10, 23 and 28 the 30x30 box around
                    // targetPoint also counts.
                    for (int i = 0; this.enemies != null && i < this.enemies.length; ++i) {
                        if (this.enemies[i] != null
                                && (this.partner.hitTest2(this.enemies[i].getX(), this.enemies[i].getY(), this.enemies[i].getFrameWidth() >> 1, this.enemies[i].getFrameHeight() >> 1)
                                || this.partner.hitTest2(this.enemies[i].targetPointX - 15, this.enemies[i].targetPointY - 15, 30, 30)
                                && (GameConfig.stage == 2 || GameConfig.stage == 10 || GameConfig.stage == 23 || GameConfig.stage == 28))) {
                            this.performAttack(this.enemies[i], false, 0);
                        }
                    }
                } else {
                    this.partner.hit2Width = 0;
                    this.partner.hit2Height = 0;
                    this.partner.hit2X = -1;
                    this.partner.hit2Y = -1;
                }

                if (this.partner.getType() == 12) {
                    // On type 12's last frame, one type-15 shot is spawned once, only while partnerShots
                    // is null. extraOffset = 50 is the frame count it lives for.
                    if (this.partner.getFrame() == this.partner.getFrameCount() - 1 && this.partnerShots == null) {
                        this.partnerShots = new Enemy[1];
                        this.partnerShots[0] = ActorFactory.create(15, false);
                        this.partnerShots[0].setPosition(this.partner.getX(), this.partner.getY());
                        this.partnerShots[0].setVelocity(0, 0);
                        this.partnerShots[0].extraOffset = 50;
                        this.partnerShots[0].setDirection(this.player.getDirection() == 0 ? 0 : 2);
                    }
                } else if (this.partner.getType() == 3) {
                    // Move 3 fires on frame 3 and on its last frame.
                    if (this.partner.getFrame() == this.partner.getFrameCount() - 1 || this.partner.getFrame() == 3) {
                        if (this.partnerShots == null) {
                            // The type-3 arrays are sized difficulty * 4 (8 at difficulty 2). Each
                            // qualifying frame fills one slot and spends 30 MP, so the cost
                            // stops once every slot is taken.
                            this.hitFlags = new boolean[difficulty << 2];
                            this.partnerShots = new Enemy[difficulty << 2];
                        }

                        for (int i = 0; i < this.partnerShots.length; ++i) {
                            if (this.partnerShots[i] == null) {
                                EnemyData.playerMp = GameScreen.clampedSub(EnemyData.playerMp, 30);
                                this.partnerShots[i] = ActorFactory.create(16, false);
                                this.partnerShots[i].setEnabled(true);
                                // Each shot starts 30 px ahead and moves at (15, 15), then homes
                                // in further below.
                                this.partnerShots[i].setPosition(this.partner.getX() + (this.partner.getDirection() == 0 ? 30 : -30), this.partner.getY());
                                this.partnerShots[i].setVelocity(15, 15);
                                break;
                            }
                        }
                    }
                } else if (this.partner.getType() != 8 && this.partner.getType() != 10) {
                    if (this.partner.getType() == 11) {
                        // Type 11 throws one kind-19 shot at frame 4 from 45 px ahead, moving
                        // (±10, 10). Type 6 throws kind 18 at frame 2 from 30 px ahead. Both need
                        // partnerShots to be null, so only one such shot is out at a time.
                        if (this.partner.getFrame() == 4 && this.partnerShots == null) {
                            this.partnerShots = new Enemy[1];

                            for (int i = 0; i < this.partnerShots.length; ++i) {
                                this.partnerShots[i] = ActorFactory.create(19, false);
                                this.partnerShots[i].setPosition(this.partner.getX() + (this.partner.getDirection() == 0 ? 45 : -45), this.partner.getY() + 10);
                                this.partnerShots[i].setVelocity(this.partner.getDirection() == 0 ? 10 : -10, 10);
                            }
                        }
                    } else if (this.partner.getType() == 6 && this.partner.getFrame() == 2 && this.partnerShots == null) {
                        this.partnerShots = new Enemy[1];

                        for (int i = 0; i < this.partnerShots.length; ++i) {
                            this.partnerShots[i] = ActorFactory.create(18, false);
                            this.partnerShots[i].setPosition(this.partner.getX() + (this.partner.getDirection() == 0 ? 30 : -30), this.partner.getY() + 10);
                            this.partnerShots[i].setVelocity(this.partner.getDirection() == 0 ? 10 : -10, 10);
                        }
                    }
                } else if (this.partner.getFrame() == 1 || this.partner.getFrame() == 2) {
                    // Types 8 and 10 fire one kind-17 shot on frame 1 or 2, 60 px ahead and 20 px
                    // up, flying level at 10 px.
                    if (this.partnerShots == null) {
                        this.partnerShots = new Enemy[1];

                        for (int i = 0; i < this.partnerShots.length; ++i) {
                            this.partnerShots[i] = ActorFactory.create(17, false);
                            this.partnerShots[i].setPosition(this.partner.getX() + (this.partner.getDirection() == 0 ? 60 : -60), this.partner.getY() - 20);
                            this.partnerShots[i].setVelocity(this.partner.getDirection() == 0 ? 10 : -10, 0);
                        }
                    }
                }

                // Enabled reflected shots are drawn, then moved, then culled off screen, and
                // disabled ones are cleared.
                if (this.reflectedShots != null) {
                    for (int i = 0; i < this.reflectedShots.length; ++i) {
                        if (this.reflectedShots[i] != null && this.reflectedShots[i].isEnabled()) {
                            this.reflectedShots[i].render();
                            this.reflectedShots[i].moveByVelocity();
                        }

                        // deactivateIfOffscreen accepts the null slots this loop passes.
                        deactivateIfOffscreen(this.reflectedShots[i]);
                        if (this.reflectedShots != null && this.reflectedShots[i] != null && !this.reflectedShots[i].isEnabled()) {
                            this.reflectedShots[i] = null;
                        }
                    }
                }

                // Each live shot is tested against every enemy. The labelled loop lets a type-16
                // hit on a boundsDisabled enemy stop all shot hit processing for this frame.
                if (this.partnerShots != null) {
                    allyHits:
                    for (int i = 0; i < this.partnerShots.length; ++i) {
                        if (this.partnerShots[i] != null && this.partnerShots[i].isEnabled()) {
                            for (int j = 0; this.enemies != null && j < this.enemies.length; ++j) {
                                if (this.enemies[j] != null && this.partnerShots[i] != null) {
                                    this.partnerShots[i].updateHitBoxes(this.partnerShots[i].hitBoxKind);
                                    // Type-16 shots hit through any of three boxes. An enemy
                                    // still blinking (blinkTimer > 0) is ignored.
                                    if (this.partnerShots[i].type2 == 16) {
                                        if ((this.partnerShots[i].hitTest2(this.enemies[j].hitX, this.enemies[j].hitY, this.enemies[j].hitWidth, this.enemies[j].hitHeight)
                                                || this.partnerShots[i].hitTest2(this.enemies[j].targetPointX - 15, this.enemies[j].targetPointY - 15, 30, 30)
                                                && (GameConfig.stage == 2 || GameConfig.stage == 10 || GameConfig.stage == 23 || GameConfig.stage == 28)
                                                || this.partnerShots[i].hitTest2(
                                                this.enemies[j].getX(),
                                                this.enemies[j].getY(),
                                                this.enemies[j].getFrameWidth() >> 1,
                                                this.enemies[j].getFrameHeight() >> 1
                                        ))
                                                && this.enemies[j].blinkTimer <= 0) {
                                            this.partnerShots[i].changeTypeTo(139);
                                            this.performAttack(this.enemies[j], false, 3);
                                            // When the struck enemy has boundsDisabled, this shot
                                            // is disabled and all shot hit processing ends for
                                            // this frame.
                                            if (this.partnerShots[i].type2 == 16 && this.enemies[j].boundsDisabled) {
                                                this.partnerShots[i].setEnabled(false);
                                                break allyHits;
                                            }
                                        }

                                        // After changing to type 139 the shot is freed, and break
                                        // stops it from hitting further enemies.
                                        if (this.partnerShots[i].getType() == 139) {
                                            this.partnerShots[i].setEnabled(false);
                                            this.partnerShots[i] = null;
                                            break;
                                        }
                                    } else if ((this.partnerShots[i].hitTest2(this.enemies[j].hitX, this.enemies[j].hitY, this.enemies[j].hitWidth, this.enemies[j].hitHeight)
                                            || this.partnerShots[i].hitTest2(
                                            this.enemies[j].getX(),
                                            this.enemies[j].getY(),
                                            this.enemies[j].getFrameWidth() >> 1,
                                            this.enemies[j].getFrameHeight() >> 1
                                    ))
                                            && this.enemies[j].blinkTimer <= 0) {
                                        // The blink is reset before the attack, so the same enemy
                                        // ignores other shots' hits while blinkTimer stays above
                                        // 0.
                                        this.enemies[j].resetBlink();
                                        int attackType = -1;
                                        // Maps the shot's spawn type to the attack type passed to
                                        // performAttack. Any other type passes -1.
                                        switch (this.partnerShots[i].type2) {
                                            case 15:
                                                attackType = 12;
                                                break;
                                            case 16:
                                                attackType = 3;
                                                break;
                                            case 17:
                                                attackType = 8;
                                                break;
                                            case 18:
                                                attackType = 6;
                                                break;
                                            case 19:
                                                attackType = 11;
                                                break;
                                            default:
                                                break;
                                        }

                                        this.performAttack(this.enemies[j], false, attackType);
                                    }
                                }
                            }
                        }
                    }
                }

                if (this.partnerShots != null) {
                    for (int i = 0; i < this.partnerShots.length; ++i) {
                        if (this.partnerShots[i] != null && this.partnerShots[i].isEnabled()) {
                            if (this.partnerShots[i].type2 == 15) {
                                // Type-15 shots get Effects.apply both before and after
                                // rendering. Zero vertical velocity afterwards switches them to
                                // type 13.
                                Effects.apply(this.partnerShots[i], this.tileMap);
                            }

                            // Shots refresh their hit boxes before being drawn, so the next
                            // frame's tests use the drawn position.
                            this.partnerShots[i].updateHitBoxes(this.partnerShots[i].hitBoxKind);
                            this.partnerShots[i].render();
                            if (this.partnerShots[i].type2 == 15) {
                                Effects.apply(this.partnerShots[i], this.tileMap);
                                if (this.partnerShots[i].getVelocityY() == 0) {
                                    this.partnerShots[i].changeTypeTo(13);
                                }

                                if (this.partnerShots[i].extraOffset > 0) {
                                    this.partnerShots[i].extraOffset--;
                                }

                                // The shot is freed when its extraOffset countdown runs out or it
                                // was disabled.
                                if (this.partnerShots[i].extraOffset <= 0 || !this.partnerShots[i].isEnabled()) {
                                    this.partnerShots[i].setEnabled(false);
                                    this.partnerShots[i] = null;
                                }
                            } else if (this.partnerShots[i].type2 == 16) {
                                // Type 16 moves first and then re-aims. Stages 3 and 11 skip the
                                // steering.
                                this.partnerShots[i].moveByVelocity();
                                Enemy homing = this.partnerShots[i];
                                // steer towards the first visible enemy
                                if (GameConfig.stage != 3 && GameConfig.stage != 11) {
                                    if (this.enemies == null) {
                                        steer(homing, 1);
                                        deactivateIfOffscreen(homing);
                                    } else {
                                        // The count checks only for any enemy in view. Steering
                                        // then follows the first in-view enemy that is enabled and
                                        // not untargetable. If none qualifies, the direction is
                                        // left unchanged.
                                        int visibleCount = 0;
                                        for (int j = 0; j < this.enemies.length; ++j) {
                                            if (this.enemies[j] != null
                                                    && TileMap.isVisible(
                                                    this.enemies[j].getX(),
                                                    this.enemies[j].getY(),
                                                    this.enemies[j].getFrameWidth() >> 1,
                                                    this.enemies[j].getFrameHeight() >> 1
                                            )) {
                                                visibleCount++;
                                            }
                                        }

                                        if (visibleCount != 0) {
                                            for (int j = 0; j < this.enemies.length; ++j) {
                                                if (this.enemies[j] != null
                                                        && !isUntargetable(this.enemies[j])
                                                        && this.enemies[j].isEnabled()
                                                        && TileMap.isVisible(
                                                        this.enemies[j].getX(), this.enemies[j].getY(), this.enemies[j].getFrameWidth() >> 1, this.enemies[j].getFrameHeight() >> 1
                                                )) {
                                                    // The shot's cellHeight and cellWidth fields hold
                                                    // the target's X and Y.
                                                    homing.cellHeight = this.enemies[j].getX();
                                                    homing.cellWidth = this.enemies[j].getY();
                                                    int dx = homing.cellHeight - homing.getX();
                                                    int dy = homing.cellWidth - homing.getY();
                                                    // Horizontal distance over 10 px steers sideways
                                                    // first, and vertical distance steers only once X is
                                                    // within 10 px. Example: dx 30 and dy -50 steer
                                                    // right (4) until dx is 10 or less, then up (1).
                                                    if (Math.abs(dx) > 10) {
                                                        if (dx > 0) {
                                                            steer(homing, 4);
                                                        } else {
                                                            steer(homing, 3);
                                                        }
                                                    } else if (Math.abs(dy) > 10) {
                                                        if (dy > 0) {
                                                            steer(homing, 2);
                                                        } else {
                                                            steer(homing, 1);
                                                        }
                                                    }

                                                    deactivateIfOffscreen(homing);
                                                    break;
                                                }
                                            }
                                        } else {
                                            // With no enemy in view the shot flies straight up and
                                            // is culled when it leaves the screen.
                                            steer(homing, 1);
                                            deactivateIfOffscreen(homing);
                                        }
                                    }
                                }
                            } else if (this.partnerShots[i].type2 == 17) {
                                this.partnerShots[i].moveByVelocity();
                                // Type 17 holds type 146 until its last frame.
                                if (this.partnerShots[i].getFrame() != this.partnerShots[i].getFrameCount() - 1) {
                                    this.partnerShots[i].changeTypeTo(146);
                                }
                            } else {
                                this.partnerShots[i].moveByVelocity();
                            }

                            deactivateIfOffscreen(this.partnerShots[i]);
                        } else {
                            this.partnerShots[i] = null;
                        }
                    }
                }

                // When every slot is empty or disabled, partnerShots is set back to null. This lets the
                // "partnerShots == null" spawn checks fire again.
                int emptySlots = 0;
                if (this.partnerShots != null) {
                    for (int i = 0; i < this.partnerShots.length; ++i) {
                        if (this.partnerShots[i] == null) {
                            ++emptySlots;
                        } else if (!this.partnerShots[i].isEnabled()) {
                            this.partnerShots[i] = null;
                            ++emptySlots;
                        }
                    }

                    if (emptySlots == this.partnerShots.length) {
                        this.partnerShots = null;
                    }
                }
            }
        }
    }

    /**
     * Puts a homing shot in type 138 and one of four straight 10-px headings with a matching
     * facing: 1 up (6), 2 down (5), 3 left (3), 4 right (0). Other values change nothing.
     */
    private static void steer(Enemy shot, int dir) {
        if (shot.getType() != 138) {
            shot.changeTypeTo(138);
        }

        switch (dir) {
            case 1:
                shot.setVelocity(0, -10);
                if (shot.getDirection() != 6) {
                    shot.setDirection(6);
                }
                break;
            case 2:
                shot.setVelocity(0, 10);
                if (shot.getDirection() != 5) {
                    shot.setDirection(5);
                }
                break;
            case 3:
                shot.setVelocity(-10, 0);
                if (shot.getDirection() != 3) {
                    shot.setDirection(3);
                }
                break;
            case 4:
                shot.setVelocity(10, 0);
                if (shot.getDirection() != 0) {
                    shot.setDirection(0);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Disables an actor once it leaves the 240x320 view at the camera; lying exactly on an edge
     * still counts as inside. Callers then clear disabled slots.
     */
    private static void deactivateIfOffscreen(Enemy entity) {
        if (entity == null) {
            return;
        }

        if (entity.getX() > 240 + TileMap.cameraX
                || entity.getX() < TileMap.cameraX
                || entity.getY() < TileMap.cameraY
                || entity.getY() > 320 + TileMap.cameraY) {
            entity.setEnabled(false);
        }
    }

    /**
     * Stage 11 draws its still image at the top-left. Other stages paint the layer 15 px higher.
     */
    private void paintBackground(Graphics g) {
        if (GameConfig.stage == 11 && this.background != null) {
            g.drawImage(this.background, 0, 0, 20);
            return;
        }
        if (this.animator != null) {
            this.animator.paint(g, 0, -15, 20);
            // Steps the layer's scroll by -1 each time the background is painted.
            this.animator.advance(-1);
        }
    }

    /**
     * Draws one frame of the level and runs the per-frame logic that lives only here: drops,
     * ranged shots, enemy projectiles, the return portal, the partner through updatePartner and,
     * while a script runs, the scripted step named by sceneStep. The order is background, map,
     * doors, enemies, drops and shots, then player and partner in the order set by
     * EnemyAi.facingLeft, then the HUD and the scene logic.
     */
    protected final void paintLevel(Graphics g)
    {
        // The background is painted before the map and actors, so anything drawn later in this method
        // appears on top of it.
        Canvas.clear(0xffffff);
        paintBackground(g);
        // The map is updated before the clip is set.
        tileMap.update();
        // Everything after this is clipped to the 240x320 screen.
        g.setClip(0, 0, 240, 320);

        // Stages 7 to 10 get a coloured fill over the map and background.
        if (GameConfig.stage >= 7 && GameConfig.stage < 11)
        {
            ImageUtil.fillRect(0, 0, 240, 320, 0x665ff9, 20);
        }

        // Both door sprites are rendered and advanced every frame. Both slots must be filled
        // before this method runs, or this loop fails.
        for (int i = 0; i < doors.length; i++)
        {
            doors[i].render();
            doors[i].nextFrame();
        }

        if (enemies != null)
        {
            for (int i = 0; i < enemies.length; i++)
            {
                // Only visible enemies are drawn. A visible disabled one has its slot cleared
                // here, while off-screen ones are left for update.
                if (enemies[i] != null && TileMap.isVisible(enemies[i].getX(), enemies[i].getY(), enemies[i].getFrameWidth() >> 1, enemies[i].getFrameHeight() >> 1))
                {
                    if (enemies[i].isEnabled())
                    {
                        enemies[i].placeOnMap(tileMap);
                        enemies[i].render();
                    }
                    else
                    {
                        enemies[i] = null;
                    }
                }
            }
        }

        if (bullets != null)
        {
            for (int i = 0; i < bullets.length; i++)
            {
                if (bullets[i] != null && TileMap.isVisible(bullets[i].getX(), bullets[i].getY(), bullets[i].getFrameWidth() >> 1, bullets[i].getFrameHeight() >> 1))
                {
                    // Drops are drawn, animated and run through updateEntity without AI, and
                    // cleared once disabled.
                    bullets[i].updateHitBoxes(16);
                    bullets[i].render();
                    bullets[i].nextFrame();
                    updateEntity(bullets[i], true);

                    if (!bullets[i].isEnabled())
                    {
                        bullets[i] = null;
                    }
                }
            }
        }

        for (int i = 0; rangedShots != null && i < rangedShots.length; i++)
        {
            if (rangedShots[i] != null)
            {
                // Example: a counter of 5 gives 5 / 2 % 4 = 2, so the shot faces 3.
                bulletTimers[i]++;
                // spin through four facings, two ticks each
                switch (bulletTimers[i] / 2 % 4)
                {
                    case 0:
                        rangedShots[i].setDirection(0);
                        break;

                    case 1:
                        rangedShots[i].setDirection(5);
                        break;

                    case 2:
                        rangedShots[i].setDirection(3);
                        break;

                    case 3:
                        rangedShots[i].setDirection(6);
                        break;

                    default:
                        break;
                }

                if (TileMap.isVisible(rangedShots[i].getX(), rangedShots[i].getY(), rangedShots[i].getFrameWidth() >> 1, rangedShots[i].getFrameHeight() >> 1))
                {
                    rangedShots[i].render();
                }

                // Hit boxes are refreshed from this actor's own hitBoxKind before the overlap
                // test, so the test uses the current position.
                rangedShots[i].updateHitBoxes(rangedShots[i].hitBoxKind);
                // Contact is tested against the player's body box.
                if (rangedShots[i].hitTest1(
                            player.hitX, player.hitY,
                            player.hitWidth, player.hitHeight))
                {
                    // While the player is blinking (blinkTimer above zero), contact does nothing.
                    // This stops one shot from hurting the player again during the invulnerable window.
                    if (player.blinkTimer <= 0)
                    {
                        // Frame 2 marks the shot as spent. The check below reads that frame
                        // and disables the actor after this frame's move.
                        rangedShots[i].setFrame(2);
                        damagePlayer(rangedShots[i]);
                    }
                }

                rangedShots[i].moveByVelocity();
                // A spent shot still moves once on the frame it hits before it is disabled.
                if (rangedShots[i].getFrame() == 2)
                {
                    rangedShots[i].setEnabled(false);
                }

                deactivateIfOffscreen(rangedShots[i]);

                if (!rangedShots[i].isEnabled())
                {
                    rangedShots[i] = null;
                }
            }
        }

        if (projectiles != null)
        {
            for (int i = 0; i < projectiles.length; i++)
            {
                if (projectiles[i] != null && TileMap.isVisible(projectiles[i].getX(), projectiles[i].getY(), projectiles[i].getFrameWidth() >> 1, projectiles[i].getFrameHeight() >> 1))
                {
                    projectiles[i].render();
                    // Projectiles still show while a script runs, but stop moving.
                    projectiles[i].changeTypeTo(projectiles[i].getType());

                    if (!host.scriptRunning)
                    {
                        projectiles[i].updateHitBoxes(16);
                        projectiles[i].moveByVelocity();
                    }

                    if (!projectiles[i].isEnabled())
                    {
                        projectiles[i] = null;
                    }
                }
            }
        }

        for (int i = 0; projectiles != null && i < projectiles.length; i++)
        {
            if (projectiles[i] != null)
            {
                projectiles[i].updateHitBoxes(projectiles[i].hitBoxKind);
                if (projectiles[i].hitTest1(
                            player.hitX, player.hitY,
                            player.hitWidth, player.hitHeight))
                {
                    if (player.blinkTimer <= 0)
                    {
                        if (projectiles[i].type2 == 3)
                        {
                            // Among the type2-3 projectiles, only type 81 hurts the player through
                            // damagePlayer.
                            if (projectiles[i].getType() == 81)
                            {
                                damagePlayer(projectiles[i]);
                            }

                            // Contact pushes the player 7 px away from the projectile's side.
                            if (projectiles[i].getX() > player.getX())
                            {
                                player.setVelocity(-7, 0);
                            }
                            else
                            {
                                player.setVelocity(7, 0);
                            }

                            // A kind-3 projectile turns into type 136 on contact, and that type
                            // disables itself at its last frame below.
                            projectiles[i].changeTypeTo(136);
                        }
                        else
                        {
                            damagePlayer(projectiles[i]);
                            if (projectiles[i].getX() > player.getX())
                            {
                                player.setVelocity(-7, 0);
                            }
                            else
                            {
                                player.setVelocity(7, 0);
                            }

                            // Other kinds vanish at their last frame while they touch the player.
                            if (projectiles[i].getFrame() == projectiles[i].getFrameCount() - 1)
                            {
                                projectiles[i].setEnabled(false);
                            }
                        }
                    }
                }

                if (projectiles[i].getType() == 136)
                {
                    if (projectiles[i].getFrame() == projectiles[i].getFrameCount() - 1)
                    {
                        projectiles[i].setEnabled(false);
                    }
                }

                // Anything at or left of x 0 is dropped without being disabled.
                if (projectiles[i].getX() <= 0)
                {
                    projectiles[i] = null;
                }
            }
        }
        if (projectiles != null)
        {
            for (int i = 0; i < projectiles.length; i++)
            {
                // Anything at or left of cameraX, or more than 320 pixels right of it, is culled.
                // The test uses 320 as the width, while the clip is 240 wide, so a margin past the
                // right edge is kept.
                if (projectiles[i] != null && (projectiles[i].getX() <= TileMap.cameraX || projectiles[i].getX() > TileMap.cameraX + 320))
                {
                    projectiles[i].setEnabled(false);
                    projectiles[i] = null;
                }
            }
        }

        // returnPortal is only updated and drawn in scenes 3 and 11, even if it exists in other
        // scenes.
        if (returnPortal != null && (GameConfig.stage == 3 || GameConfig.stage == 11))
        {
            // The portal is drawn and checked for contact through updateEntity.
            returnPortal.updateHitBoxes(16);
            returnPortal.render();
            updateEntity(returnPortal, false);
        }

        // This flag only changes the draw order. When it is true, updatePartner draws before the
        // player, so the player appears on top; otherwise the player is drawn first and
        // updatePartner draws over it.
        if (EnemyAi.facingLeft)
        {
            updatePartner();
            if (player != null)
            {
                player.placeOnMap(tileMap);
                if (!meterActive)
                {
                    player.updateHitBoxes(16);
                    updateSearchBox();
                }

                // updateSearchBox runs here even when meterActive is true, so the search box keeps following
                // the player while its hit boxes are frozen.
                updateSearchBox();
                player.render();
            }
        }
        else
        {
            if (player != null)
            {
                player.placeOnMap(tileMap);
                if (!meterActive)
                {
                    player.updateHitBoxes(16);
                    updateSearchBox();
                }

                player.render();
            }

            updatePartner();
        }

        // The HUD is drawn over everything, and scripted steps then run only while a script is
        // active.
        host.subScreen.drawHud(g, true);
        // scripted scenes only advance while the scene host is running
        if (!host.scriptRunning)
        {
            return;
        }

        if (GameConfig.stage == 0)
        {
            // sceneStep holds the current scripted step. Each step resets it to -1 when it calls
            // resumeScript, which marks the step as done until the next step is set.
            if (Strings.questId == 2 && Strings.questStep == 2 && sceneStep == 5)
            {
                // Step 5 of quest 2 step 2 on stage 0 walks enemies[0] right at 7 until it leaves
                // the view or goes below x 0, then frees it and resumes the script.
                if (enemies != null && enemies[0] != null)
                {
                    enemies[0].setDirection(0);
                    enemies[0].moveIfReady(7, 0);
                    enemies[0].changeType(enemies[0].baseType + 2);
                    if (!TileMap.isVisible(enemies[0].getX(),
                                enemies[0].getY(), enemies[0].getFrameWidth() >> 1,
                                enemies[0].getFrameHeight() >> 1) || enemies[0].getX() < 0)
                    {
                        enemies[0].setEnabled(false);
                        enemies[0] = null;
                        counter = 0;
                        host.resumeScript();
                    }
                }
            }
        }
        else if (GameConfig.stage == 2)
        {
            // The stage-2 opening uses initSprites's three actors: enemies[0] runs left into prop
            // enemies[2]. On first contact enemies[0] is parked on the prop, and the boss
            // enemies[1] enters from x 290 moving left until it stops at x 200, which resumes the
            // script.
            if (Strings.questId <= 4 && Strings.questId > 0)
            {
                if (enemies != null && !host.subScreen.inputBlocked)
                {
                    enemies[0].updateHitBoxes(enemies[0].hitBoxKind);
                    enemies[1].updateHitBoxes(enemies[1].hitBoxKind);

                    enemies[2].hitX = enemies[2].getX() - (enemies[2].hitWidth >> 1);
                    enemies[2].hitY = enemies[2].getY() - enemies[2].hitHeight;

                    enemies[0].changeType(109);
                    enemies[0].moveByVelocity();
                    if (enemies[0].hitTest1(
                                enemies[2].hitX, enemies[2].hitY,
                                enemies[2].hitWidth, enemies[2].hitHeight))
                    {
                        // The static contactMade flag makes this setup run only on the first overlap,
                        // however many frames the overlap lasts. It also lets the check below end
                        // the scene only after the setup has happened.
                        if (!contactMade)
                        {
                            enemies[0].setPosition(enemies[2].getX() + 5, enemies[2].getY() - 7);
                            enemies[0].setDirection(0);
                            enemies[1].setEnabled(true);
                            enemies[1].setPosition(290, 320 - (GameConfig.spriteHeight >> 1));
                            enemies[1].setEnabled(true);
                            enemies[1].setVelocity(-3, 0);
                            enemies[0].setVelocity(0, 0);
                            enemies[1].changeType(49);
                            contactMade = true;
                        }
                    }

                    if (enemies[1] != null)
                    {
                        enemies[1].changeType(49);
                        enemies[1].moveIfReady(-3, 0);
                        if (enemies[1].getX() < 200)
                        {
                            enemies[1].setPosition(200, enemies[1].getY());
                            if (contactMade)
                            {
                                host.resumeScript();
                                contactMade = false;
                                counter = 0;
                                // Setting the quest id to -1 stops this scripted branch from
                                // matching again.
                                Strings.questId = -1;
                            }
                        }
                    }
                }
            }
            else if (Strings.questId == 5)
            {
                // Quest 5 steps run only while enemies[0] is enabled and no prompt blocks input.
                if (enemies == null || enemies[0] == null || !enemies[0].isEnabled())
                {
                    return;
                }

                if (host.subScreen.inputBlocked)
                {
                    return;
                }

                switch (sceneStep)
                {
                    // Step 7 fades to black over ten frames and moves the player to 4 cells and
                    // the partner to 1 cell. It then fades back as counter climbs from -10 to 0,
                    // picks stage music and resumes.
                    case 7:
                        player.setDirection(0);
                        partner.setDirection(0);
                        player.changeType(22);
                        partner.changeTypeTo(15);

                        host.subScreen.closePrompt();
                        ImageUtil.fillRect(0, 0, 240, 320, 0, Math.abs(counter) * 10);
                        if (counter < 10 && counter >= 0)
                        {
                            counter++;
                            if (counter == 10)
                            {
                                player.setPosition(GameConfig.spriteWidth << 2, player.getY());
                                partner.setPosition(GameConfig.spriteWidth, partner.getY());
                                counter = -10;
                                return;
                            }
                        }
                        else if (counter < 0)
                        {
                            player.setDirection(0);
                            partner.setDirection(0);
                            counter++;
                            if (counter == 0)
                            {
                                sceneStep = -1;
                                // One of the first three music ids is picked at random. Using % 3
                                // relies on random returning a value that is not negative.
                                int ndx = Canvas.random() % 3;
                                GameScreen.playSound(GameScreen.stageTracks[ndx]);
                                host.resumeScript();
                                return;
                            }
                        }

                        break;

                    // Step 8 moves enemies[0] right by 5 px up to x 180, then down by 2 px to the
                    // player's height, then faces it direction 2 and resumes.
                    case 8:
                        player.setDirection(0);
                        partner.setDirection(0);
                        if (enemies[0].getX() < 180)
                        {
                            enemies[0].setPosition(enemies[0].getX() + 5, enemies[0].getY());
                        }
                        else
                        {
                            if (enemies[0].getY() < player.getY())
                            {
                                enemies[0].setPosition(enemies[0].getX(), enemies[0].getY() + 2);
                            }
                            else
                            {
                                enemies[0].setDirection(2);
                                host.resumeScript();
                                sceneStep = -1;
                                counter = 0;
                            }
                        }

                        enemies[0].changeTypeTo(109);
                        return;

                    // Step 9 holds type 110 until counter passes 5, then resumes.
                    case 9:
                        player.setDirection(0);
                        partner.setDirection(0);
                        counter++;
                        enemies[0].changeTypeTo(110);
                        if (counter > 5)
                        {
                            host.resumeScript();
                            sceneStep = -1;
                            counter = 0;
                        }

                        return;

                    // Step 10 fades to black, sets boughtFlagsB[1] and group 1 at level 1, and
                    // switches GameConfig.stage to 3. It plays sounds 5 and 2 and resumes the
                    // script.
                    case 10:
                        ImageUtil.fillRect(0, 0, 240, 320, 0, Math.abs(counter) * 10);
                        if (counter < 10 && counter >= 0)
                        {
                            counter++;
                        }

                        if (counter == 10)
                        {
                            counter = 0;
                            Canvas.clear(0);
                            host.subScreen.boughtFlagsB[1] = true;
                            host.subScreen.groupLevels[1] = 1;
                            GameConfig.stage = 3;
                            GameScreen.playSound(5);
                            sceneStep = -1;
                            counter = 0;
                            host.resumeScript();
                            GameScreen.playSound(2);
                        }

                        break;

                    default:
                        break;
                }
            }
        }
        else if (GameConfig.stage == 10)
        {
            // Stage 10 at quest 11 step 2 runs boss steps 19 to 23 and holds the player in type
            // 26.
            if (Strings.questId == 11 && Strings.questStep == 2)
            {
                if (enemies == null || enemies[0] == null)
                {
                    return;
                }

                player.changeTypeTo(26);
                switch (sceneStep)
                {
                    // Step 19 holds the boss on frame 0 for ten frames, then resumes.
                    case 19:
                        enemies[0].setFrame(0);
                        if (counter < 10)
                        {
                            counter++;
                            return;
                        }
                        else
                        {
                            host.resumeScript();
                            sceneStep = -1;
                            counter = 0;
                            return;
                        }

                    // Step 20 plays type 133 to its end, waits five frames, drops the projectiles
                    // and sets type 51 before resuming.
                    case 20:
                        if (enemies[0].getFrame() != enemies[0].getFrameCount() - 1)
                        {
                            enemies[0].changeTypeTo(133);
                            return;
                        }

                        if (counter < 5)
                        {
                            counter++;
                        }
                        else
                        {
                            if (projectiles != null)
                            {
                                for (int i = 0; i < projectiles.length; i++)
                                {
                                    projectiles[i] = null;
                                }
                            }

                            projectiles = null;
                            enemies[0].changeType(51);
                            host.resumeScript();
                            sceneStep = -1;
                            counter = 0;
                        }

                        break;

                    // Step 21: at the cast's last frame, one projectile is added per frame, and
                    // each falling one speeds up by 3 px per frame, giving 3, 6, 9 px and so on.
                    // Slot i appears at x = i * (Canvas.random() % 50) + 30, so slot 0 is always
                    // at x 30.
                    case 21:
                        if (enemies[0].getFrame() == enemies[0].getFrameCount() - 1)
                        {
                            if (projectiles == null)
                            {
                                projectiles = new Enemy[3];
                            }

                            // spawn at most one new projectile per frame into the first free slot
                            for (int i2 = 0; i2 < projectiles.length; i2++)
                            {
                                if (projectiles[i2] == null)
                                {
                                    shotsSpawned++;
                                    projectiles[i2] = ActorFactory.create(i2 % 3, false);
                                    projectiles[i2].attack = enemies[0].attack;
                                    projectiles[i2].setVelocity(0, 3);
                                    projectiles[i2].setEnabled(true);
                                    projectiles[i2].setPosition(i2 * (Canvas.random() % 50) +
                                        30, 2);
                                    break;
                                }
                            }

                            for (int i2 = 0; i2 < projectiles.length; i2++)
                            {
                                if (projectiles[i2] != null)
                                {
                                    projectiles[i2].setVelocityY(projectiles[i2].getVelocityY() + 3);
                                    projectiles[i2].moveByVelocity();
                                    if (projectiles[i2].getY() > 320)
                                    {
                                        projectiles[i2].setEnabled(false);
                                    }
                                }
                            }

                            TileMap.spawnRequested = true;
                        }
                        else
                        {
                            enemies[0].changeType(51);
                        }

                        // shotsSpawned counts projectiles across frames. Once it passes 4 the step
                        // ends, the projectiles are dropped and the boss's subState is set to 1.
                        if (shotsSpawned > 4)
                        {
                            shotsSpawned = 0;
                            enemies[0].changeType(53);
                            counter = 0;
                            sceneStep = -1;
                            host.resumeScript();
                            projectiles = null;

                            enemies[0].subState = 1;
                            return;
                        }

                        break;

                    // Step 22 plays type 134 to frame 7, waits ten frames, then plays it out and
                    // resumes. Tile effects keep the player grounded meanwhile.
                    case 22:
                        if (enemies[0].getFrame() < 7)
                        {
                            enemies[0].changeTypeTo(134);
                        }
                        else if (counter < 10)
                        {
                            counter++;
                        }
                        else
                        {
                            enemies[0].changeTypeTo(134);
                            if (enemies[0].getFrame() == enemies[0].getFrameCount() - 1)
                            {
                                host.resumeScript();
                                sceneStep = -1;
                                counter = 0;
                            }
                        }

                        Effects.apply(player, tileMap);
                        return;

                    // Step 23 walks the player right at 7 until it passes the last cell of the
                    // screen. It then removes the boss, enables door 1, sets UI mode 3 and
                    // resumes.
                    case 23:
                        player.setVelocityX(7);
                        Effects.apply(player, tileMap);
                        if (player.getX() > 240 - GameConfig.spriteWidth)
                        {
                            enemies[0] = null;
                            enemies = null;
                            player.changeType(26);
                            doors[1].setEnabled(true);
                            host.subScreen.setMode(3);
                            host.resumeScript();
                            sceneStep = -1;
                            return;
                        }

                        player.changeTypeTo(25);
                        break;

                    default:
                        break;
                }
            }
        }
        else if (GameConfig.stage == 23)
        {
            // Stage 23 at quest 19 step 2 runs steps 0 and 23 to 25.
            if (Strings.questId == 19 && Strings.questStep == 2)
            {
                switch (sceneStep)
                {
                    case 0:
                        partner.setDirection(0);
                        // falls through to the shared logic of step 23

                    case 23:
                        // enemies[0] plays type 79. From its second-to-last frame, one projectile
                        // is created if none exist. On the second such frame (counter 1) another
                        // is added, the boss shows type 80 and the script resumes.
                        if (enemies != null && enemies[0] != null)
                        {
                            partner.setDirection(0);
                            enemies[0].changeTypeTo(79);
                            if (enemies[0].getFrame() >= enemies[0].getFrameCount() -
                                    2)
                            {
                                if (projectiles == null)
                                {
                                    projectiles = null;
                                    projectiles = new Enemy[2];
                                    projectiles[0] = ActorFactory.create(3, false);
                                    projectiles[0].attack = enemies[0].attack;
                                    projectiles[0].setVelocity(-5, 0);
                                    projectiles[0].setPosition(enemies[0].getX(), enemies[0].getY() - 10);
                                }

                                if (counter == 1)
                                {
                                    host.resumeScript();
                                    sceneStep = -1;
                                    counter = -1;
                                    if (projectiles != null)
                                    {
                                        projectiles[1] = ActorFactory.create(3, false);
                                        projectiles[1].setVelocity(-5,0);
                                        projectiles[1].setPosition(enemies[0].getX(), enemies[0].getY() - 10);
                                        projectiles[1].setEnabled(true);
                                    }

                                    enemies[0].changeType(80);
                                }

                                counter++;
                            }

                            for (int i3 = 0; projectiles != null && i3 < projectiles.length; i3++)
                            {
                                if (projectiles[i3] != null)
                                {
                                    projectiles[i3].moveByVelocity();
                                }
                            }

                            return;
                        }

                        return;

                    // Step 24 moves the shots. Each scripted jump starts at -20 and gains 2 px per
                    // frame, and when the fall speed reaches 20 the player lands in type 26 and
                    // the script resumes.
                    case 24:
                        if (enemies != null && enemies[0] != null)
                        {
                            for (int i4 = 0; projectiles != null && i4 < projectiles.length; i4++)
                            {
                                if (projectiles[i4] != null)
                                {
                                    projectiles[i4].moveByVelocity();
                                    projectiles[i4].changeTypeTo(projectiles[i4].getType());

                                    // Any projectile that comes within two unit widths of the
                                    // player starts a jump, but only while onGround is set.
                                    // Clearing onGround keeps it to one jump until it lands.
                                    if (Math.abs(projectiles[i4].getX() - player.getX()) < GameConfig.spriteWidth << 1
                                        && player.onGround)
                                    {
                                        player.setVelocity(0, -20);
                                        player.onGround = false;
                                    }

                                    if (projectiles[i4].getX() < 0)
                                    {
                                        projectiles[i4] = null;
                                    }
                                }
                            }

                            if (!player.onGround)
                            {
                                player.setVelocity(0, player.getVelocityY() + 2);
                                player.changeTypeTo(player.getVelocityY() < 0 ? 36 : 37);
                                if (player.getVelocityY() >= 20)
                                {
                                    player.setVelocityY(0);
                                    host.resumeScript();
                                    sceneStep = -1;
                                    counter = 0;
                                    player.onGround = true;
                                    player.changeTypeTo(26);
                                }

                                player.moveByVelocity();
                            }

                            return;
                        }

                        return;

                    // Step 25 removes the boss, enables door 1, sets UI mode 6 and resumes at
                    // once.
                    case 25:
                        player.changeType(26);
                        host.resumeScript();
                        sceneStep = -1;
                        counter = 0;
                        enemies[0] = null;
                        enemies = null;
                        doors[1].setEnabled(true);
                        host.subScreen.setMode(6);
                        return;

                    default:
                        return;
                }
            }
        }
        else if (GameConfig.stage == 28)
        {
            // Stage 28 at quest 22 step 2 draws background image 12 centred each frame, and steps
            // 26 and 27 only resume the script.
            if (Strings.questId == 22 && Strings.questStep == 2)
            {
                host.subScreen.prepareStory();
                host.subScreen.bgImages.getImage(12);
                Canvas.graphics.drawImage(host.subScreen.bgImages.image, 120, 160, 3);
                switch (sceneStep)
                {
                    case 26:
                        host.resumeScript();
                        sceneStep = -1;
                        return;

                    case 27:
                        host.resumeScript();
                        sceneStep = -1;
                        break;

                    default:
                        break;
                }
            }
        }
        else if (GameConfig.stage == 47)
        {
            // Stage 47 at quest 26 step 2 needs at least four enemy slots, since slots 2 and 3 are
            // read directly.
            if (Strings.questId == 26 && Strings.questStep == 2)
            {
                logState(new StringBuffer().append("托拉基思剧情--------------- ").append(" index:").append(sceneStep).append(" x:").append(partner.getX()).append(" y:").append(partner.getY()).append(" spX:").append(partner.getVelocityX()).append(" spY:").append(partner.getVelocityY()).toString(), 1);
                if (enemies != null)
                {
                    if (enemies[0] != null)
                    {
                        // enemies[0] gets velocity -1 on each frame of the scene, and slots 2 and
                        // 3 face direction 0.
                        enemies[0].setVelocity(-1, 0);
                    }

                    if (enemies[2] != null)
                    {
                        enemies[2].setDirection(0);
                    }

                    if (enemies[3] != null)
                    {
                        enemies[3].setDirection(0);
                    }

                    switch (sceneStep)
                    {
                        // Step 0 holds slots 2 and 3 in their idle pose, baseType + 4.
                        case 0:
                            enemies[3].changeTypeTo(enemies[3].baseType + 4);
                            enemies[2].changeTypeTo(enemies[2].baseType + 4);
                            return;

                        // Step 28 waits ten frames with the partner facing direction 0, then
                        // resumes.
                        case 28:
                            if (counter < 10)
                            {
                                counter++;
                            }
                            else
                            {
                                host.resumeScript();
                                sceneStep = -1;
                                counter = 0;
                                counter = 0;
                            }

                            partner.setDirection(0);
                            return;

                        // Step 29 creates a type-113 boss at level 23 with isBoss set, hides slots
                        // 2 and 3, waits ten frames and resumes.
                        case 29:
                            if (enemies[0] == null)
                            {
                                enemies[0] = ActorFactory.create(113, true);
                                enemies[0].setEnabled(true);
                                enemies[0].changeType(96);
                                enemies[0].setPosition(240 -
                                    GameConfig.spriteWidth, 320 -
                                    (GameConfig.spriteHeight << 1));
                                enemies[0].level = 23;
                                enemies[0].initStats(enemies[0].level, true, EnemyAi.attackTier);
                                enemies[0].createShadow(-1);
                                enemies[0].shadow.bindFrames("enemydata", 20);
                                enemies[0].shadow.setEnabled(false);

                                enemies[2].setEnabled(false);
                                enemies[3].setEnabled(false);
                            }

                            if (counter < 10)
                            {
                                counter++;
                            }
                            else
                            {
                                host.resumeScript();
                                sceneStep = -1;
                                counter = 0;
                            }

                            return;

                        // Step 30 places a kind-62 actor in slot 1 if it is empty, shown as type
                        // 102, then waits ten frames.
                        case 30:
                            if (enemies[1] == null)
                            {
                                enemies[1] = ActorFactory.create(62, true);
                                enemies[1].setPosition(240 - (GameConfig.spriteWidth << 1), 320 - (GameConfig.spriteHeight << 1));
                                enemies[1].setEnabled(true);
                                enemies[1].changeType(102);
                            }

                            if (counter < 10)
                            {
                                counter++;
                            }
                            else
                            {
                                host.resumeScript();
                                sceneStep = -1;
                                counter = 0;
                            }

                            return;

                        // Step 31 disables that actor, then waits ten frames.
                        case 31:
                            if (enemies[1] != null)
                            {
                                enemies[1].setEnabled(false);
                            }

                            if (counter < 10)
                            {
                                counter++;
                            }
                            else
                            {
                                host.resumeScript();
                                sceneStep = -1;
                                counter = 0;
                            }

                            return;

                        // Step 32: while enemies[0] exists it walks away from the centre, leftward
                        // when left of x 120. Once it leaves 0..240 it is replaced by a kind-62
                        // actor on the side it left, and the partner's aim is set beside that
                        // spot.
                        case 32:
                            if (enemies[0] != null)
                            {
                                logState("托拉斯基没死--------------", 1);
                                enemies[0].setEnabled(true);
                                enemies[0].changeTypeTo(94);
                                if (enemies[0].getX() < 120)
                                {
                                    enemies[0].setVelocity(-1, 0);
                                    enemies[0].setDirection(0);
                                }
                                else
                                {
                                    enemies[0].setVelocity(1, 0);
                                    enemies[0].setDirection(2);
                                }

                                enemies[0].moveByVelocity();
                                if (enemies[0].getX() <= 240 && enemies[0].getX() >= 0)
                                {
                                    break;
                                }

                                // left the screen: replace it with a new actor at the exit side
                                int spawnX;
                                int spawnY;
                                if (enemies[0].getX() > 240)
                                {
                                    spawnX = 240 - GameConfig.spriteWidth;
                                    spawnY = 320 - (GameConfig.spriteHeight << 1);

                                    EnemyAi.aimX = spawnX - EnemyAi.xSteps[1];
                                    EnemyAi.aimY = spawnY - EnemyAi.ySteps[1];
                                }
                                else
                                {
                                    spawnX = GameConfig.spriteWidth;
                                    spawnY = 320 - (GameConfig.spriteHeight << 1);

                                    EnemyAi.aimX = spawnX + EnemyAi.xSteps[1];
                                    EnemyAi.aimY = spawnY - EnemyAi.ySteps[1];
                                }

                                EnemyAi.targetX = spawnX;
                                EnemyAi.targetY = spawnY;
                                enemies[0].setEnabled(false);
                                enemies[0] = null;
                                enemies[1] = ActorFactory.create(62, true);
                                enemies[1].setPosition(spawnX, spawnY);
                                enemies[1].setEnabled(true);
                                enemies[1].changeType(102);
                                // scriptedAttack and the EnemyAi phase flags are raised here and
                                // lowered again when the step ends below.
                                scriptedAttack = true;
                                EnemyAi.phase = 1;
                                EnemyAi.engaged = true;
                                partnerMoveDone = false;
                                counter = 0;
                                return;
                            }

                            logState("---------------托拉斯基消失以后", 1);

                            // With the AI disabled, partnerAi.moveTo walks the partner toward the
                            // aim. When it arrives, the partner faces enemies[1] and plays type
                            // 14.
                            EnemyAi.enabled = false;
                            if (partnerAi.moveTo(EnemyAi.aimX, EnemyAi.aimY))
                            {
                                logState("哆啦A梦移动到指定地点后调整朝向 并使用应变灯", 1);

                                if (partner.getX() < enemies[1].getX())
                                {
                                    partner.setDirection(0);
                                }
                                else
                                {
                                    partner.setDirection(2);
                                }

                                partner.changeTypeTo(14);
                            }

                            // partnerMoveDone is set only when the partner's type-14 animation reaches its
                            // last frame. That is the signal that lets the step finish.
                            if (partner.getType() == 14)
                            {
                                logState("-------------------- 应变灯最后一帧 启用剧情----------------------", 1);
                                if (partner.getFrame() == partner.getFrameCount() - 1)
                                {
                                    partnerMoveDone = true;
                                }
                            }

                            // Once the move is done, enemies[1] shows type 100, the AI is
                            // re-enabled and the script resumes.
                            if (partnerMoveDone)
                            {
                                logState("静香为正常状态", 1);
                                enemies[1].changeTypeTo(100);
                                if (counter < 10)
                                {
                                    counter++;
                                }
                                scriptedAttack = false;
                                host.resumeScript();
                                sceneStep = -1;
                                counter = 0;
                                EnemyAi.enabled = true;
                            }

                            break;

                        default:
                            break;
                    }
                }
            }
        }
        else if (GameConfig.stage == 83)
        {
            // Stage 83 at quest 34 step 2 runs steps 0 and 35 to 37 on enemies[0].
            if (Strings.questId == 34 && Strings.questStep == 2)
            {
                if (enemies != null)
                {
                    enemies[0].updateHitBoxes(enemies[0].hitBoxKind);
                    switch (sceneStep)
                    {
                        // Step 0 only resets counter.
                        case 0:
                            counter = 0;
                            return;

                        // Step 35 fades to black and plays sound 6 on its first frame. At counter
                        // 10 it places the player at (1000,276), the partner at (1020,150) and the
                        // boss at the map's right end, then fades back and resumes.
                        case 35:
                            host.subScreen.closePrompt();
                            ImageUtil.fillRect(0, 0, 240, 320, 0, Math.abs(counter) * 10);
                            if (counter < 10 && counter >= 0)
                            {
                                counter++;
                                if (counter == 1)
                                {
                                    GameScreen.playSound(6);
                                }

                                if (counter == 10)
                                {
                                    counter = -10;
                                    player.setPosition(1000, 276);
                                    player.setDirection(0);
                                    player.changeTypeTo(26);

                                    partner.setPosition(1020, 150);
                                    partner.setDirection(0);
                                    partner.changeTypeTo(16);

                                    enemies[0].setPosition(tileMap.getWidth() -
                                        GameConfig.spriteWidth, 276);
                                    enemies[0].setDirection(0);
                                    enemies[0].changeTypeTo(77);
                                    return;
                                }
                            }
                            else
                            {
                                counter++;
                                if (counter == 0)
                                {
                                    sceneStep = -1;
                                    host.resumeScript();
                                    return;
                                }
                            }

                            break;

                        // Step 36 uses the same fade and disables the AI at full black. At the end
                        // it sets the boss to type 74 with subState 0, plays sound 6 and resumes.
                        case 36:
                            host.subScreen.closePrompt();
                            ImageUtil.fillRect(0, 0, 240, 320, 0, Math.abs(counter) * 10);
                            if (counter < 10 && counter >= 0)
                            {
                                counter++;
                                if (counter == 10)
                                {
                                    counter = -10;
                                    player.setPosition(1000, 276);
                                    partner.setPosition(1020, 150);
                                    player.setDirection(0);
                                    partner.setDirection(0);
                                    EnemyAi.enabled = false;
                                    return;
                                }
                            }
                            else
                            {
                                counter++;
                                if (counter == 0)
                                {
                                    sceneStep = -1;
                                    enemies[0].subState = 0;
                                    enemies[0].changeTypeTo(74);
                                    host.resumeScript();
                                    GameScreen.playSound(6);
                                    // meterActive is raised at the end of this step. From then on, the
                                    // player's hit boxes and the first updateSearchBox call above are
                                    // skipped.
                                    meterActive = true;
                                    return;
                                }
                            }

                            break;

                        // Step 37 fades to black and then starts script 38.
                        case 37:
                            ImageUtil.fillRect(0, 0, 240, 320, 0, Math.abs(counter) * 10);
                            if (counter < 10 && counter >= 0)
                            {
                                counter++;
                                if (counter == 10)
                                {
                                    counter = -10;
                                    if (host.subScreen.inputBlocked)
                                    {
                                        host.subScreen.closePrompt();
                                    }

                                    // This step does not call resumeScript. It starts script 38
                                    // instead, and closes the open prompt first only if there is
                                    // one.
                                    host.startScript(38, true);
                                }
                            }

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Damage is (enemy attack minus player defense) times 80 + Canvas.random() % 40 percent. For
     * example, attack 30, defense 10 and a factor of 100 give 20. The player blinks for 10 and
     * takes the hurt pose (19 below stage 3, otherwise 23), which updatePlayer's hurt branch plays
     * out.
     */
    private void damagePlayer(Enemy enemy) {
        if (GameConfig.stage < 3) {
            player.changeTypeTo(19);
        } else {
            player.changeType(23);
        }
        // Enemy attack minus player defense, with a random spread
        int damage = (enemy.attack - EnemyData.playerDefense) * (80 + Canvas.random() % 40) / 100;
        if (damage < 0) {
            damage = 1;
        }
        player.blink(10);
        EnemyData.playerHp = GameScreen.clampedSub(EnemyData.playerHp, damage);
    }

    private void performAttack(Enemy target, boolean isPlayerAction, int attackKind) {
        int skillType = -1;
        System.out.println("---------------------- 被 " + (isPlayerAction ? "大雄" : "哆啦A梦") + " 攻击");
        // Attack kinds 32 and 33 push the target up or down before any damage is applied.
        if (attackKind == 32) {
            target.setVelocity(0, -8);
        }
        if (attackKind == 33) {
            target.setVelocity(0, 8);
        }
        int skillPower = 0;
        // This branch is taken when isPlayerAction is false. Its skill types index the item tables
        // and fall back to power 50 for unlisted attack kinds.
        if (!isPlayerAction) {
            // Partner attacks map their kind to a skill type. For example, kind 3 (a type-16 shot)
            // uses skillType 8, so power is (groupLevels[8] * GROUP_POWER_STEP[8] +
            // GROUP_POWER_BASE[8]) * GROUP_POWER_FACTOR[8].
            switch (attackKind) {
                case 0:
                    skillType = 6;
                    break;
                case 3:
                    skillType = 8;
                    break;
                case 6:
                    skillType = 4;
                    break;
                case 8:
                case 10:
                    skillType = 0;
                    break;
                case 11:
                    skillType = 5;
                    break;
                case 12:
                    skillType = 7;
                    break;
            }
            if (skillType != -1) {
                skillPower = (host.subScreen.groupLevels[skillType] * GameScreen.GROUP_POWER_STEP[skillType] + GameScreen.GROUP_POWER_BASE[skillType])
                        * GameScreen.GROUP_POWER_FACTOR[skillType];
            } else {
                skillPower = 50;
            }
            System.out.println("att cat" + skillPower);
        } else {
            // Unlisted attack kinds here keep skillType -1, so the damage step uses the plain attack.
            switch (attackKind) {
                // Basic attacks 20 and 24 set skillPower but leave skillType -1, so only
                // playerAttack counts.
                case 20:
                case 24:
                    skillPower = EnemyData.playerAttack;
                    break;
                case 29:
                    skillType = 0;
                    break;
                case 30:
                    skillType = 5;
                    break;
                case 31:
                    skillType = 4;
                    break;
                case 32:
                    skillType = 1;
                    break;
                case 33:
                    skillType = 2;
                    break;
                case 34:
                    skillType = 3;
                    break;
            }
            // Player specials use the item tables, e.g. type 32 reads itemLevels[1] with
            // ITEM_POWER_STEP[1] and ITEM_POWER_BASE[1].
            if (skillType != -1) {
                skillPower = host.subScreen.itemLevels[skillType] * GameScreen.ITEM_POWER_STEP[skillType] + GameScreen.ITEM_POWER_BASE[skillType];
            }
            System.out.println("att dx" + skillPower);
        }
        // Example: skillPower 150, playerAttack 40 and defense 20 give 150*40/100 - 20 = 40. A
        // factor of 100 keeps 40, which is then doubled to 80.
        int damage = (skillType == -1 ? EnemyData.playerAttack : skillPower * EnemyData.playerAttack / 100) - target.defense;
        damage = damage * (80 + Canvas.random() % 40) / 100;
        if (damage < 0) {
            damage = 1;
        }
        damage = damage << 1; // 攻击伤害翻倍
        System.out.println("攻击了" + damage);
        target.hp = GameScreen.clampedSub(target.hp, damage);
        // The shadow created at load shows the hit flash as type 71.
        target.shadow.setEnabled(true);
        target.shadow.changeType(71);
        // Knockback strength depends on the enemy type
        if (target.type2 == 110) {
            if (!isPlayerAction) {
                target.knockBack(50, 30);
            } else {
                target.knockBack(50, 5);
            }
        } else if (target.type2 == 111) {
            if (!isPlayerAction) {
                target.knockBack(40, 20);
            } else {
                target.knockBack(50, 5);
            }
        } else if (target.type2 == 112) {
            target.knockBack(30, 5);
        }
        // resetBlink and aiState 2 put the target into its hurt animation. HP at 0 marks it
        // boundsDisabled, which isDead reads.
        target.resetBlink();
        target.aiState = 2;
        if (target.hp <= 0) {
            target.boundsDisabled = true;
        }
    }

    /**
     * Fires one type-14 projectile for the type-114 boss into the first free slot of five. Facing
     * 0 it starts 70 px left and moves left at 8, otherwise 70 px right at 16. When every slot is
     * taken, nothing fires. Its attack is copied from the source.
     */
    private void spawnProjectile(Enemy src) {
        if (this.projectiles == null) {
            this.projectiles = new Enemy[5];
        }
        for (int i = 0; i < this.projectiles.length; i++) {
            if (this.projectiles[i] == null) {
                this.projectiles[i] = ActorFactory.create(14, false);
                this.projectiles[i].setEnabled(true);
                this.projectiles[i].attack = src.attack;
                if (src.getDirection() == 0) {
                    this.projectiles[i].setVelocity(-8, 0);
                    this.projectiles[i].setPosition(src.getX() - 70, src.getY() - 10);
                    return;
                } else {
                    this.projectiles[i].setVelocity(16, 0);
                    this.projectiles[i].setPosition(src.getX() + 70, src.getY() - 10);
                    return;
                }
            }
        }
    }

    /**
     * Dead means HP at or below 0, or boundsDisabled. Since kill sets both, the result stays true
     * afterwards, so callers guard repeats with aiState 11 or similar states.
     */
    private static boolean isDead(Enemy e) {
        return e.hp <= 0 || e.boundsDisabled;
    }

    /**
     * Marks an actor dead with HP 0, boundsDisabled and maxHits 0. It does not disable the actor;
     * the caller's death handling does that.
     */
    private static void kill(Enemy e) {
        e.hp = 0;
        e.boundsDisabled = true;
        e.maxHits = 0;
    }

    /**
     * Recomputes the 40x30 attack box, whose left edge is 17 px right of x when facing 0 and 17 px
     * left otherwise, with its top 30 px above the feet, and the body box centred on x. At x 100
     * this gives hit2X 117 or 83.
     */
    private void updatePlayerHitBoxes() {
        this.player.hit2Width = 40;
        this.player.hit2Height = 30;
        int attackOffset;
        if (this.player.getDirection() == 0) {
            attackOffset = 17;
        } else {
            attackOffset = -17;
        }
        this.player.hit2X = this.player.getX() + attackOffset;
        this.player.hit2Y = this.player.getY() - 30;
        this.player.hitX = this.player.getX() - (this.player.hitWidth >> 1);
        this.player.hitY = this.player.getY() - this.player.hitHeight;
    }

    /**
     * True for types outside 100 to 114. findTarget and the homing shot skip those actors.
     */
    private static boolean isUntargetable(Enemy enemy) {
        return !(enemy.type2 <= 114) || !(enemy.type2 >= 100);
    }

    /**
     * Looks for the first enabled, living enemy of types 100 to 114 inside the player's hit3
     * search box. It records it in EnemyAi's target and foundX/foundY, then derives the aim point
     * and the AI state.
     */
    private void findTarget(boolean blockingAction) {
        this.foundX = 0;
        this.foundY = 0;
        search: {
            if (this.enemies != null) {
                for (int i = 0; i < this.enemies.length; i++) {
                    // isUntargetable is true outside 100 to 114, so only types in that range can be
                    // targeted.
                    if (this.enemies[i] != null && this.enemies[i].isEnabled() && !this.enemies[i].boundsDisabled
                            && !isUntargetable(this.enemies[i])) {
                        int dx = this.enemies[i].getX() - this.player.getX();
                        int dy = this.enemies[i].getY() - this.player.getY();
                        int dmx = this.enemies[i].targetPointX - this.player.getX();
                        int dmy = this.enemies[i].targetPointY - this.player.getY();
                        // On these levels the range test uses targetPointX and targetPointY as the
                        // position instead of the current coordinates.
                        if (((GameConfig.stage == 2) || (GameConfig.stage == 10) || (GameConfig.stage == 23) || (GameConfig.stage == 28))
                                && Math.abs(dmx) < this.player.hit3Width >> 1 && Math.abs(dmy) < this.player.hit3Height >> 1) {
                            EnemyAi.state = 2;
                            EnemyAi.targetX = this.foundX = this.enemies[i].targetPointX;
                            EnemyAi.targetY = this.foundY = this.enemies[i].targetPointY;
                            ("找到了第一个敌人 " + i + " 坐标 X：" + this.foundX + " Y:" + this.foundY
                                    + " type:" + this.enemies[i].type2).toString();
                            for (int j = i + 1; j < this.enemies.length; j++) {
                                if (this.enemies[j] == null || !this.enemies[j].isEnabled()
                                        || isUntargetable(this.enemies[j])) {
                                    continue;
                                }
                                int ox = this.enemies[j].targetPointX - this.player.getX();
                                int oy = this.enemies[j].targetPointY - this.player.getY();
                                if (Math.abs(ox) < this.player.hit3Width >> 1 && Math.abs(oy) < this.player.hit3Height >> 1
                                        && Math.abs(ox) < Math.abs(dmx)) {
                                    this.foundX = this.enemies[j].targetPointX;
                                    this.foundY = this.enemies[j].targetPointY;
                                    ("找到了第二个敌人 " + j + " 坐标 X：" + this.foundX + " Y:" + this.foundY
                                            + " type:" + this.enemies[j].type2).toString();
                                }
                            }
                        } else {
                            if (Math.abs(dx) < this.player.hit3Width >> 1 && Math.abs(dy) < this.player.hit3Height >> 1) {
                                EnemyAi.state = 2;
                                EnemyAi.targetX = this.foundX = this.enemies[i].getX();
                                EnemyAi.targetY = this.foundY = this.enemies[i].getY();
                                ("找到了第 1 个敌人 " + i + " 坐标 X：" + this.foundX + " Y:" + this.foundY
                                        + " type:" + this.enemies[i].type2).toString();
                            } else {
                                // If the first candidate is outside the search box, the box is updated and
                                // the scan moves on to the next enemy.
                                updateSearchBox();
                                continue;
                            }
                            for (int j = i + 1; j < this.enemies.length; j++) {
                                if (this.enemies[j] == null || !this.enemies[j].isEnabled()) {
                                    continue;
                                }
                                int ox = this.enemies[j].getX() - this.player.getX();
                                int oy = this.enemies[j].getY() - this.player.getY();
                                if (Math.abs(ox) < this.player.hit3Width >> 1 && Math.abs(oy) < this.player.hit3Height >> 1
                                        && Math.abs(ox) < Math.abs(dx)) {
                                    this.foundX = this.enemies[j].getX();
                                    this.foundY = this.enemies[j].getY();
                                    ("找到了第 2 个敌人 " + j + " 坐标 X：" + this.foundX + " Y:" + this.foundY
                                            + " type:" + this.enemies[j].type2).toString();
                                }
                            }
                        }
                        break search;
                    }
                }
            }
        }
        (" ----------------------------------查找完成------------------------------------- selfSkill:"
                + GameScreen.quickSlot).toString();
        // Pattern 8 always gives state 1. A found enemy gives state 2 and an aim beside the target
        // on the side toward the screen centre: targetX 200 with cameraX 0 is right of 120, so
        // aimX is 200 - xSteps[p]. Otherwise patterns 4 to 6 and above 8 give state 1, and the
        // rest give state 0.
        if (EnemyAi.pattern == 8) {
            EnemyAi.state = 1;
        } else if (this.foundX != 0 || this.foundY != 0) {
            EnemyAi.pending = false;
            EnemyAi.state = 2;
            if (EnemyAi.targetX > 120 + TileMap.cameraX) {
                EnemyAi.aimX = EnemyAi.targetX - EnemyAi.xSteps[EnemyAi.pattern];
                EnemyAi.aimY = EnemyAi.targetY - EnemyAi.ySteps[EnemyAi.pattern];
            } else {
                EnemyAi.aimX = EnemyAi.targetX + EnemyAi.xSteps[EnemyAi.pattern];
                EnemyAi.aimY = EnemyAi.targetY - EnemyAi.ySteps[EnemyAi.pattern];
            }
        } else if (EnemyAi.pattern >= 4 && EnemyAi.pattern != 7) {
            EnemyAi.state = 1;
        } else {
            EnemyAi.state = 0;
        }
        // Example for pattern 5: targetX 100 and aimX 140 become aimX 120, with aimY 20 px higher.
        if (blockingAction && EnemyAi.pattern == 5) {
            EnemyAi.aimY -= 20;
            if (EnemyAi.aimX > EnemyAi.targetX) {
                EnemyAi.aimX -= 20;
                return;
            } else {
                EnemyAi.aimX += 20;
                return;
            }
        }
    }

    private void updateSearchBox() {
        // wide needs both isWide and stage 2 or later. Once hit3Width is set to 480 it stays
        // there, because nothing here sets it back.
        boolean wide = Strings.isWide() && GameConfig.stage >= 2;
        int offset;
        if (wide) {
            // On a wide view from level 2 onward, hit3Width is set to 480 before the search box is
            // centred.
            this.player.hit3Width = 480;
        }
        this.player.hit3X = player.getX() - (this.player.hit3Width >> 1);
        this.player.hit3Y = player.getY() - (this.player.hit3Height >> 1);
        // Near the bottom of the map the search box is shifted up
        if (this.tileMap.getHeight() - player.getY() < 70) {
            // Near the bottom of the map the player sits three quarters down the box, e.g.
            // hit3Height 160 gives an offset of 120 instead of 80.
            offset = this.player.hit3Height - (this.player.hit3Height >> 2);
            this.player.hit3Y = player.getY() - offset;
        }
    }

    /**
     * Tests the partner's first hit box against the actor's body box.
     */
    private boolean touchesPartner(Enemy enemy) {
        return this.partner.hitTest1(enemy.hitX, enemy.hitY, enemy.hitWidth, enemy.hitHeight);
    }

    /**
     * Each pass of the loop rolls again, and the first pass that both rolls a drop and finds its
     * slot empty places it. A miss on one slot is therefore retried on the next, up to the 20
     * slots.
     */
    private void spawnDrop(Enemy target) {
        for (int i = 0; i < this.bullets.length; i++) {
            int dropQuestId = target.dropId;
            int targetType = target.type2;
            GameScene scene = this;
            int dropType = -1;
            int toolDrop = 0;
            // A tool may drop only while its count is below the cap
            if (Strings.questStep == 2) {
                // toolDrop allows a quest item only at step 2, for the kind tied to the quest, and
                // only while the count is under its goal. Quests 15 and 16 skip the dropId match.
                if (Strings.questId == 9) {
                    toolDrop = (scene.host.subScreen.questItemCounts[1] < 5 && targetType == 102
                            && Strings.questId == dropQuestId) ? 1 : 0;
                } else if (Strings.questId == 10) {
                    toolDrop = (scene.host.subScreen.questItemCounts[0] < 8 && targetType == 100
                            && Strings.questId == dropQuestId) ? 1 : 0;
                } else if (Strings.questId == 15) {
                    toolDrop = (scene.host.subScreen.questItemCounts[6] < 10 && targetType == 104
                            && Strings.questId == 15) ? 1 : 0;
                } else if (Strings.questId == 16) {
                    toolDrop = (scene.host.subScreen.questItemCounts[2] < 10 && targetType == 104
                            && Strings.questId == 16) ? 1 : 0;
                } else if (Strings.questId == 18) {
                    toolDrop = (scene.host.subScreen.questItemCounts[3] < 10 && targetType == 105
                            && Strings.questId == dropQuestId) ? 1 : 0;
                } else if (Strings.questId == 20) {
                    toolDrop = (scene.host.subScreen.questItemCounts[4] < 10 && targetType == 106
                            && Strings.questId == dropQuestId) ? 1 : 0;
                } else if (Strings.questId == 21) {
                    toolDrop = (scene.host.subScreen.questItemCounts[5] < 10 && targetType == 107
                            && Strings.questId == dropQuestId) ? 1 : 0;
                }
            }
            int roll = Math.abs(Canvas.random()) % 100;
            // Rolls 0 to 14 drop 8 or 10, and rolls up to 34 drop 9. While effectTimers[1] is active,
            // that second band ends at 29 instead.
            if (GameScreen.effectTimers == null || GameScreen.effectTimers[1] <= 0) {
                if (roll < 15) {
                    dropType = Canvas.random() % 2 == 0 ? 8 : 10;
                } else if (roll < 35) {
                    dropType = 9;
                } else if (roll < 50 && Strings.questId > 14) {
                    // Rolls from the end of the gold band up to 49 give a chest (type 6) only
                    // after quest 14. Rolls 50 to 79 give a quest item only when toolDrop allows
                    // it. Everything else gives nothing.
                    dropType = 6;
                } else if (roll < 80 && toolDrop != 0) {
                    dropType = 7;
                }
            } else {
                if (roll < 15) {
                    dropType = Canvas.random() % 2 == 0 ? 8 : 10;
                } else if (roll < 30) {
                    dropType = 9;
                } else if (roll < 50 && Strings.questId > 14) {
                    dropType = 6;
                } else if (roll < 80 && toolDrop != 0) {
                    dropType = 7;
                }
            }
            if (this.bullets[i] == null && dropType != -1) {
                this.bullets[i] = new Enemy(dropType, false);
                switch (dropType) {
                    case 7:
                        // A quest item needs the target's immunities array. Quests 15 and 16 fix
                        // the index (6 or 2), and other quests pick a random entry from it.
                        if (target.immunities != null) {
                            if (Strings.questId == 15) {
                                target.dropId = 15;
                                this.bullets[i].questItemIndex = 6;
                            } else if (Strings.questId == 16) {
                                target.dropId = 16;
                                this.bullets[i].questItemIndex = 2;
                            } else {
                                this.bullets[i].questItemIndex = target.immunities[(Canvas
                                        .random() % target.immunities.length)];
                            }
                        } else {
                            this.bullets[i] = null;
                            return;
                        }
                        break;
                    case 8:
                        if (target.weaknesses != null) {
                            // Potion drops take their index from the target's weaknesses array,
                            // entry 1 for type 8 and entry 0 for type 10.
                            this.bullets[i].dropItemIndex = target.weaknesses[1];
                        }
                        break;
                    case 10:
                        if (target.weaknesses != null) {
                            this.bullets[i].dropItemIndex = target.weaknesses[0];
                        }
                        break;
                    case 9:
                        int reward = 0;
                        // An active effectTimers[0] doubles the gold reward.
                        if (GameScreen.effectTimers != null && GameScreen.effectTimers[0] > 0) {
                            // Gold comes from calcReward using the target's level and kind, and is
                            // doubled while effectTimers[0] is active.
                            reward = calcReward(target.level, target.type2);
                            reward = reward << 1;
                        } else {
                            reward = calcReward(target.level, target.type2);
                        }
                        this.bullets[i].score = reward;
                        ("应该得到金币：" + this.bullets[i].score).toString();
                        break;
                }
                // The drop appears 20 px above the defeated actor.
                this.bullets[i].setPosition(target.getX(), target.getY() - 20);
                return;
            }
        }
    }

    /**
     * Prints the message, then the partner AI's pending flag and state.
     */
    private static void logState(String msg, int anim) {
        System.out.println(msg);
        System.out.println(
                "打印位置为：" + 1 + " skillOpen:" + EnemyAi.pending + " warID:" + EnemyAi.state);
    }

}
