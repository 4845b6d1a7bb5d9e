/*
 * Turns a numeric enemy type into a configured sprite. The constructor first picks a random level
 * from the band that GameConfig.stage falls in. A switch on the type then sets the frame set, hit
 * box sizes, weaknesses, immunities, drop, heading count and hit limit, and bosses 110 to 114 also
 * get a fixed level. After that it settles walk speed and velocity, assigns hitBoxKind, enables
 * and locks the sprite, and ends by calling initStats. initStats derives health and combat numbers
 * from the level and sets the knockback threshold that knockBack compares against. updateHitBoxes
 * lets the superclass place the boxes, then repositions them for type 114 only.
 */
package game.ai;

import game.sprite.Sprite;
import engine.core.ui.Canvas;
import game.EnemyStats;
import game.GameConfig;
import game.Strings;

public final class Enemy extends Sprite {
   public int targetPointY;
   public int state = 0;
   /**
    * Stays -1 unless the type's case sets it: 9, 10, 18, 20 or 21, or a quest-dependent value for
    * type 104.
    */
   public int dropId = -1;
   public int attackFrames = 0;
   public int type2 = 0;
   /**
    * Stays -1 only until the end of the constructor, which always sets it to 8 or 16.
    */
   public int hitBoxKind = -1;
   public int hp = 0;
   /**
    * Set in initStats, where it is doubled on stages below 11; hp is copied from it afterwards.
    */
   private int maxHealth;
   public int level = 0;
   private int reserved = 0;
   public int score = 0;
   public int dropItemIndex = -1;
   public int questItemIndex = -1;
   public int attack = 0;
   public int defense = 0;
   private int moveSpeed = 0;
   private int critDamage = 0;
   private int maxAttack = 0;
   private int knockback = 0;
   private int armor = 0;
   private int resistance = 0;
   public int[] weaknesses;
   public int[] immunities;
   public int knockbackTimer = 0;
   /**
    * Defaults to 3. Larger types raise it, for example 15 for type 109, and boss 110 gets 30 on
    * stage 2 and 50 elsewhere.
    */
   public int maxHits = 3;
   public int targetPointX;

   public Enemy(int type, boolean ownsImage) {
      super(type, ownsImage);
      this.bindFrames("enemydata", 15);
      // Each band takes Canvas.random() modulo the band width and adds a floor. For example, stage
      // 1 yields 15, 16 or 17, and stage 5 yields 18 or 19. A stage of 83 or more matches no
      // branch, so level stays 0 unless a boss case sets it below.
      if(GameConfig.stage < 3) {
         this.level = Canvas.random() % 3 + 15;
      } else if(GameConfig.stage < 7) {
         this.level = Canvas.random() % 2 + 18;
      } else if(GameConfig.stage < 11) {
         this.level = Canvas.random() % 2 + 18;
      } else if(GameConfig.stage < 15) {
         this.level = Canvas.random() % 3 + 19;
      } else if(GameConfig.stage < 19) {
         this.level = Canvas.random() % 3 + 19;
      } else if(GameConfig.stage < 24) {
         this.level = Canvas.random() % 3 + 19;
      } else if(GameConfig.stage < 29) {
         this.level = Canvas.random() % 3 + 19;
      } else if(GameConfig.stage < 33) {
         this.level = Canvas.random() % 3 + 21;
      } else if(GameConfig.stage < 38) {
         this.level = Canvas.random() % 3 + 21;
      } else if(GameConfig.stage < 42) {
         this.level = Canvas.random() % 3 + 21;
      } else if(GameConfig.stage < 48) {
         this.level = Canvas.random() % 3 + 21;
      } else if(GameConfig.stage < 52) {
         this.level = Canvas.random() % 3 + 21;
      } else if(GameConfig.stage < 56) {
         this.level = Canvas.random() % 3 + 21;
      } else if(GameConfig.stage < 61) {
         this.level = Canvas.random() % 3 + 21;
      } else if(GameConfig.stage < 66) {
         this.level = Canvas.random() % 3 + 21;
      } else if(GameConfig.stage < 70) {
         this.level = Canvas.random() % 2 + 24;
      } else if(GameConfig.stage < 74) {
         this.level = Canvas.random() % 2 + 24;
      } else if(GameConfig.stage < 79) {
         this.level = Canvas.random() % 2 + 24;
      } else if(GameConfig.stage < 83) {
         this.level = Canvas.random() % 2 + 24;
      }

      int kind = type;
      Enemy self = this;
      // type2 keeps the original type for the tests after the switch, in initStats and in
      // updateHitBoxes.
      this.type2 = kind;
      self.extraY = 0;
      // The third box is zeroed first, so only the cases that call setHit3Size end up with a
      // non-empty third box.
      self.setHit3Size(0, 0);
      // Every listed case picks a frame set through changeType and a hit size. Cases 11, 12, 23 to
      // 53 and any unlisted type reach default and leave both as the superclass set them.
      switch(kind) {
      case 0:
         self.changeType(130);
         self.setHitSize(30, 30);
         break;
      case 1:
         self.changeType(131);
         self.setHitSize(25, 250);
         break;
      case 2:
         self.changeType(132);
         self.setHitSize(20, 20);
         break;
      case 3:
         self.changeType(81);
         self.setHitSize(30, 30);
         // Type 3 is the only type below 100 that also sizes the second hit box.
         self.setHit2Size(30, 30);
         break;
      case 4:
         self.changeType(135);
         self.setHitSize(20, 50);
         break;
      case 5:
         self.changeType(129);
         self.setHitSize(15, 80);
         break;
      case 6:
         self.changeType(128);
         self.setHitSize(30, 30);
         break;
      case 7:
         self.changeType(119);
         self.setHitSize(20, 20);
         break;
      case 8:
         self.changeType(120);
         self.setHitSize(20, 20);
         break;
      case 9:
         self.changeType(116);
         self.setHitSize(20, 20);
         break;
      case 10:
         self.changeType(140);
         self.setHitSize(20, 20);
         break;
      case 11:
      case 12:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      default:
         break;
      case 13:
         self.changeType(142);
         self.setHitSize(26, 10);
         break;
      case 14:
         self.changeType(141);
         self.setHitSize(80, 50);
         break;
      case 15:
         self.changeType(13);
         self.setHitSize(35, 30);
         break;
      case 16:
         self.changeType(137);
         self.setHitSize(30, 30);
         break;
      case 17:
         self.changeType(146);
         self.setHitSize(40, 20);
         break;
      case 18:
         self.changeType(147);
         self.setHitSize(20, 20);
         break;
      case 19:
         self.changeType(148);
         self.setHitSize(10, 10);
         break;
      case 20:
         self.changeType(143);
         self.setHitSize(15, 15);
         break;
      case 21:
         self.changeType(144);
         self.setHitSize(20, 20);
         break;
      case 22:
         self.changeType(145);
         self.setHitSize(45, 20);
         break;
      case 54:
         self.changeType(122);
         self.setHitSize(20, 60);
         break;
      case 55:
         self.changeType(7);
         self.setHitSize(30, 40);
         break;
      case 56:
         self.changeType(9);
         self.setHitSize(30, 40);
         break;
      case 57:
         self.changeType(1);
         self.setHitSize(20, 40);
         break;
      case 58:
         self.changeType(17);
         self.setHitSize(20, 40);
         break;
      case 59:
         self.changeType(107);
         self.setHitSize(20, 40);
         break;
      case 60:
         self.changeType(112);
         self.setHitSize(20, 40);
         break;
      case 61:
         self.changeType(113);
         self.setHitSize(20, 40);
         break;
      case 62:
         self.changeType(100);
         self.setHitSize(20, 40);
         break;
      case 63:
         self.changeType(114);
         self.setHitSize(20, 40);
         break;
      case 64:
         self.changeType(111);
         self.setHitSize(20, 40);
         break;
      case 65:
         self.changeType(110);
         self.setHitSize(20, 40);
         break;
      case 66:
         self.changeType(104);
         self.setHitSize(20, 40);
         break;
      case 67:
         self.changeType(115);
         self.setHitSize(20, 40);
         break;
      case 100:
         // Types 100 to 109 carry weakness arrays, a baseType distinct from the frame set, and a
         // headingCount of 2 or 8. Types with no immunities line (101, 103, 108, 109) leave
         // immunities null.
         self.weaknesses = new int[]{0, 3};
         self.immunities = new int[]{0};
         self.dropId = 10;
         self.headingCount = 8;
         self.changeType(43);
         self.baseType = 41;
         self.setHitSize(35, 25);
         self.setHit3Size(80, 80);
         self.setHit2Size(20, 20);
         break;
      case 101:
         self.weaknesses = new int[]{0, 3};
         self.headingCount = 2;
         self.changeType(40);
         self.baseType = 38;
         self.setHitSize(35, 20);
         self.setHit2Size(35, 20);
         break;
      case 102:
         self.weaknesses = new int[]{0, 3};
         self.immunities = new int[]{1};
         self.dropId = 9;
         self.headingCount = 8;
         self.changeType(56);
         self.baseType = 54;
         self.setHitSize(40, 25);
         self.setHit2Size(15, 15);
         self.setHit3Size(100, 100);
         break;
      case 103:
         self.weaknesses = new int[]{1, 4};
         self.headingCount = 2;
         self.changeType(66);
         self.baseType = 64;
         self.setHitSize(50, 30);
         self.setHit2Size(40, 30);
         self.extraY = -5;
         self.maxHits = 5;
         break;
      case 104:
         self.weaknesses = new int[]{1, 4};
         self.immunities = new int[]{2, 6};
         // A questId of 15 drops 15 and a questId of 16 drops 16; any other questId means no drop
         // (-1).
         self.dropId = Strings.questId == 15?15:(Strings.questId == 16?16:-1);
         self.headingCount = 8;
         self.changeType(69);
         self.baseType = 67;
         self.setHitSize(45, 45);
         self.setHit3Size(100, 100);
         self.setHit2Size(40, 40);
         self.maxHits = 6;
         break;
      case 105:
         self.weaknesses = new int[]{1, 4};
         self.immunities = new int[]{3};
         self.dropId = 18;
         self.headingCount = 8;
         self.changeType(46);
         self.baseType = 44;
         self.setHitSize(80, 30);
         self.setHit2Size(70, 30);
         self.setHit3Size(100, 80);
         self.maxHits = 5;
         break;
      case 106:
         self.weaknesses = new int[]{2, 5};
         self.immunities = new int[]{4};
         self.dropId = 20;
         self.headingCount = 8;
         self.changeType(59);
         self.baseType = 57;
         self.setHitSize(40, 40);
         self.setHit3Size(150, 150);
         self.setHit2Size(40, 40);
         self.maxHits = 8;
         break;
      case 107:
         self.weaknesses = new int[]{2, 5};
         self.immunities = new int[]{5};
         self.dropId = 21;
         self.headingCount = 8;
         self.changeType(62);
         self.baseType = 60;
         self.setHitSize(120, 45);
         self.setHit3Size(200, 100);
         self.setHit2Size(70, 40);
         self.maxHits = 10;
         break;
      case 108:
         self.weaknesses = new int[]{2, 5};
         self.headingCount = 2;
         // On stage 47 types 108 and 109 use other frame sets, while baseType stays the same.
         if(GameConfig.stage == 47) {
            self.changeType(86);
         } else {
            self.changeType(84);
         }

         self.baseType = 82;
         self.setHitSize(40, 60);
         self.setHit2Size(40, 40);
         self.maxHits = 12;
         break;
      case 109:
         self.weaknesses = new int[]{2, 5};
         self.headingCount = 2;
         if(GameConfig.stage == 47) {
            self.changeType(91);
         } else {
            self.changeType(89);
         }

         self.baseType = 87;
         self.setHitSize(40, 70);
         self.setHit2Size(50, 50);
         self.maxHits = 15;
         break;
      case 110:
         // Bosses 110 to 114 replace the random level with a fixed one, so the stage bands above
         // do not affect them.
         self.headingCount = 8;
         self.changeType(49);
         self.baseType = 47;
         self.setHitSize(100, 75);
         self.setHit3Size(120, 100);
         self.maxHits = GameConfig.stage == 2?30:50;
         // On stage 2 boss 110 is weaker, with level 17 and 30 hits, against level 21 and 50 hits
         // on every other stage.
         self.level = GameConfig.stage == 2?17:21;
         break;
      case 111:
         self.headingCount = 8;
         self.changeType(133);
         self.baseType = 51;
         self.setHitSize(140, 50);
         self.setHit2Size(80, 50);
         self.setHit3Size(120, 100);
         self.maxHits = 10;
         self.level = 19;
         break;
      case 112:
         self.headingCount = 2;
         self.changeType(80);
         self.baseType = 78;
         self.setHitSize(100, 100);
         self.setHit3Size(120, 100);
         self.maxHits = 10;
         self.level = 21;
         break;
      case 113:
         self.headingCount = 2;
         self.changeType(94);
         self.baseType = 92;
         self.setHitSize(25, 65);
         self.setHit2Size(50, 60);
         self.setHit3Size(120, 60);
         self.maxHits = 10;
         self.level = 23;
         break;
      case 114:
         self.headingCount = 2;
         self.changeType(77);
         self.baseType = 72;
         self.setHitSize(80, 80);
         self.setHit2Size(80, 70);
         self.setHit3Size(120, 60);
         self.maxHits = 10;
         self.level = 25;
      }

      // A headingCount of 8 sets walk speed (1, 1); others set (1, 0). The test after this one sets (0, 0)
      // for some types and overrides this choice.
      if(self.headingCount == 8) {
         self.setWalkSpeed(1, 1);
      } else {
         self.setWalkSpeed(1, 0);
      }

      // Types 0 to 67 and bosses 110, 111, 112 and 114 are pinned to walk speed (0, 0); boss
      // 113 keeps its heading-based walk speed.
      if(self.type2 == 110 || self.type2 == 111 || self.type2 == 112 || self.type2 == 114 || self.type2 <= 67) {
         self.setWalkSpeed(0, 0);
      }

      // Only the plain types 0 to 67 are flagged to use their full height.
      if(self.type2 <= 67) {
         self.useFullHeight = true;
      }

      // The walk speed must be settled before this call, since walkSpeedX and walkSpeedY are passed on as
      // velocity.
      self.setVelocity(self.walkSpeedX, self.walkSpeedY);
      self.actionOffset = 2;
      int boxSize;
      // Bosses and types 104, 108 and 109 get hitBoxKind 8; all others get 16.
      switch(self.type2) {
      case 104:
      case 108:
      case 109:
      case 110:
      case 111:
      case 112:
      case 113:
      case 114:
         boxSize = 8;
         break;
      default:
         boxSize = 16;
         break;
      }

      self.hitBoxKind = boxSize;
      self.aiState = 0;
      self.setEnabled(true);
      self.locked = true;
      // The boss flag is true only for types 110 to 114. It chooses the health multiplier path and
      // a knockback threshold of 25.
      this.initStats(this.level, type == 110 || type == 111 || type == 113 || type == 114 || type == 112, EnemyAi.attackTier);
   }

   /**
    * A hit holds the enemy for ticks when its force beats the knockback resistance that
    * initStats sets (25 for bosses, 5 otherwise).
    */
   public final void knockBack(int force, int ticks) {
      // The comparison is strict. A non-boss with threshold 5 ignores force 5 and pauses for ticks
      // at force 6.
      if(force > this.knockback) {
         this.setPause(ticks);
      }
   }

   // init combat stats
   public final void initStats(int level, boolean isBoss, int tier) {
      // The multiplier applies only to the five boss types: 3 on stage 2 and 7 on every other
      // stage.
      int hpMult = GameConfig.stage == 2?3:7;
      // For example, level 15 gives (10 + 300) * 80 / 100 = 248, so an ordinary enemy gets 496
      // health, and 992 after the stage doubling below.
      int base = (10 + level * 20) * 80 / 100;

      if(this.type2 != 113 && this.type2 != 111 && this.type2 != 110 && this.type2 != 114 && this.type2 != 112) {
         this.hp = this.maxHealth = base << 1;
      } else {
         // Boss 110 on stage 2 at level 17 gets base 280, and 280 * 3 = 840, doubled to 1680. A
         // level 21 boss on stage 5 gets 344 * 7 = 2408, doubled to 4816.
         this.hp = this.maxHealth = base * hpMult;
      }

      if(GameConfig.stage < 11) {
         this.maxHealth <<= 1;
      }

      // The doubling above changes only maxHealth, so hp has to be reassigned here to start at
      // full health.
      this.hp = this.maxHealth;
      // Tier 0 scales attack to 80 percent, tier 1 to 100 percent, and any other tier to 120
      // percent.
      int attackPercent = tier == 0?80:(tier == 1?100:120);
      // Level 15 at tier 1 gives 15 * 7 + 18 = 123. At tier 0 it gives 123 * 80 / 100 = 98,
      // because integer division truncates 98.4.
      this.attack = ((level * 7 + 18) * attackPercent) / 100;
      // Level 15 gives 82 * 80 / 100 = 65.
      this.defense = (level * 5 + 7) * 80 / 100;
      // These three values take per-level figures from EnemyStats and scale them by 120, 80 and 50
      // percent, with truncation.
      this.moveSpeed = EnemyStats.attackRangeFor(level) * 120 / 100;
      this.resistance = EnemyStats.defenseFor(level) * 80 / 100;
      this.armor = EnemyStats.dropRateFor(level) * 50 / 100;
      // These are derived from the already scaled attack. An attack of 123 gives crit 184 (from
      // 184.5) and max 492 (four times, by a shift of 2).
      this.critDamage = this.attack * 150 / 100;
      this.maxAttack = this.attack << 2;
      this.knockback = isBoss?25:5;
   }

   public final void updateHitBoxes(int kind) {
      // The superclass places the boxes first. Only type 114 then overrides them, so every other
      // type keeps the superclass placement.
      super.updateHitBoxes(kind);
      if(this.type2 == 114) {
         // The main box is forced back to 80 by 80 on each update, whatever the superclass set.
         this.setHitSize(80, 80);
         // Facing follows horizontal velocity: positive gives direction 2 and negative gives 0.
         // Zero velocity keeps the previous direction.
         if(this.getVelocityX() > 0) {
            this.setDirection(2);
         } else if(this.getVelocityX() < 0) {
            this.setDirection(0);
         }

         int hh = this.hitHeight;
         // The main box is centred on the position and moved ahead by the current velocity. For
         // example, x 100, width 80 and velocity x 2 give hitX = 100 - 40 + 2 = 62.
         this.hitX = this.getX() - (this.hitWidth >> 1) + this.getVelocityX();
         this.hitY = this.getY() - (hh >> 1) + this.getVelocityY();
         // With headingCount 2 the second box is 80 wide and half the frame tall. The constructor
         // gives type 114 headingCount 2.
         if(this.headingCount == 2) {
            // With a frame height of 120, for example, the second box is 60 tall.
            this.hit2Height = this.getFrameHeight() >> 1;
            this.hit2Width = 80;
         }

         // The second box extends left of x when direction is 0 and starts at x otherwise. Its
         // bottom edge sits at y plus vertical velocity.
         this.hit2X = this.getDirection() == 0?this.getX() - this.hit2Width:this.getX();
         this.hit2Y = this.getY() - this.hit2Height + this.getVelocityY();
         // The third box starts at x only when direction is 2 and otherwise extends left. Unlike
         // the other two boxes, it ignores velocity and rests with its bottom edge at y.
         this.hit3X = this.getDirection() == 2?this.getX():this.getX() - this.hit3Width;
         this.hit3Y = this.getY() - this.hit3Height;
      }

   }
}
