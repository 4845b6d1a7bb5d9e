/*
 * Tests BinReader on test packs, with the host started once in host(). A reader drops its data on
 * close and release and then reads it again. Its image cache holds one image. setFrame returns
 * shaded copies or the cached image.
 */
package engine.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import game.Host;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BinReaderTest {

    @BeforeClass
    public static void host() {
        Host.start();
    }

    @Test
    public void entriesReadAgainAfterCloseAndRelease() {
        BinReader text = new BinReader("timg", 2, 2);
        // The same record is read after close and release, so the reader fetches it again when
        // asked.
        assertEquals("第一行\n第二行", text.readRecord(2));
        text.close();
        text.release();
        assertEquals("第一行\n第二行", text.readRecord(2));

        BinReader frames = new BinReader("tpack");
        frames.load();
        // The offset is taken before release and the data is read after it, so getData has to
        // reload the pack for the frame's bytes.
        int offset = frames.getOffset(1);
        frames.release();
        // Frame 1 is 11 pixels wide.
        assertEquals(11, frames.getData()[offset + 2]);
        assertEquals(offset, frames.getOffset(1));
    }

    @Test
    public void cacheKeepsPlainImagesAndShadesCopies() {
        BinReader pack = new BinReader("timg", 2, 1);
        Image red = pack.getImage(0);
        assertSame(red, pack.getImage(0));
        pack.getImage(1);
        // One slot: image 1 pushed image 0 out.
        assertNotSame(red, pack.getImage(0));

        // Alpha 100 (0x64) replaces the pixel's alpha, and the copy is also kept in pack.image.
        Image faded = pack.setFrame(1, (byte) 100);
        assertSame(faded, pack.image);
        assertEquals(0x640000FF, pixel(faded, 0));
        assertEquals(0xFFFFFFFF, pixel(pack.setFrame(1, (byte) -1, 100), 1));
        // Alpha byte 0xFF gives back the cached image itself, not a copy.
        assertSame(pack.getImage(1), pack.setFrame(1, (byte) 0xFF));
    }

    /**
     * Reads the ARGB value of the pixel at column x of row 0.
     */
    private static int pixel(Image img, int x) {
        int[] argb = new int[1];
        img.getRGB(argb, 0, 1, x, 0, 1, 1);
        return argb[0];
    }
}
