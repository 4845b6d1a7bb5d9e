/*
 * Decodes one sprite frame from a packed byte record and paints it as a stack of image parts. load
 * fills the per-part arrays. paint and paintAligned then walk the parts, fetch each part's image
 * pack from the owner by index, and draw that pack's image through ImageUtil. reset drops the
 * arrays so the frame can be discarded.
 */
package game.sprite;

import game.core.FrameSource;
import engine.core.gfx.ImageUtil;
import engine.core.io.BinReader;

import javax.microedition.lcdui.Graphics;

public final class Frame {

    private int partCount;
    /**
     * For each part, the low 12 bits select an image inside its pack (0 to 4095) and bits 12 to 14
     * give a transform value 0 to 7 for drawPart, so 0x2005 means image 5 with transform 2.
     */
    private int[] partFlags;
    private int[] partX;
    private int[] partY;
    private int[] partBins;
    private BinReader bin = null;
    private FrameSource owner;
    protected int width;
    protected int height;
    protected int originX;
    protected int originY;
    protected int frameId = 0;

    protected Frame(FrameSource owner, int id) {
        frameId = id;
        this.owner = owner;
    }

    protected final void reset() {
        partCount = 0;
        width = 0;
        height = 0;
        partFlags = null;
        partX = null;
        partY = null;
        bin = null;
        partBins = null;
        bin = null;
    }

    protected final void paint(int drawX, int drawY, int trans) {
        int start = 0;
        // Parts are drawn from last to first, so part 0 is painted last and lies on top.
        for (int i = partCount - 1; i >= 0; i--) {
            int index = partFlags[i] & 0x0FFF;
            bin = owner.getBin(partBins[i]);
            // The pack's image field is read on the next line, so this call has to come first.
            bin.getImage(index);
            ImageUtil.drawPart(bin.image, partX[i], partY[i], drawX, drawY, width, height, (partFlags[i] >> 12) & 0x07, trans);
        }
    }

    protected final void paintAligned(int drawX, int drawY, int anchor, int trans) {
        // Moves the point from the anchor to the top-left corner: width 30 and height 40 with
        // HCENTER|BOTTOM shift drawX by 15 and drawY by 40, while TOP|LEFT (20) shifts nothing.
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            drawY -= height;
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            drawX -= width;
        }
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            drawX -= width >> 1;
        }
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            drawY -= height >> 1;
        }
        int start = 0;
        for (int i = partCount - 1; i >= 0; i--) {
            int index = partFlags[i] & 0x0FFF;
            bin = owner.getBin(partBins[i]);
            bin.setFrame(index, (byte) 0xFF);
            ImageUtil.drawPart(bin.image, partX[i], partY[i], drawX, drawY, width, height, (partFlags[i] >> 12) & 0x07, trans);
        }
    }

    /**
     * The record is big-endian: one unsigned count byte, then width, height, originX and originY
     * as 2-byte values (9 bytes in all), then 7 bytes per part: flags, pack byte, x and y. A count
     * of 3 spans 9 + 21 = 30 bytes.
     */
    protected final void load(byte[] data, int offset) {
        try {
            int start = offset;
            partCount = data[offset] & 0xFF;
            offset++;
            width = readShortAsInt(data, offset);
            offset += 2;
            height = readShortAsInt(data, offset);
            offset += 2;
            originX = readShort(data, offset);
            offset += 2;
            originY = readShort(data, offset);
            offset += 2;
            partFlags = new int[partCount];
            partX = new int[partCount];
            partY = new int[partCount];
            partBins = new int[partCount];
            for (int i = 0; i < partCount; i++) {
                partFlags[i] = readShortAsInt(data, offset);
                offset += 2;
                partBins[i] = data[offset] & 0xFF;
                offset++;
                partX[i] = readShort(data, offset);
                offset += 2;
                partY[i] = readShort(data, offset);
                offset += 2;
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Joins two bytes high-first into a signed value: 0x01 0x2C gives 300 and 0xFF 0xFE gives -2.
     */
    private static short readShort(byte[] data, int idx) {
        return (short)((data[idx] << 8) | (data[idx + 1] & 0xFF));
    }

    private static int readShortAsInt(byte[] data, int idx) {
        return readShort(data, idx);
    }

}
