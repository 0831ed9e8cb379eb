/*
 * Represents one animated game object whose position is fixed-point with 8 fractional bits, plus
 * static helpers for distance, random numbers, screen conversion and a slanted bounding area. draw
 * renders the current frame through Game.sprites[frameSetId] and then calls advanceFrame.
 * advanceFrame runs updateFrame and may chain to the next entry of a three-step animation
 * sequence. setAnimation and setAnimSequence restart the frame counters. moveToward, clampPos and
 * clampTarget change positions, while the box tests compare positions against hitBox or the shared
 * Unit.reachBox.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    public static int targetCount;
    static int specialBallFrame;
    public boolean pingPong = false;
    public int animId = -1;
    public int speed;
    public boolean looping = true;
    public int imageSlot = 0;
    public int frameBank = -1;
    /**
     * Offsets in the same fixed-point units as posX/posY: [0] left, [2] right, [1] top, [3]
     * bottom, as the box tests read them.
     */
    public int[] hitBox = new int[4];
    /**
     * Pixel offsets added to posX >> 8: [0] is the left edge and [1] the right edge used by the
     * visibility tests.
     */
    public int[] drawBox = new int[2];
    public int spriteId;
    public int frameIndex;
    public int verticalSpeed;
    /**
     * Fixed-point with 8 fractional bits; toScreenX and toScreenY shift right by 8 to get pixels.
     */
    public int posX;
    public int posY;
    /**
     * Subtracted from posY only when drawing, so it raises the image without moving the position
     * the box tests use.
     */
    public int heightOffset;
    public int transform;
    public int flags;
    public int frameSetId;
    public boolean facingLeft;
    public boolean animFinished;
    public boolean active;
    public boolean visible;
    public int stepX;
    public int stepY;
    public int targetX;
    public int targetY;
    public int collisionMask;
    /**
     * Counts calls spent on the current frame; a negative value freezes updateFrame.
     */
    private int frameTick;
    private int frameTicks;
    /**
     * Three animation ids played in turn by advanceFrame; null while a single animation from
     * setAnimation plays.
     */
    private int[] animSequence;
    public int animStep;
    public int timer;
    public boolean up;
    private boolean flagA = false;
    private boolean flagB = false;

    public Sprite(int frameSetId, int animId) {
        this.frameSetId = frameSetId;
        setAnimation(animId, 0);
    }

    /**
     * Inclusive test: limit must not pass the right edge, start must not be left of the left edge,
     * and threshold must lie between top and bottom. With limit equal to start this is a
     * point-in-box test.
     */
    public static boolean overlaps(int limit, int start, int threshold, Sprite sprite) {
        if (limit > sprite.posX + sprite.hitBox[2]) {
            return false;
        }
        if (start < sprite.posX + sprite.hitBox[0]) {
            return false;
        }
        if (threshold > sprite.posY + sprite.hitBox[3]) {
            return false;
        }
        return threshold >= sprite.posY + sprite.hitBox[1];
    }

    /**
     * posY is clamped to 36864..79872, and posX is pushed inside left and right edges that slant
     * outward as posY grows.
     */
    private static int[] clampPosition(int posX, int posY) {
        int[] arr = {posX, posY};
        if (posY < 36864) {
            arr[1] = 36864;
        } else if (posY > 79872) {
            arr[1] = 79872;
        }
        // At posY 36864 the left edge is 29440; at 79872 it is 29440 - 12800 = 16640.
        int locTop = 29440 - (posY - 36864) * 12800 / 43008;
        if (posX < locTop) {
            int newX = 29440 - (posY - 36864) * 12800 / 43008;
            if (newX > posX) {
                arr[0] = newX;
            }
        } else if (posX > 154880 + (posY - 36864) * 12800 / 43008) {
            int newX = 158720 - 3840 + (posY - 36864) * 12800 / 43008;
            if (newX < posX) {
                arr[0] = newX;
            }
        }
        return arr;
    }

    public static int distanceSquared(int posX, int posY, int targetX, int targetY) {
        // Shifting before squaring drops the fraction and keeps the square in int range; a dx of
        // 2560 becomes 10 and adds 100.
        int dx = posX - targetX >> 8;
        int dy = posY - targetY >> 8;
        return dx * dx + dy * dy;
    }

    public static int randomRange(int start, int end) {
        if (start >= end) {
            return start;
        }
        // Masking to 24 bits keeps the value non-negative, so the result lies in start..end-1.
        return (Game.random.nextInt() & 16777215) % (end - start) + start;
    }

    /**
     * Estimates the vector length as the larger component plus smaller² * 110 / (256 * larger).
     * For x = y = 2560 this gives 2560 + 1100 = 3660, against a true value near 3620.
     */
    public static int approxDistance(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (y < x) {
            int temp = x;
            x = y;
            y = temp;
        }
        // Below 4400, x * x * 110 stays under the int limit (4400 * 4400 * 110 = 2,129,600,000);
        // above it, each value is shifted first.
        return (y == 0) ? 0 :
                ((x < 4400) ? (x * x * 110 / y >> 8) + y :
                        (x >> 8) * (x >> 8) * 110 / (y >> 8) + y);
    }

    public static int toScreenX(int posX) {
        return (posX >> 8) - Game.cameraX + Game.screenOffsetX;
    }

    public static int toScreenY(int posY) {
        return (posY >> 8) - Game.cameraY + Game.screenOffsetY;
    }

    /**
     * Searches units 0..4 or 5..9 and skips currentIndex. Doubling Y makes vertical gaps weigh
     * four times as much. With weighSide, units on the side selected by attacksRight cost four times
     * their distance. The result is 0 if nothing beats the start value.
     */
    public final int findNearest(boolean facing, int currentIndex, boolean weighSide) {
        int start = facing ? 0 : 5;
        int end = facing ? 4 : 9;
        // A value of -1 mirrors the x comparisons below when facing differs from facingLeft.
        int multiplier = facing == facingLeft ? 1 : -1;
        int bestIndex = 0;
        int bestDistance = Integer.MAX_VALUE;
        // Both ends are inclusive, so five units are scanned, less the skipped index.
        for (int i = start; i <= end; i++) {
            if (i != currentIndex) {
                int x1 = posX;
                int y1 = posY << 1;
                int x2 = Game.players[i].posX;
                int y2 = Game.players[i].posY << 1;

                int distance = distanceSquared(x1, y1, x2, y2);

                // Extra check whether the unit lies in the same direction
                boolean sameDirection;
                if (weighSide) {
                    if (Game.players[i].attacksRight) {
                        sameDirection = Game.players[i].posX * multiplier < posX * multiplier;
                    } else {
                        sameDirection = Game.players[i].posX * multiplier > posX * multiplier;
                    }

                    if (sameDirection) {
                        distance <<= 2;
                    }
                }

                // Updates the best candidate
                if (bestDistance > distance) {
                    bestDistance = distance;
                    bestIndex = i;
                }
            }
        }
        return bestIndex;
    }

    /**
     * Draws only when horizontally visible, and mirrors the image into Game.shadowGraphics when in
     * shadow range.
     */
    public void draw(Graphics g, boolean shouldAnimate) {
        if (Game.sprites[frameSetId] == null) {
            return;
        }
        if (isOnScreen()) {
            int screenX = toScreenX(posX);
            int screenY = toScreenY(posY - heightOffset);

            Game.sprites[frameSetId].drawSubParts(g, animId, frameIndex, screenX, screenY, transform, 0, 0, imageSlot, frameBank);
            if (isInShadowRange()) {
                Game.sprites[frameSetId].drawSubParts(Game.shadowGraphics, animId, frameIndex, screenX - Game.shadowOffsetX, screenY - Game.shadowOffsetY, transform, 0, 0, imageSlot, frameBank);
            }
        }
        // Runs even off screen, so animation timing does not depend on the camera.
        advanceFrame(shouldAnimate);
    }

    public final void advanceFrame(boolean advance) {
        if (!advance) {
            return;
        }

        updateFrame();
        // Reset after each update, so a false value set by a caller affects only the updateFrame
        // call just made.
        looping = true;

        if (animSequence == null) {
            return;
        }
        // Without pingPong the step goes 0, 1, 2 and then stops. With pingPong it alternates 0, 1,
        // 0, and so on.
        if (animFinished && animStep < 2) {
            animStep++;
            if (pingPong) {
                animStep %= 2;
            }
            // A -1 entry keeps the current animation running while the step still advances.
            if (animSequence[animStep] != -1) {
                animId = animSequence[animStep];
                frameIndex = 0;
                frameTick = 0;
                frameTicks = 0;
                animFinished = false;
            }
        }
    }

    /**
     * Either way both fields end equal to the arguments; the writes are skipped only when all four
     * values are true.
     */
    public final void setFlags(boolean flagA, boolean flagB) {
        if (!this.flagA || flagA != this.flagA || !this.flagB || flagB != this.flagB) {
            this.flagA = flagA;
            this.flagB = flagB;
        }
    }

    /**
     * Uses the shared Unit.reachBox box for both sprites instead of each sprite's hitBox.
     * Touching edges count as overlap.
     */
    public final boolean intersects(Sprite sprite) {
        if (posX + Unit.reachBox[0] > sprite.posX + Unit.reachBox[2]) {
            return false;
        }
        if (posX + Unit.reachBox[2] < sprite.posX + Unit.reachBox[0]) {
            return false;
        }
        if (posY + Unit.reachBox[1] > sprite.posY + Unit.reachBox[3]) {
            return false;
        }
        return (posY + Unit.reachBox[3]) >= sprite.posY + Unit.reachBox[1];
    }

    /**
     * Inclusive box overlap using each sprite's own hitBox, so touching edges collide.
     */
    public final boolean collidesWith(int[] layerOffsets, Sprite target) {
        return posX + hitBox[0] <= target.posX + target.hitBox[2]
                && posX + hitBox[2] >= target.posX + target.hitBox[0]
                && posY + hitBox[1] <= target.posY + target.hitBox[3]
                && (posY + hitBox[3]) >= target.posY + target.hitBox[1];
    }

    /**
     * Mode 0 selects the two-argument Game.playSound overload.
     */
    public final void playSound(int soundId, int mode) {
        if (mode == 0) {
            Game.playSound(spriteId, soundId);
        } else {
            Game.playSound(spriteId, soundId, mode);
        }
    }

    /**
     * If the frame set is not loaded, only animId is stored and any earlier sequence stays in
     * place.
     */
    public final void setAnimSequence(int animId, int a1, int a2) {
        if (Game.sprites[frameSetId] == null) {
            this.animId = animId;
            return;
        }
        animStep = 0;
        animSequence = new int[3];
        animSequence[0] = animId;
        animSequence[1] = a1;
        animSequence[2] = a2;
        this.animId = animId;
        frameIndex = 0;
        frameTick = 0;
        frameTicks = 0;
        animFinished = false;
    }

    /**
     * offset becomes transform, which draw passes to drawSubParts.
     */
    public final void setAnimation(int animId, int offset) {
        if (Game.sprites[frameSetId] == null) {
            this.animId = animId;
            return;
        }
        transform = offset;
        animSequence = null;
        // The transform changes even when the animation does not restart. The same id or -1
        // keeps the current frame.
        if (animId == this.animId || animId == -1) {
            return;
        }
        this.animId = animId;
        frameIndex = 0;
        frameTick = 0;
        frameTicks = 0;
        animFinished = false;
    }

    /**
     * Returns true on arrival. For a delta of (3000, 4000) and velocity 500, the distance is 4966,
     * so the step is (302, 402).
     */
    public final boolean moveToward(int dstX, int dstY, int velocity) {
        if (velocity <= 0) {
            return false;
        }
        int deltaY = dstY - posY;
        int deltaX = dstX - posX;
        int distance = approxDistance(deltaX, deltaY);
        if (distance == 0) {
            return true;
        }
        // Within one step, the sprite snaps exactly onto the destination.
        if (distance <= velocity) {
            stepX = deltaX;
            stepY = deltaY;
            posX += stepX;
            posY += stepY;
            return true;
        }
        stepX = deltaX * velocity / distance;
        stepY = deltaY * velocity / distance;
        posX += stepX;
        posY += stepY;
        return false;
    }

    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    /**
     * Checks only horizontally, against a 240-pixel window starting at cameraX, with inclusive
     * edges.
     */
    public final boolean isOnScreen() {
        return (posX >> 8) + drawBox[1] >= Game.cameraX
                && (posX >> 8) + drawBox[0] <= Game.cameraX + 240;
    }

    /**
     * Needs screenState 5 or 48 and showShadows, plus overlap with a 60-pixel window at
     * shadowOffsetX.
     */
    public final boolean isInShadowRange() {
        return (Game.screenState == 5 || Game.screenState == 48)
                && Game.showShadows
                && (posX >> 8) + drawBox[1] >= Game.shadowOffsetX + Game.cameraX
                && (posX >> 8) + drawBox[0] <= Game.shadowOffsetX + Game.cameraX + 60;
    }

    public final void clampPos() {
        int[] position = clampPosition(posX, posY);
        posX = position[0];
        posY = position[1];
    }

    public final void clampTarget() {
        int[] position = clampPosition(targetX, targetY);
        targetX = position[0];
        targetY = position[1];
    }

    /**
     * With a duration of 3, frameIndex advances on every third call. A duration of 0 holds the
     * frame.
     */
    public final void updateFrame() {
        if (frameTick < 0) {
            return;
        }
        frameTicks++;
        animFinished = false;
        int duration = Game.sprites[frameSetId].getSubDuration(animId, frameIndex);
        if (duration == 0) {
            return;
        }
        frameTick++;
        if (duration <= frameTick) {
            frameTick = 0;
            frameIndex++;
            if (frameIndex >= Game.sprites[frameSetId].getSubCount(animId)) {
                // Non-looping animations hold the last frame. animFinished is set on the call that
                // passes the end and cleared at the start of the next call.
                frameIndex = looping ? 0 : (frameIndex - 1);
                animFinished = true;
            }
        }
    }
}
