package mimebex.LostTommy;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's MIDI sounds, one at a time: 0 is the menu music, 1 the level-start and catch
 * sound, 2 the jump sound. The volume is the game's 0..100 setting.
 */
public final class MusicPlayer {
    /**
     * The array order fixes the sound numbers that play takes, and only index 0 is set to loop.
     */
    private final static String files[] = {"/menu.mid", "/catch.mid", "/jump.mid"};

    private GameView game;
    Player players[];

    public MusicPlayer(GameView game) {
        this.game = game;
        players = new Player[files.length];
        for(int i = 0; i < files.length; i++) {
            players[i] = createPlayer(i);
        }
    }

    /**
     * A player that has played to its end is closed, so play creates it again from its resource.
     */
    private Player createPlayer(int index) {
        Player player = null;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(files[index]), "audio/midi");
            player.realize();
            player.prefetch();
            // the menu music loops until it is stopped
            if(index == 0) {
		player.setLoopCount(-1);
            }
        }
        catch(Exception e) {
            // A failure is only printed: the slot gets null, or a player left at whatever step
            // failed.
            System.out.println("caught in create player "+e);
        }
        return player;
    }

    /**
     * Stops what plays and starts sound index from its beginning at the game's volume.
     */
    public final void play(int index) {
        // Stopping everything first keeps to one sound at a time.
        stop();
        try {
            if(players[index].getState() == Player.CLOSED) {
		players[index] = createPlayer(index);
            }
            // A sound stopped partway through would otherwise resume there instead of starting
            // over.
            players[index].setMediaTime(0);
            // Set on every play because a recreated player starts at its own default level.
            setVolume(game.volume);
            players[index].start();
        }
        catch(Exception e) {
            System.out.println("caught in play "+e);
        }
    }

    public final void stop() {
        for(int i = 0; i < players.length; i++) {
            try {
		// Only started players are stopped, each in its own try, so one failure leaves the rest
		// stopped.
		if(players[i].getState() == Player.STARTED) {
		    players[i].stop();
		}
            }
            catch(Exception e) {
		System.out.println("caught in stop "+e);
            }
        }
    }

    public final void setVolume(int volume) {
        for(int i = 0; i < players.length; i++) {
            // A player without this control keeps its own level.
            VolumeControl control = (VolumeControl) players[i].getControl("VolumeControl");
            if(control != null) {
		control.setLevel(volume);
            }
        }
    }
}
