/*
 * Starts the game, checks its 320 by 240 screen, waits for the logo state and then the main menu,
 * and checks that the first sound player has started.
 */
package mimebex.LostTommy;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
    @Test
    public void splashGivesWayToMainMenuWithItsMusic() throws Exception {
        GameView game = Phone.start();
        assertEquals(320, game.getWidth());
        assertEquals(240, game.getHeight());
        Phone.waitFor("LOGO_STATE");
        Phone.waitFor("MAIN_MENU");
        // Gives the menu music time to start before its player state is read.
        Thread.sleep(200);
        assertEquals(Player.STARTED, game.sound.players[0].getState());
        Phone.assertNothingCaught();
    }
}
