/*
 * Caches a fixed number of decoded frames for one sprite over a single image pack and keeps one of
 * them current. selectFrame makes a frame current by reusing a cached copy, decoding into a free
 * slot, or, once every slot is taken, replacing slots in turn. drawAt, drawFixed and the size and
 * offset getters then act on that current frame. The owner passed in is handed to each frame so it
 * can fetch its part images.
 */
package game.sprite;

import game.core.FrameSource;
import engine.core.io.BinReader;

public final class SpriteCache {

    private Frame[] frames;
    private Frame current;
    private int capacity = 0;
    /**
     * This is the next slot to replace once the cache is full, and it cycles from 0 to capacity -
     * 1.
     */
    private int nextSlot = 0;
    private BinReader bin; // image pack
    private FrameSource owner;

    public SpriteCache(FrameSource source, String path, int size) {
        try {
            owner = source;
            bin = new BinReader(path);
            bin.load();
        } catch (Exception ex) {
            new StringBuffer().append("error when new SimpleGroups's binData!").append(ex.getMessage()).toString();
        }
        // Capacity must be at least 1, because the replacement path in selectFrame indexes
        // frames[nextSlot] and takes nextSlot modulo capacity.
        capacity = size;
        frames = new Frame[capacity];
        current = null;
    }

    /**
     * 销毁组及其所有帧.
     */
    public final void release() {
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null) {
                    frames[i].reset();
                    frames[i] = null;
                }
            }
        }
        if (current != null) {
            current.reset();
            current = null;
        }
    }

    /**
     * 在原点以固定停靠标志20绘制当前帧，参数均不使用.
     *
     * @param x 未使用
     * @param y 未使用
     * @param trans 未使用
     * @param anchorBits 未使用
     */
    public final void drawFixed(int x, int y, int trans, int anchorBits) {
        if (current == null) return;
        // Anchor 20 is TOP|LEFT, so paintAligned applies no shift.
        current.paintAligned(0, 0, 20, 0);
    }

    /* 根据标志画当前帧.
     *
     * @param x 放置X坐标
     * @param y 放置Y坐标
     * @param trans 图像变换标志
     * 见ImageUtil
     */
    public final void drawAt(int x, int y, int trans) {
        if (this.current == null) {
            return;
        }
        this.current.paint(x, y, trans);
    }

    /**
     * 返回当前帧宽.
     *
     * @return width 当前帧宽, -1 if has not any frames
     */
    public final int getWidth() {
        if (current != null) {
            return current.width;
        }
        return -1;
    }

    /**
     * 返回当前帧高.
     *
     * @return height 当前帧高, -1 if has not any frames
     */
    public final int getHeight() {
        if (current != null) {
            return current.height;
        }
        return -1;
    }

    /**
     * 返回当前帧X偏移.
     *
     * @return 当前帧X偏移
     */
    public final int getOffsetX() {
        if (current != null) {
            return current.originX;
        }
        return 0;
    }

    /**
     * 返回当前帧Y偏移.
     *
     * @return 当前帧Y偏移
     */
    public final int getOffsetY() {
        if (current != null) {
            return current.originY;
        }
        return 0;
    }

    /**
     * 按ID选择帧.
     *
     * @param id 帧ID
     */
    public final Frame selectFrame(int id) {
        // Checking current first means selecting the same ID again needs no scan.
        if (current != null && current.frameId == id) {
            return current;
        }
        for (int i = 0; i < capacity; i++) {
            if (frames[i] != null && frames[i].frameId == id) {
                current = frames[i];
                return current;
            }
        }
        // On a miss, the frame is decoded from the pack into the first empty slot.
        for (int i = 0; i < capacity; i++) {
            if (frames[i] == null) {
                frames[i] = new Frame(owner, id);
                frames[i].load(bin.getData(), bin.getOffset(id));
                current = frames[i];
                return current;
            }
        }
        // cache full: replace slots in round-robin order
        current = null;
        // When every slot is full, slots are replaced in turn regardless of use: with capacity 2
        // holding IDs 5 and 7, a request for 9 replaces slot 0 and the next miss replaces slot 1.
        // The evicted frame is reset so its arrays can be reclaimed.
        current = new Frame(owner, id);
        current.load(bin.getData(), bin.getOffset(id));
        frames[nextSlot].reset();
        frames[nextSlot] = null;
        frames[nextSlot] = current;
        nextSlot++;
        nextSlot %= capacity;
        return current;
    }
}
