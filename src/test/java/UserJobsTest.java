/*
 * Starts the real MIDlet once through Host.start and drives one running game through every job.
 * Each job sets up possession, positions and keys with Host's helpers while holding the Game.class
 * lock, then waits with Host.until for the game thread to reach the expected state. Tests run in
 * name order and share the game, so each one sets up its own play from the state the previous one
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test a job of the user's (shared/JOBS.md), through the real MIDlet in MicroEmulator. The
 * exit comes last, since it ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UserJobsTest {
    /**
     * Kept so the resume test can check that GloftNBA10.game is still the same instance.
     */
    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Host.start();
    }

    @Test
    public void job01StartLoadsThePacksAndTheTipOffEndsWithAHolder() throws Exception {
        assertEquals("1.0.0", GloftNBA10.appVersion);
        assertEquals(2, Game.sprites[0].rowCount);
        // Sprite 0 has an image in the slot one past its last frame.
        assertNotNull(Game.sprites[0].images[Game.sprites[0].frameCount]);
        // A track of the sound pack plays once loading has ended.
        Host.until(() -> SoundManager.currentSound >= 0);
        synchronized (Game.class) {
            Game.newMatch();
            // newMatch sets flag 16384 on the ball; the waits that follow need the ball to rise
            // above heightOffset 20000 and then be held by a player slot.
            assertTrue(Game.ball.hasFlag(16384));
        }
        Host.until(() -> Game.ball.heightOffset > 20000);
        Host.until(() -> Game.ball.isHeld() && Game.ball.ownerSlot >= 0);
    }

    @Test
    public void job02ArrowsMoveTheControlledPlayerOnTheCourt() throws Exception {
        final int[] start = new int[2];
        synchronized (Game.class) {
            Host.possession(0);
            Host.place(0, 300, 146);
            start[0] = Game.players[0].posX;
            // Pressed inside the lock so the game thread sees both keys in the same tick.
            Host.key(Canvas.LEFT, true);
            Host.key(Canvas.UP, true);
        }
        // Waits for a move of more than 10 pixels (2560) to the left.
        Host.until(() -> Game.players[0].posX < start[0] - 2560);
        synchronized (Game.class) {
            // Going up stops at y 36864, the top limit that clampPos keeps.
            assertTrue(Game.players[0].posY >= 36864);
            // Bit 1 of transform is set while facing left, and RIGHT clears it.
            assertEquals(1, Game.players[0].transform & 1);
            Host.key(Canvas.LEFT, false);
            Host.key(Canvas.UP, false);
            Host.key(Canvas.RIGHT, true);
        }
        Host.until(() -> (Game.players[0].transform & 1) == 0);
        synchronized (Game.class) {
            Host.key(Canvas.RIGHT, false);
        }
    }

    @Test
    public void job03KeyOnePassesToTheNearestTeammateWhoCatchesIt() throws Exception {
        synchronized (Game.class) {
            // Player 1 is 100 pixels away, players 3 and 4 are 78 and 72 away, and player 2 is 60
            // away, so player 2 is the nearest.
            Host.possession(0, 2);
            Host.place(0, 300, 228);
            Host.place(1, 200, 228);
            Host.place(2, 360, 228);
            Host.place(3, 300, 150);
            Host.place(4, 300, 300);
            Host.press(Canvas.KEY_NUM1);
            assertTrue(Game.ball.isPassing());
            assertEquals(2, Game.ball.targetSlot);
        }
        Host.until(() -> Game.ball.isHeld() && Game.ball.ownerSlot == 2);
        assertTrue(PlayerSprite.comboCount > 0);
    }

    /**
     * Player 1 at (x, y) pixels, with the given skill, holds FIRE for hold milliseconds and
     * releases it.
     */
    static void shootWithFire(int x, int y, int skill, int hold, Runnable setUp) throws Exception {
        synchronized (Game.class) {
            Host.possession(1);
            Host.place(1, x, y);
            Game.players[1].skill = skill;
            setUp.run();
        }
        // Lets the game thread take the new setup before FIRE goes down; the hold time sets how
        // long FIRE stays pressed.
        Thread.sleep(60);
        synchronized (Game.class) {
            Host.key(Host.FIRE, true);
        }
        Thread.sleep(hold);
        synchronized (Game.class) {
            Host.key(Host.FIRE, false);
        }
    }

    @Test
    public void job04AMadeThreeAddsThreeToTheTeamAndTheScorer() throws Exception {
        shootWithFire(420, 228, 10000, 150, () -> { });
        // Waits for flag 4096 on the ball before the score is read.
        Host.until(() -> Game.ball.hasFlag(4096));
        // Stats row 1, column 0 holds the scorer's points.
        assertEquals(3, Game.stats[1][0]);
        assertEquals(3, Game.score(true));
        assertEquals(1, Game.scorerIndex);
        assertFalse(Game.ballInPlay);
    }

    @Test
    public void job04AShotOffTargetHitsTheRimAndTheReboundIsGrabbed() throws Exception {
        int score = Game.score(true);
        // Player 5, placed by the basket, is there to grab the rebound once flag 8192 is set.
        shootWithFire(560, 270, 0, 200, () -> Host.place(5, 625, 218));
        Host.until(() -> Game.ball.hasFlag(8192));
        Host.until(() -> Game.ball.isHeld());
        assertEquals(score, Game.score(true));
    }

    @Test
    public void job04AnAirballGoesOutOfPlay() throws Exception {
        // Releasing FIRE at once, from far out with skill 0, ends with flag 64 and a dead ball.
        shootWithFire(560, 228, 0, 0, () -> { });
        Host.until(() -> Game.ball.hasFlag(64));
        assertFalse(Game.ballInPlay);
    }

    @Test
    public void job05KeyThreeDunksNearTheBasket() throws Exception {
        synchronized (Game.class) {
            Host.possession(3);
            Host.place(3, 610, 218);
            Game.players[3].skill = 10000;
            Host.press(Canvas.KEY_NUM3);
            // Animation 116 and a scoring ball with skill 10000; with skill 0 the same press
            // leaves the ball loose with no owner.
            assertEquals(116, Game.players[3].animId);
            assertTrue(Game.ball.isScoring());
        }
        Host.until(() -> Game.ball.hasFlag(4096));
        assertEquals(2, Game.stats[3][0]);
        synchronized (Game.class) {
            Host.possession(3);
            Host.place(3, 610, 218);
            Game.players[3].skill = 0;
            Host.press(Canvas.KEY_NUM3);
            assertTrue(Game.ball.isLoose());
            assertEquals(-1, Game.ball.ownerSlot);
        }
    }

    @Test
    public void job06ACpuDefenderInReachBlocksARisingShot() throws Exception {
        // Defender 6 stands 20 pixels from the shooter.
        shootWithFire(450, 228, 0, 150, () -> Host.place(6, 470, 228));
        Host.until(() -> Game.ball.isLoose());
        // The ball ends left of x 130000, about 507 pixels.
        assertTrue(Game.ball.posX < 130000);
    }

    @Test
    public void job07KeySevenStealsAndTheHumanTeamInbounds() throws Exception {
        synchronized (Game.class) {
            Host.possession(7);
            Host.place(7, 300, 228);
            // Moves the human players away, then places player 4 next to the holder and makes it
            // the controlled one.
            for (int i = 0; i < 5; i++) {
                Host.place(i, 100, 150 + i * 30);
            }
            Host.place(4, 310, 228);
            Game.controlled = 4;
            Host.press(Canvas.KEY_NUM7);
            assertTrue(Game.ball.hasFlag(64));
            assertFalse(Game.ballInPlay);
        }
        Host.until(() -> Game.ballInPlay && Game.ball.isHeld());
        assertTrue(Game.players[Game.ball.ownerSlot].humanTeam);
    }

    @Test
    public void job08AfterADeadBallTheCpuInboundsAndPlaysByItself() throws Exception {
        synchronized (Game.class) {
            Host.possession(0);
            Game.ballInPlay = false;
            for (int i = 0; i < 10; i++) {
                // Zeroes every player's timer so the inbound can start at once.
                Game.players[i].timer = 0;
            }
        }
        Host.until(() -> Game.ballInPlay && Game.ball.isHeld() && Game.ball.ownerSlot == 5);
        Host.until(() -> Game.ball.isPassing() || Game.ball.isShot());
        synchronized (Game.class) {
            Host.possession(0, 6);
        }
        // Player 6's target becomes player 1's position, 40 pixels (10240) further right.
        Host.until(() -> Game.players[6].targetX == Game.players[1].posX + 10240 && Game.players[6].targetY == Game.players[1].posY);
    }

    @Test
    public void job09TheShotClockAtZeroIsATurnoverAndTheMatchEndsAtZero() throws Exception {
        synchronized (Game.class) {
            Host.possession(0);
            // At 1 the shot clock runs out on the next count and the ball goes to the CPU team.
            Game.shotClock = 1;
        }
        Host.until(() -> !Game.ballInPlay);
        Host.until(() -> Game.ballInPlay && Game.ball.isHeld() && !Game.players[Game.ball.ownerSlot].humanTeam);
        synchronized (Game.class) {
            Game.timeLeft = 1000;
            // Counter 0 reads 0 and counter 1 reads 1 at this time left.
            assertEquals(0, Game.readCounter(0));
            assertEquals(1, Game.readCounter(1));
        }
        Host.until(() -> Game.matchOver);
        synchronized (Game.class) {
            // FIRE after the match starts a new one with a full clock and 0 points.
            Host.key(Host.FIRE, true);
            assertFalse(Game.matchOver);
            assertEquals(Game.MATCH_TIME, Game.timeLeft);
            assertEquals(0, Game.score(true));
            Host.key(Host.FIRE, false);
        }
    }

    @Test
    public void job10ABasketIsReplayedThroughThePositionsTheBallHad() throws Exception {
        List<Long> flight = new ArrayList<Long>();
        List<Long> replay = new ArrayList<Long>();
        synchronized (Game.class) {
            Host.possession(1);
            Host.place(1, 520, 228);
            Game.players[1].skill = 10000;
            Game.shoot(1, 100);
        }
        Host.until(() -> {
            if (Game.ball.isShot()) {
                // Packs the pixel x into the high 32 bits and the pixel y into the low bits, so
                // one long names one position.
                flight.add((long) Game.ball.posX >> 8 << 32 | Game.ball.posY >> 8);
            }
            return Game.replaying;
        });
        assertEquals(48, Game.screenState);
        Host.until(() -> {
            if (Game.ball.isShot()) {
                replay.add((long) Game.ball.posX >> 8 << 32 | Game.ball.posY >> 8);
            }
            return !Game.replaying;
        });
        assertTrue(replay.size() > 3);
        // Every replayed position must be one the ball had in flight; screenState is 48 during the
        // replay and 5 afterwards.
        assertTrue(flight.containsAll(replay));
        assertEquals(5, Game.screenState);
        assertTrue(Game.ball.isHeld());
    }

    @Test
    public void job11APausedGameStandsStillAndResumesWithTheSameGame() throws Exception {
        long[] clock = new long[1];
        synchronized (Game.class) {
            Host.possession(0);
        }
        // As MicroEmulator's window does when it is minimised and restored.
        synchronized (Game.class) {
            // Paused under the lock so that timeLeft is read in the same tick.
            MIDletBridge.getMIDletAccess().pauseApp();
            clock[0] = Game.timeLeft;
        }
        Thread.sleep(200);
        assertEquals(clock[0], Game.timeLeft);
        MIDletBridge.getMIDletAccess().startApp();
        Host.until(() -> Game.timeLeft < clock[0]);
        // startApp resumes the existing game rather than creating a new one.
        assertSame(game, GloftNBA10.game);
    }

    @Test
    public void job12KeyZeroStopsTheSoundAndPlaysNoOtherUntilOnAgain() throws Exception {
        synchronized (Game.class) {
            Host.possession(0);
            SoundManager.playSound(3, false);
            assertEquals(3, SoundManager.currentSound);
            assertTrue(SoundManager.isPlaying());
            // The queued track is drawn anew once it plays.
            SoundManager.queuedSound = 4;
            SoundManager.playSound(4, false);
            assertTrue(SoundManager.queuedSound < 4);
            // KEY_NUM0 turns the sound off and stops the current track; a play request made while
            // it is off starts nothing within 100 ms.
            Host.press(Canvas.KEY_NUM0);
            assertFalse(Game.soundEnabled);
            assertEquals(-1, SoundManager.currentSound);
            Game.playSound(12, 5, 1);
        }
        Thread.sleep(100);
        assertEquals(-1, SoundManager.currentSound);
        synchronized (Game.class) {
            // The second press turns the sound back on, and the next request plays track 6.
            Host.press(Canvas.KEY_NUM0);
            assertTrue(Game.soundEnabled);
            Game.playSound(12, 6, 1);
        }
        Host.until(() -> SoundManager.currentSound == 6);
    }

    @Test
    public void job13DestroyAppEndsTheMidlet() throws Exception {
        GloftNBA10 midlet = (GloftNBA10) MIDletBridge.getCurrentMIDlet();
        // The wait passes once MicroEmulator no longer reports a GloftNBA10 as the current MIDlet.
        midlet.destroyApp(true);
        Host.until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GloftNBA10));
    }
}
