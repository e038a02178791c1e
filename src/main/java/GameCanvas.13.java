/*
 * A Nokia full-screen canvas whose static fields share the game's images, item counts and sound
 * session, and whose helpers build level grids, play sounds and draw bitmap text. buildLevelGrid
 * turns one hard-coded character string per level into a byte matrix sized by level number. Text
 * drawing is a two-step path: drawText first measures a string with glyphWidth to place it by
 * alignment, then draws each character by clipping to one cell of a font sheet and shifting the
 * sheet so the cell chosen by glyphIndex lands at the pen. loadFonts must have filled a font's
 * image before drawText uses that font. releaseImages clears the screen images but keeps the font
 * sheets.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Shared by toggleSound, silenceChannels and playEffect; each wraps its use in a try block, so
     * calls made before this is set fail silently instead of throwing.
     */
    public static GameSession session;
    /**
     * Font sheets for drawText fonts 1, 2 and 3, with cells of 5x5, 7x9 and 20x15 pixels and ten
     * cells to a row; releaseImages leaves these three in place.
     */
    public static Image smallFontImage;
    public static Image mediumFontImage;
    public static Image largeFontImage;
    public static Image bgImage;
    public static Image largeDigitFont;
    public static Image logoImage;
    public static Image cursorImage;
    public static Image background;
    public static Image dialogImage;
    public static Image[] animFrames;
    public static Image[] battleFrames;
    /**
     * Only slots 0-8 are ever read, so the array needs at least nine entries; a slot counts as
     * held whenever its value is non-zero.
     */
    public static int[] itemCounts;
    public int battleStage;
    public int awaitingKey;
    public int counter;
    /**
     * Entry 2 holds the sound toggle's label, so the array needs at least three entries before
     * toggleSound runs.
     */
    public String[] menuLabels;
    /**
     * True while the canvas is hidden and false once it is shown again.
     */
    public boolean dirty;

    // Decodes a level layout: one character per cell, '1'-'9' and 'a'-'h' give tile ids 1-17, anything else stays 0.
    private static byte[][] buildLevelGrid(final int level) {
        // The level must be 1 to 7; any other value leaves data empty, and the first charAt in the
        // loop then throws StringIndexOutOfBoundsException.
        String data = "";
        if (level == 1) {
            data = "2222222223422222222210000000066000000001100000000000000000011600000000000000000110000000000000000001111111111110008a000111111000051000007001100000000001110000011000000000000111000110589a0000000000000110000000000008a00001100000000089a000000110000000650000000001100000000000000608a11100000000000000000111000000000008a8a0011100899a000000000001111070000000000000111111000000000000011111111111111111111111";
        } else if (level == 2) {
            data = "555955555555555555555555555555500705000000000000000000000005500005000000000000000000000005555355000000000000000000000005500000005555555555555555055005500000055000000000000005005005555555550000000000000005005005550000000000000000000005005005555000005555550555555555005005500008200005000000000005005005500000100005000000000005065005500000000000000000000005005005500000000000000000000005005005550555505555555555555005555005500050000000050000050000000005500050000000050000050000000005500050005000050000055555500555500000005000000000050000000005500000000000000000050000000005555555555555555500050000000005500000000000000500050200200205500000000000000500050100100105500000000000000500050000000005500000000000000500050280200205555055555555550500050100100105500000500000050500050000000005500000500000050000050200200205500800500000000000050100100105500000500000000000050000000005555a55555555555555555555555555";
        } else if (level == 3) {
            data = "59555555555555555555555555555555555555555555555955303333333333333333333334444444444444444554442440455000000333333333333333334444444444444445544005370550000000000000000000444444000000444000055400053005500000000000000000000000070000000000000550000530055333333333333444455555555000005000000005500055304553333333555555555555555550000550000000035005550045530000300000000050000000000055500000000350005500455320003000000000500005555555555000053333000005004553000000000050005000555555555500005333000000050045530000300000500050000000000050000000000000000500455300003000005000500000000000500000000000000005000553333330000050000000000000005000005555553333350005500000000000500000000000000050000000333335555500055000000000005555555555555500550000000000000555000550055555555555000000000005005533000000000000550005500000000000050555555555050055533000000000005500055000000000000505000000050500515533555500000005000555555555555005050555550505005545553335000000050005544440000000050505141505050005444555333300000500055440000000000505050000050500054444455553500005000554400000000005050555555505000544400000000000550005540003333333350500000000057005440000000000005500055400034444444505555555555500054000000000000055000554000344444445000000000000000540000000555500000005540003440604450000000000000005400000555500000000055400000000004333333333333333344000055555000055550554000000000044444444444444444400005533500000533505500000000000004444444444444000000553300000005005055000000000000000000000000000000003330000000050050550111150000000000000000000000553335300000000500505500000540000000000000005555555535053350000055005055111105400055555555555555555555000853500005500050550000054000000000055555550000000000535000550000005501111544000000000000000000000030055300055000000055000005544000000440000000000000335533005500000000551111005444000044444444444440000333300050005555355500000055444444444455555555550000000000500553355355001555555544455555503323333555000000005005000055550013333005555500000000033000055000000050050000055500330000000550000000000000000055000000505500000555003308000005005555555555000000053303335055005005550033300000050005333333355500000533003350000050055550033333330500000000000005500005333233500000500355500000000005000000000000005500055335335000005003551555555555555555555000000005000055333350000550035555444444444444444455555600050000055555555555000355000000000000000000000000005500000000000000000033550000000000000000000000000050000000000000000003335555a5555555555555555555555555555555555555555555555";
        } else if (level == 4) {
            data = "111111111111111111111111111911100000000000000000000000001801101111111111111111111111001001101444445444444400000031001001101444440000300000000001001001170000000000300000000001001001100000000001111111100001001001111111111111111111114001001001100000000000300040004001001001104444444444444040404001001001100000000001111040500001001001144444444001441000400001000001100000000001001000400001000001100444544441001111111111111111100000000001000000000000000371140000000001000000000000000401144444444001001111111111004401100000000001000000000000044401100000000001001000000000000001100000000001001001000000000001111111111331001001111111111111146000001001001000000000000051140000001000001000003100000441140001331000001000003111111441140001001000001000000000001111140001001111111111000000000031140001001345443111111000000001140001000000000000030000000001140001000000000000030000000001112111111111111111111111111111";
        } else if (level == 5) {
            data = "558555555555555555555555555555500000500000011441151140000025500000600000050314151400070005540001355500700001555300000005555555555550500000455500000005511101142455500000055555000035500000000011550000035554500005530000000000355000000451450005500550555000005000000001140005500455405550005530000000550005500045030040000555000000455005500005500000001530140003050535500003550000005000114500150045555555555555035000001055550455530014410554555000021000013055500141140050000000115000000555500002410050000000143000000535500000000050055555555000000505510000000150001500035500045005554000041150005100000500055005551000001150001300001500350005551111004510555550011540500005551000000453504450011555400005510000003451000155001554300005500011114551000015000555000005500100000551000015000005500005500100000755100001150005500005500000550055140000111534540005530005555001510200003155544255555555555594155555555555555555";
        } else if (level == 6) {
            data = "311111111111133a33113111111113270000060000727872742444444442200000000000020002002000000002200003000000020002002000000002200002000000033433003133031113311302000000020002000026000072240003111130020002000020000002200002000020024042000020000002200002000020020002000020000002203113403020420002000020000002200042002020024042000020000002200002002020020002000020000002200002402020420002000020000002311302002020024043134331313432240002002020020002700007270002200002402020420002000000200002200002002020024042000000200002203113002020020002006000200602200042402020420002000000200002200002002020024042000000200002200002002030020002000000200002311302402000420602000000200002240002002000020002000000200002200002002000020002000000200002313433343111133433111343334313270000000000000000000000000072200000000000007670000000000002200000000000000000000000000002200000000000000000000000000002hgggggggggggggh9hgggggggggggghbbcbbbbbcbbbcbebbbcbbbcbbbbbbcccbbbbbbbbbbcbbbbbcbbbbbbbbccbcccbbbbbbbbbcfbbbfcbbbbbbbbbbbcccccbbbbbbbcbcccbcbbbbbbbbbbbcccccccccccccdcccdcccccccccccc";
        } else if (level == 7) {
            data = "211111111111111111111111111112200000000000000002600006300062200031111130000003003000000002200000000020000000002000000002200000000020000000002000300002311414113031431113413111315732260080063028020902082600000062200000000020020002002000000002200000003020020002002000003002311414113020031713002000002002260080063020020002002000002002200000000020020002002000002002200000003037531713373000002002314373113020020002000000002002260200062020020002000000002002200200002020020002000031413002200200002020020002000026000002200200002030033732000020003002200200002000000002000020003413200200002000000002000020002062200311303111111113731131113002200086202600000000000000862002200000202000000000000000002002200000202003111111111115733573200000202002680000000000000002200000202002000000000000000002200311302802031414111111137313200000002002026080000000000062200000002002020000000000000002311111113113a31111111111111113";
        }
        // idx walks the string row by row, so each string needs at least h*w characters; anything
        // past that is ignored.
        int idx = 0;
        int h, w;
        // Level 1 reads 400 characters, level 3 reads 2500, level 6 reads 35 rows of 30 for 1050,
        // and the rest read 900.
        if (level == 1)      { h = 20; w = 20; }
        else if (level == 3) { h = 50; w = 50; }
        else if (level == 6) { h = 35; w = 30; }
        else                  { h = 30; w = 30; }
        // Indexed as grid[row][col]; the new array is zero-filled, so '0' and any character with
        // no case stay 0 without a write.
        final byte[][] grid = new byte[h][w];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                switch (data.charAt(idx)) {
                    case '1': case '2': case '3': case '4': case '5':
                    case '6': case '7': case '8': case '9':
                        // A digit maps to its own value, so '7' - '0' gives 7.
                        grid[row][col] = (byte) (data.charAt(idx) - '0');
                        break;
                    // Letters continue on from 9, so 'a' gives 10 and 'h' gives 17.
                    case 'a': grid[row][col] = 10; break;
                    case 'b': grid[row][col] = 11; break;
                    case 'c': grid[row][col] = 12; break;
                    case 'd': grid[row][col] = 13; break;
                    case 'e': grid[row][col] = 14; break;
                    case 'f': grid[row][col] = 15; break;
                    case 'g': grid[row][col] = 16; break;
                    case 'h': grid[row][col] = 17; break;
                }
                // idx moves on for every character, matched or not, so each cell stays lined up
                // with its character.
                idx++;
            }
        }
        return grid;
    }

    /**
     * Flips session.muted and rewrites menuLabels[2] to match. Leaving the muted state runs
     * silenceChannels first, then clears the flag. In the else branch the flag is set before the
     * label is written, so if the label write throws, the flag has already changed and the
     * exception is swallowed.
     */
    private void toggleSound() {
        try {
            if (session.muted) {
                silenceChannels();
                session.muted = false;
                menuLabels[2] = "Sound On";
            } else {
                session.muted = true;
                menuLabels[2] = "Sound Off";
            }
        } catch (Exception ex) { }
    }

    private static void silenceChannels() {
        // Covers channels 0-8, and each call has its own try, so one failing channel does not stop
        // the rest from being set to 0.
        for (int i = 0; i < 9; i++) {
            try {
                session.setVolume(i, 0);
            } catch (Exception ex) { }
        }
    }

    private static void playEffect(final int sectionIndex) {
        try {
            // Passes the section index with fixed arguments 50, 1 and 1; any failure is ignored so
            // a sound problem never reaches the caller.
            session.play(sectionIndex, 50, 1, 1);
        } catch (Exception ex) { }
    }

    /**
     * Counts non-zero slots among the first nine, giving 0 to 9; for counts {3,0,1,0,0,0,0,0,0} it
     * returns 2.
     */
    private static int countUnlocked() {
        int count = 0;
        for (int i = 0; i < 9; i++) {
            if (itemCounts[i] != 0) count++;
        }
        return count;
    }

    // Returns the slot of the index-th non-empty item; if there is none, the number of non-empty items minus one.
    private static int findUnlockedSlot(final int index) {
        // Starting at -1 makes the first non-zero slot count as 0. For counts {0,4,0,2,0,...} and
        // index 1, slot 1 brings counting to 0 and slot 3 brings it to 1, which matches, so it
        // returns 3. A miss returns a value that also looks like a slot number, so callers should
        // keep index below countUnlocked().
        int counting = -1;
        for (int i = 0; i < 9; i++) {
            if (itemCounts[i] != 0) counting++;
            if (counting == index) { counting = i; break; }
        }
        return counting;
    }

    /**
     * Nulling the references lets the images be collected once nothing else holds them, and
     * System.gc only asks for a collection. These fields read null until they are assigned again.
     */
    private static void releaseImages() {
        try {
            if (bgImage != null) bgImage = null;
            if (largeDigitFont != null) largeDigitFont = null;
            if (logoImage != null) logoImage = null;
            if (cursorImage != null) cursorImage = null;
            if (animFrames != null) animFrames = null;
            if (battleFrames != null) battleFrames = null;
            if (dialogImage != null) dialogImage = null;
            if (background != null) background = null;
        } catch (Exception ex) { }
        System.gc();
    }

    /**
     * The platform calls this when the canvas becomes visible; the flag is cleared and a repaint
     * is requested so the screen is redrawn.
     */
    public final void showNotify() {
        dirty = false;
        repaint();
    }

    /**
     * The platform calls this when the canvas is hidden; dirty records that state and a repaint is
     * still requested.
     */
    public final void hideNotify() {
        dirty = true;
        repaint();
    }

    /**
     * Uses the same advances drawText uses for alignment; for font 1, "Hi" gives 6 + 4 = 10. A
     * font other than 1-3 measures 0.
     */
    private int textWidth(final String text, final int font) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += glyphWidth(text.charAt(i), font);
        }
        return width;
    }

    /**
     * Only a flag of exactly 1 loads that sheet, and other values keep the current image. All
     * three loads share one try, so an exception in one load skips every load after it.
     */
    private static void loadFonts(final int loadSmall, final int loadMedium, final int loadLarge) {
        try {
            if (loadSmall == 1) {
                smallFontImage = loadImage(1170);
            }
            if (loadMedium == 1) {
                mediumFontImage = loadImage(21782);
            }
            if (loadLarge == 1) {
                largeFontImage = loadImage(39831);
            }
        } catch (Exception ex) { }
    }

    // align: 0 = left, 1 = centred, anything else = right-aligned at x.
    private void drawText(final Graphics g, final String text, int x, final int y, final int font, final int align) {
        // Right alignment moves the anchor one pixel left before measuring.
        if (align == 2) {
            x--;
        }
        // Only the clip size is saved; the restore at the end puts the clip back at origin 0,0.
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        final int startX = x;
        final int length = text.length();
        // After this pass x equals startX plus the total advance, so x - startX is the string's
        // width.
        for (int i = 0; i < length; i++) {
            x += glyphWidth(text.charAt(i), font);
        }
        int drawX;
        if (align == 0) {
            drawX = startX;
        } else if (align == 1) {
            // With startX 60 and width 20, centred text starts at 50; in the right-aligned branch
            // below it starts at 40 and ends at 60.
            drawX = startX - (x - startX) / 2;
        } else {
            drawX = startX - (x - startX);
        }
        for (int i = 0; i < text.length(); i++) {
            final int glyph = glyphIndex(text.charAt(i));
            final int advance = glyphWidth(text.charAt(i), font);
            // Clipping to one cell at the pen makes only that glyph of the sheet visible. The cell
            // can differ from the advance: small-font cells are 5 wide, but most advances are 6
            // and narrow ones are 2.
            if (font == 1) {
                g.setClip(drawX, y, 5, 5);
            } else if (font == 2) {
                g.setClip(drawX, y, 7, 9);
            } else {
                g.setClip(drawX, y, 20, 15);
            }
            // Font sheets hold 10 glyphs per row.
            final int row = glyph / 10;
            if (font == 1) {
                // Shifting the sheet left and up by the cell's position puts that cell at the pen.
                // For medium 'M', index 12 is row 1, column 2, so the sheet is drawn at drawX -
                // 14, y - 9.
                g.drawImage(smallFontImage, drawX - (glyph - 10 * row) * 5, y - 5 * row, Graphics.TOP | Graphics.LEFT);
            } else if (font == 2) {
                g.drawImage(mediumFontImage, drawX - (glyph - 10 * row) * 7, y - 9 * row, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(largeFontImage, drawX - (glyph - 10 * row) * 20, y - 15 * row, Graphics.TOP | Graphics.LEFT);
            }
            // The pen moves by the glyph's advance rather than the cell width, which gives
            // proportional spacing.
            drawX += advance;
        }
        // The clip is restored only after the last glyph, so everything drawn between the setClip
        // calls stays clipped to the current cell.
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * Returns the pen advance in pixels for font 1, 2 or 3, and 0 for any other font. Upper and
     * lower case are listed together, so most letters advance the same in both cases. Characters
     * not listed default to 6, 6 and 12 for fonts 1, 2 and 3.
     */
    private static int glyphWidth(final char ch, final int scale) {
        if (scale == 1) {
            if (ch == ':' || ch == '.' || ch == '\'' || ch == ',' || ch == '!')
                return 2;
            if (ch == '[' || ch == ']' || ch == '-' || ch == 'I' || ch == 'i')
                return 4;
            return 6;
        }
        if (scale == 2) {
            if (ch == ':' || ch == '.' || ch == '!' || ch == '\'')
                return 3;
            if (ch == ',' || ch == '[' || ch == ']')
                return 4;
            if (ch == 'I' || ch == 'i' || ch == 'J' || ch == 'j' || ch == '1')
                return 5;
            if (ch == '/' || ch == '&' || ch == '*' || ch == '#'
                    || ch == 'w' || ch == 'W' || ch == 'M' || ch == 'm'
                    || ch == 't' || ch == 'T')
                return 7;
            return 6;
        }
        if (scale == 3) {
            if (ch == 'D' || ch == 'd' || ch == 'K' || ch == 'k'
                    || ch == 'N' || ch == 'n' || ch == 'Q' || ch == 'q'
                    || ch == 'X' || ch == 'x' || ch == '&')
                return 16;
            if (ch == '*' || ch == 'L' || ch == 'l' || ch == 'S'
                    || ch == 's' || ch == '2' || ch == '5'
                    || ch == '7' || ch == '9')
                return 11;
            if (ch == 'A' || ch == 'a' || ch == 'G' || ch == 'g'
                    || ch == 'O' || ch == 'o' || ch == 'U' || ch == 'u'
                    || ch == 'V' || ch == 'v' || ch == '@')
                return 15;
            if (ch == 'B' || ch == 'b' || ch == 'C' || ch == 'c'
                    || ch == 'E' || ch == 'e' || ch == 'Y' || ch == 'y')
                return 13;
            if (ch == 'R' || ch == 'r' || ch == 'T' || ch == 't'
                    || ch == 'Z' || ch == 'z')
                return 14;
            if (ch == ':' || ch == '.' || ch == '!')
                return 5;
            if (ch == '[' || ch == ']' || ch == '\'' || ch == ',')
                return 6;
            if (ch == 'J' || ch == 'j' || ch == '/' || ch == '?')
                return 8;
            if (ch == '1') return 9;
            if (ch == 'I' || ch == 'i' || ch == '-') return 7;
            if (ch == '3') return 10;
            if (ch == 'H' || ch == 'h') return 17;
            if (ch == 'M' || ch == 'm') return 18;
            if (ch == 'W' || ch == 'w') return 19;
            return 12;
        }
        return 0;
    }

    private static int glyphIndex(final char ch) {
        // Both cases of a letter share one cell, so 'C' and 'c' both give 2.
        if (ch >= 'A' && ch <= 'Z')
            return ch - 65;
        if (ch >= 'a' && ch <= 'z')
            return ch - 97;
        // '1' to '9' follow the letters at 26 to 34, so '5' gives 30 and lands in sheet row 3,
        // column 0.
        if (ch >= '1' && ch <= '9')
            return ch - 49 + 26;
        // '0' comes after '9', at 35.
        if (ch == '0')
            return 35;
        if (ch == ':')
            return 36;
        if (ch == '-')
            return 37;
        if (ch == '(')
            return 38;
        if (ch == ')')
            return 39;
        if (ch == '.')
            return 40;
        if (ch == '/')
            return 41;
        if (ch == '&')
            return 42;
        if (ch == '\'' || ch == '"')
            return 43;
        if (ch == '@')
            return 44;
        if (ch == '!')
            return 45;
        if (ch == ',')
            return 46;
        if (ch == '?')
            return 47;
        if (ch == '*')
            return 48;
        if (ch == '#')
            return 49;
        // Every other character, space included, uses cell 50, which is row 5, column 0 of a
        // sheet, so each sheet must hold at least 51 cells.
        return 50;
    }

}
