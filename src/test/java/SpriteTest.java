/*
 * Checks Sprite's rules on positions kept as pixels times 256. clampPos and clampTarget keep x
 * between limits that depend on y. The tests also cover the distance helpers, randomRange,
 * moveToward, findNearest over players placed with Host.place, and box overlaps. Animation timing
 * under looping, holding, sequences and ping-pong is tested too, along with the screen and shadow
 * range checks. Tests that read Game's statics hold the Game.class lock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprite's rules: court limits, distances, moving, the nearest player, overlaps, animation timing.
 */
public class SpriteTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    static Sprite at(int x, int y) {
        Sprite sprite = new Sprite(17, 0);
        sprite.posX = x;
        sprite.posY = y;
        return sprite;
    }

    @Test
    public void positionsAreClampedToTheSlantedCourt() {
        // y 100000 is cut to 79872 (312 << 8); at that depth, x 0 is raised to 10650.
        Sprite sprite = at(0, 100000);
        sprite.clampPos();
        assertEquals(79872, sprite.posY);
        assertEquals(10650, sprite.posX);
        // At the same depth the right limit is 167680.
        sprite = at(200000, 79872);
        sprite.clampPos();
        assertEquals(167680, sprite.posX);
        // At the top, y is raised to 36864 (144 << 8) and x to 37435, while the target at the
        // bottom only needs x 16640: the court is narrower at the top.
        sprite = at(0, 10000);
        sprite.targetX = 0;
        sprite.targetY = 79872;
        sprite.clampTarget();
        sprite.clampPos();
        assertEquals(37435, sprite.posX);
        assertEquals(36864, sprite.posY);
        assertEquals(16640, sprite.targetX);
        sprite = at(30000, 10000);
        sprite.clampPos();
        assertEquals(37435, sprite.posX);
        sprite = at(150000, 10000);
        sprite.clampPos();
        // The top right limit is 146885.
        assertEquals(146885, sprite.posX);
        // 92160 (360 << 8) lies within both limits, so it stays as it is.
        sprite = at(92160, 50000);
        sprite.clampPos();
        assertEquals(92160, sprite.posX);
    }

    @Test
    public void distancesAndRandomRanges() {
        // The inputs are shifted down by 8 before squaring, so 2560 gives 10 and then 100.
        assertEquals(100, Sprite.distanceSquared(0, 0, 2560, 0));
        // Signs are ignored, and the result only approximates the length: 1429 where the true
        // length is about 1414, exact on an axis, 13455 for (9000, 10000), and 0 at the origin.
        assertEquals(1429, Sprite.approxDistance(1000, -1000));
        assertEquals(5000, Sprite.approxDistance(-5000, 0));
        assertEquals(13455, Sprite.approxDistance(9000, 10000));
        assertEquals(0, Sprite.approxDistance(0, 0));
        // When the upper bound is not above the lower, the lower is returned; otherwise the value
        // lies in [3, 7).
        assertEquals(7, Sprite.randomRange(7, 3));
        for (int i = 0; i < 200; i++) {
            int value = Sprite.randomRange(3, 7);
            assertTrue(value >= 3 && value < 7);
        }
    }

    @Test
    public void moveTowardStepsThenSnaps() {
        Sprite sprite = at(0, 0);
        // One step of 1000 toward (3000, 4000) lands at (604, 805), not the exact (600, 800). It
        // returns false while the target is not reached, and a step of 0 never arrives.
        assertFalse(sprite.moveToward(3000, 4000, 1000));
        assertEquals(604, sprite.posX);
        assertEquals(805, sprite.posY);
        assertFalse(sprite.moveToward(3000, 4000, 0));
        // A target within one step is snapped to and returns true, and so does a call made when
        // already there.
        assertTrue(sprite.moveToward(1000, 1000, 1000));
        assertEquals(1000, sprite.posX);
        assertTrue(sprite.moveToward(1000, 1000, 1000));
    }

    @Test
    public void findNearestSkipsItselfAndWeighsTeammatesBehind() {
        synchronized (Game.class) {
            // At y 200, seen from x 200, player 2 is 5 away, player 1 is 30 away and player 3 is
            // 50 away.
            int[] x = {0, 170, 195, 250, 400};
            for (int i = 0; i < 5; i++) {
                Host.place(i, x[i], 200);
            }
            Sprite from = at(200 << 8, 200 << 8);
            from.facingLeft = true;
            // The second argument leaves out that slot, so excluding 2 gives player 1.
            assertEquals(2, from.findNearest(true, -1, false));
            assertEquals(1, from.findNearest(true, 2, false));
            // Player 1 is behind the right-attacking team, so player 3 wins with the weight.
            assertEquals(3, from.findNearest(true, 2, true));
            Host.place(6, 200, 200);
            // With false as the first argument, it finds slot 6, placed on the sprite's own spot.
            assertEquals(6, from.findNearest(false, -1, false));
        }
    }

    @Test
    public void touchingEdgesOverlap() {
        Sprite a = at(0, 0);
        // b at (24, 16) pixels just touches a's box, and one unit more to the right separates
        // them.
        Sprite b = at(6144, 4096);
        assertTrue(a.intersects(b));
        b.posX = 6145;
        assertFalse(a.intersects(b));
        a.hitBox = new int[] {0, 0, 10, 10};
        b.hitBox = new int[] {0, 0, 10, 10};
        b.posX = 10;
        b.posY = 10;
        // With 10 x 10 hit boxes, corners meeting at (10, 10) count as a hit.
        assertTrue(a.collidesWith(null, b));
        b.posY = 11;
        assertFalse(a.collidesWith(null, b));
        // overlaps is true for (10, 10, 20) but false when the point moves to (21, 21) or the
        // third argument rises to 22.
        assertTrue(Sprite.overlaps(10, 10, 20, b));
        assertFalse(Sprite.overlaps(21, 21, 20, b));
        assertFalse(Sprite.overlaps(10, 10, 22, b));
    }

    @Test
    public void animationsTimeLoopHoldAndFollowSequences() {
        Sprite sprite = at(0, 0);
        sprite.setAnimation(1, 0);
        for (int i = 0; i < 3; i++) {
            sprite.advanceFrame(true);
        }
        // After three ticks the frame index is 1.
        assertEquals(1, sprite.frameIndex);
        sprite.advanceFrame(false);
        sprite.advanceFrame(true);
        sprite.advanceFrame(true);
        // Without looping, the animation stops at its last frame and sets animFinished instead of
        // wrapping.
        sprite.looping = false;
        sprite.advanceFrame(true);
        assertTrue(sprite.animFinished);
        assertEquals(1, sprite.frameIndex);
        // The sequence moves from animation 1 to 11 and then to 0 as each one ends.
        sprite.setAnimSequence(1, 11, 0);
        for (int i = 0; i < 6; i++) {
            sprite.advanceFrame(true);
        }
        assertEquals(1, sprite.animStep);
        assertEquals(11, sprite.animId);
        for (int i = 0; i < 3; i++) {
            sprite.advanceFrame(true);
        }
        assertEquals(0, sprite.animId);
        sprite.advanceFrame(true);
        assertEquals(0, sprite.frameIndex);
        sprite.setAnimSequence(1, 11, 0);
        // With pingPong, nine ticks step back to step 0, with animation 1.
        sprite.pingPong = true;
        for (int i = 0; i < 9; i++) {
            sprite.advanceFrame(true);
        }
        assertEquals(0, sprite.animStep);
        assertEquals(1, sprite.animId);
    }

    @Test
    public void screenAndShadowRanges() {
        synchronized (Game.class) {
            Sprite sprite = at(300 << 8, 0);
            // The draw box spans -10 to 10 around x 300, so it is on screen for cameraX up to 310
            // and off at 311.
            sprite.drawBox = new int[] {-10, 10};
            Game.cameraX = 310;
            assertTrue(sprite.isOnScreen());
            Game.cameraX = 311;
            assertFalse(sprite.isOnScreen());
            Game.cameraX = 200;
            Game.shadowOffsetX = 40;
            // screenState 48 counts as in range, state 0 never does, and state 5 fails once
            // shadowOffsetX is 111.
            assertTrue(sprite.isInShadowRange());
            Game.screenState = 48;
            assertTrue(sprite.isInShadowRange());
            Game.screenState = 0;
            assertFalse(sprite.isInShadowRange());
            Game.screenState = 5;
            Game.shadowOffsetX = 111;
            assertFalse(sprite.isInShadowRange());
        }
    }
}
