package engine.core.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import game.core.FrameSource;

/**
 * A text record and a text box. The text is split into rows at LF ({@link #count} rows, read with
 * {@link #line}); {@link #split} cuts a row into '|' fields. For display the text is wrapped into
 * a width (setFrame / setSize): the break character ('|') and LF force a new line, and a line
 * that would grow wider than the width goes on to the next line. {@link #lineCount} is the number
 * of wrapped lines. A page is as many lines as the frame height holds.
 *
 * <p>Drawing goes to Canvas.graphics in Canvas.font: draw/drawPlain show the first page at once;
 * drawBox shows the current page typed out a few characters a frame, and advancePage turns the
 * pages; typeIntoRect types the whole text into the rectangle of setRect, scrolling it up as it grows.
 * Colours: setColor/setColors give the text colour (and a second colour that style 1 draws as an
 * outline). Align (drawBox only): 0 centred in the frame width, 1 right, 2 left.
 */
public class RecordReader {
    /** Rows of the text (LF separated); 0 for no text. */
    public int count;
    /** Lines of the wrapped text. */
    public int lineCount;

    private String text;
    private String[] rows;
    private String[] lines;
    private int width;
    private int height;
    private char lineBreak = '|';
    private int rectX;
    private int rectY;
    private int rectW;
    private int rectH;
    private int color = 0xffffff;
    private int highlight;
    private int spacing = -1;
    private int align;
    private int style;
    /** Characters typed out so far (page of drawBox, whole text of typeIntoRect). */
    private int shown;
    private int page;
    /** Line height of the last drawBox, for advancePage. */
    private int boxLineHeight = 20;

    public RecordReader() {
    }

    /** Sets the text from UTF-8 bytes. */
    public void load(byte[] data) {
        String s;
        try {
            s = new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            s = new String(data);
        }
        setText(s);
    }

    /** Sets the text; an existing frame width wraps it again. */
    public void setText(String s) {
        text = s;
        // Null or empty text gives no rows, so count is 0; split("") would give one empty row.
        if (s == null || s.length() == 0) {
            rows = new String[0];
        } else {
            rows = split(s, "\n");
        }
        count = rows.length;
        shown = 0;
        page = 0;
        // Without a frame width the text is not wrapped; setFrame or setSize wraps it later.
        if (width > 0) {
            wrap();
        }
    }

    /** Row i of the text. */
    public String line(int i) {
        return rows[i];
    }

    /** Cuts s at every sep; "a||b" gives "a", "" and "b". */
    public static String[] split(String s, String sep) {
        // Text with no sep gives one part, s itself; a trailing sep adds an empty last part.
        Vector parts = new Vector();
        int start = 0;
        int at;
        while ((at = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, at));
            start = at + sep.length();
        }
        parts.addElement(s.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /**
     * After clear, lineCount is 0, so the draw methods draw nothing until new text is set and
     * wrapped.
     */
    public void clear() {
        text = null;
        rows = null;
        lines = null;
        count = 0;
        lineCount = 0;
        shown = 0;
        page = 0;
    }

    /** Wraps the text into width; lineBreak forces a new line; height is the page height. */
    public void setFrame(int width, int height, char lineBreak) {
        this.lineBreak = lineBreak;
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        wrap();
    }

    /** The rectangle typeIntoRect types the text into. */
    public void setRect(int x, int y, int w, int h) {
        rectX = x;
        rectY = y;
        rectW = w;
        rectH = h;
    }

    public void setColor(int rgb) {
        color = rgb;
    }

    public void setColors(int rgb, int highlightRgb) {
        color = rgb;
        highlight = highlightRgb;
    }

    /** Pixels between lines of draw/drawPlain; without it lines are 20 pixels apart. */
    public void setSpacing(int px) {
        spacing = px;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    /** 0 plain text, 1 text outlined in the second colour of setColors. */
    public void setStyle(int style) {
        this.style = style;
    }

    private void wrap() {
        Vector out = new Vector();
        Font font = Canvas.font;
        int n = text == null ? 0 : text.length();
        int start = 0;
        int w = 0;
        // The loop runs one step past the end and treats it as a newline, which stores the last
        // line. The n > 0 test makes empty text give no lines rather than one empty line.
        for (int i = 0; i <= n && n > 0; i++) {
            char c = i < n ? text.charAt(i) : '\n';
            // The break character itself is dropped, so two breaks in a row give an empty line.
            if (c == lineBreak || c == '\n') {
                out.addElement(text.substring(start, i));
                start = i + 1;
                w = 0;
                continue;
            }
            int cw = font.charWidth(c);
            // i > start keeps at least one character on a line even when that character is wider
            // than the frame, so the loop always moves on. Example: width 30 and 12-pixel
            // characters; "abcd" wraps to "ab" and "cd".
            if (w + cw > width && i > start) {
                out.addElement(text.substring(start, i));
                start = i;
                w = 0;
            }
            w += cw;
        }
        lines = new String[out.size()];
        out.copyInto(lines);
        lineCount = lines.length;
        // A new wrap starts the typing again from the first page.
        shown = 0;
        page = 0;
    }

    private int pageLines(int step) {
        // A page is height / step lines and always at least one, so advancePage still moves on
        // when the frame is lower than a line. Example: height 100 with a 20-pixel step gives 5
        // lines.
        int n = step > 0 ? height / step : 0;
        return n > 0 ? n : 1;
    }

    private int lineStep() {
        // The initial spacing of -1 means a fixed 20-pixel step. Any spacing of 0 or more is added
        // to the font height.
        return spacing < 0 ? 20 : Canvas.font.getHeight() + spacing;
    }

    /** Draws the first page with a one-pixel shadow in shadowRgb; icons is not used. */
    public void draw(int x, int y, FrameSource icons, int shadowRgb, int anchor) {
        drawPage(x, y, anchor, shadowRgb, true);
    }

    /** Draws the first page without a shadow; icons is not used. */
    public void drawPlain(int x, int y, FrameSource icons, int anchor) {
        drawPage(x, y, anchor, 0, false);
    }

    private void drawPage(int x, int y, int anchor, int shadow, boolean shaded) {
        Graphics g = Canvas.graphics;
        g.setFont(Canvas.font);
        int step = lineStep();
        int first = page * pageLines(step);
        int last = Math.min(lineCount, first + pageLines(step));
        // Only the horizontal bits of the caller's anchor are kept. Lines always hang down from y,
        // and LEFT is used when no horizontal bit is set.
        int a = (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;
        if ((a & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            a |= Graphics.LEFT;
        }
        for (int i = first; i < last; i++) {
            int ly = y + (i - first) * step;
            if (shaded) {
                // The shadow is drawn first, one pixel down and right, so the text covers it.
                g.setColor(shadow);
                g.drawString(lines[i], x + 1, ly + 1, a);
            }
            drawText(g, lines[i], lines[i].length(), x, ly, a);
        }
    }

    /** Draws the first n characters of s, in the style's colours. */
    private void drawText(Graphics g, String s, int n, int x, int y, int anchor) {
        // n may exceed the line length, because drawBox passes all characters left to show.
        String part = n < s.length() ? s.substring(0, n) : s;
        // A partly typed line keeps the place the whole line will have.
        if ((anchor & Graphics.LEFT) == 0) {
            int full = Canvas.font.stringWidth(s);
            // The anchor is turned into a left edge using the full line width. Example: a 60-pixel
            // line centred at 100 starts at 70, and its typed part grows rightward from there.
            x -= (anchor & Graphics.HCENTER) != 0 ? full / 2 : full;
        }
        anchor = Graphics.TOP | Graphics.LEFT;
        if (style == 1) {
            // Four copies offset one pixel each way form the outline under the main text.
            g.setColor(highlight);
            g.drawString(part, x - 1, y, anchor);
            g.drawString(part, x + 1, y, anchor);
            g.drawString(part, x, y - 1, anchor);
            g.drawString(part, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(part, x, y, anchor);
    }

    /**
     * Break characters are not counted, so typing speed counts only visible characters.
     */
    private int chars(int first, int last) {
        int n = 0;
        for (int i = first; i < last; i++) {
            n += lines[i].length();
        }
        return n;
    }

    /**
     * Draws the current page at (x, y), lineHeight pixels a line, typing out speed more
     * characters each call.
     */
    public void drawBox(int x, int y, int speed, int lineHeight) {
        Graphics g = Canvas.graphics;
        g.setFont(Canvas.font);
        // advancePage uses this line height, so its page bounds match the page drawn here.
        boxLineHeight = lineHeight;
        int first = page * pageLines(lineHeight);
        int last = Math.min(lineCount, first + pageLines(lineHeight));
        // Once the page is fully shown, shown stays at its character count, which advancePage
        // compares against.
        shown = Math.min(shown + speed, chars(first, last));
        int left = shown;
        // Any align value other than 1 or 2 centres the text. Example: x 20 and width 200 centre
        // it at 120.
        int lx = align == 2 ? x : align == 1 ? x + width : x + width / 2;
        int a = Graphics.TOP | (align == 2 ? Graphics.LEFT : align == 1 ? Graphics.RIGHT : Graphics.HCENTER);
        for (int i = first; i < last && left > 0; i++) {
            drawText(g, lines[i], left, lx, y + (i - first) * lineHeight, a);
            left -= lines[i].length();
        }
    }

    /**
     * Types the whole text into the setRect rectangle, lineHeight pixels a line, speed more
     * characters each call; once the lines fill the rectangle they scroll up. True once all of it
     * is shown.
     */
    public boolean typeIntoRect(int lineHeight, int speed, int anchor) {
        Graphics g = Canvas.graphics;
        g.setFont(Canvas.font);
        int total = chars(0, lineCount);
        shown = Math.min(shown + speed, total);
        int typed = 0;
        int left = shown;
        // Empty lines count as reached even when nothing is left to type, so blank lines scroll in
        // together with the line before them.
        while (typed < lineCount && (left > 0 || lines[typed].length() == 0)) {
            left -= lines[typed].length();
            typed++;
        }
        int top = rectY;
        // Example: rectH 100, lineHeight 20 and 7 lines reached give top = rectY - 40, so the
        // newest line ends at the rectangle's bottom.
        if (typed * lineHeight > rectH) {
            top -= typed * lineHeight - rectH;
        }
        int lx = (anchor & Graphics.HCENTER) != 0 ? rectX + rectW / 2
                : (anchor & Graphics.RIGHT) != 0 ? rectX + rectW : rectX;
        int a = Graphics.TOP | (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT));
        if (a == Graphics.TOP) {
            a |= Graphics.LEFT;
        }
        // clipRect only narrows the clip, so the caller's clip is saved and restored afterwards.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(rectX, rectY, rectW, rectH);
        left = shown;
        for (int i = 0; i < typed; i++) {
            drawText(g, lines[i], left, lx, top + i * lineHeight, a);
            left -= lines[i].length();
        }
        g.setClip(cx, cy, cw, ch);
        return shown >= total;
    }

    /**
     * A select key (-6, -5 or '5') on the drawBox page: first shows the rest of a page still
     * being typed, then turns to the next page; true when the last page is fully shown.
     */
    public boolean advancePage(int keyCode) {
        if (keyCode != -6 && keyCode != -5 && keyCode != Canvas.KEY_NUM5) {
            return false;
        }
        int first = page * pageLines(boxLineHeight);
        int last = Math.min(lineCount, first + pageLines(boxLineHeight));
        // The first press only completes a page that is still being typed.
        if (shown < chars(first, last)) {
            shown = chars(first, last);
            return false;
        }
        if (last < lineCount) {
            page++;
            shown = 0;
            return false;
        }
        // Also true for empty text, because first and last are both 0.
        return true;
    }
}
