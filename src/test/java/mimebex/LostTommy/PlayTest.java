/*
 * Plays through levels and checks the game's rules by reading and writing GameView's fields
 * directly. newGame reaches level 1, and nextLevel ends the current level with # and steps through
 * its two summary screens. playerAtTheEnd parks the player and zeroes the score counters so each
 * catch can be checked from nothing. touch and catchBone hold a sprite over the player until a
 * tick reacts, and timerAt moves startTime back to fake elapsed time. Sprites are moved only after
 * betweenTicks, so that a running tick does not undo the move.
 */
package mimebex.LostTommy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static mimebex.LostTommy.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PlayTest {
    /**
     * Each test also fails if the game printed a caught exception while it ran.
     */
    @After
    public void nothingCaught() {
        assertNothingCaught();
    }

    /** # ends the level; select on LEVEL DETAILS and on NEXT LEVEL builds and runs the next one. */
    static void nextLevel() throws Exception {
        press(POUND);
        // LEVEL_COMPLETED already belongs to the next level, and its FIRE starts that level
        // running.
        waitFor("BONES_INFO");
        press(FIRE);
        waitFor("LEVEL_COMPLETED");
        press(FIRE);
        waitFor("GAME_RUNNING");
    }

    /**
     * Stands the player on the level 1 ground at the right end, away from where bones respawn,
     * and undoes any catch of a bone that lay where the player started.
     */
    static PlayerSprite playerAtTheEnd() throws Exception {
        PlayerSprite player = game.playerSprite;
        betweenTicks();
        player.setRefPixelPosition(960, 200);
        // twice, as paint may be moving a caught bone the first time
        for(int n = 0; n < 2; n++) {
            Thread.sleep(150);
            betweenTicks();
            // Each bone is un-caught, shown and moved to 3000,3000, off the level, so none touches
            // the player until a test brings it back.
            for(int i = 0; i < game.butterflies.length; i++) {
		game.butterflies[i].captured = false;
		game.butterflies[i].setVisible(true);
		game.butterflies[i].setPosition(3000, 3000);
            }
        }
        Thread.sleep(150);
        // The counters are zeroed only after the last wait, so nothing caught while the player was
        // being moved is left in them; maxTime goes back to the 60 s that level 1 starts with.
        game.score = game.catchCount = game.bonusType = game.comboScore = 0;
        game.timeBonus = game.comboBonus = game.bonusScore = game.penaltyScore = 0;
        game.lastBonus = -1;
        game.maxTime = 60;
        return player;
    }

    /** Puts a sprite over the player until the game's tick sees the touch. */
    static void touch(Sprite sprite, String until) throws Exception {
        Sprite player = game.playerSprite;
        // Retries every 10 ms for up to 2 s, placing the sprite 7,10 px inside the player's frame
        // each time, because a tick may move it away. For "captured" the condition is the bone's
        // flag; for any other name it is whether GameView's sprite field of that name is visible.
        for(long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if(until.equals("captured") ? ((ButterflySprite) sprite).captured : ((Sprite) get(until)).isVisible()) {
		return;
            }
            betweenTicks();
            sprite.setPosition(player.getX() + 7, player.getY() + 10);
        }
        throw new AssertionError("no touch");
    }

    static void catchBone(int i, int frameGroup) throws Exception {
        // frameGroup sets the bone's kind, and the tests below show that the kind decides what a
        // catch does.
        game.butterflies[i].frameGroup = frameGroup;
        touch(game.butterflies[i], "captured");
        Thread.sleep(60);
    }

    static void timerAt(int seconds) throws Exception {
        set("startTime", new Long(System.currentTimeMillis() - seconds * 1000L - 500));
        Thread.sleep(150);
    }

    @Test
    public void newGameBuildsAndRunsLevelOne() throws Exception {
        do {
            toMainMenu();
            press(FIRE, FIRE);
            waitFor("LEVEL_COMPLETED");
            assertEquals(1, game.level);
            press(FIRE);
            waitFor("GAME_RUNNING");
            Thread.sleep(200);
            // again when a bone lay where the player starts and was caught at once
        } while(game.catchCount > 0);
        // Tile 4 at column 0, row 17 and tile 8 at 10,12 identify the level 1 map, which has 14
        // bones.
        assertEquals(4, game.map.getCell(0, 17));
        assertEquals(8, game.map.getCell(10, 12));
        assertEquals(14, game.butterflies.length);
        for(int i = 0; i < 14; i++) {
            assertTrue(game.butterflies[i].isVisible());
            // placed clear of the map and below the HUD, bone 0 too
            assertFalse("bone " + i, game.butterflies[i].collidesWith(game.map, true));
            assertTrue("bone " + i, game.butterflies[i].getY() >= 50);
        }
        assertEquals(60, game.maxTime);
        assertEquals(0, game.score);
        assertEquals(5, game.lives);
        // the time bar: gold over its full 60 px, the clock at its end
        assertEquals(0xd5a33e, pixel(31, 5));
        assertEquals(0xd5a33e, pixel(30 + 48, 5));
        assertEquals(0xffffff, pixel(30 + 58, 5));
    }

    @Test
    public void thePlayerJumpsLandsTurnsWalksScrollsFallsAndIsBlocked() throws Exception {
        newGame();
        PlayerSprite player = game.playerSprite;
        Thread.sleep(300);
        // The player's height on the start pillar, used below to see the jump return to it.
        int pillar = player.getRefPixelY();
        // a jump rises, then falls back and lands on the tiles
        hold(UP, 100);
        // A 100 ms tap lifts the player more than 40 px, and 1.2 s later it stands again at the
        // same height.
        assertTrue(player.getRefPixelY() < pillar - 40);
        Thread.sleep(1200);
        assertEquals(pillar, player.getRefPixelY());
        assertTrue(player.landed);
        int x = player.getRefPixelX();
        press(LEFT);
        assertFalse(player.facingRight);
        // A short LEFT only turns the player; x may move by at most 1 px.
        assertEquals(x, player.getRefPixelX(), 1);
        hold(RIGHT, 60);
        assertTrue(player.facingRight);
        // walking right off the start pillar falls to the ground below
        hold(RIGHT, 1500);
        assertTrue(player.getRefPixelX() > x + 100);
        assertTrue(game.cameraX > 0);
        Thread.sleep(500);
        // The walk scrolled the view and led to a drop of more than 80 px below the pillar.
        assertTrue(player.getRefPixelY() > pillar + 80);
        // the pillar at column 23 blocks the way
        hold(RIGHT, 1500);
        int blocked = player.getRefPixelX();
        hold(RIGHT, 500);
        assertEquals(blocked, player.getRefPixelX());
        // A further 500 ms of RIGHT leaves x unchanged, and x lies left of -128 + 23 × 16 = 240,
        // which the test takes as column 23's left edge.
        assertTrue(blocked < -128 + 23 * 16);
        // a jump held to its top falls from there slowly, not at the full speed that a long
        // fall ends with
        playerAtTheEnd();
        Field fallSpeed = PlayerSprite.class.getDeclaredField("fallSpeed");
        fallSpeed.setAccessible(true);
        betweenTicks();
        // fallSpeed is forced to 15 between ticks, then UP is held until state 3; the speed read
        // at that point must be below 15.
        fallSpeed.setInt(player, 15);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(UP);
        for(long end = System.currentTimeMillis() + 2000; player.state != 3 && System.currentTimeMillis() < end;) {
            Thread.yield();
        }
        betweenTicks();
        int speed = fallSpeed.getInt(player);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(UP);
        assertTrue(speed < 15);
    }

    @Test
    public void aSecondUpWhileFallingGivesOneAirJumpPerFall() throws Exception {
        newGame();
        PlayerSprite player = game.playerSprite;
        Thread.sleep(300);
        hold(UP, 100);
        Thread.sleep(150);
        // 150 ms after a tap the player is in state 3. A second UP makes it 4, and 200 ms later it
        // is back to 3. A third UP in the same fall leaves it at 3.
        assertEquals(3, player.state);
        hold(UP, 120);
        assertEquals(4, player.state);
        Thread.sleep(200);
        assertEquals(3, player.state);
        hold(UP, 120);
        Thread.sleep(100);
        assertEquals(3, player.state);
    }

    @Test
    public void aLiftCarriesAPlayerWhoLandsOnIt() throws Exception {
        newGame();
        nextLevel();
        assertEquals(2, game.level);
        Sprite lift = ((Sprite[]) get("platformSprite"))[0];
        PlayerSprite player = game.playerSprite;
        betweenTicks();
        // Dropped 24 px into the lift from 30 px above it, the player stays with its reference
        // point about 21 px above the lift's top, within 5 px, both before and after the lift
        // moves.
        player.setRefPixelPosition(lift.getX() + 24, lift.getY() - 30);
        Thread.sleep(300);
        int liftY = lift.getY();
        assertEquals(liftY - 21, player.getRefPixelY(), 5);
        Thread.sleep(300);
        assertTrue(lift.getY() != liftY);
        assertEquals(lift.getY() - 21, player.getRefPixelY(), 5);
    }

    @Test
    public void catchesScoreByKindAndCountEachKind() throws Exception {
        newGame();
        playerAtTheEnd();
        // Group 0 gives 5 points and a timeBonus; group 3 gives 10 more points (15) and a
        // comboBonus; group 6 adds 5 s (60 to 65); group 5 takes 10 s (to 55) and leaves the score
        // at 15.
        catchBone(0, 0);
        assertEquals(5, game.score);
        assertEquals(1, game.timeBonus);
        catchBone(10, 3);
        assertEquals(15, game.score);
        assertEquals(1, game.comboBonus);
        catchBone(12, 6);
        assertEquals(65, game.maxTime);
        assertEquals(1, game.bonusScore);
        catchBone(13, 5);
        assertEquals(55, game.maxTime);
        assertEquals(1, game.penaltyScore);
        assertEquals(15, game.score);
        // The four groups differ, so no combo is counted.
        assertEquals(0, game.comboScore);
        // the caught bone flies to the score and is hidden there
        Thread.sleep(3000);
        assertFalse(game.butterflies[13].isVisible());
    }

    @Test
    public void twoCatchesFromOneFrameGroupMakeACombo() throws Exception {
        newGame();
        playerAtTheEnd();
        // A first group 1 catch leaves the time alone; a second one in a row sets comboScore to 1,
        // adds 5 s (60 to 65) and shows bonusSprite.
        catchBone(1, 1);
        assertEquals(60, game.maxTime);
        catchBone(2, 1);
        assertEquals(1, game.comboScore);
        assertEquals(65, game.maxTime);
        assertTrue(game.bonusSprite.isVisible());
        // another group ends the combo
        catchBone(3, 2);
        // The switch to group 2 sets bonusType to 1 and lastBonus to 2, and changes neither the
        // time nor comboScore.
        assertEquals(1, game.bonusType);
        assertEquals(2, game.lastBonus);
        assertEquals(65, game.maxTime);
        assertEquals(1, game.comboScore);
    }

    @Test
    public void afterFiveCatchesTheHiddenBonesComeBack() throws Exception {
        newGame();
        playerAtTheEnd();
        for(int i = 0; i < 4; i++) {
            // Groups 0, 1, 2, 0 for bones 0 to 3.
            catchBone(i, i % 3);
        }
        // 3 s lets the caught bones finish their flight and hide, while catchCount stays 4.
        Thread.sleep(3000);
        assertFalse(game.butterflies[0].isVisible());
        assertEquals(4, game.catchCount);
        // the fifth catch brings back the four that reached the score
        catchBone(4, 0);
        Thread.sleep(200);
        // The fifth catch resets catchCount to 0, and each of the four is shown, uncaught, left of
        // x 800 and so away from the player at 960.
        assertEquals(0, game.catchCount);
        for(int i = 0; i < 4; i++) {
            assertTrue(game.butterflies[i].isVisible());
            assertFalse(game.butterflies[i].captured);
            assertTrue(game.butterflies[i].getX() < 800);
        }
    }

    @Test
    public void aBonusFlyGivesFiftyAndALife() throws Exception {
        newGame();
        nextLevel();
        // Level 2 has one bonus fly; catching it adds 50 points and takes lives from 5 to 6.
        assertEquals(1, game.bonusFlyCount);
        Thread.sleep(300);
        int score = game.score;
        touch(game.bonusFlies[0], "captured");
        Thread.sleep(60);
        assertEquals(score + 50, game.score);
        assertEquals(6, game.lives);
        assertTrue(game.lifeBonusSprite.isVisible());
    }

    @Test
    public void aBeeCostsOneLifeAndThePlayerStartsAgain() throws Exception {
        newGame();
        nextLevel();
        nextLevel();
        nextLevel();
        assertEquals(4, game.level);
        assertEquals(1, game.hornetCount);
        PlayerSprite player = game.playerSprite;
        betweenTicks();
        // The bonus fly is hidden so that only the hornet can reach the player; touch returns once
        // lifeLostSprite shows.
        player.setRefPixelPosition(200, 192);
        game.bonusFlies[0].setVisible(false);
        touch(game.hornets[0], "lifeLostSprite");
        // touching for a while still costs one life
        for(int i = 0; i < 50; i++) {
            betweenTicks();
            game.hornets[0].setPosition(player.getX() + 7, player.getY() + 10);
            Thread.sleep(10);
        }
        game.hornets[0].setVisible(false);
        // Lives are 5 - 1 = 4. 2.5 s later lifeLostSprite is hidden, the player is back at x 32,
        // and lives are still 4.
        assertEquals(4, game.lives);
        Thread.sleep(2500);
        assertFalse(game.lifeLostSprite.isVisible());
        assertEquals(32, player.getRefPixelX());
        assertEquals(4, game.lives);
    }

    @Test
    public void aFallBelowTheScreenCostsALifeAndTheLastOneEndsTheGame() throws Exception {
        newGame();
        PlayerSprite player = game.playerSprite;
        // the gap in level 1 between columns 27 and 31
        betweenTicks();
        player.setRefPixelPosition(344, 100);
        // After 1.5 s the fall has cost a life, and 2 s later the player stands again at x 48.
        Thread.sleep(1500);
        assertEquals(4, game.lives);
        assertTrue(game.lifeLostSprite.isVisible());
        Thread.sleep(2000);
        assertEquals(48, player.getRefPixelX());
        // With one life left, the same fall ends the game at 0 lives.
        game.lives = 1;
        betweenTicks();
        player.setRefPixelPosition(344, 100);
        waitFor("GAME_OVER");
        assertEquals(0, game.lives);
    }

    @Test
    public void theLevelEndsAfterItsTimeAndTheNextOneRuns() throws Exception {
        newGame();
        playerAtTheEnd();
        catchBone(0, 0);
        catchBone(10, 3);
        // At 59 of 60 s the level still runs in state 6.
        timerAt(59);
        assertEquals(59, game.timerX);
        assertEquals(6, state());
        // Once the time passes 60 s, the level ends by itself; the two catches count, and 5 + 10 =
        // 15 points carry into level 2.
        timerAt(61);
        waitFor("BONES_INFO");
        assertEquals(1, game.timeBonus);
        assertEquals(1, game.comboBonus);
        assertEquals(15, game.score);
        press(FIRE);
        waitFor("LEVEL_COMPLETED");
        assertEquals(2, game.level);
        Thread.sleep(100);
        assertEquals(0, game.timeBonus);
        assertEquals(15, game.score);
        press(FIRE);
        waitFor("GAME_RUNNING");
        // The new level's timer starts at 0, and its cells differ from level 1's at 15,13.
        assertEquals(0, game.timerX);
        assertEquals(4, game.map.getCell(0, 17));
        assertEquals(4, game.map.getCell(15, 13));
    }

    @Test
    public void allEighteenLevelsBuildAndRunThenTheGameIsOver() throws Exception {
        // Expected maxTime, hornet count and lift count for levels 1 to 18, indexed by level - 1.
        int maxTimes[] = {60,60,60,60,60,60,60,60,60,60,60,60,60,60,60,120,120,120};
        int hornets[] = {0,0,0,1,1,1,1,1,1,1,2,2,2,2,2,2,3,3};
        int lifts[] = {0,1,1,2,1,1,2,2,1,2,2,2,2,2,2,4,4,4};
        newGame();
        for(int level = 1; level <= 18; level++) {
            if(level > 1) {
		nextLevel();
            }
            assertEquals(level, game.level);
            // each bone caught at the start changes the time by 10 s at most
            int maxTime = game.maxTime;
            assertEquals(maxTimes[level - 1], maxTime, 10 * game.catchCount);
            assertEquals(hornets[level - 1], game.hornetCount);
            Sprite platforms[] = (Sprite[]) get("platformSprite");
            // A null platformSprite counts as no lifts.
            assertEquals(lifts[level - 1], platforms == null ? 0 : platforms.length);
            // rain and lightning, then the rainbow on level 2; snow after 10 s on the snow levels
            timerAt(20);
            timerAt(40);
            timerAt(45);
            // At 45 s every level is still running.
            assertEquals(6, state());
        }
        // After level 18, # and FIRE lead to GAME_OVER instead of another level, and by then the
        // snow flakes are loaded.
        press(POUND);
        waitFor("BONES_INFO");
        press(FIRE);
        waitFor("GAME_OVER");
        Image snow[] = (Image[]) get("snowFlakes");
        assertNotNull(snow[0]);
    }

    /** Loses the last life with about that score, then selects on GAME OVER; returns the score. */
    static int gameOver(int score) throws Exception {
        newGame();
        game.score = score;
        game.lives = 1;
        // the gap in level 1 between columns 27 and 31
        betweenTicks();
        game.playerSprite.setRefPixelPosition(344, 100);
        waitFor("GAME_OVER");
        press(FIRE);
        return game.score;
    }

    /** Types letters as the window does: the entry takes them on release. */
    static void type(String letters) throws Exception {
        for(int i = 0; i < letters.length(); i++) {
            // The char is passed straight as the key code, so a letter arrives as its character
            // value.
            press(letters.charAt(i));
        }
    }

    @Test
    public void aHighScoreIsEnteredKeptInOrderAndStillThereAtTheNextStart() throws Exception {
        int score = gameOver(135);
        waitFor("HIGH_SCORE_ENTRY");
        // TOMX, then CLEAR removes the X, then MY, and a held SOFT2 accepts; the name is stored
        // padded to six characters with a space.
        type("TOMX");
        // CLEAR erases the last letter
        press(SOFT1);
        type("MY");
        hold(SOFT2, 100);
        waitFor("HIGH_SCORES");
        String names[] = (String[]) get("highScoreNames");
        int scores[] = (int[]) get("highScores");
        assertEquals("TOMMY ", names[0]);
        assertEquals(score, scores[0]);
        // The other entries are still the seeded zeros.
        assertEquals(0, scores[1]);

        // The entry survives a restart that keeps the stores.
        start(true);
        names = (String[]) get("highScoreNames");
        scores = (int[]) get("highScores");
        assertEquals("TOMMY ", names[0]);
        assertEquals(score, scores[0]);
    }

    @Test
    public void theNameTakesSixLettersOrDigitsAndOkNeedsOne() throws Exception {
        gameOver(20);
        waitFor("HIGH_SCORE_ENTRY");
        // OK with no letter leaves the entry open.
        hold(SOFT2, 100);
        assertEquals(((Integer) get("HIGH_SCORE_ENTRY")).intValue(), state());
        // a keypad's 1, 8 and 9 give -, T and W, other digits themselves
        type("AB18907");
        // Seven keys but six places: the last key, 7, is dropped.
        assertEquals("AB-TW0", new String((char[]) get("nameChars")));
        hold(SOFT2, 100);
        waitFor("HIGH_SCORES");
        assertEquals("AB-TW0", ((String[]) get("highScoreNames"))[0]);
    }

    /**
     * Writes a record in the layout the game reads back: an int score, then a UTF name.
     */
    static void addHighScore(RecordStore store, int score, String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(score);
        out.writeUTF(name);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
    }

    @Test
    public void theTableIsReadHighestFirst() throws Exception {
        start();
        // The seeded table is replaced by five records in no order; after a restart, highScores
        // comes back as 300, 140, 135, 130, 5.
        RecordStore.deleteRecordStore("HighScore");
        RecordStore store = RecordStore.openRecordStore("HighScore", true);
        addHighScore(store, 130, "ZZZZZZ");
        addHighScore(store, 5, "AAAAAA");
        addHighScore(store, 140, "AAAAAA");
        addHighScore(store, 300, "BBBBBB");
        addHighScore(store, 135, "CCCCCC");
        store.closeRecordStore();
        start(true);
        int scores[] = (int[]) get("highScores");
        assertEquals(300, scores[0]);
        assertEquals(140, scores[1]);
        assertEquals(135, scores[2]);
        assertEquals(130, scores[3]);
        assertEquals(5, scores[4]);
    }

    @Test
    public void pauseStopsTheMusicAndItsTimeIsLeftOutOfTheLevelTimer() throws Exception {
        newGame();
        press(SOFT2);
        waitFor("PAUSE_MENU");
        Thread.sleep(200);
        // While paused, no player is in STARTED.
        for(int i = 0; i < game.sound.players.length; i++) {
            assertTrue(game.sound.players[i].getState() != Player.STARTED);
        }
        Thread.sleep(2000);
        press(FIRE);
        waitFor("GAME_RUNNING");
        Thread.sleep(100);
        // The 2 s spent paused are left out of the timer, which reads 0.
        assertEquals(0, game.timerX);
    }

    @Test
    public void soundsFromThePauseMenuKeepTheGameBeingPlayed() throws Exception {
        newGame();
        nextLevel();
        press(SOFT2);
        waitFor("PAUSE_MENU");
        // A score set while paused must survive a visit to the sound screen, where RIGHT takes the
        // volume from 20 to 30.
        game.score = 40;
        press(DOWN, FIRE);
        waitFor("SOUND_SCREEN");
        press(RIGHT);
        press(SOFT2);
        waitFor("PAUSE_MENU");
        assertEquals(2, game.level);
        assertEquals(40, game.score);
        assertEquals(30, game.volume);
        press(FIRE);
        waitFor("GAME_RUNNING");
    }

    @Test
    public void continueBuildsAndPlaysTheSavedLevelAndScore() throws Exception {
        // Record 1 of "db2" is overwritten with level 3, score 40 and volume 20 before a restart
        // reads it.
        start();
        RecordStore store = RecordStore.openRecordStore("db2", false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(3);
        out.writeInt(40);
        out.writeInt(20);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        start(true);
        waitFor("MAIN_MENU");
        // a game on level 1 first, paused once, then left for the main menu
        press(FIRE, FIRE);
        waitFor("LEVEL_COMPLETED");
        press(FIRE);
        waitFor("GAME_RUNNING");
        // SOFT2 pauses, FIRE resumes, SOFT2 pauses again, and UP, FIRE ask to exit.
        press(SOFT2, FIRE, SOFT2, UP, FIRE);
        waitFor("EXIT_SCREEN");
        press(FIRE);
        waitFor("MAIN_MENU");
        // On the start menu, DOWN then FIRE picks entry 1.
        press(FIRE, DOWN, FIRE);
        waitFor("LEVEL_COMPLETED");
        assertEquals(3, game.level);
        assertEquals(40, game.score);
        // The saved level and score come back, not those of the level 1 game just left, and lives
        // start at 5.
        assertEquals(5, game.lives);
        press(FIRE);
        waitFor("GAME_RUNNING");
        // the level 3 map, timed from its start
        assertEquals(2, game.map.getCell(0, 17));
        assertEquals(6, game.map.getCell(24, 10));
        // The level is timed from its start.
        assertEquals(0L, ((Long) get("timeDiff")).longValue());
    }
}
