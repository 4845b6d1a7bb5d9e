/*
 * Tests Canvas's save records and key handling. writeRecord changes values in memory. saveRecords
 * writes them to the record store, and loadRecords replaces memory with what the store holds. A
 * deleted store loads as zeros, and a pressed key is seen by exactly one frame.
 */
package engine.core.ui;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class CanvasTest {
    private static Canvas canvas;
    private int seen;

    @BeforeClass
    public static void boot() {
        game.Host.start();
        canvas = new Canvas();
    }

    @Test
    public void savedRecordsComeBackFromTheStore() {
        Canvas.writeRecord(1000, 420, 2);
        Canvas.writeRecord(1, 13524, 59);
        Canvas.saveRecords();
        // This 5 is never saved, so loadRecords puts back the saved 1000.
        Canvas.writeRecord(5, 420, 2);
        Canvas.loadRecords();
        assertEquals(1000, Canvas.readSaveInt(420, 2));
        assertEquals(1, Canvas.readSaveInt(13524, 59));
    }

    @Test
    public void missingStoreReadsAsZeros() throws Exception {
        Canvas.writeRecord(1, 321, 0);
        Canvas.saveRecords();
        // With the store gone, the saved 1 reads back as 0.
        RecordStore.deleteRecordStore(Canvas.RECORD_STORE);
        Canvas.loadRecords();
        assertEquals(0, Canvas.readSaveInt(321, 0));
    }

    @Test
    public void pressedKeyLastsOneFrame() {
        canvas.frame = new Runnable() {
            public void run() {
                seen = Canvas.keyCode;
            }
        };
        canvas.keyPressed(-5);
        // step runs the frame with the key and then clears keyCode. repeatKey keeps -5 while the
        // key is held.
        canvas.step();
        assertEquals(-5, seen);
        assertEquals(Canvas.NO_KEY, Canvas.keyCode);
        assertEquals(-5, Canvas.repeatKey);
        // Releasing the key leaves the next frame with no key and clears lastKeyCode.
        canvas.keyReleased(-5);
        canvas.step();
        assertEquals(Canvas.NO_KEY, seen);
        assertEquals(Canvas.NO_KEY, Canvas.lastKeyCode);
    }
}
