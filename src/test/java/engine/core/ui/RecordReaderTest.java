/*
 * Tests RecordReader: splitting loaded bytes into lines and fields, wrapping text at a bar or at a
 * pixel width, and turning pages with keys. The Canvas is built first, since the wrap test
 * measures with Canvas.font.
 */
package engine.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordReaderTest {
    @BeforeClass
    public static void boot() {
        game.Host.start();
        new Canvas();
    }

    @Test
    public void rowsSplitIntoFields() throws Exception {
        RecordReader reader = new RecordReader();
        // The two rows give count 2. split keeps the empty field after the trailing bar, so the
        // second row has 3 parts.
        reader.load("\u836f|3|\u56de\u590d\n\u9152|12|".getBytes("UTF-8"));
        assertEquals(2, reader.count);
        String[] parts = RecordReader.split(reader.line(1), "|");
        assertEquals(3, parts.length);
        assertEquals("12", parts[1]);
        assertEquals("", parts[2]);
    }

    @Test
    public void barBreaksAndWidthWraps() {
        RecordReader reader = new RecordReader();
        reader.setText("x|aaaaaa");
        // The bar ends "x", and four 'a's fill the width, so "aaaaaa" becomes 4 + 2 and there are
        // 3 lines in all.
        reader.setFrame(Canvas.font.charWidth('a') * 4, 100, '|');
        assertEquals(3, reader.lineCount);
    }

    @Test
    public void selectKeyTurnsPagesThenEnds() {
        RecordReader reader = new RecordReader();
        reader.setText("a|b|c");
        reader.setFrame(200, 40, '|');
        reader.drawBox(20, 248, 1, 20);
        // advancePage returns true only once the text is done. Key 48 does not end it, and the two
        // -5 presses still have pages to turn.
        assertFalse(reader.advancePage(48));
        assertFalse(reader.advancePage(-5));
        assertFalse(reader.advancePage(-5));
        reader.drawBox(20, 248, 100, 20);
        // After the box is drawn again, key 53 ends the text.
        assertTrue(reader.advancePage(53));
    }
}
