/*
 * Exercises the ball's pass, shot, flight, scoring and replay logic inside the one headless game,
 * always under Game.class, so the SoundManager's ticks cannot run in between. start() launches the
 * game once through Host. hold() gives player 1 the ball at a chosen spot and runs one ball
 * update. shotType() reads the private actionType that shoot() chose. All tests share one game, so
 * each puts shared statics such as setPieceState, gameMode and specialBallFrame back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ball's rules: pass behaviours, shot types, the arc and the bounce, its states, set pieces,
 * modes and the replay records. Each runs under the game's lock, calling the ball as a tick does.
 */
public class PlayerSpriteTest {
    /**
     * The shared game's single ball, taken once the game runs.
     */
    static PlayerSprite ball;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        ball = Game.ball;
    }

    /** Player 1 holds the ball at (x, y) pixels. */
    static void hold(int x, int y) {
        Host.possession(1);
        Host.place(1, x, y);
        ball.update();
    }

    /**
     * y is the court row; 218 is the basket's row (55808 >> 8).
     */
    static int shotType(int power, boolean onTarget, int y) throws Exception {
        hold(500, y);
        MatchState.forceGoal = onTarget;
        ball.shoot(power);
        return (Integer) Host.field(PlayerSprite.class, null, "actionType");
    }

    @Test
    public void passesLeadBounceDropAndGoAstray() {
        synchronized (Game.class) {
            hold(100, 228);
            Host.place(2, 140, 228);
            // With no linked defender the first pass leads: the receiver's target moves 40 px
            // (10240) ahead.
            Game.players[1].linkedIndex = -1;
            ball.pass(2, 0);
            assertEquals((140 << 8) + 10240, Game.players[2].targetX);
            assertEquals(0, ball.behavior);
            // State 25 on the passer, with the ball 20000 high, gives behaviour 3, which falls
            // from 20000 to 11008 over the receiver's timer.
            Game.players[1].setState(25);
            ball.heightOffset = 20000;
            ball.pass(2, 0);
            assertEquals(3, ball.behavior);
            assertEquals(-(20000 - 11008) / Game.players[2].timer, ball.verticalSpeed);
            Game.players[1].setState(0);
            Host.place(2, 500, 228);
            // Huge skill 360 px from the receiver gives behaviour 4. Zero skill goes astray as 5,
            // setting the 10000 timer that Unit.update reads as giving up, and stat 22 counts it.
            Game.players[1].skill = 10000;
            ball.pass(2, 0);
            assertEquals(4, ball.behavior);
            Game.players[1].skill = 0;
            int badPasses = Game.stats[1][22];
            ball.pass(2, 0);
            assertEquals(5, ball.behavior);
            assertEquals(10000, Game.players[2].timer);
            assertEquals(badPasses + 1, Game.stats[1][22]);
            Host.place(2, 140, 228);
            // With a linked defender, passing repeats until behaviour 1, which spreads the height
            // over half the receiver's timer.
            Game.players[1].linkedIndex = 6;
            for (int i = 0; i < 100 && ball.behavior != 1; i++) {
                ball.pass(2, 0);
            }
            assertEquals(-ball.heightOffset / (Game.players[2].timer >> 1), ball.verticalSpeed);
        }
    }

    @Test
    public void shotTypesFollowPowerPositionAndSetPieces() throws Exception {
        synchronized (Game.class) {
            // At the basket row, full power on target is type 1. Power 20 gives 3, but 4 above the
            // row and 5 below it. Power 5 gives 0.
            assertEquals(1, shotType(100, true, 218));
            assertEquals(3, shotType(20, true, 218));
            assertEquals(4, shotType(20, true, 150));
            assertEquals(5, shotType(20, true, 290));
            assertEquals(0, shotType(5, true, 218));
            // Off target, powers 70, 0 and -50 give 9, 10 and 8.
            assertEquals(9, shotType(70, false, 218));
            assertEquals(10, shotType(0, false, 218));
            assertEquals(8, shotType(-50, false, 218));
            // In a set piece, controlMode 1 makes even an off-target shot type 1, and controlMode
            // 0 makes an on-target one type 9.
            MatchState.setPieceState = 0;
            Game.controlMode = 1;
            assertEquals(1, shotType(100, false, 218));
            Game.controlMode = 0;
            assertEquals(9, shotType(100, true, 218));
            MatchState.setPieceState = -1;
        }
    }

    @Test
    public void theArcReachesTheRimAndBouncesLoseHeightAndSpeed() {
        synchronized (Game.class) {
            hold(300, 218);
            // 300 px (76800) from the right basket, a full shot takes 16 ticks at speed 4800: 16 *
            // 4800 = 76800.
            ball.posX = 162048 - 76800;
            ball.posY = 55808;
            ball.heightOffset = 0;
            MatchState.forceGoal = true;
            ball.shoot(100);
            assertEquals(16, ball.timer);
            assertEquals(4800, ball.speed);
            assertEquals(8288, ball.verticalSpeed);
            // A falling ball hits the floor: height 0, half the fall speed back up, and three
            // quarters of the speed kept.
            ball.addActionFlags(0);
            ball.addActionFlags(8);
            ball.posX = ball.targetX = 180000;
            ball.heightOffset = 1000;
            ball.verticalSpeed = -4096;
            ball.speed = 4096;
            ball.gravity = 600;
            ball.update();
            assertEquals(0, ball.heightOffset);
            assertEquals(2048, ball.verticalSpeed);
            assertEquals(3072, ball.speed);
            // A slower fall of 2000 ends the bouncing, with gravity 0.
            ball.verticalSpeed = -2000;
            ball.update();
            assertEquals(0, ball.gravity);
        }
    }

    @Test
    public void statesScoreReboundLaunchAndSetPieces() {
        synchronized (Game.class) {
            // Player 1's points and stats 9 and 13 before three scored baskets.
            int[] baskets = {Game.stats[1][0], Game.stats[1][9], Game.stats[1][13]};
            for (int setPiece = -1; setPiece < 2; setPiece++) {
                hold(600, 218);
                MatchState.setPieceState = setPiece;
                ball.setPoints(2);
                ball.addActionFlags(0);
                ball.addActionFlags(32);
                ball.posX = 162048;
                // animStep 1 on the right goal, with the ball at the basket x, makes this update
                // score and set flag 4096; set piece 0 then returns to -1.
                Game.goals[1].animStep = 1;
                ball.update();
                assertTrue(ball.hasFlag(4096));
                assertEquals(setPiece == 0 ? -1 : setPiece, MatchState.setPieceState);
            }
            assertEquals(baskets[0] + 4, Game.stats[1][0]);
            assertEquals(baskets[1] + 1, Game.stats[1][9]);
            assertEquals(baskets[2] + 2, Game.stats[1][13]);
            assertTrue(Game.restartPending);
            Game.restartPending = false;
            MatchState.setPieceState = -1;
            hold(600, 218);
            ball.addActionFlags(0);
            // Flag 8192 at the basket leaves the ball loose, aimed 20 px (5120) in front of the
            // rim.
            ball.addActionFlags(8192);
            ball.posX = 162048;
            ball.update();
            assertTrue(ball.isLoose());
            assertEquals(162048 - 5120, ball.targetX);
            ball.addActionFlags(0);
            // A tip-off ball on the floor at timer 10 rises to 7680 with speed 6780.
            ball.addActionFlags(16384);
            ball.timer = 10;
            ball.heightOffset = 0;
            ball.update();
            assertEquals(7680, ball.heightOffset);
            assertEquals(6780, ball.verticalSpeed);
        }
    }

    @Test
    public void modeEightShootsTheSpecialBallAndModeSixteenTriggers() {
        synchronized (Game.class) {
            hold(500, 218);
            Game.gameMode = 8;
            // frameCount 5 in mode 8 makes this the special ball, animation 12; when its timer
            // runs out play resumes with special frame 4.
            MatchState.frameCount = 5;
            ball.addActionFlags(0);
            ball.addActionFlags(4);
            ball.shoot(100);
            assertEquals(12, ball.animId);
            ball.timer = 1;
            Game.ballInPlay = false;
            ball.update();
            assertTrue(Game.ballInPlay);
            assertEquals(4, Sprite.specialBallFrame);
            // In mode 16 a successful attack triggers bonus 2.
            Game.gameMode = 16;
            hold(600, 218);
            ball.handleAttackResult(1, true);
            assertEquals(2, MatchState.triggerId);
            Game.gameMode = 0;
            Sprite.specialBallFrame = -1;
        }
    }

    @Test
    public void replayPlaysBackWhatDrawRecorded() {
        synchronized (Game.class) {
            hold(500, 218);
            ball.addActionFlags(0);
            ball.addActionFlags(2);
            ball.setAnimation(0, 1);
            // Recorded at pixel precision: playback restores 0x12300, without the low 8 bits.
            ball.posX = 0x12345;
            Game.screen = Image.createImage(240, 320).getGraphics();
            Game.recording = true;
            // Two draws record slots 3 and 4; the second adds flag 1, so its flags come back as 3.
            Game.recordIndex = 3;
            ball.draw(Game.screen, false);
            Game.recordIndex = 4;
            ball.addActionFlags(1);
            ball.draw(Game.screen, false);
            Game.recording = false;
            ball.posX = 0;
            ball.setAnimation(5, 0);
            // Playing slot 3 restores position, animation, transform and flags over the changed
            // values.
            Game.replaying = true;
            Game.replayIndex = 3;
            ball.update();
            assertEquals(0x12300, ball.posX);
            assertEquals(0, ball.animId);
            assertEquals(1, ball.transform);
            assertEquals(2, ball.flags);
            ball.setAnimation(5, 0);
            // Slot 4 leaves the current animation 5 in place while its flags come back.
            Game.replayIndex = 4;
            ball.update();
            assertEquals(5, ball.animId);
            assertEquals(3, ball.flags);
            Game.replaying = false;
            assertFalse(ball.isShot());
        }
    }
}
