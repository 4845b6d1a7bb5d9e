package game.core;

import engine.core.io.BinReader;

/** Gives the image packs that the parts of a composite frame are drawn from. */
public interface FrameSource {

    /** The pack of the part's pack byte. */
    BinReader getBin(int index);
}
