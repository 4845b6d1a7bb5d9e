package game;

import game.sprite.Sprite;
import engine.core.graphics.world.Effects;
import engine.core.graphics.world.TileMap;
import engine.core.system.Canvas;
import engine.core.background.BgLayer;
import engine.core.data.BinReader;
import game.ai.ActorFactory;
import game.ai.Enemy;
import game.ai.EnemyAi;
import javax.microedition.lcdui.Image;

/**
 * Drives level loading (state 5) and live play (state 6). Other states only run advanceState(),
 * which applies the state chosen through setPendingState().
 */
public final class GameScene {
	/**
	 * Starts in 5, so the first update() calls begin loading a level. 6 is live play and 22 is the
	 * game-over screen.
	 */
	private int state = 5;
	private int nextState = -1;
	private int lastState = -1;
	private ActivationScreen aS;
	private boolean active = true;
	private int fadeLimit = 40;
	public int transTimer = 0;
	private int progressValue = 0;
	private String label = Strings.texts[64];
	private String percentSign = "%";
	private BgLayer animator;
	private BinReader bundle = null;
	private Image background;
	private TileMap tileMap = null;
	public Character player = null;
	public Character partner = null;
	private EnemyAi layout = null;
	private Enemy[] actors = null;
	private Sprite[] effects = new Sprite[2];
	private Enemy bonus = null;
	public Enemy[] enemies = null;
	private Enemy[] extraEnemies = null;
	private int[] enemyFlags = null;
	private Enemy[] bullets = null;
	private Enemy[] projectiles = null;
	public static int speedLevel = 2;
	private int stepSize = 1;
	private String[] labels;
	private Enemy[] actorPool = new Enemy[10];
	public static boolean paused = false;
	public static int tick = 0;
	private static int globalTimer = 0;
	private boolean shaking = false;
	private int energy = 100;
	public static int cameraX;
	private boolean showHint = false;
	public static boolean locked = false;
	private int frameCount = 0;
	private boolean firstLoad = true;
	private byte cooldown = 0;
	private static boolean hitThisFrame = false;
	private int hitDelay = 10;
	private int hitStep = 5;
	private int maxTimer = 100;
	private int elapsed = 0;
	private boolean finished = false;

	public final void update() {
		// While the activation screen is busy, nothing runs, and advanceState() is skipped too, so
		// pending state changes wait.
		if (aS.busy) {
			return;
		}
		switch (state) {
		case 5:
			// Level loading runs one step per frame
			switch (transTimer) {
			case 0:
				if (GameConfig.stage < 0) {
					GameConfig.stage = 0;
				}
				paused = false;
				elapsed = 0;
				finished = false;
				firstLoad = true;
				aS.subScreen.destroyDialog();
				Canvas.clearKeys();
				new StringBuffer().append("当前载入的关卡为:...........................................").append(GameConfig.stage).append(" 总关卡:").append(83).toString();
				FontUtils.ready = false;
				GameConfig.mapIndex = 0;
				GameConfig.timeLimit = 5000;
				loadBackground();
				break;
			case 1:
				GameConfig.keyHeld = new boolean[9];
				for (int i = 0; i < GameConfig.keyHeld.length; i++) {
					GameConfig.keyHeld[i] = false;
				}
				labels = new String[3];
				labels[0] = "enemydata";
				labels[1] = "mapdata";
				labels[2] = "ui";
				break;
			case 2:
				tileMap = new TileMap(GameConfig.frameDelay);
				tileMap.load(labels[1], 336, 5);
				tileMap.build();
				// Tiles 1..3 use frame offsets 0..2.
				for (int k = 1; k <= 3; k++) {
					tileMap.layer.animateTile(k, FontUtils.tileDelayA, k - 1, 2);
				}
				// k >> 1 gives 5, 5, 6, 6, 7 for tiles 10..14.
				for (int k = 10; k <= 14; k++) {
					tileMap.layer.animateTile(k, FontUtils.tileDelayB, FontUtils.tileFrames, k >> 1);
				}
				for (int k = 15; k <= 20; k++) {
					tileMap.layer.flickerTile(k, 100, 20);
				}
				if (GameConfig.stage == 83) {
					// Stage 83 opens with the camera at the map's right end. The window is 240
					// wide.
					cameraX = tileMap.getWidth() - 240;
				}
				break;
			case 3:
				player = new Character(12, true);
				Character.prepare(7);
				if (FontUtils.savedPosition() != null) {
					FontUtils.hasSavedPosition = true;
					player.setPosition(FontUtils.savedPosition()[0], FontUtils.savedPosition()[1]);
					player.changeType(27);
				} else {
					FontUtils.hasSavedPosition = false;
					FontUtils.newGame = true;
					// The loop does not stop at the first match. The player ends on the last row
					// whose tile in column 1 is 0, at x = 2 * spriteWidth.
					for (int l = 0; l < tileMap.layer.rows; l++) {
						if (tileMap.layer.getTile(l, 1) == 0) {
							player.setX(GameConfig.spriteWidth << 1);
							player.setY(l * GameConfig.spriteHeight + getLevelOffset(player.anchorY));
						}
					}
					if (GameConfig.stage < 3) {
						player.changeType(22);
					} else {
						player.changeType(26);
					}
				}
				player.setBodySize(24, 40);
				if (Strings.isWide()) {
					player.setViewRange(240, 150);
				} else {
					player.setViewRange(200, 150);
				}
				centerView();
				if (GameConfig.stage < 3) {
					player.previousType = 19;
				} else {
					player.previousType = 23;
				}
				if (GameScreen.introDone) {
					player.setPosition(Canvas.scale(804, aS.subScreen.mode3), Canvas.scale(1380, aS.subScreen.mode3));
				}
				break;
			case 4:
				// Stages 3 and 11 get no partner, and step 6 skips them for the same reason.
				if (GameConfig.stage == 3 || GameConfig.stage == 11) {
					break;
				}
				partner = new Character(11, true);
				partner.setPosition(player.getX() - 40, player.getY() - 50);
				partner.setDirection(0);
				if (GameConfig.stage < 3) {
					partner.changeType(15);
				} else {
					partner.changeType(16);
				}
				partner.setFollowDistance(40, 40);
				if (GameConfig.stage == 2 || GameConfig.stage == 10 || GameConfig.stage == 23 || GameConfig.stage == 28) {
					partner.setPosition(10, player.getY() - 40);
				}
				if (GameScreen.introDone) {
					partner.setPosition(Canvas.scale(996, aS.subScreen.mode3), Canvas.scale(1572, aS.subScreen.mode3));
				}
				tileMap.scrollTo(player.getX(), player.getY());
				break;
			case 5:
				// Stages 2 and 10 build no enemies during loading.
				if (GameConfig.stage == 2 || GameConfig.stage == 10) {
					break;
				}

				int objects[][];
				objects = tileMap.layer.getObjects();
				enemies = new Enemy[objects.length];
				bullets = new Enemy[20];
				for (int i1 = 0; i1 < enemies.length; i1++) {
					enemies[i1] = ActorFactory.create(objects[i1][0], true);
					enemies[i1].setPosition(objects[i1][1], objects[i1][2]);
					// Picks one of two levels by stage band. Stages 3 and 11 fall between the
					// bands, so their enemies keep level 0.
					int[] activeLevelCount = { 0, 0 };
					if (GameConfig.stage >= 0 && GameConfig.stage < 3) {
						activeLevelCount[0] = 15;
						activeLevelCount[1] = 17;
					} else if (GameConfig.stage >= 4 && GameConfig.stage < 11) {
						activeLevelCount[0] = 18;
						activeLevelCount[1] = 19;
					} else if (GameConfig.stage >= 12 && GameConfig.stage < 29) {
						activeLevelCount[0] = 19;
						activeLevelCount[1] = 21;
					} else if (GameConfig.stage >= 29 && GameConfig.stage < 66) {
						activeLevelCount[0] = 21;
						activeLevelCount[1] = 23;
					} else if (GameConfig.stage >= 66 && GameConfig.stage <= 83) {
						activeLevelCount[0] = 24;
						activeLevelCount[1] = 25;
					}
					// Chooses at random between the two values of the band.
					enemies[i1].level = activeLevelCount[Canvas.random() % 2];
					enemies[i1].setDirection(0);
					enemies[i1].applyLevel(enemies[i1].level, false, EnemyAi.step);
					enemies[i1].setPhase(-1);
					enemies[i1].shadow.bindFrames("enemydata", 20);
					enemies[i1].shadow.setEnabled(false);
					enemies[i1].shadowFinished = false;
					// Types 110..114 get applyLevel a second time with the flag set to true.
					if (enemies[i1].type2 == 114 || enemies[i1].type2 == 112 || enemies[i1].type2 == 110 || enemies[i1].type2 == 111 || enemies[i1].type2 == 113) {
						enemies[i1].applyLevel(enemies[i1].level, true, EnemyAi.step);
					}
					Enemy anotherSprite = enemies[i1];
					if (GameConfig.stage == 3) {
						if (Strings.progress >= 12 && Strings.progress <= 22) {
							if (anotherSprite.type2 == 66) {
								anotherSprite.setEnabled(false);
							}
							if (anotherSprite.type2 == 59) {
								anotherSprite.setEnabled(false);
							}
							tileMap.replaceTile(11, -1);
							tileMap.replaceTile(4, -1);
						}
						if (Strings.progress >= 12 && Strings.progress <= 26) {
							if (anotherSprite.type2 == 62) {
								anotherSprite.setEnabled(false);
							}
							tileMap.replaceTile(3, -1);
						}
					}
					// Types 108/109 on stage 47 start in the action at previousType + 4, which is
					// the idle state debugBox 4 uses.
					if (GameConfig.stage == 47 && (enemies[i1].type2 == 108 || enemies[i1].type2 == 109)) {
						enemies[i1].setAction(enemies[i1].previousType + 4);
					}
					if (GameConfig.stage == 83 && enemies[i1].type2 == 114) {
						if (Strings.progress != 34 || Strings.route != 2) {
							enemies[i1].setEnabled(false);
						}
					}
				}

				// Stage 47 hides its first two map objects, so that map must have at least two.
				if (GameConfig.stage == 47) {
					enemies[0].setEnabled(false);
					enemies[1].setEnabled(false);
				}
				break;
			case 6:
				if (GameConfig.stage == 3 || GameConfig.stage == 11) {
					break;
				}
				layout = new EnemyAi(this);
				partner.setPhase(0);
				partner.shadow.bindFrames(labels[0], 20);
				partner.shadow.changeType(5);
				partner.shadow.shadowFinished = false;
				partner.setOffset(Strings.partnerOffset[0], Strings.partnerOffset[1]);
				break;
			case 7:
				for (int i2 = 0; i2 < 5; i2++) {
					aS.subScreen.loadData(i2);
				}
				for (int i2 = 0; i2 < 5; i2++) {
					aS.subScreen.buildSelection(i2);
				}
				if (GameConfig.stage == 0) {
					aS.subScreen.boughtFlagsB[0] = true;
					aS.subScreen.levels[0] = 1;
				}
				// Doors sit on tiles 52 and 53 of the map
				effects = new Sprite[Strings.doorCount];
				for (int i3 = 0; i3 < effects.length; i3++) {
					effects[i3] = new Sprite(115, false);
					effects[i3].bindFrames(labels[0], 5);
					int[] cell = tileMap.layer.findTile(i3 + 52, i3);
					// x is the middle of the door's tile column; y is the top of its row.
					effects[i3].setPosition(cell[1] * GameConfig.spriteWidth + (GameConfig.spriteWidth >> 1), cell[0] * GameConfig.spriteHeight);
					effects[i3].changeType(70);
					effects[i3].frameIndex = i3;
					effects[i3].active = false;
					effects[i3].setEnabled(true);
				}
				// (-spriteWidth) << 1 parks door 0 two tiles left of the map.
				effects[0].setPosition(-GameConfig.spriteWidth << 1, effects[0].getY());
				// The saved door state is ignored at two story points: stage 22 with progress 19
				// on route 2, and stage 27 with progress 22 on route 2.
				if ((GameConfig.stage != 22 || Strings.progress != 19 || Strings.route != 2) && (GameConfig.stage != 27 || Strings.progress != 22 || Strings.route != 2)) {
					if (Strings.doorState() == 1) {
						effects[0].setEnabled(false);
						effects[1].setEnabled(false);
						tileMap.replaceTile(52, 50);
						tileMap.replaceTile(53, 51);
					} else if (Strings.doorState() == -1) {
						tileMap.replaceTile(52, 50);
						effects[0].setEnabled(true);
					} else if (Strings.doorState() == 0) {
						tileMap.replaceTile(53, 51);
					}
				}
				if (GameConfig.stage == 3) {
					if (Strings.progress <= 9) {
						if ((Strings.route == 2 || Strings.route == 1) && Strings.progress == 9) {
							tileMap.replaceTile(52, 50);
							tileMap.replaceTile(53, 51);
							effects[0].setEnabled(true);
							effects[1].setEnabled(true);
						} else {
							tileMap.replaceTile(52, 50);
							tileMap.replaceTile(53, 51);
							effects[0].setEnabled(false);
							effects[1].setEnabled(false);
						}
					} else {
						tileMap.replaceTile(52, 50);
						tileMap.replaceTile(53, 51);
					}
				} else if (GameConfig.stage == 11) {
					tileMap.replaceTile(52, 50);
					tileMap.replaceTile(53, 51);
				}
				bonus = null;
				// Returning to stage 3 or 11 with recordState 11 hides both doors and places a
				// bonus actor near the left edge, then sets recordState to 2.
				if (EnemyAi.recordState == 11 && (GameConfig.stage == 3 || GameConfig.stage == 11)) {
					EnemyAi.facingLeft = true;
					effects[0].setEnabled(false);
					effects[1].setEnabled(false);
					bonus = ActorFactory.create(4, false);
					bonus.setPosition(GameConfig.spriteWidth >> 1, player.getY() - 5);
					EnemyAi.recordState = 2;
					FontUtils.ready = true;
				} else if (EnemyAi.recordState == 33) {
					EnemyAi.facingLeft = true;
					FontUtils.hasSavedPosition = false;
					FontUtils.newGame = false;
					if (EnemyAi.savedSelf != null) {
						player.setPosition(EnemyAi.savedSelf[0], EnemyAi.savedSelf[1]);
						player.setAction(EnemyAi.savedSelf[2]);
						player.setFrame(EnemyAi.savedSelf[3]);
						partner.setPosition(EnemyAi.savedTarget[0], EnemyAi.savedTarget[1]);
						partner.setAction(EnemyAi.savedTarget[2]);
						partner.setFrame(EnemyAi.savedTarget[3]);
						partner.setAction(EnemyAi.savedTarget[2]);
					}
					EnemyAi.pattern = 0;
					EnemyAi.resetFlag = true;
					GameScreen.finished = false;
					EnemyAi.engaged = false;
					EnemyAi.recordState = -1;
					tileMap.scrollTo(player.getX(), player.getY());
					FontUtils.ready = true;
				}
				// Stages 3 and 11 keep the door setup above. For every other stage, the
				// replacements below run after it and take precedence.
				if (GameConfig.stage == 3 || GameConfig.stage == 11) {
					break;
				}
				tileMap.replaceTile(52, -1);
				tileMap.replaceTile(50, -1);
				effects[0].setEnabled(false);
				break;
			case 8:
				player.running = false;
				player.setVelocity(0, 0);
				for (int i4 = 0; i4 < aS.subScreen.levelIds2.length; i4++) {
					// Selects the entry of levelIds2 whose range contains the stage. At or past
					// the last id it keeps selecting, so the last index wins.
					if (GameConfig.stage == aS.subScreen.levelIds2[0]) {
						aS.subScreen.setSelected(0);
					} else {
						if (GameConfig.stage >= aS.subScreen.levelIds2[aS.subScreen.levelIds2.length - 1]) {
							aS.subScreen.setSelected(i4);
						} else if (GameConfig.stage >= aS.subScreen.levelIds2[i4] && GameConfig.stage < aS.subScreen.levelIds2[i4 + 1]) {
							aS.subScreen.setSelected(i4);
							break;
						}
					}
				}
				break;
			case 9:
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
						// Outside the listed stages, a random one of the first three levelIds is
						// used as the sound.
						int i5 = Canvas.random() % 3;
						GameScreen.playSound(GameScreen.levelIds[i5]);
					}
				}
				break;
			case 10:
				TileMap.frozen = false;
				GameScreen.introDone = false;
				player.invincibleTimer = 100;
				// Progress 111 always gets these tiles restored, whatever the lower bound.
				if (GameConfig.stage == 3 && (Strings.progress < 8 || Strings.progress == 111)) {
					tileMap.replaceTile(2, 128);
				}
				if (GameConfig.stage == 11 && (Strings.progress < 14 || Strings.progress == 111)) {
					tileMap.replaceTile(7, 448);
				}
				if (GameConfig.stage == 11 && (Strings.progress < 13 || Strings.progress == 111)) {
					tileMap.replaceTile(6, 384);
				}
				if (GameConfig.stage == 11 && (Strings.progress < 12 || Strings.progress == 111)) {
					tileMap.replaceTile(5, 320);
				}
				if (GameConfig.stage == 3 && (Strings.progress < 7 || Strings.progress == 111)) {
					tileMap.replaceTile(1, 64);
				}
				// The AI's aim point starts offset from the player by the first x/y steps.
				EnemyAi.targetX = player.getX();
				EnemyAi.targetY = player.getY();
				EnemyAi.aimX = EnemyAi.targetX - EnemyAi.xSteps[0];
				EnemyAi.aimY = EnemyAi.targetY - EnemyAi.ySteps[0];
				EnemyAi.pattern = 0;
				EnemyAi.state = 0;
				EnemyAi.mode = 2;
				EnemyAi.enabled = true;
				setPendingState(6);
				// Set to -1 because the transTimer++ below turns it into 0. The next load then
				// begins at step 0 rather than step 1.
				transTimer = -1;
				// Reapplies the last key's release so a key still held from before loading takes
				// no effect.
				handleKeyReleased(Canvas.lastKey);
				break;
			default:
				break;
			}
			// Each frame advances one loading step. A step that breaks early for a stage still
			// counts, so the sequence always reaches step 10.
			transTimer++;
			break;
		case 6:
			updateTurn();
			boolean reloading = false;
			if (EnemyAi.recordState == 1) {
				// Stages up to 3 and stage 11 ignore recordState 1. Other stages jump to hub stage
				// 3 (below 11) or 11.
				if (GameConfig.stage <= 3 || GameConfig.stage == 11) {
					reloading = false;
				} else {
					// lives holds the stage to return to, not a life count. The recordState == 3
					// branch below swaps it back.
					GameConfig.lives = GameConfig.stage;
					if (GameConfig.stage < 11) {
						GameConfig.stage = 3;
					} else {
						GameConfig.stage = 11;
					}
					animator.release();
					animator = null;
					// In state 6 transTimer is not incremented, so -1 gives one idle loading frame
					// (default case) before step 0 runs.
					transTimer = -1;
					setPendingState(5);
					EnemyAi.recordState = 11;
					reloading = true;
				}
			} else if (EnemyAi.recordState == 3) {
				background = null;
				// Swaps stage and lives. Example: lives 20 and stage 3 become stage 20 and lives
				// 3.
				int previous = GameConfig.stage;
				GameConfig.stage = GameConfig.lives;
				GameConfig.lives = previous;
				transTimer = -1;
				setPendingState(5);
				EnemyAi.recordState = 33;
				reloading = true;
			}
			// Stage transitions are checked only when no reload started this frame and there is no
			// saved position.
			if (!reloading && !FontUtils.hasSavedPosition) {
				if (player.boundsDisabled) {
					// Set to 0, not -1, because state 6 never increments transTimer. Loading then
					// starts straight at step 0.
					transTimer = 0;
					setPendingState(22);
					ActivationScreen.setScreen(22);
					if (GameConfig.stage < 3) {
						aS.subScreen.openConfirm(Strings.texts[61], 111);
					} else if (GameConfig.stage < 11) {
						aS.subScreen.openConfirm(Strings.texts[62], 111);
					} else {
						aS.subScreen.openConfirm(Strings.texts[63], 111);
					}
					GameScreen.playSound(7);
					aS.onGameOver();
				} else if (player.currentTile == 51 && Strings.progress == 11 && Strings.route == 2 && GameConfig.stage == 3) {
					if (aS.subScreen.inputBlocked) {
						aS.subScreen.destroyDialog();
					}
					animator.release();
					animator = null;
					GameConfig.stage = 10;
					transTimer = 0;
					setPendingState(5);
				} else if (player.currentTile == 51 && Strings.progress == 22 && Strings.route == 1 && GameConfig.stage == 28) {
					if (aS.subScreen.inputBlocked) {
						aS.subScreen.destroyDialog();
					}
					aS.navigate(34, true);
				} else if (player.currentTile == 51 && Strings.progress == 26 && Strings.route == 2 && GameConfig.stage == 46) {
					if (aS.subScreen.inputBlocked) {
						aS.subScreen.destroyDialog();
					}
					aS.navigate(35, true);
				} else if (player.currentTile == 51 && Strings.progress == 26 && Strings.route == 1 && GameConfig.stage == 47) {
					if (aS.subScreen.inputBlocked) {
						aS.subScreen.destroyDialog();
					}
					aS.navigate(36, true);
				} else if (player.currentTile == 51 && Strings.progress == 30 && Strings.route == 2 && GameConfig.stage == 65) {
					// Passing this exit switches the route to 1 before navigating.
					Strings.route = 1;
					if (aS.subScreen.inputBlocked) {
						aS.subScreen.destroyDialog();
					}
					aS.navigate(37, true);
				} else {
					switch (player.currentTile) {
					case 51:
						// Key 6 exits only while door 1 is enabled.
						if (GameConfig.keyHeld[6] && effects[1].isEnabled()) {
							checkLevelUnlock(true);
							if (aS.subScreen.inputBlocked) {
								aS.subScreen.destroyDialog();
							}
							transTimer = 0;
							setPendingState(5);
							ActivationScreen.setScreen(14);
							if (EnemyAi.autoMove) {
								GameScreen.playSound(1);
							}
						}
						break;
					case 53:
						if (GameConfig.keyHeld[6] && effects[1].isEnabled()) {
							if (aS.subScreen.inputBlocked) {
								aS.subScreen.destroyDialog();
							}
							// Stage 11 keeps its animator and only drops the background; the other
							// stages release the animator.
							if (GameConfig.stage == 11) {
								background = null;
							} else {
								animator.release();
								animator = null;
							}
							// Remembers the stage being left before advancing. Stage 83 wraps to
							// 0.
							GameConfig.lives = GameConfig.stage;
							if (GameConfig.stage < 83) {
								GameConfig.stage += 1;
							} else {
								GameConfig.stage = 0;
							}
							transTimer = 0;
							setPendingState(5);
						}
						break;
					default:
						break;
					}
				}
			}
			// Cleared before the enemy loop, so it only reports a kill made during this frame.
			hitThisFrame = false;
			// Leaves before advanceState() runs. A state set above is only applied on a later
			// frame that gets past this point.
			if (FontUtils.hasSavedPosition) {
				return;
			}
			if (enemies != null) {
				for (int i5 = 0; i5 < enemies.length; i5++) {
					if (enemies[i5] == null) {
						continue;
					}
					if (enemies[i5].isEnabled()) {
						int roll;
						if (enemies[i5].type2 == 110) {
							// Each frame, spawnCount and speed2 are set to an offset from the
							// sprite's own position: 60 left and up for type 110, 65/35 for 111,
							// 40/25 for 112.
							enemies[i5].spawnCount = enemies[i5].getX() - 60;
							enemies[i5].speed2 = enemies[i5].getY() - 60;
							Enemy anotherSprite1 = enemies[i5];
							anotherSprite1.updateHitBoxes(anotherSprite1.hitboxSize);
							if (GameConfig.stage == 2 || GameConfig.stage == 28) {
								// Type 110 can only be killed on stages 2 and 28, and only while
								// the player is not moving vertically.
								if (isDead(anotherSprite1) && player.getVelocityY() == 0) {
									kill(anotherSprite1);
									hitThisFrame = true;
									GameScreen.playSound(8);
									partner.setAction(15);
									if (GameConfig.stage < 3) {
										player.changeType(22);
									} else {
										player.changeType(26);
									}
									anotherSprite1.setEnabled(false);
								} else if (anotherSprite1.debugBox == 0) {
									anotherSprite1.setAction(49);
									anotherSprite1.updateHitBoxes(anotherSprite1.hitboxSize);
									if (anotherSprite1.ticksLeft < 0) {
										// In the idle state, attacks start only after ticksLeft
										// has gone below 0. A roll of 0 picks the push attack (3);
										// otherwise contact picks attack 1.
										if ((roll = Canvas.random() % 5) == 0) {
											anotherSprite1.debugBox = 3;
										} else if (anotherSprite1.hitTest1(player.hitX, player.hitY, player.hitWidth, player.hitHeight)) {
											rewardGold(anotherSprite1);
											anotherSprite1.debugBox = 1;
										}
									}
								} else if (anotherSprite1.debugBox == 2) {
									if (anotherSprite1.getFrame() == anotherSprite1.getFrameCount() - 1) {
										if (Canvas.random() % 4 == 0) {
											anotherSprite1.debugBox = 1;
										} else {
											anotherSprite1.debugBox = 0;
										}
									}
									anotherSprite1.setAction(47);
								} else if (anotherSprite1.debugBox == 1) {
									if (anotherSprite1.isPauseDone()) {
										// Setting ticksLeft to 10 each frame of the attack delays
										// the next attack choice until after the attack ends.
										anotherSprite1.ticksLeft = 10;
										anotherSprite1.updateHitBoxes(anotherSprite1.hitboxSize);
										if (anotherSprite1.getFrame() == anotherSprite1.getFrameCount() - 1) {
											anotherSprite1.setPause(-1);
											anotherSprite1.debugBox = 0;
										}
										// Type 110 attack 1 only hits on frame 8.
										if (anotherSprite1.hitTest1(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && anotherSprite1.getFrame() == 8) {
											rewardGold(anotherSprite1);
										}
										anotherSprite1.setAction(48);
									}
								} else if (anotherSprite1.debugBox == 3 && anotherSprite1.isPauseDone()) {
									anotherSprite1.ticksLeft = 10;
									if (anotherSprite1.getFrame() == anotherSprite1.getFrameCount() - 1) {
										anotherSprite1.setPause(-1);
										if (Canvas.random() % 4 == 0) {
											anotherSprite1.debugBox = 1;
										} else {
											anotherSprite1.debugBox = 0;
										}
									}
									// Pushes the player back during the second half of the animation
									if (anotherSprite1.getFrame() > (anotherSprite1.getFrameCount() >> 1) && player.getX() > 120 && player.getX() < 247) {
										player.setPosition(player.getX() + 7, player.getY());
									}
									anotherSprite1.setAction(50);
								}
							}
						} else if (enemies[i5].type2 == 111) {
							enemies[i5].spawnCount = enemies[i5].getX() - 65;
							enemies[i5].speed2 = enemies[i5].getY() - 35;
							updateShooter(enemies[i5]);
						} else if (enemies[i5].type2 == 112) {
							enemies[i5].spawnCount = enemies[i5].getX() - 40;
							enemies[i5].speed2 = enemies[i5].getY() - 25;
							updateTurret(enemies[i5]);
						} else if (enemies[i5].type2 == 113) {
							Enemy anotherSprite2 = enemies[i5];
							if (isDead(anotherSprite2)) {
								kill(anotherSprite2);
								partner.setAction(16);
								hitThisFrame = true;
								anotherSprite2.debugBox = 4;
								GameScreen.playSound(8);
								clearParticles();
							} else {
								anotherSprite2.updateHitBoxes(anotherSprite2.hitboxSize);
								// Type 113 turns back one tile inside the 240-wide view, whatever
								// the scroll position.
								if (anotherSprite2.getX() > 240 - GameConfig.spriteWidth + TileMap.scrollX) {
									anotherSprite2.setVelocityX(-1);
								}
								if (anotherSprite2.getX() < TileMap.scrollX + GameConfig.spriteWidth) {
									anotherSprite2.setVelocityX(1);
								}
								if (anotherSprite2.debugBox == 0) {
									moveSprite(anotherSprite2);
									anotherSprite2.setAction(94);
									// Melee needs the player out of invincibility. The ranged
									// attack (3) has a one-in-three chance each frame.
									if (anotherSprite2.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.invincibleTimer < 0 && anotherSprite2.ticksLeft < 0) {
										anotherSprite2.debugBox = 1;
									} else if (anotherSprite2.hitTest3(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && Canvas.random() % 3 == 0 && anotherSprite2.ticksLeft < 0) {
										anotherSprite2.debugBox = 3;
									}
								} else if (anotherSprite2.debugBox == 1) {
									if (anotherSprite2.isPauseDone()) {
										anotherSprite2.ticksLeft = 10;
										anotherSprite2.updateHitBoxes(anotherSprite2.hitboxSize);
										if (anotherSprite2.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.invincibleTimer < 0) {
											rewardGold(anotherSprite2);
										}
										anotherSprite2.setAction(93);
										if (anotherSprite2.getFrame() == anotherSprite2.getFrameCount() - 1) {
											anotherSprite2.setPause(-1);
											anotherSprite2.debugBox = 0;
										}
									}
								} else if (anotherSprite2.debugBox == 2) {
									anotherSprite2.setAction(92);
									if (anotherSprite2.getFrame() == anotherSprite2.getFrameCount() - 1) {
										anotherSprite2.debugBox = 0;
									}
								} else if (anotherSprite2.debugBox == 3 && anotherSprite2.isPauseDone()) {
									anotherSprite2.ticksLeft = 10;
									anotherSprite2.setAction(98);
									// Fires a projectile on frame 5
									if (anotherSprite2.getFrame() == 5) {
										anotherSprite2.setPause(-1);
										// Only one projectile exists at a time; a new shot
										// replaces the old one.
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
										anotherSprite2.debugBox = 0;
									}
								} else if (anotherSprite2.debugBox == 4) {
									anotherSprite2.setAction(95);
									if (anotherSprite2.getFrame() == anotherSprite2.getFrameCount() - 1) {
										// Once the death animation ends, bounds are disabled and
										// hp is set to 0.
										anotherSprite2.boundsDisabled = true;
										anotherSprite2.hp = 0;
									}
								} else if (anotherSprite2.debugBox == 5) {
									anotherSprite2.setAction(96);
									if (anotherSprite2.getFrame() == anotherSprite2.getFrameCount() - 1) {
										anotherSprite2.debugBox = 0;
									}
								} else if (anotherSprite2.debugBox == 6) {
									anotherSprite2.setAction(97);
									if (anotherSprite2.getFrame() == anotherSprite2.getFrameCount() - 1) {
										anotherSprite2.debugBox = 0;
									}
								}
							}
							Effects.apply(enemies[i5], tileMap);
						} else if (enemies[i5].type2 == 114) {
							enemies[i5].hitWidth = enemies[i5].getFrameWidth();
							enemies[i5].hitHeight = enemies[i5].getFrameHeight();
							enemies[i5].hitX = enemies[i5].getX() - (enemies[i5].hitWidth >> 1);
							enemies[i5].hitY = enemies[i5].getY() - enemies[i5].hitHeight;
							Enemy anotherSprite1 = enemies[i5];
							// Type 114 can only die while cooldown is 0 or less.
							if (isDead(anotherSprite1) && cooldown <= 0) {
								kill(anotherSprite1);
								hitThisFrame = true;
								GameScreen.playSound(8);
								anotherSprite1.setAction(74);
								clearParticles();
							} else if (anotherSprite1.debugBox == 0) {
								moveSprite(anotherSprite1);
								anotherSprite1.setAction(74);
								if (anotherSprite1.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.invincibleTimer < 0 && anotherSprite1.ticksLeft < 0) {
									anotherSprite1.debugBox = 1;
								}
								if (Canvas.random() % 50 == 0) {
									anotherSprite1.debugBox = 4;
									anotherSprite1.setAction(75);
								}
							} else if (anotherSprite1.debugBox == 1) {
								anotherSprite1.setAction(73);
								if (anotherSprite1.getFrame() >= anotherSprite1.getFrameCount() - 1) {
									anotherSprite1.debugBox = 5;
									anotherSprite1.setAction(77);
								}
								if (anotherSprite1.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.invincibleTimer < 0 && anotherSprite1.getFrame() >= 5) {
									rewardGold(anotherSprite1);
								}
							} else if (anotherSprite1.debugBox == 2) {
								anotherSprite1.setAction(72);
								if (anotherSprite1.getFrame() >= anotherSprite1.getFrameCount() - 1) {
									anotherSprite1.debugBox = 5;
									anotherSprite1.setAction(77);
								}
							} else if (anotherSprite1.debugBox == 3) {
								anotherSprite1.setAction(76);
								if (anotherSprite1.getFrame() >= anotherSprite1.getFrameCount() - 1) {
									anotherSprite1.debugBox = 5;
									anotherSprite1.setAction(77);
								}
							} else if (anotherSprite1.debugBox == 4) {
								anotherSprite1.setAction(75);
								if (anotherSprite1.getFrame() >= anotherSprite1.getFrameCount() - 1) {
									spawnEffect(anotherSprite1);
									anotherSprite1.debugBox = 5;
									anotherSprite1.setAction(77);
								}
							} else if (anotherSprite1.debugBox == 5) {
								anotherSprite1.setDirection(0);
								anotherSprite1.setAction(77);
								// The same roll selects two outcomes: 0 starts the effect attack
								// (4), 1 starts the melee attack (1).
								if ((roll = Canvas.random() % 30) == 0) {
									anotherSprite1.debugBox = 4;
									anotherSprite1.setAction(75);
								}
								if (roll == 1) {
									anotherSprite1.setAction(73);
									anotherSprite1.debugBox = 1;
								}
							}
						} else if (enemies[i5].type2 == 107 && GameConfig.stage != 0) {
							Enemy anotherSprite3 = enemies[i5];
							anotherSprite3.updateHitBoxes(anotherSprite3.hitboxSize);
							// State 11 guards against killing and spawning a skill twice.
							if (anotherSprite3.debugBox != 11 && isDead(anotherSprite3)) {
								kill(anotherSprite3);
								anotherSprite3.debugBox = 11;
								spawnSkill(anotherSprite3);
							}
							if (anotherSprite3.debugBox == 0) {
								// extraOffset marks that the walking velocity has already been
								// set, so it is not reset each frame.
								if (anotherSprite3.extraOffset == 0) {
									anotherSprite3.setVelocityX(anotherSprite3.pivotX);
									anotherSprite3.extraOffset = 1;
								}
								moveSprite(anotherSprite3);
								anotherSprite3.setAction(62);
								if (anotherSprite3.ticksLeft < 0) {
									if (anotherSprite3.hitTest3(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && Math.abs(anotherSprite3.getY() - player.getY()) < 20 && player.invincibleTimer < 0) {
										anotherSprite3.debugBox = 3;
									} else if (anotherSprite3.hitTest1(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.invincibleTimer < 0) {
										anotherSprite3.debugBox = 1;
									}
								}
							} else if (anotherSprite3.debugBox == 1) {
								anotherSprite3.setAction(61);
								anotherSprite3.updateHitBoxes(anotherSprite3.hitboxSize);
								if (anotherSprite3.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.invincibleTimer <= 0) {
									rewardGold(anotherSprite3);
								}
								if (anotherSprite3.getFrame() == anotherSprite3.getFrameCount() - 1) {
									anotherSprite3.debugBox = 0;
								}
							} else if (anotherSprite3.debugBox == 2) {
								anotherSprite3.setAction(61);
								if (anotherSprite3.getFrame() == anotherSprite3.getFrameCount() - 1) {
									anotherSprite3.debugBox = 0;
								}
							} else if (anotherSprite3.debugBox == 3) {
								// Charge towards the player
								anotherSprite3.ticksLeft = 10;
								anotherSprite3.setAction(61);
								// -pivotX << 2 is (-pivotX) * 4. Charging left is four times
								// pivotX and charging right is twice pivotX.
								anotherSprite3.setVelocity(anotherSprite3.getX() > player.getX() ? -anotherSprite3.pivotX << 2 : anotherSprite3.pivotX << 1, 0);
								anotherSprite3.updateHitBoxes(anotherSprite3.hitboxSize);
								if (anotherSprite3.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.invincibleTimer < 0) {
									rewardGold(anotherSprite3);
								}
								anotherSprite3.setAction(63);
								if (anotherSprite3.getFrame() == anotherSprite3.getFrameCount() - 1) {
									anotherSprite3.debugBox = 0;
								}
							} else if (anotherSprite3.debugBox == 11) {
								// Falls off the screen after being defeated
								anotherSprite3.targetIndex = 0;
								anotherSprite3.setFrame(0);
								anotherSprite3.setDirection(5);
								anotherSprite3.setVelocityY(anotherSprite3.getVelocityY() + GameConfig.speed);
								anotherSprite3.setPosition(anotherSprite3.getX(), anotherSprite3.getY() + anotherSprite3.getVelocityY());
								deactivateIfOffscreen(anotherSprite3);
							}
							enemies[i5].moveByVelocity();
						} else if (enemies[i5].type2 == 108 || enemies[i5].type2 == 109) {
							Enemy anotherSprite2 = enemies[i5];
							anotherSprite2.updateHitBoxes(anotherSprite2.hitboxSize);
							if (isDead(anotherSprite2)) {
								kill(anotherSprite2);
								anotherSprite2.debugBox = 3;
							}
							if (anotherSprite2.debugBox == 0) {
								if (anotherSprite2.extraOffset != 1) {
									anotherSprite2.setVelocityX(anotherSprite2.pivotX);
									anotherSprite2.extraOffset = 1;
								}
								moveSprite(anotherSprite2);
								anotherSprite2.setAction(2 + anotherSprite2.previousType);
								if (anotherSprite2.ticksLeft < 0 && anotherSprite2.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.invincibleTimer < 0) {
									// Attacks only when facing the player: direction 0 with the
									// player to the left, direction 2 with the player to the
									// right.
									if (anotherSprite2.getX() > player.getX() && anotherSprite2.getDirection() == 0 || anotherSprite2.getX() < player.getX() && anotherSprite2.getDirection() == 2) {
										anotherSprite2.resetBlink();
										anotherSprite2.debugBox = 1;
									}
								}
							} else if (anotherSprite2.debugBox == 1) {
								anotherSprite2.ticksLeft = 10;
								anotherSprite2.setVelocity(0, 0);
								anotherSprite2.extraOffset = 0;
								if (anotherSprite2.getFrame() >= anotherSprite2.getFrameCount() - 1) {
									anotherSprite2.debugBox = 0;
								}
								anotherSprite2.updateHitBoxes(anotherSprite2.hitboxSize);
								// Damage lands only in the last two frames of the attack.
								if (anotherSprite2.hitTest2(player.hitX, player.hitY, player.hitWidth, player.hitHeight) && player.invincibleTimer < 0 && anotherSprite2.getFrame() >= anotherSprite2.getFrameCount() - 2) {
									rewardGold(anotherSprite2);
								}
								anotherSprite2.setAction(1 + anotherSprite2.previousType);
							} else if (anotherSprite2.debugBox == 2) {
								if (anotherSprite2.getFrame() == anotherSprite2.getFrameCount() - 1) {
									anotherSprite2.extraOffset = 0;
									anotherSprite2.debugBox = 0;
								}
								anotherSprite2.setAction(0 + anotherSprite2.previousType);
								anotherSprite2.setVelocity(0, 0);
								anotherSprite2.extraOffset = 0;
							} else if (anotherSprite2.debugBox == 3) {
								anotherSprite2.setVelocity(0, 0);
								anotherSprite2.extraOffset = 0;
								anotherSprite2.setAction(3 + anotherSprite2.previousType);
								// A skill spawns at the end of the death animation. Disabling the
								// enemy makes the loop drop it next frame.
								if (anotherSprite2.getFrame() == anotherSprite2.getFrameCount() - 1) {
									spawnSkill(anotherSprite2);
									anotherSprite2.setEnabled(false);
								}
							} else if (anotherSprite2.debugBox == 4) {
								anotherSprite2.setVelocity(0, 0);
								anotherSprite2.extraOffset = 0;
								anotherSprite2.setAction(4 + anotherSprite2.previousType);
								if (Canvas.random() % 5 == 0) {
									anotherSprite2.debugBox = 1;
								}
							}
							Effects.apply(enemies[i5], tileMap);
						} else {
							// anchorMode 2 actors get tile effects unless they are in the defeated
							// state 11; other actors simply move by their velocity.
							if (enemies[i5].anchorMode == 2) {
								if (enemies[i5].debugBox != 11) {
									Effects.apply(enemies[i5], tileMap);
								}
							} else {
								enemies[i5].moveByVelocity();
							}
							updateSpriteAction(enemies[i5], false);
						}
					} else {
						// A disabled enemy is dropped from the array. Calling setEnabled(false) is
						// how an enemy is removed; it is null-skipped from the next frame on.
						enemies[i5] = null;
					}
				}
			}
			checkStageEvents();
			// Counts 0..49 because of the modulo below.
			frameCount += 1;
			// Regenerates the player's stats once per cycle
			if (frameCount == 30) {
				if (Character.hp < Character.maxHp) {
					Character.hp = GameScreen.addCapped(Character.hp, 2, Character.maxHp);
				}
				if (Character.mp < Character.maxMp) {
					Character.mp = GameScreen.addCapped(Character.mp, 2, Character.maxMp);
				}
			}
			// With the check at 30, the regeneration above fires once every 50 frames. Example: hp
			// 90 of 100 reaches 100 after five cycles, i.e. 250 frames.
			frameCount %= 50;
			break;
		default:
			break;
		}
		advanceState();
	}
}
