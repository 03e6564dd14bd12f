package mimebex.LostTommy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * Test helper: runs TommyMidlet in MicroEmulator without a display, on a 320x240 screen, sends
 * keys the way the emulator's window does and reads GameView's fields.
 */
final class Phone {
    /**
     * Negative game-key codes as the emulator sends them. POUND is the character code of '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, POUND = 35;

    /** What the game printed since the last start. */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    static GameView game;

    /** Starts the MIDlet on empty record stores. */
    static GameView start() throws Exception {
        return start(false);
    }

    /**
     * Starts the MIDlet the way the emulator does. A later call ends the running game loop and
     * starts the MIDlet again on the same phone, with its record stores kept when keepStores.
     */
    static GameView start(boolean keepStores) throws Exception {
        if(MIDletBridge.getMicroEmulator() == null) {
            final PrintStream out = System.out;
            // Copies everything the game prints into printed, so assertNothingCaught can check it.
            System.setOut(new PrintStream(out, true) {
		public void write(byte[] b, int off, int len) {
		    super.write(b, off, len);
		    synchronized(printed) {
			printed.write(b, off, len);
		    }
		}
	    });
            // Runs only on the first call. With memory record stores, the stores live only as long
            // as this JVM.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
					"--resizableDevice", "320", "240", TommyMidlet.class.getName()});
        }
        else {
            set("stopped", true);
            // on its way out the loop ends the MIDlet that is current then: let it end this one
            ((Thread) get("thread")).join(5000);
            if(!keepStores) {
		((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
            }
            synchronized(printed) {
		printed.reset();
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // Waits for a GameView other than the previous one, so a stale canvas is never returned.
        GameView last = game;
        // setCurrent reaches the display through the emulator's event thread
        for(long end = System.currentTimeMillis() + 6000; game == last && System.currentTimeMillis() < end; Thread.sleep(20)) {
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if(current instanceof GameView) {
		game = (GameView) current;
            }
        }
        if(game == last) {
            fail("the MIDlet did not start");
        }
        return game;
    }

    /** Starts on empty stores and waits through the splash to the main menu. */
    static GameView toMainMenu() throws Exception {
        start();
        waitFor("MAIN_MENU");
        return game;
    }

    /** START, NEW GAME, then select on "START LEVEL 1": level 1 runs. */
    static GameView newGame() throws Exception {
        toMainMenu();
        // The first FIRE picks START and the second picks NEW GAME.
        press(FIRE, FIRE);
        waitFor("LEVEL_COMPLETED");
        press(FIRE);
        waitFor("GAME_RUNNING");
        return game;
    }

    /**
     * Waits until the game loop sleeps between ticks: a sprite that the test moves while a tick
     * runs may be moved back by it, or moved under its collision tests.
     */
    static void betweenTicks() throws Exception {
        Thread loop = (Thread) get("thread");
        // A loop thread that has already died also ends the wait.
        while(loop.isAlive() && loop.getState() != Thread.State.TIMED_WAITING) {
            Thread.yield();
        }
    }

    static void press(int... codes) throws Exception {
        for(int i = 0; i < codes.length; i++) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(codes[i]);
            // Released at once, so a held-key check in getKeyStates may miss it. Use hold for
            // that.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(codes[i]);
            // the run loop handles one press a tick
            Thread.sleep(120);
        }
    }

    /** Waits up to 6 s for GameView.state to reach the constant of that name. */
    static void waitFor(String stateName) throws Exception {
        int wanted = ((Integer) get(stateName)).intValue();
        for(long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if(state() == wanted) {
		return;
            }
        }
        fail("state " + state() + " did not become " + stateName);
    }

    /** Holds a key down for ms, as a held key reaches getKeyStates. */
    static void hold(int code, long ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        // Gives a tick time to see the release.
        Thread.sleep(60);
    }

    /** The colour (0xRRGGBB) at x,y of the screen GameView draws now. */
    static int pixel(int x, int y) {
        // Paints from the test thread into an off-screen 320x240 image. The mask drops the alpha
        // byte.
        Image screen = Image.createImage(320, 240);
        game.paint(screen.getGraphics());
        int rgb[] = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static int state() throws Exception {
        return ((Integer) get("state")).intValue();
    }

    static Object get(String name) throws Exception {
        return field(name).get(game);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField finds only fields declared on GameView itself, whatever their access.
        Field f = GameView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Fails when the game printed one of its "caught ..." lines since the last start. */
    static void assertNothingCaught() {
        String text;
        synchronized(printed) {
            text = printed.toString();
        }
        // Also fails on "in update game", which the game prints without the word "caught".
        assertFalse(text, text.indexOf("caught") >= 0 || text.indexOf("in update game") >= 0);
    }
}
