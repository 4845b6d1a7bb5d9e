package game;

import engine.core.app.GameCanvas;
import engine.core.gfx.ImageUtil;
import engine.core.io.BinReader;
import engine.core.layer.BgLayer;
import engine.core.scene.map.Effects;
import engine.core.scene.map.TileMap;
import game.sprite.Sprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.ai.ActorFactory;
import game.ai.Enemy;
import game.ai.EnemyAi;

public final class GameScene {
    private GameCore host;

    public Character player = null;

    public Character partner = null;

    private boolean ready = true;

    private int attackRange = 40;

    private BgLayer animator;

    public int counter2 = 0;

    private int timer = 0;

    private String title = Strings.texts[64];

    private String percentSign = "%";

    public Enemy[] enemies = null;

    private Enemy[] reserve = null;

    private int[] bulletTimers = null;

    private Enemy[] bullets = null;

    private Enemy[] projectiles = null;

    private int pendingIndex = -1;

    private int selectedIndex = -1;

    private BinReader overlay = null;

    private Image background;

    private TileMap tileMap = null;

    public static boolean paused2 = false;

    public static int comboCount = 0;

    private static int counter = 0;

    private EnemyAi layout = null;

    private Enemy bonus = null;

    private Sprite[] effects = new Sprite[2];

    private static boolean paused = false;

    private int bulletsSpawned = 0;

    private boolean dirty = false;

    public static int cameraX;

    private boolean fireFlag = false;

    public static boolean debugMode = false;

    private int attackDelay = 10;

    private int boundTop = 5;

    private int boundRight = 100;

    private int attackStep = 0;

    protected final void paint2(Graphics g)
    {
        // The HUD is painted before the map and actors, so anything drawn later in this method
        // appears on top of it.
        GameCanvas.clear(0xffffff);
        paintHud(g);
        tileMap.update();
        g.setClip(0, 0, 240, 320);

        // Scenes 7 to 10 get a translucent blue wash over the whole 240x320 screen. It is drawn
        // before the actors, so they stay untinted.
        if (GameData.sceneId >= 7 && GameData.sceneId < 11)
        {
            ImageUtil.fillRect(0, 0, 240, 320, 0x665ff9, 20);
        }

        // Both effect sprites are rendered and advanced every frame. Both slots must be filled
        // before this method runs, or this loop fails.
        for (int i = 0; i < effects.length; i++)
        {
            effects[i].render();
            effects[i].nextFrame();
        }

        if (enemies != null)
        {
            for (int i = 0; i < enemies.length; i++)
            {
                // The visibility test uses half the frame width and height as the extents around
                // the actor's position. An actor whose sprite just overlaps the view edge still
                // counts as visible.
                if (enemies[i] != null && TileMap.isVisible(enemies[i].getX(), enemies[i].getY(), enemies[i].getFrameWidth() >> 1, enemies[i].getFrameHeight() >> 1))
                {
                    if (enemies[i].isEnabled())
                    {
                        enemies[i].placeOnMap(tileMap);
                        enemies[i].render();
                    }
                    else
                    {
                        // Disabled enemies are released only while inside the view. A disabled
                        // enemy off screen keeps its slot until it scrolls back into view.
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
                    bullets[i].updateHitBoxes(16);
                    bullets[i].render();
                    bullets[i].nextFrame();
                    // Bullets are rendered before their action update, so a bullet disabled during
                    // this frame is still drawn once before its slot is cleared.
                    updateSpriteAction(bullets[i], true);

                    if (!bullets[i].isEnabled())
                    {
                        bullets[i] = null;
                    }
                }
            }
        }

        for (int i = 0; reserve != null && i < reserve.length; i++)
        {
            if (reserve[i] != null)
            {
                // The timer only increases. The facing repeats every eight ticks; for example,
                // timer 5 gives 5/2 = 2, and 2 % 4 = 2, which selects direction 3.
                bulletTimers[i]++;
                // spin through four facings, two ticks each
                switch (bulletTimers[i] / 2 % 4)
                {
                    case 0:
                        reserve[i].setDirection(0);
                        break;

                    case 1:
                        reserve[i].setDirection(5);
                        break;

                    case 2:
                        reserve[i].setDirection(3);
                        break;

                    case 3:
                        reserve[i].setDirection(6);
                        break;

                    default:
                        break;
                }

                if (TileMap.isVisible(reserve[i].getX(), reserve[i].getY(), reserve[i].getFrameWidth() >> 1, reserve[i].getFrameHeight() >> 1))
                {
                    reserve[i].render();
                }

                // Hit boxes are refreshed from this actor's own hitboxSize before the overlap
                // test, so the test uses the current position.
                reserve[i].updateHitBoxes(reserve[i].hitboxSize);
                if (reserve[i].hitTest1(
                            player.hitX, player.hitY,
                            player.hitWidth, player.hitHeight))
                {
                    // While the player is blinking (blinkTimer above zero), contact does nothing.
                    // This stops one pickup from paying out again during the invulnerable window.
                    if (player.blinkTimer <= 0)
                    {
                        // Frame 2 marks the pickup as collected. The check below reads that frame
                        // and disables the actor after this frame's move.
                        reserve[i].setFrame(2);
                        rewardGold(reserve[i]);
                    }
                }

                reserve[i].moveByVelocity();
                if (reserve[i].getFrame() == 2)
                {
                    reserve[i].setEnabled(false);
                }

                // This runs after the move, so the off-screen test uses the new position.
                deactivateIfOffscreen(reserve[i]);

                if (!reserve[i].isEnabled())
                {
                    reserve[i] = null;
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
                    // Setting the type to the one it already has is called every frame for each
                    // visible projectile.
                    projectiles[i].changeTypeTo(projectiles[i].getType());

                    // Projectiles only move and refresh their hit boxes while no scripted scene is
                    // running, so they freeze during scenes.
                    if (!host.running)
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
                projectiles[i].updateHitBoxes(projectiles[i].hitboxSize);
                if (projectiles[i].hitTest1(
                            player.hitX, player.hitY,
                            player.hitWidth, player.hitHeight))
                {
                    if (player.blinkTimer <= 0)
                    {
                        // Projectiles whose type2 is 3 turn into type 136 on contact instead of
                        // being disabled. The type-136 check below then disables them once their
                        // last frame is reached.
                        if (projectiles[i].type2 == 3)
                        {
                            // Among the type2-3 projectiles, only type 81 pays out through
                            // rewardGold.
                            if (projectiles[i].getType() == 81)
                            {
                                rewardGold(projectiles[i]);
                            }

                            if (projectiles[i].getX() > player.getX())
                            {
                                // Knockback pushes the player 7 pixels per step away from the side
                                // the projectile is on. When both x positions are equal, the push
                                // goes right.
                                player.setVelocity(-7, 0);
                            }
                            else
                            {
                                player.setVelocity(7, 0);
                            }

                            projectiles[i].changeTypeTo(136);
                        }
                        else
                        {
                            rewardGold(projectiles[i]);
                            if (projectiles[i].getX() > player.getX())
                            {
                                player.setVelocity(-7, 0);
                            }
                            else
                            {
                                player.setVelocity(7, 0);
                            }

                            // Other projectiles are disabled only if the contact happens on their
                            // last animation frame. Otherwise they keep going and can hit again on
                            // a later frame.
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

                // A projectile at x 0 or less has its slot cleared without being disabled.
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
                // Anything at or left of viewX, or more than 320 pixels right of it, is culled.
                // The test uses 320 as the width, while the clip is 240 wide, so a margin past the
                // right edge is kept.
                if (projectiles[i] != null && (projectiles[i].getX() <= TileMap.viewX || projectiles[i].getX() > TileMap.viewX + 320))
                {
                    projectiles[i].setEnabled(false);
                    projectiles[i] = null;
                }
            }
        }

        // The bonus actor is only updated and drawn in scenes 3 and 11, even if it exists in other
        // scenes.
        if (bonus != null && (GameData.sceneId == 3 || GameData.sceneId == 11))
        {
            bonus.updateHitBoxes(16);
            bonus.render();
            updateSpriteAction(bonus, false);
        }

        // This flag only changes the draw order. When it is true, update2 draws before the player,
        // so the player appears on top; otherwise the player is drawn first and update2 draws over
        // it.
        if (EnemyAi.facingLeft)
        {
            update2();
            if (player != null)
            {
                player.placeOnMap(tileMap);
                if (!paused2)
                {
                    player.updateHitBoxes(16);
                    centerView();
                }

                // centerView runs here even when paused2 is true, so the camera keeps following
                // the player while its hit boxes are frozen.
                centerView();
                player.render();
            }
        }
        else
        {
            if (player != null)
            {
                player.placeOnMap(tileMap);
                if (!paused2)
                {
                    player.updateHitBoxes(16);
                    centerView();
                }

                player.render();
            }

            update2();
        }

        // Everything below is scripted scene logic. It runs after the frame has been drawn, so
        // changes made here show up on the next frame.
        host.view.paint(g, true);
        // scripted scenes only advance while the scene host is running
        if (!host.running)
        {
            return;
        }

        if (GameData.sceneId == 0)
        {
            // comboCount holds the current scripted step. Each step resets it to -1 when it calls
            // endScene, which marks the step as done until the next step is set.
            if (Strings.stage == 2 && Strings.subStage == 2 && comboCount == 5)
            {
                if (enemies != null && enemies[0] != null)
                {
                    enemies[0].setDirection(0);
                    enemies[0].moveIfReady(7, 0);
                    enemies[0].changeType(enemies[0].previousType + 2);
                    // The actor leaves the scene once it is off screen or has crossed x 0. Its
                    // slot and the shared counter are cleared so the next scene starts from zero.
                    if (!TileMap.isVisible(enemies[0].getX(),
                                enemies[0].getY(), enemies[0].getFrameWidth() >> 1,
                                enemies[0].getFrameHeight() >> 1) || enemies[0].getX() < 0)
                    {
                        enemies[0].setEnabled(false);
                        enemies[0] = null;
                        counter = 0;
                        host.endScene();
                    }
                }
            }
        }
        else if (GameData.sceneId == 2)
        {
            if (Strings.stage <= 4 && Strings.stage > 0)
            {
                if (enemies != null && !host.view.busy)
                {
                    // Slots 0, 1 and 2 are used without null checks here, so all three must be
                    // filled in this scene.
                    enemies[0].updateHitBoxes(enemies[0].hitboxSize);
                    enemies[1].updateHitBoxes(enemies[1].hitboxSize);

                    // The target box of enemy 2 is built by hand: centred horizontally on its x,
                    // and extending upward from its y by its full height.
                    enemies[2].hitX = enemies[2].getX() - (enemies[2].hitWidth >> 1);
                    enemies[2].hitY = enemies[2].getY() - enemies[2].hitHeight;

                    enemies[0].changeType(109);
                    enemies[0].moveByVelocity();
                    if (enemies[0].hitTest1(
                                enemies[2].hitX, enemies[2].hitY,
                                enemies[2].hitWidth, enemies[2].hitHeight))
                    {
                        // The static paused flag makes this setup run only on the first overlap,
                        // however many frames the overlap lasts. It also lets the check below end
                        // the scene only after the setup has happened.
                        if (!paused)
                        {
                            enemies[0].setPosition(enemies[2].getX() + 5, enemies[2].getY() - 7);
                            enemies[0].setDirection(0);
                            enemies[1].setEnabled(true);
                            // The actor is placed at x 290, past the 240-wide screen, so it walks
                            // in from the right at 3 pixels per step until it is clamped at x 200.
                            enemies[1].setPosition(290, 320 - (GameData.unitHeight >> 1));
                            enemies[1].setEnabled(true);
                            enemies[1].setVelocity(-3, 0);
                            enemies[0].setVelocity(0, 0);
                            enemies[1].changeType(49);
                            paused = true;
                        }
                    }

                    if (enemies[1] != null)
                    {
                        enemies[1].changeType(49);
                        enemies[1].moveIfReady(-3, 0);
                        if (enemies[1].getX() < 200)
                        {
                            enemies[1].setPosition(200, enemies[1].getY());
                            if (paused)
                            {
                                host.endScene();
                                paused = false;
                                counter = 0;
                                // Setting stage to -1 stops this scripted branch from matching
                                // again.
                                Strings.stage = -1;
                            }
                        }
                    }
                }
            }
            else if (Strings.stage == 5)
            {
                if (enemies == null || enemies[0] == null || !enemies[0].isEnabled())
                {
                    return;
                }

                if (host.view.busy)
                {
                    return;
                }

                switch (comboCount)
                {
                    case 7:
                        player.setDirection(0);
                        partner.setDirection(0);
                        player.changeType(22);
                        partner.changeTypeTo(15);

                        host.view.update();
                        // This is a two-phase fade. The counter climbs 0 to 10 while the black
                        // overlay's alpha rises from 0 to 100, then it is set to -10 and climbs
                        // back to 0 while the alpha falls from 100 to 0. The actors are moved in
                        // the middle, at full black.
                        ImageUtil.fillRect(0, 0, 240, 320, 0, Math.abs(counter) * 10);
                        if (counter < 10 && counter >= 0)
                        {
                            counter++;
                            if (counter == 10)
                            {
                                player.setPosition(GameData.unitWidth << 2, player.getY());
                                partner.setPosition(GameData.unitWidth, partner.getY());
                                counter = -10;
                                // Returning here skips the fade-out branch on the frame the
                                // counter flips to -10.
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
                                comboCount = -1;
                                // One of the first three music ids is picked at random. Using % 3
                                // relies on nextRandom returning a value that is not negative.
                                int ndx = GameCanvas.nextRandom() % 3;
                                Numbers.playMusic(Numbers.musicIds[ndx]);
                                host.endScene();
                                return;
                            }
                        }

                        break;

                    case 8:
                        player.setDirection(0);
                        partner.setDirection(0);
                        if (enemies[0].getX() < 180)
                        {
                            // The actor walks right 5 pixels per step until x 180, then drops 2
                            // pixels per step until it reaches the player's y, and then the step
                            // ends.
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
                                host.endScene();
                                comboCount = -1;
                                counter = 0;
                            }
                        }

                        enemies[0].changeTypeTo(109);
                        return;

                    case 9:
                        player.setDirection(0);
                        partner.setDirection(0);
                        counter++;
                        enemies[0].changeTypeTo(110);
                        // This ends on the sixth frame of the step, when the counter reaches 6.
                        if (counter > 5)
                        {
                            host.endScene();
                            comboCount = -1;
                            counter = 0;
                        }

                        return;

                    case 10:
                        ImageUtil.fillRect(0, 0, 240, 320, 0, Math.abs(counter) * 10);
                        if (counter < 10 && counter >= 0)
                        {
                            counter++;
                        }

                        // The fade only goes one way here. When it reaches 10, the scene switches
                        // to id 3 and the fade state is reset.
                        if (counter == 10)
                        {
                            counter = 0;
                            GameCanvas.clear(0);
                            host.view.levelFlags[1] = true;
                            host.view.levelCounts[1] = 1;
                            GameData.sceneId = 3;
                            host.sound.play(5);
                            comboCount = -1;
                            counter = 0;
                            host.endScene();
                            Numbers.playMusic(2);
                        }

                        break;

                    default:
                        break;
                }
            }
        }
        else if (GameData.sceneId == 10)
        {
            if (Strings.stage == 11 && Strings.subStage == 2)
            {
                if (enemies == null || enemies[0] == null)
                {
                    return;
                }

                // The player is held in type 26 every frame while this scene runs. Step 23
                // overrides this with type 25 later in the same frame.
                player.changeTypeTo(26);
                switch (comboCount)
                {
                    case 19:
                        enemies[0].setFrame(0);
                        if (counter < 10)
                        {
                            counter++;
                            return;
                        }
                        else
                        {
                            host.endScene();
                            comboCount = -1;
                            counter = 0;
                            return;
                        }

                    case 20:
                        // Nothing else in this step happens until type 133 has reached its last
                        // frame. After that, the step waits five more frames.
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
                            host.endScene();
                            comboCount = -1;
                            counter = 0;
                        }

                        break;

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
                                    bulletsSpawned++;
                                    projectiles[i2] = ActorFactory.create(i2 % 3, false);
                                    projectiles[i2].attack = enemies[0].attack;
                                    projectiles[i2].setVelocity(0, 3);
                                    projectiles[i2].setEnabled(true);
                                    // Slot 0 always spawns at x 30. Slot 2 can spawn anywhere from
                                    // 30 to 2*49+30 = 128, assuming the random value is not
                                    // negative.
                                    projectiles[i2].setPosition(i2 * (GameCanvas.nextRandom() % 50) +
                                        30, 2);
                                    break;
                                }
                            }

                            for (int i2 = 0; i2 < projectiles.length; i2++)
                            {
                                if (projectiles[i2] != null)
                                {
                                    // Falling speed grows by 3 per frame (for example 3, 6, 9, and
                                    // so on), and a projectile is disabled once its y goes past
                                    // 320. A disabled projectile keeps its slot, so no new one is
                                    // spawned into it.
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

                        // The step ends after the fifth projectile has been spawned.
                        if (bulletsSpawned > 4)
                        {
                            bulletsSpawned = 0;
                            enemies[0].changeType(53);
                            counter = 0;
                            comboCount = -1;
                            host.endScene();
                            projectiles = null;

                            enemies[0].stateFlag = 1;
                            return;
                        }

                        break;

                    case 22:
                        // The counter only starts once the animation reaches frame 7. After 10
                        // more frames, the step waits for the last frame of type 134 before
                        // ending.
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
                                host.endScene();
                                comboCount = -1;
                                counter = 0;
                            }
                        }

                        Effects.animate(player, tileMap);
                        return;

                    case 23:
                        player.setVelocityX(7);
                        Effects.animate(player, tileMap);
                        // The player runs right at 7 pixels per step until it is within one unit
                        // width of the right edge of the 240-wide screen. Then the enemy list is
                        // dropped and the view mode changes.
                        if (player.getX() > 240 - GameData.unitWidth)
                        {
                            enemies[0] = null;
                            enemies = null;
                            player.changeType(26);
                            effects[1].setEnabled(true);
                            host.view.setMode(3);
                            host.endScene();
                            comboCount = -1;
                            return;
                        }

                        player.changeTypeTo(25);
                        break;

                    default:
                        break;
                }
            }
        }
        else if (GameData.sceneId == 23)
        {
            if (Strings.stage == 19 && Strings.subStage == 2)
            {
                switch (comboCount)
                {
                    case 0:
                        partner.setDirection(0);
                        // falls through to the shared logic of step 23

                    case 23:
                        if (enemies != null && enemies[0] != null)
                        {
                            partner.setDirection(0);
                            enemies[0].changeTypeTo(79);
                            if (enemies[0].getFrame() >= enemies[0].getFrameCount() -
                                    2)
                            {
                                // The first projectile is created only once; a non-null array
                                // stops it being rebuilt.
                                if (projectiles == null)
                                {
                                    projectiles = null;
                                    projectiles = new Enemy[2];
                                    projectiles[0] = ActorFactory.create(3, false);
                                    projectiles[0].attack = enemies[0].attack;
                                    projectiles[0].setVelocity(-5, 0);
                                    projectiles[0].setPosition(enemies[0].getX(), enemies[0].getY() - 10);
                                }

                                // counter is set to -1 here and then incremented to 0 just below,
                                // so the next run of the step starts from 0.
                                if (counter == 1)
                                {
                                    host.endScene();
                                    comboCount = -1;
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
                                    // player starts a jump, but only while canJump is set.
                                    // Clearing canJump keeps it to one jump until it lands.
                                    if (Math.abs(projectiles[i4].getX() - player.getX()) < GameData.unitWidth << 1
                                        && player.canJump)
                                    {
                                        player.setVelocity(0, -20);
                                        player.canJump = false;
                                    }

                                    if (projectiles[i4].getX() < 0)
                                    {
                                        projectiles[i4] = null;
                                    }
                                }
                            }

                            if (!player.canJump)
                            {
                                // Gravity adds 2 per frame to the -20 launch speed. The jump ends
                                // when the speed reaches 20, which takes 20 frames, and the rising
                                // frames use type 36 while the falling frames use type 37.
                                player.setVelocity(0, player.getVelocityY() + 2);
                                player.changeTypeTo(player.getVelocityY() < 0 ? 36 : 37);
                                if (player.getVelocityY() >= 20)
                                {
                                    player.setVelocityY(0);
                                    host.endScene();
                                    comboCount = -1;
                                    counter = 0;
                                    player.canJump = true;
                                    player.changeTypeTo(26);
                                }

                                player.moveByVelocity();
                            }

                            return;
                        }

                        return;

                    case 25:
                        player.changeType(26);
                        host.endScene();
                        comboCount = -1;
                        counter = 0;
                        // Slot 0 is cleared without a null check, so this step needs the enemy
                        // array to still exist.
                        enemies[0] = null;
                        enemies = null;
                        effects[1].setEnabled(true);
                        host.view.setMode(6);
                        return;

                    default:
                        return;
                }
            }
        }
        else if (GameData.sceneId == 28)
        {
            if (Strings.stage == 22 && Strings.subStage == 2)
            {
                host.view.reset();
                host.view.hud.setPalette(12);
                GameCanvas.graphics.drawImage(host.view.hud.image, 120, 160, 3);
                switch (comboCount)
                {
                    case 26:
                        host.endScene();
                        comboCount = -1;
                        return;

                    case 27:
                        host.endScene();
                        comboCount = -1;
                        break;

                    default:
                        break;
                }
            }
        }
        else if (GameData.sceneId == 47)
        {
            if (Strings.stage == 26 && Strings.subStage == 2)
            {
                logState(new StringBuffer().append("托拉基思剧情--------------- ").append(" index:").append(comboCount).append(" x:").append(partner.getX()).append(" y:").append(partner.getY()).append(" spX:").append(partner.getVelocityX()).append(" spY:").append(partner.getVelocityY()).toString(), 1);
                if (enemies != null)
                {
                    if (enemies[0] != null)
                    {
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

                    switch (comboCount)
                    {
                        case 0:
                            // Slots 2 and 3 are used without null checks in this step, even though
                            // the lines above check them.
                            enemies[3].changeTypeTo(enemies[3].previousType + 4);
                            enemies[2].changeTypeTo(enemies[2].previousType + 4);
                            return;

                        case 28:
                            if (counter < 10)
                            {
                                counter++;
                            }
                            else
                            {
                                host.endScene();
                                comboCount = -1;
                                counter = 0;
                                counter = 0;
                            }

                            partner.setDirection(0);
                            return;

                        case 29:
                            if (enemies[0] == null)
                            {
                                // The boss is created only if slot 0 is empty, so this setup runs
                                // once however many frames the step lasts.
                                enemies[0] = ActorFactory.create(113, true);
                                enemies[0].setEnabled(true);
                                enemies[0].changeType(96);
                                enemies[0].setPosition(240 -
                                    GameData.unitWidth, 320 -
                                    (GameData.unitHeight << 1));
                                enemies[0].level = 23;
                                enemies[0].initStats(enemies[0].level, true, EnemyAi.step);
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
                                host.endScene();
                                comboCount = -1;
                                counter = 0;
                            }

                            return;

                        case 30:
                            if (enemies[1] == null)
                            {
                                enemies[1] = ActorFactory.create(62, true);
                                enemies[1].setPosition(240 - (GameData.unitWidth << 1), 320 - (GameData.unitHeight << 1));
                                enemies[1].setEnabled(true);
                                enemies[1].changeType(102);
                            }

                            if (counter < 10)
                            {
                                counter++;
                            }
                            else
                            {
                                host.endScene();
                                comboCount = -1;
                                counter = 0;
                            }

                            return;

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
                                host.endScene();
                                comboCount = -1;
                                counter = 0;
                            }

                            return;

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
                                // While the actor stays within x 0 to 240, the step just keeps
                                // walking it each frame.
                                if (enemies[0].getX() <= 240 && enemies[0].getX() >= 0)
                                {
                                    break;
                                }

                                // left the screen: replace it with a new actor at the exit side
                                int tmpX;
                                int tmpY;
                                if (enemies[0].getX() > 240)
                                {
                                    tmpX = 240 - GameData.unitWidth;
                                    tmpY = 320 - (GameData.unitHeight << 1);

                                    // The aim point is one xSteps/ySteps entry away from the new
                                    // actor's spot, on the side facing the screen. The partner
                                    // walks to that point below, next to the replacement actor.
                                    EnemyAi.aimX = tmpX - EnemyAi.xSteps[1];
                                    EnemyAi.aimY = tmpY - EnemyAi.ySteps[1];
                                }
                                else
                                {
                                    tmpX = GameData.unitWidth;
                                    tmpY = 320 - (GameData.unitHeight << 1);

                                    EnemyAi.aimX = tmpX + EnemyAi.xSteps[1];
                                    EnemyAi.aimY = tmpY - EnemyAi.ySteps[1];
                                }

                                EnemyAi.targetX = tmpX;
                                EnemyAi.targetY = tmpY;
                                enemies[0].setEnabled(false);
                                enemies[0] = null;
                                enemies[1] = ActorFactory.create(62, true);
                                enemies[1].setPosition(tmpX, tmpY);
                                enemies[1].setEnabled(true);
                                enemies[1].changeType(102);
                                // debugMode and the EnemyAi phase flags are raised here and
                                // lowered again when the step ends below.
                                debugMode = true;
                                EnemyAi.phase = 1;
                                EnemyAi.engaged = true;
                                dirty = false;
                                counter = 0;
                                return;
                            }

                            logState("---------------托拉斯基消失以后", 1);

                            // The enemy AI is turned off while the partner is walked to the aim
                            // point. It is turned back on when the step ends.
                            EnemyAi.enabled = false;
                            if (layout.moveTo(EnemyAi.aimX, EnemyAi.aimY))
                            {
                                logState("哆啦A梦移动到指定地点后调整朝向 并使用应变灯", 1);

                                // Once the partner has arrived, it is turned to face the slot 1
                                // actor.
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

                            // dirty is set only when the partner's type-14 animation reaches its
                            // last frame. That is the signal that lets the step finish.
                            if (partner.getType() == 14)
                            {
                                logState("-------------------- 应变灯最后一帧 启用剧情----------------------", 1);
                                if (partner.getFrame() == partner.getFrameCount() - 1)
                                {
                                    dirty = true;
                                }
                            }

                            if (dirty)
                            {
                                logState("静香为正常状态", 1);
                                enemies[1].changeTypeTo(100);
                                // The counter is cleared in this same branch, so increasing it
                                // here has no lasting effect.
                                if (counter < 10)
                                {
                                    counter++;
                                }
                                debugMode = false;
                                host.endScene();
                                comboCount = -1;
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
        else if (GameData.sceneId == 83)
        {
            if (Strings.stage == 34 && Strings.subStage == 2)
            {
                if (enemies != null)
                {
                    // Slot 0 is used without a null check in this scene.
                    enemies[0].updateHitBoxes(enemies[0].hitboxSize);
                    switch (comboCount)
                    {
                        case 0:
                            counter = 0;
                            return;

                        case 35:
                            host.view.update();
                            ImageUtil.fillRect(0, 0, 240, 320, 0, Math.abs(counter) * 10);
                            if (counter < 10 && counter >= 0)
                            {
                                counter++;
                                if (counter == 1)
                                {
                                    // The music starts on the first frame of the fade, not when
                                    // the fade ends.
                                    Numbers.playMusic(6);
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

                                    // The enemy is placed one unit width from the right edge of
                                    // the whole tile map, not of the screen.
                                    enemies[0].setPosition(tileMap.getWidth() -
                                        GameData.unitWidth, 276);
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
                                    comboCount = -1;
                                    host.endScene();
                                    return;
                                }
                            }

                            break;

                        case 36:
                            host.view.update();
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
                                    comboCount = -1;
                                    enemies[0].stateFlag = 0;
                                    enemies[0].changeTypeTo(74);
                                    host.endScene();
                                    Numbers.playMusic(6);
                                    // paused2 is raised at the end of this step. From then on, the
                                    // player's hit boxes and the first centerView call above are
                                    // skipped.
                                    paused2 = true;
                                    return;
                                }
                            }

                            break;

                        case 37:
                            ImageUtil.fillRect(0, 0, 240, 320, 0, Math.abs(counter) * 10);
                            if (counter < 10 && counter >= 0)
                            {
                                counter++;
                                if (counter == 10)
                                {
                                    counter = -10;
                                    if (host.view.busy)
                                    {
                                        host.view.update();
                                    }

                                    // This step does not call endScene. It changes to scene 38
                                    // instead, and runs host.view.update first only if the view is
                                    // busy.
                                    host.changeScene(38, true);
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

}
