/*
 * Drives the game's menus through the Phone helper. Each test starts the MIDlet on empty record
 * stores and waits for the main menu. It then presses keys one a tick and waits for GameView's
 * state to equal a named constant. Finally it checks fields read by reflection, pixels from a
 * fresh paint, or the "db2" and "HighScore" record stores.
 */
package mimebex.LostTommy;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static mimebex.LostTommy.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    /**
     * Runs after every test, so a test whose asserts all pass still fails if the game printed a
     * caught exception during it.
     */
    @After
    public void nothingCaught() {
        assertNothingCaught();
    }

    @Test
    public void mainMenuCursorWrapsAndStartMenuReturns() throws Exception {
        toMainMenu();
        // UP on entry 0 wraps to entry 5, so the menu has six entries, and DOWN on 5 wraps back to
        // 0.
        press(UP);
        assertEquals(5, get("currentSelection"));
        press(DOWN);
        assertEquals(0, get("currentSelection"));
        press(DOWN, DOWN);
        assertEquals(2, get("currentSelection"));
        // Two UPs bring the cursor back to 0, and FIRE there opens the start menu; the keys
        // pressed on that menu must lead back to the main menu.
        press(UP, UP, FIRE);
        waitFor("START_MENU");
        press(DOWN, DOWN, SOFT1);
        waitFor("MAIN_MENU");
    }

    /**
     * Opens "db2" without creating it, so this throws unless the game has already saved, and reads
     * the three ints of record 1 in their stored order.
     */
    static int[] savedGame() throws Exception {
        RecordStore store = RecordStore.openRecordStore("db2", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        return new int[] {in.readInt(), in.readInt(), in.readInt()};
    }

    @Test
    public void soundVolumeIsShownSavedAndRestoredAtTheNextStart() throws Exception {
        toMainMenu();
        assertEquals(20, get("volume"));
        // DOWN then FIRE selects entry 1, the sound screen.
        press(DOWN, FIRE);
        waitFor("SOUND_SCREEN");
        // Each RIGHT adds 10: three presses take the default 20 to 50.
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(50, get("volume"));
        // the bar is black over volume px of a red 100 px bar at x 110
        assertEquals(0x000000, pixel(110 + 49, 125));
        // With volume 50, pixel 159 is the last black one and 160 the first red, so the split sits
        // exactly at 110 + volume.
        assertEquals(0xff0000, pixel(110 + 50, 125));
        press(SOFT2);
        waitFor("MAIN_MENU");
        // Leaving the sound screen has already written the new volume into the stored record.
        assertEquals(50, savedGame()[2]);

        // A restart that keeps the stores must read 50 back rather than fall back to 20.
        start(true);
        assertEquals(50, get("volume"));
    }

    @Test
    public void volumeStaysWithin0And100() throws Exception {
        toMainMenu();
        press(DOWN, FIRE);
        waitFor("SOUND_SCREEN");
        // Three LEFTs from 20 would reach -10, but the volume clamps at 0; eleven RIGHTs from 0
        // would reach 110, but it clamps at 100.
        press(LEFT, LEFT, LEFT);
        assertEquals(0, get("volume"));
        for(int i = 0; i < 11; i++) {
            press(RIGHT);
        }
        assertEquals(100, get("volume"));
        press(SOFT2);
        waitFor("MAIN_MENU");
        // the record keeps level, score and volume as three ints
        int saved[] = savedGame();
        // No game was played, so level 1 and score 0 are stored beside the volume.
        assertEquals(1, saved[0]);
        assertEquals(0, saved[1]);
        assertEquals(100, saved[2]);
    }

    @Test
    public void firstStartSeedsTheHighScoreTable() throws Exception {
        toMainMenu();
        // The table must exist with five records after a first start on empty stores; opening with
        // false throws if it was never created.
        RecordStore store = RecordStore.openRecordStore("HighScore", false);
        assertEquals(5, store.getNumRecords());
        store.closeRecordStore();
        press(DOWN, DOWN, FIRE);
        waitFor("HIGH_SCORES");
        String names[] = (String[]) get("highScoreNames");
        int scores[] = (int[]) get("highScores");
        // Every seeded entry is the name "XXXXXX" with score 0.
        for(int i = 0; i < 5; i++) {
            assertEquals("XXXXXX", names[i]);
            assertEquals(0, scores[i]);
        }
        press(SOFT2);
        waitFor("MAIN_MENU");
    }

    @Test
    public void helpScrollsWithinItsLinesAndShowsArrows() throws Exception {
        toMainMenu();
        // From entry 0, three UPs go 5, 4, 3, which is the help screen.
        press(UP, UP, UP, FIRE);
        waitFor("HELP_SCREEN");
        int lines = ((Integer) get("numlines")).intValue();
        String text[] = (String[]) get("linesToDraw");
        StringBuffer joined = new StringBuffer();
        for(int i = 0; i < lines; i++) {
            // At 9 px a character, a line must stay under 280 px, so it can hold at most 31
            // characters (31 × 9 = 279).
            assertTrue(text[i], text[i].length() * 9 < 280);
            joined.append(text[i]);
        }
        assertTrue(joined.toString(), joined.toString().indexOf("TRY TO CATCH AS MANY BONES AS POSSIBLE") >= 0);
        // More than eight lines are needed for scrolling to happen at all; the final startLine of
        // lines - 8 shows that eight lines fit at once.
        assertTrue(lines > 8);
        // only the down arrow while the first line is on top
        assertEquals(0xff0000, pixel(166, 235));
        // The up arrow's spot is still 0x141e50, not red.
        assertEquals(0x141e50, pixel(158, 5));
        // As many DOWNs as there are lines overshoots, but scrolling stops once the last line
        // reaches the bottom, and then only the up arrow is red.
        for(int i = 0; i < lines; i++) {
            press(DOWN);
        }
        assertEquals(lines - 8, get("startLine"));
        assertEquals(0xff0000, pixel(158, 5));
        assertEquals(0x141e50, pixel(166, 235));
        for(int i = 0; i < lines; i++) {
            press(UP);
        }
        // Scrolling up the same way stops at the first line.
        assertEquals(0, get("startLine"));
        press(SOFT2);
        waitFor("MAIN_MENU");
    }

    @Test
    public void aboutWrapsTheCreditsAtTheirBreaks() throws Exception {
        toMainMenu();
        // From entry 0, two UPs go 5, 4, which is the about screen.
        press(UP, UP, FIRE);
        waitFor("ABOUT_CREDITS");
        String text[] = (String[]) get("linesToDraw");
        assertEquals("LOST TOMMY", text[0]);
        assertEquals(" VERSION 1.0 ", text[1]);
        press(SOFT2);
        waitFor("MAIN_MENU");
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        toMainMenu();
        // One UP selects entry 5, which asks before exiting; SOFT2 there cancels.
        press(UP, FIRE);
        waitFor("EXIT_SCREEN");
        press(SOFT2);
        waitFor("MAIN_MENU");
        press(UP, FIRE);
        waitFor("EXIT_SCREEN");
        // The loop thread and the MIDlet are taken before confirming, so the test can wait for
        // that loop to end and see the emulator drop this MIDlet.
        Thread loop = (Thread) get("thread");
        TommyMidlet midlet = (TommyMidlet) MIDletBridge.getCurrentMIDlet();
        press(SOFT1);
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // Exiting still saves the record, with the default volume 20.
        assertEquals(20, savedGame()[2]);
    }

    @Test
    public void anotherScreenSendsAMenuToInformationAndSelectReturns() throws Exception {
        toMainMenu();
        press(DOWN, DOWN, FIRE);
        waitFor("HIGH_SCORES");
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another screen hides the game canvas, and the menu turns to INFORMATION.
        display.setCurrent(new Form("call"));
        waitFor("INFORMATION");
        display.setCurrent(game);
        // Gives the emulator's event thread time to show the canvas again; FIRE then returns to
        // the screen that was open.
        Thread.sleep(300);
        press(FIRE);
        waitFor("HIGH_SCORES");
    }

    @Test
    public void exitFromThePauseMenuGoesBackToTheMainMenu() throws Exception {
        newGame();
        press(SOFT2);
        waitFor("PAUSE_MENU");
        // On the pause menu, UP then FIRE asks to exit; SOFT2 goes back to the pause menu, and
        // FIRE on the second ask goes to the main menu.
        press(UP, FIRE);
        waitFor("EXIT_SCREEN");
        press(SOFT2);
        waitFor("PAUSE_MENU");
        press(UP, FIRE);
        waitFor("EXIT_SCREEN");
        press(FIRE);
        waitFor("MAIN_MENU");
        Thread.sleep(200);
        // Back on the main menu, player 0, the menu music, must be playing again.
        assertEquals(Player.STARTED, game.sound.players[0].getState());
    }

    @Test
    public void anotherScreenPausesALevelAndTheTimerLeavesThePauseOut() throws Exception {
        newGame();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("call"));
        waitFor("PAUSE_MENU");
        // The 2.5 s spent on the other screen must not reach the level timer, which still reads 0
        // after resuming.
        Thread.sleep(2500);
        display.setCurrent(game);
        Thread.sleep(300);
        press(FIRE);
        waitFor("GAME_RUNNING");
        Thread.sleep(100);
        assertEquals(0, game.timerX);
    }
}
