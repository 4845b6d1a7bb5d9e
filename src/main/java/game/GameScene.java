package game;

import javax.microedition.lcdui.Image;
import game.ai.Enemy;
import game.ai.EnemyAi;
import engine.core.layer.BgLayer;
import engine.core.io.BinReader;
import engine.core.gfx.map.TileMap;
import game.sprite.Sprite;

public final class GameScene
{

    // 状态
    private int state = 5;
    // 上一个状态
    private int selectedIndex = -1;
    // 待切换的状态，-1 表示没有
    private int pendingIndex = -1;
    private GameCore host;

    // 为 false 时，下一次切换状态不执行离开/进入处理
    private boolean ready = true;

    private int attackRange = 40;
    public int counter2 = 0;
    private int timer = 0;

    private String title = Strings.texts[64];//初始化标题
    private String percentSign = "%";
    private BgLayer animator;
    private BinReader overlay = null;
    private Image background;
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
    private Enemy[] projectiles = null;
    private int depth = 1;
    private String[] labels;

    private Enemy[] bullets2 = new Enemy[10];
    public static int difficulty = 2;

    public static boolean paused2 = false;

    public static int comboCount = 0;
    private static int counter = 0;

    private static boolean paused = false;
    private int scrollIndex = 0;
    private boolean dirty = false;
    private int healthLimit = 100;

    public static int cameraX;

    private boolean fireFlag = false;
    public static boolean debugMode = false;

    private int frameCounter = 0;

    private boolean[] hitFlags;

    private int frameCount = 0;

    private boolean animating = true;
    private byte kind = 0;

    private static boolean bossDefeated = false;

    private int attackDelay = 10;

    private int boundTop = 5;

    private int boundRight = 100;

    private int attackStep = 0;

    private boolean dirty2 = false;

    private int foundX = 0;
    private int foundY = 0;

    private static int encounterCount = 0;

    private int cooldown = 100;



    public GameScene(GameCore gameCore)
    {
        this.host = gameCore;
    }

    // 切换到待切换的状态，并执行旧状态的离开处理和新状态的进入处理
    public final void applyPendingState() {
        // A negative pending value means no switch was requested, so state, selectedIndex and
        // ready are left as they are.
        if (pendingIndex < 0) {
            return;
        }
        // The state being left is recorded before the switch so the leave handling below runs
        // against the old state, not the new one.
        selectedIndex = state;
        state = pendingIndex;
        // Clearing the pending value first means a second call does nothing until setPendingState
        // is called again.
        pendingIndex = -1;
        // When ready is false this switch skips both leave and enter handling, and ready is
        // restored so only this one switch is affected.
        if (!ready) {
            ready = true;
            return;
        }
        switch (selectedIndex) {
            case 5:
                host.menu.view.release();
                break;
            case 6:
            case 22:
                // 离开关卡时释放场景资源（切换到 22 时保留）
                if (state != 22) {
                    counter2 = 0;
                    if (enemies != null) {
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null) {
                                // Each element is disposed before its slot is nulled, and null
                                // slots are skipped, so a partly filled array is released without
                                // error.
                                enemies[i].dispose();
                                enemies[i] = null;
                            }
                        }
                    }
                    enemies = null;
                    // Effects are only dropped, not disposed, and the array itself is nulled
                    // further down, after the other arrays.
                    if (effects != null) {
                        for (int i = 0; i < effects.length; i++) {
                            effects[i] = null;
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
                    if (reserve != null) {
                        for (int i = 0; i < reserve.length; i++) {
                            if (reserve[i] != null) {
                                reserve[i].dispose();
                                reserve[i] = null;
                            }
                        }
                    }
                    reserve = null;
                    if (allies != null) {
                        for (int i = 0; i < allies.length; i++) {
                            if (allies[i] != null) {
                                allies[i].dispose();
                                allies[i] = null;
                            }
                        }
                    }
                    allies = null;
                    if (bullets != null) {
                        for (int i = 0; i < bullets.length; i++) {
                            if (bullets[i] != null) {
                                bullets[i].dispose();
                                bullets[i] = null;
                            }
                        }
                    }
                    bullets = null;
                    // After this, effects is null, so any code that indexes it must first set up
                    // the scene again.
                    effects = null;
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
                    layout = null;
                    GameFlags.sceneReady = false;
                    labels = null;
                }
                break;
            default:
                break;
        }
        // Only state 5 has enter handling; it shows the menu, whose view was released when state 5
        // was last left.
        switch (state) {
            case 5:
                host.menu.show();
                break;
            default:
                break;
        }
    }

    /**
     * The repaint is only requested from the host canvas; drawing happens later on the canvas's
     * own schedule.
     */
    final void requestRedraw() {
        host.canvas.repaint();
    }

    /**
     * This always re-arms ready, so a switch requested here always runs the full leave and enter
     * handling.
     */
    public final void setPendingState(int int_value) {
        this.ready = true;
        pendingIndex = int_value;
    }

}
