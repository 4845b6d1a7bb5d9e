/*
 * Holds one game object's position, velocity, three hit boxes and an animation whose frame IDs
 * come from its type, drawn through its own SpriteCache. Image packs live in a static array shared
 * by every sprite; initBins fills it, and Frame parts reach it through getBin. The usual order is
 * initBins once, then bindFrames and changeType per sprite, and then each tick a move,
 * updateHitBoxes, and render. render also draws an optional status icon, a translucent ground
 * shadow placed by placeOnMap, and a second shadow sprite offset from this one.
 */
package game.sprite;

import engine.core.gfx.ImageUtil;
import engine.core.gfx.map.TileMap;
import engine.core.io.BinReader;
import engine.core.ui.Canvas;
import game.GameConfig;
import game.core.FrameSource;

import javax.microedition.lcdui.Image;

/**
 * 可绘制的游戏精灵，支持精灵帧数据加载和管理。
 */
public class Sprite implements FrameSource {

  /**
   * render lowers this once per call until it reaches -1.
   */
  public int ticksLeft = 0; // 剩余tick数
  public boolean locked = false;
  public int actionType = 0;
  public int arrivalDirection;
  public int actionOffset;
  public byte effectType = -1; // 特效类型
  public boolean boundsDisabled = false;
  public int noTurnType = 0; // 该类型下不随速度转向
  public int debugCenter = -1;
  public boolean onGround = false;
  public int aiState = 0; // AI state (0 idle, 1 attack, 2 hurt, ... 11 dying)
  public byte subState = 0;
  public int headingCount = 8;
  public long lastTurnAt = System.currentTimeMillis(); // 上次转向时间
  public boolean active = true;
  private int velocityX; // 精灵水平速度
  private int velocityY = 0; // 精灵垂直速度
  public int walkSpeedX;
  public int walkSpeedY;
  private int posX; // 精灵x坐标
  private int posY; // 精灵y坐标
  private int type = -1; // 精灵类型索引
  private int prevType = -1;
  public int baseType; // first type of the sprite's animation block
  public int extraOffset;
  private boolean enabled = false;
  public int tileId; // 所在地图方块类型
  public int cellType;
  private SpriteCache cache = null;
  /**
   * Because this is static, dispose on any sprite empties it for all sprites.
   */
  private static BinReader[] bins = null; // 所有精灵共享组
  public Sprite shadow; // 影子
  private int shadowOffsetX;
  private int shadowOffsetY;
  /**
   * When true, the two-argument constructor builds a translucent ground image that render draws
   * under the sprite.
   */
  private boolean ownsImage = true; // 是否拥有图像
  public boolean useFullHeight = false;
  private Image image = null; // 精灵图像
  private int imageWidth = 0;
  private int imageHeight = 0;
  /**
   * row and rowOffset are set by placeOnMap. render puts the ground shadow at row * spriteHeight +
   * rowOffset + extraY in map space.
   */
  private int row = 0; //精灵行
  private int rowOffset;
  public int extraY;
  private int mode = 0; // 模式(类型)
  /**
   * render cycles through these strings, showing each for four calls. The empty string leaves a
   * blank gap before the cycle restarts.
   */
  private String[] dots = {".", "..", "...", ""};
  private int dotTick;
  public boolean shadowFinished = false;
  /**
   * These are absolute frame IDs for the current type. frameIndex points into this array, and
   * SpriteCache loads frames by the ID it holds.
   */
  private int[] frameIds;
  public int frameIndex; // 精灵帧索引
  public int direction; // 精灵朝向
  public int rowSpan;
  public int cellWidth = 24; //单元格宽度
  public int cellHeight = 24; //单元格高度
  /**
   * cellHeight and cellWidth are declared above, so these initialisers divide by 24, not 0. posY
   * and posX are still 0 at this point, so both indexes start at 0 until getRowIndex or
   * getColIndex refreshes them.
   */
  private int rowIndex = posY / cellHeight; // 精灵行索引
  private int colIndex = posX / cellWidth;
  /**
   * The three boxes are in map coordinates. updateHitBoxes rebuilds them, hitTest1 to hitTest3
   * test them, and render outlines them when the matching debug flags are on.
   */
  public int hitX;
  public int hitY;
  public int hitWidth;
  public int hitHeight;
  public int hit2X;
  public int hit2Y;
  public int hit2Width;
  public int hit2Height;
  public int hit3X;
  public int hit3Y;
  public int hit3Width;
  public int hit3Height;
  /**
   * This counts down in moveIfReady, moveByVelocity, isPauseDone and tickPause. While it is above
   * zero, the move methods skip movement.
   */
  private int pauseCounter = 0; // 精灵延迟
  public int blinkTimer = 0; // 闪烁计时器
  private int blinkDuration = 8;

  /**
   * Releases the shared packs as well as this sprite's references, so every sprite loses the packs
   * until initBins runs again. The SpriteCache is only dropped here, not released.
   */
  public final void dispose() {
      if (bins != null) {
          for (int i = 0; i < bins.length; i++) {
              if (bins[i] != null) {
                  bins[i].release();
              }
              bins[i] = null;
          }
      }
      bins = null;
      shadow = null;
      image = null;
      cache = null;
  }

    /**
     * 构造默认Sprite
     */
  public Sprite() {
      // No ground image is built, so render draws none for this sprite.
      ownsImage = false;
      enabled = true;
      mode = 0;
      effectType = -1;
      shadow = null;
  }

    /**
     * 构造用于特效的Sprite
     *
     * @param mode 类型
     * @param ownsImage 是否拥有独立图像
     */
  public Sprite(int mode, boolean ownsImage) {
      this.mode = mode;
      enabled = true;
      this.ownsImage = ownsImage;
      if (ownsImage && image == null) {
          // Width and height come from the same size class picked by mode. The image is made once
          // here and reused by every later render.
          imageWidth = GameConfig.groundShadowWidths[GameConfig.groundShadowSizeFor(mode)];
          imageHeight = GameConfig.groundShadowHeights[GameConfig.groundShadowSizeFor(mode)];
          image = ImageUtil.withAlpha(ImageUtil.createFromRgb(imageWidth, imageHeight, 1006224, false), 40);
      }
      active = true;
  }

    /**
     * 为该精灵创建一独立的影子精灵。
     *
     * @param mode 影子模式
     *
     */
  public final void createShadow(int mode) {
      // The shadow gets no ground image. render advances and draws it right after this sprite,
      // shifted by the offsets from setShadowOffset.
      shadow = new Sprite(mode, false);
      shadow.enabled = true;
  }

    /**
     * 设置影子与精灵的位移。
     *
     * @param x X偏移
     * @param y Y偏移
     *
     */
  public final void setShadowOffset(int x, int y) {
      shadowOffsetX = x;
      shadowOffsetY = y;
  }

    /**
     * 下一帧
     */
  public final void nextFrame() {
      // The index advances even when there is no frame list. With 3 frames it runs 0, 1, 2, 0.
      frameIndex++;
      if (frameIds == null) {
          return;
      }
      if (frameIndex >= frameIds.length) {
          frameIndex = 0;
      }
  }

    /**
     * 获取帧总数。
     *
     * @return 总帧数
     */
  public final int getFrameCount() {
      if (frameIds == null) {
          throw new NullPointerException();
      }
      return frameIds.length;
  }

  /**
   * Draws in a fixed order: status icon, ground shadow, this sprite's frame, the shadow sprite,
   * then debug overlays, so later items cover earlier ones. The frameIds check runs before enabled
   * is tested, so a disabled sprite with no frames still throws. The call also steps ticksLeft,
   * dotTick, the shadow's frame and blinkTimer, so it belongs once per tick.
   */
  public final void render() {
      if (frameIds == null) {
          throw new NullPointerException();
      }
      if (enabled) {
        if (effectType >= 0) {
            // Pack 0 of the shared array supplies the icons drawn below.
            BinReader effectBin = getBin(0);
            if (effectType == 4) {
                effectBin.setFrame(12, (byte)-1, 80);
                // Centres the icon horizontally on the sprite and sets it just above the frame's
                // draw offset.
                int ax = (posX - TileMap.cameraX) - (effectBin.image.getWidth() >> 1);
                int ay = (posY - TileMap.cameraY) - getDrawY() - effectBin.image.getHeight();
                ImageUtil.drawRegion(effectBin.image, ax, ay, 0, 0, 23, 22, 20);
                // Each dot string stays for four ticks: dotTick 0 to 3 shows the first, 8 to 11
                // the third, and 12 to 15 the empty one.
                int dotIdx = (dotTick >> 2) % 4;
                Canvas.graphics.setColor(0);
                Canvas.graphics.drawString(dots[dotIdx], ax + 3, ay - 5, 20);
            }
            // dotTick runs 0 to 100 and then restarts, and it advances only while an effect is
            // shown.
            if (dotTick < 100) {
                dotTick++;
            } else {
                dotTick = 0;
            }
            // Types 1 to 3 pick adjacent 12-pixel-wide cells of image 11, so type 2 starts at x
            // 12. The dotTick % 5 term makes the icon bob over 5 pixels.
            if (effectType > 0 && effectType < 4) {
                effectBin.getImage(11);
                ImageUtil.drawRegion(
                    effectBin.image, (posX - TileMap.cameraX) - 6,
                    (posY - TileMap.cameraY) - getDrawY() - 16 + (dotTick % 5) - 6, (effectType - 1) * 12, 0, 12, 16, 20);
            }
        }
        if (ownsImage && GameConfig.showGroundShadows) {
            // Full height centres the shadow on the sprite position. Otherwise it sits on the
            // ground row found by placeOnMap.
            if (useFullHeight) {
                Canvas.graphics.drawImage(image, (posX - TileMap.cameraX) - (imageWidth >> 1), (posY - TileMap.cameraY) - (imageHeight >> 1), 20);
            } else {
                Canvas.graphics.drawImage(image, (posX - TileMap.cameraX) - (imageWidth >> 1), (row * GameConfig.spriteHeight) - TileMap.cameraY + rowOffset + extraY, 20);
            }
        }
        if (ticksLeft >= 0) {
            ticksLeft--;
        }
        // selectFrame may decode the frame from the pack on a cache miss. direction is passed as
        // the transform value.
        cache.selectFrame(frameIds[frameIndex]);
        cache.drawAt(posX - TileMap.cameraX - getDrawX(), (posY - TileMap.cameraY) - getDrawY(), direction);
        if (shadow != null && shadow.frameIds != null && shadow.enabled) {
            // The shadow advances its own frame on each draw, independently of this sprite's frame
            // index.
            shadow.nextFrame();
            shadow.cache.selectFrame(shadow.frameIds[shadow.frameIndex]);
            // The horizontal offset flips with direction: direction 0 uses -shadowOffsetX and any
            // other direction uses +shadowOffsetX.
            shadow.cache.drawAt((posX - TileMap.cameraX) - shadow.getDrawX() + (direction == 0 ? -shadowOffsetX : shadowOffsetX), (posY - TileMap.cameraY - shadow.getDrawY()) - shadowOffsetY, direction);
            // A shadow with mode -1 plays once. On its last frame it is switched off, and
            // shadowFinished reports this to the owner.
            if (shadow.mode == -1 && shadow.frameIndex >= shadow.getFrameCount() - 1) {
                shadow.enabled = false;
                shadowFinished = true;
            }
        }
        if (blinkTimer >= 0) {
            blinkTimer--;
        }
        if (GameConfig.showDrawOrigin) {
            Canvas.graphics.setColor(16711935);
            Canvas.graphics.fillRect(posX - TileMap.cameraX - getDrawX(), posY - TileMap.cameraY - getDrawY(), 3, 3);
        }
        if (GameConfig.debugMode) {
            Canvas.graphics.setColor(255);
            Canvas.graphics.fillRect(posX - TileMap.cameraX, posY - TileMap.cameraY, 3, 3);
        }
        if (GameConfig.showHitBox) {
            Canvas.graphics.setColor(16776960);
            Canvas.graphics.drawRect(hitX - TileMap.cameraX, hitY - TileMap.cameraY, hitWidth, hitHeight);
        }
        if (GameConfig.tutorialMode) {
            Canvas.graphics.setColor(65280);
            Canvas.graphics.drawRect(hit3X - TileMap.cameraX, hit3Y - TileMap.cameraY, hit3Width, hit3Height);
        }
        if (GameConfig.cheatMode) {
            Canvas.graphics.setColor(16711680);
            Canvas.graphics.drawRect(hit2X - TileMap.cameraX, hit2Y - TileMap.cameraY, hit2Width, hit2Height);
        }
      }
  }

    /**
     * 按索引设置帧。
     *
     * @param index 新帧索引
     *
     */
  public final void setFrame(int index) {
      // A null frame list fails here with NullPointerException before the range check is made.
      if (index < 0 || index >= frameIds.length) {
          throw new IndexOutOfBoundsException();
      }
      frameIndex = index;
  }

    /**
     * 返回当前帧索引。
     *
     * @return 当前帧索引
     *
     */
  public final int getFrame() {
      return frameIndex;
  }

    /**
     * 加载/初始化游戏所有部分使用的图像组。
     *
     */
  public static void initBins(int id) {
      // This has to run before any sprite renders, because frames and effect icons fetch packs
      // from this array. A pack that fails to load stays null, and getBin then throws for it.
      try {
          bins = new BinReader[7];
          for (int i = 0; i < 7; i++) {
            bins[i] = loadBin(GameConfig.spriteNames[i], GameConfig.spriteFrames[i], GameConfig.spriteCacheSizes[i]);
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
  }

    /**
     * 根据名称加载一则BinReader
     *
     * @param binName 图像组二进制名称
     * @param imageCount 组参数
     * @param cacheSize 组参数
     * @return 加载的BinReader, 创建失败则为null
     */
  private static BinReader loadBin(String binName, int imageCount, int cacheSize) {
      BinReader binData = null;
      try {
          binData = new BinReader(binName, imageCount, cacheSize);
          binData.load();
      } catch (Exception e) {
          new StringBuffer().append("initBin ").append(binName).append(" error").toString();
          e.printStackTrace();
      }
      return binData;
  }

    /**
     * 为此精灵与指定组关联一个帧缓存。
     *
     * @param binName 图像组二进制名称
     * @param capacity 帧缓存容量
     * @return 此精灵的帧缓存
     */
  public final SpriteCache bindFrames(String binName, int capacity) {
      // The cache is created only once, and later calls keep it and ignore the new name and
      // capacity. A new cache has no current frame, so the hit size becomes -1 until setHitSize or
      // a later update sets it.
      if (cache == null) {
          cache = new SpriteCache(this, binName, capacity);
      }
      direction = 0;
      hitX = posX;
      hitY = posY;
      hitWidth = cache.getWidth();
      hitHeight = cache.getHeight();
      return cache;
  }

    /**
     * 获取BinReader。
     *
     * @param id 未使用
     * @param binIndex 组索引
     * @return 组
     */
  public final BinReader getBinAt(int id, int binIndex) {
      if (bins[binIndex] == null) {
          throw new NullPointerException();
      }
      return bins[binIndex];
  }

    /**
     * 根据索引获取组。
     *
     * @param index 索引
     * @return 组
     */
  public final BinReader getBin(int index) {
      // The index must be 0 to 6 for the array built by initBins. Before initBins or after dispose
      // the array is null and this also throws.
      if (bins[index] == null) {
          throw new NullPointerException();
      }
      return bins[index];
  }

    /**
     * 取得当前帧绘制X坐标。
     *
     * @return Current X offset for painting
     */
  public final int getDrawX() {
      // Direction 2 mirrors the origin across the frame, so width 40 and originX 12 give 28. With
      // no current frame the cache reports width -1 and offset 0.
      return direction == 2 ? cache.getWidth() - cache.getOffsetX() : cache.getOffsetX();
  }

    /**
     * 取得当前帧绘制Y坐标。
     *
     * @return Current Y offset for painting
     */
  public final int getDrawY() {
      // Direction 1 draws with no vertical offset.
      return direction == 1 ? 0 : cache.getOffsetY();
  }

  public final int getDirection() {
      return direction;
  }

  public final void setDirection(int dir) {
      direction = dir;
  }

    /**
     * 取得精灵坐标Y所对应的索引值
     *
     */
  public final int getRowIndex() {
    // The result is also stored in rowIndex; for example, posY 50 with cellHeight 24 gives row 2.
    rowIndex = posY / cellHeight;
    return rowIndex;
  }

    /**
     * 取得精灵坐标X所对应的索引值
     *
     */
  public final int getColIndex() {
    colIndex = posX / cellWidth;
    return colIndex;
  }

  public final int rowFor(int y) {
      return y / cellHeight;
  }

  public final int colFor(int x) {
      return x / cellWidth;
  }

  public final void setPosition(int x, int y) {
      posX = x;
      posY = y;
  }

  public final void setX(int x) {
      posX = x;
  }

  public final void setY(int y) {
      posY = y;
  }

  public final int getX() {
      return posX;
  }

  public final int getY() {
      return posY;
  }

  public final boolean isEnabled() {
      return enabled;
  }

  public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
  }

  public final int getFrameWidth() {
      return cache.getWidth();
  }

  public final int getFrameHeight() {
      return cache.getHeight();
  }

  public final int getVelocityX() {
      return velocityX;
  }

  public final int getVelocityY() {
      return velocityY;
  }

  public final void setVelocityX(int x) {
      velocityX = x;
  }

  public final void setVelocityY(int y) {
      // Falling speed is capped at 20.
      if (y > 20) {
          y = 20;
      }
      velocityY = y;
  }

  public final void setVelocity(int velX, int velY) {
      // Sets velocityY directly, without the cap that setVelocityY applies.
      velocityY = velY;
      velocityX = velX;
  }

  public final void setWalkSpeed(int x, int y) {
      walkSpeedY = y;
      walkSpeedX = x;
  }

  public final int getType() {
      return type;
  }

    /**
     * 把当前精灵的类型设置为指定类型
     */
  public final void changeTypeTo(int type) {
      changeType(type);
  }

    /**
     * 改变精灵的类型
     *
     * @param type the new type of the sprite
     */
  public final void changeType(int type) {
      // Changing to a new type rebuilds the frame ID list as consecutive IDs; with
      // typeFrameRanges[type] = {50, 3} it becomes 50, 51, 52. Setting the same type again only
      // advances the frame.
      prevType = this.type;
      this.type = type;
      if (prevType != type) {
          frameIndex = 0;
          frameIds = null;
          frameIds = new int[GameConfig.typeFrameRanges[type][1]];
          for (int i = 0; i < frameIds.length; i++) {
              frameIds[i] = GameConfig.typeFrameRanges[type][0] + i;
          }
          return;
      }
      nextFrame();
  }

  public final void setHitSize(int width, int height) {
      hitWidth = width;
      hitHeight = height;
  }

  public final void setHit2Size(int width, int height) {
      hit2Width = width;
      hit2Height = height;
  }

  public final void setHit3Size(int width, int height) {
      hit3Width = width;
      hit3Height = height;
  }

  public final boolean hitTest1(int w, int h, int ww, int wh) {
      return Canvas.intersects(hitX, hitY, hitWidth, hitHeight, w, h, ww, wh);
  }

  public final boolean hitTest2(int w, int h, int ww, int wh) {
      return Canvas.intersects(hit2X, hit2Y, hit2Width, hit2Height, w, h, ww, wh);
  }

  public final boolean hitTest3(int w, int h, int ww, int wh) {
      return Canvas.intersects(hit3X, hit3Y, hit3Width, hit3Height, w, h, ww, wh);
  }

  /**
   * The counter is lowered before the check, so after setPause(2) the first call only counts down
   * and the second call moves. An inactive sprite still counts down but never moves.
   */
  public final void moveIfReady(int dx, int dy) {
      if (pauseCounter > 0) {
          pauseCounter--;
      }
      if (!active || pauseCounter > 0) {
          return;
      }
      posX += dx;
      posY += dy;
  }

  /**
   * This uses up a count just as the move methods do, so calling both in one tick spends two
   * counts.
   */
  public final boolean isPauseDone() {
      if (pauseCounter > 0) {
          pauseCounter--;
      }
      if (pauseCounter <= 0) {
          return true;
      }
      return false;
  }

  public final int getTickPauseValue() {
      return pauseCounter;
  }

  public final int tickPause() {
      // Lowers the counter with no floor, so it can go below zero.
      pauseCounter--;
      return pauseCounter;
  }

  public final void setPause(int pause) {
      if (pause == -1) {
          // A pause of -1 is given the value of GameConfig.defaultPause.
          pauseCounter = GameConfig.defaultPause;
      } else {
          pauseCounter = pause;
      }
  }

  /**
   * Follows the same pause rule as moveIfReady but moves by the stored velocity.
   */
  public final void moveByVelocity() {
      if (pauseCounter > 0) {
          pauseCounter--;
      }
      if (!active || pauseCounter > 0) {
          return;
      }
      posX += (velocityX);
      posY += (velocityY);
  }

  public final void moveX(int delta) {
      posX += delta;
  }

  public final void moveY(int delta) {
      posY += delta;
  }

  /**
   * Rebuilds direction and the three boxes from position, velocity and the current frame, so a
   * frame should already be selected because the cache's width and offsets are read. Kind 8 has
   * its own direction rule and box layout, and every other kind takes the general path below.
   */
  public void updateHitBoxes(int kind) {
      if (boundsDisabled) {
          hitX = -1;
          hitY = -1;
          hitWidth = -1;
          hitHeight = -1;
          hit2X = -1;
          hit2Y = -1;
          hit2Width = -1;
          hit2Height = -1;
          hit3X = -1;
          hit3Y = -1;
          hit3Width = -1;
          hit3Height = -1;
          return;
        }
        if (kind == 8) {
            // For kind 8, moving right gives direction 2 and moving left gives 0, the reverse of
            // the general path. Zero velocity keeps the old direction.
            if (velocityX > 0) {
                direction = 2;
            } else if (velocityX < 0) {
                direction = 0;
            }
            // Types 32 and 33 use the frame's draw offset as the box height instead of hitHeight.
            int h = (this.type == 32 || this.type == 33 ? this.getDrawY() : this.hitHeight);
            // The primary box is centred on posX with its bottom at posY, shifted by the velocity
            // so it covers the next position. posX 100, hitWidth 20 and velocityX 3 give hitX 93.
            int hitBoxX = this.posX - (this.hitWidth >> 1);
            this.hitX = hitBoxX + this.velocityX;
            this.hitY = this.posY - h + this.velocityY;
            if (this.headingCount == 2) {
                this.hit2Height = this.cache.getHeight() >> 1;
                this.hit2Width = (this.direction == 0 ? this.getDrawX() : this.cache.getWidth() - this.getDrawX());
            }

            int w = this.cache.getWidth();
            int leftExtent = this.getDrawX();
            int rightExtent = w - this.getDrawX();
            // leftExtent and rightExtent add up to w, so for any direction other than 0 this
            // reduces to hit2X = posX.
            this.hit2X = this.direction == 0 ? this.posX - leftExtent : this.posX - rightExtent + w - leftExtent;
            this.hit2Y = this.posY - this.hit2Height + this.velocityY;
            // hit3 starts at posX for direction 2 and otherwise ends at posX, with its bottom at
            // posY.
            this.hit3X = this.direction == 2 ? this.posX : this.posX - this.hit3Width;
            this.hit3Y = this.posY - this.hit3Height;

            return;
        }

      // A sprite whose type equals noTurnType keeps its current direction.
      if (type != noTurnType) {
      if (velocityX < 0) {
        direction = 2;
      } else if (velocityX > 0) {
        direction = 0;
      }
      }
      
      int h = (this.type == 32 || this.type == 33 ? this.getDrawY() : this.hitHeight);
      int hitBoxX = posX - (hitWidth >> 1);
      hitX = hitBoxX + velocityX;
      hitY = posY - h + velocityY;
      if (headingCount == 2) {
          hit2Height = cache.getHeight() >> 1;
          hit2Width = (direction == 2 ? getDrawX() : cache.getWidth() - getDrawX());
      }

      // h now holds the frame width.
      h = cache.getWidth();
      int leftExtent = getDrawX();
      int rightExtent = h - getDrawX();
      // For direction 2, the box's left edge is as far left of posX as the frame reaches to the
      // right of it. Otherwise the box ends at the frame's right edge.
      hit2X = direction == 2 ? posX - rightExtent : posX - leftExtent + h - hit2Width;
      hit2Y = posY - hit2Height + velocityY;
      // hit3 lies left of posX for direction 2 and right of it otherwise. Vertically it is centred
      // half a draw offset above posY, so hit3Height 20 and a draw offset of 30 give hit3Y = posY
      // - 10 - 15.
      hit3X = direction == 2 ? posX - hit3Width : posX;
      int l = hit3Height >> 1;
      hit3Y = posY - l - (getDrawY() >> 1);
  }

  /**
   * Finds ground for the ground shadow by scanning the sprite's column from its own row downward,
   * then stores the first matching row and a pixel offset. If no tile matches, row stays at rows +
   * 1, past the last map row. The method also records cellType and tileId of the sprite's own
   * cell.
   */
  public final void placeOnMap(TileMap map) {
      int startRow = getRowIndex();
      int col = getColIndex();

      cellType = map.cells.typeAt(startRow, col);
      tileId = map.cells.tileAt(startRow, col);
      row = map.cells.rows + 1;

      for (int i = startRow; i < map.cells.rows; i++) {
              // Tiles 0 to 4 and 16 to 21 count as ground anywhere in the cell, with a fixed
              // offset of 4.
              if (map.cells.tileAt(i, col) == 0 || map.cells.tileAt(i, col) == 1 || map.cells.tileAt(i, col) == 2
                  || map.cells.tileAt(i, col) == 3 || map.cells.tileAt(i, col) == 4 || map.cells.tileAt(i, col) == 16
                  || map.cells.tileAt(i, col) == 17 || map.cells.tileAt(i, col) == 18 || map.cells.tileAt(i, col) == 19
                  || map.cells.tileAt(i, col) == 20 || map.cells.tileAt(i, col) == 21) {

                  row = i;
                  rowOffset = 4;
                  break;

              } else if (map.cells.tileAt(i, col) == 10 || map.cells.tileAt(i, col) == 9) {

                  // Tiles 9 and 10 count only when the sprite is in the right half of the cell,
                  // including the midpoint.
                  if (posX - (col * GameConfig.spriteWidth) >= (GameConfig.spriteWidth >> 1)) {

                      row = i;
                      // The offset moves one pixel for each pixel of x inside the cell. If
                      // spriteWidth and spriteHeight were 24 and the sprite stood 20 pixels into
                      // the cell, rowOffset = 24 - (20 - 12) - 7 = 9.
                      rowOffset = GameConfig.spriteHeight - ((posX - (col * GameConfig.spriteWidth)) - (GameConfig.spriteWidth / 2)) - 7;
                      break;
                  }
              }
             else if (map.cells.tileAt(i, col) == 8 || map.cells.tileAt(i, col) == 11) {

                  // Tiles 8 and 11 count only in the left half, including the midpoint, and tiles
                  // 12 and 15 below follow the same rule.
                  if ((posX - (col * GameConfig.spriteWidth)) <= (GameConfig.spriteWidth >> 1)) {

                      row = i;
                      rowOffset = -(Sprite.this.posX
                              - (col * GameConfig.spriteWidth)) + 5;
                      break;
                  }
              } else if (map.cells.tileAt(i, col) == 13 || map.cells.tileAt(i, col) == 14) {

                  if (posX - (col * GameConfig.spriteWidth) >= (GameConfig.spriteWidth >> 1)) {

                      row = i;
                      rowOffset = -((posX - (col * GameConfig.spriteWidth)) - (GameConfig.spriteHeight >> 1)) + 2;
                      break;
                  }

              } else if (map.cells.tileAt(i, col) == 12 || map.cells.tileAt(i, col) == 15) {

                  if (posX - (col * GameConfig.spriteWidth) <= (GameConfig.spriteWidth >> 1)) {

                      row = i;
                      rowOffset = (GameConfig.spriteHeight >> 1) + (Sprite.this.posX
                              - (col * GameConfig.spriteWidth)) - 7;
                      break;
                  }

              }
      }
  }


  public final int getCellType(TileMap map) {
      // Reads the type of the sprite's current cell and refreshes rowIndex and colIndex along the
      // way.
      return map.cells.typeAt(getRowIndex(), getColIndex());
  }

  public final void resetBlink() {
      // blinkDuration is 8, so render's countdown from here reaches -1 after 9 calls.
      blinkTimer = blinkDuration;
  }

  public final void blink(int duration) {
      blinkTimer = 10;
  }
}
