/**
 * A player. flags holds the state number (0 free, 4 jumping, 32 finished) and is compared with ==.
 * Players 0-4 are the human team, which attacks the right basket; 5-9 are the CPU team.
 */
public class Unit extends Sprite {
    /** Reach box left, top, right and bottom, in the 8.8 units of posX and posY. */
    public static int[] reachBox = {-3072, -2048, 3072, 2048};
    /** The ball frame drawn in the hand of the player being drawn, or -1. */
    public static int heldItem = -1;
    /** Attack spots: pixels from the attacked basket toward the centre, and court rows. */
    static final int[] SPOT_X = {160, 120, 120, 50, 50};
    static final int[] SPOT_Y = {228, 170, 286, 190, 266};
    static final int SPEED = 768;
    public boolean humanTeam;
    /** True when the team attacks the right basket. */
    public boolean attacksRight;
    public int skill;
    public int linkedIndex = -1;
    public boolean engaged;
    public int stateArg;
    private int index;

    public Unit(int index) {
        super(0, 0);
        this.index = index;
        humanTeam = index < 5;
        attacksRight = humanTeam;
        facingLeft = humanTeam;
        visible = humanTeam;
        imageSlot = humanTeam ? 0 : 1;
        skill = 70 + index % 5 * 5;
        linkedIndex = (index + 5) % 10;
        drawBox[0] = -16;
        drawBox[1] = 16;
    }

    public final void setState(int state) {
        flags = state;
    }

    /**
     * Leaves the ground; update() brings the player down again.
     */
    public final void jump() {
        setState(4);
        verticalSpeed = 2048;
    }

    /**
     * A free player may go for the loose ball when it is within reach.
     */
    public final boolean canSee() {
        return flags == 0 && intersects(Game.ball);
    }

    public final void startGrab() {
        PlayerSprite ball = Game.ball;
        ball.addActionFlags(0);
        ball.addActionFlags(1);
        ball.ownerSlot = index;
        ball.targetSlot = -1;
        // A CPU holder waits this many ticks before it passes or shoots.
        timer = 20;
    }

    /**
     * Runs one tick: the jump, catching a pass, blocking, choosing a target and running to it.
     */
    public final void update() {
        PlayerSprite ball = Game.ball;
        boolean holder = ball.isHeld() && ball.ownerSlot == index;
        engaged = linkedIndex != -1 && intersects(Game.players[linkedIndex]);
        if (flags == 4) {
            heightOffset += verticalSpeed;
            verticalSpeed -= 256;
            if (heightOffset <= 0) {
                heightOffset = 0;
                setState(0);
            }
        }
        if (ball.isPassing() && ball.targetSlot == index && ball.behavior != 5 && intersects(ball)) {
            startGrab();
            PlayerSprite.comboCount = 10;
        } else if (ball.isShot() && ball.verticalSpeed > 0 && !humanTeam && Game.players[ball.ownerSlot].humanTeam
                && !MatchState.forceGoal && intersects(ball)) {
            // A rising shot off target within reach of a CPU defender is knocked back.
            ball.launchBackward();
            ball.resetEffects();
        }
        int basketX = attacksRight ? 162048 : 22016;
        if (timer > 0 && !holder) {
            // Waiting for a pass keeps the pass target; 10000 means the pass went astray.
            timer = timer >= 10000 ? 0 : timer - 1;
        } else if (index != Game.controlled && Game.ballInPlay) {
            if (holder) {
                targetX = basketX + (attacksRight ? -7680 : 7680);
                targetY = 55808;
                if (--timer <= 0) {
                    if (approxDistance(basketX - posX, 55808 - posY) > Game.THREE_POINT && randomRange(0, 2) == 0) {
                        Game.pass(index);
                    } else {
                        Game.shoot(index, randomRange(-50, 101));
                    }
                }
            } else if (ball.isLoose()) {
                if (ball.findNearest(humanTeam, -1, false) == index) {
                    targetX = ball.posX;
                    targetY = ball.posY;
                }
            } else if (ball.ownerSlot != -1 && Game.players[ball.ownerSlot].humanTeam == humanTeam) {
                targetX = basketX + (attacksRight ? -SPOT_X[index % 5] : SPOT_X[index % 5]) * 256;
                targetY = SPOT_Y[index % 5] * 256;
            } else if (ball.ownerSlot != -1) {
                // Defenders stay between the player they are matched with and their own basket.
                Unit man = Game.players[linkedIndex];
                targetX = man.posX + (attacksRight ? -10240 : 10240);
                targetY = man.posY;
            }
        }
        clampTarget();
        boolean arrived = moveToward(targetX, targetY, SPEED);
        clampPos();
        int facing = arrived ? transform & 1 : stepX < 0 ? 1 : stepX > 0 ? 0 : transform & 1;
        if (flags == 32) {
            setAnimation(stateArg, facing);
        } else if (flags == 4) {
            setAnimation(animId == 116 ? 116 : 2, facing);
        } else {
            setAnimation(arrived ? 0 : 1, facing);
        }
    }
}
