/*
 * Checks the table's rules against the game's own fields and private methods through Phone's
 * reflection helpers, with ranks written as 2 to 10, 11 to 13 for the face cards and 14 for the
 * ace. Hand values and outcome codes are read from a game still at its first state. Payouts, the
 * deal, chips, cursors, pausing and painting are driven on a game brought to the betting table.
 * Each test overwrites the fields it depends on before it steps frames or presses keys.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The rules the rounds rest on: hand values, outcomes and payouts, the deal, chips and cursors, pausing
public class BlackjackRulesTest
{
    /**
     * The cards go into the player's hand and the dealer's hand is left empty, so handValue(true)
     * reads only these cards.
     */
    private static int value(BlackjackScreen game, int... cards) throws Exception
    {
        Phone.hands(game, cards, new int[0]);
        return (Integer) Phone.call(game, "handValue", true);
    }

    /**
     * Both hands are replaced before each call, so one game serves every case; the result is
     * evaluateHand's outcome code.
     */
    private static int outcome(BlackjackScreen game, int[] player, int[] dealer) throws Exception
    {
        Phone.hands(game, player, dealer);
        return (Integer) Phone.call(game, "evaluateHand");
    }

    @Test
    public void handValueCountsAnAceAsElevenUnlessThatPassesTwentyOne() throws Exception
    {
        BlackjackScreen game = Phone.newGame(true);
        // Ace and king: 11 + 10 = 21.
        assertEquals(21, value(game, 14, 13));
        assertEquals(16, value(game, 14, 5));
        // 11 + 5 + 9 = 25 passes 21, so the ace falls back to 1: 1 + 5 + 9 = 15.
        assertEquals(15, value(game, 14, 5, 9));
        // With two aces only one can count as 11: 11 + 1 = 12.
        assertEquals(12, value(game, 14, 14));
        // 11 + 1 + 9 = 21 still fits, so one ace stays at eleven.
        assertEquals(21, value(game, 14, 14, 9));
        // 11 + 1 + 10 = 22, so both aces count 1: 1 + 1 + 10 = 12.
        assertEquals(12, value(game, 14, 14, 10));
        // 11 + 1 + 1 + 9 = 22, so all three aces count 1, giving 12.
        assertEquals(12, value(game, 14, 14, 14, 9));
        // Without an ace, a total over 21 is returned as it is: 10 + 10 + 5 = 25.
        assertEquals(25, value(game, 11, 12, 5));
    }

    @Test
    public void evaluateHandGivesEachOutcome() throws Exception
    {
        BlackjackScreen game = Phone.newGame(true);
        // Outcome codes as asserted: 1 player higher, 2 dealer higher, 3 equal, 4 player
        // blackjack, 5 dealer blackjack, 6 both blackjack, 7 player bust, 8 dealer bust.
        assertEquals("player higher", 1, outcome(game, new int[] { 10, 9 }, new int[] { 10, 8 }));
        assertEquals("dealer higher", 2, outcome(game, new int[] { 10, 7 }, new int[] { 10, 8 }));
        assertEquals("same value", 3, outcome(game, new int[] { 10, 8 }, new int[] { 9, 9 }));
        // A blackjack needs exactly two cards, so 21 against 21, each in three cards, is a plain
        // tie.
        assertEquals("21 in three cards each", 3, outcome(game, new int[] { 10, 5, 6 }, new int[] { 9, 9, 3 }));
        assertEquals("player blackjack", 4, outcome(game, new int[] { 14, 12 }, new int[] { 10, 9 }));
        // A two-card 21 still beats the dealer's three-card 21 as a blackjack.
        assertEquals("player blackjack over dealer's 21", 4, outcome(game, new int[] { 14, 12 }, new int[] { 10, 9, 2 }));
        assertEquals("dealer blackjack", 5, outcome(game, new int[] { 10, 9 }, new int[] { 14, 13 }));
        assertEquals("both blackjack", 6, outcome(game, new int[] { 14, 10 }, new int[] { 14, 13 }));
        assertEquals("player 21 in three cards", 1, outcome(game, new int[] { 10, 5, 6 }, new int[] { 10, 9 }));
        assertEquals("dealer 21 in three cards", 2, outcome(game, new int[] { 10, 9 }, new int[] { 10, 5, 6 }));
        // The player's hand is 10 + 9 + 5 = 24, so the player busts while the dealer stands at 17.
        assertEquals("player bust", 7, outcome(game, new int[] { 10, 9, 5 }, new int[] { 10, 7 }));
        // The dealer's hand is 10 + 6 + 8 = 24.
        assertEquals("dealer bust", 8, outcome(game, new int[] { 10, 9 }, new int[] { 10, 6, 8 }));
    }

    @Test
    public void eachOutcomePaysItsShare() throws Exception
    {
        BlackjackScreen game = Phone.toTable();
        // state of the outcome, and the bankroll after a $20 bet from $500
        int[][] payouts = { { 20, 530 }, { 22, 520 }, { 24, 520 }, { 21, 480 }, { 23, 480 }, { 25, 480 }, { 27, 500 }, { 28, 500 } };
        // Worked payouts on $20: state 20 pays one and a half times the bet, 500 + 30 = 530.
        // States 22 and 24 pay even money, 520. States 21, 23 and 25 lose the bet, 480. States 27
        // and 28 return it, 500.
        for (int[] payout : payouts)
        {
            // Each pass resets the bankroll, bet and frame count, so one state's payout cannot
            // carry into the next. Betting is cleared here, and the final assertion checks that
            // the settled state sets it again.
            Phone.set(game, "bankroll", 500);
            Phone.set(game, "bet", 20);
            Phone.set(game, "betting", false);
            Phone.set(game, "frameCount", 0);
            game.state = payout[0];
            // Each outcome state must settle back to 13, the betting table, within 60 frames.
            Phone.until(game, 13, 60);
            assertEquals("state " + payout[0], payout[1], Phone.get(game, "bankroll"));
            assertTrue((Boolean) Phone.get(game, "betting"));
        }
    }

    @Test
    public void dealOffersDoubleOnNineToElevenAndSettlesBlackjacksAtOnce() throws Exception
    {
        BlackjackScreen game = Phone.toTable();
        Phone.set(game, "bet", 100);
        // The 300 seeds give 300 deals to check. Odd seeds keep a bankroll of $150, which is less
        // than twice the $100 bet, and with that bankroll double is never offered.
        for (int seed = 1; seed <= 300; seed++)
        {
            Phone.set(game, "seed", seed);
            Phone.set(game, "bankroll", seed % 2 == 0 ? 500 : 150);
            game.state = 13;
            Phone.call(game, "dealCards");
            int value = (Integer) Phone.call(game, "handValue", true);
            // Double is offered only for a first two-card total from 9 to 11 and, in this loop,
            // only with the $500 bankroll.
            boolean offered = value >= 9 && value <= 11 && seed % 2 == 0;
            assertEquals("seed " + seed, offered, Phone.get(game, "canDouble"));
            int result = (Integer) Phone.call(game, "evaluateHand");
            // Blackjacks settle during the deal itself. A player blackjack moves to state 20, a
            // dealer blackjack to 23 and both to 28; any other deal stays at 13 for the player's
            // move.
            int state = result == 4 ? 20 : result == 5 ? 23 : result == 6 ? 28 : 13;
            assertEquals("seed " + seed, state, game.state);
        }
    }

    @Test
    public void doubleDoublesTheBetForOneLastCard() throws Exception
    {
        BlackjackScreen game = Phone.toTable();
        int fire = Phone.action(game, Canvas.FIRE);
        for (int last : new int[] { 10, 13 })
        {
            // Fire places a bet from the betting state. In the second pass this happens after the
            // first round has settled back to betting, and the fields are then overwritten.
            Phone.press(game, fire);
            game.state = 13;
            // Cursor 0 is double, and canDouble is forced on so the move is allowed whatever the
            // hand.
            Phone.set(game, "canDouble", true);
            Phone.set(game, "cursor", 0);
            Phone.set(game, "bet", 50);
            // The deck holds one card, so the draw is known. 5 + 4 + 10 = 19 goes on to the
            // dealer's turn, state 19. 10 + 3 + king (10) = 23 busts, state 21.
            Phone.hands(game, last == 10 ? new int[] { 5, 4 } : new int[] { 10, 3 }, new int[] { 10, 7 });
            Phone.deckOf(game, last);
            Phone.press(game, fire);
            // The $50 bet doubles to $100, and the hand ends at three cards with no further move.
            assertEquals(100, Phone.get(game, "bet"));
            assertEquals(3, Phone.get(game, "playerCardCount"));
            assertEquals(last == 10 ? 19 : 21, game.state);
            // The round plays out so that the next pass starts again from the betting state.
            Phone.until(game, 13, 200);
        }
    }

    @Test
    public void chipsOfferedDependOnTheBankroll() throws Exception
    {
        BlackjackScreen game = Phone.toTable();
        int fire = Phone.action(game, Canvas.FIRE);
        // The chips, as the assertions show, are $10, $30, $50, $100, $200 and $250 at indices 0
        // to 5. A chip is offered only when the bankroll covers it, so $29 offers just the $10
        // chip.
        int[] bankrolls = { 29, 30, 50, 100, 200, 250 };
        int[] topChips = { 10, 30, 50, 100, 200, 250 };
        for (int i = 0; i < bankrolls.length; i++)
        {
            game.state = 13;
            Phone.set(game, "betting", true);
            Phone.set(game, "bankroll", bankrolls[i]);
            // The cursor starts on the last chip, and one frame must pull it back to the highest
            // chip offered, index i here.
            Phone.set(game, "betCursor", 5);
            Phone.frames(game, 1);
            assertEquals("bankroll " + bankrolls[i], i, Phone.get(game, "betCursor"));
            Phone.press(game, fire);
            assertEquals("bankroll " + bankrolls[i], topChips[i], Phone.get(game, "bet"));
        }
    }

    @Test
    public void betCursorMovesOverTheChipGrid() throws Exception
    {
        BlackjackScreen game = Phone.toTable();
        int down = Phone.action(game, Canvas.DOWN);
        int up = Phone.action(game, Canvas.UP);
        int right = Phone.action(game, Canvas.RIGHT);
        // Traced for six chips: down goes 0 to 2 to 4 and wraps to 0, up from 0 wraps to 4, right
        // goes 4 to 5 and wraps back to 4 in the same row, and down from 4 wraps to 0. With only
        // five chips there is no chip 5, so right from 4 stays at 4.
        int[] keys = { down, down, down, up, right, right, down };
        int[] six = { 2, 4, 0, 4, 5, 4, 0 };
        int[] five = { 2, 4, 0, 4, 4, 4, 0 };
        for (int[] expected : new int[][] { six, five })
        {
            // $500 offers all six chips, while $220 stops at the $200 chip.
            Phone.set(game, "bankroll", expected == six ? 500 : 220);
            Phone.set(game, "betCursor", 0);
            for (int i = 0; i < keys.length; i++)
            {
                Phone.press(game, keys[i]);
                assertEquals("key " + i, expected[i], Phone.get(game, "betCursor"));
            }
        }
    }

    @Test
    public void actionCursorSkipsDoubleWhenItIsNotOffered() throws Exception
    {
        BlackjackScreen game = Phone.toTable();
        int left = Phone.action(game, Canvas.LEFT);
        int right = Phone.action(game, Canvas.RIGHT);
        // Outside betting, left and right move over three moves: 0 double, 1 hit, 2 stand.
        Phone.set(game, "betting", false);
        for (boolean offered : new boolean[] { true, false })
        {
            Phone.set(game, "canDouble", offered);
            Phone.set(game, "cursor", 1);
            Phone.press(game, left);
            // Left from hit lands on double when it is offered; otherwise it wraps past double to
            // stand.
            assertEquals(offered ? 0 : 2, Phone.get(game, "cursor"));
            Phone.press(game, right);
            assertEquals(1, Phone.get(game, "cursor"));
            // From stand, right wraps to double when it is offered and to hit when it is not.
            Phone.press(game, right);
            Phone.press(game, right);
            assertEquals(offered ? 0 : 1, Phone.get(game, "cursor"));
        }
    }

    @Test
    public void pauseQuitsFromEveryInGameStateAndSavesTheBankroll() throws Exception
    {
        BlackjackScreen game = Phone.toTable();
        // These are the dealer's turn, two outcome states and the states reached when a table is
        // won (29) or lost (30).
        for (int state : new int[] { 19, 20, 23, 29, 30 })
        {
            game.state = state;
            Phone.set(game, "betting", false);
            // A different bankroll for each state shows that quitting saves the current amount
            // into setting 6.
            Phone.set(game, "bankroll", 300 + state);
            Phone.set(game, "frameCount", 0);
            Phone.press(game, Phone.SOFT_RIGHT);
            assertTrue("state " + state, (Boolean) Phone.get(game, "paused"));
            // 120 paused frames must leave the state unchanged.
            Phone.frames(game, 120);
            assertEquals("state " + state, state, game.state);
            // The left soft key answers the quit question, and the game goes to the menu, state 8.
            Phone.press(game, Phone.SOFT_LEFT);
            assertEquals("state " + state, 8, game.state);
            assertEquals(300 + state, game.getSetting(6));
        }
    }

    @Test
    public void dealersFirstCardStaysHiddenUntilTheDealersTurn() throws Exception
    {
        BlackjackScreen game = Phone.toTable();
        Phone.set(game, "betting", false);
        Phone.hands(game, new int[] { 10, 7 }, new int[] { 10, 7 });
        // This point lies inside the dealer's first card. Before the dealer's turn it shows the
        // card-back colour, and from state 19 it shows the face.
        int cardX = 46;
        int dealerY = 208 - 17 - 1 - 14 - 36;
        assertEquals(0x203080, Phone.pixel(Phone.paint(game), cardX + 12, dealerY + 20));
        game.state = 19;
        assertEquals(0xf8f8f8, Phone.pixel(Phone.paint(game), cardX + 12, dealerY + 20));
    }

    @Test
    public void shownTotalsCountOnlyTheAcesThatFitAsEleven() throws Exception
    {
        BlackjackScreen game = Phone.toTable();
        Phone.set(game, "betting", false);
        game.state = 19;
        // The left 44 columns of the screen, over its full 208-pixel height, are compared as raw
        // pixels.
        int[] panels = new int[44 * 208];
        // In 10 + A + A and A + A + 10 neither ace fits as 11, so both shown totals are 12. The
        // strip must therefore match the one drawn for 10 + 2 on each side.
        Phone.hands(game, new int[] { 10, 14, 14 }, new int[] { 14, 14, 10 });
        Phone.paint(game).getRGB(panels, 0, 44, 0, 0, 44, 208);
        int[] twelves = new int[44 * 208];
        Phone.hands(game, new int[] { 10, 2 }, new int[] { 10, 2 });
        Phone.paint(game).getRGB(twelves, 0, 44, 0, 0, 44, 208);
        assertArrayEquals(twelves, panels);
    }

    @Test
    public void dataPackFindsImagesPalettesAndChunksByName() throws Exception
    {
        BlackjackScreen game = Phone.newGame(true);
        // "CA" names an image 48 pixels wide in the data pack.
        assertEquals(48, game.loadImage("CA").getWidth());
        // Loading the same name twice returns the same object, so loaded images are cached.
        assertSame(game.loadImage("CA"), game.loadImage("CA"));
        // Unknown names give null rather than an exception.
        assertNull(game.loadImage("NONE"));
        // The variant lookup gives null when its second name is "NONE", and gives an image when
        // both names exist.
        assertNull(game.loadImageVariant("FS1", "NONE"));
        assertNotNull(game.loadImageVariant("FS1", "FS2"));
        assertEquals(0x003300, game.loadChunk("C").readInt());
        // The "MMENU" chunk starts with "MThd", the header of a Standard MIDI File.
        assertEquals("MThd", new String(game.loadChunk("MMENU").data, 0, 4));
        assertNull(game.loadChunk("NONE"));
    }
}
