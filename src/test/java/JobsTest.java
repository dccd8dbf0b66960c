/*
 * Plays the game as a player would, one test for each job, run in name order on the one MIDlet and
 * record store that Phone shares. Most jobs build their own game on a cleared store. They press
 * keys that are held for one frame each, then step onUpdate until the expected state appears, and
 * fail if it does not appear within the frame limit. Some jobs set fields such as the bankroll,
 * cursor or hands directly, to reach a case without playing up to it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One test a job of the game, as a player runs it: keys in, frames through onUpdate
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
    private static final int FIRE = Canvas.FIRE;

    private static void press(BlackjackScreen game, int gameAction)
    {
        // Sends the device key code mapped to the game action, held down for one frame.
        Phone.press(game, Phone.action(game, gameAction));
    }

    // Picks a menu item and runs to the screen it opens
    private static void choose(BlackjackScreen game, int item, int state) throws Exception
    {
        // Setting the cursor directly avoids key presses over hidden menu items.
        Phone.set(game, "cursor", item);
        press(game, FIRE);
        Phone.until(game, state, 20);
    }

    // Bets the chip under the cursor, puts these hands on the table and stands
    private static void standWith(BlackjackScreen game, int[] player, int[] dealer) throws Exception
    {
        // Fire bets the chip under the bet cursor, and the given hands then replace whatever was
        // dealt.
        press(game, FIRE);
        Phone.hands(game, player, dealer);
        game.state = 13;
        Phone.set(game, "canDouble", false);
        // Cursor 2 is stand, and state 19 is the dealer's turn that follows it.
        Phone.set(game, "cursor", 2);
        press(game, FIRE);
        assertEquals(19, game.state);
    }

    @Test
    public void job01StartShowsTheLogoWhileLoadingThenTheLanguageScreen() throws Exception
    {
        // The game that start put on the display runs its own loop in real time. This job
        // therefore waits on the clock, up to 15 seconds, instead of stepping frames.
        BlackjackScreen running = Phone.running();
        long end = System.currentTimeMillis() + 15000;
        while (running.state != 2 && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        assertEquals(2, running.state);
        // One frame a frame delay: the loop runs at the pack's rate, not faster
        int frames = (Integer) Phone.get(running, "frameCount");
        Thread.sleep(1000);
        frames = (Integer) Phone.get(running, "frameCount") - frames;
        // This allows a 50% margin over one frame per frameDelay milliseconds; with a 50 ms delay,
        // at most 30 frames may pass in the second.
        assertTrue(frames + " frames in a second", frames <= 1500 / (Integer) Phone.get(running, "frameDelay"));

        BlackjackScreen game = Phone.newGame(true);
        // A game built by Phone starts at state 1 and only moves when the test steps it.
        assertEquals(1, game.state);
        Image screen = Phone.paint(game);
        assertEquals(0xffffff, Phone.pixel(screen, 2, 2));
        assertEquals(0x3060c8, Phone.pixel(screen, 88, 104));
        // Loading must finish and reach the language screen, state 2, within 300 frames.
        Phone.until(game, 2, 300);
    }

    @Test
    public void job02LanguageScreenPicksGermanSavesItAndLaterRunsSkipIt() throws Exception
    {
        BlackjackScreen game = Phone.newGame(true);
        Phone.until(game, 2, 300);
        // Right moves to German, and the left hint changes language at once, before the choice is
        // confirmed.
        press(game, Canvas.RIGHT);
        assertEquals("W\u00e4hlen", Phone.get(game, "leftHint"));
        press(game, FIRE);
        Phone.until(game, 3, 20);
        // Setting 2 keeps the chosen language, 2 here, and the strings switch to German.
        assertEquals(2, game.getSetting(2));
        assertEquals("Neues Spiel", game.getString(23));

        // The store is kept, so the next run finds the saved language and goes straight to the
        // splash, state 3.
        BlackjackScreen later = Phone.newGame(false);
        Phone.until(later, 3, 300);
        assertEquals("Neues Spiel", later.getString(23));
    }

    @Test
    public void job03SplashThenSoundQuestionThenTitle() throws Exception
    {
        BlackjackScreen game = Phone.newGame(true);
        Phone.until(game, 2, 300);
        // The left soft key accepts the language under the cursor, English by default.
        Phone.press(game, Phone.SOFT_LEFT);
        Phone.until(game, 3, 20);
        assertEquals(0xc89800, Phone.pixel(Phone.paint(game), 88, 104));
        Phone.until(game, 6, 60);
        assertEquals("Enable sound?", ((String[]) Phone.get(game, "pageLines"))[0]);
        // The right soft key answers no and turns sound off.
        Phone.press(game, Phone.SOFT_RIGHT);
        assertFalse((Boolean) Phone.get(game, "soundOn"));
        Phone.until(game, 4, 20);
        // The number key 7 is enough to leave the title for the menu.
        Phone.press(game, '7');
        assertEquals(8, game.state);
    }

    @Test
    public void job04MainMenuSkipsHiddenItemsAndOffersContinueOnlyWithProgress() throws Exception
    {
        BlackjackScreen game = Phone.toMenu();
        int[] cursors = new int[7];
        // Seven presses of down from item 0 trace the cursor: 1, 2, 4, 6, 7, 8, 8. Items 3 and 5
        // are skipped, and the cursor stops at 8 instead of wrapping.
        for (int i = 0; i < cursors.length; i++)
        {
            press(game, Canvas.DOWN);
            cursors[i] = (Integer) Phone.get(game, "cursor");
            // On a cleared store item 1 shows no left hint, and fire leaves the menu where it is.
            if (i == 0)
            {
                assertEquals("", Phone.get(game, "leftHint"));
                press(game, FIRE);
                assertEquals(8, game.state);
            }
        }
        assertArrayEquals(new int[] { 1, 2, 4, 6, 7, 8, 8 }, cursors);
    }

    @Test
    public void job05NewGameConfirmsOverSavedProgressThenShowsTheIntroAndTable() throws Exception
    {
        BlackjackScreen game = Phone.toMenu();
        // Saved progress makes new game ask for confirmation first, state 9.
        Phone.set(game, "savedBankroll", 300);
        press(game, FIRE);
        assertEquals(9, game.state);
        // The right soft key declines and returns to the menu; after a second fire, the left soft
        // key confirms and starts the intro, state 34.
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(8, game.state);
        press(game, FIRE);
        Phone.press(game, Phone.SOFT_LEFT);
        Phone.until(game, 34, 20);
        // A new game writes $500 into setting 6 before the table opens.
        assertEquals(500, game.getSetting(6));
        assertEquals("You start with $500.", ((String[]) Phone.get(game, "pageLines"))[0]);
        press(game, FIRE);
        Phone.until(game, 13, 20);
        assertEquals(500, Phone.get(game, "bankroll"));
        assertTrue((Boolean) Phone.get(game, "betting"));
    }

    @Test
    public void job06RoundOfBetHitStandDealerDrawsToSeventeenAndPays() throws Exception
    {
        BlackjackScreen game = Phone.toTable();
        // Right moves the bet cursor from the $10 chip to the $30 chip, and fire bets it and deals
        // two cards to each hand.
        press(game, Canvas.RIGHT);
        press(game, FIRE);
        assertEquals(30, Phone.get(game, "bet"));
        assertEquals(2, Phone.get(game, "playerCardCount"));
        // The dealt hands are replaced: the player has 12 and the dealer 16.
        Phone.hands(game, new int[] { 10, 2 }, new int[] { 10, 6 });
        game.state = 13;
        Phone.set(game, "canDouble", false);
        Phone.set(game, "cursor", 1);
        // Hit (cursor 1) from a one-card deck draws the 5, giving 17 in three cards, and it is
        // still the player's move.
        Phone.deckOf(game, 5);
        press(game, FIRE);
        assertEquals(3, Phone.get(game, "playerCardCount"));
        assertEquals(13, game.state);
        // Right moves to stand. The only card left, a 2, then goes to the dealer and takes 16 to
        // 18.
        press(game, Canvas.RIGHT);
        Phone.deckOf(game, 2);
        press(game, FIRE);
        assertEquals(19, game.state);
        // The dealer stops at 18 with three cards, state 25. The $30 bet is lost: 500 - 30 = 470.
        Phone.until(game, 25, 200);
        assertEquals(3, Phone.get(game, "dealerCardCount"));
        Phone.until(game, 13, 60);
        assertEquals(470, Phone.get(game, "bankroll"));
    }

    @Test
    public void job07PauseAsksToQuitAndLeftSoftKeyShowsThePicture() throws Exception
    {
        BlackjackScreen game = Phone.toTable();
        // The pixel at (170, 5) tells the table from the picture, which shows while the left soft
        // key is held.
        assertEquals(0x303060, Phone.pixel(Phone.paint(game), 170, 5));
        game.keyPressed(Phone.SOFT_LEFT);
        assertEquals(0x285888, Phone.pixel(Phone.paint(game), 170, 5));
        game.keyReleased(Phone.SOFT_LEFT);

        // The right soft key toggles the pause, and a second press resumes the game.
        Phone.press(game, Phone.SOFT_RIGHT);
        assertTrue((Boolean) Phone.get(game, "paused"));
        assertEquals(0x660000, Phone.pixel(Phone.paint(game), 0, 90));
        Phone.press(game, Phone.SOFT_RIGHT);
        assertFalse((Boolean) Phone.get(game, "paused"));
        Phone.set(game, "bankroll", 420);
        // Pausing again and answering with the left soft key quits to the menu and saves the
        // bankroll into setting 6.
        Phone.press(game, Phone.SOFT_RIGHT);
        Phone.press(game, Phone.SOFT_LEFT);
        assertEquals(8, game.state);
        assertEquals(420, game.getSetting(6));
    }

    @Test
    public void job08TableWonUnlocksPicturesUntilAllAreWonAndTableLostEndsTheGame() throws Exception
    {
        BlackjackScreen game = Phone.toTable();
        // A $10 bet (chip 0) from $990: 19 beats 17 and lifts the bankroll to 1000, and the table
        // then reaches state 29 and then 31.
        Phone.set(game, "bankroll", 990);
        standWith(game, new int[] { 10, 9 }, new int[] { 10, 7 });
        Phone.until(game, 29, 200);
        Phone.until(game, 31, 200);
        // Setting 5 counts the pictures won, now 1, and the won picture fills the screen.
        assertEquals(1, game.getSetting(5));
        assertEquals(0x285888, Phone.pixel(Phone.paint(game), 88, 104));
        // Fire leads to a new table, which is painted differently at (88, 50).
        press(game, FIRE);
        Phone.until(game, 13, 20);
        assertEquals(0x783888, Phone.pixel(Phone.paint(game), 88, 50));

        // With two pictures already won, a third win sets setting 5 to 3 and setting 7 to 1. It
        // then leads to state 32 and a congratulations page.
        Phone.set(game, "galleryCount", 2);
        Phone.set(game, "bankroll", 990);
        standWith(game, new int[] { 10, 9 }, new int[] { 10, 7 });
        Phone.until(game, 32, 400);
        assertEquals(3, game.getSetting(5));
        assertEquals(1, game.getSetting(7));
        assertTrue(((String[]) Phone.get(game, "pageLines"))[0].startsWith("Congratulations!"));
        press(game, FIRE);
        Phone.until(game, 8, 20);

        game = Phone.toTable();
        // A lost $10 bet from $15 leaves $5, which is below the smallest chip. The table is lost,
        // state 30, and the game then returns to the menu.
        Phone.set(game, "bankroll", 15);
        standWith(game, new int[] { 10, 6 }, new int[] { 10, 7 });
        Phone.until(game, 30, 200);
        Phone.until(game, 8, 200);
    }

    @Test
    public void job09GalleryBrowsesUnlockedPicturesOrSaysHowToWinThem() throws Exception
    {
        BlackjackScreen game = Phone.toMenu();
        // Two presses of down reach item 2, the gallery, which shows a message while no pictures
        // are won; the right soft key returns to the menu.
        press(game, Canvas.DOWN);
        press(game, Canvas.DOWN);
        press(game, FIRE);
        Phone.until(game, 16, 20);
        assertEquals("No pictures yet.", ((String[]) Phone.get(game, "pageLines"))[0]);
        Phone.press(game, Phone.SOFT_RIGHT);
        Phone.until(game, 8, 20);

        // With three pictures the gallery can be browsed, and the center hint shows position over
        // count.
        Phone.set(game, "galleryCount", 3);
        choose(game, 2, 16);
        assertEquals("1/3", Phone.get(game, "centerHint"));
        press(game, Canvas.RIGHT);
        Phone.until(game, 16, 20);
        assertEquals("2/3", Phone.get(game, "centerHint"));
        assertEquals(0x783888, Phone.pixel(Phone.paint(game), 88, 104));
        press(game, Canvas.LEFT);
        Phone.until(game, 16, 20);
        // From 2/3, left goes to 1/3, and left again wraps to 3/3.
        press(game, Canvas.LEFT);
        Phone.until(game, 16, 20);
        assertEquals("3/3", Phone.get(game, "centerHint"));
    }

    @Test
    public void job10OptionsCycleTheSoundAndOpenTheLanguageScreen() throws Exception
    {
        BlackjackScreen game = Phone.toMenu();
        // The options screen is state 10.
        choose(game, 4, 10);
        String[] modes = new String[3];
        for (int i = 0; i < modes.length; i++)
        {
            press(game, FIRE);
            modes[i] = Phone.get(game, "soundOn") + " " + Phone.get(game, "soundMode");
        }
        // Three fire presses cycle the sound setting: on in mode 2, then off in mode 1, then on in
        // mode 1.
        assertArrayEquals(new String[] { "true 2", "false 1", "true 1" }, modes);

        // The next item opens the language screen with Back as the right hint. Picking German
        // returns to the options, now in German.
        press(game, Canvas.DOWN);
        press(game, FIRE);
        assertEquals(2, game.state);
        assertEquals("Back", Phone.get(game, "rightHint"));
        press(game, Canvas.RIGHT);
        press(game, FIRE);
        assertEquals(10, game.state);
        assertEquals("Sprache", game.getString(19));
    }

    @Test
    public void job11InstructionsAndAboutShowTheirPagesWithTheVersion() throws Exception
    {
        BlackjackScreen game = Phone.toMenu();
        // The instructions page is state 15, and the about page is state 14.
        choose(game, 6, 15);
        assertTrue(((String[]) Phone.get(game, "pageLines"))[0].startsWith("Beat the dealer"));
        Phone.press(game, Phone.SOFT_RIGHT);
        Phone.until(game, 8, 20);
        choose(game, 7, 14);
        // The about page's second line carries the version that Phone wrote into the JAD from the
        // project.version property.
        assertEquals("Version " + System.getProperty("project.version"), ((String[]) Phone.get(game, "pageLines"))[1]);
    }

    @Test
    public void job12ContinueAfterRestartBringsBackBankrollPicturesAndLanguage() throws Exception
    {
        // A German first run is played to a table holding $530 and one picture, then paused and
        // quit so that both are saved.
        BlackjackScreen game = Phone.toMenu(true);
        press(game, FIRE);
        Phone.until(game, 34, 20);
        press(game, FIRE);
        Phone.until(game, 13, 20);
        Phone.set(game, "bankroll", 530);
        game.setSetting(5, 1);
        Phone.press(game, Phone.SOFT_RIGHT);
        Phone.press(game, Phone.SOFT_LEFT);

        // A new game on the kept store skips the language screen but still asks about sound.
        BlackjackScreen later = Phone.newGame(false);
        Phone.until(later, 3, 300);
        Phone.until(later, 6, 60);
        Phone.press(later, Phone.SOFT_LEFT);
        Phone.until(later, 4, 20);
        press(later, FIRE);
        // From the menu, down reaches continue, now offered with a German hint. Choosing it opens
        // the table with the saved bankroll and picture count.
        press(later, Canvas.DOWN);
        assertEquals("W\u00e4hlen", Phone.get(later, "leftHint"));
        press(later, FIRE);
        Phone.until(later, 13, 20);
        assertEquals(530, Phone.get(later, "bankroll"));
        assertEquals(1, Phone.get(later, "galleryCount"));
    }

    @Test
    public void job13MusicFollowsTheScreenAndEffectsPlayInEffectsMode() throws Exception
    {
        BlackjackScreen game = Phone.toMenu();
        // Music 0 plays on the menu, 3 at the table and 2 once the table is won.
        assertEquals(0, Phone.get(game, "currentMusic"));
        press(game, FIRE);
        Phone.until(game, 34, 20);
        press(game, FIRE);
        Phone.until(game, 13, 20);
        assertEquals(3, Phone.get(game, "currentMusic"));
        Phone.set(game, "bankroll", 990);
        standWith(game, new int[] { 10, 9 }, new int[] { 10, 7 });
        Phone.until(game, 29, 200);
        assertEquals(2, Phone.get(game, "currentMusic"));

        // In sound mode 2, pausing plays the select sound, which becomes game.audio.
        Phone.set(game, "soundMode", 2);
        Phone.press(game, Phone.SOFT_RIGHT);
        assertSame(Phone.get(game, "selectSound"), game.audio);
    }

    @Test
    public void job14HiddenGameAsksThePauseQuestionWhenShownAgain() throws Exception
    {
        BlackjackScreen game = Phone.toTable();
        // Hiding the game and running one frame pauses it, and the paint shows the quit question
        // with Yes on the left.
        game.hideNotify();
        Phone.frames(game, 1);
        Phone.paint(game);
        assertTrue((Boolean) Phone.get(game, "paused"));
        assertEquals("Yes", Phone.get(game, "leftHint"));
    }

    @Test
    public void job15ExitFromTheMenuSavesAndEndsTheMidlet() throws Exception
    {
        BlackjackScreen game = Phone.toMenu();
        // One press of down from item 7 reaches exit. Fire then destroys the MIDlet, and setting 6
        // survives for the next game.
        Phone.set(game, "cursor", 7);
        game.setSetting(6, 250);
        press(game, Canvas.DOWN);
        press(game, FIRE);
        assertTrue((Boolean) Phone.get(Phone.midlet(), "destroyed"));
        assertEquals(250, Phone.newGame(false).getSetting(6));
    }
}
