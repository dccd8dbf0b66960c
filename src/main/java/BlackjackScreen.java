/*
 * Runs a game of blackjack as one screen class. onTick enters a numbered state and loads what that
 * state needs, onUpdate moves the current state forward once per frame from the key flags, and
 * render draws it. The states lead from a stepwise loading screen through the language, splash,
 * sound and title screens to a main menu, an options screen, text pages, an image gallery and the
 * table. At the table, betting, the player's turn, the dealer's turn and each outcome are separate
 * states that all return to betting. Cards are indexes 0 to 51 shared by cardUsed, the two hand
 * arrays and their counts; handValue and evaluateHand score them and drawTable paints them. Text
 * comes from a numbered string table with format bits per string, drawn glyph by glyph from bitmap
 * font sheets, and progress is kept through getSetting, setSetting and saveRecords.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * screenW, screenH, state, running, version, the key flags and the loaders such as loadImage and
 * loadChunk are not declared in this class, so they come from GameScreen; every state number used
 * below is stored in the inherited state field.
 */
public class BlackjackScreen extends GameScreen
{

    /**
     * Master sound switch, set on the sound question screen and in options; while it is false
     * neither music nor the select and cash effects play, whatever soundMode holds.
     */
    private boolean soundOn;

    /**
     * 1 lets music play and 2 lets only the select and cash effects play; it is read from and
     * written to setting 3, and switching sound off in options puts it back to 1.
     */
    private int soundMode;

    /**
     * Index in musicTracks of the track started last, or -1 when none is playing; playMusic
     * compares against it so asking for the track already playing does not restart it.
     */
    private int currentMusic;

    /**
     * Four tracks filled in loading step 7 in this order: menu, lose, win, in-game; the indexes
     * passed to playMusic refer to this order.
     */
    private MidiPlayer[] musicTracks;

    private SoundClip selectSound;

    private SoundClip cashSound;

    /**
     * State to enter once the transition state 7 has shown for a few frames; onTick stores it when
     * it takes the transition detour.
     */
    private int nextState;

    /**
     * One-shot flag: set it just before calling onTick and that call shows transition state 7
     * first, clears the flag, and reaches the wanted state a few frames later through nextState.
     */
    private boolean showTransition;

    /**
     * Small font glyph sheet: one glyph per row of smallLineHeight pixels, stacked from the top in
     * the order the font chunk lists the characters.
     */
    private Image smallFont;

    private Image smallFontAlt;

    /**
     * Advance width in pixels for each byte value 0 to 255; characters the font chunk does not
     * list keep 0, so they take no room.
     */
    private byte[] smallWidths;

    private byte smallSpaceWidth;

    /**
     * Height of one glyph row in the small sheet, also used throughout as the pitch of small text
     * lines.
     */
    public byte smallLineHeight;

    /**
     * Row offset of each character in the small sheet; drawText draws the whole sheet moved up by
     * this amount under a clip one line tall.
     */
    private short[] smallOffsets;

    private Image bigFont;

    private Image bigFontAlt;

    private byte[] bigWidths;

    private short[] bigOffsets;

    private byte bigSpaceWidth;

    private byte bigLineHeight;

    /**
     * Text table of the current language, 256 entries addressed by the id byte of each record; ids
     * the chunk does not contain stay null.
     */
    private String[] strings;

    /**
     * 28 strings read once from chunk L, four per language starting at language times 4: the
     * language name, a title, a left and a right soft key label, all usable before the main text
     * table exists.
     */
    private String[] labelStrings;

    /**
     * Selected language; only 0 and 2 have a text table, and the language screen skips all other
     * values.
     */
    private int language;

    /**
     * -1 while the language is chosen at first start, which hides the back label and mutes the
     * select sound there; otherwise the language to restore if the choice is cancelled.
     */
    private int previousLanguage;

    /**
     * Format word per string id: bits 0 and 1 hold the alignment, bits 2 to 7 the style and bits 8
     * upwards the letter spacing, as drawStyledText, wrapText and measureStyledText unpack it.
     */
    private int[] stringFormats;

    private ResourceReader resReader;

    private Image background;

    private Image overlayImage;

    private Image extraImage;

    /**
     * Six colours are read from chunk C in loading step 3, in the order of these fields; bgColor
     * fills table and popup screens whose background image is missing.
     */
    private int bgColor;

    private int bandColor;

    private int textColor;

    private int borderColor;

    private int highlightColor;

    private int accentColor;

    /**
     * Highlighted item of the current screen: the menu row, the options row, the table action (0
     * double, 1 hit, 2 stand) or the first shown line of a scrolling page; onTick resets it to 0.
     */
    private int cursor;

    /**
     * Chosen chip on the betting screen, 0 to 5 for $10 up to $250; kept from round to round and
     * clamped each frame to the chips currently offered.
     */
    private int betCursor;

    /**
     * Frames since the state or hand began; timed steps compare against it, and paused states
     * decrement it each frame to cancel the increment at the top of onUpdate.
     */
    private int frameCount;

    /**
     * Resource group the loading screen handles next, counted 0 to 12.
     */
    private int loadStep;

    /**
     * Height of the bottom band that holds the soft key labels, set to 13 in loading step 3.
     */
    private int softKeyBarHeight;

    /**
     * The three soft key labels drawn by render. render compares them by reference with "" and
     * with getString results, so assign them only from the literal "" or straight from the strings
     * table.
     */
    private String leftHint;

    private String rightHint;

    private String centerHint;

    private boolean showHints;

    /**
     * Five characters restored from or written to settings in loading step 0.
     */
    private StringBuffer strBuffer;

    /**
     * Wrapped lines of the page text on screen; onTick clears it, so each state that shows text
     * must set it again through wrapText before render runs.
     */
    private String[] pageLines;

    /**
     * Number of unlocked gallery images, stored in setting 5; the table uses image number
     * galleryCount plus 1 as its background until all are unlocked.
     */
    private int galleryCount;

    /**
     * Zero-based index of the gallery image shown; images load under the name G0 followed by
     * galleryIndex plus 1.
     */
    private int galleryIndex;

    /**
     * Card sheet two cards wide: the left half is the back and the right half the empty face,
     * which is why cardWidth is half the image width.
     */
    private Image cardImage;

    private Image suitImage;

    /**
     * Strip of 14 rank glyph rows stacked vertically; paintCard selects a row by drawing the strip
     * shifted up under a one-glyph clip.
     */
    private Image rankImage;

    private int cardWidth;

    private int cardHeight;

    private Image betPanel;

    private Image cashPanel;

    private Image handPanel;

    private Image icons;

    /**
     * Width of every table button and chip: the widest of strings 34, 35 and 36 in the big font
     * plus 14 pixels, computed on entering the table state.
     */
    private int buttonWidth;

    private int buttonHeight;

    private Image btnSelLeft;

    private Image btnSelCenter;

    private Image btnSelRight;

    private Image btnLeft;

    private Image btnCenter;

    private Image btnRight;

    /**
     * Set by the right soft key in the table states; while true the state's timer stands still,
     * the pause box is drawn and the left soft key saves and returns to the menu.
     */
    private boolean paused;

    /**
     * One flag per card index 0 to 51 for cards already dealt this hand; dealCards clears all of
     * them and drawCard sets one per card.
     */
    private boolean[] cardUsed;

    /**
     * Card indexes of the player's hand, valid up to playerCardCount. An index holds the rank as
     * index >> 2 plus 2, giving 2 to 14 with 14 the ace, and the suit as index & 3; index 51 is an
     * ace of suit 3.
     */
    private int[] playerCards;

    private int playerCardCount;

    /**
     * The dealer's hand in the same encoding; entry 0 is drawn face down while the player is still
     * on turn.
     */
    private int[] dealerCards;

    private int dealerCardCount;

    /**
     * True only right after a deal when the player's total is 9 to 11 and the bankroll covers
     * twice the stake; any player action clears it.
     */
    private boolean canDouble;

    /**
     * True while the table waits for a chip to be chosen; false while a hand is in play.
     */
    private boolean betting;

    /**
     * Money of the current run. The table shows bankroll minus the stake, reaching 1000 wins the
     * run and dropping to 5 or less loses it.
     */
    private int bankroll;

    /**
     * Stake of the current hand, doubled by a double down and 0 while betting; the outcome states
     * add it to or subtract it from the bankroll.
     */
    private int bet;

    /**
     * Bankroll kept in setting 6 so a run can be continued; 0 means no run can continue from the
     * menu, and the table starts a run with 500 in that case.
     */
    private int savedBankroll;

    /**
     * Id of the message drawn over the table, or -1 for none; drawTable wraps it again on every
     * frame.
     */
    private int strIndex;

    /**
     * Top-left corner of the popup image in state 32, moved to a random place every 20 frames.
     */
    private int popupX;

    private int popupY;

    /**
     * Background drift in fixed point: drawBackground moves by scroll >> 11 pixels, velocity grows
     * by the acceleration each frame, and the acceleration changes sign once the speed passes
     * 1280.
     */
    private int scrollVelX;

    private int scrollVelY;

    private int scrollAccelX;

    private int scrollAccelY;

    private int scrollX;

    private int scrollY;

    /**
     * Frames left until onUpdate picks a new random drift acceleration.
     */
    private int accelTimer;

    /**
     * Animated logo of the loading screen; while hasAnimatedLogo is true its frame index sets the
     * pace of the loading steps.
     */
    private Sprite animSprite;

    /**
     * Countdown for the scrolling title logo; render raises the logo by screenH times logoTimer /
     * 20 pixels.
     */
    private int logoTimer;

    /**
     * False when either title image failed to load, in which case the title shows the LOGO image
     * on black instead.
     */
    private boolean titleImagesLoaded;

    private boolean logoScrolling;

    private boolean hasAnimatedLogo;

    /**
     * Allocates the deck flags and the two hands of 10 card slots each, then enters state 1;
     * onTick(1) has to come last because every later screen uses fonts, texts and images that the
     * loading steps create.
     */
    public void setupGame()
    {
        cardUsed = new boolean[52];
        playerCards = new int[10];
        dealerCards = new int[10];
        betCursor = 0;
        currentMusic = -1;
        onTick(1);
    }

    /**
     * Sets the soft key labels from string ids, where -1 means empty. A centre label shuts out the
     * side labels: any centre id other than -1 blanks left and right. Example: setHints(28, 6, -1)
     * puts strings 28 and 6 in the corners and leaves the centre empty.
     */
    public void setHints(int left, int right, int center)
    {
        if (center == -1)
        {
            centerHint = "";
            if (left == -1)
            {
                leftHint = "";
            }
            else
            {
                leftHint = getString(left);
            }
            if (right == -1)
            {
                rightHint = "";
            }
            else
            {
                rightHint = getString(right);
            }
        }
        else
        {
            centerHint = getString(center);
            rightHint = leftHint = "";
        }
    }

    /**
     * Builds the metrics of the small and the big font from chunks FS and FB. Each chunk holds the
     * space width, the line height, then pairs of character code and width ended by the byte 0xFF;
     * every listed character takes the next row, so the third one listed sits at twice the line
     * height. Runs as loading step 1, before anything measures or draws text.
     */
    private void loadFonts()
    {
        smallFont = loadImage("FS1");
        smallFontAlt = loadImageVariant("FS1", "FS2");
        ResourceReader smallFontReader = loadChunk("FS");
        smallSpaceWidth = smallFontReader.readByte(); // Space width
        smallLineHeight = smallFontReader.readByte(); // Line height
        // Both tables cover every byte value so a character can be used as an index without a
        // range check.
        smallWidths = new byte[256];
        smallOffsets = new short[256];
        for (int i = 0; i < 256; i++)
        {
            smallWidths[i] = 0;
        }
        int nextChar = 0;
        int fontOffset = 0; // Offset position for the font
        while (nextChar != -1)
        {
            // The byte is signed, so the end marker 0xFF arrives as -1; for the same reason code
            // 255 cannot be listed as a glyph.
            byte charID = smallFontReader.readByte();
            if (charID == -1)
            {
                break;
            }
            // Masking turns the signed byte back into 0 to 255, fit for indexing the tables.
            nextChar = charID & 0xff;
            smallWidths[nextChar] = smallFontReader.readByte();
            // Row offsets follow the order of the chunk, not the character codes, so the sheet
            // image and the chunk must list glyphs in the same order.
            smallOffsets[nextChar] = (short) fontOffset;
            fontOffset += smallLineHeight;
        }
        smallWidths[32] = smallSpaceWidth; // Set space width
        smallOffsets[32] = 8000; // Space glyph is drawn outside the clip

        // Load bold font
        bigFont = loadImage("FB1");
        // The big font uses the same chunk layout, read from FB with sheets FB1 and FB2.
        bigFontAlt = loadImageVariant("FB1", "FB2");
        ResourceReader boldReader = loadChunk("FB");
        bigSpaceWidth = boldReader.readByte();
        bigLineHeight = boldReader.readByte();
        bigWidths = new byte[256];
        bigOffsets = new short[256];

        for (int i = 0; i < 256; ++i)
        {
            bigWidths[i] = 0;
        }

        int boldChar = 0;
        int boldOffset = 0;

        // Same loop as for the small font; a missing end marker would leave readByte to decide
        // what happens at the end of the chunk.
        while (boldChar != -1)
        {
            byte charID = boldReader.readByte();
            if (charID == -1)
            {
                break;
            }

            boldChar = charID & 255;
            bigWidths[boldChar] = boldReader.readByte();
            bigOffsets[boldChar] = (short) boldOffset;
            boldOffset += bigLineHeight;
        }

        // The space gets the same treatment as in the small font: only its advance counts and its
        // glyph lands outside the clip.
        bigWidths[32] = bigSpaceWidth;
        bigOffsets[32] = 8000;

    }

    // Loads the label strings (first time only) and the text table of the selected language
    private void loadStrings(boolean loadLanguage)
    {
        // true runs once at loading step 2: it allocates the text and format tables and reads the
        // 28 labels. false, used after a language is chosen, drops the old reader first. The
        // tables are then overwritten id by id without being cleared.
        if (loadLanguage)
        {
            strings = new String[256];
            stringFormats = new int[256];
            labelStrings = new String[28];
            ResourceReader labels = loadChunk("L");
            for (int i = 0; i < 28; i++)
            {
                labelStrings[i] = labels.readString();
            }
        }
        else
        {
            resReader = null;
        }
        // Only languages 0 and 2 name a chunk, T_EN and T_DE; the language screen lets the player
        // pick only these two.
        if (language == 0)
        {
            resReader = loadChunk("T_EN");
        }
        if (language == 2)
        {
            resReader = loadChunk("T_DE");
        }
        // The first byte is the record count, 0 to 255 after masking. Each record is the low
        // format byte, the string id, the high format byte and then the string.
        int stringCount = resReader.readByte() & 0xff;
        for (int i = 0; i < stringCount; i++)
        {
            int formatBits = resReader.readByte() & 0xff;
            int stringIndex = resReader.readByte() & 0xff;
            // Example: bytes 0x05, 0x1E and 0x02 store format 0x0205 for id 30, meaning alignment
            // 1, style 4 and spacing 2.
            stringFormats[stringIndex] = (formatBits | (resReader.readByte() & 0xff) << 8);
            strings[stringIndex] = resReader.readString();
            // String 203 has its <VER> tags replaced by the inherited version text once, here;
            // every other string gets the same replacement later in wrapText.
            if (stringIndex == 203)
            {
                String tempString = strings[stringIndex];
                String newString = "";
                for (int b = 0; b < tempString.length(); b++)
                {
                    char newChar = tempString.charAt(b);
                    if (newChar == '<')
                    {
                        // The four characters after '<' are read without a length check, so the
                        // text must not hold a '<' among its last four characters.
                        if (tempString.charAt(b + 1) == 'V' && tempString.charAt
                                (b + 2) == 'E' && tempString.charAt(b + 3) == 'R' && tempString.charAt(b + 4) ==
                                '>')
                        {
                            newString += version;
                            b += 4;
                        }
                        else
                        {
                            newString += newChar;
                        }
                    }
                    else
                    {
                        newString += newChar;
                    }
                }
                strings[stringIndex] = newString;
            }
        }
    }

    /**
     * Tiles the background image over the screen, shifted by the drift position, or fills black
     * when no background is loaded. scrollX and scrollY carry 11 fractional bits, so 2048 units
     * make one pixel; example: scrollY 10240 shifts by 5 pixels.
     */
    private void drawBackground(Graphics backgroundGraphics)
    {
        int offsetY = scrollY >> 11;
        int offsetX = scrollX >> 11;
        if (background != null)
        {
            // Large offsets lose whole tile heights or widths so the tiling starts within about
            // one tile of the origin.
            if (Math.abs(offsetY) / background.getHeight() > 0)
            {
                offsetY -= (offsetY / background.getHeight()) * background.getHeight();
            }
            if (Math.abs(offsetX) / background.getWidth() > 0)
            {
                offsetX -= (offsetX / background.getWidth()) * background.getWidth() + background.getWidth();
            }
            // A positive offset moves back by one tile so the first tile starts at or above and
            // left of the screen corner, leaving no gap at the top or left edge.
            if (offsetX > 0)
            {
                offsetX -= background.getWidth();
            }
            if (offsetY > 0)
            {
                offsetY -= background.getHeight();
            }
            backgroundGraphics.setClip(0, 0, screenW, screenH);
            // Loops run two tiles past the screen size in each direction so the right and bottom
            // edges stay covered for any offset; anchor 20 is TOP | LEFT, used by every drawImage
            // call in this class.
            for (int h = 0; (h - 2) * background.getHeight() < screenH; h++)
            {
                for (int w = 0; (w - 2) * background.getWidth() < screenW; w++)
                {
                    // Each tile is drawn one pixel higher than its grid position.
                    backgroundGraphics.drawImage(background, w * background.getWidth() + offsetX, h * background
                            .getHeight() + offsetY
                            - 1, 20);
                }
            }
        }
        else
        {
            backgroundGraphics.setClip(0, 0, screenW, screenH);
            backgroundGraphics.setColor(0);
            backgroundGraphics.fillRect(0, 0, screenW, screenH);
        }
    }

    // Picks a random card that has not been dealt yet
    private int drawCard()
    {
        // Walks a random number of steps from index 0, wrapping at 52, and then probes forward to
        // the first card not yet dealt. The probe ends only while some card is still free; with
        // both hands capped at 10 slots, at most 20 of the 52 cards are in use.
        int skipCount = nextRandom(120 + nextRandom(100));

        int index = 0;
        while (skipCount-- > 0)
        {
            if (++index >= 52)
            {
                index = 0;
            }
        }

        // If the landing card is taken, the next free index after it is used, wrapping to 0, so
        // cards just after dealt ones come up somewhat more often.
        while (cardUsed[index])
        {
            if (++index >= 52)
            {
                index = 0;
            }
        }

        // Marks the card so no later draw in this hand can return it.
        cardUsed[index] = true;
        return index;
    }

    /**
     * Scores the player's hand for true and the dealer's for false. Ranks 2 to 10 count their face
     * value, 11 to 13 count 10 and 14 is an ace, counted after all other cards. Stored indexes are
     * 0 to 51, so rank is at least 2 and the rank > -1 test passes for every stored card.
     */
    private int handValue(boolean isPlayer)
    {
        int total = 0;
        int aces = 0;
        int i;
        int rank;

        if (isPlayer)
        {
            for (i = 0; i < playerCardCount; i++)
            {
                rank = (playerCards[i] >> 2) + 2;
                if (rank > -1)
                {
                    if (rank <= 10)
                    {
                        total += rank;
                    }
                    else if (rank <= 13)
                    {
                        total += 10;
                    }
                    else
                    {
                        ++aces;
                    }
                }
            }
        }
        else
        {
            for (i = 0; i < dealerCardCount; i++)
            {
                rank = (dealerCards[i] >> 2) + 2;
                if (rank > -1)
                {
                    if (rank <= 10)
                    {
                        total += rank;
                    }
                    else if (rank <= 13)
                    {
                        total += 10;
                    }
                    else
                    {
                        ++aces;
                    }
                }
            }
        }

        // Each ace counts 11 when that leaves room to count every remaining ace as 1 within 21,
        // else 1. Example: ace, ace, 9: total 9; the first ace sees 9 + 10 + 2 = 21 and takes 11
        // (20); the last sees 20 + 10 + 1 = 31 and takes 1, giving 21. Ace and 5: 5 + 10 + 1 = 16
        // is below 21, so 16.
        while (aces > 0)
        {
            if (total + 10 + aces >= 21)
            {
                if (total + 10 + aces == 21)
                {
                    total += 11;
                }
                else
                {
                    ++total;
                }
            }
            else
            {
                total += 11;
            }
            --aces;
        }
        return total;
    }

    /**
     * Sets the message shown over the table; -1 hides it without wrapping. The text is wrapped to
     * the screen width minus 20 in style 16, which measures with the small font.
     */
    private void loadPageText(int newIndex)
    {
        strIndex = newIndex;
        if (strIndex == -1)
        {
            return;
        }
        pageLines = wrapText(strIndex, screenW - 20, 16);
    }

    /**
     * Compares both totals and returns a code: 1 player higher, 2 dealer higher, 3 tie, 4 player
     * blackjack, 5 dealer blackjack, 6 both blackjack, 7 player bust, 8 dealer bust, 0 if no
     * branch applies. A blackjack here is 21 made with exactly two cards. dealCards uses it to
     * spot naturals, onUpdate after each draw and when the dealer stops.
     */
    private int evaluateHand()
    {
        int result = 0;
        int playerValue = handValue(true);
        int dealerValue = handValue(false);
        // Both totals below 21 are simply compared.
        if (playerValue < 21 && dealerValue < 21)
        {
            if (playerValue == dealerValue)
            {
                result = 3;
            }
            else if (playerValue < dealerValue)
            {
                result = 2;
            }
            else if (playerValue > dealerValue)
            {
                result = 1;
            }
        }
        else if (playerValue == 21 && dealerValue == 21)
        {
            if (playerCardCount == 2 && dealerCardCount == 2)
            {
                result = 6;
            }
            else if (playerCardCount == 2)
            {
                result = 4;
            }
            else if (dealerCardCount == 2)
            {
                result = 5;
            }
            else
            {
                result = 3;
            }
        }
        else if (playerValue == 21)
        {
            if (playerCardCount == 2)
            {
                result = 4;
            }
            else
            {
                result = 1;
            }
        }
        else if (dealerValue == 21)
        {
            if (dealerCardCount == 2)
            {
                result = 5;
            }
            else
            {
                result = 2;
            }
        }
        else if (playerValue > 21)
        {
            result = 7;
        }
        else if (dealerValue > 21)
        {
            result = 8;
        }
        return result;
    }

    /**
     * Clears the deck and deals two cards to each side, player first in each pair. If either side
     * has a natural, the table jumps straight to that outcome state with a message; otherwise
     * state stays 13 and the caller ends the betting phase.
     */
    private void dealCards()
    {
        for (int i = 0; i < 52; ++i)
        {
            cardUsed[i] = false;
        }
        playerCardCount = 2;
        dealerCardCount = 2;
        for (int i = 0; i < playerCardCount; i++)
        {
            playerCards[i] = drawCard();
            dealerCards[i] = drawCard();
        }
        // frameCount restarts so the message timings of the player's turn count from the deal.
        frameCount = 0;
        int playerValue = handValue(true);
        // Double down is offered for a total of 9, 10 or 11 when the bankroll covers twice the
        // stake. Example: bankroll 100 and bet 50 allow it, since 100 >= 100; bankroll 150 and bet
        // 100 do not.
        if (bankroll >= bet << 1 && playerValue >= 9 && playerValue <= 11)
        {
            canDouble = true;
        }
        else
        {
            canDouble = false;
        }
        int result = evaluateHand();
        // Code 4 leads to state 20, paid 3:2; code 5 to state 23, where the stake is lost; code 6
        // to state 28, a tie. Each picks a message id from a small range where one is given.
        if (result == 4)
        {
            loadPageText(70 + nextRandom(9));
            state = 20;
        }
        else if (result == 5)
        {
            loadPageText(60 + nextRandom(9));
            state = 23;
        }
        else if (result == 6)
        {
            loadPageText(111);
            state = 28;
        }
    }

    /**
     * Paints the table: hatched shade, cash panel, and then either the chip buttons while betting
     * or the bet panel, the action buttons, both hands with totals and the current message. cash
     * is the money outside the stake, since callers pass bankroll minus bet; showButtons is false
     * in the dealer and outcome states.
     */
    private void drawTable(Graphics drawer, int betAmount, int cash, boolean showButtons)
    {
        int margin = 0;
        boolean bigText = true;
        int textStyle = 0;
        int textOffsetY = 0;
        int lineSpacing = 13;
        // Pixel height of the shaded area at the bottom; the chips are laid out inside it.
        int tableHeight = 99;
        drawer.setClip(0, 0, screenW, screenH);
        drawer.setColor(0);
        // Hatched shading over the lower part of the screen
        int shadeTop = screenH - tableHeight;
        int lineEndX = 1;
        int lineY;
        // The first loop draws diagonals from the left edge every 2 pixels going up, the second
        // continues them from the top row of the shade across the width. shadeY ends as that top
        // row, and the message text is placed to end there.
        for (lineY = screenH - 1; lineY > shadeTop; lineY -= 2)
        {
            drawer.drawLine(0, lineY, lineEndX, screenH);
            lineEndX += 2;
        }
        int shadeY = lineY;
        for (int x = 0; x < screenW; x += 2)
        {
            drawer.drawLine(x, shadeY, lineEndX, screenH);
            lineEndX += 2;
        }
        drawer.setClip(0, 0, screenW, screenH);
        drawer.drawImage(cashPanel, screenW - margin - cashPanel.getWidth(), margin, 20);
        String cashLabel = getString(33);
        drawText(drawer, cashLabel, screenW - margin - (cashPanel.getWidth() >> 1) - (measureText(cashLabel, 0, bigText) >> 1), margin + textOffsetY, 0, textStyle, 0, 0);
        // A negative amount is shown as $0.
        if (cash < 0)
        {
            cash = 0;
        }
        String text = "$" + Integer.toString(cash);
        drawText(drawer, text, screenW - margin - (cashPanel.getWidth() >> 1) - (measureText(text, 0, bigText) >> 1), margin + textOffsetY + lineSpacing, 0, textStyle, 0, 0);

        if (betting)
        {
            // Number of bet buttons depends on the available cash
            int chipCount = 6;
            // The thresholds keep every offered chip at or below the bankroll: 6 chips at 250 or
            // more, 5 from 200, 4 from 100, 3 from 50, 2 from 30 and 1 below 30. onUpdate repeats
            // them, and both copies must change together.
            if (bankroll < 250)
            {
                chipCount = 5;
            }
            if (bankroll < 200)
            {
                chipCount = 4;
            }
            if (bankroll < 100)
            {
                chipCount = 3;
            }
            if (bankroll < 50)
            {
                chipCount = 2;
            }
            if (bankroll < 30)
            {
                chipCount = 1;
            }

            // Chips fill two columns, even positions at a quarter and odd ones at three quarters
            // of the width; rows rounds up, so 5 chips need 3 rows.
            int rows = chipCount + 1 >> 1;
            int rowSpace = tableHeight - softKeyBarHeight;

            for (int chip = 0; chip < chipCount; chip++)
            {
                int centerX;
                if ((chip & 1) == 0)
                {
                    centerX = screenW >> 2;
                }
                else
                {
                    centerX = screenW * 3 >> 2;
                }

                int buttonY;
                if (rows == 0)
                {
                    buttonY = screenH - (rowSpace >> 1) - (buttonHeight >> 1) - softKeyBarHeight;
                }
                else
                {
                    // Each row gets an equal share of the space above the soft key band and a
                    // button is centred in its share. Example: (99 - 13) / 3 = 28 pixels per row,
                    // so chip 4 in row 2 is centred 14 + 56 = 70 pixels below the top of the
                    // shade.
                    int rowHeight = rowSpace / rows;
                    buttonY = screenH - tableHeight + ((rowHeight >> 1) + rowHeight * (chip >> 1)) - (buttonHeight >> 1);
                }

                // The odd last chip with 5, 3 or 1 chips has no partner and is centred on the
                // screen instead.
                if (chipCount == 5 && chip == 4 || chipCount == 3 && chip == 2 || chipCount == 1)
                {
                    centerX = screenW >> 1;
                }
                int buttonX = centerX - (buttonWidth >> 1);
                // A button is a left cap, centre tiles repeated from the cap's width to the full
                // width, and a right cap; the first clip stops the tiles short of the right cap so
                // they do not show through where it goes.
                int offset = btnLeft.getWidth();
                drawer.setClip(buttonX, buttonY, buttonWidth - btnRight.getWidth(), buttonHeight);
                if (chip == betCursor)
                {
                    drawer.drawImage(btnSelLeft, buttonX, buttonY, 20);
                }
                else
                {
                    drawer.drawImage(btnLeft, buttonX, buttonY, 20);
                }

                for (; offset < buttonWidth; offset += btnCenter.getWidth())
                {
                    if (chip == betCursor)
                    {
                        drawer.drawImage(btnSelCenter, buttonX + offset, buttonY, 20);
                    }
                    else
                    {
                        drawer.drawImage(btnCenter, buttonX + offset, buttonY, 20);
                    }
                }

                int rightX = buttonWidth - btnRight.getWidth();
                drawer.setClip(buttonX + rightX, buttonY, btnRight.getWidth(), buttonHeight);
                int style;
                if (chip == betCursor)
                {
                    drawer.drawImage(btnSelRight, buttonX + rightX, buttonY, 20);
                    // Style 4 draws the selected label with the second big font sheet, style 0
                    // with the first.
                    style = 4;
                }
                else
                {
                    drawer.drawImage(btnRight, buttonX + rightX, buttonY, 20);
                    style = 0;
                }

                // Chip values are fixed per position and must match the amounts onUpdate assigns
                // for the same betCursor.
                if (chip == 0)
                {
                    text = "$10";
                }
                if (chip == 1)
                {
                    text = "$30";
                }
                if (chip == 2)
                {
                    text = "$50";
                }
                if (chip == 3)
                {
                    text = "$100";
                }
                if (chip == 4)
                {
                    text = "$200";
                }
                if (chip == 5)
                {
                    text = "$250";
                }
                drawText(drawer, text, buttonX + (buttonWidth >> 1) - (measureText(text, 0, bigText) >> 1), buttonY + 3, 0, style, 0, 0);
            }
            // While betting nothing else is drawn: no hands, no bet panel and no message.
            return;
        }

        drawer.setClip(0, 0, screenW, screenH);
        drawer.drawImage(betPanel, margin, margin, 20);
        String betLabel = getString(32);
        drawText(drawer, betLabel, margin + (betPanel.getWidth() >> 1) - (measureText(betLabel, 0, bigText) >> 1) - 1, margin + textOffsetY, 0, textStyle, 0, 0);
        String betText = "$" + Integer.toString(betAmount);
        drawText(drawer, betText, margin + (betPanel.getWidth() >> 1) - (measureText(betText, 0, bigText) >> 1), margin + textOffsetY + lineSpacing, 0, textStyle, 0, 0);

        // The action buttons sit one big text line plus 2 pixels above the bottom, leaving room
        // for the soft key labels; buttonY also anchors both hand panels above it.
        int buttonY = screenH - buttonHeight - 1 - (bigLineHeight + 1);
        int buttonGap = 4;
        // Without double down only buttons 1 and 2 are laid out, so the row is centred for two
        // buttons.
        int firstButton = 0;
        if (!canDouble)
        {
            firstButton = 1;
        }
        // The shift binds looser than the subtraction, so this is half of the screen width minus
        // the row width, which centres the row. Example: screen 176, buttons 50 wide with gap 4:
        // three buttons make 158, giving x = 9.
        int buttonX = screenW - ((buttonWidth + buttonGap) * (3 - firstButton) - buttonGap) >> 1;
        // A row wider than the screen is slid so the selected end button stays in view: flush left
        // for cursor 0, flush right for cursor 2.
        if (buttonX < 2 && cursor == 0)
        {
            buttonX = 2;
        }
        if (buttonX + ((buttonWidth + buttonGap) * (3 - firstButton) - buttonGap) > screenW - 2 && cursor == 2)
        {
            buttonX = screenW - 2 - ((buttonWidth + buttonGap) * (3 - firstButton) - buttonGap);
        }
        if (showButtons)
        {
            for (int button = firstButton; button < 3; button++)
            {
                int offset = btnLeft.getWidth();
                drawer.setClip(buttonX, buttonY, buttonWidth - btnRight.getWidth(), buttonHeight);
                if (button == cursor)
                {
                    drawer.drawImage(btnSelLeft, buttonX, buttonY, 20);
                }
                else
                {
                    drawer.drawImage(btnLeft, buttonX, buttonY, 20);
                }
                for (; offset < buttonWidth; offset += btnCenter.getWidth())
                {
                    if (button == cursor)
                    {
                        drawer.drawImage(btnSelCenter, buttonX + offset, buttonY, 20);
                    }
                    else
                    {
                        drawer.drawImage(btnCenter, buttonX + offset, buttonY, 20);
                    }
                }
                int rightX = buttonWidth - btnRight.getWidth();
                drawer.setClip(buttonX + rightX, buttonY, btnRight.getWidth(), buttonHeight);
                // Labels are strings 34, 35 and 36 for positions 0, 1 and 2; buttonWidth was sized
                // on entering the table to fit the widest of them.
                if (button == 0)
                {
                    betText = getString(34);
                }
                if (button == 1)
                {
                    betText = getString(35);
                }
                if (button == 2)
                {
                    betText = getString(36);
                }
                int style;
                if (button == cursor)
                {
                    drawer.drawImage(btnSelRight, buttonX + rightX, buttonY, 20);
                    style = 4;
                }
                else
                {
                    drawer.drawImage(btnRight, buttonX + rightX, buttonY, 20);
                    style = 0;
                }
                drawText(drawer, betText, buttonX + (buttonWidth >> 1) - (measureText(betText, 0, bigText) >> 1), buttonY + 3, 0, style, 0, 0);
                buttonX += buttonWidth + buttonGap;
            }
        }

        // Dealer hand
        int panelHeight = handPanel.getHeight() + 2;
        // Each hand panel is as tall as the panel image plus 2 or a card plus 2, whichever is
        // larger; the dealer row sits right above the buttons and the player row right above the
        // dealer.
        if (panelHeight < cardHeight + 2)
        {
            panelHeight = cardHeight + 2;
        }
        int dealerY = buttonY - panelHeight;
        drawer.setClip(0, 0, screenW, screenH);
        drawer.drawImage(handPanel, 0, dealerY, 20);
        boolean smallText = false;
        int labelStyle = 16;
        int labelOffsetY = 2;
        int valueOffsetY = 10;
        int valueMargin = 2;
        // String 30 labels the dealer row and is drawn with one pixel less between letters.
        drawText(drawer, getString(30), 4, dealerY + labelOffsetY, -1, labelStyle, 0, 0);
        int cardX = handPanel.getWidth() + 2;
        int cardStep = cardWidth + 2;
        boolean overlap = false;
        // If the cards would run past the right edge, they are stacked 10 pixels apart and
        // paintCard moves the suit to the left so it stays visible.
        if (cardX + dealerCardCount * cardStep > screenW - 2)
        {
            cardStep = 10;
            overlap = true;
        }
        int total = 0;
        int aces = 0;
        // The total is counted here instead of by handValue so a face-down card is left out; the
        // ace rule gives the same result as handValue for the same cards.
        for (int n = 0; n < dealerCardCount; n++)
        {
            int rank = (dealerCards[n] >> 2) + 2;
            // The dealer's first card stays hidden while the player is on turn
            if (dealerCardCount == 2 && n == 0 && state == 13)
            {
                rank = -1;
            }
            paintCard(drawer, cardX, dealerY, rank, dealerCards[n] & 3, overlap);
            cardX += cardStep;
            if (rank > -1)
            {
                if (rank <= 10)
                {
                    total += rank;
                }
                else if (rank <= 13)
                {
                    total += 10;
                }
                else
                {
                    aces++;
                }
            }
        }
        for (; aces > 0; aces--)
        {
            if (total + 10 + aces > 21)
            {
                total++;
            }
            else
            {
                total += 11;
            }
        }
        String valueText = Integer.toString(total);
        // The total is right-aligned inside the panel, 10 pixels below the label.
        drawText(drawer, valueText, handPanel.getWidth() - 2 - measureText(valueText, 0, smallText) - valueMargin, dealerY + labelOffsetY + valueOffsetY, 0, labelStyle, 0, 0);

        // Player hand
        int playerY = dealerY - panelHeight;
        drawer.setClip(0, 0, screenW, screenH);
        drawer.drawImage(handPanel, 0, playerY, 20);
        drawText(drawer, getString(29), 4, playerY + labelOffsetY, 0, labelStyle, 0, 0);
        int playerCardX = handPanel.getWidth() + 2;
        int playerCardStep = cardWidth + 2;
        boolean playerOverlap = false;
        if (playerCardX + playerCardCount * playerCardStep > screenW - 2)
        {
            playerCardStep = 10;
            playerOverlap = true;
        }
        int playerTotal = 0;
        int playerAces = 0;
        // The player's cards are always face up, so every card counts toward the shown total.
        for (int n = 0; n < playerCardCount; n++)
        {
            int rank = (playerCards[n] >> 2) + 2;
            paintCard(drawer, playerCardX, playerY, rank, playerCards[n] & 3, playerOverlap);
            playerCardX += playerCardStep;
            if (rank <= 10)
            {
                playerTotal += rank;
            }
            else if (rank <= 13)
            {
                playerTotal += 10;
            }
            else
            {
                playerAces++;
            }
        }
        for (; playerAces > 0; playerAces--)
        {
            if (playerTotal + 10 + playerAces > 21)
            {
                playerTotal++;
            }
            else
            {
                playerTotal += 11;
            }
        }
        String playerValueText = Integer.toString(playerTotal);
        drawText(drawer, playerValueText, handPanel.getWidth() - 2 - measureText(playerValueText, 0, smallText) - valueMargin, playerY + labelOffsetY + valueOffsetY, 0, labelStyle, 0, 0);

        // The message is wrapped again on each frame and drawn centred, its last line ending at
        // the top of the hatched shade.
        if (strIndex != -1)
        {
            pageLines = wrapText(strIndex, screenW - 20, 16);
            int textY = shadeY - (bigLineHeight + 2) * pageLines.length;
            for (int n = 0; n < pageLines.length; n++)
            {
                String line = pageLines[n];
                drawText(drawer, line, screenW - measureText(line, 0, false) >> 1, textY, 0, 16, 0, 0);
                textY += bigLineHeight + 2;
            }
        }
    }

    // Draws one playing card; rank -1 shows the back
    private void paintCard(Graphics g, int x, int y, int rank, int suit, boolean overlap)
    {
        // Draws one card at x, y under a one-card clip. A face shows the right half of cardImage,
        // the suit near the bottom-right corner 2 pixels in, or next to the left edge when
        // overlapped, and the rank glyph at the top left. The rank cell is filled first with a
        // colour that depends on the suit: black for suits 0 and 3, another colour for 1 and 2.
        g.setClip(x, y, cardWidth, cardHeight);
        if (rank == -1)
        {
            g.drawImage(cardImage, x, y, 20);
        }
        else
        {
            g.drawImage(cardImage, x - cardWidth, y, 20);
            int suitWidth = suitImage.getWidth();
            // suitImage holds four suit frames stacked vertically; the wanted frame is brought
            // under the clip by drawing the strip up by suit times the frame height.
            int suitHeight = suitImage.getHeight() >> 2;
            int suitX = x - suitWidth + cardWidth;
            int suitY = y - suitHeight + cardHeight;
            suitX -= 2;
            suitY -= 2;
            x += 2;
            y += 2;
            if (overlap)
            {
                suitX = x;
            }
            g.setClip(suitX, suitY, suitWidth, suitHeight);
            g.drawImage(suitImage, suitX, suitY - suit * suitHeight, 20);
            int rankWidth = rankImage.getWidth();
            // rankImage has 14 rows: row 0 is rank 14, rows 1 to 3 are ranks 11 to 13, rows 4 and
            // 5 are the two pieces of a 10, and rows 6 to 13 are ranks 2 to 9.
            int rankHeight = rankImage.getHeight() / 14;
            g.setClip(x, y, rankWidth, rankHeight);
            if (suit != 1 && suit != 2)
            {
                g.setColor(0);
            }
            else
            {
                g.setColor(10823977);
            }
            if (rank < 11)
            {
                if (rank == 10)
                {
                    // "10" is drawn from the glyphs "1" and "0"
                    x -= 2;
                    // The 10 starts 2 pixels further left so both cells fit; the second cell sits
                    // one pixel to the right of the first and gets its own clip and fill.
                    g.fillRect(x, y, rankWidth, rankHeight);
                    g.drawImage(rankImage, x, y - 5 * rankHeight, 20);
                    int secondX = x + (rankWidth + 1);
                    g.setClip(secondX, y, rankWidth, rankHeight);
                    g.fillRect(secondX, y, rankWidth, rankHeight);
                    g.drawImage(rankImage, secondX, y - 4 * rankHeight, 20);
                }
                else
                {
                    // Ranks 2 to 9 map to rows 6 to 13; example: rank 7 draws row 11.
                    rank += 4;
                    g.fillRect(x, y, rankWidth, rankHeight);
                    g.drawImage(rankImage, x, y - rank * rankHeight, 20);
                }
            }
            else
            {
                g.fillRect(x, y, rankWidth, rankHeight);
                if (rank == 11)
                {
                    g.drawImage(rankImage, x, y - 1 * rankHeight, 20);
                }
                else if (rank == 12)
                {
                    g.drawImage(rankImage, x, y - 2 * rankHeight, 20);
                }
                else if (rank == 13)
                {
                    g.drawImage(rankImage, x, y - 3 * rankHeight, 20);
                }
                else if (rank == 14)
                {
                    g.drawImage(rankImage, x, y, 20);
                }
            }
        }
    }

    /**
     * Returns the text for an id in the current language, or null for an id the text chunk did not
     * define.
     */
    public String getString(int index)
    {
        return strings[index];
    }

    /**
     * Draws str one glyph at a time by drawing the whole font sheet moved so the wanted row falls
     * inside a clip one line tall. Styles above 4 use the small font, 12 and 20 its second sheet;
     * styles 0 to 4 use the big font, 0 its first sheet and the rest its second. width is free
     * space: align 1 adds half of it to x, align 2 all of it, and align 3 spreads it over the
     * gaps.
     */
    public void drawText(Graphics g, String str, int x, int y, int spacing, int style, int align, int width)
    {
        Image font = smallFont;
        byte lineHeight = smallLineHeight;
        byte[] widths = smallWidths;
        short[] offsets = smallOffsets;
        int drawY = y;
        int length = str.length();
        // An empty string returns before the clip is touched, so the caller's clip stays as it
        // was.
        if (length <= 0)
        {
            return;
        }

        if (style > 4)
        {
            if (style == 12 || style == 20)
            {
                font = smallFontAlt;
            }
        }
        else
        {
            lineHeight = bigLineHeight;
            widths = bigWidths;
            offsets = bigOffsets;
            if (style == 0)
            {
                font = bigFont;
            }
            else
            {
                font = bigFontAlt;
            }
        }

        // Positions are kept in 20.12 fixed point
        int step = spacing << 12;
        if (align == 1)
        {
            x += width >> 1;
        }
        else if (align == 2)
        {
            x += width;
        }
        else if (align == 3 && length > 1)
        {
            // Example: width 30 over 4 characters adds (30 << 12) / 3 = 40960, which is 10 pixels,
            // to every gap; a negative step is clamped to 0 so glyphs never move backwards.
            step += (width << 12) / (length - 1);
            if (step < 0)
            {
                step = 0;
            }
        }
        int penX = x << 12;

        // The clip is the full width but one line tall, which hides the rows above and below the
        // wanted glyph; it is left set when the method returns.
        g.setClip(0, y, screenW, lineHeight);
        for (int i = 0; i < length; i++)
        {
            // Only the low byte of each character is used, so characters above 255 draw as the
            // glyph of their low byte.
            int ch = str.charAt(i) & 255;
            g.drawImage(font, penX >> 12, drawY - offsets[ch], 20);
            // The advance is the glyph width plus the gap step, both with 12 fractional bits, so
            // fractional justification steps add up without rounding drift.
            penX += (widths[ch] << 12) + step;
        }
    }

    // Draws a string that is already in the String array
    public void drawStyledText(Graphics g, int stringIndex, int x, int y, int style)
    {
        // Draws a table string with its stored format; style -1 takes the stored style. For
        // alignment other than 0 the screen width is the box: screen width minus the measured text
        // width is passed on, so alignment 1 centres the string on the screen when x is 0.
        int format = stringFormats[stringIndex];
        int align = format & 3;
        if (style == -1)
        {
            style = format & 252;
        }

        int spacing = format >> 8;
        byte[] widths = smallWidths;
        String str = strings[stringIndex];
        if (style < 8)
        {
            widths = bigWidths;
        }

        if (align == 0)
        {
            drawText(g, str, x, y, spacing, style, 0, 0);
        }
        else
        {
            int length = str.length();
            // Measured width: spacing once between each pair of glyphs plus every glyph width, the
            // same sum measureStyledText returns.
            int lineLength = spacing * (length - 1);
            for (int i = 0; i < length; ++i)
            {
                lineLength += widths[str.charAt(i) & 255];
            }
            drawText(g, str, x, y, spacing, style, align, screenW - lineLength);
        }
    }

    // Returns an array of Java Strings with the line wraps added in
    public String[] wrapText(int index, int maxWidth, int style)
    {
        // Replaces <VER> tags, then splits the text into lines no wider than maxWidth, using the
        // widths of the font the style selects. Lines break at spaces, and a backslash followed by
        // N forces a break. A first pass only counts lines to size the array and a second pass
        // fills it, so both loops must make exactly the same break decisions or the array is left
        // too short or with null entries.
        int format = stringFormats[index];
        if (style == -1)
        {
            style = format & 252;
        }

        int spacing = format >> 8;
        byte[] widths = smallWidths;
        String source = strings[index];
        if (style < 8)
        {
            widths = bigWidths;
        }

        // <VER> becomes the inherited version text, as loadStrings does for string 203, with the
        // same four-character look-ahead.
        String expanded = "";
        for (int i = 0; i < source.length(); ++i)
        {
            char ch = source.charAt(i);
            if (ch == '<')
            {
                if (source.charAt(i + 1) == 'V' && source.charAt(i + 2) == 'E' && source.charAt
                        (i + 3) == 'R' && source.charAt(i + 4) == '>')
                {
                    expanded += version;
                    i += 4;
                }
                else
                {
                    expanded += ch;
                }
            }
            else
            {
                expanded += ch;
            }
        }

        String text = expanded;
        int length = text.length();

        // First pass: count the lines
        int lineWidth = 0;
        // widthAtSpace keeps the line width measured just before the latest space, so a break
        // there can restore it.
        int lastSpace = -1;
        int widthAtSpace = 0;
        int lineCount = 0;
        boolean breakLine = false;
        for (int i = 0; i < length; i++)
        {
            char ch = text.charAt(i);
            byte charWidth = widths[ch & 255];
            // A space only records the latest place to break and the width before it; the break is
            // taken when a later space or the last character finds the width already past
            // maxWidth.
            if (ch == ' ')
            {
                if (lastSpace != -1)
                {
                    if (lineWidth > maxWidth)
                    {
                        breakLine = true;
                        // On a break the index jumps back to the recorded space and the loop
                        // increment resumes right after it, so the space belongs to neither line.
                        i = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                    }
                    else
                    {
                        lastSpace = i;
                        widthAtSpace = lineWidth;
                    }
                }
                else
                {
                    lastSpace = i;
                    widthAtSpace = lineWidth;
                }
            }
            else if (i == length - 1)
            {
                if (lastSpace != -1 && lineWidth + charWidth > maxWidth)
                {
                    breakLine = true;
                    i = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                }
            }
            else if (ch == '\\' && i < length - 1 && text.charAt(i + 1) == 'N')
            {
                if (lineWidth > maxWidth && lastSpace != -1)
                {
                    breakLine = true;
                    i = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                }
                else
                {
                    breakLine = true;
                    i++;
                    lastSpace = -1;
                }
            }

            int nextWidth;
            // A line ends on a break or on the last character; the width then restarts at 0, and
            // spacing is added after every character.
            if (!breakLine && i != length - 1)
            {
                nextWidth = lineWidth + charWidth;
            }
            else
            {
                lineCount++;
                nextWidth = 0;
                breakLine = false;
            }
            lineWidth = nextWidth + spacing;
        }

        // Second pass: build the lines
        String[] lines = new String[lineCount];
        lineWidth = 0;
        lastSpace = -1;
        widthAtSpace = 0;
        breakLine = false;
        // lineStart is the text index where the current line began; substring lengths are taken
        // relative to it because line only holds characters from lineStart on.
        int lineStart = 0;
        int nextLineStart = 0;
        int lineIndex = 0;
        String line = "";
        for (int i = 0; i < length; i++)
        {
            char ch = text.charAt(i);
            byte charWidth = widths[ch & 255];
            if (ch == ' ')
            {
                if (lastSpace != -1)
                {
                    if (lineWidth > maxWidth)
                    {
                        breakLine = true;
                        int lineEnd = lastSpace - 1;
                        nextLineStart = lastSpace + 1;
                        i = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                        // Cuts the line back to the characters before the recorded space. Example
                        // with every width 5, spacing 0, maxWidth 8 and the text AB CD: the line
                        // grows to AB C, the final D finds 20 + 5 over 8, line becomes AB,
                        // lineStart moves to 3, and the next line collects CD: two lines, as the
                        // first pass counted.
                        line = line.substring(0, lineEnd - lineStart + 1);
                    }
                    else
                    {
                        lastSpace = i;
                        widthAtSpace = lineWidth;
                    }
                }
                else
                {
                    lastSpace = i;
                    widthAtSpace = lineWidth;
                }
            }
            else if (i == length - 1)
            {
                if (lastSpace != -1 && lineWidth + charWidth > maxWidth)
                {
                    breakLine = true;
                    int lineEnd = lastSpace - 1;
                    nextLineStart = lastSpace + 1;
                    i = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                }
            }
            else if (ch == '\\' && i < length - 1 && text.charAt(i + 1) == 'N')
            {
                if (lineWidth > maxWidth && lastSpace != -1)
                {
                    breakLine = true;
                    int lineEnd = lastSpace - 1;
                    nextLineStart = lastSpace + 1;
                    i = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                }
                else
                {
                    breakLine = true;
                    // After a forced break the next line starts right after the N.
                    nextLineStart = i + 2;
                    i++;
                    lastSpace = -1;
                }
            }

            int nextWidth;
            if (!breakLine && i != length - 1)
            {
                line += ch;
                nextWidth = lineWidth + charWidth;
            }
            else
            {
                // When the last character causes the break it is not appended yet; the loop
                // returns to it on the next line and appends it there.
                if (!breakLine)
                {
                    line += ch;
                }
                lines[lineIndex] = line;
                lineIndex++;
                nextWidth = 0;
                breakLine = false;
                lineStart = nextLineStart;
                line = "";
            }
            lineWidth = nextWidth + spacing;
        }
        return lines;
    }

    /**
     * Width in pixels of a table string in its stored style and spacing: every glyph width plus
     * spacing between each pair. An empty string gives minus the spacing.
     */
    public int measureStyledText(int stringIndex)
    {
        int format = stringFormats[stringIndex];
        int style = format & 252;
        int spacing = format >> 8;
        String str = strings[stringIndex];
        int stringLength = str.length();
        byte[] widths = smallWidths;
        if (style < 8)
        {
            widths = bigWidths;
        }
        int width = spacing * (stringLength - 1);
        for (int i = 0; i < stringLength; i++)
        {
            width += widths[str.charAt(i) & 255];
        }
        return width;
    }

    /**
     * The same measure for any string and spacing; bigText picks the big font widths. Example:
     * "$10" with spacing 1 is the three glyph widths plus 2.
     */
    public int measureText(String str, int spacing, boolean bigText)
    {
        int stringLength = str.length();
        int width = (stringLength - 1) * spacing;
        int i;
        if (bigText)
        {
            for (i = 0; i < stringLength; ++i)
            {
                width += bigWidths[str.charAt(i) & 255];
            }
        }
        else
        {
            for (i = 0; i < stringLength; ++i)
            {
                width += smallWidths[str.charAt(i) & 255];
            }
        }
        return width;
    }

    /**
     * Enters a state: drops the images, text and input of the last one, asks for garbage
     * collection, and then either sets up the new state or, when showTransition is set, enters
     * transition state 7 and comes back here later with the real state. running is cleared during
     * setup and set again at the end. Some branches call onTick again to move on; the inner call
     * then does the work.
     */
    public void onTick(int newState)
    {
        running = false;
        state = newState;
        background = null;
        overlayImage = null;
        extraImage = null;
        pageLines = null;
        resetKeys();
        Runtime runtime = Runtime.getRuntime();
        // Collection is asked for twice with 100 ms between, after the image fields are cleared,
        // so memory is freed before the next images load.
        runtime.gc();
        try
        {
            Thread.sleep(100L);
        }
        catch (InterruptedException ignored)
        {
        }
        runtime.gc();
        showHints = true;
        frameCount = 0;
        loadStep = 0;
        cursor = 0;
        paused = false;
        // The transition shows only string 11 as a centre label.
        if (showTransition)
        {
            showTransition = false;
            nextState = newState;
            state = 7;
            setHints(-1, -1, 11);
            running = true;
            return;
        }
        // Table entry: starts the in-game music and loads the table background, image number
        // galleryCount plus 1, or a random unlocked image once setting 7 is 1. Example:
        // galleryCount 2 with setting 7 at 0 loads G03 and sets galleryIndex to 2.
        if (state == 13)
        {
            stopMusic();
            playMusic(3);
            int galleryNumber = galleryCount + 1;
            if (getSetting(7) == 1)
            {
                galleryNumber = nextRandom(galleryCount) + 1;
                background = loadImage("G0" + galleryNumber);
            }
            else
            {
                background = loadImage("G0" + galleryNumber);
            }
            galleryIndex = galleryNumber - 1;
            buttonWidth = measureText(getString(34), 0, true);
            int width = measureText(getString(35), 0, true);
            if (width > buttonWidth)
            {
                buttonWidth = width;
            }

            width = measureText(getString(36), 0, true);
            if (width > buttonWidth)
            {
                buttonWidth = width;
            }

            // 8 plus 6 pixels of padding around the widest action label.
            buttonWidth += 8;
            buttonWidth += 6;

            // A run resumes with the saved bankroll, or with 500 when none was saved; a bankroll
            // already at 1000 or more goes on to the reward state 17.
            bankroll = savedBankroll;
            if (bankroll == 0)
            {
                bankroll = 500;
            }
            bet = 0;
            betting = true;
            loadPageText(40);
            setHints(28, 6, -1);
            if (bankroll >= 1000)
            {
                onTick(17);
            }
        }
        else if (state == 1)
        {
            // Loading screen: drift starts at rest, and the animated logo is used when its image
            // loads, otherwise the still VIVID_LOGO image.
            scrollX = 0;
            scrollY = 0;
            accelTimer = 20;
            scrollAccelX = nextRandom(64) - 32;
            scrollAccelY = nextRandom(64) - 32;
            scrollVelX = 0;
            scrollVelY = 0;
            showHints = false;
            background = loadImage("VIVIDLOGO");
            hasAnimatedLogo = true;
            if (background == null)
            {
                hasAnimatedLogo = false;
                background = loadImage("VIVID_LOGO");
            }
            else
            {
                animSprite = createLayer("VIVIDLOGO", 0, 0, screenW, screenH, 4);
                animSprite.image = background;
                animSprite.setForward(true);
            }
        }
        else if (state == 2)
        {
            // The language screen takes its labels from labelStrings, which exist before the
            // chosen text table is loaded.
            int labelBase = language << 2;
            leftHint = labelStrings[labelBase + 2];
            if (previousLanguage != -1)
            {
                rightHint = labelStrings[labelBase + 3];
            }
            else
            {
                rightHint = "";
            }

            centerHint = "";
            background = loadImage("BG");
            overlayImage = loadImage("AR");
        }
        else if (state == 3)
        {
            showHints = false;
            background = loadImage("LEONIZER");
        }
        else if (state == 4)
        {
            // Title screen: when either title image is missing, the LOGO image is used and
            // scrolled in; the menu music starts here.
            showHints = false;
            background = loadImage("TS");
            overlayImage = loadImage("TST");
            titleImagesLoaded = true;
            if (background == null || overlayImage == null)
            {
                background = loadImage("LOGO");
                titleImagesLoaded = false;
                logoScrolling = true;
            }
            playMusic(0);
        }
        else if (state == 6)
        {
            // Sound question: soundMode comes from setting 3, and 1 is written there when the
            // setting still holds 0.
            background = loadImage("BG");
            if (getSetting(3) == 0)
            {
                soundMode = 1;
                setSetting(3, soundMode);
            }
            else
            {
                soundMode = getSetting(3);
            }

            // The question text is wrapped 40 pixels narrower than the screen.
            pageLines = wrapText(0, screenW - 40, 16);
            showHints = false;
        }
        else if (state == 8)
        {
            background = loadImage("BG");
            overlayImage = loadImage("ML1");
            setHints(4, -1, -1);
            playMusic(0);
        }
        else if (state == 10)
        {
            background = loadImage("BG");
            setHints(3, 6, -1);
        }
        else if (state == 16)
        {
            // Gallery: with images, the current one and the arrow sheet, plus a centre label such
            // as 2/5 when there are several; with none, the text of string 160.
            if (galleryCount != 0)
            {
                background = loadImage("G0" + (galleryIndex + 1));
                overlayImage = loadImage("AR");
                if (galleryCount <= 1)
                {
                    centerHint = "";
                }
                else
                {
                    centerHint = Integer.toString(galleryIndex + 1) + "/" + Integer.toString(galleryCount);
                }
            }
            else
            {
                background = loadImage("BG");
                pageLines = wrapText(160, screenW - 10, 16);
                setHints(-1, 6, -1);
            }
        }
        else if (state == 31)
        {
            background = loadImage("G0" + (galleryIndex + 1));
            setHints(-1, -1, 10);
        }
        else if (state == 17)
        {
            // Reward for reaching 1000. While setting 7 is 0 one more image is unlocked. If an
            // image exists after it, it is saved and shown in state 31. Otherwise it was the last
            // one: the count is taken back if even this image is missing, the image is shown
            // through onTick(31), the state then becomes popup 32 with string 150, and setting 7
            // is set so later tables use random images.
            if (getSetting(7) == 0)
            {
                ++galleryCount;
                galleryIndex = galleryCount - 1;
                background = loadImage("G0" + (galleryIndex + 2));
                if (background != null)
                {
                    setSetting(5, galleryCount);
                    saveRecords();
                    onTick(31);
                }
                else
                {
                    background = loadImage("G0" + (galleryIndex + 1));
                    if (background == null)
                    {
                        --galleryCount;
                        galleryIndex = galleryCount - 1;
                    }

                    setSetting(5, galleryCount);
                    onTick(31);
                    if (getSetting(7) == 0)
                    {
                        state = 32;
                        overlayImage = loadImage("ML2");
                        pageLines = wrapText(150, screenW - 10, 16);
                        if (overlayImage != null)
                        {
                            // The popup is placed at a random spot inside the screen, or inside
                            // screen minus 40 when its image is missing.
                            popupX = nextRandom(screenW - overlayImage.getWidth());
                            popupY = nextRandom(screenH - overlayImage.getHeight());
                        }
                        else
                        {
                            popupX = nextRandom(screenW - 40);
                            popupY = nextRandom(screenH - 40);
                        }

                        setSetting(7, 1);
                    }

                    saveRecords();
                }
            }
            else
            {
                onTick(31);
            }
        }
        else if (state == 18)
        {
            // Clears the unlocked images, saves, and returns to the menu.
            galleryCount = 0;
            setSetting(5, galleryCount);
            saveRecords();
            onTick(8);
        }
        else if (state == 14)
        {
            background = loadImage("BG");
            setHints(-1, 6, -1);
            pageLines = wrapText(25, screenW - 10, 16);
        }
        else if (state == 15)
        {
            background = loadImage("BG");
            setHints(-1, 6, -1);
            pageLines = wrapText(130, screenW - 10, 16);
        }
        else if (state == 34)
        {
            // Intro text is wrapped to nearly the full width and drawn over the title image.
            showHints = false;
            background = loadImage("TS");
            pageLines = wrapText(210, screenW - 4, 16);
            popupY = 0;
        }

        running = true;
    }

    /**
     * Stops the playing track, if any, and records that nothing plays.
     */
    private void stopMusic()
    {
        if (currentMusic != -1)
        {
            musicTracks[currentMusic].stop();
            currentMusic = -1;
        }

    }

    /**
     * Starts the track with this index unless it is already the current one; -1 only stops. A
     * track starts only when sound is on and soundMode is 1, so in the other cases the old track
     * stops and nothing starts.
     */
    private void playMusic(int index)
    {
        if (index != currentMusic || index == -1)
        {
            stopMusic();
            if (currentMusic == -1 && soundMode == 1 && index != -1 && soundOn)
            {
                // Menu and in-game music loop, the others play once
                if (index != 0 && index != 3)
                {
                    musicTracks[index].start(1);
                }
                else
                {
                    musicTracks[index].start(-1);
                }
                currentMusic = index;
            }
        }
    }

    /**
     * Ends a run once the bankroll crosses a limit. A win shows state 29 with a win message and
     * music, and leaves savedBankroll at 500 for the next run. A loss zeroes the bankroll, shows
     * state 30, and keeps 500 only when some gallery image is unlocked. The value is written to
     * setting 6 but not saved from here.
     */
    private void endRound(boolean won)
    {
        savedBankroll = 500;
        bet = 0;
        frameCount = 0;
        if (won)
        {
            state = 29;
            loadPageText(90 + nextRandom(2));
            playMusic(2);
        }
        else
        {
            bankroll = 0;
            state = 30;
            if (galleryCount == 0)
            {
                savedBankroll = 0;
            }
            loadPageText(80 + nextRandom(2));
            playMusic(1);
        }
        setSetting(6, savedBankroll);
    }

    /**
     * On return, input is cleared and the table state is paused; the other states carry on as they
     * were.
     */
    public void onResume()
    {
        resetKeys();
        if (state == 13)
        {
            paused = true;
            setHints(1, 2, -1);
        }
    }

    public void onPause()
    {
    }

    /**
     * Advances one frame: counts frames, moves the background drift, then runs the current state
     * from the key flags. The table states 13, 19 to 25 and 27 to 30 stop here while the left soft
     * key is held outside pause, and render then shows only the background.
     */
    public void onUpdate()
    {
        if (state != 13 && state != 19 && state != 30 && state != 29
                && state != 20 && state != 21 && state != 22 && state != 23
                && state != 24 && state != 25 && state != 27 && state != 28)
        {
            frameCount++;
        }
        else
        {
            if (softLeftDown && !paused)
            {
                return;
            }
            frameCount++;
        }

        // Background drift
        if (accelTimer == 0)
        {
            // Every time the timer runs out, each axis gets a new random acceleration and the
            // timer a new random length.
            accelTimer = nextRandom(30);
            scrollAccelX = nextRandom(24) - 12;
            scrollAccelY = nextRandom(24) - 12;
        }
        scrollVelX += scrollAccelX;
        scrollVelY += scrollAccelY;
        scrollX += scrollVelX;
        scrollY += scrollVelY;
        // Flipping the acceleration rather than the velocity makes the drift slow down and turn
        // back smoothly.
        if (Math.abs(scrollVelX) > 1280)
        {
            scrollAccelX = -scrollAccelX;
        }
        if (Math.abs(scrollVelY) > 1280)
        {
            scrollAccelY = -scrollAccelY;
        }
        accelTimer--;

        if (state == 19)
        {
            // Dealer's turn
            if (!paused)
            {
                // The right soft key pauses; its flag is cleared so the same press does not also
                // unpause on the next frame.
                if (softRightDown)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        selectSound.play();
                    }
                    paused = true;
                    softRightDown = false;
                    setHints(1, 2, -1);
                }
                else if (frameCount > 50)
                {
                    // The dealer draws while below 17, one card per 50 frames; a bust ends the
                    // hand as a player win in state 24 straight away.
                    frameCount = 0;
                    if (handValue(false) < 17)
                    {
                        dealerCards[dealerCardCount] = drawCard();
                        dealerCardCount++;
                        if (evaluateHand() == 8)
                        {
                            loadPageText(70 + nextRandom(9));
                            state = 24;
                        }
                    }
                    else
                    {
                        // At 17 or more the totals are compared: 1 leads to state 22, 2 to state
                        // 25, 3 to a tie in state 27, and 8 to state 24.
                        int result = evaluateHand();
                        if (result == 1)
                        {
                            loadPageText(70 + nextRandom(9));
                            state = 22;
                        }
                        else if (result == 2)
                        {
                            loadPageText(60 + nextRandom(9));
                            state = 25;
                        }
                        else if (result == 3)
                        {
                            loadPageText(110);
                            state = 27;
                        }
                        else if (result == 8)
                        {
                            loadPageText(70 + nextRandom(9));
                            state = 24;
                        }
                    }
                }
            }
            else
            {
                // Decrementing cancels the increment at the top of onUpdate, so the 50-frame wait
                // stands still during pause.
                frameCount--;
                if (softLeftDown)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        selectSound.play();
                    }
                    // Leaving from pause stores and saves the bankroll so the run can be continued
                    // from the menu.
                    savedBankroll = bankroll;
                    setSetting(6, savedBankroll);
                    saveRecords();
                    onTick(8);
                }
                else if (softRightDown)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        selectSound.play();
                    }
                    paused = false;
                    softRightDown = false;
                    setHints(28, 6, -1);
                }
            }
        }
        else if (state == 13)
        {
            if (!paused)
            {
                // A press of the right soft key while the left one is held does not pause.
                if (softRightDown && !softLeftDown)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        selectSound.play();
                    }
                    paused = true;
                    softRightDown = false;
                    setHints(1, 2, -1);
                }
                else if (betting)
                {
                    int chipCount = 6;
                    if (bankroll < 250)
                    {
                        chipCount = 5;
                    }
                    if (bankroll < 200)
                    {
                        chipCount = 4;
                    }
                    if (bankroll < 100)
                    {
                        chipCount = 3;
                    }
                    if (bankroll < 50)
                    {
                        chipCount = 2;
                    }
                    if (bankroll < 30)
                    {
                        chipCount = 1;
                    }
                    // A smaller bankroll can leave betCursor past the last chip offered, so it is
                    // clamped to the last chip.
                    if (betCursor >= chipCount)
                    {
                        betCursor = chipCount - 1;
                    }
                    if (betCursor < 0)
                    {
                        betCursor = 0;
                    }
                    // Left and right flip between a chip and the other chip of its row, only when
                    // that chip exists. Example with 5 chips: chip 4 has no chip 5 beside it, so
                    // the keys do nothing there.
                    if ((chipCount >= 2 && betCursor < 2 || chipCount >= 4 && betCursor < 4 || chipCount == 6)
                            && (leftDown || rightDown || key4Down || key6Down))
                    {
                        resetKeys();
                        if (soundMode == 2 && soundOn)
                        {
                            selectSound.play();
                        }
                        // Switch between the left and right column
                        if ((betCursor & 1) == 0)
                        {
                            betCursor |= 1;
                        }
                        else
                        {
                            betCursor &= 0xfe;
                        }
                    }
                    // Up and down move one row, wrapping within rows times 2 positions and then
                    // clamping to the last chip. Example with 5 chips in 3 rows: from chip 0, up
                    // gives -2 + 6 = 4; from chip 3, down gives 5, clamped to 4.
                    if (chipCount >= 3)
                    {
                        int rows = chipCount + 1 >> 1;
                        if (upDown || key2Down)
                        {
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                            resetKeys();
                            betCursor -= 2;
                            if (betCursor < 0)
                            {
                                betCursor += rows * 2;
                            }
                            if (betCursor >= chipCount)
                            {
                                betCursor = chipCount - 1;
                            }
                        }
                        if (downDown || key8Down)
                        {
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                            resetKeys();
                            betCursor += 2;
                            if (betCursor >= rows * 2)
                            {
                                betCursor -= rows * 2;
                            }
                            if (betCursor >= chipCount)
                            {
                                betCursor = chipCount - 1;
                            }
                        }
                    }
                    if (fireDown || key5Down)
                    {
                        fireDown = false;
                        key5Down = false;
                        frameCount = 0;
                        // The amounts must match the chip labels drawn in drawTable for the same
                        // position.
                        if (betCursor == 0)
                        {
                            bet = 10;
                        }
                        if (betCursor == 1)
                        {
                            bet = 30;
                        }
                        if (betCursor == 2)
                        {
                            bet = 50;
                        }
                        if (betCursor == 3)
                        {
                            bet = 100;
                        }
                        if (betCursor == 4)
                        {
                            bet = 200;
                        }
                        if (betCursor == 5)
                        {
                            bet = 250;
                        }
                        // Message 50 is set before the deal; dealCards replaces it when a natural
                        // ends the hand at once.
                        loadPageText(50);
                        dealCards();
                        if (soundMode == 2 && soundOn)
                        {
                            cashSound.play();
                        }
                        // The hit button is selected first, and betting ends so the next frames
                        // handle the player's turn.
                        cursor = 1;
                        betting = false;
                    }
                }
                else
                {
                    if (leftDown || key4Down)
                    {
                        leftDown = false;
                        key4Down = false;
                        if (soundMode == 2 && soundOn)
                        {
                            selectSound.play();
                        }
                        // Without double down the cursor cycles between 1 and 2 only: from 1 left
                        // gives 0, which is below 1, so 2.
                        cursor--;
                        if (canDouble)
                        {
                            if (cursor < 0)
                            {
                                cursor = 2;
                            }
                        }
                        else if (cursor < 1)
                        {
                            cursor = 2;
                        }
                    }
                    if (rightDown || key6Down)
                    {
                        resetKeys();
                        if (soundMode == 2 && soundOn)
                        {
                            selectSound.play();
                        }
                        cursor++;
                        if (canDouble)
                        {
                            if (cursor > 2)
                            {
                                cursor = 0;
                            }
                        }
                        else if (cursor > 2)
                        {
                            cursor = 1;
                        }
                    }
                    // Message timing of the player's turn, counted from the deal: the deal message
                    // is cleared at frame 150, message 100 appears at 200 and is cleared at 400.
                    if (frameCount == 150)
                    {
                        loadPageText(-1);
                    }
                    if (frameCount == 200)
                    {
                        loadPageText(100);
                    }
                    if (frameCount == 400)
                    {
                        loadPageText(-1);
                    }
                    if (fireDown || key5Down)
                    {
                        fireDown = false;
                        key5Down = false;
                        if (soundMode == 2 && soundOn)
                        {
                            selectSound.play();
                        }
                        if (cursor == 0 && canDouble)
                        {
                            // Double down: one more card, then the dealer plays
                            playerCards[playerCardCount] = drawCard();
                            // The doubled stake is what the outcome states later add or subtract,
                            // and the dealer plays next unless the extra card busts.
                            playerCardCount++;
                            bet <<= 1;
                            if (evaluateHand() == 7)
                            {
                                loadPageText(60 + nextRandom(9));
                                state = 21;
                                frameCount = 0;
                            }
                            else
                            {
                                loadPageText(51);
                                state = 19;
                                frameCount = 0;
                            }
                        }
                        else if (cursor == 1)
                        {
                            // Hit
                            playerCards[playerCardCount] = drawCard();
                            // A bust ends the hand in state 21; exactly 21 hands over to the
                            // dealer at once. Both cannot happen together.
                            playerCardCount++;
                            loadPageText(-1);
                            if (evaluateHand() == 7)
                            {
                                frameCount = 0;
                                loadPageText(60 + nextRandom(9));
                                state = 21;
                            }
                            if (handValue(true) == 21)
                            {
                                loadPageText(51);
                                state = 19;
                                frameCount = 0;
                            }
                        }
                        else if (cursor == 2)
                        {
                            // Stand
                            loadPageText(51);
                            // Standing passes play to the dealer with message 51 and a fresh frame
                            // count.
                            state = 19;
                            frameCount = 0;
                        }
                        // Any action removes double down and puts the cursor back on hit.
                        canDouble = false;
                        cursor = 1;
                    }
                }
            }
            else if (softLeftDown)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSound.play();
                }
                // Leaving from pause stores the bankroll without the stake, which has not yet been
                // lost.
                savedBankroll = bankroll;
                setSetting(6, savedBankroll);
                saveRecords();
                onTick(8);
            }
            else if (softRightDown)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSound.play();
                }
                paused = false;
                softRightDown = false;
                setHints(28, 6, -1);
            }
        }
        else if (state != 20 && state != 21 && state != 22)
        {
            // Outcome states 23, 24, 25, 27 and 28 are handled by the else at the end of this
            // chain; 20, 21 and 22 by the outer else further down.
            if (state != 23 && state != 24 && state != 25 && state != 27 && state != 28)
            {
                if (state == 29)
                {
                    if (!paused)
                    {
                        if (softRightDown)
                        {
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                            paused = true;
                            softRightDown = false;
                            setHints(1, 2, -1);
                        }
                        else if (frameCount > 100)
                        {
                            // After 100 frames a won run goes through a transition to the reward
                            // state 17.
                            showTransition = true;
                            stopMusic();
                            onTick(17);
                        }
                    }
                    else
                    {
                        frameCount--;
                        if (softLeftDown)
                        {
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                            savedBankroll = bankroll;
                            setSetting(6, savedBankroll);
                            saveRecords();
                            onTick(8);
                        }
                        else if (softRightDown)
                        {
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                            paused = false;
                            softRightDown = false;
                            setHints(28, 6, -1);
                        }
                    }
                }
                else if (state == 30)
                {
                    if (!paused)
                    {
                        if (softRightDown)
                        {
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                            paused = true;
                            softRightDown = false;
                            setHints(1, 2, -1);
                        }
                        else if (frameCount > 100)
                        {
                            // After 100 frames a lost run goes through a transition back to the
                            // menu.
                            showTransition = true;
                            stopMusic();
                            onTick(8);
                        }
                    }
                    else
                    {
                        frameCount--;
                        if (softLeftDown)
                        {
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                            savedBankroll = bankroll;
                            setSetting(6, savedBankroll);
                            saveRecords();
                            onTick(8);
                        }
                        else if (softRightDown)
                        {
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                            paused = false;
                            softRightDown = false;
                            setHints(28, 6, -1);
                        }
                    }
                }
                else if (state == 1)
                {
                    // Loading screen: one resource group per step
                    int delay = 2;
                    // Step 11 loads nothing and only waits 60 frames when the still logo is shown.
                    if (loadStep == 11)
                    {
                        delay = 60;
                    }
                    int progress;
                    int target;
                    // With the animated logo a step runs only once the sprite reaches frame 18,
                    // and each step moves it two frames on; with the still logo each step waits
                    // delay frames. Both also need frameCount above 2.
                    if (hasAnimatedLogo)
                    {
                        progress = animSprite.frameIndex;
                        target = 18;
                    }
                    else
                    {
                        progress = frameCount;
                        target = delay;
                    }
                    if (progress >= target)
                    {
                        if (frameCount > 2)
                        {
                            if (hasAnimatedLogo)
                            {
                                animSprite.advance();
                                animSprite.advance();
                            }
                            frameCount = 0;
                            if (loadStep == 0)
                            {
                                language = 0;
                                strBuffer = new StringBuffer("A");
                                strBuffer.setLength(5);
                                // Setting 0 is 0 on the first start: defaults are written and
                                // saved. Otherwise the gallery count, the saved bankroll and the
                                // five characters are read back.
                                if (getSetting(0) == 0)
                                {
                                    setSetting(0, 1);
                                    for (int i = 1; i < 5; i++)
                                    {
                                        strBuffer.setCharAt(i, ' ');
                                    }
                                    for (int i = 0; i < 5; i++)
                                    {
                                        setSetting(4 + i, strBuffer.charAt(i));
                                    }
                                    galleryCount = 0;
                                    setSetting(5, galleryCount);
                                    savedBankroll = 0;
                                    setSetting(6, savedBankroll);
                                    setSetting(7, 0);
                                    saveRecords();
                                }
                                else
                                {
                                    galleryCount = getSetting(5);
                                    savedBankroll = getSetting(6);
                                    for (int i = 0; i < 5; i++)
                                    {
                                        strBuffer.setCharAt(i, (char) getSetting(4 + i));
                                    }
                                }
                            }
                            if (loadStep == 1)
                            {
                                loadFonts();
                            }
                            if (loadStep == 2)
                            {
                                // Texts load in language 0 first so the language screen and soft
                                // key labels work before the stored language is known.
                                loadStrings(true);
                            }
                            if (loadStep == 3)
                            {
                                ResourceReader colors = loadChunk("C");
                                bgColor = colors.readInt();
                                bandColor = colors.readInt();
                                textColor = colors.readInt();
                                borderColor = colors.readInt();
                                highlightColor = colors.readInt();
                                accentColor = colors.readInt();
                                setHints(-1, -1, -1);
                                softKeyBarHeight = 13;
                            }
                            if (loadStep == 4)
                            {
                                cardImage = loadImage("CA");
                                // cardWidth is half the sheet because back and face share one
                                // image.
                                cardWidth = cardImage.getWidth() >> 1;
                                cardHeight = cardImage.getHeight();
                                suitImage = loadImage("CC");
                                rankImage = loadImage("CF");
                                betPanel = loadImage("PB");
                                cashPanel = loadImage("PC");
                                handPanel = loadImage("PP");
                            }
                            if (loadStep == 5)
                            {
                                btnSelLeft = loadImage("BSL");
                                btnSelCenter = loadImage("BSC");
                                btnSelRight = loadImage("BSR");
                            }
                            if (loadStep == 6)
                            {
                                btnLeft = loadImage("BNL");
                                btnCenter = loadImage("BNC");
                                btnRight = loadImage("BNR");
                                // Without a centre tile image, buttons use a height of 15.
                                if (btnCenter != null)
                                {
                                    buttonHeight = btnCenter.getHeight();
                                }
                                else
                                {
                                    buttonHeight = 15;
                                }
                            }
                            if (loadStep == 7)
                            {
                                musicTracks = new MidiPlayer[4];
                                musicTracks[0] = loadMusic("MMENU");
                                musicTracks[1] = loadMusic("MLOSE");
                                musicTracks[2] = loadMusic("MWIN");
                                musicTracks[3] = loadMusic("MINGAME");
                            }
                            if (loadStep == 8)
                            {
                                selectSound = loadSound("WSEL", 0);
                                cashSound = loadSound("WCASH", 0);
                            }
                            if (loadStep == 9)
                            {
                                icons = loadImage("ICONS");
                            }
                            // The last step opens the language choice on the first start, when
                            // setting 1 is 0, or else loads the stored language and shows splash
                            // state 3.
                            if (loadStep == 12)
                            {
                                if (getSetting(1) == 0)
                                {
                                    previousLanguage = -1;
                                    onTick(2);
                                    return;
                                }
                                language = getSetting(2);
                                loadStrings(false);
                                onTick(3);
                            }
                            // Steps 10 and 11 match no branch and only advance the counter.
                            loadStep++;
                        }
                    }
                    else if (hasAnimatedLogo)
                    {
                        animSprite.advance();
                    }
                }
                else if (state == 2)
                {
                    // Language selection
                    int languageCount = 7;
                    // Of the seven language slots only 0 and 2 have texts, so the do-while skips
                    // on to the next supported one. Example: from 0, next tries 1, which is
                    // skipped, and stops at 2.
                    if (rightDown || downDown || key8Down || key6Down)
                    {
                        resetKeys();
                        if (soundMode == 2 && soundOn && previousLanguage != -1)
                        {
                            selectSound.play();
                        }
                        boolean supported = false;
                        do
                        {
                            language++;
                            if (language >= languageCount)
                            {
                                language = 0;
                            }
                            if (language == 0)
                            {
                                supported = true;
                            }
                            if (language == 2)
                            {
                                supported = true;
                            }
                        }
                        while (!supported);
                        // The corner labels follow the highlighted language, from its group of
                        // four in labelStrings.
                        int labelBase = language << 2;
                        leftHint = labelStrings[labelBase + 2];
                        if (previousLanguage != -1)
                        {
                            rightHint = labelStrings[labelBase + 3];
                        }
                        else
                        {
                            rightHint = "";
                        }
                    }
                    if (leftDown || upDown || key4Down || key2Down)
                    {
                        resetKeys();
                        if (soundMode == 2 && soundOn && previousLanguage != -1)
                        {
                            selectSound.play();
                        }
                        boolean supported = false;
                        do
                        {
                            language--;
                            if (language < 0)
                            {
                                language = languageCount - 1;
                            }
                            if (language == 0)
                            {
                                supported = true;
                            }
                            if (language == 2)
                            {
                                supported = true;
                            }
                        }
                        while (!supported);
                        int labelBase = language << 2;
                        leftHint = labelStrings[labelBase + 2];
                        if (previousLanguage != -1)
                        {
                            rightHint = labelStrings[labelBase + 3];
                        }
                        else
                        {
                            rightHint = "";
                        }
                    }
                    if (fireDown || softLeftDown)
                    {
                        if (soundMode == 2 && soundOn && previousLanguage != -1)
                        {
                            selectSound.play();
                        }
                        // Confirming stores the choice, loads its texts, and moves on to the
                        // splash at the first start or back to options later.
                        setSetting(1, 1);
                        setSetting(2, language);
                        saveRecords();
                        loadStrings(false);
                        if (previousLanguage == -1)
                        {
                            showTransition = true;
                            onTick(3);
                        }
                        else
                        {
                            onTick(10);
                        }
                    }
                    if (softRightDown && previousLanguage != -1)
                    {
                        if (soundMode == 2 && soundOn)
                        {
                            selectSound.play();
                        }
                        // Cancelling only restores the index; the text table was not touched while
                        // browsing.
                        language = previousLanguage;
                        onTick(10);
                    }
                }
                else if (state == 3)
                {
                    // The splash ends after 50 frames or on fire.
                    if (frameCount > 50 || fireDown)
                    {
                        onTick(6);
                    }
                }
                else if (state == 4)
                {
                    logoTimer--;
                    if (logoTimer <= 0)
                    {
                        logoScrolling = false;
                        logoTimer = 20;
                    }
                    // Any key leaves the title for the menu.
                    if (keyDown)
                    {
                        onTick(8);
                    }
                }
                else if (state == 6)
                {
                    // Sound question: left soft key enables, right soft key disables
                    if (softLeftDown || fireDown || softRightDown)
                    {
                        // Fire and the left soft key switch sound on, the right soft key switches
                        // it off; the title follows through a transition.
                        if (softRightDown)
                        {
                            soundOn = false;
                        }
                        else
                        {
                            soundOn = true;
                        }
                        showTransition = true;
                        onTick(4);
                    }
                }
                else if (state == 7)
                {
                    if (frameCount > 4)
                    {
                        // The transition lasts five frames before the stored state is entered.
                        onTick(nextState);
                    }
                }
                else if (state == 16)
                {
                    if (galleryCount > 1)
                    {
                        if (rightDown || key6Down)
                        {
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                            // Browsing wraps around at both ends and re-enters state 16 so the new
                            // image is loaded.
                            galleryIndex++;
                            if (galleryIndex >= galleryCount)
                            {
                                galleryIndex = 0;
                            }
                            showTransition = true;
                            onTick(16);
                            return;
                        }
                        if (leftDown || key4Down)
                        {
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                            galleryIndex--;
                            if (galleryIndex < 0)
                            {
                                galleryIndex = galleryCount - 1;
                            }
                            showTransition = true;
                            onTick(16);
                            return;
                        }
                    }
                    if (softRightDown)
                    {
                        if (soundMode == 2 && soundOn)
                        {
                            selectSound.play();
                        }
                        showTransition = true;
                        onTick(8);
                    }
                }
                else if (state == 31)
                {
                    if (fireDown || key5Down)
                    {
                        if (soundMode == 2 && soundOn)
                        {
                            selectSound.play();
                        }
                        showTransition = true;
                        // Starts a new run with 500 after an unlocked image has been shown.
                        savedBankroll = 500;
                        onTick(13);
                    }
                }
                else if (state == 32)
                {
                    if (frameCount > 20)
                    {
                        // Every 20 frames the popup jumps to a new random spot.
                        frameCount = 0;
                        if (overlayImage != null)
                        {
                            popupX = nextRandom(screenW - overlayImage.getWidth());
                            popupY = nextRandom(screenH - overlayImage.getHeight());
                        }
                        else
                        {
                            popupX = nextRandom(screenW - 40);
                            popupY = nextRandom(screenH - 40);
                        }
                    }
                    if (fireDown || key5Down)
                    {
                        if (soundMode == 2 && soundOn)
                        {
                            selectSound.play();
                        }
                        showTransition = true;
                        savedBankroll = 500;
                        onTick(8);
                    }
                }
                else if (state == 8)
                {
                    // Main menu; items 3 and 5 are skipped
                    if (upDown || key2Down)
                    {
                        // The menu cursor skips items 3 and 5 and stays within 0 to 8; the select
                        // sound is muted when already at an end.
                        if (soundMode == 2 && soundOn && cursor != 0)
                        {
                            selectSound.play();
                        }
                        resetKeys();
                        cursor--;
                        if (cursor == 5)
                        {
                            cursor = 4;
                        }
                        if (cursor == 3)
                        {
                            cursor = 2;
                        }
                        if (cursor < 0)
                        {
                            cursor = 0;
                        }
                    }
                    if (downDown || key8Down)
                    {
                        if (soundMode == 2 && soundOn && cursor != 8)
                        {
                            selectSound.play();
                        }
                        resetKeys();
                        cursor++;
                        if (cursor == 3)
                        {
                            cursor = 4;
                        }
                        if (cursor == 5)
                        {
                            cursor = 6;
                        }
                        if (cursor >= 9)
                        {
                            cursor = 8;
                        }
                    }
                    // The continue item has no left label while no run can be continued.
                    if (cursor == 1 && galleryCount == 0 && savedBankroll == 0)
                    {
                        leftHint = "";
                    }
                    else
                    {
                        leftHint = getString(4);
                    }
                    if (fireDown || key5Down || softLeftDown)
                    {
                        resetKeys();
                        if (cursor == 0)
                        {
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                            // A new game with nothing to lose goes straight to the intro;
                            // otherwise confirmation state 9 is entered without onTick, keeping
                            // the menu images.
                            if (galleryCount == 0 && savedBankroll == 0)
                            {
                                savedBankroll = 500;
                                showTransition = true;
                                onTick(34);
                            }
                            else
                            {
                                setHints(1, 2, -1);
                                pageLines = wrapText(140, screenW - 10, 16);
                                state = 9;
                            }
                        }
                        else if (cursor == 1 && (galleryCount != 0 || savedBankroll != 0))
                        {
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                            showTransition = true;
                            onTick(13);
                        }
                        else if (cursor == 2)
                        {
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                            showTransition = true;
                            galleryIndex = 0;
                            onTick(16);
                        }
                        else if (cursor == 4)
                        {
                            showTransition = true;
                            onTick(10);
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                        }
                        else if (cursor == 6)
                        {
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                            showTransition = true;
                            onTick(15);
                        }
                        else if (cursor == 7)
                        {
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                            showTransition = true;
                            onTick(14);
                        }
                        else if (cursor == 8)
                        {
                            stopMusic();
                            saveRecords();
                            exitApp();
                        }
                        return;
                    }
                }
                else if (state == 9)
                {
                    // Confirm starting a new game over the saved one
                    if (softLeftDown)
                    {
                        // A confirmed new game clears the gallery progress and setting 7 and
                        // starts with 500.
                        galleryCount = 0;
                        setSetting(5, galleryCount);
                        setSetting(7, 0);
                        savedBankroll = 500;
                        setSetting(6, savedBankroll);
                        saveRecords();
                        showTransition = true;
                        onTick(34);
                    }
                    else if (softRightDown)
                    {
                        // Back to the menu by setting state directly, so the loaded images and
                        // cursor stay as they were.
                        resetKeys();
                        setHints(4, -1, -1);
                        state = 8;
                    }
                }
                else if (state == 10)
                {
                    // Options
                    if (upDown || key2Down)
                    {
                        // The options cursor stays within its two rows.
                        if (soundMode == 2 && soundOn && cursor != 0)
                        {
                            selectSound.play();
                        }
                        resetKeys();
                        cursor--;
                        if (cursor < 0)
                        {
                            cursor = 0;
                        }
                    }
                    if (downDown || key8Down)
                    {
                        if (soundMode == 2 && soundOn && cursor != 1)
                        {
                            selectSound.play();
                        }
                        resetKeys();
                        cursor++;
                        if (cursor >= 2)
                        {
                            cursor = 1;
                        }
                    }
                    if (fireDown || key5Down || softLeftDown)
                    {
                        fireDown = false;
                        softLeftDown = false;
                        key5Down = false;
                        if (cursor == 0)
                        {
                            // Cycle: off -> music -> effects -> off
                            if (!soundOn)
                            {
                                soundOn = true;
                                soundMode = 1;
                                playMusic(0);
                            }
                            else if (soundMode == 1)
                            {
                                stopMusic();
                                soundMode = 2;
                            }
                            else
                            {
                                // Turning sound off resets soundMode to 1; playMusic then finds
                                // sound off and starts nothing.
                                soundOn = false;
                                soundMode = 1;
                                playMusic(0);
                            }
                            // The select sound is heard only when effects were just switched on.
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                        }
                        if (cursor == 1)
                        {
                            if (soundMode == 2 && soundOn)
                            {
                                selectSound.play();
                            }
                            // Remembers the current language so the language screen can offer to
                            // go back to it.
                            previousLanguage = language;
                            onTick(2);
                        }
                    }
                    if (softRightDown)
                    {
                        if (soundMode == 2 && soundOn)
                        {
                            selectSound.play();
                        }
                        softRightDown = false;
                        // Leaving options stores soundMode and saves.
                        setSetting(3, soundMode);
                        saveRecords();
                        showTransition = true;
                        onTick(8);
                    }
                }
                else if (state != 14 && state != 15)
                {
                    if (state == 34 && (fireDown || key5Down || softLeftDown))
                    {
                        // Any confirm key on the intro starts the table.
                        onTick(13);
                    }
                }
                else if (softRightDown)
                {
                    // The two text pages return to the menu on the right soft key.
                    if (soundMode == 2 && soundOn)
                    {
                        selectSound.play();
                    }
                    showTransition = true;
                    onTick(8);
                }
            }
            else if (!paused)
            {
                if (softRightDown)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        selectSound.play();
                    }
                    paused = true;
                    softRightDown = false;
                    setHints(1, 2, -1);
                }
                else if (frameCount > 50)
                {
                    // After 50 frames the outcome is settled: states 23 and 25 subtract the stake
                    // and end the run at 5 or less; state 24 adds it and ends the run at 1000 or
                    // more; ties change nothing.
                    if (state == 23)
                    {
                        bankroll -= bet;
                        if (bankroll <= 5)
                        {
                            endRound(false);
                            return;
                        }
                    }
                    else if (state == 24)
                    {
                        bankroll += bet;
                        if (bankroll >= 1000)
                        {
                            endRound(true);
                            return;
                        }
                    }
                    else if (state == 25)
                    {
                        bankroll -= bet;
                        if (bankroll <= 5)
                        {
                            endRound(false);
                            return;
                        }
                    }
                    // Back to betting by setting state directly, so the table background stays
                    // loaded.
                    cursor = 0;
                    state = 13;
                    betting = true;
                    bet = 0;
                    loadPageText(40);
                    setHints(28, 6, -1);
                }
            }
            else
            {
                frameCount--;
                if (softLeftDown)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        selectSound.play();
                    }
                    // Quitting during a lost outcome still deducts the stake, and a bankroll of 5
                    // or less is saved as 0.
                    if (state == 23 || state == 25)
                    {
                        bankroll -= bet;
                        if (bankroll <= 5)
                        {
                            bankroll = 0;
                        }
                    }
                    savedBankroll = bankroll;
                    setSetting(6, savedBankroll);
                    saveRecords();
                    onTick(8);
                }
                else if (softRightDown)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        selectSound.play();
                    }
                    paused = false;
                    softRightDown = false;
                    setHints(28, 6, -1);
                }
            }
        }
        else if (!paused)
        {
            if (softRightDown)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSound.play();
                }
                paused = true;
                softRightDown = false;
                setHints(1, 2, -1);
            }
            else if (frameCount > 50)
            {
                // State 20 pays 3:2 rounded down by the shift: a bet of 30 adds 45, a bet of 10
                // adds 15.
                if (state == 20)
                {
                    // Blackjack pays 3:2
                    bankroll += bet * 3 >> 1;
                    if (bankroll >= 1000)
                    {
                        endRound(true);
                        return;
                    }
                }
                else if (state == 22)
                {
                    bankroll += bet;
                    if (bankroll >= 1000)
                    {
                        endRound(true);
                        return;
                    }
                }
                else if (state == 21)
                {
                    bankroll -= bet;
                    if (bankroll <= 5)
                    {
                        endRound(false);
                        return;
                    }
                }
                cursor = 0;
                state = 13;
                betting = true;
                bet = 0;
                loadPageText(40);
                setHints(28, 6, -1);
            }
        }
        else
        {
            frameCount--;
            if (softLeftDown)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSound.play();
                }
                // Quitting during a player bust still deducts the stake, and 5 or less is saved as
                // 0.
                if (state == 21)
                {
                    bankroll -= bet;
                    if (bankroll <= 5)
                    {
                        bankroll = 0;
                    }
                }
                savedBankroll = bankroll;
                setSetting(6, savedBankroll);
                saveRecords();
                onTick(8);
            }
            else if (softRightDown)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSound.play();
                }
                paused = false;
                softRightDown = false;
                setHints(28, 6, -1);
            }
        }
    }

    /**
     * Fills bands 2 pixels wide from startColor to endColor across width pixels starting at
     * startX, as rows spanning the screen width when isVertical, else as columns spanning its
     * height. Each channel keeps 8 fractional bits. width must be 2 or more, since width / 2 is
     * used as a divisor.
     */
    private void fillGradient(Graphics gradGraphics, int startX, int width, int startColor, int endColor,
                              boolean isVertical)
    {
        int red = (startColor & 0xff0000) >> 8;
        int green = startColor & 0xff00;
        int blue = (startColor & 0xff) << 8;
        int endRed = (endColor & 0xff0000) >> 8;
        int endGreen = endColor & 0xff00;
        int endBlue = (endColor & 0xff) << 8;
        int redDiff = endRed - red;
        int greenDiff = endGreen - green;
        int blueDiff = endBlue - blue;
        int bandSize = 2;
        int steps = width >> 1;
        // Example: black to 0xFF0000 over 100 pixels moves red from 0 to 65280 in 50 steps of
        // 1305, about 5 colour levels per band.
        int redStep = redDiff / steps;
        int greenStep = greenDiff / steps;
        int blueStep = blueDiff / steps;
        int endX = width + startX;
        if (isVertical)
        {
            for (; startX < endX; startX += bandSize)
            {
                gradGraphics.setColor(red >> 8, green >> 8, blue >> 8);
                gradGraphics.fillRect(0, startX, screenW, bandSize);
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }

            // For an even width the loop stops exactly at endX and one more line, 1 pixel wide, is
            // drawn there in the last colour.
            if (startX == endX)
            {
                gradGraphics.setColor(red >> 8, green >> 8, blue >> 8);
                gradGraphics.fillRect(0, startX, screenW, 1);
            }
        }
        else
        {
            for (; startX < endX; startX += bandSize)
            {
                gradGraphics.setColor(red >> 8, green >> 8, blue >> 8);
                gradGraphics.fillRect(startX, 0, bandSize, screenH);
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }

            if (startX == endX)
            {
                gradGraphics.setColor(red >> 8, green >> 8, blue >> 8);
                gradGraphics.fillRect(startX, 0, 1, screenH);
            }
        }

    }

    /**
     * Draws the current state. Besides drawing, it moves cursor in the scrolling pages and the
     * popup while up or down is flagged.
     */
    public void render(Graphics graphics)
    {
        graphics.setClip(0, 0, screenW, screenH);
        if (state == 34)
        {
            if (background != null)
            {
                graphics.drawImage(background, screenW - background.getWidth() >> 1, screenH - background
                        .getHeight() >> 1, 20);
            }
            else
            {
                graphics.setColor(bgColor);
                graphics.fillRect(0, 0, screenW, screenH);
            }

            int textY;
            // The intro text sits at the bottom with room for two extra lines; if that does not
            // fit, it starts at the top.
            if ((pageLines.length + 2) * (smallLineHeight + 1) < screenH)
            {
                textY = screenH - (smallLineHeight + 1) * (pageLines.length + 2) + 1 + smallLineHeight;
            }
            else
            {
                textY = 0;
            }

            graphics.setClip(0, 0, screenW, screenH);
            graphics.setColor(0);
            // The hatched shade is sized from the text top, so it grows with the number of lines.
            int shadeHeight = screenH - textY + smallLineHeight + 2;
            int shadeTop = screenH - shadeHeight;
            int lineEndX = 1;
            int lineY;
            for (lineY = screenH - 1; lineY > shadeTop; lineY -= 2)
            {
                graphics.drawLine(0, lineY, lineEndX, screenH);
                lineEndX += 2;
            }
            int shadeY = lineY;
            for (int x = 0; x < screenW; x += 2)
            {
                graphics.drawLine(x, shadeY, lineEndX, screenH);
                lineEndX += 2;
            }
            for (int n = 0; n < pageLines.length; n++)
            {
                drawText(graphics, pageLines[n], screenW - measureText(pageLines[n], 0, false) >> 1, textY, 0, 16, 0, 0);
                textY += smallLineHeight + 1;
            }
        }
        else if (state == 13)
        {
            if (background != null)
            {
                graphics.drawImage(background, screenW - background.getWidth() >> 1, screenH - background
                        .getHeight() >> 1, 20);
            }
            else
            {
                graphics.setColor(bgColor);
                graphics.fillRect(0, 0, screenW, screenH);
            }

            // Holding the left soft key outside pause shows only the background.
            if (softLeftDown && !paused)
            {
                return;
            }

            // The cash shown leaves out the stake.
            drawTable(graphics, bet, bankroll - bet, true);
            if (paused)
            {
                graphics.setClip(0, 0, screenW, screenH);
                graphics.setColor(borderColor);
                int boxY = screenH - smallLineHeight - softKeyBarHeight >> 1;
                graphics.fillRect(0, boxY - 6, screenW, smallLineHeight + 12);
                // On a screen 96 pixels wide, string 37 replaces string 27 in the pause box.
                if (screenW == 96)
                {
                    drawStyledText(graphics, 37, 0, boxY, -1);
                }
                else
                {
                    drawStyledText(graphics, 27, 0, boxY, -1);
                }
            }
        }
        else if (state != 19 && state != 30 && state != 29)
        {
            if (state != 20 && state != 21 && state != 22
                    && state != 23 && state != 24 && state != 25
                    && state != 27 && state != 28)
            {
                if (state == 1)
                {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenW, screenH);
                    if (hasAnimatedLogo)
                    {
                        animSprite.paintAt(graphics, screenW - animSprite.getWidth() >> 1, screenH - animSprite.getHeight() >> 1);
                    }
                    else
                    {
                        graphics.drawImage(background, screenW / 2 - background.getWidth() / 2, screenH / 2 - background.getHeight() / 2, 20);
                    }
                }
                else if (state == 2)
                {
                    int labelBase = language << 2;
                    drawBackground(graphics);
                    String title = labelStrings[labelBase + 1];
                    int spacing = 1;
                    boolean bigText = true;
                    // The title fits by trying the big font with spacing 1, then 0, then the small
                    // font with spacing 2 and finally 1.
                    if (measureText(title, spacing, true) > screenW - 4)
                    {
                        spacing = 0;
                        if (measureText(title, spacing, true) > screenW - 4)
                        {
                            spacing = 2;
                            bigText = false;
                            if (measureText(title, spacing, false) > screenW - 4)
                            {
                                spacing = 1;
                            }
                        }
                    }

                    if (bigText)
                    {
                        drawText(graphics, title, 0, 2, spacing, 0, 1, screenW - measureText(title, spacing, bigText));
                    }
                    else
                    {
                        drawText(graphics, title, 0, 2, spacing, 16, 1, screenW - measureText(title, spacing, bigText));
                    }

                    // The language name sits at 100/208 of the screen height.
                    int nameY = screenH * 100 / 208;
                    String languageName = labelStrings[labelBase];
                    drawText(graphics, languageName, screenW - measureText(languageName, 1, true) >> 1, nameY - 1, 1, 0, 0, 0);
                    // The arrows blink, 4 frames on and 4 off; the overlay holds two arrows side
                    // by side, the left half drawn at the left edge and the right half at the
                    // right edge.
                    if (overlayImage != null && frameCount % 8 < 4)
                    {
                        int arrowY = screenH - overlayImage.getHeight() >> 1;
                        graphics.setClip(2, arrowY, overlayImage.getWidth() >> 1, overlayImage.getHeight());
                        graphics.drawImage(overlayImage, 2, arrowY, 20);
                        graphics.setClip(screenW - 2 - (overlayImage.getWidth() >> 1), arrowY, overlayImage.getWidth() >> 1, overlayImage.getHeight());
                        graphics.drawImage(overlayImage, screenW - 2 - overlayImage.getWidth(), arrowY, 20);
                    }
                }
                else if (state == 3)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenW, screenH);
                    graphics.drawImage(background, screenW - background.getWidth() >> 1, screenH - background
                            .getHeight() >> 1, 20);
                }
                else if (state == 4)
                {
                    if (titleImagesLoaded)
                    {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenW, screenH);
                        if (background != null)
                        {
                            graphics.drawImage(background, screenW - background.getWidth() >> 1, screenH - background
                                    .getHeight() >> 1, 20);
                        }

                        if (overlayImage != null)
                        {
                            graphics.drawImage(overlayImage, screenW - overlayImage.getWidth() >> 1, screenH - overlayImage
                                    .getHeight(), 20);
                        }
                    }
                    else
                    {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenW, screenH);
                        if (logoScrolling)
                        {
                            // The logo is raised by screenH times logoTimer / 20; example:
                            // logoTimer 10 on a 208 pixel screen raises it by 104 pixels.
                            graphics.drawImage(background, screenW - background.getWidth() >> 1, (screenH - background
                                    .getHeight() >> 1) - screenH * logoTimer / 20, 20);
                        }
                        else
                        {
                            graphics.drawImage(background, screenW - background.getWidth() >> 1, screenH - background
                                    .getHeight() >> 1, 20);
                        }
                    }

                    drawText(graphics, getString(10), screenW - measureText(getString(10), 0, false) >> 1, screenH - smallLineHeight - 4, 0, 16, 0, 0);
                }
                else if (state == 6)
                {
                    drawBackground(graphics);
                    int lineStep = smallLineHeight;
                    lineStep += 4;
                    int textHeight = pageLines.length * lineStep;
                    // The text block starts near the middle but not above 5 pixels, and is pushed
                    // up if it would run into the labels at the bottom.
                    int textY = (screenH - lineStep >> 1) - smallLineHeight;
                    if (textY < 5)
                    {
                        textY = 5;
                    }

                    int overflow = textY + textHeight + 5 - (screenH - smallLineHeight - 6);
                    if (overflow > 0)
                    {
                        textY -= overflow;
                    }

                    for (int n = 0; n < pageLines.length; ++n)
                    {
                        String line = pageLines[n];
                        drawText(graphics, line, 0, textY, 1, 16, 1, screenW - measureText(line, 1, false));
                        textY += lineStep;
                    }

                    // Strings 1 and 2 are drawn in the bottom corners, matching the soft keys that
                    // answer the question.
                    drawText(graphics, getString(1), 2, screenH - smallLineHeight - 2, 1, 16, 0, 0);
                    String noText = getString(2);
                    drawText(graphics, noText, screenW - 2 - measureText(noText, 1, false), screenH - smallLineHeight - 2, 1, 16, 0, 0);
                }
                else if (state == 8)
                {
                    drawBackground(graphics);
                    if (overlayImage != null)
                    {
                        graphics.drawImage(overlayImage, screenW - overlayImage.getWidth() >> 1, 2, 20);
                    }

                    int maxWidth = 0;
                    for (int item = 0; item < 9; ++item)
                    {
                        if (item == 3)
                        {
                            item = 4;
                        }

                        if (item == 5)
                        {
                            item = 6;
                        }

                        int textIndex = 23;
                        if (item == 1)
                        {
                            textIndex = 24;
                        }

                        if (item == 2)
                        {
                            textIndex = 31;
                        }

                        if (item == 4)
                        {
                            textIndex = 14;
                        }

                        if (item == 5)
                        {
                            textIndex = 38;
                        }

                        if (item == 6)
                        {
                            textIndex = 120;
                        }

                        if (item == 7)
                        {
                            textIndex = 22;
                        }

                        if (item == 8)
                        {
                            textIndex = 5;
                        }

                        String itemText = getString(textIndex);
                        int spacing = 1;
                        boolean bigText = true;
                        if (measureText(itemText, spacing, true) > screenW - 4)
                        {
                            spacing = 0;
                            if (measureText(itemText, spacing, true) > screenW - 4)
                            {
                                spacing = 2;
                                bigText = false;
                                if (measureText(itemText, spacing, false) > screenW - 4)
                                {
                                    spacing = 1;
                                }
                            }
                        }

                        int width = measureText(itemText, spacing, bigText);
                        if (width > maxWidth)
                        {
                            maxWidth = width;
                        }
                    }

                    maxWidth += 10;
                    int left = 2;
                    int right = screenW - 2;
                    int top = 2;
                    int rowGap = 2;
                    if (overlayImage != null)
                    {
                        // The list starts below the menu title image when it loaded.
                        top = overlayImage.getHeight() + 7;
                    }

                    int bottom = screenH - top;
                    int rowHeight = bigLineHeight + rowGap;
                    if (rowHeight < bigLineHeight + 2)
                    {
                        rowHeight = bigLineHeight + 2;
                    }

                    int rowY = top + rowHeight;
                    int item = 0;
                    // lastItem is the cursor plus half the rows that fit, capped at the last item;
                    // counting how far its row would fall below bottom gives the first item to
                    // draw.
                    int visibleRows = (bottom - rowY) / rowHeight;
                    int lastItem = cursor + (visibleRows >> 1);
                    if (lastItem >= 9)
                    {
                        lastItem = 8;
                    }

                    // Scroll so that the cursor stays visible
                    for (int testY = rowY + lastItem * rowHeight; testY > bottom; testY -= rowHeight)
                    {
                        ++item;
                    }

                    // The first item drawn is never past the cursor, so the cursor row stays on
                    // screen.
                    if (item > cursor)
                    {
                        item = cursor;
                    }

                    // '{' is drawn above the list when items are hidden above it, and '}' below
                    // when more follow.
                    if (item != 0)
                    {
                        drawText(graphics, "{", left, rowY - rowHeight, 0, 4, 1, right - measureText("{", 0, true));
                    }

                    for (; item < 9; item++)
                    {
                        if (item == 3)
                        {
                            item = 4;
                        }

                        if (item == 5)
                        {
                            item = 6;
                        }

                        int textIndex = 23;
                        if (item == 1)
                        {
                            textIndex = 24;
                        }

                        if (item == 2)
                        {
                            textIndex = 31;
                        }

                        if (item == 3)
                        {
                            textIndex = 12;
                        }

                        if (item == 4)
                        {
                            textIndex = 14;
                        }

                        if (item == 5)
                        {
                            textIndex = 38;
                        }

                        if (item == 6)
                        {
                            textIndex = 120;
                        }

                        if (item == 7)
                        {
                            textIndex = 22;
                        }

                        if (item == 8)
                        {
                            textIndex = 5;
                        }

                        String itemText = getString(textIndex);
                        int spacing = 1;
                        boolean bigText = true;
                        int yOffset = 0;
                        if (measureText(itemText, spacing, true) > screenW - 4)
                        {
                            spacing = 0;
                            if (measureText(itemText, spacing, true) > screenW - 4)
                            {
                                spacing = 2;
                                bigText = false;
                                yOffset = 1;
                                if (measureText(itemText, spacing, false) > screenW - 4)
                                {
                                    spacing = 1;
                                }
                            }
                        }

                        int style = 0;
                        if (item == cursor)
                        {
                            style = 4;
                        }

                        if (bigText)
                        {
                            // Items are centred between 2 pixels from the left and 2 from the
                            // right; the cursor item uses style 4, and small-font items add 16 to
                            // the style.
                            drawText(graphics, itemText, left, rowY + yOffset, spacing, style, 1, right - measureText(itemText, spacing, bigText));
                        }
                        else
                        {
                            style += 16;
                            drawText(graphics, itemText, left, rowY + yOffset, spacing, style, 1, right - measureText(itemText, spacing, bigText));
                        }

                        rowY += rowHeight;
                        if (rowY >= bottom)
                        {
                            break;
                        }
                    }

                    if (++item < 9)
                    {
                        drawText(graphics, "}", left, rowY - 8, 0, 4, 1, right - measureText("}", 0, true));
                    }
                }
                else if (state == 9)
                {
                    drawBackground(graphics);
                    int lineStep = smallLineHeight;
                    lineStep += 4;
                    int textHeight = pageLines.length * lineStep;
                    int textY = (screenH - lineStep >> 1) - smallLineHeight;
                    if (textY < 5)
                    {
                        textY = 5;
                    }

                    int overflow = textY + textHeight + 5 - (screenH - smallLineHeight - 6);
                    if (overflow > 0)
                    {
                        textY -= overflow;
                    }

                    graphics.setClip(0, 0, screenW, screenH);

                    for (int n = 0; n < pageLines.length; ++n)
                    {
                        String line = pageLines[n];
                        drawText(graphics, line, 0, textY, 1, 16, 1, screenW - measureText(line, 1, false));
                        textY += lineStep;
                    }
                }
                else
                {
                    if (state != 14 && state != 15)
                    {
                        if (state == 10)
                        {
                            drawBackground(graphics);
                            int minTop = 20;
                            int bottomMargin = 40;
                            int topBase = 60;
                            int rowGap = 4;
                            // Layout is scaled to a 208 pixel reference height; example: a 160
                            // pixel screen puts the top at 60 * 160 / 208 = 46.
                            int top = topBase * screenH / 208;
                            if (top < minTop)
                            {
                                top = minTop;
                            }
                            int bottom = screenH - bottomMargin;
                            int rowHeight = (bigLineHeight + rowGap) * screenH / 208;
                            if (rowHeight < bigLineHeight + 2)
                            {
                                rowHeight = bigLineHeight + 2;
                            }
                            graphics.setClip(0, 30, screenW, screenH);
                            graphics.setColor(borderColor);
                            int rowY = top + rowHeight;
                            int item = 0;
                            int visibleRows = (bottom - rowY) / rowHeight;
                            int lastItem = cursor + (visibleRows >> 1);
                            if (lastItem >= 2)
                            {
                                lastItem = 1;
                            }
                            for (int testY = rowY + lastItem * rowHeight; testY >= bottom; testY -= rowHeight)
                            {
                                item++;
                            }
                            if (item > cursor)
                            {
                                item = cursor;
                            }
                            if (item != 0)
                            {
                                drawText(graphics, "{", 0, rowY - rowHeight, 0, 4, 1, screenW - measureText("{", 0, true));
                            }
                            for (; item < 2; item++)
                            {
                                int labelIndex = 15;
                                int valueIndex = -1;
                                if (item == 0)
                                {
                                    // The sound row shows string 18 when off, 16 for music and 17
                                    // for effects.
                                    if (!soundOn)
                                    {
                                        valueIndex = 18;
                                    }
                                    else if (soundMode == 1)
                                    {
                                        valueIndex = 16;
                                    }
                                    else
                                    {
                                        valueIndex = 17;
                                    }
                                }
                                if (item == 1)
                                {
                                    labelIndex = 19;
                                    valueIndex = 26;
                                }
                                String label = getString(labelIndex);
                                String value = "";
                                if (valueIndex != -1)
                                {
                                    value = getString(valueIndex);
                                }
                                String line = label;
                                // Comparing value with "" by reference works because value is
                                // either the literal or a table string.
                                if (value != "")
                                {
                                    line = line + " " + value;
                                }
                                int splitLine = 0;
                                int spacing = 1;
                                boolean bigText = true;
                                if (measureText(line, spacing, true) > screenW - 4)
                                {
                                    spacing = 0;
                                    if (measureText(line, spacing, true) > screenW - 4)
                                    {
                                        spacing = 1;
                                        bigText = false;
                                        if (measureText(line, spacing, false) > screenW - 4 && value != "")
                                        {
                                            // Too wide: show the value on its own line
                                            splitLine = 1;
                                            line = label;
                                        }
                                    }
                                }
                                int style = 0;
                                if (item == cursor)
                                {
                                    style = 4;
                                }
                                if (bigText)
                                {
                                    drawText(graphics, line, 0, rowY, spacing, style, 1, screenW - measureText(line, spacing, bigText));
                                }
                                else
                                {
                                    style += 16;
                                    drawText(graphics, line, 0, rowY, spacing, style, 1, screenW - measureText(line, spacing, bigText));
                                }
                                if (splitLine == 1)
                                {
                                    rowY += rowHeight;
                                    if (bigText)
                                    {
                                        drawText(graphics, value, 0, rowY, spacing, style, 1, screenW - measureText(value, spacing, bigText));
                                    }
                                    else
                                    {
                                        style += 16;
                                        drawText(graphics, value, 0, rowY, spacing, style, 1, screenW - measureText(value, spacing, bigText));
                                    }
                                }
                                rowY += rowHeight;
                                if (rowY >= bottom)
                                {
                                    break;
                                }
                            }
                            if (++item < 2)
                            {
                                drawText(graphics, "}", 0, rowY, 0, 4, 1, screenW - measureText("}", 0, true));
                            }
                        }
                        else if (state == 7)
                        {
                            graphics.setClip(0, 0, screenW, screenH);
                            graphics.setColor(bandColor);
                            graphics.fillRect(0, screenH - softKeyBarHeight, screenW, softKeyBarHeight);
                            graphics.setColor(borderColor);
                            graphics.fillRect(0, screenH - softKeyBarHeight - 1, screenW, 1);
                        }
                        else if (state == 16)
                        {
                            drawBackground(graphics);
                            if (galleryCount == 0)
                            {
                                // With no unlocked images, the text of string 160 is centred
                                // vertically.
                                int textY = screenH - smallLineHeight * pageLines.length >> 1;

                                for (int n = 0; n < pageLines.length; ++n)
                                {
                                    String line = pageLines[n];
                                    drawText(graphics, line, 0, textY, 1, 16, 1, screenW - measureText(line, 1, false));
                                    textY += smallLineHeight + 2;
                                }
                            }
                            else
                            {
                                if (background != null)
                                {
                                    graphics.drawImage(background, screenW - background.getWidth() >> 1, screenH - background
                                            .getHeight() >> 1, 20);
                                }

                                if (softLeftDown)
                                {
                                    return;
                                }

                                if (galleryCount > 1)
                                {
                                    // The arrow sheet's left half is drawn at the left edge, its
                                    // right half at the right edge.
                                    int arrowWidth = overlayImage.getWidth() >> 1;
                                    int arrowHeight = overlayImage.getHeight();
                                    int arrowX = 2;
                                    int arrowY = screenH - arrowHeight >> 1;
                                    graphics.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
                                    graphics.drawImage(overlayImage, arrowX, arrowY, 20);
                                    int rightArrowX = screenW - arrowX - arrowWidth;
                                    graphics.setClip(rightArrowX, arrowY, arrowWidth, arrowHeight);
                                    graphics.drawImage(overlayImage, rightArrowX - arrowWidth, arrowY, 20);
                                }

                                boolean bigText = true;
                                int hintX = 5;
                                int hintY = screenH - smallLineHeight - 6;
                                int style;
                                if (bigText)
                                {
                                    style = 0;
                                }
                                else
                                {
                                    style = 16;
                                }

                                int spacing = 2;
                                // Strings 28 and 6 are drawn here as corner labels instead of
                                // through the shared hint code.
                                drawText(graphics, getString(28), hintX, hintY, spacing, style, 0, 0);
                                drawText(graphics, getString(6), -hintX, hintY, spacing, style, 2, screenW - measureText(getString(6), spacing, bigText));
                            }
                        }
                        else if (state == 31)
                        {
                            if (background != null)
                            {
                                graphics.drawImage(background, screenW - background.getWidth() >> 1, screenH - background
                                        .getHeight() >> 1, 20);
                            }
                            else
                            {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, screenW, screenH);
                            }
                        }
                        else if (state == 32)
                        {
                            if (background != null)
                            {
                                graphics.drawImage(background, screenW - background.getWidth() >> 1, screenH - background
                                        .getHeight() >> 1, 20);
                            }
                            else
                            {
                                graphics.setColor(bgColor);
                                graphics.fillRect(0, 0, screenW, screenH);
                            }

                            graphics.setColor(highlightColor);
                            if (overlayImage != null)
                            {
                                graphics.fillRect(popupX, popupY, overlayImage.getWidth(), overlayImage
                                        .getHeight());
                                graphics.drawImage(overlayImage, popupX, popupY, 20);
                                graphics.setColor(16777215);
                                graphics.drawRect(popupX, popupY, overlayImage.getWidth(), overlayImage
                                        .getHeight());
                            }

                            // A page longer than the screen scrolls: cursor is the first shown
                            // line and moves while up or down is flagged.
                            int textY = smallLineHeight + 2;
                            int lineStep = smallLineHeight + 3;
                            int end = pageLines.length;
                            int textHeight = end * lineStep - 3;
                            int available = screenH - (textY << 1);
                            int first;
                            if (textHeight > available)
                            {
                                if (upDown || key2Down)
                                {
                                    cursor--;
                                    if (cursor < 0)
                                    {
                                        cursor = 0;
                                    }
                                }

                                int visible = available / lineStep;
                                if (downDown || key8Down)
                                {
                                    cursor++;
                                    // cursor stops where the last line becomes visible; example:
                                    // 20 lines with 12 visible allow cursor up to 8.
                                    if (cursor >= pageLines.length - visible)
                                    {
                                        cursor = pageLines.length - visible;
                                    }
                                }

                                end = visible + cursor;
                                first = cursor;
                            }
                            else
                            {
                                first = 0;
                                textY = screenH - textHeight >> 1;
                            }

                            if (cursor > 0)
                            {
                                drawText(graphics, "{", 0, textY - smallLineHeight - 1, 0, 16, 1, screenW - measureText("{", 0, false));
                            }

                            for (; first < end; first++)
                            {
                                drawText(graphics, pageLines[first], 0, textY, 1, 16, 1, screenW - measureText(pageLines[first], 1, false));
                                textY += lineStep;
                            }

                            // '}' is drawn below when lines remain after the last one shown.
                            if (first != pageLines.length)
                            {
                                drawText(graphics, "}", 0, textY, 0, 16, 1, screenW - measureText("}", 0, false));
                            }
                        }
                    }
                    else
                    {
                        // Text pages 14 and 15 use the same scrolling layout as the popup text.
                        drawBackground(graphics);
                        if (extraImage != null)
                        {
                            graphics.drawImage(background, screenW - background.getWidth() >> 1, screenH - background
                                    .getHeight() >> 1, 20);
                        }

                        int textY = smallLineHeight + 2;
                        int lineStep = smallLineHeight + 3;
                        int end = pageLines.length;
                        int textHeight = end * lineStep - 3;
                        int available = screenH - (textY << 1);
                        int first;
                        if (textHeight > available)
                        {
                            if (upDown || key2Down)
                            {
                                cursor--;
                                if (cursor < 0)
                                {
                                    cursor = 0;
                                }
                            }

                            int visible = available / lineStep;
                            if (downDown || key8Down)
                            {
                                cursor++;
                                if (cursor >= pageLines.length - visible)
                                {
                                    cursor = pageLines.length - visible;
                                }
                            }

                            end = visible + cursor;
                            first = cursor;
                        }
                        else
                        {
                            first = 0;
                            textY = screenH - textHeight >> 1;
                        }

                        if (cursor > 0)
                        {
                            drawText(graphics, "{", 0, textY - smallLineHeight - 1, 0, 16, 1, screenW - measureText("{", 0, false));
                        }

                        for (; first < end; first++)
                        {
                            drawText(graphics, pageLines[first], 0, textY, 1, 16, 1, screenW - measureText(pageLines[first], 1, false));
                            textY += lineStep;
                        }

                        if (first != pageLines.length)
                        {
                            drawText(graphics, "}", 0, textY, 0, 16, 1, screenW - measureText("}", 0, false));
                        }
                    }
                }
            }
            else
            {
                // Outcome states draw the table without action buttons, with the same pause box.
                if (background != null)
                {
                    graphics.drawImage(background, screenW - background.getWidth() >> 1, screenH - background
                            .getHeight() >> 1, 20);
                }
                else
                {
                    graphics.setColor(bgColor);
                    graphics.fillRect(0, 0, screenW, screenH);
                }

                if (softLeftDown && !paused)
                {
                    return;
                }

                drawTable(graphics, bet, bankroll - bet, false);
                if (paused)
                {
                    graphics.setClip(0, 0, screenW, screenH);
                    graphics.setColor(borderColor);
                    int boxY = screenH - smallLineHeight - softKeyBarHeight >> 1;
                    graphics.fillRect(0, boxY - 6, screenW, smallLineHeight + 12);
                    if (screenW == 96)
                    {
                        drawStyledText(graphics, 37, 0, boxY, -1);
                    }
                    else
                    {
                        drawStyledText(graphics, 27, 0, boxY, -1);
                    }
                }
            }
        }
        else
        {
            // Dealer turn and end-of-run states draw the table the same way, without buttons.
            if (background != null)
            {
                graphics.drawImage(background, screenW - background.getWidth() >> 1, screenH - background
                        .getHeight() >> 1, 20);
            }
            else
            {
                graphics.setColor(bgColor);
                graphics.fillRect(0, 0, screenW, screenH);
            }

            if (softLeftDown && !paused)
            {
                return;
            }

            drawTable(graphics, bet, bankroll - bet, false);
            if (paused)
            {
                graphics.setClip(0, 0, screenW, screenH);
                graphics.setColor(borderColor);
                int boxY = screenH - smallLineHeight - softKeyBarHeight >> 1;
                graphics.fillRect(0, boxY - 6, screenW, smallLineHeight + 12);
                if (screenW == 96)
                {
                    drawStyledText(graphics, 37, 0, boxY, -1);
                }
                else
                {
                    drawStyledText(graphics, 27, 0, boxY, -1);
                }
            }
        }

        // Soft key hints
        if (showHints)
        {
            graphics.setClip(0, 0, screenW, screenH);
            // Side labels are used only when no centre label is set; string 28 on the left
            // switches both to the big font, 3 pixels lower and then 6 higher.
            if (centerHint == "")
            {
                boolean bigText = false;
                int hintX = 5;
                int hintY = screenH - smallLineHeight - 3;
                if (leftHint == getString(28))
                {
                    bigText = true;
                    hintY += 3;
                }

                int spacing = 1;
                int style;
                if (!bigText)
                {
                    if (rightHint != getString(6) && state != 9)
                    {
                        style = 16;
                    }
                    else
                    {
                        style = 16;
                    }
                }
                else
                {
                    style = 0;
                    hintY -= 6;
                }

                if (leftHint != "")
                {
                    drawText(graphics, leftHint, hintX, hintY, spacing, style, 0, 0);
                }

                // String 6 on the right switches to the big font and rises 4 pixels.
                if (!bigText && rightHint == getString(6))
                {
                    bigText = true;
                    hintY -= 4;
                    style = 0;
                }

                if (rightHint != "")
                {
                    // Right alignment: x is -5 and width is the screen width minus the label
                    // width, so the label ends 5 pixels from the right edge.
                    drawText(graphics, rightHint, -hintX, hintY, spacing, style, 2, screenW - measureText(rightHint, spacing, bigText));
                }
            }
            else
            {
                // A centre label is drawn in the small font, centred above the bottom edge.
                int hintY = screenH - smallLineHeight - 3;
                int spacing = 1;
                int width = measureText(centerHint, spacing, false);
                drawText(graphics, centerHint, screenW - width >> 1, hintY, spacing, 16, 0, 0);
            }
        }
    }

}
