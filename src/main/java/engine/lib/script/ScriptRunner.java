package engine.lib.script;

import app.vm.ScriptVm;
import engine.core.io.BinReader;
import engine.core.ui.Canvas;
import game.ActivationScreen;
import java.io.ByteArrayOutputStream;

/**
 * Runs the game's script program for the core: one ScriptVm, one block at a time, one step a
 * frame while the core's script is running (ActivationScreen.stepScript).
 *
 * <p>The program is raw entry 1 (/raw/1.txt), UTF-8 text that lists the four arrays of
 * ScriptVm.loadProgram code position by code position:
 * <pre>
 * # a comment runs to the end of the line
 * &#64;5               block 5 starts here (blocks ascend; a block not listed is empty)
 * 15 2:2 12         one instruction: the opcode byte (1..127; add 128 to stop after it),
 * 33 1:7 6          then its operands, at least one (ops without operands take a dummy 0)
 * 170 3             (op 42 with the stop flag, operand 3)
 * </pre>
 * An operand is either {@code kind:value}, written to one code position (kind 0 frame register,
 * 1 result register, 2 shared register, 32 u8, 48 s8), or a bare number, a literal that takes
 * the smallest kind it fits: 0..255 kind 32, -128..-1 kind 48, else kind 64 (two positions,
 * the low byte added signed) up to 32767, else kind 80 (four positions). The first operand sits
 * at the position of its opcode; every further position gets opcode 0. Jump offsets (ops 8, 32,
 * 33, 38, 39) count code positions from the start of the block. After the last block the runner
 * adds the end marker 130 (op 2 with the stop flag) that ScriptVm needs after the last operand.
 */
public class ScriptRunner {
    /** False while the running script waits for a prompt; the core's resumeScript sets it again. */
    public boolean active;
    private ActivationScreen core;
    private ScriptVm vm;
    private int script = -1;

    public ScriptRunner(ActivationScreen core, BinReader pack) {
        this.core = core;
        vm = new ScriptVm(core);
        String text = pack.readRecord(1);
        ByteArrayOutputStream opcodes = new ByteArrayOutputStream();
        ByteArrayOutputStream kinds = new ByteArrayOutputStream();
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        // Grows when a block number does not fit.
        short[] starts = new short[64];
        int blocks = 0;
        // opcode of the current line, -1 until it is read
        int op = -1;
        boolean first = false;
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == '#') {
                // The newline is left in place, so the next pass still ends the instruction.
                while (i < n && text.charAt(i) != '\n') {
                    i++;
                }
                continue;
            }
            if (c <= ' ') {
                // Only a newline ends an instruction. An opcode with no operand writes nothing,
                // which is why such ops take a dummy 0.
                if (c == '\n') {
                    op = -1;
                }
                i++;
                continue;
            }
            int end = i;
            // A '#' directly after a token ends the token; the next pass skips the comment.
            while (end < n && text.charAt(end) > ' ' && text.charAt(end) != '#') {
                end++;
            }
            String token = text.substring(i, end);
            i = end;
            if (token.charAt(0) == '@') {
                int block = Integer.parseInt(token.substring(1));
                // Room is kept for the block and for the end entry after the last block. Example:
                // @70 grows 64 entries to 134.
                if (block + 2 > starts.length) {
                    short[] grown = new short[block + 64];
                    System.arraycopy(starts, 0, grown, 0, starts.length);
                    starts = grown;
                }
                // Skipped block numbers start where this block does, so they are empty. A number
                // not above the last one adds nothing.
                while (blocks <= block) {
                    starts[blocks++] = (short) opcodes.size();
                }
                continue;
            }
            if (op < 0) {
                // the first operand shares the opcode's position, so nothing is written yet
                op = Integer.parseInt(token);
                first = true;
                continue;
            }
            int colon = token.indexOf(':');
            int kind;
            int value;
            if (colon > 0) {
                kind = Integer.parseInt(token.substring(0, colon));
                value = Integer.parseInt(token.substring(colon + 1));
            } else {
                value = Integer.parseInt(token);
                kind = value >= 0 && value <= 255 ? 32 : value >= -128 && value < 0 ? 48
                        : value >= -32768 && value <= 32767 ? 64 : 80;
            }
            int size = kind == 64 ? 2 : kind == 80 ? 4 : 1;
            // ScriptVm adds the last byte signed, so the bytes before it carry value minus it
            int high = value - (byte) value;
            for (int k = 0; k < size; k++) {
                opcodes.write(k == 0 && first ? op : 0);
                kinds.write(kind);
                // write keeps only the low 8 bits of each value.
                values.write(k == size - 1 ? value : high >> ((size - 1 - k) << 3));
            }
            first = false;
        }
        // The entry after the last block marks where that block ends.
        starts[blocks] = (short) opcodes.size();
        opcodes.write(130);
        kinds.write(32);
        values.write(0);
        short[] blockStarts = new short[blocks + 1];
        System.arraycopy(starts, 0, blockStarts, 0, blocks + 1);
        vm.loadProgram(1, blockStarts, opcodes.toByteArray(), kinds.toByteArray(), values.toByteArray());
    }

    public int getScript() {
        return script;
    }

    /** Selects script n; it runs from its first instruction on the next runStep(). */
    public void setScript(int n) {
        script = n;
        vm.enterBlock(n);
    }

    /**
     * Makes script n the runner's script. It runs once the core starts it (startScript): at
     * start-up the core has no screens yet for the script's prompts to use.
     */
    public void start(int n) {
        setScript(n);
        active = true;
    }

    /**
     * One step: runs the script until a stop-flagged instruction, a wait or its end. At the end
     * the core's script is over (stopScript). A prompt the step opens takes no key pressed before
     * it: the press that started the script is not also the prompt's choice.
     */
    public void runStep() {
        if (!active) {
            return;
        }
        vm.execute();
        // A prompt opened during execute clears active.
        if (!active) {
            Canvas.keyCode = Canvas.NO_KEY;
        }
        if (vm.atEnd) {
            script = -1;
            core.stopScript();
        }
    }
}
