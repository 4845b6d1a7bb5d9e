package game;
import javax.microedition.lcdui.Image;
import game.ai.ActorFactory;
import game.ai.Enemy;
import game.ai.EnemyAi;
import game.sprite.Sprite;
import engine.core.gfx.map.TileMap;
import engine.core.util.Canvas;
import engine.core.layer.BgLayer;
import engine.core.io.BinReader;

public final class GameScene {
	private int selectedIndex = -1;
	private int targetIndex = -1;
	private GameCore host;
	private int x = 40;
	private int timer = 0;
	private String title = Strings.lines[64];

	private BgLayer animator;
	private BinReader overlay = null;
	private Image image;
	private TileMap tileMap = null;

	public Character player = null;
	public Character partner = null;
	private EnemyAi layout = null;
	private Enemy[] allies = null;
	private Sprite[] effects;
	{
		effects = new Sprite[2];
	}
	public Enemy[] enemies = null;
	private Enemy[] bullets = null;
	private Enemy[] projectiles = null;

	private static boolean stateFlag = false;
	public static int cameraX = 0;
	public static boolean debugMode = false;

	private int foundX = 0;
	private int foundY = 0;

	private void rewardGold(Enemy enemy) {
		if (GameData.level < 3) {
			player.setAction(19);
		} else {
			player.setAnimation(23);
		}
		// Enemy attack minus player defense, with a random spread
		int damage = (enemy.attack - Character.defense) * (80 + Canvas.random() % 40) / 100;
		if (damage < 0) {
			damage = 1;
		}
		player.setTimer(10);
		Character.hp = Numbers.reduce(Character.hp, damage);
	}

	private void performAttack(Enemy target, boolean isPlayerAction, int skillTarget) {
		int skillType = -1;
		System.out.println("---------------------- 被 " + (isPlayerAction ? "大雄" : "哆啦A梦") + " 攻击");
		// Targets 32 and 33 push the target up or down before any damage is applied.
		if (skillTarget == 32) {
			target.setSpeed(0, -8);
		}
		if (skillTarget == 33) {
			target.setSpeed(0, 8);
		}
		int skillPower = 0;
		// This branch is taken when isPlayerAction is false. Its skill types index the item tables
		// and fall back to power 50 for unlisted targets.
		if (!isPlayerAction) {
			switch (skillTarget) {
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
				skillPower = (host.profile.itemLevels[skillType] * Numbers.itemPower[skillType] + Numbers.itemBonus[skillType])
						* Numbers.itemScale[skillType];
			} else {
				skillPower = 50;
			}
			System.out.println("att cat" + skillPower);
		} else {
			// Unlisted targets here keep skillType -1, so the damage step uses the plain attack.
			switch (skillTarget) {
				case 20:
				case 24:
					skillPower = Character.attack;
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
			if (skillType != -1) {
				skillPower = host.profile.toolLevels[skillType] * Numbers.toolPower[skillType] + Numbers.toolBonus[skillType];
			}
			System.out.println("att dx" + skillPower);
		}
		// With no skill type the base is the plain attack; otherwise skillPower is a percentage of
		// it. For example, power 150 and attack 40 give 60, before defense is subtracted.
		int damage = (skillType == -1 ? Character.attack : skillPower * Character.attack / 100) - target.defense;
		damage = damage * (80 + Canvas.random() % 40) / 100;
		if (damage < 0) {
			damage = 1;
		}
		// Doubling comes after the clamp, so a clamped hit always deals 2.
		damage = damage << 1; // 攻击伤害翻倍
		System.out.println("攻击了" + damage);
		target.hp = Numbers.reduce(target.hp, damage);
		target.shadow.setActive(true);
		target.shadow.setAnimation(71);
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
		target.onHit();
		target.debugBox = 2;
		// A defeated target gets boundsDisabled, and isDead also treats that flag as dead.
		if (target.hp <= 0) {
			target.boundsDisabled = true;
		}
	}

	private void spawnEffect(Enemy src) {
		if (this.projectiles == null) {
			// The pool of five slots is created once. When all five are taken, no projectile is
			// spawned.
			this.projectiles = new Enemy[5];
		}
		for (int i = 0; i < this.projectiles.length; i++) {
			if (this.projectiles[i] == null) {
				this.projectiles[i] = ActorFactory.create(14, false);
				this.projectiles[i].setActive(true);
				this.projectiles[i].attack = src.attack;
				if (src.getDirection() == 0) {
					this.projectiles[i].setSpeed(-8, 0);
					// The projectile starts 70 pixels ahead of src in its facing direction and 10
					// pixels up.
					this.projectiles[i].setPosition(src.getX() - 70, src.getY() - 10);
					return;
				} else {
					this.projectiles[i].setSpeed(16, 0);
					this.projectiles[i].setPosition(src.getX() + 70, src.getY() - 10);
					return;
				}
			}
		}
	}

	private static boolean isDead(Enemy e) {
		return e.hp <= 0 || e.boundsDisabled;
	}

	/**
	 * This sets hp to 0 and the flag, so isDead is true afterwards.
	 */
	private static void kill(Enemy e) {
		e.hp = 0;
		e.boundsDisabled = true;
		e.maxHits = 0;
	}

	private void updateLabels() {
		this.player.attackWidth = 40;
		this.player.attackHeight = 30;
		int i;
		if (this.player.getDirection() == 0) {
			i = 17;
		} else {
			i = -17;
		}
		// The attack box sits 17 pixels ahead of the player in the facing direction and 30 pixels
		// up. The hit box is centred horizontally and rests on the player's y.
		this.player.attackX = this.player.getX() + i;
		this.player.attackY = this.player.getY() - 30;
		this.player.hitX = this.player.getX() - (this.player.hitWidth >> 1);
		this.player.hitY = this.player.getY() - this.player.hitHeight;
	}

	private static boolean isUnitType(Enemy enemy) {
		return !(enemy.type2 <= 114) || !(enemy.type2 >= 100);
	}

	private void findTarget(boolean blockingAction) {
		this.foundX = 0;
		this.foundY = 0;
		// The labelled block ends the search at the first enemy that qualifies. Later enemies are
		// checked only inside the inner loops.
		search: {
			if (this.enemies != null) {
				for (int i = 0; i < this.enemies.length; i++) {
					// isUnitType is true outside 100 to 114, so only types in that range can be
					// targeted.
					if (this.enemies[i] != null && this.enemies[i].isEnabled() && !this.enemies[i].boundsDisabled
							&& !isUnitType(this.enemies[i])) {
						int dx = this.enemies[i].getX() - this.player.getX();
						int dy = this.enemies[i].getY() - this.player.getY();
						int dmx = this.enemies[i].spawnCount - this.player.getX();
						int dmy = this.enemies[i].speed2 - this.player.getY();
						// On these levels the range test uses spawnCount and speed2 as the
						// position instead of the current coordinates.
						if (((GameData.level == 2) || (GameData.level == 10) || (GameData.level == 23) || (GameData.level == 28))
								&& Math.abs(dmx) < this.player.viewWidth >> 1 && Math.abs(dmy) < this.player.viewHeight >> 1) {
							EnemyAi.state = 2;
							EnemyAi.targetX = this.foundX = this.enemies[i].spawnCount;
							EnemyAi.targetY = this.foundY = this.enemies[i].speed2;
							("找到了第一个敌人 " + i + " 坐标 X：" + this.foundX + " Y:" + this.foundY
									+ " type:" + this.enemies[i].type2).toString();
							for (int j = i + 1; j < this.enemies.length; j++) {
								if (this.enemies[j] == null || !this.enemies[j].isEnabled()
										|| isUnitType(this.enemies[j])) {
									continue;
								}
								int ox = this.enemies[i].spawnCount - this.player.getX();
								int oy = this.enemies[i].speed2 - this.player.getY();
								if (Math.abs(ox) < this.player.viewWidth >> 1 && Math.abs(oy) < this.player.viewHeight >> 1
										&& Math.abs(ox) < Math.abs(dx)) {
									this.foundX = this.enemies[j].spawnCount;
									this.foundY = this.enemies[j].speed2;
									("找到了第二个敌人 " + j + " 坐标 X：" + this.foundX + " Y:" + this.foundY
											+ " type:" + this.enemies[j].type2).toString();
								}
							}
						} else {
							if (Math.abs(dx) < this.player.viewWidth >> 1 && Math.abs(dy) < this.player.viewHeight >> 1) {
								EnemyAi.state = 2;
								EnemyAi.targetX = this.foundX = this.enemies[i].getX();
								EnemyAi.targetY = this.foundY = this.enemies[i].getY();
								("找到了第 1 个敌人 " + i + " 坐标 X：" + this.foundX + " Y:" + this.foundY
										+ " type:" + this.enemies[i].type2).toString();
							} else {
								// If the first candidate is out of view, the view is recentred and
								// the scan moves on to the next enemy.
								centerView();
								continue;
							}
							for (int j = i + 1; j < this.enemies.length; j++) {
								if (this.enemies[j] == null || !this.enemies[j].isEnabled()) {
									continue;
								}
								int ox = this.enemies[j].getX() - this.player.getX();
								int oy = this.enemies[j].getY() - this.player.getY();
								if (Math.abs(ox) < this.player.viewWidth >> 1 && Math.abs(oy) < this.player.viewHeight >> 1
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
				+ Numbers.selfSkill).toString();
		if (EnemyAi.pattern == 8) {
			EnemyAi.state = 1;
		} else if (this.foundX != 0 || this.foundY != 0) {
			EnemyAi.pending = false;
			EnemyAi.state = 2;
			// The aim point goes to the side of the target facing the screen centre, 120 pixels
			// past scrollX, using this pattern's step tables.
			if (EnemyAi.targetX > 120 + TileMap.scrollX) {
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
		// Pattern 5 with a blocking action lifts the aim by 20 and moves it 20 further from the
		// target horizontally.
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

	private void centerView() {
		boolean wide = Strings.isWideView() && GameData.level >= 2;
		int offset;
		if (wide) {
			// On a wide view from level 2 onward, viewWidth is set to 480 before the view is
			// centred.
			this.player.viewWidth = 480;
		}
		this.player.viewX = player.getX() - (this.player.viewWidth >> 1);
		this.player.viewY = player.getY() - (this.player.viewHeight >> 1);
		// Near the bottom of the map the view is shifted up
		if (this.tileMap.getHeight() - player.getY() < 70) {
			// Near the bottom of the map the player sits three quarters down the view, e.g.
			// viewHeight 160 gives an offset of 120 instead of 80.
			offset = this.player.viewHeight - (this.player.viewHeight >> 2);
			this.player.viewY = player.getY() - offset;
		}
	}

	private boolean isInView(Enemy enemy) {
		return this.partner.intersects(enemy.hitX, enemy.hitY, enemy.hitWidth, enemy.hitWidth);
	}

	private void spawnSkill(Enemy target) {
		// Each slot gets a fresh roll. The method returns after filling the first empty slot, so
		// at most one drop is made per call.
		for (int i = 0; i < this.bullets.length; i++) {
			int activeEnemyIndex = target.dropId;
			int activeEnemyIndex2 = target.type2;
			GameScene scene = this;
			int dropType = -1;
			int toolDrop = 0;
			// A tool may drop only while its count is below the cap
			if (Strings.mode == 2) {
				if (Strings.stageId == 9) {
					toolDrop = (scene.host.profile.itemCounts[1] < 5 && activeEnemyIndex2 == 102
							&& Strings.stageId == activeEnemyIndex) ? 1 : 0;
				} else if (Strings.stageId == 10) {
					toolDrop = (scene.host.profile.itemCounts[0] < 8 && activeEnemyIndex2 == 100
							&& Strings.stageId == activeEnemyIndex) ? 1 : 0;
				} else if (Strings.stageId == 15) {
					toolDrop = (scene.host.profile.itemCounts[6] < 10 && activeEnemyIndex2 == 104
							&& Strings.stageId == 15) ? 1 : 0;
				} else if (Strings.stageId == 16) {
					toolDrop = (scene.host.profile.itemCounts[2] < 10 && activeEnemyIndex2 == 104
							&& Strings.stageId == 16) ? 1 : 0;
				} else if (Strings.stageId == 18) {
					toolDrop = (scene.host.profile.itemCounts[3] < 10 && activeEnemyIndex2 == 105
							&& Strings.stageId == activeEnemyIndex) ? 1 : 0;
				} else if (Strings.stageId == 20) {
					toolDrop = (scene.host.profile.itemCounts[4] < 10 && activeEnemyIndex2 == 106
							&& Strings.stageId == activeEnemyIndex) ? 1 : 0;
				} else if (Strings.stageId == 21) {
					toolDrop = (scene.host.profile.itemCounts[5] < 10 && activeEnemyIndex2 == 107
							&& Strings.stageId == activeEnemyIndex) ? 1 : 0;
				}
			}
			int roll = Math.abs(Canvas.random()) % 100;
			// Rolls 0 to 14 drop 8 or 10, and rolls up to 34 drop 9. While buffs[1] is active,
			// that second band ends at 29 instead.
			if (Numbers.buffs == null || Numbers.buffs[1] <= 0) {
				if (roll < 15) {
					dropType = Canvas.random() % 2 == 0 ? 8 : 10;
				} else if (roll < 35) {
					dropType = 9;
				} else if (roll < 50 && Strings.stageId > 14) {
					dropType = 6;
				} else if (roll < 80 && toolDrop != 0) {
					dropType = 7;
				}
			} else {
				if (roll < 15) {
					dropType = Canvas.random() % 2 == 0 ? 8 : 10;
				} else if (roll < 30) {
					dropType = 9;
				} else if (roll < 50 && Strings.stageId > 14) {
					dropType = 6;
				} else if (roll < 80 && toolDrop != 0) {
					dropType = 7;
				}
			}
			if (this.bullets[i] == null && dropType != -1) {
				this.bullets[i] = new Enemy(dropType, false);
				switch (dropType) {
					case 7:
						// A tool drop needs an immunities list. Without one the new slot is
						// cleared and nothing drops.
						if (target.immunities != null) {
							if (Strings.stageId == 15) {
								target.dropId = 15;
								this.bullets[i].lastTargetIndex = 6;
							} else if (Strings.stageId == 16) {
								target.dropId = 16;
								this.bullets[i].lastTargetIndex = 2;
							} else {
								this.bullets[i].lastTargetIndex = target.immunities[(Canvas
										.random() % target.immunities.length)];
							}
						} else {
							this.bullets[i] = null;
							return;
						}
						break;
					case 8:
						if (target.weaknesses != null) {
							this.bullets[i].targetIndex2 = target.weaknesses[1];
						}
						break;
					case 10:
						if (target.weaknesses != null) {
							this.bullets[i].targetIndex2 = target.weaknesses[0];
						}
						break;
					case 9:
						int reward = 0;
						// An active buffs[0] doubles the gold reward.
						if (Numbers.buffs != null && Numbers.buffs[0] > 0) {
							reward = calcReward(target.level, target.type2);
							reward = reward << 1;
						} else {
							reward = calcReward(target.level, target.type2);
						}
						this.bullets[i].score = reward;
						("应该得到金币：" + this.bullets[i].score).toString();
						break;
				}
				// The drop appears 20 pixels above the target.
				this.bullets[i].setPosition(target.getX(), target.getY() - 20);
				return;
			}
		}
	}

	private static void logState(String msg, int anim) {
		System.out.println(msg);
		System.out.println(
				"打印位置为：" + 1 + " skillOpen:" + EnemyAi.pending + " warID:" + EnemyAi.state);
	}

}
