package game;

import engine.core.canvas.Canvas;
import engine.core.effect.BgLayer;
import engine.core.image.ImageUtil;
import engine.core.io.BinReader;
import engine.core.world.map.Effects;
import engine.core.world.map.TileMap;
import game.sprite.Sprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.ai.Enemy;
import game.ai.EnemyAi;

/**
 * Owns the scene's flow state, its loading screen, the world objects and per-tick player logic.
 * Several counters are static, so they are shared by every instance and keep their values across
 * scenes.
 */
public final class GameScene {

    /* ── Flow state ──────────────────────────────────────────────── */
    private int   state = 5;
    private int   selectedIndex = -1;
    private int   pendingIndex = -1;
    private ActivationScreen screen;
    private boolean showHud = true;
    /**
     * Not a distance. Counts paint calls in state 23 and is reset to 40 before the switch, so the
     * next entry waits the full 40 frames again.
     */
    private int   attackRange = 40;   // countdown before leaving state 23

    /* ── Loading screen ──────────────────────────────────────────── */
    public  int   loadProgress = 0;    // loading gauge, in tenths
    private int   loadingFrame = 0;
    private String prepareLabel = QuestData.notices[64];
    private String percent      = "%";

    /* ── Background ──────────────────────────────────────────────── */
    private BgLayer effectBg;
    private BinReader binReader = null;
    private Image bg;

    /* ── World objects ───────────────────────────────────────────── */
    private TileMap map = null;
    public Character player = null;
    public Character partner = null;
    private EnemyAi enemyAi = null;
    private Enemy[] minions = null;
    private Sprite[] indicators = new Sprite[2];
    private Enemy    focusEnemy = null;
    public Enemy[]  enemies = null;
    private Enemy[] bullets = null;
    private int[] spawnData = null;

    public static int mode = 2;

    private Enemy[] bulletBuffer = new Enemy[10];

    /* ── Combat state ────────────────────────────────────────────── */
    public static boolean paused2 = false;
    public static int bulletCount = 0;
    private static int comboCount = 0;
    private boolean finished = false;
    private int  hp   = 100;
    public static int restartScreenX;
    private boolean bossIntroStarted = false;
    public static boolean debugMode = false;
    private int   frameCounter = 0;
    private boolean animating = true;
    private byte  playerDirection = 0;
    private int   attackCooldown = 10;
    private int   stepSize = 5;
    private int   maxHp = 100;
    private int   timer = 0;
    private boolean waiting = false;
    private int   offsetX = 0;
    private int   offsetY = 0;
    private static int chainTimer = 0;

    /**
     * Draws the current flow state. States 5 and 23 also advance counters here, so their timing
     * depends on how often paint is called.
     */
    public final void paint(Graphics g) {
        switch (state) {

            case 5: {   // loading screen with progress gauge
                Canvas.setLayer(0);

                g.setColor(0x092329);
                g.fillRect(70, 310, 100, 4);
                g.setColor(0x044B74);
                g.drawRect(69, 309, 102, 6);

                g.setColor(0x2EC9C2);
                // The gauge is 100 px wide, so the clamped percentage is used directly as a pixel
                // width. For example, 70% fills 70 px.
                int pct = loadProgress * 10;
                if (pct <= 0) pct = 0;
                if (pct > 100) pct = 100;
                g.fillRect(70, 310, pct * 100 / 100, 5);

                g.setColor(0x13808D);
                g.fillRect(70, 313, pct * 100 / 100, 2);

                // The index cycles through frames 0..4 of the loading icon. Anchor 3 centres the
                // icon on (120,160).
                g.drawImage(screen.subScreen.loadingIcon.getFrame(0 + loadingFrame % 5), 120, 160, 3);

                g.setColor(0x003750);
                String text = prepareLabel + pct + percent;
                // dark outline around the label
                int baseY = 160 + (screen.subScreen.loadingIcon.image.getHeight() >> 1) + 5;
                // Anchor 20 means top-left. The four copies drawn one pixel off in each diagonal
                // form the outline; the label is then drawn over them at (83, baseY).
                g.drawString(text, 84, baseY + 1, 20);
                g.drawString(text, 84, baseY - 1, 20);
                g.drawString(text, 82, baseY + 1, 20);
                g.drawString(text, 82, baseY - 1, 20);

                g.setColor(0x009FE9);
                g.drawString(text, 83, baseY, 20);

                // The counter wraps back to 0 after 100, so it never grows without bound.
                if (loadingFrame < 100) {
                    loadingFrame++;
                } else {
                    loadingFrame = 0;
                }
                break;
            }

            // Marks the clock dirty, then shares state 6's drawing and adds the dim overlay
            // afterwards.
            case 22:   // in-game level under a translucent overlay
                Clock.dirty = true;
                // fall through
            case 6:   // in-game level
                paint2(g);

                if (this.map != null) {
                    // While key 8 is held, the map scroll is pinned to the origin. The early
                    // return also skips the translucent overlay in state 22.
                    if (GameConfig.keyHeld[8]) {
                        this.map.setScrollX(0);
                        this.map.setScrollY(0);
                        return;
                    }
                    // The camera follows the player only when the map is loaded.
                    this.map.follow(this.player.getX(),
                                    this.player.getY(), true, true);
                }

                if (state == 22) {
                    // Dims the whole 240x320 screen with black, using a strength of 80.
                    ImageUtil.fillTranslucent(0, 0, 240, 320, 0, 80);
                }
                break;

            case 23:   // wait, then switch to state 2
                if (attackRange > 0) {
                    attackRange--;
                    screen.subScreen.update();
                } else {
                    attackRange = 40;
                    // The state change is queued first and then applied right away, so the next
                    // paint already sees state 2.
                    ActivationScreen.queueState(2);
                    screen.applyPendingState();
                }
                break;

            default:
                break;
        }
    }

    /* ════════════════════════════════════════════════════════════════
     *  UPDATETURN – player position / level-exit logic
     * ════════════════════════════════════════════════════════════════ */

    /** Per-tick player movement, attacks, bounds and landing. */
    private void updateTurn() {
        // ── Phase 1: character walks in (cutscene) ──────────────────
        if (Clock.introWalking && this.player.getX() < 80) {
            if (this.partner != null) {
                this.partner.nextFrame();
                this.partner.setVelocity(6, 0);
                this.partner.moveByVelocity();
            }
            this.player.nextFrame();
            this.player.setVelocity(7, 0);
            this.player.moveByVelocity();

            // Stays in the walk animation until the player passes x=80. Once past it, the pose
            // switches and the phase condition fails on the next tick.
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
            // Collision with the map is skipped once boundsDisabled is set, for example after
            // death.
            if (!this.player.boundsDisabled) {
                Effects.collide(this.player, this.map);
            }
            // Each stage/quest pair places its own barrier on the map. The calls are repeated
            // every grounded tick.
            if (GameConfig.stage == 3 && QuestData.index == 8) {
                this.map.setBarrier(128, 2);
            }
            if (GameConfig.stage == 11 && QuestData.index == 14) {
                this.map.setBarrier(448, 7);
            }
            if (GameConfig.stage == 11 && QuestData.index == 13) {
                this.map.setBarrier(384, 6);
            }
            if (GameConfig.stage == 11 && QuestData.index == 12) {
                this.map.setBarrier(320, 5);
            }
            if (GameConfig.stage == 3 && QuestData.index == 7) {
                this.map.setBarrier(64, 1);
            }

            // Tile types 1..29 under the player set effect 4. Tile 0 and types of 30 or more clear
            // it.
            if (this.player.getTileAt(this.map) > 0
                    && this.player.getTileAt(this.map) < 30) {
                this.player.effectType = 4;
            } else {
                this.player.effectType = -1;
            }

            // The player's hitbox is 40x30 and sits above the feet. When facing direction 2 it
            // extends to the left of x, otherwise to the right.
            this.player.collideX = 40;
            this.player.collideY = 30;
            this.player.collX    = this.player.getX()
                - (this.player.getDirection() == 2 ? this.player.collideX : 0);
            this.player.collY    = this.player.getY() - this.player.collideY;

            // Level 83: boss intro once the player reaches the end of the map
            if (GameConfig.stage == 83 && !bossIntroStarted
                    && this.player.getX() >= this.map.getWidth() - 240 + (GameConfig.spriteWidth >> 1)
                    && this.player.debugPoint
                    && GameConfig.screenX == 0 && QuestData.index == 34 && QuestData.slotCount == 2) {
                bossIntroStarted = true;
                this.player.setVelocity(0, 0);
                this.player.changeTypeTo(26);
                this.player.setPositionXY(980, this.player.getY());
                GameScreen.playSound(6);
                this.partner.changeTypeTo(16);
                this.partner.setDirection(0);
                this.partner.setPositionXY(this.player.getX(),
                        this.player.getY() - this.player.getFrameH());
                this.enemies[0].setPositionXY(this.map.getWidth() - (GameConfig.spriteWidth << 1),
                        this.enemies[0].getY());
                // Restores the camera's left limit to the value saved for restarts before the
                // level event runs.
                GameConfig.screenX = restartScreenX;
                triggerLevelEvent(GameConfig.stage);
                EnemyAi.facingLeft = false;
                this.playerDirection = 0;
                this.attackCooldown = 10;
                // Resets the shared combo and bullet counters so the boss fight starts from zero.
                comboCount = 0;
                paused2 = false;
                bulletCount = 0;
                this.frameCounter = 0;
                return;
            }

            boolean attacking = false;

            // These types are the attack animations. All of them count as attacking, and on some
            // frames they request a redraw.
            switch (this.player.getType()) {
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
                if (paused2) {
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
                    updateLabels();
                    // The scan stops at the first null slot, so minions must be packed at the
                    // front of the array.
                    for (int i = 0; minions != null && i < minions.length && minions[i] != null; i++) {
                        if (minions[i].isEnabled()
                                && minions[i].hitTest1(this.player.collX, this.player.collY,
                                                       this.player.collideX, this.player.collideY)) {
                            if (this.player.getX() < minions[i].getX()) {
                                // Pushes each minion that the attack hitbox touches away from the
                                // player at 14 px per tick.
                                minions[i].setVelocity(14, 0);
                            } else {
                                minions[i].setVelocity(-14, 0);
                            }
                        }
                    }
                } else {
                    this.player.targetIndex = 1;
                    // The animation continues until its last frame. For type 24, frames 3 and 9 on
                    // even frame counts are treated as chain points instead and drop through to
                    // the branches below.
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
                            // player returns to the idle pose of the previous base type.
                            this.player.changeTypeTo(this.player.previousType + 3);
                        } else {
                            this.player.changeTypeTo(this.player.getType());
                        }
                        if (this.player.debugPoint) this.player.setVelocityX(0);
                    } else if (!GameConfig.keyHeld[5] && (chainTimer >= 7 || chainTimer <= 0)) {
                        if (this.player.getType() == 32
                                && screen.subScreen.skillUnlocked[QuestData.kindTwo]
                                && Character.mana >= 3) {
                            // Mana is deducted only when the special move actually starts, never
                            // when it cannot be afforded.
                            this.player.changeType(33); // sword combo
                            Character.mana -= 3;
                        } else {
                            this.player.changeTypeTo(this.player.previousType + 3);
                        }
                    } else if (GameConfig.stage < 3) {
                        this.player.changeType(20);
                    } else if (this.player.getType() == 24) {
                        // pick a random special move the player can afford
                        int dr = Canvas.frameCount() % 100;
                        if (dr > 75 && screen.subScreen.skillUnlocked[0] && Character.mana >= 3) {
                            this.player.changeType(29);
                            Character.mana -= 3;
                        } else if (dr <= 75 && dr > 55
                                && screen.subScreen.skillUnlocked[QuestData.kindOne] && Character.mana >= 3) {
                            this.player.changeType(32);
                            Character.mana -= 3;
                        } else if (dr <= 55 && dr > 35
                                && screen.subScreen.skillUnlocked[QuestData.kindFour] && Character.mana >= 8) {
                            this.player.changeType(31);
                            Character.mana -= 8;
                        } else if (dr <= 35 && dr > 15
                                && screen.subScreen.skillUnlocked[QuestData.kindThree] && Character.mana >= 5) {
                            this.player.changeType(34);
                            Character.mana -= 5;
                        } else if (dr <= 15 && dr > 0
                                && screen.subScreen.skillUnlocked[QuestData.kindFive] && Character.mana >= 10) {
                            this.player.changeType(30);
                            Character.mana -= 10;
                        } else {
                            this.player.changeTypeTo(this.player.previousType + 1);
                        }
                    } else if (this.player.getType() == 32
                            && screen.subScreen.skillUnlocked[QuestData.kindTwo] && Character.mana >= 3) {
                        this.player.changeType(33); // sword combo
                        Character.mana -= 3;
                    } else {
                        this.player.changeType(24);
                    }

                    for (int i = 0; this.enemies != null && i < this.enemies.length; i++) {
                        if (this.enemies[i] == null || !this.enemies[i].isEnabled()) continue;
                        if (!TileMap.isVisible(this.enemies[i].getX(),
                                             this.enemies[i].getY(),
                                             this.enemies[i].getFrameWidth()  >> 1,
                                             this.enemies[i].getFrameHeight() >> 1)) continue;
                        // Only enemy types 100..114 take hits from this attack scan. Enemies whose
                        // half-size box is off screen are skipped first.
                        if (this.enemies[i].type2 <= 114 && this.enemies[i].type2 >= 100) {
                            if (this.player.hitTest2(
                                    this.enemies[i].hitX, this.enemies[i].hitY,
                                    this.enemies[i].hitWidth, this.enemies[i].hitHeight)
                                    && this.enemies[i].blinkTimer <= 0) {
                                // Resets the enemy's state counter on a hit. The counter is also
                                // used below to damp vertical speed.
                                this.enemies[i].state = 0;
                                performAttack(this.enemies[i], true, this.player.getType());
                            }
                            // After more than 5 ticks moving faster than 2 px per tick vertically,
                            // the speed drops to ±1 and the counter restarts.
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
                // Once set, boundsDisabled stays true here, so a dead player keeps ignoring
                // collision.
                if (Character.health <= 0 || this.player.boundsDisabled) {
                    this.player.boundsDisabled = true;
                }
                // Type 35 stands still. The other two knock the player back 7 px opposite to the
                // facing direction until the last frame.
                if (this.player.getType() == 35) {
                    this.player.setVelocity(0, 0);
                } else if (this.player.getDirection() == 2) {
                    this.player.setVelocity(7, 0);
                } else {
                    this.player.setVelocity(-7, 0);
                }
                if (this.player.getFrame() == this.player.getFrameCount() - 1) {
                    this.player.setVelocity(0, 0);
                    this.player.changeTypeTo(this.player.previousType + 3);
                } else {
                    this.player.changeTypeTo(this.player.getType());
                }

            } else {
                // Any vertical speed picks the rise or fall pose, with stages below 3 using their
                // own pose set. Horizontal keys are ignored while moving vertically.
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
                    // Offsets from previousType: +1 is the base pose, +2 the walk and +3 the idle.
                    this.player.changeTypeTo(this.player.previousType + 2);
                } else if (GameConfig.keyHeld[6]) {
                    this.player.setVelocity(7, 0);
                    this.player.changeTypeTo(this.player.previousType + 2);
                } else {
                    this.player.setVelocity(0, 0);
                    this.player.changeTypeTo(this.player.previousType + 3);
                }
            }

            // ── Movement direction keys ──────────────────────────
            if (this.player.debugPoint) {
                if (GameConfig.keyHeld[1]) {
                    setMoveDirection(1);
                } else if (GameConfig.keyHeld[2]) {
                    setMoveDirection(2);
                } else if (GameConfig.keyHeld[3]) {
                    setMoveDirection(3);
                }
            }

            // ── Clamp player X to level bounds ───────────────────
            if (GameConfig.stage != 10 && GameConfig.stage != 2 && GameConfig.stage != 23 && GameConfig.stage != 28) {
                if (this.player.getX() < GameConfig.screenX + (GameConfig.spriteWidth >> 1)) {
                    this.player.setPositionXY(GameConfig.screenX + (GameConfig.spriteWidth >> 1),
                                              this.player.getY());
                }
                if (this.player.getX() > GameConfig.timeLimit - GameConfig.spriteWidth) {
                    this.player.setPositionXY(GameConfig.timeLimit - GameConfig.spriteWidth,
                                              this.player.getY());
                }
            } else {
                int emptySlots = 0;
                if (this.enemies != null) {
                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] == null) emptySlots++;
                    }
                }
                // When at least one enemy slot is filled in those stages, the player is held
                // between half a sprite width and x=180.
                if (this.enemies != null && emptySlots != this.enemies.length) {
                    if (this.player.getX() < GameConfig.spriteWidth >> 1) {
                        this.player.setPositionXY(GameConfig.spriteWidth >> 1, this.player.getY());
                    }
                    if (this.player.getX() > 180) {
                        this.player.setPositionXY(180, this.player.getY());
                    }
                } else {
                    if (this.player.getX() < GameConfig.screenX + (GameConfig.spriteWidth >> 1)) {
                        this.player.setPositionXY(GameConfig.screenX + (GameConfig.spriteWidth >> 1),
                                                  this.player.getY());
                    }
                    if (this.player.getX() > GameConfig.timeLimit - GameConfig.spriteWidth) {
                        this.player.setPositionXY(GameConfig.timeLimit - GameConfig.spriteWidth,
                                                  this.player.getY());
                    }
                }
            }

            // ── Per-enemy quest checks ────────────────────────────
            if (this.enemies != null) {
                for (int i = 0; i < this.enemies.length; i++) {
                    if (this.enemies[i] == null) continue;
                    this.enemies[i].effectType = 0;

                    // Each quest index names the enemy type and stage that receive the quest
                    // marker.
                    boolean focusedQuestEnemy =
                            (QuestData.index == 7  && this.enemies[i].type2 == 58 && GameConfig.stage == 3) ||
                            (QuestData.index == 8  && this.enemies[i].type2 == 65 && GameConfig.stage == 3) ||
                            (QuestData.index == 9  && this.enemies[i].type2 == 62 && GameConfig.stage == 3) ||
                            (QuestData.index == 10 && this.enemies[i].type2 == 59 && GameConfig.stage == 3) ||
                            (QuestData.index == 11 && this.enemies[i].type2 == 65 && GameConfig.stage == 3) ||
                            (QuestData.index == 12 && this.enemies[i].type2 == 57 && GameConfig.stage == 11) ||
                            (QuestData.index == 13 && this.enemies[i].type2 == 64 && GameConfig.stage == 11) ||
                            (QuestData.index == 14 && this.enemies[i].type2 == 60 && GameConfig.stage == 11) ||
                            (QuestData.index == 15 && this.enemies[i].type2 == 63 && GameConfig.stage == 11) ||
                            (QuestData.index == 16 && this.enemies[i].type2 == 67 && GameConfig.stage == 11) ||
                            (QuestData.index == 17 && this.enemies[i].type2 == 61 && GameConfig.stage == 11) ||
                            (QuestData.index == 18 && this.enemies[i].type2 == 67 && GameConfig.stage == 11) ||
                            (QuestData.index == 19 && this.enemies[i].type2 == 63 && GameConfig.stage == 11) ||
                            (QuestData.index == 20 && this.enemies[i].type2 == 67 && GameConfig.stage == 11) ||
                        (QuestData.index == 22 && this.enemies[i].type2 == 63 && GameConfig.stage == 11) ||
                        (QuestData.index == 21 && this.enemies[i].type2 == 67 && GameConfig.stage == 11) ||
                        (QuestData.index == 23 && this.enemies[i].type2 == 61 && GameConfig.stage == 11) ||
                        (QuestData.index == 24 && this.enemies[i].type2 == 61 && GameConfig.stage == 11) ||
                        (QuestData.index == 25 && this.enemies[i].type2 == 61 && GameConfig.stage == 11) ||
                        (QuestData.index == 26 && this.enemies[i].type2 == 61 && GameConfig.stage == 11) ||
                        (QuestData.index == 27 && this.enemies[i].type2 == 67 && GameConfig.stage == 11) ||
                        (QuestData.index == 28 && this.enemies[i].type2 == 67 && GameConfig.stage == 11) ||
                        (QuestData.index == 29 && this.enemies[i].type2 == 67 && GameConfig.stage == 11) ||
                        (QuestData.index == 30 && this.enemies[i].type2 == 67 && GameConfig.stage == 11) ||
                        (QuestData.index == 31 && this.enemies[i].type2 == 61 && GameConfig.stage == 11) ||
                        (QuestData.index == 32 && this.enemies[i].type2 == 61 && GameConfig.stage == 11) ||
                        (QuestData.index == 33 && this.enemies[i].type2 == 61 && GameConfig.stage == 11) ||
                        (QuestData.index == 34 && this.enemies[i].type2 == 61 && GameConfig.stage == 11)
                            ;

                    if (focusedQuestEnemy) {
                        // The slot count is cast to a byte, so values above 127 would wrap.
                        this.enemies[i].effectType = (byte) QuestData.slotCount;
                    }
                    // Runs once per non-null enemy, not once per tick.
                    checkLevelUnlock(false);

                    if (QuestData.index == 9 && QuestData.slotCount != 3) {
                        this.indicators[1].setEnabled(true);
                        // Quest 9 turns indicator 1 on until three slots are filled. Record state
                        // 2 on stage 3 hides both indicators instead.
                        if (EnemyAi.recordState == 2 && GameConfig.stage == 3) {
                            EnemyAi.facingLeft = true;
                            this.indicators[0].setEnabled(false);
                            this.indicators[1].setEnabled(false);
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
        if (this.partner != null) this.partner.nextFrame();
        if ((GameConfig.stage == 2 || GameConfig.stage == 10
                || GameConfig.stage == 23 || GameConfig.stage == 28
                || GameConfig.stage == 47) && animating) {
            triggerLevelEvent(GameConfig.stage);
            this.player.debugPoint = true;
        }

        // ── Phase 4: falling → test for ground collision ─────────
        if (this.player.getVelocityY() > 0) {
            int tileType = this.player.tileType;
            if (getLevelOffset(tileType) != -1) {
                this.player.debugPoint = true;

                if (GameConfig.stage == 0) {
                    this.player.changeType(123);
                } else if (GameConfig.stage < 3) {
                    this.player.changeType(22);
                } else {
                    this.player.changeType(26);
                }

                int y = this.player.getY();
                // Snaps the feet to 12 px inside the tile row. With a tileHeight of 16 and y=70,
                // the row is 4 and the new y is 76.
                int gridRow = y / GameConfig.tileHeight;
                this.player.setPositionXY(this.player.getX(),
                        gridRow * GameConfig.tileHeight + getLevelOffset(this.player.tileType));
                this.player.setVelocity(0, 0);
                if (this.partner != null) this.partner.setVelocity(0, 0);
                // Clearing both flags returns control to the grounded phase on the next tick.
                // Clearing held keys stops a key pressed during the fall from acting immediately.
                Clock.introWalking = false;
                Clock.airborne = false;
                Clock.dirty = true;
                GameConfig.clearKeyHeld();
                if (animating) {
                    triggerLevelEvent(GameConfig.stage);
                }
                if (this.partner != null) this.partner.setDirection(0);
                this.player.blinkTimer = 0;
                return;
            }
        }

        // ── Apply gravity ─────────────────────────────────────────
        int newVelY = GameConfig.speed + this.player.getVelocityY();
        this.player.setVelocity(0, newVelY);
        this.player.moveByVelocity();
    }

    /** Landing offset inside a tile row for solid tile types, -1 for the others. */
    private static int getLevelOffset(int stage) {
        switch (stage) {
            case 0: case 1: case 2: case 3: case 4:
            case 16: case 17: case 18: case 19:
                return 12;
            default:
                return -1;
        }
    }

    /**
     * Loads this stage's background and wraps it in an effect layer. Any failure is only logged,
     * and effectBg then stays as it was.
     */
    private void loadBackground() {
            try {
                binReader = new BinReader("bg", 10, 0);
                binReader.open();
                System.out.println("C.getEffectBg(gData.level):" + Clock.getEffectBg(GameConfig.stage));
                System.out.println("gData.level:" + GameConfig.stage);
                bg = binReader.readImage(Clock.getEffectBg(GameConfig.stage));
                binReader.close();
                // The reader is released before the image is used, so only the decoded image stays
                // in memory.
                binReader.release();
                binReader = null;
                // Stage 11 keeps the plain bg image and gets no effect layer.
                if (GameConfig.stage == 11) {
                    return;
                }
                effectBg = new BgLayer();
                effectBg.init(bg, 1, 5, 2);
                // After the image is handed to the layer, the field is dropped so that only
                // effectBg refers to it.
                bg = null;
            } catch (Exception ex) {
                System.out.println("初始化水纹出错");
                ex.printStackTrace();
            }
    }
}
