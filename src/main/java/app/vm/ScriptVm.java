/*
 * Runs compiled script programs as a byte-coded interpreter that drives the activation screen.
 * Each instance walks parallel opcode, operand-kind and operand-value arrays that are split into
 * numbered blocks, decodes each instruction's operands into static buffers, and dispatches on the
 * opcode. An operand is either an immediate of one, two or four bytes or a read from one of three
 * register banks: the instance's own frame, or the result and shared register arrays, which are
 * static and so common to every instance. The call order is initTables before any instance is
 * built, then loadProgram, then enterBlock, after which the caller calls execute repeatedly; each
 * call runs instructions until one whose opcode byte has its high bit set, or until the block
 * ends. Higher opcodes call back into the host screen and the game's static state to show prompts,
 * grant rewards and change stages.
 */
package app.vm;

import engine.core.gfx.map.TileMap;
import engine.core.ui.Canvas;

import game.ActivationScreen;
import game.GameConfig;
import game.GameScreen;
import game.Strings;

public final class ScriptVm {
    /**
     * Bank 2 registers, public and static, so they are common to every instance and reachable from
     * outside the interpreter; initTables replaces the array.
     */
    public static int[] sharedRegs;
    /**
     * Bank 1: each short-form operation writes its result to a fixed slot here, for example opcode
     * 10 to slot 2 and opcode 34 to slot 25; slot 24 holds the reference value that opcode 38
     * compares against.
     */
    private static int[] resultRegs;
    /**
     * Decoded operands of the instruction being executed; being static, they are only meaningful
     * while one instruction is decoded and run, and at most 8 operands fit.
     */
    private static int[] _operands;
    /**
     * Operand kind per decoded operand; together with _opValues it names the register an operand
     * came from, so a trailing operand can serve as a write destination.
     */
    private static byte[] _opKinds;
    private static byte[] _opValues;
    /**
     * Number of operands decoded for the current instruction; many opcodes choose their short or
     * long form from this count.
     */
    private static int opCount = 0;
    /**
     * Indexed first by operand kind 0 to 2, then by register index within that bank.
     */
    private int[][] bank;
    /**
     * Call depth, the index of the top entry in retStack; 0 means no call is active, and
     * enterBlock resets it.
     */
    private int sp = 0;
    /**
     * Packed return entries for opcode 3; slot 0 is never written because sp is incremented before
     * each push, which leaves 15 usable levels.
     */
    private int[] retStack;
    /**
     * Per-instance bank 0: slot 0 current block, 1 loop counter, 2 restart block for opcode 5 (-1
     * for none), 3 pending wait count; the remaining slots are free registers that scripts can
     * address.
     */
    private int[] frame;
    /**
     * Absolute index into the three program arrays of the next instruction's first byte.
     */
    private int pc;
    /**
     * Set at the start of every loop step; after execute returns it is true only when execution
     * stopped because pc reached the end of the current block, and calls that only count down a
     * wait leave it unchanged.
     */
    public boolean atEnd;
    private ActivationScreen host;
    /**
     * Start position of each block; block b covers [blockStarts[b], blockStarts[b+1]), so the
     * array holds one entry past the last block.
     */
    private short[] blockStarts;
    /**
     * Opcode byte per position: non-zero starts an instruction, and zero marks a continuation byte
     * of that instruction's operands.
     */
    private byte[] progOpcodes;
    private byte[] progArgKinds;
    private byte[] progArgValues;
    /**
     * Loop flag for execute, taken from the sign of each opcode.
     */
    private boolean running;
    /**
     * Prompt text for opcode 47 when no task message index is given (operand -1).
     */
    private String goldRewardText = "\u5f97\u5230\u91d1\u5e01 ";

    /**
     * Allocates the static register and operand arrays. It must run before any instance is
     * constructed, because the constructor stores the arrays that exist at that moment in its
     * banks.
     */
    public static void initTables() {
        sharedRegs = new int[5];
        resultRegs = new int[26];
        _operands = new int[8];
        _opKinds = new byte[8];
        _opValues = new byte[8];
    }

    /**
     * Wires the three banks: bank 0 is private to this instance, while banks 1 and 2 point at the
     * static arrays, so register writes there are seen by every instance.
     */
    public ScriptVm(ActivationScreen host) {
        this.host = host;
        this.frame = new int[8];
        // register banks: 0 = frame, 1 = operation results, 2 = shared registers
        this.bank = new int[3][];
        this.bank[1] = resultRegs;
        this.bank[2] = sharedRegs;
        this.bank[0] = this.frame;
        this.sp = 0;
        this.retStack = new int[16];
    }

    /**
     * Stores references to the program arrays, which must all be indexed by the same position;
     * call this before enterBlock or execute.
     */
    public final void loadProgram(int entry, short[] blockStarts, byte[] opcodes, byte[] argKinds, byte[] argValues) {
        this.blockStarts = blockStarts;
        this.progOpcodes = opcodes;
        this.progArgKinds = argKinds;
        this.progArgValues = argValues;
    }

    /**
     * Starts a block from its first instruction: sets pc to the block start, clears the loop
     * counter and restart target, and empties the call stack; the wait count in frame[3] is left
     * as it is.
     */
    public final void enterBlock(int block) {
        this.frame[0] = block;
        this.pc = this.blockStarts[block];
        this.frame[1] = 0;
        this.frame[2] = -1;
        this.sp = 0;
    }

    /**
     * Runs one slice of the current block. While a wait count is pending it only decrements it, so
     * a count of n skips the next n calls; otherwise it decodes and executes instructions until an
     * instruction with a negative opcode byte has run or pc reaches the block end.
     */
    public final void execute() {
        // frame[3] holds a pending wait counter
        if (this.frame[3] > 0) {
            this.frame[3]--;
        } else {
            this.running = true;
            while (this.running) {
                // Stop before decoding once pc reaches the start of the following block, which is
                // why blockStarts needs an entry after the last block.
                this.atEnd = this.pc >= this.blockStarts[this.frame[0] + 1];
                if (this.atEnd) {
                    break;
                }
                byte opcode = this.progOpcodes[this.pc];
                // Every instruction has at least one operand, read from the opcode's own position,
                // because the do-while checks the continuation marker only after the first
                // operand.
                this.opCount = 0;
                int cursor = this.pc;

                // decode operands until the next non-zero opcode byte
                do {
                    switch(this.progArgKinds[cursor]) {
                        // Kind 32: one unsigned byte, 0 to 255.
                        case 32:
                            _operands[this.opCount] = 255 & this.progArgValues[cursor];
                            _opKinds[this.opCount] = this.progArgKinds[cursor];
                            ++cursor;
                            break;
                        // Kind 48: one signed byte, -128 to 127.
                        case 48:
                            _operands[this.opCount] = this.progArgValues[cursor];
                            _opKinds[this.opCount] = this.progArgKinds[cursor];
                            ++cursor;
                            break;
                        // Kind 64: two bytes, high byte first, taking two positions; for example
                        // bytes 1 and 2 give 1 * 256 + 2 = 258.
                        case 64:
                            _operands[this.opCount] = ((255 & this.progArgValues[cursor]) << 8) + this.progArgValues[cursor + 1];
                            _opKinds[this.opCount] = this.progArgKinds[cursor];
                            cursor += 2;
                            break;
                        // Kind 80: four bytes, most significant first, taking four positions.
                        case 80:
                            _operands[this.opCount] = ((255 & this.progArgValues[cursor]) << 24) + ((255 & this.progArgValues[cursor + 1]) << 16) + ((255 & this.progArgValues[cursor + 2]) << 8) + this.progArgValues[cursor + 3];
                            _opKinds[this.opCount] = this.progArgKinds[cursor];
                            cursor += 4;
                            break;
                        // Any other kind is a bank index (0 frame, 1 results, 2 shared) and the
                        // value is a register index within it; the kind and index are kept so the
                        // instruction can write back to the same register.
                        default:
                            _operands[this.opCount] = this.bank[this.progArgKinds[cursor]][this.progArgValues[cursor]];
                            _opKinds[this.opCount] = this.progArgKinds[cursor];
                            _opValues[this.opCount] = this.progArgValues[cursor];
                            ++cursor;
                    }

                    ++this.opCount;
                } while(this.progOpcodes[cursor] == 0);

                // pc now points past the operands, so the jump opcodes below overwrite it and
                // every other instruction falls through to the next one.
                this.pc = cursor;
                // A negative opcode byte ends this execute call after the instruction runs, while
                // its low 7 bits still select the operation; for example byte -118 (0x8A) runs
                // opcode 10 and then stops. Opcode values with no case below are decoded and
                // skipped.
                this.running = opcode > 0;
                switch(opcode & 127) {
                    // Debug output of the first operand with its kind and register index; with a
                    // second operand it prints only when that operand is positive.
                    case 1:
                        if (this.opCount == 1) {
                            System.out.println("Array_" + _opKinds[0] + "[" + _opValues[0] + "] = " + _operands[0]);
                        } else if (_operands[1] > 0) {
                            System.out.println("Array_" + _opKinds[0] + "[" + _opValues[0] + "] = " + _operands[0]);
                        }
                        break;
                    // Skips to the end of the block: pc becomes the next block's start, so the
                    // next loop step sets atEnd and stops.
                    case 2:
                        this.pc = this.blockStarts[this.frame[0] + 1];
                        break;
                    // Calls block _operands[0]: saves the current block, return pc and loop
                    // counter, then starts the callee at its first instruction with a cleared
                    // counter.
                    case 3:
                        ++this.sp;
                        // Packs block in bits 0-7, loop counter in bits 8-15 and return pc in bits
                        // 16 and up, so block and counter must stay below 256 and pc below 65536.
                        // Example: block 3, counter 2, pc 40 gives 3 | 512 | 2621440 = 2621955.
                        this.retStack[this.sp] = this.frame[0] | this.pc << 16 | this.frame[1] << 8;
                        this.frame[0] = _operands[0];
                        this.pc = this.blockStarts[_operands[0]];
                        this.frame[1] = 0;
                        break;
                    // Returns from a call by unpacking retStack; with no call active it does
                    // nothing and execution continues. The return pc is the instruction after the
                    // call plus _operands[0] extra positions, so a caller can skip code on return.
                    case 4:
                        if (this.sp > 0) {
                            this.frame[0] = this.retStack[this.sp] & 255;
                            this.pc = this.retStack[this.sp] >> 16 & '\uffff';
                            this.pc += _operands[0];
                            this.frame[1] = this.retStack[this.sp] >> 8 & 255;
                            --this.sp;
                        }
                        break;
                    // Restarts from the top with enterBlock, using frame[2] when it holds a block
                    // and operand 0 otherwise; either way the call stack is discarded.
                    case 5:
                        if (this.frame[2] < 0) {
                            this.enterBlock(_operands[0]);
                        } else {
                            this.enterBlock(this.frame[2]);
                        }
                        break;
                    case 6:
                        this.frame[1] = _operands[0];
                        break;
                    case 7:
                        this.frame[1] = 0;
                        break;
                    // Loop end: decrements the counter and jumps back to the block-relative offset
                    // while the counter stays positive. With a counter of 3 set by opcode 6 the
                    // loop body runs three times: 3 to 2 jumps, 2 to 1 jumps, 1 to 0 falls
                    // through.
                    case 8:
                        --this.frame[1];
                        if (this.frame[1] > 0) {
                            this.pc = this.blockStarts[this.frame[0]] + _operands[0];
                        }
                        break;
                    // Opcodes 9 to 31 share one pattern: given only their inputs, they write the
                    // result to resultRegs slot opcode - 8 (9 to slot 1, 31 to slot 23); given one
                    // extra operand, that last operand must be a register operand and receives the
                    // result.
                    case 9:
                        if (this.opCount == 1) {
                            resultRegs[1] = Math.abs(_operands[0]);
                        } else {
                            this.bank[_opKinds[1]][_opValues[1]] = Math.abs(_operands[0]);
                        }
                        break;
                    case 10:
                        if (this.opCount == 2) {
                            resultRegs[2] = _operands[0] + _operands[1];
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = _operands[0] + _operands[1];
                        }
                        break;
                    case 11:
                        if (this.opCount == 2) {
                            resultRegs[3] = _operands[0] - _operands[1];
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = _operands[0] - _operands[1];
                        }
                        break;
                    case 12:
                        if (this.opCount == 2) {
                            resultRegs[4] = _operands[0] * _operands[1];
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = _operands[0] * _operands[1];
                        }
                        break;
                    // A zero divisor here and in opcode 14 throws ArithmeticException out of
                    // execute.
                    case 13:
                        if (this.opCount == 2) {
                            resultRegs[5] = _operands[0] / _operands[1];
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = _operands[0] / _operands[1];
                        }
                        break;
                    case 14:
                        if (this.opCount == 2) {
                            resultRegs[6] = _operands[0] % _operands[1];
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = _operands[0] % _operands[1];
                        }
                        break;
                    case 15:
                        if (this.opCount == 2) {
                            resultRegs[7] = _operands[0] == _operands[1] ? 1 : 0;
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = _operands[0] == _operands[1] ? 1 : 0;
                        }
                        break;
                    case 16:
                        if (this.opCount == 2) {
                            resultRegs[8] = _operands[0] < _operands[1] ? 1 : 0;
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = _operands[0] < _operands[1] ? 1 : 0;
                        }
                        break;
                    case 17:
                        if (this.opCount == 2) {
                            resultRegs[9] = _operands[0] > _operands[1] ? 1 : 0;
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = _operands[0] > _operands[1] ? 1 : 0;
                        }
                        break;
                    case 18:
                        if (this.opCount == 2) {
                            resultRegs[10] = _operands[0] <= _operands[1] ? 1 : 0;
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = _operands[0] <= _operands[1] ? 1 : 0;
                        }
                        break;
                    case 19:
                        if (this.opCount == 2) {
                            resultRegs[11] = _operands[0] >= _operands[1] ? 1 : 0;
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = _operands[0] >= _operands[1] ? 1 : 0;
                        }
                        break;
                    // Inclusive range test of _operands[0] against [_operands[1], _operands[2]];
                    // for example 5 in [1, 5] gives 1, and 6 gives 0.
                    case 20:
                        if (this.opCount == 3) {
                            resultRegs[12] = _operands[1] <= _operands[0] && _operands[0] <= _operands[2] ? 1 : 0;
                        } else {
                            this.bank[_opKinds[3]][_opValues[3]] = _operands[1] <= _operands[0] && _operands[0] <= _operands[2] ? 1 : 0;
                        }
                        break;
                    // Min and max always write resultRegs 13 or 14, even with three operands.
                    case 21:
                        if (this.opCount == 2) {
                            resultRegs[13] = Math.min(_operands[0], _operands[1]);
                        } else {
                            resultRegs[13] = Math.min(Math.min(_operands[0], _operands[1]), _operands[2]);
                        }
                        break;
                    case 22:
                        if (this.opCount == 2) {
                            resultRegs[14] = Math.max(_operands[0], _operands[1]);
                        } else {
                            resultRegs[14] = Math.max(Math.max(_operands[0], _operands[1]), _operands[2]);
                        }
                        break;
                    case 23:
                        if (this.opCount == 2) {
                            resultRegs[15] = _operands[0] & _operands[1];
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = _operands[0] & _operands[1];
                        }
                        break;
                    case 24:
                        if (this.opCount == 2) {
                            resultRegs[16] = _operands[0] | _operands[1];
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = _operands[0] | _operands[1];
                        }
                        break;
                    case 25:
                        if (this.opCount == 2) {
                            resultRegs[17] = _operands[0] ^ _operands[1];
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = _operands[0] ^ _operands[1];
                        }
                        break;
                    case 26:
                        if (this.opCount == 2) {
                            resultRegs[18] = _operands[0] & ~_operands[1];
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = _operands[0] & ~_operands[1];
                        }
                        break;
                    case 27:
                        if (this.opCount == 1) {
                            resultRegs[19] = ~_operands[0];
                        } else {
                            this.bank[_opKinds[1]][_opValues[1]] = ~_operands[0];
                        }
                        break;
                    case 28:
                        if (this.opCount == 2) {
                            resultRegs[20] = _operands[0] << _operands[1];
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = _operands[0] << _operands[1];
                        }
                        break;
                    case 29:
                        if (this.opCount == 2) {
                            resultRegs[21] = _operands[0] >> _operands[1];
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = _operands[0] >> _operands[1];
                        }
                        break;
                    // Extracts 4-bit group number _operands[1] of _operands[0], counting from the
                    // low end; for example 0x1234 with index 1 shifts right by 4 to 0x123 and
                    // masks to 3.
                    case 30:
                        if (this.opCount == 2) {
                            resultRegs[22] = _operands[0] >>> (_operands[1] << 2) & 15;
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = _operands[0] >>> (_operands[1] << 2) & 15;
                        }
                        break;
                    case 31:
                        if (this.opCount == 2) {
                            resultRegs[23] = Canvas.randomValue(_operands[0], _operands[1]);
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = Canvas.randomValue(_operands[0], _operands[1]);
                        }
                        break;
                    // Conditional jumps to a block-relative offset: opcode 32 jumps when
                    // _operands[0] is zero or negative, 33 when it is positive. Offsets count from
                    // the current block's start, so with the block starting at 100 an offset of 12
                    // sets pc to 112.
                    case 32:
                        if (_operands[0] <= 0) {
                            this.pc = this.blockStarts[this.frame[0]] + _operands[1];
                        }
                        break;
                    case 33:
                        if (_operands[0] > 0) {
                            this.pc = this.blockStarts[this.frame[0]] + _operands[1];
                        }
                        break;
                    // Select: resultRegs[25] gets _operands[1] if _operands[0] is positive, else
                    // _operands[2].
                    case 34:
                        resultRegs[25] = _operands[0] > 0 ? _operands[1] : _operands[2];
                        break;
                    // Store: with two operands, the first must be a register operand and receives
                    // the second; with three, the first two are evaluated as bank and index, which
                    // gives indirect addressing through computed values.
                    case 35:
                        if (this.opCount == 2) {
                            this.bank[_opKinds[0]][_opValues[0]] = _operands[1];
                        } else {
                            this.bank[_operands[0]][_operands[1]] = _operands[2];
                        }
                        break;
                    // Indirect load from bank _operands[0], register _operands[1], into
                    // resultRegs[0] or into the third operand's register.
                    case 36:
                        if (this.opCount == 2) {
                            resultRegs[0] = this.bank[_operands[0]][_operands[1]];
                        } else {
                            this.bank[_opKinds[2]][_opValues[2]] = this.bank[_operands[0]][_operands[1]];
                        }
                        break;
                    // Sets the reference value that opcode 38 compares against.
                    case 37:
                        resultRegs[24] = _operands[0];
                        break;
                    // Range branch on resultRegs[24]: with two operands it jumps to _operands[1]
                    // when _operands[0] is below the reference; with three it falls through only
                    // when _operands[0] < reference <= _operands[1], and otherwise jumps to
                    // _operands[2]. For reference 5, bounds 2 and 5 fall through, while bounds 5
                    // and 8 jump.
                    case 38:
                        if (this.opCount == 2) {
                            if (_operands[0] < resultRegs[24]) {
                                this.pc = this.blockStarts[this.frame[0]] + _operands[1];
                            }
                        } else if (_operands[0] < resultRegs[24] && _operands[1] >= resultRegs[24]) {
                            // inside the range: no jump
                        } else {
                            this.pc = this.blockStarts[this.frame[0]] + _operands[2];
                        }

                        break;
                    case 39:
                        this.pc = this.blockStarts[this.frame[0]] + _operands[0];
                        break;
                    // Sets the wait count, which takes effect from the next execute call; the
                    // current call keeps running unless this opcode's byte was negative.
                    case 40:
                        this.frame[3] = _operands[0];
                        break;

                    case 42:
                        this.host.showTip(_operands[0]);
                        break;
                    case 43:
                        this.host.startFade();
                        break;
                    // Two operands start a stage; one operand changes the host state.
                    case 44:
                        if (this.opCount == 2) {
                            this.host.startStage(_operands[0], _operands[1]);
                        } else {
                            this.host.changeState(_operands[0]);
                        }
                        break;
                    case 45:
                        this.host.runSceneStep(_operands[0]);
                        break;
                    // Shows task message _operands[1] as a prompt and pauses the host script, then
                    // applies the fixed game effects tied to that message index; an index with no
                    // case below only shows the prompt.
                    case 46:
                        this.host.subScreen.openPrompt(Strings.taskMessages[_operands[1]], _operands[0], true);
                        this.host.pauseScript();
                        switch(_operands[1]) {
                            case 8:
                                this.host.subScreen.boughtFlagsB[1] = true;
                                this.host.subScreen.groupLevels[1] = 1;
                                GameConfig.stage = 3;
                                break;
                            case 17:
                                this.host.subScreen.cardCounts[0] += 5;
                                ++this.host.subScreen.cardCounts[3];
                                this.host.subScreen.questItemCounts[1] -= 5;
                                break;
                            case 20:
                                this.host.subScreen.cardCounts[0] += 6;
                                ++this.host.subScreen.cardCounts[1];
                                this.host.subScreen.questItemCounts[0] -= 8;
                                break;
                            case 23:
                                this.host.subScreen.questItemCounts[6] -= 10;
                                break;
                            case 26:
                                this.host.subScreen.questItemCounts[2] -= 10;
                                break;
                            case 31:
                                this.host.subScreen.questItemCounts[3] -= 10;
                                break;
                            case 36:
                                this.host.subScreen.questItemCounts[4] -= 10;
                                break;
                            case 39:
                                this.host.subScreen.questItemCounts[5] -= 10;
                                break;
                            case 45:
                                this.host.subScreen.boughtFlagsB[3] = true;
                                this.host.subScreen.groupLevels[3] = 1;
                                break;
                            case 82:
                            case 83:
                            case 84:
                                TileMap.needsRefresh = true;
                                break;
                            case 87:
                                // Fills the quick slots with kind 1, with rows 4, 6, 5 and 8 for
                                // slots 0 to 3 and row 1 for any further slot.
                                for(int slot = 0; slot < GameScreen.quickSlotKinds.length; ++slot) {
                                    GameScreen.quickSlotKinds[slot] = 1;
                                    GameScreen.quickSlotRows[slot] = slot == 0 ? 4 : (slot == 1 ? 6 : (slot == 2 ? 5 : (slot == 3 ? 8 : 1)));
                                }
                                break;
                            // Resets purchases: group flags and levels are cleared except for
                            // slots 0 and 1, all item flags and levels are cleared, and every
                            // quick slot is emptied to -1.
                            case 88:
                                for(int slot = 0; slot < this.host.subScreen.boughtFlagsB.length; ++slot) {
                                    if (slot != 0 && slot != 1) {
                                        this.host.subScreen.boughtFlagsB[slot] = false;
                                        this.host.subScreen.groupLevels[slot] = 0;
                                    }
                                }

                                for(int slot = 0; slot < this.host.subScreen.boughtFlagsA.length; ++slot) {
                                    this.host.subScreen.boughtFlagsA[slot] = false;
                                    this.host.subScreen.itemLevels[slot] = 0;
                                }

                                for(int slot = 0; slot < GameScreen.quickSlotKinds.length; ++slot) {
                                    GameScreen.quickSlotKinds[slot] = -1;
                                    GameScreen.quickSlotRows[slot] = -1;
                                }
                        }
                        break;
                    // Reward prompt: the text is task message _operands[1], or goldRewardText when
                    // that operand is -1, with 1000 appended; the rewards below are then granted
                    // by the same index.
                    case 47:
                        this.host.pauseScript();
                        if (_operands[1] != -1) {
                            this.host.subScreen.openPrompt(Strings.taskMessages[_operands[1]] + 1000, _operands[0], true);
                        } else {
                            this.host.subScreen.openPrompt(this.goldRewardText + 1000, _operands[0], true);
                        }

                        // pauseScript already ran above, so this second call only repeats it.
                        if (_operands[0] == -1) {
                            this.host.pauseScript();
                        }

                        // Gold rises by 1000 only for index -1, 4 and 5; indices 85 and 86 give
                        // cards only.
                        switch(_operands[1]) {
                            case -1:
                                GameScreen.gold += 1000;
                                break;
                            case 4:
                                this.host.subScreen.cardCounts[0] += 3;
                                GameScreen.gold += 1000;
                                break;
                            case 5:
                                this.host.subScreen.cardCounts[2] += 3;
                                this.host.subScreen.cardCounts[8] += 8;
                                GameScreen.gold += 1000;
                                break;
                            case 85:
                                this.host.subScreen.cardCounts[0] += 5;
                                break;
                            case 86:
                                this.host.subScreen.cardCounts[0] += 6;
                        }
                        break;
                    case 48:
                        this.host.startWait(_operands[0]);
                        break;
                    // Opcodes 49 to 51 adjust quest progress: 49 adds to the quest id, while 50
                    // and 51 set the id and the step.
                    case 49:
                        Strings.questId += _operands[0];
                        break;
                    case 50:
                        Strings.questId = _operands[0];
                        break;
                    case 51:
                        Strings.questStep = _operands[0];
                        break;
                    // Reads the two menu labels of pair _operands[0] at positions 2n and 2n+1, so
                    // pair 3 uses labels 6 and 7, then records the pair in Strings.menuIndex
                    // before showing the menu.
                    case 52:
                        String[] labels = new String[]{"", ""};
                        labels[0] = Strings.menuLabels[_operands[0] << 1];
                        labels[1] = Strings.menuLabels[(_operands[0] << 1) + 1];
                        this.host.subScreen.setChoices(labels, 0);
                        Strings.menuIndex = _operands[0];
                        String summary = labels[0] + " " + labels[1];
                        this.host.showChoiceMenu();
                        break;
                    case 53:
                        this.host.showStory(_operands[0]);
                        break;
                    case 54:
                        GameConfig.stage = _operands[0];
                        break;
                    case 55:
                        GameScreen.playSound(16);
                        break;
                    // Marks a cleared entry offset by 4, so operand 4 sets cleared[0]; the operand
                    // must be at least 4.
                    case 56:
                        this.host.subScreen.cleared[_operands[0] - 4] = true;
                        break;
                    case 57:
                        // Only values 5 and 7 start a script (40 and 39); any other value does nothing.
                        if (_operands[0] == 5) {
                            this.host.startScript(40, true);
                        } else if (_operands[0] == 7) {
                            this.host.startScript(39, true);
                        }
                }
            }
        }

    }
}
