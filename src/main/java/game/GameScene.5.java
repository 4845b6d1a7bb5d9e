package game;

import engine.core.layer.BgLayer;
import engine.core.system.Canvas;
import engine.core.world.map.Effects;
import engine.core.world.map.TileMap;
import game.sprite.Sprite;
import game.ai.ActorFactory;
import game.ai.Enemy;
import game.ai.EnemyAi;

public final class GameScene {
    private int stepCount = 5;
    private int selectedIndex = -1;
    private int lastIndex = -1;
    private GameCore parentCanvas;
    private int interval = 40;
    public int mode = 0;
    private String message = Strings.texts[64];
    private BgLayer bgLayer;
    private TileMap tileMap = null;
    public Character player = null;
    public Character companion = null;
    private EnemyAi enemyAi = null;
    private Sprite[] sprites = new Sprite[2];
    private Enemy currentEnemy = null;
    public Enemy[] sceneActors = null;
    private Enemy[] projectiles = null;
    private int[] projectileTimers = null;
    private Enemy[] minions = null;
    public static int level = 2;
    private int maxProjectiles = 1;
    private String[] lines;
    private static int bossPhase = 0;
    private static boolean initialized = false;
    public static int questMap;
    private boolean questPending = false;
    public static boolean eventActive = false;
    private boolean running = true;
    private byte ending = 0;
    private static boolean bossDefeated = false;
    private int timerStep = 10;
    private int timerSpeed = 5;
    private int timerMax = 100;
    private int timerValue = 0;
    private int hintCooldown = 100;

    // Kinds up to 67 are pickups and props; higher kinds are run by the enemy AI.
    private void updateEntity(Enemy enemy, boolean skipAi) {
        // Kind 4 only sets the recorder state on contact; it never disables itself, so it fires
        // again on every touching tick.
        if(enemy.kind <= 67) {
            if(enemy.kind == 4) {
                if(enemy.touches(player.hitX, player.hitY, player.hitW, player.hitH)) {
                    EnemyAi.recordState = 3;
                }
                return;
            }
            if(enemy.kind == 9) {
                // Type 116 is an uncollected coin; on contact it turns into 117, the pickup
                // animation, and 117 disables itself on its last frame.
                if(enemy.getType() == 116) {
                    if(enemy.touches(player.hitX, player.hitY, player.hitW, player.hitH)) {
                        enemy.changeType(117);
                        Numbers.playSound(17);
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
            } else if(enemy.kind == 6) {
                Effects.apply(enemy, tileMap);
                // Type 118 is an opened chest; it disables itself once its animation reaches the
                // last frame.
                if(enemy.getType() == 118) {
                    if(enemy.getFrame() == enemy.getFrameCount() - 1) {
                        enemy.setEnabled(false);
                    }
                    enemy.changeType(118);
                    return;
                }

                if(enemy.touches(player.hitX, player.hitY, player.hitW, player.hitH) && enemy.getType() == 128) {
                    // Before quest 14 step 2 the chest is locked and only shows a hint; hints are
                    // limited by hintCooldown, reset to 100 and counted down once per chest tick.
                    if(Strings.questId <= 14 && (Strings.questId != 14 || Strings.questStep != 2)) {
                        if(hintCooldown < 0) {
                            hintCooldown = 100;
                            parentCanvas.inventory.showMessage(Strings.texts[22], 15);
                        }
                    } else {
                        int slot;
                        // Opening costs one of bag item 8 and grants one random bag slot from 0 to
                        // 5; with no item 8, only a hint is shown.
                        if(parentCanvas.inventory.bagCounts[8] < 1) {
                            if(hintCooldown < 0) {
                                hintCooldown = 100;
                                parentCanvas.inventory.showMessage(Strings.texts[23], 15);
                            }
                        } else {
                            Numbers.playSound(17);
                            slot = Canvas.random() % 6;
                            parentCanvas.inventory.bagCounts[8]--;
                            parentCanvas.inventory.bagCounts[slot]++;
                            parentCanvas.inventory.showMessage(new StringBuffer().append(Strings.texts[21]).append(parentCanvas.inventory.bagNames[slot]).toString(), 15);
                            enemy.changeType(118);
                        }
                    }
                }

                // hintCooldown goes down on every update of every chest, so several chests on
                // screen shorten the wait.
                --hintCooldown;
                return;
            } else if(enemy.kind == 8) {
                if(enemy.touches(player.hitX, player.hitY, player.hitW, player.hitH)) {
                    Numbers.playSound(17);
                    collectDrop(8, enemy.itemIndex);
                    enemy.setEnabled(false);
                }
                return;
            } else if(enemy.kind == 10) {
                if(enemy.touches(player.hitX, player.hitY, player.hitW, player.hitH)) {
                    Numbers.playSound(17);
                    collectDrop(10, enemy.itemIndex);
                    enemy.setEnabled(false);
                }
                return;
            } else if(enemy.kind == 7) {
                if(enemy.touches(player.hitX, player.hitY, player.hitW, player.hitH)) {
                    Numbers.playSound(17);
                    collectDrop(7, enemy.questItemIndex);
                    enemy.setEnabled(false);
                }
                return;
            } else {
                enemy.nextFrame();
                return;
            }
        } else {
            if(!skipAi) {
                updateEnemy(enemy);
            }

        }
    }

    private void updateEnemy(Enemy enemy) {
        enemy.updateHitBoxes(enemy.hitBoxes);
        enemy.changeTypeTo(enemy.targetIndex + enemy.previousType);
        // State 11 is set after kill and spawnSkill, so a dead enemy is killed and rewarded only
        // once.
        if(enemy.aiState != 11 && isDead(enemy)) {
            kill(enemy);
            enemy.aiState = 11;
            spawnSkill(enemy);
        }

        if(enemy.aiState == 0) {
            enemy.targetIndex = 2;
            enemy.targetIndex = 2;
            moveSprite(enemy);
            // Idle state: wanders via moveSprite, then may switch to attack (state 1, on a coin
            // flip) or chase (state 3) only while the player is not in hurt recovery.
            if(enemy.inAttackRange(player.hitX, player.hitY, player.hitW, player.hitH) && player.hurtTimer <= 0 && Canvas.random() % 2 == 0) {
                enemy.aiState = 1;
            } else if(enemy.inChaseRange(player.hitX, player.hitY, player.hitW, player.hitH) && player.hurtTimer <= 0) {
                enemy.aiState = 3;
                // Kinds 106 and 102 are ranged: they skip chasing and go straight to the attack
                // state, which fires a projectile.
                if(enemy.kind == 106 || enemy.kind == 102) {
                    enemy.aiState = 1;
                }
            }

            // Bounce off the map edges by reversing velocity with the enemy's pivot speed; X and Y
            // are checked separately, so corners flip both axes.
            if(enemy.getX() < 0) {
                enemy.setVelocityX(enemy.pivotX);
            }

            if(enemy.getX() > tileMap.getWidth()) {
                enemy.setVelocityX(-enemy.pivotX);
            }

            if(enemy.getY() < 0) {
                enemy.setVelocityY(enemy.pivotY);
            }

            if(enemy.getY() > tileMap.getHeight()) {
                enemy.setVelocityY(-enemy.pivotY);
            }

            // On maps below 3 the enemy is also held inside a band from 160 below the view top to
            // 80 above the map bottom.
            if(GameData.mapId < 3) {
                if(enemy.getY() < TileMap.viewTop + 160) {
                    enemy.setVelocityY(enemy.pivotY);
                }

                if(enemy.getY() > tileMap.getHeight() - 80) {
                    enemy.setVelocityY(-enemy.pivotY);
                }
            }
        } else {
            int index;
            if(enemy.aiState == 1) {
                enemy.targetIndex = 1;
                enemy.updateHitBoxes(enemy.hitBoxes);
                if(enemy.kind == 106 || enemy.kind == 102) {
                    // A projectile is spawned only on the last attack frame, so a ranged attack
                    // fires once per animation cycle.
                    if(enemy.getFrame() == enemy.getFrameCount() - 1) {
                        // The projectile arrays are created lazily on first use and keep
                        // maxProjectiles slots; when all slots are taken, no shot fires but the
                        // enemy still returns to idle.
                        if(projectiles == null) {
                            projectiles = new Enemy[maxProjectiles];
                            projectileTimers = new int[maxProjectiles];
                        }

                        for(index = 0; index < projectiles.length; ++index) {
                            if(projectiles[index] == null) {
                                projectiles[index] = new Enemy(enemy.kind == 106?21:20, false);
                                if(enemy.direction == 0) {
                                    // Shots start 20 pixels ahead of the shooter, raised 30 for
                                    // kind 106 and 12 for kind 102, and travel 10 per step in the
                                    // facing direction (direction 0 is rightward).
                                    projectiles[index].setPosition(enemy.getX() + 20, enemy.getY() - (enemy.kind == 106?30:12));
                                    projectiles[index].setVelocity(10, 0);
                                } else {
                                    projectiles[index].setPosition(enemy.getX() - 20, enemy.getY() - (enemy.kind == 106?30:12));
                                    projectiles[index].setVelocity(-10, 0);
                                }
                                break;
                            }
                        }

                        enemy.aiState = 0;
                    }
                } else {
                    if(enemy.inAttackRange(player.hitX, player.hitY, player.hitW, player.hitH) && player.hurtTimer <= 0) {
                        enemy.setPause(-1);
                        if(enemy.kind == 104) {
                            enemy.getFrame();
                            int lastFrame = enemy.getFrameCount() - 1;
                        }

                        attackPlayer(enemy);
                    }

                    // Melee attacks end on the last animation frame whether or not the player was
                    // hit.
                    if(enemy.getFrame() == enemy.getFrameCount() - 1) {
                        enemy.aiState = 0;
                    }
                }
            } else if(enemy.aiState == 2) {
                (new StringBuffer()).append("2 frame:").append(enemy.getFrame()).toString();
                enemy.targetIndex = 0;
                if(enemy.isEnabled()) {
                    if(enemy.getFrame() == enemy.getFrameCount() - 1) {
                        enemy.setPause(-1);
                        enemy.aiState = 0;
                    }
                }
            } else if(enemy.aiState == 3) {
                // Chasing only updates on roughly one tick in three, which slows pursuit; other
                // ticks return early and keep the previous velocity.
                index = randomInt(3);
                if(index != 1) {
                    return;
                }

                enemy.targetIndex = 2;
                // The pivot speed acts as a dead zone: no X or Y change is made while the enemy is
                // within one step of the player on that axis.
                if(enemy.getX() > player.getX() + enemy.pivotX) {
                    enemy.setVelocityX(-enemy.pivotX);
                } else if(enemy.getX() < player.getX() - enemy.pivotX) {
                    enemy.setVelocityX(enemy.pivotX);
                }

                if(enemy.getY() > player.getY() + enemy.pivotY) {
                    enemy.setVelocityY(-enemy.pivotY);
                } else if(enemy.getY() < player.getY() - enemy.pivotY) {
                    enemy.setVelocityY(enemy.pivotY);
                }

                if(enemy.inAttackRange(player.hitX, player.hitY, player.hitW, player.hitH) && player.hurtTimer <= 0) {
                    enemy.aiState = 1;
                }
            } else if(enemy.aiState == 11) {
                enemy.targetIndex = 0;
                enemy.setFrame(0);
                enemy.setDirection(5);
                enemy.boundsDisabled = true;
                enemy.setVelocityY(enemy.getVelocityY() + GameData.gravity);
                enemy.setPosition(enemy.getX(), enemy.getY() + enemy.getVelocityY());
                updateDeath(enemy);
            }

        }
    }

    /**
     * Canvas.random() can be negative, so the remainder is made non-negative; for max 3 the
     * results are 0, 1 or 2.
     */
    private static int randomInt(int max) {
        return Math.abs(Canvas.random() % max);
    }

    public final void initSprites() {
        if(sceneActors == null) {
            sceneActors = new Enemy[3];
            sceneActors[0] = ActorFactory.create(65, true);
            sceneActors[1] = ActorFactory.create(110, true);
            sceneActors[0].changeType(109);
            // The opening actor starts at (240, 280) and walks left at 8 per step.
            sceneActors[0].setPosition(240, 280);
            sceneActors[0].setVelocity(-8, 0);
            sceneActors[0].setEnabled(true);
            sceneActors[2] = ActorFactory.create(5,false);
            sceneActors[2].setPosition(80,295);
            sceneActors[1].level = 17;
            sceneActors[1].initStats(sceneActors[1].level, false, EnemyAi.step);
            sceneActors[1].aiState = 1;
            Enemy actor = sceneActors[1];
            actor.createShadow(-1);
            actor.shadow.bindFrames("enemydata", 20);
            actor.shadow.setEnabled(false);
            actor.shadowFinished = false;
        }

    }

    public final void initBossSprites() {
        if(sceneActors == null) {
            bossPhase = 0;
            sceneActors = new Enemy[1];
            sceneActors[0] = ActorFactory.create(111, true);
            sceneActors[0].changeType(133);
            sceneActors[0].setFrame(0);
            // Centres the boss horizontally on a 480-wide area and stands it on a floor at 320;
            // for example, width 80 and height 100 give (200, 220).
            sceneActors[0].setPosition(240 - (GameData.spriteWidth >> 1), 320 - GameData.spriteHeight);
            sceneActors[0].level = 19;
            sceneActors[0].initStats(sceneActors[0].level, false, EnemyAi.step);
            sceneActors[0].aiState = 5;
            Enemy actor = sceneActors[0];
            actor.createShadow(-1);
            actor.shadow.bindFrames("enemydata", 20);
            actor.shadow.setEnabled(false);
            actor.shadowFinished = false;
        }

    }

    /**
     * Disables every minion before dropping the array so none stay on screen.
     */
    private void clearMinions() {
        int index;
        if(minions != null) {
            for(index = 0; index < minions.length; ++index) {
                if(minions[index] != null) {
                    minions[index].setEnabled(false);
                    minions[index] = null;
                }
            }
        }

        minions = null;
    }

    private void updateSummonerBoss(Enemy enemy) {
        enemy.updateHitBoxes(enemy.hitBoxes);
        if(isDead(enemy)) {
            kill(enemy);
            bossDefeated = true;
            Numbers.playSound(8);
            clearMinions();
        } else {
            int index;
            if(enemy.aiState == 0) {
                enemy.changeTypeTo(53);
                // When the cooldown ticksLeft runs out, idle picks a summon about one time in
                // five, or a melee swing otherwise; being in range or touching forces the melee.
                if(enemy.ticksLeft < 0) {
                    if(Canvas.random() % 5 == 0) {
                        enemy.aiState = 1;
                    } else {
                        enemy.aiState = 2;
                    }
                }

                if(enemy.inAttackRange(player.hitX, player.hitY, player.hitW, player.hitH)) {
                    enemy.aiState = 2;
                } else if(enemy.touches(player.hitX, player.hitY, player.hitW, player.hitH)) {
                    enemy.aiState = 2;
                }
            } else if(enemy.aiState == 1 && enemy.isPauseDone()) {
                enemy.ticksLeft = 10;
                enemy.changeTypeTo(51);
                // Each summon completes on the last frame, then pauses for 20 ticks and adds at
                // most one minion into the first free one of three slots.
                if(enemy.getFrame() == enemy.getFrameCount() - 1) {
                    enemy.setPause(20);
                    if(minions == null) {
                        minions = new Enemy[3];
                        TileMap.refreshAll = true;
                    }

                    for(index = 0; index < minions.length; ++index) {
                        if(minions[index] == null) {
                            // Minions drop in at x 20, 70 and 120, falling at 2 per step, and are
                            // released once below y 320, which frees their slot.
                            minions[index] = ActorFactory.create(index % 3, false);
                            minions[index].setVelocity(0, 2);
                            minions[index].attack = enemy.attack;
                            minions[index].setPosition(index * 50 + 20, 20);
                            minions[index].setEnabled(true);
                            break;
                        }
                    }

                    // The summoner only hits when hurtTimer is below zero, which is stricter than
                    // the regular enemy's check of at most zero.
                    if(enemy.inAttackRange(player.hitX, player.hitY, player.hitW, player.hitH) && player.hurtTimer < 0) {
                        attackPlayer(enemy);
                    }

                    // After a summon the boss goes idle on a roll of 0, summons again on 1, and
                    // keeps summoning on any other roll including negative results.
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

                if(enemy.inAttackRange(player.hitX, player.hitY, player.hitW, player.hitH) && player.hurtTimer < 0) {
                    attackPlayer(enemy);
                }
            }

            if(minions != null) {
                for(index = 0; index < minions.length; ++index) {
                    if(minions[index] != null) {
                        minions[index].setVelocityY(minions[index].getVelocityY());
                        minions[index].moveByVelocity();
                        if(minions[index].getY() > 320) {
                            minions[index].setEnabled(false);
                            minions[index] = null;
                        }
                    }
                }
            }

        }
    }

    private void updateShooterBoss(Enemy enemy) {
        enemy.updateHitBoxes(enemy.hitBoxes);
        if(isDead(enemy)) {
            kill(enemy);
            bossDefeated = true;
            Numbers.playSound(8);
            enemy.setEnabled(false);
            clearMinions();
        } else {
            if(enemy.aiState == 0) {
                enemy.changeTypeTo(80);
                if(Canvas.random() % 5 == 0) {
                    // The shooter fires only when the cooldown has run out and on about one tick
                    // in five.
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
                    if(minions == null) {
                        minions = new Enemy[3];
                    }

                    for(index = 0; index < minions.length; ++index) {
                        if(minions[index] == null) {
                            // Each shot is a kind-3 actor with the boss's attack value, spawned 10
                            // above the boss and moving left at 2 per step.
                            minions[index] = ActorFactory.create(3, false);
                            minions[index].setVelocity(-2, 0);
                            minions[index].attack = enemy.attack;
                            minions[index].aiState = 0;
                            minions[index].setPosition(enemy.getX(), enemy.getY() - 10);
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

    private void checkQuestProgress(boolean byMap) {
        if(byMap) {
            // Reaching the listed map for the current quest moves step 2 to step 1.
            if(Strings.questId == 23 && GameData.mapId == 32 || Strings.questId == 24 && GameData.mapId == 37 || Strings.questId == 25 && GameData.mapId == 41 || Strings.questId == 17 && GameData.mapId == 18 || Strings.questId == 27 && GameData.mapId == 51 || Strings.questId == 28 && GameData.mapId == 55 || Strings.questId == 29 && GameData.mapId == 60 || Strings.questId == 30 && GameData.mapId == 65 || Strings.questId == 31 && GameData.mapId == 69 || Strings.questId == 32 && GameData.mapId == 73 || Strings.questId == 33 && GameData.mapId == 78 || Strings.questId == 15 && GameData.mapId == 47) {
                if(Strings.questStep == 2) {
                    Strings.questStep = 1;
                }
            }
        } else if(Strings.questId == 9 && parentCanvas.inventory.questCounts[1] >= 5 || Strings.questId == 10 && parentCanvas.inventory.questCounts[0] >= 8 || Strings.questId == 15 && parentCanvas.inventory.questCounts[6] >= 10 || Strings.questId == 16 && parentCanvas.inventory.questCounts[2] >= 10 || Strings.questId == 18 && parentCanvas.inventory.questCounts[3] >= 10 || Strings.questId == 20 && parentCanvas.inventory.questCounts[4] >= 10 || Strings.questId == 21 && parentCanvas.inventory.questCounts[5] >= 10) {
            if(Strings.questStep == 2) {
                Strings.questStep = 1;
            }
        }

    }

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
        // A negative amount means nothing is granted.
        if(amount < 0) {
            return;
        }

        switch(type) {
            case 6: {
                return;
            }
            case 9: {
                String goldText = (new StringBuffer()).append(Strings.texts[19]).append(amount).toString();
                parentCanvas.inventory.showMessage(goldText, 35);
                Numbers.gold += amount;
                return;
            }
            case 7: {
                // Out-of-range indices are not counted, but the message line still reads the name
                // array with the same index.
                if(amount >= 0 && amount <= 6) {
                    parentCanvas.inventory.questCounts[amount]++;
                }

                String questText = (new StringBuffer()).append(Strings.texts[20]).append(parentCanvas.inventory.questNames[amount]).toString();
                parentCanvas.inventory.showMessage(questText, 35);
                return;
            }
            case 8:
            case 10: {
                if(amount >= 0 && amount <= 5) {
                    parentCanvas.inventory.itemCounts[amount]++;
                }

                String itemText = (new StringBuffer()).append(Strings.texts[20]).append(parentCanvas.inventory.itemNames[amount]).toString();
                parentCanvas.inventory.showMessage(itemText, 35);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Enemy levels below 110 use factor 10, and others use 20; the result is scaled by a random
     * spread from 60 to 119. For example, base 10 at level 50 with spread 100 gives
     * 10*10*50*100/10000 = 50.
     */
    private static int calcReward(int base, int enemyLevel) {
        boolean lowLevel = enemyLevel < 110;

        byte factor;
        switch(lowLevel?0:1) {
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
        int spread = 60 + Math.abs(Canvas.random() % 60);
        return base * factor * scale * spread / 10000;
    }

    /**
     * Every scripted case sets running to false before playScript, so the scene stops updating
     * while the script runs.
     */
    private void handleMapEvent(int mapId) {
        switch(mapId) {
            case 0: {
                Strings.questId = 2;
                running = false;
                parentCanvas.playScript(1, true);
                GameData.refresh();
                return;
            }
            case 2: {
                Strings.questId = 3;
                running = false;
                parentCanvas.playScript(2, true);
                GameData.refresh();
                return;
            }
            case 3: {
                GameData.refresh();
                if(Strings.questId == 6) {
                    Strings.questStep = 3;
                    running = false;
                    parentCanvas.playScript(4, true);
                    return;
                }

                if(Strings.questId == 30 && Strings.questStep == 1) {
                    running = false;
                    parentCanvas.playScript(17, true);
                    return;
                }
                break;
            }
            case 10: {
                GameData.refresh();
                if(Strings.questId == 11 && Strings.questStep == 2) {
                    running = false;
                    parentCanvas.playScript(28, true);
                    return;
                }
                break;
            }
            case 11: {
                GameData.refresh();
                if(Strings.questId == 111 && Strings.questStep == 2) {
                    running = false;
                    parentCanvas.playScript(16, true);
                    return;
                }
                break;
            }
            case 23: {
                GameData.refresh();
                if(Strings.questId == 19 && Strings.questStep == 2) {
                    running = false;
                    parentCanvas.playScript(26, true);
                    return;
                }
                break;
            }
            case 28: {
                GameData.refresh();
                if(Strings.questId == 22 && Strings.questStep == 2) {
                    running = false;
                    parentCanvas.playScript(32, true);
                    return;
                }
                break;
            }
            case 47: {
                GameData.refresh();
                if(Strings.questId == 26 && Strings.questStep == 2) {
                    running = false;
                    parentCanvas.playScript(30, true);
                    return;
                }
                break;
            }
            case 83: {
                GameData.refresh();
                if(Strings.questId == 34 && Strings.questStep == 2) {
                    // The final quest script plays once, only on the quest map and while
                    // questPending is set, which is cleared here.
                    if(GameData.currentMap == questMap) {
                        if(questPending) {
                            questPending = false;
                            running = false;
                            parentCanvas.playScript(24, true);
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

    private void checkBossDefeat() {
        // bossDefeated is static and cleared in each branch, so the victory script for a map plays
        // only once.
        if(bossDefeated && GameData.mapId == 2) {
            bossDefeated = false;
            Strings.questId = 5;
            player.changeType(22);
            parentCanvas.playScript(3, true);
            GameData.refresh();
        } else if(bossDefeated && GameData.mapId == 10) {
            bossDefeated = false;
            if(minions != null) {
                for(int index = 0; index < minions.length; ++index) {
                    if(minions[index] != null) {
                        minions[index].setEnabled(false);
                        minions[index] = null;
                    }
                }
            }

            minions = null;
            parentCanvas.playScript(29, true);
            player.changeTypeTo(26);
            GameData.refresh();
        } else if(bossDefeated && GameData.mapId == 23) {
            bossDefeated = false;
            if(minions != null) {
                for(int index = 0; index < minions.length; ++index) {
                    if(minions[index] != null) {
                        minions[index].setEnabled(false);
                        minions[index] = null;
                    }
                }
            }

            minions = null;
            parentCanvas.playScript(27, true);
            player.changeTypeTo(26);
            GameData.refresh();
        } else if(bossDefeated && GameData.mapId == 28) {
            bossDefeated = false;
            player.changeTypeTo(26);
            sprites[1].setEnabled(true);
            parentCanvas.playScript(41, true);
            GameData.refresh();
        } else if(bossDefeated && GameData.mapId == 47) {
            bossDefeated = false;
            player.changeTypeTo(26);
            sprites[1].setEnabled(true);
            parentCanvas.playScript(31, true);
            GameData.refresh();
        } else if(bossDefeated && GameData.mapId == 83) {
            // Beating the map-83 boss marks the ending before the closing script plays.
            ending = 1;
            bossDefeated = false;
            sprites[1].setEnabled(true);
            parentCanvas.playScript(25, true);
            GameData.refresh();
        }

    }

    private void jump(int direction) {
        player.onGround = false;
        // The jump sprite depends on the map; maps below 3 use type 124.
        player.changeType(GameData.mapId < 3?124:36);
        switch(direction) {
            case 1: {
                // Directions 1, 2 and 3 jump up-left, straight up and up-right, all launching at
                // -23 vertically; any other value leaves the velocity unchanged.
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

    private void moveSprite(Enemy enemy) {
        long elapsed;
        // A new random heading is chosen after turnInterval milliseconds, or right away the first
        // time while attackFrames is still 0.
        if((elapsed = System.currentTimeMillis() - enemy.createdAt) > GameData.turnInterval || enemy.attackFrames == 0) {
            enemy.attackFrames = 1;
            int heading;
            // anchorMode bounds the choice of headings: 2 allows only horizontal walking, and 4
            // allows the four straight directions.
            switch(heading = randomInt(enemy.anchorMode)) {
                case 0: {
                    enemy.setVelocity(enemy.pivotX, 0);
                    break;
                }
                case 1: {
                    enemy.setVelocity(-enemy.pivotX, 0);
                    break;
                }
                case 2: {
                    enemy.setVelocity(0, enemy.pivotY);
                    break;
                }
                case 3: {
                    enemy.setVelocity(0, -enemy.pivotY);
                    break;
                }
                case 4: {
                    enemy.setVelocity(-enemy.pivotX, -enemy.pivotY);
                    break;
                }
                case 5: {
                    enemy.setVelocity(enemy.pivotX, enemy.pivotY);
                    break;
                }
                case 6: {
                    enemy.setVelocity(-enemy.pivotX, enemy.pivotY);
                    break;
                }
                case 7: {
                    enemy.setVelocity(-enemy.pivotX, enemy.pivotY);
                    break;
                }
                default: {
                    break;
                }
            }

            enemy.createdAt = System.currentTimeMillis();
        }

        // Turn around when walking into wall tiles.
        if(enemy.anchorMode == 2) {
            int tile;
            // Tiles 1, 3, 16, 18, 6 and 21 push the enemy right, tiles 2, 4, 17, 5, 19 and 20 push
            // it left, and any other tile keeps its heading.
            if((tile = tileMap.layer.getTile(enemy.getRowIndex(), enemy.getColIndex())) != 1 && tile != 3 && tile != 16 && tile != 18 && tile != 6 && tile != 21) {
                if(tile == 2 || tile == 4 || tile == 17 || tile == 5 || tile == 19 || tile == 20) {
                    enemy.setVelocityX(-enemy.pivotX);
                }
            } else {
                enemy.setVelocityX(enemy.pivotX);
            }

            return;
        }
    }

}
