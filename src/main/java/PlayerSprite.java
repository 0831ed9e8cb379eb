/*
 * Runs the ball as a state machine kept in the inherited flags bit field. Each tick, update
 * replays a recorded frame or runs the first branch whose state test matches, in this order: bit
 * 1, bit 2, bit 4, bit 32, mask 8192, mask 4160, bit 8, mask 16384. shoot, pass,
 * handleAttackResult, launchBackward and launchAt start a new state by clearing flags with
 * addActionFlags(0) and then setting one bit, and planArc times the flight so the ball lands on a
 * planned tick. draw records each frame into Game.replayBuffer for update to play back. The
 * effect, dust, timer and action-type fields are static, so every instance shares them.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends Sprite {

    /**
     * Static slot of the player whose shot, pass or attack set it. The combo stat (16) and event 9
     * are logged against it.
     */
    public static int targetIndex;
    public static boolean fromLeft;
    /**
     * Static. update resets it to -1 outside the states covered by mask 37 and decrements it on
     * held ticks. Stat 16 is only logged while it is above 0.
     */
    public static int comboCount;
    /**
     * Index into Game.players of the pass receiver, or -1. The passing branch re-aims at this
     * player every tick.
     */
    public int targetSlot;
    /**
     * Index into Game.players of the holder or last shooter, or -1. The held, shot and scoring
     * branches index Game.players with it, so it must be valid in those states.
     */
    public int ownerSlot;
    /**
     * Static bounce-sound countdown for the loose state. -2 waits until the ball falls, -3 stays
     * silent, 0 plays the sound now, and positive values count down.
     */
    private static int stateTimer;
    /**
     * Static frame of the one-shot effect drawn by draw. -1 means no effect is playing.
     */
    private static int effectFrame;
    private static int effectAnim;
    private static int effectX;
    private static int effectY;
    /**
     * Static frame of the two-ghost trail drawn by draw. -1 means no trail is showing.
     */
    private static int dustFrame;
    private static int dustX1;
    private static int dustY1;
    private static int dustOffY1;
    private static int dustX2;
    private static int dustY2;
    private static int dustOffY2;
    public int sequenceStep;
    /**
     * Amount subtracted from verticalSpeed on each airborne tick. At 0, stepVelocity leaves the
     * height alone and only moves the ball across the ground.
     */
    public int gravity;
    /**
     * Static outcome code picked by shoot or handleAttackResult. It is read when the flight ends,
     * when the ball scores and by applyActionEffect.
     */
    private static int actionType;
    /**
     * Pass style set by pass (1 to 5) and changed to 0 by a shot that flies wide. The passing and
     * out-of-play branches change their movement by it.
     */
    public int behavior;
    /**
     * 2 after handleAttackResult, otherwise whatever setPoints gave. A value of 3 turns on the
     * shot trail, stat 11, commentary 10 and celebration 12.
     */
    private int points;
    /**
     * Static height from the previous updatePosition call, used to catch the ball falling through
     * 5120.
     */
    private static int lastY = 0;
    public boolean nearGoal = false;

    /**
     * Both parameters are ignored. The sprite id is fixed at 12.
     */
    public PlayerSprite(int i, int i1) {
        super(16, 0);
        spriteId = 12;
    }

    /**
     * Moves one tick. When gravity is above 0 it first integrates the height, then it steps toward
     * the target at the current speed and returns what moveToward reports.
     */
    private boolean stepVelocity(boolean ground) {
        if (gravity > 0) {
            heightOffset += verticalSpeed;
            if (heightOffset < 0) {
                heightOffset = 0;
                if (ground) {
                    // Bounce on landing: a downward velocity is reversed and halved, so -6000
                    // becomes 3000, and an upward velocity becomes 0. A result of 1024 or less
                    // ends bouncing by zeroing gravity.
                    verticalSpeed = verticalSpeed >= 0 ? 0 : -verticalSpeed >> 1;
                    if (verticalSpeed <= 1024) {
                        verticalSpeed = 0;
                        gravity = 0;
                        heightOffset = 0;
                    }
                    // Each bounce also cuts ground speed by a quarter, for example 4000 becomes
                    // 3000.
                    speed -= speed >> 2;
                }
            } else {
                // Gravity is applied only while airborne. On the tick that clamps the height to 0,
                // without a ground bounce, the velocity is kept.
                verticalSpeed -= gravity;
            }
        }
        boolean moved = moveToward(targetX, targetY, speed);
        // A stalled move with negative speed zeroes all motion, so later ticks neither fly nor
        // bounce.
        if (!moved) {
            if (speed < 0) {
                speed = 0;
                verticalSpeed = 0;
                gravity = 0;
                heightOffset = 0;
            }
        }
        return moved;
    }

    /**
     * Places two trail ghosts a quarter step and a half step behind the ball. Their heights are
     * interpolated the same way between prevHeight and the current height. It starts the trail
     * only when none is running, and otherwise leaves the running frame as it is.
     */
    private void updateDustPositions(int prevHeight) {
        if (dustFrame == -1) {
            dustFrame = 0;
        }
        dustX1 = posX - (stepX >> 2);
        dustY1 = posY - (stepY >> 2);
        dustX2 = posX - (stepX >> 1);
        dustY2 = posY - (stepY >> 1);
        // The subtraction binds before the shift. With prevHeight 1000 and height 2000, the ghosts
        // sit at 1750 and 1500. With stepX 2048, they sit 512 and 1024 behind on X.
        dustOffY1 = heightOffset - (heightOffset - prevHeight >> 2);
        dustOffY2 = heightOffset - (heightOffset - prevHeight >> 1);
    }

    /**
     * Writes the flight length in ticks to timer. The shot branch of update counts timer down to
     * decide when the shot resolves.
     */
    private void planArc(int targetHeight, int distance) {
        // speed must be nonzero here. The tick count is clamped to at least 1 so the next two
        // divisions stay defined.
        timer = distance / speed;
        if (timer == 0) {
            timer = 1;
        }
        speed = distance / timer;
        // Solves h + v*t - g*t*t/2 = targetHeight for the launch velocity v, with g = gravity
        // and t = timer. For example, distance 51200, speed 4608, gravity 800, height 0 and
        // target 30208 give t = 11, speed 4654 and verticalSpeed = (30208 + 48400) / 11 = 7146.
        // stepVelocity applies gravity in whole ticks, so the landing height only approximates the
        // target.
        verticalSpeed = (targetHeight - heightOffset - (-gravity * timer * timer >> 1)) / timer;
    }

    /**
     * Pins the ball to whatever carries it and recomputes nearGoal and lastY. It is called from
     * update, draw and drawShadow, so it runs several times per frame. During replay it does
     * nothing.
     */
    private void updatePosition() {
        if (!Game.replaying) {
            // A held ball is placed at the owner sprite's focus point, 1280 to the right. It is
            // placed 1 further on Y and 1280 lower in height than that point.
            if (isHeld()) {
                heightOffset = -1;
                posX = Game.players[ownerSlot].posX + Game.sprites[Game.players[ownerSlot].frameSetId].focusX + 1280;
                posY = Game.players[ownerSlot].posY + 1;
                heightOffset = Game.sprites[Game.players[ownerSlot].frameSetId].focusY + Game.players[ownerSlot].heightOffset - 1280;
            } else if (hasFlag(8224)) {
                int side = posX > 92160 ? 1 : 0;
                posX = Game.goals[side].posX + Game.sprites[17].focusX + 1280;
                posY = Game.goals[side].posY + 1;
                heightOffset = Game.goals[side].heightOffset + Game.sprites[17].focusY - 1280;
            }
            Sprite2 goal = Game.sprites[18];
            if (goal != null) {
                // Screen X of goal sprite 18 with a parallax factor of 55/188. For example,
                // cameraX 360 gives 120 - 120*55/188 = 120 - 35 = 85.
                int goalX = 120 - (Game.cameraX + 120 - 360) * 55 / 188;
                int screenX = Sprite.toScreenX(posX);
                int screenY = Sprite.toScreenY(posY - heightOffset) - 5;
                int halfWidth = goal.getPartWidth(0);
                int frame = goal.getPartValue(goal.partOffsets[0], 0);
                // True when the ball's screen Y is above the size-table bound for the current
                // frame and its X lies strictly between goalX - halfWidth and goalX + 2*halfWidth.
                nearGoal = screenY < (goal.sizes[(frame << 1) + 1] & 255) && screenX > (goalX - halfWidth) && screenX < (halfWidth << 1) + goalX;
            } else {
                nearGoal = false;
            }
            // Sound plays once when height drops through 5120. lastY is shared and refreshed on
            // every updatePosition call, including those from draw and drawShadow.
            if ((isHeld() || hasFlag(12288)) && heightOffset < 5120 && lastY > 5120 && Game.gameMode <= 4) {
                SoundManager.playPreloaded(-1);
            }
            lastY = heightOffset;
        }
    }

    /**
     * Maps the static actionType to a sound and to an animation of the goal on the ball's half.
     * Types 3 to 6 share sound 12, types 9 and 10 share sound 17, and types 0 and 1 share sound
     * 23. Type 8, -1 and any other value reset the goal to animation 0 without sound.
     */
    private void applyActionEffect() {
        int side = posX > 92160 ? 1 : 0;
        int loopFrame = -1;
        int anim;
        if (actionType == 2) {
            anim = 8;
        } else if (actionType == 3) {
            SoundManager.playPreloaded(12);
            anim = 10;
        } else if (actionType == 4) {
            SoundManager.playPreloaded(12);
            anim = 12;
        } else if (actionType == 5) {
            SoundManager.playPreloaded(12);
            anim = 14;
        } else if (actionType == 6) {
            SoundManager.playPreloaded(12);
            anim = 16;
        } else if (actionType == 9) {
            SoundManager.playPreloaded(17);
            anim = 5;
            loopFrame = 0;
        } else if (actionType == 10) {
            SoundManager.playPreloaded(17);
            anim = 6;
            loopFrame = 0;
        } else if (actionType == 0) {
            SoundManager.playPreloaded(23);
            anim = 3;
        } else if (actionType == 1) {
            SoundManager.playPreloaded(23);
            anim = 1;
        } else if (actionType == 7) {
            SoundManager.playPreloaded(14);
            anim = 25;
        } else {
            loopFrame = 0;
            anim = 0;
        }
        if (anim == 0) {
            Game.goals[side].setAnimation(0, Game.goals[side].transform);
        } else {
            // By default the sequence runs anim and then anim+1, so type 3 plays 10 then 11. Types
            // 9 and 10 loop back to frame 0 instead.
            int loopTo = loopFrame >= 0 ? loopFrame : anim + 1;
            Game.goals[side].setAnimSequence(anim, loopTo, 0);
        }
    }

    /**
     * Advances the ball one tick. The branches are tested in a fixed order, so a ball with several
     * state bits set takes the first matching one. updatePosition runs at the end in every case.
     */
    public final void update() {
        if (Game.replaying) {
            // Each replay frame uses six shorts: anim|transform<<8 (or -1), frameIndex, x>>8, y>>8,
            // height>>8 and flags. Positions come back with the low 8 bits cleared.
            int base = Game.replayIndex * 6;
            // A -1 header marks a frame saved while the ball was hidden. Only the position is
            // restored, and the previous animation is kept.
            if (Game.replayBuffer[base] == -1) {
                posX = Game.replayBuffer[base + 2] << 8;
                posY = Game.replayBuffer[base + 3] << 8;
                heightOffset = Game.replayBuffer[base + 4] << 8;
            } else {
                animId = Game.replayBuffer[base] & 255;
                frameIndex = Game.replayBuffer[base + 1] & 255;
                // The shift sign-extends the short, matching how draw packed transform above
                // animId.
                transform = Game.replayBuffer[base] >> 8;
                posX = Game.replayBuffer[base + 2] << 8;
                posY = Game.replayBuffer[base + 3] << 8;
                heightOffset = Game.replayBuffer[base + 4] << 8;
            }
            flags = Game.replayBuffer[base + 5];
        } else if (!active) {
            if (!isLoose()) {
                stateTimer = 0;
            }
            if (!hasFlag(37)) {
                comboCount = -1;
            }
            // While held, the goal animation is reset and the trail is stopped. The combo count
            // drops each tick unless the owner's flags are 4 or 25.
            if (isHeld()) {
                actionType = -1;
                applyActionEffect();
                dustFrame = -1;
                if (Game.players[ownerSlot].flags != 4 && Game.players[ownerSlot].flags != 25) {
                    comboCount--;
                }
            } else if (isPassing()) {
                // Each tick the pass re-aims 5632 ahead of the receiver in its facing direction.
                // Behaviors 2 and 5 keep their first target.
                if (targetSlot != -1 && behavior != 2 && behavior != 5) {
                    targetX = Game.players[targetSlot].posX + ((Game.players[targetSlot].transform & 1) != 0 ? -5632 : 5632);
                    targetY = Game.players[targetSlot].posY;
                }
                int prevY = heightOffset;
                // Switches to the loose state, heading 5120 back toward the centre, when
                // stepVelocity reports true for a goal shot.
                if (stepVelocity(false) && behavior == 2 && !MatchState.passToPlayer) {
                    addActionFlags(0);
                    addActionFlags(8);
                    targetSlot = -1;
                    ownerSlot = -1;
                    targetX = posX + (posX > 92160 ? -5120 : 5120);
                    targetY = posY;
                    speed = 512;
                    verticalSpeed = 0;
                    stateTimer = -2;
                }
                if (behavior == 1) {
                    // On the ground, speed is quartered and the velocity reversed and quartered.
                    // The first airborne tick afterwards restores the speed and quadruples the
                    // velocity, and the speed guard keeps that to once.
                    if (heightOffset == 0) {
                        speed >>= 2;
                        verticalSpeed = -verticalSpeed >> 2;
                    } else if (speed != 4352) {
                        speed = 4352;
                        verticalSpeed <<= 2;
                    }
                } else if (behavior == 5) {
                    targetX = posX + (stepX << 1);
                    targetY = posY + (stepY << 1);
                    if (!isOnScreen() || posY > 79872 || posY < 0) {
                        addActionFlags(0);
                        addActionFlags(64);
                        SoundManager.playPreloaded(20);
                        if (Game.timeLeft > 0L) {
                            Game.ballInPlay = false;
                            Game.focusId = spriteId;
                            playSound(33, 20);
                        }
                    }
                }
                updateDustPositions(prevY);
            } else if (isShot()) {
                int prevY = heightOffset;
                stepVelocity(true);
                if (--timer <= 0) {
                    int stat0 = Game.readCounter(0);
                    int stat1 = Game.readCounter(1);
                    // Types 6 and below, including -1, end in the scoring state. Types 9 and above
                    // end with bit 8192. Types 7 and 8 fly past with bit 64.
                    if (actionType <= 6) {
                        addActionFlags(0);
                        addActionFlags(32);
                        applyActionEffect();
                        Game.playResumed = false;
                        // The shot clock uses counter 1 only when counter 0 is below 1 and counter 1
                        // is below 24. Otherwise it is 24 seconds.
                        if (stat0 < 1 && stat1 < 24) {
                            Game.shotClockLength = stat1;
                        } else {
                            Game.shotClockLength = 24;
                        }
                        Game.shotClock = Game.shotClockLength;
                        // Bits 4 and 8 of redrawFlags are set so the shot clock is redrawn.
                        Game.redrawFlags |= 12;
                        if (comboCount > 0) {
                            Game.addStat(targetIndex, 16, 1);
                            Game.logEvent(9, targetIndex);
                        }
                    } else if (actionType >= 9) {
                        addActionFlags(0);
                        addActionFlags(8192);
                        applyActionEffect();
                        // A setPieceState of 0 changes to -1. Positive values are kept.
                        if (MatchState.setPieceState == 0) {
                            MatchState.setPieceState = -1;
                        }
                        if (stat0 < 1 && stat1 < 24) {
                            Game.shotClockLength = stat1;
                        } else {
                            Game.shotClockLength = 24;
                        }
                        Game.shotClock = Game.shotClockLength;
                        Game.redrawFlags |= 12;
                    } else {
                        if (Game.players[ownerSlot].humanTeam) {
                            Game.playCommentary(4);
                        }
                        // Types 7 and 8 keep going for ten more steps in the same direction and
                        // drop out of play. Behavior 0 keeps the out-of-play branch from adding a
                        // trail.
                        targetX = posX + stepX * 10;
                        targetY = posY + stepY * 10;
                        addActionFlags(0);
                        addActionFlags(64);
                        behavior = 0;
                        // Modes 8 and 64 skip the out-of-play sound and stoppage. In every mode
                        // the ball is released from both players.
                        if (Game.gameMode != 8 && Game.gameMode != 64) {
                            SoundManager.playPreloaded(20);
                            if (MatchState.setPieceState <= 0) {
                                MatchState.setPieceState = -1;
                                // While setPieceState is 0 or -1, play stops only if time remains
                                // and the shot clock length is at least 1. Positive set-piece
                                // states always stop play.
                                if (Game.timeLeft > 0L && Game.shotClockLength >= 1) {
                                    Game.ballInPlay = false;
                                    Game.focusId = spriteId;
                                    playSound(33, 40);
                                }
                            } else {
                                Game.focusId = spriteId;
                                playSound(33, 40);
                                Game.ballInPlay = false;
                            }
                        }
                        targetSlot = -1;
                        ownerSlot = -1;
                    }
                    timer = 0;
                    // In mode 8 play continues, and the special ball frame 4 is shown on every
                    // fifth frame count.
                    if (Game.gameMode == 8) {
                        Game.ballInPlay = true;
                        if (MatchState.frameCount % 5 == 0) {
                            Sprite.specialBallFrame = 4;
                        } else {
                            Sprite.specialBallFrame = -1;
                        }
                    }
                } else if (points == 3) {
                    updateDustPositions(prevY);
                }
            } else if (isScoring()) {
                int side = posX > 92160 ? 1 : 0;
                if (Game.gameMode == 8 && MatchState.frameCount % 5 == 0) {
                    Sprite.specialBallFrame = 4;
                }
                if (Game.goals[side].animStep == 1) {
                    if (Game.gameMode != 8) {
                        Game.ballInPlay = false;
                    }
                    addActionFlags(0);
                    addActionFlags(4096);
                    int owner = ownerSlot;
                    if (Game.gameMode <= 4) {
                        Game.sideSprites[Game.players[owner].visible ? 19 : 18].setAnimSequence(4, 8, -1);
                    }
                    // The ball drops away from the goal with a small downward velocity under
                    // gravity 600.
                    gravity = 600;
                    verticalSpeed = -1024;
                    Game.cheerLevel = Game.players[ownerSlot].humanTeam ? 70 : 0;
                    // For the human team, fromLeft compares teamValues[0] below teamValues[31] and
                    // above 25. For the other team, the two indices are swapped.
                    fromLeft = Game.players[ownerSlot].humanTeam ? Game.teamValues[0] < Game.teamValues[31] && Game.teamValues[0] > 25 : Game.teamValues[31] < Game.teamValues[0] && Game.teamValues[31] > 25;
                    // Type 7, set only by a successful handleAttackResult, is worth 20 and counts
                    // as stat 9.
                    if (actionType == 7) {
                        Game.addPoints(Game.players[ownerSlot].humanTeam, 20);
                        Game.addStat(ownerSlot, 9, 1);
                    } else {
                        // Other goals are worth 15 when setPieceState is -1 and 5 otherwise. Stat
                        // 9 (plus 11 for 3 points) or stat 13 is counted to match.
                        Game.addPoints(Game.players[ownerSlot].humanTeam, MatchState.setPieceState == -1 ? 15 : 5);
                        if (MatchState.setPieceState == -1) {
                            Game.addStat(ownerSlot, 9, 1);
                            if (points == 3) {
                                Game.addStat(ownerSlot, 11, 1);
                            }
                        } else {
                            Game.addStat(ownerSlot, 13, 1);
                        }
                        if (Game.players[ownerSlot].humanTeam && MatchState.setPieceState == -1) {
                            int commentary = 0;
                            if (points == 3) {
                                commentary = 10;
                            } else {
                                // Each of the three commentary choices is picked by randomRange(0,
                                // 3).
                                int roll = Sprite.randomRange(0, 3);
                                if (roll == 0) {
                                    commentary = 0;
                                } else if (roll == 1) {
                                    commentary = 14;
                                } else {
                                    commentary = 13;
                                }
                            }
                            Game.playCommentary(commentary);
                        }
                    }
                    if (MatchState.setPieceState == -1) {
                        if (Game.gameMode != 32 && Game.gameMode != 8 && Game.gameMode != 16) {
                            Game.scorerIndex = ownerSlot;
                            Game.scorerTimer = 25;
                        }
                        // Open-play goals add points to the stat rather than 1.
                        Game.addStat(ownerSlot, 0, points);
                        Game.logEvent(5, ownerSlot);
                        // Modes 8 to 64 skip the sounds and the end-of-play call below. Of these,
                        // only mode 32 outside stage 11 sounds and focuses the ball.
                        if (Game.gameMode >= 8 && Game.gameMode <= 64) {
                            if (Game.gameMode == 32 && Game.stage != 11) {
                                Game.focusId = spriteId;
                                playSound(33, 40);
                            }
                        } else {
                            playSound(26, 1);
                            if (Game.players[ownerSlot].humanTeam && (points == 3 || actionType == 7)) {
                                Game.celebration = points == 3 ? 12 : 0;
                                playSound(11, 40);
                            } else {
                                if (Game.timeLeft > 0L) {
                                    Game.focusId = spriteId;
                                    playSound(33, 40);
                                } else {
                                    Game.endPlay();
                                }
                            }
                            // A goal scored with no time left adds a further 100 points.
                            if (Game.timeLeft <= 0L) {
                                Game.addPoints(Game.players[ownerSlot].humanTeam, 100);
                            }
                        }
                    } else if (MatchState.setPieceState == 0) {
                        Game.addStat(ownerSlot, 0, 1);
                        Game.logEvent(5, ownerSlot);
                        MatchState.setPieceState = -1;
                        Game.focusId = spriteId;
                        playSound(33, 40);
                    } else {
                        // Any other set-piece state counts the goal and asks for a restart, except
                        // in mode 64, where nothing is counted.
                        if (Game.gameMode != 64) {
                            Game.addStat(ownerSlot, 0, 1);
                            Game.logEvent(5, ownerSlot);
                            playSound(10, 40);
                            Game.restartPending = true;
                        }
                    }
                    // The holder index is cleared only after every stat above has used it.
                    Game.recordGoal(Game.matchStats, Game.players[ownerSlot].humanTeam);
                    SoundManager.playPreloaded(-1);
                    targetSlot = -1;
                    ownerSlot = -1;
                }
            } else if (hasFlag(8192)) {
                int side = posX > 92160 ? 1 : 0;
                if (Game.gameMode == 8 && MatchState.frameCount % 5 == 0) {
                    Sprite.specialBallFrame = 4;
                }
                if (Game.goals[side].animStep == 1) {
                    if (Game.players[ownerSlot].humanTeam) {
                        Game.playCommentary(5);
                    }
                    addActionFlags(0);
                    addActionFlags(8);
                    targetSlot = -1;
                    ownerSlot = -1;
                    targetX = posX + (posX > 92160 ? -5120 : 5120);
                    targetY = posY;
                    speed = 512;
                    verticalSpeed = 0;
                    // In modes 8, 16 and 64 the bounce is silent. In mode 8, the fourth attempt
                    // also ends the drill through player 0.
                    if (Game.gameMode == 8 || Game.gameMode == 16 || Game.gameMode == 64) {
                        stateTimer = -3;
                        if (Game.gameMode == 8 && Game.attemptCount >= 4) {
                            Game.players[0].setState(32);
                            Game.players[0].stateArg = 104;
                            Game.completeDrill();
                        }
                    } else if (MatchState.setPieceState == -1) {
                        stateTimer = -2;
                    } else {
                        playSound(10, 40);
                        stateTimer = -3;
                    }
                }
            } else if (hasFlag(4160)) {
                int prevY = heightOffset;
                stepVelocity(true);
                if (hasFlag(64) && behavior == 5) {
                    updateDustPositions(prevY);
                }
                timer++;
                up = false;
            } else if (isLoose()) {
                // A loose ball bounces under gravity and looks for a player to grab it each tick.
                stepVelocity(true);
                timer++;
                // With stateTimer at 5, the bounce sound repeats every sixth tick. With -3, it
                // never plays.
                if (stateTimer == -2 && verticalSpeed <= 0) {
                    stateTimer = 5;
                    playSound(18, 1);
                } else if (stateTimer == 0) {
                    stateTimer = 5;
                    playSound(18, 1);
                } else if (stateTimer > 0) {
                    stateTimer--;
                }
                // Only players that canSee the ball and whose height differs from the ball's by at
                // most the ball's own height can qualify. For example, a ball at 3000 and a player
                // at 500 give a distance of 2500, which qualifies. The strict comparison hands
                // ties to the lower index.
                int closest = heightOffset + 1;
                int closestIndex = -1;
                for (int idx = 0; idx <= 9; idx++) {
                    if (Game.players[idx].canSee()) {
                        int dist = Game.players[idx].heightOffset > heightOffset ? Game.players[idx].heightOffset - heightOffset : heightOffset - Game.players[idx].heightOffset;
                        if (dist < closest) {
                            closest = dist;
                            closestIndex = idx;
                        }
                    }
                }
                if (closestIndex >= 0) {
                    Game.players[closestIndex].startGrab();
                }
                up = false;
            } else if (hasFlag(16384)) {
                if (timer++ == 10) {
                    verticalSpeed = 7680;
                    gravity = 900;
                }
                if (timer >= 10) {
                    stepVelocity(true);
                }
            }
        }
        updatePosition();
    }

    /**
     * Sends the ball at the goal the owner attacks. The aim, the actionType and the peak height
     * are chosen here, and then planArc times the flight under gravity 800.
     */
    public final void shoot(int power) {
        targetIndex = ownerSlot;
        boolean rightGoal = Game.players[ownerSlot].attacksRight;
        targetX = rightGoal ? 162048 : 22016;
        targetY = 55808;
        int dx = targetX - posX;
        int dy = targetY - posY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int sideShift = rightGoal ? 1536 : -1536;
        // When setPieceState is not -1, a human shot goes in only when controlMode is 1, and an AI
        // shot when power beats randomRange(0, 100). When it is -1, MatchState.forceGoal decides.
        boolean onTarget = MatchState.setPieceState != -1 ? Game.players[ownerSlot].humanTeam ? Game.controlMode == 1 : power > Sprite.randomRange(0, 100) : MatchState.forceGoal;
        int arcHeight;
        if (onTarget) {
            // Animation 107 always gives type 6, moved 1536 along X toward the goal side, and a
            // slow 2048 speed below.
            if (Game.players[ownerSlot].animId == 107) {
                targetX += sideShift;
                actionType = 6;
                arcHeight = 32768;
            } else if (power <= 30 && Game.gameMode != 8 && dx >= dy >> 1) {
                if (power > 10) {
                    targetX += sideShift;
                    if (posY < targetY - 10240) {
                        actionType = 4;
                        arcHeight = 32768;
                    } else if (posY > targetY + 10240) {
                        actionType = 5;
                        arcHeight = 34304;
                    } else {
                        actionType = 3;
                        arcHeight = 32768;
                    }
                } else {
                    actionType = 0;
                    arcHeight = 30208;
                }
            } else {
                actionType = 1;
                arcHeight = 30208;
            }
        } else {
            // Misses become type 9 when power is above 60 outside mode 8, type 10 when above -40,
            // and type 8 otherwise with a lower arc.
            if (power > 60 && Game.gameMode != 8) {
                actionType = 9;
                arcHeight = 30208;
            } else if (power > -40) {
                actionType = 10;
                arcHeight = 30208;
            } else {
                arcHeight = 22528;
                actionType = 8;
            }
        }
        int distX = targetX - posX;
        int distY = targetY - posY;
        int distance = Sprite.approxDistance(distX, distY);
        if (distX < 0) {
            distX = -distX;
        }
        if (distY < 0) {
            distY = -distY;
        }
        // Speed is picked from distance and angle. For example, distX 30000 and distY 10000 at a
        // distance between 25600 and 51200 take the flat branch and give 3840.
        if (Game.players[ownerSlot].animId == 107) {
            speed = 2048;
        } else if (distance > 51200) {
            speed = 4608;
        } else if (distX > distY * 2) {
            if (distance > 25600) {
                speed = 3840;
            } else {
                speed = 2816;
            }
        } else if (distX * 2 > distY) {
            if (distance > 25600) {
                speed = 3328;
            } else {
                speed = 2048;
            }
        } else if (distance > 12800) {
            speed = 2560;
        } else {
            speed = 1280;
        }
        gravity = 800;
        planArc(arcHeight, distance);
        int anim = Game.gameMode == 8 && MatchState.frameCount % 5 == 0 ? 12 : 0;
        setAnimation(anim, transform);
    }

    /**
     * Sends the ball to a receiver. It also sets the receiver's run target and arrival timer, and
     * the behavior decides how the ball flies.
     */
    public final void pass(int targetSlot, int behavior) {
        targetIndex = ownerSlot;
        this.behavior = behavior;
        this.targetSlot = targetSlot;
        int minSteps = 0;
        // An idle, unengaged receiver is led by 10240 in its facing direction and told to run
        // there. Otherwise the lead is 5632.
        if (Game.players[this.targetSlot].flags == 0 && !Game.players[this.targetSlot].engaged) {
            targetX = Game.players[this.targetSlot].posX + ((Game.players[this.targetSlot].transform & 1) != 0 ? -10240 : 10240);
            targetY = Game.players[this.targetSlot].posY;
            clampTarget();
            Game.players[this.targetSlot].targetX = targetX;
            Game.players[this.targetSlot].targetY = targetY;
        } else {
            targetX = Game.players[this.targetSlot].posX + ((Game.players[this.targetSlot].transform & 1) != 0 ? -5632 : 5632);
            targetY = Game.players[this.targetSlot].posY;
        }
        clampTarget();
        Game.players[this.targetSlot].targetX = targetX;
        Game.players[this.targetSlot].targetY = targetY;
        // For behavior 2, the ball aims at the goal the receiver attacks, or at the receiver when
        // passToPlayer is set, and it must take at least 9 ticks.
        if (behavior == 2) {
            minSteps = 9;
            if (!MatchState.passToPlayer) {
                targetX = Game.players[this.targetSlot].attacksRight ? 162048 : 22016;
                targetY = 55808;
            } else {
                targetX = Game.players[this.targetSlot].posX;
                targetY = Game.players[this.targetSlot].posY;
            }
        } else {
            minSteps = 1;
        }
        clampTarget();
        int distance = Sprite.approxDistance(targetX - posX, targetY - posY);
        verticalSpeed = 0;
        gravity = 0;
        speed = 4352;
        sequenceStep = 0;
        // Owner flags 28 halve the pass speed to 2176.
        if (ownerSlot != -1 && Game.players[ownerSlot].flags == 28) {
            speed >>= 1;
        }
        // The flight time is kept between minSteps and 20 ticks. For example, distance 100000
        // gives 22 steps, so speed becomes 100000/19 = 5263. Distance 20000 with behavior 2 gives
        // 4 steps, so speed becomes 20000/9 = 2222.
        if (targetSlot != -1) {
            int steps = distance / speed;
            if (steps < minSteps) {
                speed = distance / minSteps;
            } else if (steps > 20) {
                speed = distance / 19;
            }
        }
        if (behavior == 2) {
            gravity = 600;
            planArc(30208, distance);
        } else if (this.targetSlot != -1) {
            // The receiver's timer is set to the ball's flight time in ticks.
            Game.players[this.targetSlot].timer = distance / speed;
            boolean offTarget = false;
            // Owner flags 28, 27 and 25 give behavior 3: a near-straight climb or drop from the
            // current height to 11008 on the arrival tick. For example, height 3000 with timer 8
            // gives (11008 - 3000)/8 = 1001.
            if (ownerSlot != -1 && (Game.players[ownerSlot].flags == 28 || Game.players[ownerSlot].flags == 27 || Game.players[ownerSlot].flags == 25)) {
                this.behavior = 3;
                verticalSpeed = -(heightOffset - 11008) / Game.players[this.targetSlot].timer;
                gravity = 1;
            } else if (ownerSlot != -1 && Game.players[ownerSlot].linkedIndex != -1 && Sprite.randomRange(0, 100) < 50 && distance <= 25600) {
                this.behavior = 1;
                Game.players[this.targetSlot].timer++;
                verticalSpeed = -heightOffset / (Game.players[this.targetSlot].timer >> 1);
                gravity = 1;
            } else if (distance >= 76800) {
                int launchHeight = 11008;
                if (ownerSlot != -1 && Game.gameMode != 32) {
                    // The AI side reads the accuracy table mirrored as 2 - skillLevel.
                    int levelIndex = Game.players[ownerSlot].humanTeam ? Game.skillLevel : 2 - Game.skillLevel;
                    if (Game.players[ownerSlot].skill * MatchState.accuracyTable[levelIndex] < Sprite.randomRange(0, 10000)) {
                        this.behavior = 5;
                        launchHeight = 13568;
                        Game.players[this.targetSlot].timer = 10000;
                        Game.addStat(ownerSlot, 22, 1);
                        offTarget = true;
                    }
                }
                if (!offTarget) {
                    this.behavior = 4;
                }
                gravity = 400;
                planArc(launchHeight, distance);
            }
        }
        setAnimation(0, transform);
    }

    /**
     * Success puts the ball straight into the scoring state as type 7, which the scoring branch
     * rewards with 20 points. Failure knocks the ball 5120 back toward the centre as a loose ball,
     * with an upward velocity of 3072.
     */
    public final void handleAttackResult(int targetIndex, boolean success) {
        int stat0 = Game.readCounter(0);
        int stat1 = Game.readCounter(1);
        if (success) {
            addActionFlags(0);
            addActionFlags(32);
            PlayerSprite.targetIndex = targetIndex;
            Game.playResumed = false;
            if (stat0 < 1 && stat1 < 24) {
                Game.shotClockLength = stat1;
            } else {
                Game.shotClockLength = 24;
            }
            Game.shotClock = Game.shotClockLength;
            actionType = 7;
            applyActionEffect();
            // Zero speed keeps the ball in place while it scores.
            speed = 0;
            // The 2 is used later by the scoring branch for stat 0.
            points = 2;
            effectFrame = 0;
            effectAnim = 10;
            effectX = posX;
            effectY = posY - heightOffset;
            if (Game.gameMode == 16) {
                MatchState.trigger(2, 15);
            }
            if (Game.players[ownerSlot].humanTeam) {
                if (MatchState.bonusActive) {
                    Game.playCommentary(6);
                } else {
                    // Target animations 116, 118 and 123 choose commentary 1, and all others
                    // choose 11.
                    if (Game.players[targetIndex].animId == 116 || Game.players[targetIndex].animId == 118 || Game.players[targetIndex].animId == 123) {
                        Game.playCommentary(1);
                    } else {
                        Game.playCommentary(11);
                    }
                }
            }
            if (comboCount > 0) {
                Game.addStat(PlayerSprite.targetIndex, 16, 1);
                Game.logEvent(9, PlayerSprite.targetIndex);
            }
        } else {
            addActionFlags(0);
            addActionFlags(8);
            if (stat0 < 1 && stat1 < 24) {
                Game.shotClockLength = stat1;
            } else {
                Game.shotClockLength = 24;
            }
            Game.shotClock = Game.shotClockLength;
            targetSlot = -1;
            ownerSlot = -1;
            targetX = posX + (posX > 92160 ? -5120 : 5120);
            targetY = posY;
            speed = 512;
            verticalSpeed = 3072;
            gravity = 600;
            if (Game.gameMode == 16) {
                stateTimer = -3;
            } else {
                stateTimer = -2;
            }
        }
    }

    /**
     * Draws part 10 at the ball's ground position as a shadow, skipped while the height is
     * negative.
     */
    public final void drawShadow(Graphics graphics) {
        updatePosition();
        if (heightOffset >= 0) {
            Game.sprites[frameSetId].drawParts(graphics, 10, Sprite.toScreenX(posX), Sprite.toScreenY(posY), 0, 0, 0, 0, -1);
        }
    }

    /**
     * Draws the shared effect and the trail, records the frame when recording, and then draws the
     * ball unless the mask 8225 test hides it. The effect and trail stop being drawn during replay
     * and when screenState is 48.
     */
    @Override
    public final void draw(Graphics g, boolean advance) {
        updatePosition();
        if (!Game.replaying && Game.screenState != 48) {
            // When active is set, the effect, the trail and the ball's own animation are frozen
            // this frame.
            if (active) {
                advance = false;
            }
            if (effectFrame >= 0) {
                Game.sprites[35].drawSubParts(g, effectAnim, effectFrame, Sprite.toScreenX(effectX), Sprite.toScreenY(effectY), transform, 0, 0, 0, -1);
                if (advance) {
                    effectFrame++;
                }
                // The effect ends after its last sub-frame, so -1 tells the next call to skip it.
                // The trail below follows the same rule.
                if (effectFrame == Game.sprites[35].getSubCount(effectAnim)) {
                    effectFrame = -1;
                }
            }
            if (dustFrame >= 0) {
                Game.sprites[frameSetId].drawSubParts(g, 4, dustFrame, Sprite.toScreenX(dustX1), Sprite.toScreenY(dustY1 - dustOffY1), transform, 0, 0, 0, -1);
                Game.sprites[frameSetId].drawSubParts(g, 5, dustFrame, Sprite.toScreenX(dustX2), Sprite.toScreenY(dustY2 - dustOffY2), transform, 0, 0, 0, -1);
                if (advance) {
                    dustFrame++;
                }
                if (dustFrame == Game.sprites[frameSetId].getSubCount(4)) {
                    dustFrame = -1;
                }
            }
        }
        if (Game.recording) {
            // Hidden frames store -1 in place of the animation, which update reads as position
            // only.
            if (hasFlag(8225)) {
                Game.replayBuffer[Game.recordIndex * 6] = -1;
            } else {
                // animId must fit in 8 bits and transform in the remaining bits of a short, or
                // replay will decode them wrongly.
                Game.replayBuffer[Game.recordIndex * 6] = (short) (animId | transform << 8);
                Game.replayBuffer[Game.recordIndex * 6 + 1] = (short) frameIndex;
            }
            Game.replayBuffer[Game.recordIndex * 6 + 2] = (short) (posX >> 8);
            Game.replayBuffer[Game.recordIndex * 6 + 3] = (short) (posY >> 8);
            Game.replayBuffer[Game.recordIndex * 6 + 4] = (short) (heightOffset >> 8);
            Game.replayBuffer[Game.recordIndex * 6 + 5] = (short) flags;
        }
        if (hasFlag(8225)) {
            return;
        }
        Game.sprites[frameSetId].drawSubParts(g, animId, frameIndex, Sprite.toScreenX(posX), Sprite.toScreenY(posY - heightOffset), transform, 0, 0, imageSlot, frameBank);
        // The sprite is also drawn into the shadow buffer, offset by the shadow origin.
        if (isInShadowRange()) {
            Game.sprites[frameSetId].drawSubParts(Game.shadowGraphics, animId, frameIndex, Sprite.toScreenX(posX) - Game.shadowOffsetX, Sprite.toScreenY(posY - heightOffset) - Game.shadowOffsetY, transform, 0, 0, imageSlot, frameBank);
        }
        advanceFrame(advance);
    }

    /**
     * Starts effect animation 13 from frame 0 at the ball's drawn position.
     */
    public final void resetEffects() {
        effectFrame = 0;
        effectAnim = 13;
        effectX = posX;
        effectY = posY - heightOffset;
    }

    public final void setPoints(int points) {
        this.points = points;
    }

    /**
     * Drops the ball loose, moving two steps back on X and two steps on along Y, with a small hop
     * under gravity 600.
     */
    public final void launchBackward() {
        addActionFlags(0);
        addActionFlags(8);
        targetSlot = -1;
        ownerSlot = -1;
        targetX = posX - stepX * 2;
        targetY = posY + stepY * 2;
        clampTarget();
        speed = 2560;
        verticalSpeed = 512;
        gravity = 600;
        if (Game.gameMode == 16) {
            stateTimer = -3;
        } else {
            // A countdown of 5 delays the first bounce sound. Mode 16 uses the silent -3.
            stateTimer = 5;
        }
    }

    /**
     * Sends the ball out of play toward Y -5120 with behavior 5. The target player takes the
     * camera focus and plays sound 35 while time remains.
     */
    public final void launchAt(int target) {
        targetIndex = target;
        addActionFlags(0);
        addActionFlags(64);
        targetSlot = -1;
        ownerSlot = -1;
        targetY = -5120;
        targetX = posX + 5120;
        speed = 4352;
        verticalSpeed = 0;
        gravity = 200;
        SoundManager.playPreloaded(20);
        if (Game.timeLeft > 0L) {
            Game.ballInPlay = false;
            Game.focusId = target;
            Game.players[target].playSound(35, 20);
        }
        behavior = 5;
    }

    /**
     * A mask of 0 clears every bit, and any other mask is ORed in. The callers pair the two calls
     * to set exactly one state.
     */
    public final void addActionFlags(int mask) {
        flags |= mask;
        if (mask == 0) {
            flags = 0;
        }
    }

    /**
     * Each state test checks a single bit of flags.
     */
    public final boolean isHeld() {
        return (flags & 1) != 0;
    }

    public final boolean isPassing() {
        return (flags & 2) != 0;
    }

    public final boolean isLoose() {
        return (flags & 8) != 0;
    }

    public final boolean isShot() {
        return (flags & 4) != 0;
    }

    public final boolean isScoring() {
        return (flags & 32) != 0;
    }
}
