/*
 * Shares one MicroEmulator MIDlet, started headless on first use, across all tests. A test can
 * wait on the game that start puts on the display, which runs in real time. It can also build its
 * own BlackjackScreen, which moves only when the test calls onUpdate. The helpers press keys for
 * one frame, step frames up to a state, walk the first-run screens to the menu or the table, and
 * set hands and the deck. They also paint to an offscreen image and read, write or call any member
 * by reflection.
 */
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Hosts the game in MicroEmulator, headless, once for the whole test run, started through
// the jar's MIDlet `start`; tests reach into the game the way the phone does (keys, frames, paint).
public class Phone
{
    /**
     * Set once by midlet() and shared by every test.
     */
    private static start midlet;

    /**
     * synchronized, so that concurrent first calls start the emulator only once.
     */
    public static synchronized start midlet() throws Exception
    {
        if (midlet == null)
        {
            // The temporary JAD supplies only MIDlet-Version, taken from the project.version
            // system property.
            File jad = File.createTempFile("blackjack", ".jad");
            jad.deleteOnExit();
            FileWriter writer = new FileWriter(jad);
            writer.write("MIDlet-Version: " + System.getProperty("project.version") + "\n");
            writer.close();
            // Starts MicroEmulator headless, loading the MIDlet class start through the system
            // class loader.
            Headless.main(new String[] { "--usesystemclassloader", "start", "--propertiesjad", jad.getPath() });
            // Headless.main can return before the MIDlet is current, so this polls for up to 10
            // seconds.
            long end = System.currentTimeMillis() + 10000;
            while (!(MIDletBridge.getCurrentMIDlet() instanceof start) && System.currentTimeMillis() < end)
            {
                Thread.sleep(20);
            }
            midlet = (start) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    // The game that `start` put on the display, running in its own frame loop
    public static BlackjackScreen running() throws Exception
    {
        // Waits up to 10 seconds for start to put a screen on the display, then casts it.
        Display display = Display.getDisplay(midlet());
        long end = System.currentTimeMillis() + 10000;
        while (display.getCurrent() == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        return (BlackjackScreen) display.getCurrent();
    }

    // A game as `start` makes it, on an empty record store, driven frame by frame by the test
    public static BlackjackScreen newGame(boolean clearStore) throws Exception
    {
        start app = midlet();
        if (clearStore)
        {
            try
            {
                // Deleting the store gives a first run; the exception thrown when no store exists
                // is ignored.
                RecordStore.deleteRecordStore("Blackjack");
            }
            catch (Exception missing)
            {
            }
        }
        // This game is never shown on the display and runs no loop of its own.
        BlackjackScreen game = new BlackjackScreen();
        game.init(app);
        game.onStart(app);
        return game;
    }

    public static void frames(BlackjackScreen game, int count)
    {
        for (int i = 0; i < count; i++)
        {
            game.onUpdate();
        }
    }

    // Runs frames until the game is in the given state
    public static void until(BlackjackScreen game, int state, int maxFrames)
    {
        // Stops as soon as the state matches, so no extra frames run, and none at all if the state
        // already matches.
        for (int i = 0; i < maxFrames && game.state != state; i++)
        {
            game.onUpdate();
        }
        if (game.state != state)
        {
            throw new AssertionError("state " + game.state + ", expected " + state);
        }
    }

    public static void press(BlackjackScreen game, int keyCode)
    {
        // The key is down for exactly one update and released after it.
        game.keyPressed(keyCode);
        game.onUpdate();
        game.keyReleased(keyCode);
    }

    public static int action(BlackjackScreen game, int gameAction)
    {
        // Maps a game action to this device's key code.
        return game.getKeyCode(gameAction);
    }

    // Left and right soft keys
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    // First run through the loading, language (English), splash, sound (yes) and title to the menu
    public static BlackjackScreen toMenu() throws Exception
    {
        return toMenu(false);
    }

    public static BlackjackScreen toMenu(boolean german) throws Exception
    {
        // Each step waits for the screen the one before leads to, and the 60 frames let the splash
        // run before the sound question.
        BlackjackScreen game = newGame(true);
        until(game, 2, 300);
        if (german)
        {
            // Right selects German on the language screen.
            press(game, action(game, Canvas.RIGHT));
        }
        press(game, SOFT_LEFT);
        until(game, 3, 20);
        frames(game, 60);
        until(game, 6, 10);
        press(game, SOFT_LEFT);
        until(game, 4, 20);
        press(game, action(game, Canvas.FIRE));
        until(game, 8, 20);
        return game;
    }

    // New game from the menu: the intro text, then the table, betting
    public static BlackjackScreen toTable() throws Exception
    {
        // Two fire presses: new game from menu item 0, then past the intro.
        BlackjackScreen game = toMenu();
        press(game, action(game, Canvas.FIRE));
        until(game, 34, 20);
        press(game, action(game, Canvas.FIRE));
        until(game, 13, 20);
        return game;
    }

    // Card index of a rank (2..10, 11 J, 12 Q, 13 K, 14 A) in suit 0
    public static int card(int rank)
    {
        // Four indices per rank with the suit in the low two bits, so rank 2 is 0, 10 is 32 and
        // the ace (14) is 48.
        return (rank - 2) << 2;
    }

    // Puts these hands on the table
    public static void hands(BlackjackScreen game, int[] player, int[] dealer) throws Exception
    {
        // Ten slots per hand, and slots past the count stay 0.
        int[] playerCards = new int[10];
        int[] dealerCards = new int[10];
        for (int i = 0; i < player.length; i++)
        {
            playerCards[i] = card(player[i]);
        }
        for (int i = 0; i < dealer.length; i++)
        {
            dealerCards[i] = card(dealer[i]);
        }
        set(game, "playerCards", playerCards);
        set(game, "playerCardCount", player.length);
        set(game, "dealerCards", dealerCards);
        set(game, "dealerCardCount", dealer.length);
    }

    // Leaves only this card in the deck
    public static void deckOf(BlackjackScreen game, int rank) throws Exception
    {
        // Every card but one is marked used, so the next draw must be that card.
        boolean[] used = new boolean[52];
        Arrays.fill(used, true);
        used[card(rank)] = false;
        set(game, "cardUsed", used);
    }

    public static Image paint(BlackjackScreen game)
    {
        // Painting goes to a new mutable image of the game's screen size.
        Image image = Image.createImage(game.screenW, game.screenH);
        game.paint(image.getGraphics());
        return image;
    }

    public static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped, so results compare with plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    public static Object get(Object target, String name) throws Exception
    {
        Field field = findField(target.getClass(), name);
        return field.get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception
    {
        findField(target.getClass(), name).set(target, value);
    }

    public static Object call(Object target, String name, Object... args) throws Exception
    {
        // Searches the class and then its superclasses for the first method with the given name
        // and argument count. invoke unboxes boxed arguments for primitive parameters.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
        {
            for (Method method : type.getDeclaredMethods())
            {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
                {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field findField(Class<?> type, String name) throws Exception
    {
        // Walks up the class chain, so inherited fields are found too.
        for (; type != null; type = type.getSuperclass())
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            }
            catch (NoSuchFieldException next)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
