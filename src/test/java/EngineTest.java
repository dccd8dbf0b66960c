/*
 * Exercises engine code directly, each test on a fresh game from Phone. It covers the five-row
 * records table and its saving, indexed tilesets copied and painted through SpriteRenderer, and
 * two-part Sprite clips played forward and back. It also covers images built from given colour
 * bytes or read from the pack, and GameScreen's integer sin and sqrt. Painted results are read
 * from a new mutable Image, whose untouched pixels stay white, so WHITE marks a pixel nothing was
 * drawn on.
 */
import static org.junit.Assert.*;

import com.nokia.mid.ui.DirectGraphics;

import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// The engine's parts that the game does not reach: records table, tilesets, clips, images, maths
public class EngineTest
{
    private static final int RED = 0xff0000;
    private static final int GREEN = 0x00ff00;
    private static final int BLUE = 0x0000ff;
    private static final int WHITE = 0xffffff;

    /**
     * Reads width pixels of one row through Phone.pixel, which drops alpha, so the entries compare
     * with the RGB constants above.
     */
    private static int[] row(Image image, int x, int y, int width)
    {
        int[] pixels = new int[width];
        for (int i = 0; i < width; i++)
        {
            pixels[i] = Phone.pixel(image, x + i, y);
        }
        return pixels;
    }

    @Test
    public void recordsTableKeepsScoresInOrderCutsOffAndClears() throws Exception
    {
        BlackjackScreen game = Phone.newGame(true);
        // insertScore returns the row the score lands at. 50 goes to row 0; 70 then takes row 0
        // and pushes 50 down; 60 lands between them at row 1.
        assertEquals(0, game.insertScore(50, "ANNA", 0));
        assertEquals(0, game.insertScore(70, "BERTHOLD", 0));
        assertEquals(1, game.insertScore(60, "CARL", 0));
        // Names keep only their first five characters.
        assertEquals("BERTH", game.getName(0, 0));
        assertEquals(50, game.getScore(2, 0));
        game.insertScore(40, "DORA", 0);
        game.insertScore(30, "EMIL", 0);
        // After 40 and 30 the five rows hold 70, 60, 50, 40 and 30, so 20 gets -1 and is not
        // stored. 35 then takes row 4, and 30 drops out.
        assertEquals(-1, game.insertScore(20, "FRED", 0));
        assertEquals(4, game.insertScore(35, "GUS", 0));
        assertEquals(35, game.getScore(4, 0));
        // saveRecords writes to the record store, which newGame(false) leaves in place, so the
        // next game reads the same table.
        game.saveRecords();

        BlackjackScreen later = Phone.newGame(false);
        assertEquals("CARL", later.getName(1, 0));
        assertEquals(60, later.getScore(1, 0));
        // Clearing table 0 zeroes its scores and empties its names.
        later.clearRecords(0);
        assertEquals(0, later.getScore(0, 0));
        assertEquals("", later.getName(1, 0));
        later.insertScore(10, "HANS", 0);
        // Passing -1 clears table 0 as well.
        later.clearRecords(-1);
        assertEquals(0, later.getScore(0, 0));
    }

    @Test
    public void spriteRendererCopiesOpaquePixelsClearsAndPaintsFlipped() throws Exception
    {
        BlackjackScreen game = Phone.newGame(true);
        // 2x2 indexed: transparent, red / blue, transparent
        SpriteRenderer source = new SpriteRenderer(game, new byte[] { 0, 1, 2, 0 }, new short[] { 0x0f00, (short) 0xff00, (short) 0xf00f }, 2, 2, true, 3);
        SpriteRenderer target = game.createTileset(2, 2, true, "target");
        // After the whole source is copied, the two one-pixel copies leave the target as red, red
        // over blue, transparent. A transparent source pixel does not overwrite the red one
        // already there.
        target.copyRegion(source, 0, 0, 2, 2, 0, 0);
        target.copyRegion(source, 0, 0, 1, 1, 1, 0);
        target.copyRegion(source, 1, 0, 1, 1, 0, 0);
        Image image = Image.createImage(2, 2);
        // Flipped vertically, the bottom row (blue, then a transparent pixel left white) is
        // painted on top.
        target.paint(image.getGraphics(), 0, 0, DirectGraphics.FLIP_VERTICAL);
        assertArrayEquals(new int[] { BLUE, WHITE }, row(image, 0, 0, 2));
        assertArrayEquals(new int[] { RED, RED }, row(image, 0, 1, 2));

        // clear makes every pixel transparent, so the fresh image stays white.
        target.clear();
        image = Image.createImage(2, 2);
        target.paint(image.getGraphics(), 0, 0, 0);
        assertArrayEquals(new int[] { WHITE, WHITE }, row(image, 0, 1, 2));
    }

    // A clip of two parts, 2x1 pixels each, cut from a 4x1 image: part 0 shows pixels 0-1 for
    // 2 frames, part 1 pixels 2-3 for 3 frames; byte-sized blocks (flags 0x81: one group)
    private static final byte[] CLIP = {
        2, 0, 1, 0, 2,
        2, 0, 0, 0, 0, 2, 0, 1, 0, (byte) 0x81, 8, 0, 1, 0, 0, 0, 2, 1, 0, 0,
        3, 0, 0, 0, 0, 2, 0, 1, 0, (byte) 0x81, 8, 0, 1, 0, 2, 0, 2, 1, 0, 0,
    };

    /**
     * Registers CLIP as the game's only clip, at offset 0, in a reader whose data is replaced by
     * the table, then gives the sprite a 4x1 image of red, green, blue and white.
     */
    private static Sprite clip(BlackjackScreen game)
    {
        ResourceReader reader = new ResourceReader("none", 0, 0);
        reader.data = CLIP;
        game.clipCount = 1;
        game.clipNames = new String[] { "CLIP" };
        game.clipOffsets = new int[] { 0 };
        Sprite sprite = new Sprite(game, reader, "CLIP", 0, 0, 2, 1, 0);
        sprite.image = Image.createRGBImage(new int[] { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff }, 4, 1, false);
        return sprite;
    }

    @Test
    public void spriteClipPlaysForwardAndBackAndPaintsMirrored() throws Exception
    {
        BlackjackScreen game = Phone.newGame(true);
        Sprite sprite = clip(game);
        // Forward play starts on part 0, and advance returns true while frames remain.
        sprite.setForward(true);
        assertEquals(0, sprite.frameIndex);
        assertTrue(sprite.advance());
        assertEquals(0, sprite.frameIndex);
        // Part 0's two frames are used up, so the second advance moves to part 1.
        assertTrue(sprite.advance());
        assertEquals(1, sprite.frameIndex);
        sprite.advance();
        sprite.advance();
        // Part 1 lasts three frames, so the fifth advance finds the clip over, returns false and
        // holds part 1.
        assertFalse(sprite.advance());
        assertEquals(1, sprite.frameIndex);

        Image image = Image.createImage(4, 1);
        // Painted at x 1, part 1 puts blue at x 1 and white at x 2 on the white background.
        sprite.paintAt(image.getGraphics(), 1, 0);
        assertArrayEquals(new int[] { WHITE, BLUE, WHITE, WHITE }, row(image, 0, 0, 4));

        // Backward play starts from the last part.
        sprite.setForward(false);
        assertEquals(1, sprite.frameIndex);
        sprite.advance();
        sprite.advance();
        sprite.advance();
        assertEquals(0, sprite.frameIndex);
        // Three advances step back to part 0, and with flipX set its red, green pair is painted in
        // reverse order.
        sprite.flipX = true;
        image = Image.createImage(4, 1);
        sprite.paintAt(image.getGraphics(), 1, 0);
        assertArrayEquals(new int[] { WHITE, GREEN, RED, WHITE }, row(image, 0, 0, 4));
    }

    @Test
    public void spriteHoldsASinglePartPlayedBackwardsForItsDuration() throws Exception
    {
        BlackjackScreen game = Phone.newGame(true);
        Sprite sprite = clip(game);
        sprite.partCount = 1;
        // With a single part, backward play holds part 0 for its two frames: one true advance,
        // then false.
        sprite.setForward(false);
        assertTrue(sprite.advance());
        assertFalse(sprite.advance());
        assertEquals(0, sprite.frameIndex);
    }

    @Test
    public void spritePaintsThroughRenderersMirrored() throws Exception
    {
        BlackjackScreen game = Phone.newGame(true);
        Sprite sprite = clip(game);
        sprite.renderer = game.createTileset(2, 1, true, "frame");
        sprite.effectRenderer = new SpriteRenderer(game, new byte[] { 0, 1, 2, 3 }, new short[] { 0, (short) 0xff00, (short) 0xf0f0, (short) 0xf00f }, 4, 1, true, 4);
        sprite.setForward(true);
        Image image = Image.createImage(4, 1);
        // Through the renderers only one red pixel is painted, at x 2 when not mirrored and at x 0
        // by paintRendered with flipX set.
        sprite.paintRenderedAt(image.getGraphics(), 1, 0);
        assertArrayEquals(new int[] { WHITE, WHITE, RED, WHITE }, row(image, 0, 0, 4));

        sprite.flipX = true;
        image = Image.createImage(4, 1);
        sprite.paintRendered(image.getGraphics());
        assertArrayEquals(new int[] { RED, WHITE, WHITE, WHITE }, row(image, 0, 0, 4));
    }

    @Test
    public void loadImageFromBytesUsesEachGivenColour() throws Exception
    {
        BlackjackScreen game = Phone.newGame(true);
        // Three colours are given as nine bytes, and exactly two of them turn up among the opaque
        // pixels.
        Image suits = game.loadImageFromBytes("CC", 3, new byte[] { 0, 0, 0, 0, 0, (byte) 0xf8, 0, (byte) 0xf8, 0 });
        Set<Integer> colours = new TreeSet<Integer>();
        int[] pixels = new int[suits.getWidth() * suits.getHeight()];
        suits.getRGB(pixels, 0, suits.getWidth(), 0, 0, suits.getWidth(), suits.getHeight());
        for (int pixel : pixels)
        {
            if (pixel >>> 24 != 0)
            {
                colours.add(pixel & 0xffffff);
            }
        }
        // TreeSet keeps the colours sorted, so the string is fixed: 248 is 0x0000f8 and 63488 is
        // 0x00f800.
        assertEquals("[248, 63488]", colours.toString());
    }

    @Test
    public void rankStripHoldsTheHookOfTheJackInItsCell() throws Exception
    {
        Image ranks = Phone.newGame(true).loadImage("CF");
        int[] hook = new int[1];
        // Pixel (0, 19) of the rank strip must have alpha 0.
        ranks.getRGB(hook, 0, 1, 0, 19, 1, 1);
        assertEquals(0, hook[0] >>> 24);
    }

    @Test
    public void sinIsScaledBy256OverTheWholeCircle()
    {
        int[] degrees = { 0, 30, 45, 90, 135, 180, 210, 270, 330, 450 };
        for (int angle : degrees)
        {
            // Angles are in degrees and results in 256ths, with up to 2 of error allowed. 450
            // checks that an angle past a full turn wraps and gives 256, like 90.
            assertEquals("sin " + angle, 256 * Math.sin(Math.toRadians(angle)), GameScreen.sin(angle), 2.0);
        }
    }

    @Test
    public void sqrtRoundsUpWhenTheRemainderExceedsTheRoot()
    {
        assertEquals(0, GameScreen.sqrt(0));
        assertEquals(4, GameScreen.sqrt(16));
        // sqrt(20) has root 4 with remainder 4, which does not exceed the root, so it stays 4.
        // sqrt(21) leaves remainder 5, which exceeds 4, so it rounds up to 5.
        assertEquals(4, GameScreen.sqrt(20));
        assertEquals(5, GameScreen.sqrt(21));
        assertEquals(100, GameScreen.sqrt(10000));
    }
}
