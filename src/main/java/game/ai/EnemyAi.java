/*
 * Steers one companion body (the scene's partner) with static, scene-wide state. In mode 1, update
 * runs a phase cycle. Phase -1 resets, phase 0 picks an enemy or the player as target and computes
 * an aim point, phase 1 walks there axis by axis through chase, and phase 2 plays the attack
 * through advanceAnimation, which leads back to -1. In any other mode, update runs a state machine
 * over state 0 (follow the player), state 1 (play the pattern's action) and state 2 (walk to the
 * aim point with moveTo, then act). The values pattern, aimX/aimY, targetX/targetY, engaged and
 * recordState are static fields that other classes may read or set between calls.
 */
package game.ai;

import engine.core.gfx.map.TileMap;
import game.FontUtils;
import game.EnemyData;
import game.GameConfig;
import game.GameScene;
import game.GameScreen;
import game.sprite.Sprite;

public final class EnemyAi {

	/**
	 * Phase values; phase 0, where a target is chosen, has no constant of its own.
	 */
	private static final int PHASE_IDLE = -1;
	private static final int PHASE_TRACK = 1;
	private static final int PHASE_ATTACK = 2;

	/**
	 * When false, update returns at once and nothing moves.
	 */
	public static boolean enabled = true;
	public static boolean autoMove = false;
	public static int attackTier = 2;
	public static boolean jumpPending = false;
	public static boolean paused = false;
	public static boolean hasTarget = false;
	public static boolean flipped = false;
	public static boolean wasAlerted = false;
	public static int mode = 2;
	
	/**
	 * A snapshot is taken only while this is 0 (or -1 in advanceAnimation), and taking it sets
	 * this to 1, so each attack is recorded once; 4 holds the body on its last attack frame.
	 */
	public static int recordState = -1;
	/**
	 * Layout is x, y, animation type, frame; savedPartner uses the same layout for the body.
	 */
	public static int[] savedPlayer = new int[]{-1,-1,-1,-1};
	public static int[] savedPartner = new int[]{-1,-1,-1,-1};
	public static boolean resetFlag = true;
	public static boolean facingLeft = false;
	/**
	 * Static speed per axis used by steer; the constructor overwrites it with 14.
	 */
	private static int moveSpeed = 3;
	public static boolean engaged = false;
	/**
	 * Shared axis toggle, with the meaning flipped between users: in chase, 1 moves along x and -1
	 * along y, while in followTarget, 1 moves along y and -1 along x. Each settled axis hands over
	 * to the other.
	 */
	private static int dirSign = -1;
	private EnemyData body;
	private EnemyData target;

	private Sprite enemyData;
	/**
	 * Copied from xSteps/ySteps[pattern] by reset, then used in phase 0 to offset the aim from the
	 * target.
	 */
	private static int offsetX = 2;
	private static int offsetY = 2;
	private static int lookAhead = 30;
	
	/**
	 * Indexed by pattern 0 to 8: xSteps gives the horizontal gap from the target, and ySteps how
	 * far above it to aim. For example, with pattern 2 and an enemy at (200,300) to the right,
	 * aimX = 200-15 = 185 and aimY = 300-60 = 240.
	 */
	public static int[] xSteps;
	public static int[] ySteps;
	static{
		int[][] auStrength = {
		/*0*/{2,10,23,28,47,83},
		/*1*/{0,11,19,22,26,34}
		};
		xSteps = new int[]{80,
				50,
				15,
				2,
				65,
				80,
				15,
				2,
				30};
				ySteps = new int[]{-10,
				50,
				60,
				2,
				55,
				35,
				105,
				lookAhead,
				50};	
	}
	/**
	 * Current mode-1 phase: -1 idle, 0 choose target, 1 track, 2 attack.
	 */
	public static int phase = -1;
	/**
	 * Picks both the step offsets and, via setAction, the attack type; advanceAnimation sets it to
	 * -1 when an animation ends, and reset turns -1 back into 0.
	 */
	public static int pattern = 0;
	public static int targetX;
	public static int targetY;
	public static int aimX;
	public static int aimY;
	public static int state = 0;
	public static boolean pending = false;
	private GameScene owner = null;
	private boolean attacking = false;
	/**
	 * Pause applied after an attack or on arrival; state 2 sets it to 20 for pattern 0 and to 0
	 * otherwise.
	 */
	private int retreatDelay = 20;
	private Enemy[] bodies;
	public static int lockedIndex = -1;
	// Reset by the scene each time phase 0 (choose a target) comes round.
	public static int phaseTimer = 0;
	public static boolean phaseDone = false;
	
	/**
	 * Binds the partner as the moved body, the player as the followed target and the scene's enemy
	 * array as candidate targets, so the scene must have these set before construction.
	 */
	public EnemyAi(GameScene game){
		moveSpeed = 14;
		owner = game;
		body = owner.partner;
		target = owner.player;
		bodies = owner.enemies;
		enemyData = new Sprite(0, false);
		enemyData.bindFrames("enemydata", 10);
	}
		
	/**
	 * The listed types are exactly the action types setAction assigns for patterns 0 to 7, so a
	 * body showing one of those animations is not moved by its velocity.
	 */
	private void alignBody() {
		int animType = body.getType();
		boolean standsStill = animType == 8 || animType == 10 ||
				animType == 14 || animType == 4 ||
				animType == 2 || animType == 6 ||
				animType == 11 || animType == 0 || animType == 12;
		if (!standsStill){
			body.moveByVelocity();
		}
	}
	
	/**
	 * Runs one step of the AI; the nested conditions below are checked in order, so only one
	 * branch acts per call.
	 */
	public final void update() {
		if(!enabled)
			return;
		if(mode == 1) {
			// During a finished sequence, the first call aims at the player with the current
			// pattern's offsets; later calls retarget to the first visible, in-zone enemy while no
			// attack is running.
			if(GameScreen.finished) {
				if(!engaged) {
					targetX = target.getX();
					targetY = target.getY();
					if(target.getX() < body.getX()) {
						aimX = targetX + xSteps[pattern];
					}
					else aimX = targetX - xSteps[pattern];
					aimY = targetY - ySteps[pattern];
					reset(false);
					engaged = true;
				}
				else if(bodies != null) {
					for(int i = 0; i < bodies.length; i ++) {
						if(bodies[i] != null)
							if(TileMap.isVisible(bodies[i].hitX, bodies[i].hitY, bodies[i].hitWidth, bodies[i].hitHeight)) 
								if(!attacking) {
									if(isInZone(bodies[i]))
										if(pattern == -1 || pattern == 0){
											// Patterns -1 and 0 leave the current aim alone and
											// stop scanning.
											break;
										}else{
											targetX = bodies[i].getX();
											targetY = bodies[i].getY();
											if(bodies[i].getX() < body.getX()) 
												aimX = targetX + xSteps[pattern];
											else
												aimX = targetX - xSteps[pattern];
											aimY = targetY - ySteps[pattern];
											reset(false);
											attacking = true;
										}
										
								}
					}
				}
				// Skips phase 0 entirely, so the aim computed above is used directly by chase.
				if(phase < 1)	
					phase = 1;
			}
			if(!enabled)
				engaged = false;
			// Not engaged: the body trails the player and faces it once followTarget reports the
			// spot is reached; phase -1 makes the next engagement begin with reset.
			if(!engaged) {
				if(GameConfig.stage < 3) 
					body.changeTypeTo(15);
				else
					body.changeTypeTo(16);
				if(followTarget()) {
					if(body.getX() > target.getX()) 
						body.setDirection(2);
					else
						body.setDirection(0);
				}
				phase = -1;
				return;
			}
			else if(recordState == 4) {
				body.actionType = 10;
				body.changeTypeTo(4);
				body.setFrame(body.getFrameCount() - 1);
			}
			else{
				// A scripted attack forces action type 14 and ends when the animation wraps back
				// to frame 0, which clears both engaged and the flag.
				if(GameScene.scriptedAttack) {
					body.actionType = 14;
					if(phase == PHASE_TRACK) {
						chase();
					}
					else if(phase == PHASE_ATTACK) {
						if(body.getX() > targetX)
							body.setDirection(2);
						else body.setDirection(0);
						advanceAnimation();
						if(body.getFrame() == 0) {
							engaged = false;
							GameScene.scriptedAttack = false;
						}
					}
				}
				else if(phase == PHASE_IDLE) {
						reset(resetFlag);
				}
				else if(phase == 0){
					if(GameConfig.stage < 3) 
						body.changeTypeTo(15);
					else
						body.changeTypeTo(16);
					// 已停止轉換姿勢
					if(!body.isPauseDone())
						return;
					boolean enemyPicked = false;
					// Vertical band, four sprite heights wide, within which an enemy counts as
					// level with the player.
					int sameHeightBand = GameConfig.spriteHeight << 2;
					if(bodies != null){
						// On stages other than 2, the first enemy that is enabled, visible, inside
						// isInZone's band and has type2 from 100 to 114 is the candidate.
						if(GameConfig.stage != 2) {
							for(int i = 0; i < bodies.length; i ++) {
								if(bodies[i] != null 
										&& bodies[i].isEnabled() 
										&& TileMap.isVisible(bodies[i].getX(), 
												bodies[i].getY(), 
												bodies[i].getFrameWidth() >> 1, 
												bodies[i].getFrameHeight() >> 1)
										&& isInZone(bodies[i]) 
										&& bodies[i].type2 <= 114 && bodies[i].type2 >= 100) {
									// 保持相同高度
									if(Math.abs(bodies[i].getY() - target.getY()) < sameHeightBand) {
										int closest = i;
										for(int j = i + 1; j < bodies.length; j++) {
											if(bodies[j] != null && bodies[j].isEnabled()) { 
												if(Math.abs(bodies[i].getX() - target.getX()) > 
														Math.abs(bodies[j].getX() - target.getX())) { 
													i = j;
													closest = j;
												} 
											} 
										}
										phase = 1;
										enemyPicked = true;
										// Adding one step of velocity aims where the enemy will be
										// next move.
										targetX = bodies[closest].getX() + bodies[closest].getVelocityX();
										targetY = bodies[closest].getY() + bodies[closest].getVelocityY();
										break;
									} 
									// 追蹤敵人
									else {
										enemyPicked = true;
										phase = 1;
										targetX = bodies[i].getX() + bodies[i].getVelocityX();
										targetY = bodies[i].getY() + bodies[i].getVelocityY();
										break;
									}
								} 
							} 
						}
						else{
							// Stage 2 always targets slot 1, whatever its visibility.
							if(bodies[1] != null) { 
								enemyPicked = true;
								phase = 1;
								targetX = bodies[1].getX() + bodies[1].getVelocityX();
								targetY = bodies[1].getY() + bodies[1].getVelocityY();
							} 
						} 
					} 
					// 周圍敵人
					int lockedCount = 0;
					for(int i = 0; bodies != null && i < bodies.length; i ++)
						if(bodies[i] != null 
								&& TileMap.isVisible(bodies[i].getX(),
										bodies[i].getY(), 
										bodies[i].getFrameWidth() >> 1, 
										bodies[i].getFrameHeight() >> 1)) 
							lockedCount ++;
					// Patterns 1, 2 and 3, or an empty field, target the player; otherwise having
					// no picked enemy drops the engagement.
					if(pattern == 2 || pattern == 3 || pattern == 1 
							|| bodies == null//玩家找不到敵人 
							|| lockedCount == 0) { 
						targetX = target.getX();
						targetY = target.getY();
						if(pattern == 2)
							facingLeft = true;
						else facingLeft = false;
					} 
					else{ 
						if(!enemyPicked) {
							engaged = false;
							return;
						}
					}
					// The extra 100 px is used only on stage 2.
					int addition = offsetX + 100;
					aimY = targetY - offsetY;
					int pixelDis = targetX - TileMap.cameraX;
					// Target in the right half of the view: aim short of it, arrivalDirection 0 (face right);
					// else aim past it, arrivalDirection 2 (face left), which chase uses as facing on arrival.
					if(pixelDis >= TileMap.viewWidth >> 1) {
						// Example: with cameraX 100, viewWidth 240 and targetX 250, pixelDis is
						// 150 ≥ 120, so aimX = 250 - offsetX.
						aimX = targetX - offsetX;
						body.arrivalDirection = 0;
					}
					else{
						if(GameConfig.stage == 2)
							aimX = targetX + (addition);
						else aimX = targetX + offsetX;						
						body.arrivalDirection = 2;
					}
				}
				else if(phase == PHASE_TRACK) {
					chase();
				}
				else if(phase == PHASE_ATTACK) 					
				advanceAnimation();
			}
		} // AI_NORMAL end
		else{
			// Non-mode-1 state machine; state 0 trails the player and returns once it is in place.
			if(state == 0) {
				if(GameConfig.stage < 3) 
					body.changeTypeTo(15);
				else
					body.changeTypeTo(16);
				if(followTarget()) {
					if(body.getX() > owner.player.getX()) 
						body.setDirection(2);
					else
						body.setDirection(0);
					return;
				}
			}
			else if(state == 1) {
				// State 1 plays the pattern's action and returns to state 0 and pattern 0 on its
				// last frame.
				setAction(pattern, true);
				if(body.getFrame() == body.getFrameCount() - 1) {
					pattern = 0;
					state = 0;
					return;
				}
			}
			else if(state == 2) {
				// Keeps pattern a valid index into the step tables before it is used.
				if(pattern < 0 || pattern >= xSteps.length) {
					pattern = 0;
				}
				// Records both bodies two frames before the end of the type-4 animation, and
				// clears FontUtils.ready first.
				if(body.getType() == 4) {
					if(body.getFrame() >= body.getFrameCount() - 2) {
						if(recordState == 0) {
							FontUtils.ready = false;
							savedPlayer[0] = target.getX();
							savedPlayer[1] = target.getY();
							savedPlayer[2] = target.getType();
							savedPlayer[3] = target.getFrame();
							savedPartner[0] = body.getX();
							savedPartner[1] = body.getY();
							savedPartner[2] = body.getType();
							savedPartner[3] = body.getFrame();
							recordState = 1;// 確定碰撞位置
						}
					}
				}
				if(pattern == 0) 
					retreatDelay = 20;
				else retreatDelay = 0;
				// Faces the aim only when there is no horizontal motion, so the sprite does not
				// flip mid-walk.
				if(body.getVelocityX() == 0) {
					if(body.getX() > targetX)
						body.setDirection(2);
					else body.setDirection(0);
				}
				// Once arrived, pattern 3 faces away from the target and the others face toward
				// it. Finishing the action ends the sequence by clearing GameScreen.finished and
				// lockedIndex.
				if(pending) {
					if(pattern != 3) {
						if(body.getX() > targetX)
							body.setDirection(2);
						else body.setDirection(0);
					}
					else{
						if(body.getX() < targetX)
							body.setDirection(2);
						else body.setDirection(0);
					}
					setAction(pattern, true);
					if(body.getFrame() == body.getFrameCount() - 1) {
						pattern = 0;
						state = 0;
						pending = false;
						GameScreen.finished = false;
						lockedIndex = -1;
					}
					return;
				}// 移動
				else if((Math.abs(body.getX() - aimX) < 2 
						&& Math.abs(body.getY() - aimY) < 2)) {
					if(pattern == 0 && !pending
							&& body.getTickPauseValue() <= 0) {
						body.setPause(retreatDelay);
						pending = true;
						return;
					}
					else if(!pending
							&& pattern != 0) {
						pending = true;
						body.setPause(retreatDelay);
						return;
					}
				}
				if(GameConfig.stage < 3) 
					body.changeTypeTo(15);
				else
					body.changeTypeTo(16);
				// moveTo snaps to the aim from within 12 px, which lets the 2-px test above
				// succeed on the next call.
				moveTo(aimX, aimY);
			}
		}
	}
		
	/**
	 * Direction codes: 0 stop, 1 up, 2 down, 3 left, 4 right; any other value leaves the velocity
	 * unchanged.
	 */
	private void steer(int dir) {
		switch (dir) {
			case 0:
				body.setVelocity(0,0);
				break;
			case 1:
				body.setVelocity(0,-moveSpeed);
				break;
			case 2:
				body.setVelocity(0,moveSpeed);
				break;
			case 3:
				body.setVelocity(-moveSpeed,0);
				break;
			case 4:
				body.setVelocity(moveSpeed,0);
				break;
		}
	}
	
	/**
	 * Enters phase 0 with the moving pose. Mapping -1 to 0 keeps the table lookups in range, and
	 * setAction with false only records actionType, which chase later switches to on arrival.
	 */
	private void reset(boolean defaultPattern) {
		// AI移動姿勢
		if(GameConfig.stage < 3) 
			body.changeTypeTo(15);
		else
			body.changeTypeTo(16);
		phase = 0;
		if(defaultPattern)
			pattern = 0;
		if(pattern == -1)
			pattern = 0;
		offsetX = xSteps[pattern];
		offsetY = ySteps[pattern];
		setAction(pattern,false);
	}
	
	/**
	 * Gives up and goes idle when a 10x10 box at the aim point is off screen. Otherwise it moves
	 * one axis at a time with a 5-px dead band; settling x flips dirSign, so y is handled in the
	 * same call.
	 */
	private boolean chase() {
		if(!TileMap.isVisible(aimX, aimY, 10, 10)) {
			engaged = false;
			phase = -1;
			return false;
		}
		if(GameConfig.stage < 3) 
			body.changeTypeTo(15);
		else
			body.changeTypeTo(16);
		boolean stop = false;
		alignBody();
		int cx = body.getX();
		int cy = body.getY();
		if(dirSign == 1) {
			if (cx > aimX) {
				if (cx > aimX + 5) {
					steer(3);
				}
				else {
					steer(0);
					dirSign = -1;
				}
			} 
			else if (cx < aimX - 5) {
				steer(4);
			}
			else {
				steer(0);
				dirSign = -1;
			}
		}
		if(dirSign == -1) {
			if (cy > aimY) {
				if (cy > aimY + 5) {
					steer(1);
				}
				else {
					steer(0);
					dirSign = 1;
				}
			} 
			else if (cy < aimY - 5) {
				steer(2);
			}
			else {
				steer(0);
				dirSign = 1;
			}
		}
		// 到達
		if(Math.abs(cy - aimY) <= 5 && Math.abs(cx - aimX) <= 5) {
			stop = true;
			phase = 2;
			// actionType was set by setAction from the pattern, so this switches to that
			// pattern's attack type.
			body.changeTypeTo(body.actionType);
			if(GameScreen.finished) {
				if(body.getX() > targetX)
					body.setDirection(2);
				else body.setDirection(0);
			}
			else 
				body.setDirection(body.arrivalDirection);
		}
		// Moves the second hit box so it ends at the origin until advanceAnimation places it in
		// front of the body.
		body.hit2X = -body.hit2Width;
		body.hit2Y = -body.hit2Height;
		return stop;
	}
	
	/**
	 * Drives phase 2. On the last frame it clears pattern, target and aim to -1, so the switch
	 * below then takes the default case.
	 */
	private void advanceAnimation() {
		if(body.getFrame() == body.getFrameCount() - 1) {
			pattern = -1;
			targetX = -1;
			targetY = -1;
			aimX = -1;
			aimY = -1;
		}
		// 動畫播放完畢
		if(body.getType() == 4 && body.getFrame() == body.getFrameCount() - 1
				&& (recordState == 0 || recordState == -1)) {
			savedPlayer[0] = target.getX();
			savedPlayer[1] = target.getY();
			savedPlayer[2] = target.getType();
			savedPlayer[3] = target.getFrame();
			savedPartner[0] = body.getX();
			savedPartner[1] = body.getY();
			savedPartner[2] = body.getType();
			savedPartner[3] = body.getFrame();
			recordState = 1;// 確定碰撞位置
		}
		// 回到怪待機動畫
		else if(body.getFrame() == body.getFrameCount() - 1
				&& body.getType() != 4) {
			attacking = false;
			body.setPause(retreatDelay);
			phase = -1;
			if(GameConfig.stage < 3) 
				body.changeTypeTo(15);
			else
				body.changeTypeTo(16);
				if(GameScreen.finished) {
				// 回到待機
				pattern = 0;
				GameScreen.finished = false;
				resetFlag = true;
				engaged = false;
			}
		}
		else body.changeTypeTo(body.getType());
		// Pattern 1 adds the MP on every call while phase 2 runs, not once per attack.
		switch (pattern) {
			case 1:
				// Grows playerMp by 20% of playerMaxMp, capped at playerMaxMp: with a maximum of 100
				// and 90 the result is 100.
				EnemyData.playerMp = GameScreen.addCapped(EnemyData.playerMp, (EnemyData.playerMaxMp * 20) / 100, EnemyData.playerMaxMp);
				break;
			case 2:
				break;
			case 3:
				break;
			default:
				// Default case: the hit box is placed on the side the body faces, at the far edge
				// for direction 0 and at the draw origin otherwise.
				if(body.getDirection() == 0) {
					body.hit2X = body.getX() + (body.getFrameWidth() - body.getDrawX() - body.hit2Width);
					body.hit2Y =  body.getY() + (body.getFrameHeight() - body.getDrawY() - body.hit2Height);
					break;
				}
				body.hit2X = body.getX() - body.getDrawX();
				body.hit2Y =  body.getY() + (body.getFrameHeight() - body.getDrawY() - body.hit2Height);
				break;
		}
	}

	/**
	 * Requires y strictly between cameraY+80 and cameraY+160, which is the second quarter of a
	 * 320-px-tall view.
	 */
	private static boolean isInZone(Sprite actor) {
		if(actor.getY() > TileMap.cameraY + (320 >> 2) &&
			actor.getY() < TileMap.cameraY + 320 - (320 >> 1) ) {
    		return true;
    	}
    	return false;
	}
	
	
	/**
	 * Steps at most 7 px on one axis per call, x first, and only while that axis is more than 12
	 * px off, so the step taken is always ±7. Example: x 100 toward 150 moves to 107. Within 12 px
	 * on both axes it snaps and returns true.
	 */
	public final boolean moveTo(int targetX, int targetY) {   
		int maxStep = 7;  
		body.setVelocity(targetX - body.getX() > maxStep? maxStep : (targetX - body.getX()) < -maxStep? -maxStep : (targetX - body.getX()) > 0 ? targetX - body.getX() : (targetX - body.getX()) < 0 ? -(targetX - body.getX()) : 0,
						 targetY - body.getY() > maxStep? maxStep : (targetY - body.getY()) < -maxStep? -maxStep : (targetY - body.getY()) > 0 ? targetY - body.getY() : (targetY - body.getY()) < 0 ? -(targetY - body.getY()) : 0);
		if(Math.abs(body.getX() - targetX) <= 12 
		&& Math.abs(body.getY() - targetY) <= 12 ) { 
			body.setPosition(targetX, targetY);
			return true;
		}
		else{  
			if(Math.abs(body.getX() - targetX) > 12) 
				body.moveX(body.getVelocityX());
			else if(Math.abs(body.getY() - targetY) > 12) 
					body.moveY(body.getVelocityY());
		}
		return false;
	}	

	/**
	 * Maps a pattern to its attack animation type; pattern 0 depends on the stage, and unknown
	 * values leave actionType as it was.
	 */
	private void setAction(int p, boolean apply){
		switch(p){
		case 0:
			if(GameConfig.stage < 3) 
				body.actionType = 8;
			else
				body.actionType = 10;
			break;
		case 1:
			body.actionType = 14;
			break;
		case 2:
			body.actionType = 4;
			break;
		case 3:
			body.actionType = 2;
			break;
		case 4:
			body.actionType = 6;
			break;
		case 5:
			body.actionType = 11;
			break;
		case 6:
			body.actionType = 0;
			break;
		case 7:
			body.actionType = 12;
			break;
		case 8:
			body.actionType = 3;
			break;
		default:
			break;
		}
		if(apply)
			body.changeTypeTo(body.actionType);		
	}
	
	/**
	 * Returns true when finished, or when within 120 x 240 px of the point and inside the 240 x
	 * 320 camera box. Otherwise it pushes at ±7 toward the point, or back into view, and returns
	 * false. Nothing moves if the body is at or left of cameraX and within 40 px.
	 */
	public final boolean approach(int tX, int tY) {
    	if(GameScreen.finished)
    		return true;
    	if(Math.abs(body.getX() - tX) < 120 
    			&& Math.abs(body.getY() - tY) < 240){
    		if(body.getY() > TileMap.cameraY 
        			&& body.getY() < TileMap.cameraY + 320){ 
    			if(body.getX() > TileMap.cameraX
            			&& body.getX() < TileMap.cameraX + 240)
    				return true;
        	}
    	}
    	if(body.getX() > TileMap.cameraX || Math.abs(body.getX() - tX) >= 40) {
    		if(body.getX() > tX 
    				|| body.getX() > TileMap.cameraX + 240)
    			body.setVelocityX(-7);
    		else body.setVelocityX(7);
    		if(body.getY() > tY 
    				|| body.getY() > TileMap.cameraY + 320)
    			body.setVelocityY(-7);
    		else body.setVelocityY(7);
    		state = 0;
    		if(GameConfig.stage < 3) 
    			body.changeTypeTo(15);
    		else
    			body.changeTypeTo(16);
    		body.moveByVelocity();
    	}
    	return false;
    }
	
	/**
	 * Keeps the body 35 to 65 px above the player and 25 to 55 px to one side, and moves it behind
	 * the player when the player faces it. It returns true near a 40 x 50 offset (±15), or when
	 * clamped at a camera edge.
	 */
	private boolean followTarget() {
		int tX = target.getX();
		int tY = target.getY();
		int diffY = 50;
		int diffX = 40;
		// follow target
		int targetY = tY;
		int targetX = tX;
		int cx = body.getX();
		int cy = body.getY();
		// Vertical band: it climbs when closer than 35 px or below the target, descends when
		// farther than 65 px, and stops between, which hands control to the x axis.
		if(dirSign == 1) {
			if(cy > targetY)
				steer(1);
			else if(targetY - cy > diffY) {
				if(targetY - cy > 65)
					steer(2);
				else {
					steer(0);
					dirSign = -1;
				}
			}
			else if(targetY - cy < 35)
				steer(1);
			else {
				steer(0);
				dirSign = -1;
			}
		}
		if(dirSign == -1) {
			if(cx > targetX) {
				// The player facing right, toward the body, sends the body left past it; the else
				// branch mirrors this for direction 2.
				if(target.getDirection() == 0) 
					steer(3);
				else if(cx - targetX > 40) {
						if(cx - targetX > 55)
							steer(3);
						else{
							steer(0);
							dirSign = 1;
						}
					}
				else if(cx - targetX < 25) 
						steer(4);
					else{
						steer(0);
						dirSign = 1;
					}
			}
			else{
				if(target.getDirection() == 2) 
					steer(4);
				else if(targetX - cx < 40) {
						if(targetX - cx < 25)
							steer(3);
						else{
							steer(0);
							dirSign = 1;
						}
					}
					else if(targetX - cx > 55)
							steer(4);
						else{
							steer(0);
							dirSign = 1;
						}
			}
		}
		boolean reached = false;
		diffX = Math.abs(body.getX() - target.getX());
		diffY = Math.abs(body.getY() - target.getY());
		if(Math.abs(diffX - 40) <= 15 &&
				Math.abs(diffY - 50) <= 15 ) {
			reached = true;
		}
		// 避免撞左
	    if (body.getX() <= TileMap.cameraX) { 
	      body.setPosition(TileMap.cameraX, body.getY());
	      body.setDirection(0);
	      body.setVelocityX(0);
	      return true;
	    }
	    else if (body.getX() >= TileMap.cameraX + TileMap.viewWidth) {
	      body.setVelocityX(0);
	      body.setDirection(2);
	      body.setPosition(TileMap.cameraX + TileMap.viewWidth, body.getY());
	      return true;
	    }
		alignBody();
		return reached;
	}
	
}
