package engine.core.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A named resource pack of the jar.
 * <p>
 * A pack NAME is the folder /NAME/ of numbered entries: images are /NAME/&lt;i&gt;.png, every other
 * entry is /NAME/&lt;i&gt;.txt. A frame pack is the one file /NAME.bin: a big-endian u16 count, then
 * count u32 offsets into the file, then the frame records.
 * <p>
 * Every entry is opened on demand, so close() and release() only drop what is cached and the next
 * read opens the entry again.
 */
public class BinReader {

    /** The image chosen by the last getImage or setFrame call. */
    public Image image;

    private final String name;
    private final int imageCount;
    private boolean framePack;
    private int[] cachedIds;
    private Image[] cachedImages;
    private int nextSlot;
    private byte[] data;
    private int[] offsets;

    /** A frame pack /NAME.bin; load() reads it. */
    public BinReader(String name) {
        this(name, 0, 0);
        // Only this constructor marks a frame pack; the folder constructor leaves framePack false,
        // so load() does nothing for it.
        framePack = true;
    }

    /**
     * A folder pack /NAME/ with imageCount images, keeping at most cacheSize decoded images (0
     * keeps none).
     */
    public BinReader(String name, int imageCount, int cacheSize) {
        this.name = name;
        this.imageCount = imageCount;
        // A cacheSize of 0 gives empty arrays, and getImage then decodes on every call.
        cachedIds = new int[cacheSize];
        cachedImages = new Image[cacheSize];
        for (int i = 0; i < cacheSize; i++) {
            // -1 marks a free slot.
            cachedIds[i] = -1;
        }
    }

    /** The image count given to the constructor. */
    public final int getImageCount() {
        return imageCount;
    }

    /**
     * Reads a frame pack's /NAME.bin (once, and again after close or release); a folder pack has
     * nothing to read ahead.
     */
    public final void load() {
        if (data != null || !framePack) {
            return;
        }
        byte[] bytes = readResource("/" + name + ".bin");
        // Big-endian u16 count: bytes 0x01 0x02 give 258 frames. Entry i of the offset table
        // starts at byte 2 + 4i, so entry 3 is at byte 14.
        int count = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
        int[] table = new int[count];
        for (int i = 0; i < count; i++) {
            int p = 2 + (i << 2);
            table[i] = ((bytes[p] & 0xFF) << 24) | ((bytes[p + 1] & 0xFF) << 16)
                    | ((bytes[p + 2] & 0xFF) << 8) | (bytes[p + 3] & 0xFF);
        }
        offsets = table;
        // Both fields are set only after the whole table is read, so a failed read leaves both
        // null.
        data = bytes;
    }

    public final void open() {
        // Entries are opened one by one when read; there is nothing to open ahead.
    }

    /** Drops the frame pack bytes; getData() reads them again. */
    public final void close() {
        data = null;
        offsets = null;
    }

    /** Drops the cached images and the frame pack bytes. */
    public final void release() {
        close();
        image = null;
        for (int i = 0; i < cachedIds.length; i++) {
            cachedIds[i] = -1;
            cachedImages[i] = null;
        }
        nextSlot = 0;
    }

    /** The whole frame pack file. */
    public final byte[] getData() {
        load();
        return data;
    }

    /** Start of frame id inside getData(). */
    public final int getOffset(int id) {
        load();
        return offsets[id];
    }

    /** The bytes of entry /NAME/i.txt. */
    public final byte[] read(int i) {
        return readResource("/" + name + "/" + i + ".txt");
    }

    /** Entry /NAME/i.txt as UTF-8 text. */
    public final String readRecord(int i) {
        try {
            // CLDC supports UTF-8; UnsupportedEncodingException is an IOException.
            return new String(read(i), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Decodes image i without caching it and without changing {@link #image}. */
    public final Image readImage(int i) {
        String path = "/" + name + "/" + i + ".png";
        byte[] png = readResource(path);
        try {
            return Image.createImage(png, 0, png.length);
        } catch (IllegalArgumentException e) {
            // createImage throws IllegalArgumentException when the bytes cannot be decoded.
            throw new RuntimeException("bad image " + path);
        }
    }

    /** Selects image i into {@link #image} and returns it. */
    public final Image getImage(int i) {
        for (int k = 0; k < cachedIds.length; k++) {
            if (cachedIds[k] == i) {
                image = cachedImages[k];
                return image;
            }
        }
        image = readImage(i);
        if (cachedIds.length > 0) {
            // A full cache gives up its slots in turn.
            cachedIds[nextSlot] = i;
            cachedImages[nextSlot] = image;
            // Slots are reused in turn; with 3 slots, new images go to slots 0, 1, 2, then 0
            // again.
            nextSlot = (nextSlot + 1) % cachedIds.length;
        }
        return image;
    }

    /** Selects image i drawn with the alpha byte: (byte) 0xFF is opaque, any other value is that alpha of 255. */
    public final Image setFrame(int i, byte alpha) {
        return setFrame(i, alpha, 0);
    }

    /**
     * Selects image i with the alpha byte and a level 0..100 that lightens every pixel towards
     * white by that percentage (100 draws a white silhouette). Only the plain image is cached.
     */
    public final Image setFrame(int i, byte alpha, int level) {
        Image plain = getImage(i);
        // The byte taken unsigned: (byte) 0xFF is -1 and becomes 255.
        int a = alpha & 0xFF;
        if (a == 0xFF && level <= 0) {
            return plain;
        }
        int w = plain.getWidth();
        int h = plain.getHeight();
        int[] rgb = new int[w * h];
        plain.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int p = 0; p < rgb.length; p++) {
            int c = rgb[p];
            int r = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int b = c & 0xFF;
            // Example: level 50 and red 100 give 100 + 155 * 50 / 100 = 177; level 100 gives 255.
            r += (255 - r) * level / 100;
            g += (255 - g) * level / 100;
            b += (255 - b) * level / 100;
            // The pixel's own alpha is scaled by a / 255; alpha 255 with a = 128 gives 128. The
            // >>> keeps it unsigned.
            rgb[p] = ((c >>> 24) * a / 255) << 24 | r << 16 | g << 8 | b;
        }
        // This image is not cached, so every call with an alpha or a level builds a new one.
        image = Image.createRGBImage(rgb, w, h, true);
        return image;
    }

    private static byte[] readResource(String path) {
        InputStream in = BinReader.class.getResourceAsStream(path);
        if (in == null) {
            throw new RuntimeException("missing " + path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read returns -1 at the end of the stream; a result of 0 also stops the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } finally {
            try {
                // The stream is closed on every path, including after a failed read.
                in.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
