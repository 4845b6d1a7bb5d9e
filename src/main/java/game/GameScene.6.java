package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import lib.game.display.Canvas;
import lib.game.layer.BgLayer;
import lib.game.world.map.Effects;
import lib.game.world.map.TileMap;
import game.sprite.Sprite;
import game.ai.ActorFactory;
import game.ai.Enemy;
import game.ai.EnemyAi;

/**
 * Scene logic for the partner's special moves: spawns short-lived actors into the allies array,
 * turns caught shots into bullets2 entries, and resolves their hits on enemies each frame.
 */
public final class GameScene {

    /**
     * Both indices start at -1, which means nothing is selected or pending.
     */
    private int selectedIndex = -1;
    private int pendingIndex = -1;

    private GameCore host;
    private boolean ready = true;
    private int attackRange = 40;
    public int counter2 = 0;

    private int timer = 0;

    private String title = Strings.texts[64];
    private String percentSign = "%";

    private BgLayer animator;
    private Image background;

    private TileMap tileMap = null;
    public Hero player = null;
    public Hero partner = null;

    private EnemyAi layout = null;
    private Enemy[] allies = null;
    private Sprite[] effects = new Sprite[2];
    public Enemy[] enemies = null;
    private Enemy[] reserve = null;
    private Enemy[] projectiles = null;

    public static int difficulty = 2;
    private Enemy[] bullets2 = new Enemy[10];
    public static boolean paused2 = false;
    public static int cameraX;

    public static boolean debugMode = false;

    private int frameCounter = 0;
    private boolean[] hitFlags;
    private int attackDelay = 10;
    private int boundTop = 5;
    private int boundRight = 100;
    private int attackStep = 0;

    private boolean dirty2 = false;

    private int foundX = 0;
    private int foundY = 0;
    private static int encounterCount = 0;

    /**
     * Runs once per frame. When the partner is present it places the partner on the map, moves the
     * layout towards the player and draws the partner. Then it runs one of two branches: the meter
     * mini-game while paused2 is set, and move handling otherwise.
     */
    private void updatePartner() {
        if (this.partner != null) {
            this.partner.placeOnMap(this.tileMap);
            this.layout.approach(this.player.getX(), this.player.getY());
            this.partner.render();
            if (paused2) {
                this.updateLabels();
                Graphics g = Canvas.graphics;
                // meter bar in the top right corner
                int barWidth = this.boundRight + 4;
                // The bar is right-aligned to a 240-pixel-wide screen with a 5-pixel margin. With
                // boundRight = 100 the bar is 104 wide and its left edge sits at 240 - 104 - 5 =
                // 131.
                int barLeft = 240 - barWidth - 5;
                g.setColor(0);
                g.fillRect(barLeft, 20, barWidth, 15);
                g.setColor(16776960);
                // The fill width follows attackDelay, inset 2 pixels per side for the outer fill
                // and 4 for the inner one. With attackDelay = 10 the widths are 6 and 2. Any
                // attackDelay below 8 gives a negative inner width.
                g.fillRect(barLeft + 2, 22, this.attackDelay - 4, 11);
                g.setColor(16776960);
                g.fillRect(barLeft + 4, 24, this.attackDelay - 8, 7);
                // frameCounter wraps at 20, so a new falling ally is tried once every 20 frames.
                // Each try fills at most one empty slot, and allies holds difficulty slots.
                if (this.frameCounter == 0) {
                    this.partner.changeTypeTo(12);
                    if (this.allies == null) {
                        this.allies = new Enemy[difficulty];
                    }

                    for (int i = 0; i < this.allies.length; ++i) {
                        if (this.allies[i] == null) {
                            this.allies[i] = ActorFactory.create(13, false);
                            this.allies[i].setPosition(this.partner.getX() + 5, this.partner.getY() + 15);
                            this.allies[i].setVelocity(0, 14);
                            this.allies[i].setEnabled(true);
                            // knockbackTimer carries the amount this ally adds to attackDelay when
                            // it hits; it is read and then cleared on contact.
                            this.allies[i].knockbackTimer = this.boundTop;
                            break;
                        }
                    }
                }

                meter: {
                    if (this.allies != null) {
                        for (int i = 0; i < this.allies.length; ++i) {
                            if (this.allies[i] != null) {
                                // The hit box is anchored at the bottom-centre of the frame and
                                // raised by 10 pixels. It is set before the move, so the test uses
                                // last frame's position plus the new velocity step.
                                this.allies[i].hitX = this.allies[i].getX() - (this.allies[i].getFrameWidth() >> 1);
                                this.allies[i].hitY = this.allies[i].getY() - this.allies[i].getFrameHeight() + 10;
                                this.allies[i].moveByVelocity();
                                if (this.allies[i].isEnabled()
                                        && this.allies[i].hitTest1(this.enemies[0].hitX, this.enemies[0].hitY, this.enemies[0].hitWidth, this.enemies[0].hitHeight)) {
                                    // Only a moving ally scores. Allies spawn with zero X
                                    // velocity, so they count only once something else has given
                                    // them sideways speed.
                                    if (this.allies[i].getVelocityX() != 0) {
                                        this.enemies[0].changeTypeTo(76);
                                        TileMap.dirty = true;
                                        // Clearing knockbackTimer means a second contact from the
                                        // same ally adds nothing. The sum is capped at boundRight.
                                        this.attackDelay += this.allies[i].knockbackTimer;
                                        this.allies[i].knockbackTimer = 0;
                                        if (this.attackDelay > this.boundRight) {
                                            this.attackDelay = this.boundRight;
                                        }

                                        this.allies[i].setEnabled(false);
                                    }
                                }

                                // A full meter ends the mini-game. Once host state 42 is set,
                                // labelled break meter skips the drawing, the counter step and the
                                // ally cleanup for this frame.
                                if (this.attackDelay == this.boundRight) {
                                    if (this.host.screen.playing) {
                                        this.host.screen.refresh();
                                    }

                                    this.host.setState(42, true);
                                    break meter;
                                }
                            }
                        }
                    }

                    if (this.allies != null) {
                        for (int i = 0; i < this.allies.length; ++i) {
                            if (this.allies[i] != null) {
                                this.allies[i].render();
                            }
                        }
                    }

                    this.frameCounter++;
                    // Keeps frameCounter in 0..19 so the spawn check at frameCounter == 0 fires
                    // every 20th frame.
                    this.frameCounter %= 20;
                    this.partner.setDirection(0);
                    if (this.allies != null) {
                        for (int i = 0; i < this.allies.length; ++i) {
                            if (this.allies[i] != null) {
                                deactivateIfOffscreen(this.allies[i]);
                                if (!this.allies[i].isEnabled()) {
                                    // Disabled allies are cleared here so their slots can be
                                    // filled by the next spawn.
                                    this.allies[i] = null;
                                }
                            }
                        }
                    }
                }

                // Once enemies[0] is left of the screen's midpoint (scroll + 120), it is pushed
                // further left at 7 per frame.
                if (this.enemies[0].getX() < TileMap.scrollX + 120) {
                    this.enemies[0].setVelocityX(-7);
                }

                // Stops the player from moving past the screen's horizontal midpoint.
                if (this.player.getX() > TileMap.scrollX + 120) {
                    this.player.setPosition(TileMap.scrollX + 120, this.player.getY());
                }
            } else {
                this.partner.updateHitBoxes(16);
                if (!GameFlags.paused) {
                    // At phase 0 the AI phase state is reset. The view is centred and pause is
                    // cleared only when there are enemies.
                    if (EnemyAi.phase == 0) {
                        EnemyAi.phaseTimer = 0;
                        EnemyAi.phaseDone = false;
                        if (this.enemies == null) {
                            EnemyAi.phase = 0;
                        } else {
                            this.centerView();
                            this.setPause(false);
                        }
                    }

                    // The layout AI runs only while the host is not playing, or in debugMode.
                    if (!this.host.playing || debugMode) {
                        this.layout.update();
                    }
                }

                // Gold is awarded on frame 0 of each move type, so the grant recurs every time
                // that move's animation returns to frame 0. Type 14 also adds an amount that
                // scales with screen value 1 and Hero.rate. For example, with value 3 and rate 50
                // that adds 3 * 20 * 50 / 100 = 30.
                if (this.partner.getType() == 14) {
                    if (this.partner.getFrame() == 0) {
                        Hero.gold = Numbers.add(Hero.gold, 20);
                        Hero.gold = Numbers.addCapped(Hero.gold, this.host.screen.values[1] * 20 * Hero.rate / 100, Hero.rate);
                    }
                } else if (this.partner.getType() == 4) {
                    if (this.partner.getFrame() == 0) {
                        Hero.gold = Numbers.add(Hero.gold, 8);
                    }
                } else if (this.partner.getType() == 2) {
                    if (this.partner.getFrame() == 0) {
                        Hero.gold = Numbers.add(Hero.gold, 10);
                    }
                } else if (this.partner.getType() == 6) {
                    if (this.partner.getFrame() == 0) {
                        Hero.gold = Numbers.add(Hero.gold, 10);
                    }
                } else if (this.partner.getType() == 11) {
                    if (this.partner.getFrame() == 0) {
                        Hero.gold = Numbers.add(Hero.gold, 15);
                    }
                } else if (this.partner.getType() == 0) {
                    if (this.partner.getFrame() == 0) {
                        Hero.gold = Numbers.add(Hero.gold, 20);
                    }
                } else if (this.partner.getType() == 12) {
                    if (this.partner.getFrame() == 0) {
                        Hero.gold = Numbers.add(Hero.gold, 25);
                    }
                }

                // Reflected shots are tested against every enemy. On the first hit the shot
                // attacks that enemy and is freed, and break stops it from hitting a second enemy
                // in the same frame.
                if (this.bullets2 != null) {
                    for (int i = 0; i < this.bullets2.length; ++i) {
                        if (this.bullets2[i] != null && this.enemies != null) {
                            for (int j = 0; j < this.enemies.length; ++j) {
                                if (this.enemies[j] != null) {
                                    this.bullets2[i].setHitSize(30, 30);
                                    this.bullets2[i].hitX = this.bullets2[i].getX() - (this.bullets2[i].getFrameWidth() >> 1);
                                    this.bullets2[i].hitY = this.bullets2[i].getY() - this.bullets2[i].getFrameHeight();
                                    if (this.bullets2[i].hitTest1(this.enemies[j].hitX, this.enemies[j].hitY, this.enemies[j].hitWidth, this.enemies[j].hitHeight)) {
                                        this.performAttack(this.enemies[j], false, -1);
                                        this.bullets2[i].setEnabled(false);
                                        this.bullets2[i] = null;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // For move type 2, frames after 0 open a 40x60 box on the side the partner faces.
                // Shots caught in view are moved into a free bullets2 slot with their X velocity
                // reversed.
                if (this.partner.getType() == 2) {
                    if (this.bullets2 == null) {
                        this.bullets2 = new Enemy[10];
                    }

                    if (this.partner.getFrame() != 0) {
                        this.partner.setHitSize(40, 60);
                        this.partner.hitX = this.partner.getDirection() == 0 ? this.partner.getX() : this.partner.getX() - this.partner.hitWidth;
                        this.partner.hitY = this.partner.getY() - this.partner.hitHeight;

                        // reflect shots caught in the partner's hit box
                        for (int i = 0; this.projectiles != null && i < this.projectiles.length; ++i) {
                            // A shot of type 136 whose type2 is 21 is not reflected. Other
                            // type-136 shots are turned into type 81 first.
                            if (this.projectiles[i] != null && (this.projectiles[i].type2 != 21 || this.projectiles[i].getType() != 136)) {
                                if (this.projectiles[i].getType() == 136) {
                                    this.projectiles[i].changeTypeTo(81);
                                }

                                if (this.isInView(this.projectiles[i])) {
                                    for (int slot = 0; slot < this.bullets2.length; ++slot) {
                                        if (this.bullets2[slot] == null) {
                                            this.bullets2[slot] = this.projectiles[i];
                                            this.bullets2[slot].setVelocityX(-this.bullets2[slot].getVelocityX());
                                            this.projectiles[i] = null;
                                            this.bullets2[slot].setFrame(0);
                                            // Returns right after one capture. This catches at
                                            // most one shot per frame and skips the rest of this
                                            // frame's update, including drawing bullets and
                                            // allies.
                                            return;
                                        }
                                    }
                                }
                            }
                        }

                        for (int i = 0; this.reserve != null && i < this.reserve.length; ++i) {
                            if (this.reserve[i] != null && this.isInView(this.reserve[i])) {
                                for (int slot = 0; slot < this.bullets2.length; ++slot) {
                                    if (this.bullets2[slot] == null) {
                                        this.bullets2[slot] = this.reserve[i];
                                        this.bullets2[slot].setVelocityX(-this.bullets2[slot].getVelocityX());
                                        this.reserve[i] = null;
                                        // Same as above for reserve actors: one capture per frame,
                                        // with an early return.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                } else if (this.partner.getType() == 0) {
                    // For move type 0 the secondary hit box is active only on frames 2 to 4. On
                    // other frames it keeps whatever was set before.
                    if (this.partner.getFrame() >= 2 && this.partner.getFrame() <= 4) {
                        int frameWidth = this.partner.getFrameWidth();
                        int drawX = this.partner.getDrawX();
                        int rightX = frameWidth - this.partner.getDrawX();
                        this.partner.hit2Width = 40;
                        this.partner.hit2Height = 40;
                        this.partner.hit2X = this.partner.getDirection() == 2 ? this.partner.getX() - drawX : this.partner.getX() - rightX + frameWidth - drawX;
                        this.partner.hit2Y = this.partner.getY() + 100;
                    }

                    for (int i = 0; this.enemies != null && i < this.enemies.length; ++i) {
                        if (this.enemies[i] != null
                                && (this.partner.hitTest2(this.enemies[i].getX(), this.enemies[i].getY(), this.enemies[i].getFrameWidth() >> 1, this.enemies[i].getFrameHeight() >> 1)
                                || this.partner.hitTest2(this.enemies[i].spawnCount - 15, this.enemies[i].speed2 - 15, 30, 30)
                                && (GameData.stageId == 2 || GameData.stageId == 10 || GameData.stageId == 23 || GameData.stageId == 28))) {
                            this.performAttack(this.enemies[i], false, 0);
                        }
                    }
                } else {
                    // Other move types collapse the secondary hit box to zero size at (-1, -1) so
                    // no hitTest2 can land.
                    this.partner.hit2Width = 0;
                    this.partner.hit2Height = 0;
                    this.partner.hit2X = -1;
                    this.partner.hit2Y = -1;
                }

                if (this.partner.getType() == 12) {
                    // On type 12's last frame, one type-15 ally is spawned once, only while allies
                    // is null. extraOffset = 50 is the frame count it lives for.
                    if (this.partner.getFrame() == this.partner.getFrameCount() - 1 && this.allies == null) {
                        this.allies = new Enemy[1];
                        this.allies[0] = ActorFactory.create(15, false);
                        this.allies[0].setPosition(this.partner.getX(), this.partner.getY());
                        this.allies[0].setVelocity(0, 0);
                        this.allies[0].extraOffset = 50;
                        this.allies[0].setDirection(this.player.getDirection() == 0 ? 0 : 2);
                    }
                } else if (this.partner.getType() == 3) {
                    if (this.partner.getFrame() == this.partner.getFrameCount() - 1 || this.partner.getFrame() == 3) {
                        if (this.allies == null) {
                            // The type-3 arrays are sized difficulty * 4 (8 at difficulty 2). Each
                            // qualifying frame fills one slot and awards 30 gold, so the award
                            // stops once every slot is taken.
                            this.hitFlags = new boolean[difficulty << 2];
                            this.allies = new Enemy[difficulty << 2];
                        }

                        for (int i = 0; i < this.allies.length; ++i) {
                            if (this.allies[i] == null) {
                                Hero.gold = Numbers.add(Hero.gold, 30);
                                this.allies[i] = ActorFactory.create(16, false);
                                this.allies[i].setEnabled(true);
                                this.allies[i].setPosition(this.partner.getX() + (this.partner.getDirection() == 0 ? 30 : -30), this.partner.getY());
                                this.allies[i].setVelocity(15, 15);
                                break;
                            }
                        }
                    }
                } else if (this.partner.getType() != 8 && this.partner.getType() != 10) {
                    if (this.partner.getType() == 11) {
                        if (this.partner.getFrame() == 4 && this.allies == null) {
                            this.allies = new Enemy[1];

                            for (int i = 0; i < this.allies.length; ++i) {
                                this.allies[i] = ActorFactory.create(19, false);
                                this.allies[i].setPosition(this.partner.getX() + (this.partner.getDirection() == 0 ? 45 : -45), this.partner.getY() + 10);
                                this.allies[i].setVelocity(this.partner.getDirection() == 0 ? 10 : -10, 10);
                            }
                        }
                    } else if (this.partner.getType() == 6 && this.partner.getFrame() == 2 && this.allies == null) {
                        this.allies = new Enemy[1];

                        for (int i = 0; i < this.allies.length; ++i) {
                            this.allies[i] = ActorFactory.create(18, false);
                            this.allies[i].setPosition(this.partner.getX() + (this.partner.getDirection() == 0 ? 30 : -30), this.partner.getY() + 10);
                            this.allies[i].setVelocity(this.partner.getDirection() == 0 ? 10 : -10, 10);
                        }
                    }
                } else if (this.partner.getFrame() == 1 || this.partner.getFrame() == 2) {
                    if (this.allies == null) {
                        this.allies = new Enemy[1];

                        for (int i = 0; i < this.allies.length; ++i) {
                            this.allies[i] = ActorFactory.create(17, false);
                            this.allies[i].setPosition(this.partner.getX() + (this.partner.getDirection() == 0 ? 60 : -60), this.partner.getY() - 20);
                            this.allies[i].setVelocity(this.partner.getDirection() == 0 ? 10 : -10, 0);
                        }
                    }
                }

                if (this.bullets2 != null) {
                    for (int i = 0; i < this.bullets2.length; ++i) {
                        if (this.bullets2[i] != null && this.bullets2[i].isEnabled()) {
                            this.bullets2[i].render();
                            this.bullets2[i].moveByVelocity();
                        }

                        // This is checked even for null or disabled entries; deactivateIfOffscreen
                        // accepts null. Any entry that ends up disabled is then freed.
                        deactivateIfOffscreen(this.bullets2[i]);
                        if (this.bullets2 != null && this.bullets2[i] != null && !this.bullets2[i].isEnabled()) {
                            this.bullets2[i] = null;
                        }
                    }
                }

                if (this.allies != null) {
                    allyHits:
                    for (int i = 0; i < this.allies.length; ++i) {
                        if (this.allies[i] != null && this.allies[i].isEnabled()) {
                            for (int j = 0; this.enemies != null && j < this.enemies.length; ++j) {
                                if (this.enemies[j] != null && this.allies[i] != null) {
                                    this.allies[i].updateHitBoxes(this.allies[i].hitboxSize);
                                    // Type-16 allies hit through any of three boxes. An enemy
                                    // still blinking (blinkTimer > 0) is ignored.
                                    if (this.allies[i].type2 == 16) {
                                        if ((this.allies[i].hitTest2(this.enemies[j].hitX, this.enemies[j].hitY, this.enemies[j].hitWidth, this.enemies[j].hitHeight)
                                                || this.allies[i].hitTest2(this.enemies[j].spawnCount - 15, this.enemies[j].speed2 - 15, 30, 30)
                                                && (GameData.stageId == 2 || GameData.stageId == 10 || GameData.stageId == 23 || GameData.stageId == 28)
                                                || this.allies[i].hitTest2(
                                                this.enemies[j].getX(),
                                                this.enemies[j].getY(),
                                                this.enemies[j].getFrameWidth() >> 1,
                                                this.enemies[j].getFrameHeight() >> 1
                                        ))
                                                && this.enemies[j].blinkTimer <= 0) {
                                            this.allies[i].changeTypeTo(139);
                                            this.performAttack(this.enemies[j], false, 3);
                                            // This disables allies[0], not allies[i], when the
                                            // struck enemy has boundsDisabled. It then leaves all
                                            // ally hit processing for this frame.
                                            if (this.allies[i].type2 == 16 && this.enemies[j].boundsDisabled) {
                                                int first = 0;
                                                if (first < this.allies.length) {
                                                    this.allies[first].setEnabled(false);
                                                    break allyHits;
                                                }
                                            }
                                        }

                                        // After changing to type 139 the ally is freed, and break
                                        // stops it from hitting further enemies.
                                        if (this.allies[i].getType() == 139) {
                                            this.allies[i].setEnabled(false);
                                            this.allies[i] = null;
                                            break;
                                        }
                                    } else if ((this.allies[i].hitTest2(this.enemies[j].hitX, this.enemies[j].hitY, this.enemies[j].hitWidth, this.enemies[j].hitHeight)
                                            || this.allies[i].hitTest2(
                                            this.enemies[j].getX(),
                                            this.enemies[j].getY(),
                                            this.enemies[j].getFrameWidth() >> 1,
                                            this.enemies[j].getFrameHeight() >> 1
                                    ))
                                            && this.enemies[j].blinkTimer <= 0) {
                                        // The blink is reset before the attack, so the same enemy
                                        // ignores other allies' hits while blinkTimer stays above
                                        // 0.
                                        this.enemies[j].resetBlink();
                                        int attackType = -1;
                                        // Maps the ally's spawn type to the attack type passed to
                                        // performAttack. Any other type passes -1.
                                        switch (this.allies[i].type2) {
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

                if (this.allies != null) {
                    for (int i = 0; i < this.allies.length; ++i) {
                        if (this.allies[i] != null && this.allies[i].isEnabled()) {
                            if (this.allies[i].type2 == 15) {
                                // Type-15 allies get Effects.apply both before and after
                                // rendering. Zero vertical velocity afterwards switches them to
                                // type 13.
                                Effects.apply(this.allies[i], this.tileMap);
                            }

                            this.allies[i].updateHitBoxes(this.allies[i].hitboxSize);
                            this.allies[i].render();
                            if (this.allies[i].type2 == 15) {
                                Effects.apply(this.allies[i], this.tileMap);
                                if (this.allies[i].getVelocityY() == 0) {
                                    this.allies[i].changeTypeTo(13);
                                }

                                if (this.allies[i].extraOffset > 0) {
                                    this.allies[i].extraOffset--;
                                }

                                // The ally is freed when its extraOffset countdown runs out or it
                                // was disabled.
                                if (this.allies[i].extraOffset <= 0 || !this.allies[i].isEnabled()) {
                                    this.allies[i].setEnabled(false);
                                    this.allies[i] = null;
                                }
                            } else if (this.allies[i].type2 == 16) {
                                this.allies[i].moveByVelocity();
                                Enemy homing = this.allies[i];
                                // steer towards the first visible enemy
                                if (GameData.stageId != 3 && GameData.stageId != 11) {
                                    if (this.enemies == null) {
                                        setDirection(homing, 1);
                                        deactivateIfOffscreen(homing);
                                    } else {
                                        // The count checks only for any enemy in view. Steering
                                        // then follows the first in-view enemy that is enabled and
                                        // not a unit type. If none qualifies, the direction is
                                        // left unchanged.
                                        int visible = 0;
                                        for (int j = 0; j < this.enemies.length; ++j) {
                                            if (this.enemies[j] != null
                                                    && TileMap.inView(
                                                    this.enemies[j].getX(),
                                                    this.enemies[j].getY(),
                                                    this.enemies[j].getFrameWidth() >> 1,
                                                    this.enemies[j].getFrameHeight() >> 1
                                            )) {
                                                visible++;
                                            }
                                        }

                                        if (visible != 0) {
                                            for (int j = 0; j < this.enemies.length; ++j) {
                                                if (this.enemies[j] != null
                                                        && !isUnitType(this.enemies[j])
                                                        && this.enemies[j].isEnabled()
                                                        && TileMap.inView(
                                                        this.enemies[j].getX(), this.enemies[j].getY(), this.enemies[j].getFrameWidth() >> 1, this.enemies[j].getFrameHeight() >> 1
                                                )) {
                                                    // The target's position is stored in cellHeight and
                                                    // cellWidth, which hold x and y in that order.
                                                    homing.cellHeight = this.enemies[j].getX();
                                                    homing.cellWidth = this.enemies[j].getY();
                                                    int dx = homing.cellHeight - homing.getX();
                                                    int dy = homing.cellWidth - homing.getY();
                                                    // X is corrected first while more than 10 pixels
                                                    // off, then Y. Within 10 on both axes the last
                                                    // direction is kept.
                                                    if (Math.abs(dx) > 10) {
                                                        if (dx > 0) {
                                                            setDirection(homing, 4);
                                                        } else {
                                                            setDirection(homing, 3);
                                                        }
                                                    } else if (Math.abs(dy) > 10) {
                                                        if (dy > 0) {
                                                            setDirection(homing, 2);
                                                        } else {
                                                            setDirection(homing, 1);
                                                        }
                                                    }

                                                    deactivateIfOffscreen(homing);
                                                    break;
                                                }
                                            }
                                        } else {
                                            setDirection(homing, 1);
                                            deactivateIfOffscreen(homing);
                                        }
                                    }
                                }
                            } else if (this.allies[i].type2 == 17) {
                                this.allies[i].moveByVelocity();
                                if (this.allies[i].getFrame() != this.allies[i].getFrameCount() - 1) {
                                    this.allies[i].changeTypeTo(146);
                                }
                            } else {
                                this.allies[i].moveByVelocity();
                            }

                            deactivateIfOffscreen(this.allies[i]);
                        } else {
                            this.allies[i] = null;
                        }
                    }
                }

                // When every slot is empty or disabled, allies is set back to null. This lets the
                // "allies == null" spawn checks fire again.
                int emptySlots = 0;
                if (this.allies != null) {
                    for (int i = 0; i < this.allies.length; ++i) {
                        if (this.allies[i] == null) {
                            ++emptySlots;
                        } else if (!this.allies[i].isEnabled()) {
                            this.allies[i] = null;
                            ++emptySlots;
                        }
                    }

                    if (emptySlots == this.allies.length) {
                        this.allies = null;
                    }
                }
            }
        }
    }

    /**
     * Forces type 138, then sets a 10-per-frame velocity. Dir 1 is up, 2 down, 3 left and 4 right,
     * with facing 6, 5, 3 and 0. Any other dir changes only the type.
     */
    private static void setDirection(Enemy player, int dir) {
        if (player.getType() != 138) {
            player.changeTypeTo(138);
        }

        switch (dir) {
            case 1:
                player.setVelocity(0, -10);
                if (player.getDirection() != 6) {
                    player.setDirection(6);
                }
                break;
            case 2:
                player.setVelocity(0, 10);
                if (player.getDirection() != 5) {
                    player.setDirection(5);
                }
                break;
            case 3:
                player.setVelocity(-10, 0);
                if (player.getDirection() != 3) {
                    player.setDirection(3);
                }
                break;
            case 4:
                player.setVelocity(10, 0);
                if (player.getDirection() != 0) {
                    player.setDirection(0);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Disables an entity outside the 240x320 view at the current scroll; null is ignored. The
     * edges themselves count as inside.
     */
    private static void deactivateIfOffscreen(Enemy entity) {
        if (entity == null) {
            return;
        }

        if (entity.getX() > 240 + TileMap.scrollX
                || entity.getX() < TileMap.scrollX
                || entity.getY() < TileMap.scrollY
                || entity.getY() > 320 + TileMap.scrollY) {
            entity.setEnabled(false);
        }
    }

    private void paintHud(Graphics g) {
        // Stage 11 draws a fixed background image in place of the animated layer.
        if (GameData.stageId == 11 && this.background != null) {
            g.drawImage(this.background, 0, 0, 20);
            return;
        }
        if (this.animator != null) {
            this.animator.draw(g, 0, -15, 20);
            // Steps the layer's scroll by -1 each time the HUD is painted.
            this.animator.setScroll(-1);
        }
    }
}
