/*
 * Runs a two-team basketball match on a full-screen canvas, with every piece of state held in
 * static fields. The constructor reads the sprite pack, builds ten players, two baskets and the
 * ball, then starts the SoundManager. Each update() runs tick() under the Game.class lock and then
 * repaints. Key handlers and paint take the same lock, so they never see a tick half done. tick()
 * loads sounds until loading turns false, then handles delayed sounds, replay playback, recording,
 * steering, movement, the clocks and dead-ball restarts. Positions are 8.8 fixed point, so
 * shifting right by 8 gives pixels.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas that starts and runs the game. All game state is static. The one SoundManager thread
 * calls update() once a tick, and each tick is painted once. Packs are a little-endian count of
 * entries followed by count + 1 offsets from the start of the pack.
 */
public class Game extends Canvas {
    /**
     * Shot distance in 8.8 units beyond which a basket is worth three; 44800 >> 8 is 175 pixels
     * from the attacked basket.
     */
    static final int THREE_POINT = 44800;
    /**
     * Match length in milliseconds: two minutes, counted down by frameDelay each tick while the
     * ball is in play.
     */
    static final int MATCH_TIME = 120000;
    /**
     * Size of the replay ring; recordIndex and replayIndex wrap modulo this, and replayBuffer has
     * room for six shorts per tick.
     */
    static final int REPLAY_TICKS = 60;
    /**
     * Ticks a dead ball waits before the restart or the replay.
     */
    static final int DEAD_TICKS = 25;
    static Game canvas;
    public static Random random = new Random();
    /**
     * Milliseconds of game clock and shot clock that each tick uses up.
     */
    public static int frameDelay = 66;
    public static Sprite2[] sprites = new Sprite2[36];
    public static Unit[] players = new Unit[10];
    public static Sprite[] goals = new Sprite[2];
    public static Sprite[] sideSprites = new Sprite[20];
    public static PlayerSprite ball;
    /**
     * cameraX is the view's left edge in court pixels, clamped to 0..480 each tick.
     */
    public static int cameraX, cameraY, screenOffsetX, screenOffsetY;
    /**
     * 5 in normal play and 48 during a replay; paint shows the REPLAY label on 48.
     */
    public static int screenState = 5;
    public static boolean showShadows;
    public static Graphics shadowGraphics;
    static Image shadowImage;
    public static int shadowOffsetX, shadowOffsetY;
    public static boolean done;
    public static int mode, iconFrameA, iconFrameB;
    static Graphics screen;
    public static boolean soundEnabled = true;
    public static PlayerListener playerListener;
    public static boolean ninthSoundPlayed;
    /**
     * A delayed sound and the ticks left before tick() plays it; -1 means none.
     */
    static int pendingSound = -1, pendingDelay;
    static boolean loading, paused;
    static int loadCount;
    static String packName;
    /**
     * Bytes of the last pack openPack read; readPackEntry reads from it.
     */
    static byte[] packData;
    public static boolean ballInPlay;
    /**
     * 12 makes the camera follow the ball; any other value follows the player with that index.
     */
    public static int focusId = 12;
    public static long timeLeft;
    /**
     * shotClock counts whole seconds down from shotClockLength, and shotMillis keeps the
     * milliseconds below one second.
     */
    public static int shotClockLength, shotClock;
    static int shotMillis;
    public static boolean playResumed;
    public static int redrawFlags;
    public static boolean restartPending;
    /**
     * matchOver freezes tick; replayPending turns the next dead-ball restart into a replay;
     * lastHuman is the team of the last holder.
     */
    static boolean matchOver, replayPending, lastHuman;
    static int deadTicks;
    public static int gameMode, skillLevel = 1, controlMode, attemptCount, stage;
    /**
     * Per-player counters; stat 0 is points, which score() sums per team.
     */
    static int[][] stats = new int[10][23];
    static int[] eventCounts = new int[16];
    public static int scorerIndex, scorerTimer, celebration, cheerLevel;
    public static int[] teamValues = new int[32];
    public static int[] matchStats = new int[2];
    public static boolean recording, replaying;
    public static int recordIndex, replayIndex;
    static int recorded, replayLeft;
    public static short[] replayBuffer = new short[REPLAY_TICKS * 6];
    /**
     * controlled is the human player the arrows steer; keysHeld has bit 1 up, 2 down, 4 left, 8
     * right.
     */
    static int controlled, keysHeld, chargeTicks;
    static boolean charging;

    /**
     * canvas is set before the SoundManager can call update(). The pack is read before any Sprite
     * exists, and the manager starts last, after the ball is built.
     */
    public Game(MIDlet midlet) {
        canvas = this;
        SoundManager.init();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        // Entries of sprites.bin are indexed by sprite id; an empty entry leaves that slot null.
        openPack("/sprites.bin");
        for (int i = 0; i < sprites.length; i++) {
            byte[] data = readPackEntry(i);
            if (data.length > 0) {
                sprites[i] = new Sprite2(data);
                // One image slot per palette row; a sprite's imageSlot picks the slot.
                for (int row = 0; row < sprites[i].rowCount; row++) {
                    sprites[i].createImageRange(row, 0, -1, -1, false);
                }
            }
        }
        sprites[0].layoutMode = 6;
        sprites[17].layoutMode = 4;
        // A 60 x 60 image around the ball; paint clears it to the floor colour every frame and
        // shows it in the top-right box.
        shadowImage = Image.createImage(60, 60);
        shadowGraphics = shadowImage.getGraphics();
        showShadows = true;
        for (int i = 0; i < 10; i++) {
            players[i] = new Unit(i);
        }
        for (int side = 0; side < 2; side++) {
            goals[side] = new Sprite(17, 0);
            // Baskets sit at 22016 (86 px) and 162048 (633 px); each goal sprite is placed 1280 (5
            // px) to the left of its basket.
            goals[side].posX = (side == 1 ? 162048 : 22016) - 1280;
            goals[side].posY = 55808;
            goals[side].heightOffset = 10240;
            goals[side].drawBox[0] = -30;
            goals[side].drawBox[1] = 30;
            // The side sprites stand at 58880 (230 px) and 125440 (490 px), 144 px from the top of
            // the court.
            sideSprites[18 + side] = new Sprite(18 + side, 0);
            sideSprites[18 + side].posX = side == 1 ? 125440 : 58880;
            sideSprites[18 + side].posY = 36864;
            sideSprites[18 + side].heightOffset = 15360;
            sideSprites[18 + side].drawBox[0] = -20;
            sideSprites[18 + side].drawBox[1] = 20;
        }
        goals[0].setAnimation(0, 1);
        ball = new PlayerSprite(0, 0);
        SoundManager manager = new SoundManager();
        playerListener = manager;
        manager.start();
    }

    /**
     * Opens a resource pack; the last one opened stays in memory.
     */
    public static void openPack(String name) {
        // Reopening the pack already held returns at once, so callers can open before every read.
        if (name.equals(packName)) {
            return;
        }
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns 0 or -1.
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                data.write(buffer, 0, read);
            }
            in.close();
            packData = data.toByteArray();
            packName = name;
        } catch (Exception e) {
            packData = new byte[2];
            packName = null;
        }
    }

    /**
     * Offset i is a little-endian 32-bit int after the 2-byte count; entry 1's offset sits in
     * bytes 6 to 9.
     */
    private static int entryOffset(byte[] pack, int i) {
        int at = 2 + i * 4;
        return (pack[at] & 0xff) | (pack[at + 1] & 0xff) << 8 | (pack[at + 2] & 0xff) << 16 | (pack[at + 3] & 0xff) << 24;
    }

    /**
     * The first two bytes as a little-endian value: bytes 3 and 1 give 259.
     */
    private static int entryCount(byte[] pack) {
        return (pack[0] & 0xff) | (pack[1] & 0xff) << 8;
    }

    /**
     * Entry i of the open pack; an entry past the end is empty.
     */
    public static byte[] readPackEntry(int i) {
        if (i >= entryCount(packData)) {
            return new byte[0];
        }
        int start = entryOffset(packData, i);
        // The size is offset i + 1 minus offset i; offsets 10 and 25 give a 15-byte entry.
        byte[] entry = new byte[entryOffset(packData, i + 1) - start];
        System.arraycopy(packData, start, entry, 0, entry.length);
        return entry;
    }

    /**
     * The i-th PNG image of an entry laid out like a pack.
     */
    public static Image imageFrom(byte[] entry, int i) {
        // No count check here, so i must be below the entry's count.
        int start = entryOffset(entry, i);
        return Image.createImage(entry, start, entryOffset(entry, i + 1) - start);
    }

    public static void flush() {
        System.gc();
    }

    /**
     * Sleeps the calling thread; an interrupt just ends the sleep early.
     */
    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Zeroing the count makes tick() load sounds from index 0 and starts the loading bar empty.
     */
    public static void setLoading(boolean loading) {
        Game.loading = loading;
        loadCount = 0;
    }

    /**
     * Clears any delayed sound and queues sound 1, which tick() plays whenever nothing else is
     * playing.
     */
    public static void resetSounds() {
        pendingSound = -1;
        pendingDelay = 0;
        SoundManager.queuedSound = 1;
    }

    /**
     * objectId is not used; ids of 25 and above are dropped.
     */
    public static void playSound(int objectId, int soundId) {
        if (soundId < 25) {
            SoundManager.playSound(soundId, false);
        }
    }

    /**
     * Plays soundId after delay ticks. An id beyond the 25-sound bank plays nothing.
     */
    public static void playSound(int objectId, int soundId, int delay) {
        // Only one delayed sound is kept; a later call replaces the earlier one.
        if (soundId < 25) {
            pendingSound = soundId;
            pendingDelay = delay;
        }
    }

    public static void playCommentary(int id) {
        playSound(-1, id);
    }

    /**
     * Counter 0 is whole minutes left and any other counter is the seconds within the minute;
     * 95000 ms gives 1 and 35.
     */
    public static int readCounter(int counter) {
        return (int) (counter == 0 ? timeLeft / 60000 : timeLeft / 1000 % 60);
    }

    public static void addStat(int player, int stat, int n) {
        stats[player][stat] += n;
    }

    /**
     * A team's score is the sum of its players' stat 0.
     */
    static int score(boolean humanTeam) {
        // Players 0-4 make up the human team and players 5-9 the CPU team.
        int sum = 0;
        for (int i = humanTeam ? 0 : 5; i < (humanTeam ? 5 : 10); i++) {
            sum += stats[i][0];
        }
        return sum;
    }

    /**
     * teamValues index 0 belongs to the human team and index 31 to the CPU.
     */
    public static void addPoints(boolean humanTeam, int n) {
        teamValues[humanTeam ? 0 : 31] += n;
    }

    /**
     * The replay this sets up runs at the next dead-ball restart in place of the inbound.
     */
    public static void recordGoal(int[] tally, boolean humanTeam) {
        tally[humanTeam ? 0 : 1]++;
        replayPending = true;
    }

    public static void logEvent(int type, int player) {
        eventCounts[type]++;
    }

    public static void endPlay() {
        matchOver = true;
        ballInPlay = false;
    }

    public static void completeDrill() {
        endPlay();
    }

    /**
     * Succeeds when skill times the table value for the difficulty reaches a random draw up to
     * 10000; skill 80 at table value 100 gives 8000. At skillLevel 0 the human team reads 120 and
     * the CPU 80.
     */
    static boolean skillRoll(Unit unit) {
        return unit.skill * MatchState.accuracyTable[unit.humanTeam ? skillLevel : 2 - skillLevel] >= Sprite.randomRange(0, 10000);
    }

    /**
     * addActionFlags(0) comes before flag 2, as before every change of the ball's state here.
     */
    static void pass(int passer) {
        int receiver = players[passer].findNearest(players[passer].humanTeam, passer, true);
        ball.addActionFlags(0);
        ball.addActionFlags(2);
        ball.pass(receiver, 0);
    }

    static void shoot(int shooter, int power) {
        Unit unit = players[shooter];
        // Measured to the attacked basket at row 55808 (218 px). A shooter at 500 px attacking
        // right is about 133 px away, so the shot is worth 2.
        int distance = Sprite.approxDistance((unit.attacksRight ? 162048 : 22016) - unit.posX, 55808 - unit.posY);
        ball.setPoints(distance > THREE_POINT ? 3 : 2);
        // Rolled before ball.shoot so the shot reads the result.
        MatchState.forceGoal = skillRoll(unit);
        ball.addActionFlags(0);
        ball.addActionFlags(4);
        ball.shoot(power);
    }

    /**
     * Fresh arrays drop the last match's stats. The ball restarts at centre (360, 228 px), 40 px
     * up, with flag 16384, which tick treats as the tip-off.
     */
    static void newMatch() {
        stats = new int[10][23];
        teamValues = new int[32];
        matchStats = new int[2];
        timeLeft = MATCH_TIME;
        matchOver = false;
        replayPending = false;
        MatchState.setPieceState = -1;
        Sprite.specialBallFrame = -1;
        lineUp();
        ball.addActionFlags(0);
        ball.addActionFlags(16384);
        ball.posX = 92160;
        ball.posY = 58368;
        ball.heightOffset = 10240;
        ball.targetX = ball.posX;
        ball.targetY = ball.posY;
        ball.timer = 0;
        ball.speed = 0;
        ball.verticalSpeed = 0;
        ball.gravity = 0;
        ball.ownerSlot = -1;
        ball.targetSlot = -1;
    }

    /**
     * Each team in its own half, the first of each next to the centre, and play running.
     */
    static void lineUp() {
        for (int i = 0; i < 10; i++) {
            Unit unit = players[i];
            // The first player of each team stands 16 px (4096) from centre, and the others stand
            // at their attack spots measured from centre. Human player 1 gets 92160 - 120 * 256 =
            // 61440, which is 240 px.
            unit.posX = unit.targetX = 92160 + (unit.humanTeam ? -1 : 1) * (i % 5 == 0 ? 4096 : Unit.SPOT_X[i % 5] * 256);
            unit.posY = unit.targetY = Unit.SPOT_Y[i % 5] * 256;
            unit.heightOffset = 0;
            unit.timer = 0;
            unit.setState(0);
        }
        ballInPlay = true;
        playResumed = true;
        focusId = 12;
        // The shot clock is 24 unless under a minute and fewer than 24 seconds remain; then it
        // equals the seconds left, so 0:15 gives 15.
        shotClockLength = readCounter(0) < 1 && readCounter(1) < 24 ? readCounter(1) : 24;
        shotClock = shotClockLength;
        shotMillis = 0;
        // Zeroing recorded keeps a replay from reaching back past this restart.
        recorded = 0;
    }

    /**
     * The team that did not have the ball last inbounds it.
     */
    static void restartPlay() {
        lineUp();
        ball.behavior = 0;
        // After a human possession player 5 inbounds, after a CPU one player 0.
        players[lastHuman ? 5 : 0].startGrab();
    }

    static void startReplay() {
        replayPending = false;
        replaying = true;
        recording = false;
        screenState = 48;
        replayLeft = recorded;
        // Starts at the oldest recorded tick. recordIndex 10 with 60 recorded gives (10 - 60 + 1 +
        // 60) % 60 = 11, and with 5 recorded gives 6. Adding REPLAY_TICKS keeps the sum
        // non-negative.
        replayIndex = (recordIndex - recorded + 1 + REPLAY_TICKS) % REPLAY_TICKS;
    }

    public static void update() {
        // While hidden nothing advances and nothing is painted.
        if (paused) {
            return;
        }
        synchronized (Game.class) {
            tick();
        }
        // serviceRepaints blocks until paint has run, so a tick is on screen before the next one
        // starts.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    static void tick() {
        // Each loading tick loads one sound. loadSound may clear loading, and the tick on which it
        // does starts the match.
        if (loading) {
            SoundManager.loadSound(loadCount++);
            if (!loading) {
                newMatch();
            }
            return;
        }
        // A delayed sound fires when its count reaches zero; otherwise the queued sound starts,
        // but only when nothing is playing.
        if (pendingDelay > 0 && --pendingDelay == 0) {
            SoundManager.playSound(pendingSound, false);
        } else if (!SoundManager.isPlaying() && SoundManager.queuedSound >= 0) {
            SoundManager.playSound(SoundManager.queuedSound, false);
        }
        if (matchOver) {
            return;
        }
        // Playback moves only the ball, one recorded tick per tick, then hands over to
        // restartPlay.
        if (replaying) {
            ball.update();
            replayIndex = (replayIndex + 1) % REPLAY_TICKS;
            if (--replayLeft <= 0) {
                replaying = false;
                screenState = 5;
                restartPlay();
            }
            return;
        }
        // recordIndex moves to this tick's slot, which the ball's draw fills later; recorded stops
        // at the ring size.
        recording = true;
        recordIndex = (recordIndex + 1) % REPLAY_TICKS;
        if (recorded < REPLAY_TICKS) {
            recorded++;
        }
        // The tip-off ball is loose once it comes down within reach.
        if (ball.hasFlag(16384) && ball.verticalSpeed < 0 && ball.heightOffset < 12288) {
            ball.addActionFlags(0);
            ball.addActionFlags(8);
        }
        if (ball.ownerSlot >= 0) {
            // Kept while the ball is loose or in flight, for restartPlay and for choosing the
            // controlled player.
            lastHuman = players[ball.ownerSlot].humanTeam;
        }
        // A human holder is steered; otherwise the steered player is the one findNearest(true,
        // ...) picks for the ball.
        controlled = ball.isHeld() && lastHuman ? ball.ownerSlot : ball.findNearest(true, -1, false);
        if (keysHeld != 0 && ballInPlay) {
            Unit unit = players[controlled];
            // The target is set 10 px (2560) from the current position on each held axis; right
            // with up gives +2560, -2560.
            unit.targetX = unit.posX + (((keysHeld & 8) != 0 ? 1 : 0) - ((keysHeld & 4) != 0 ? 1 : 0)) * 2560;
            unit.targetY = unit.posY + (((keysHeld & 2) != 0 ? 1 : 0) - ((keysHeld & 1) != 0 ? 1 : 0)) * 2560;
        }
        if (charging) {
            chargeTicks++;
        }
        // The ball moves before the players, so players react to this tick's ball.
        ball.update();
        for (int i = 0; i < 10; i++) {
            players[i].update();
        }
        if (ballInPlay) {
            // The game clock runs only in play and never drops below zero.
            timeLeft = Math.max(0, timeLeft - frameDelay);
            // The shot clock stops while a shot is in flight; the && order means shotMillis grows
            // only otherwise.
            if (playResumed && !ball.isShot() && (shotMillis += frameDelay) >= 1000) {
                shotMillis -= 1000;
                // The shot clock at 0 is a turnover: the other team inbounds.
                if (--shotClock <= 0) {
                    ballInPlay = false;
                }
            }
        }
        // Time up ends the match, but waits while hasFlag(36) holds (shoot sets flag 4).
        if (timeLeft <= 0 && !ball.hasFlag(36)) {
            endPlay();
        } else if ((!ballInPlay || restartPending) && ++deadTicks >= DEAD_TICKS) {
            deadTicks = 0;
            restartPending = false;
            if (replayPending) {
                startReplay();
            } else {
                restartPlay();
            }
        }
        if (scorerTimer > 0) {
            scorerTimer--;
        }
        Sprite focus = focusId == 12 ? ball : players[focusId];
        // The 240 px view centres on the focus; the ball at 360 px gives cameraX 240.
        cameraX = Math.min(480, Math.max(0, (focus.posX >> 8) - 120));
    }

    /**
     * Key 0 toggles sound at any time. After the match only fire works, starting a new match. 1
     * passes; 3 jumps and attacks the right basket within 60 px (15360). 7 launches the ball at
     * the controlled player when he touches a CPU holder. Fire jumps and starts a charge, and
     * arrows are held as bits.
     */
    protected void keyPressed(int keyCode) {
        synchronized (Game.class) {
            int action = gameAction(keyCode);
            boolean humanHolds = humanHolds();
            if (keyCode == KEY_NUM0) {
                if (soundEnabled) {
                    SoundManager.stopSound();
                }
                soundEnabled = !soundEnabled;
            } else if (matchOver) {
                if (action == FIRE) {
                    newMatch();
                }
            } else if (keyCode == KEY_NUM1) {
                if (humanHolds) {
                    pass(ball.ownerSlot);
                }
            } else if (keyCode == KEY_NUM3) {
                Unit unit = humanHolds ? players[ball.ownerSlot] : null;
                if (unit != null && Sprite.approxDistance(162048 - unit.posX, 55808 - unit.posY) < 15360) {
                    unit.jump();
                    unit.setAnimation(116, unit.transform);
                    ball.handleAttackResult(ball.ownerSlot, skillRoll(unit));
                }
            } else if (keyCode == KEY_NUM7) {
                if (ballInPlay && ball.isHeld() && !players[ball.ownerSlot].humanTeam && players[controlled].intersects(players[ball.ownerSlot])) {
                    ball.launchAt(controlled);
                }
            } else if (action == FIRE) {
                if (humanHolds) {
                    players[ball.ownerSlot].jump();
                    charging = true;
                    chargeTicks = 0;
                }
            } else {
                keysHeld |= arrowBit(action);
            }
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (Game.class) {
            int action = gameAction(keyCode);
            if (action == FIRE && charging) {
                charging = false;
                // Power falls 20 for each tick away from the ideal hold: 12 ticks give 60, 15 give
                // 0 and 16 give -20, which shoot receives as is.
                if (humanHolds()) {
                    // The best release is 10 ticks into the jump.
                    shoot(ball.ownerSlot, 100 - 20 * Math.abs(chargeTicks - 10));
                }
            } else {
                // Non-arrow actions give bit 0, which leaves keysHeld unchanged.
                keysHeld &= ~arrowBit(action);
            }
        }
    }

    /**
     * ballInPlay and isHeld are checked first, so ownerSlot is used as an index only when the ball
     * is held.
     */
    static boolean humanHolds() {
        return ballInPlay && ball.isHeld() && players[ball.ownerSlot].humanTeam;
    }

    /**
     * The number keys are keys of their own here, not game actions.
     */
    private int gameAction(int keyCode) {
        // KEY_NUM5 maps to 0 even on devices that bind it to FIRE.
        return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? 0 : getGameAction(keyCode);
    }

    private static int arrowBit(int action) {
        return action == UP ? 1 : action == DOWN ? 2 : action == LEFT ? 4 : action == RIGHT ? 8 : 0;
    }

    /**
     * Pauses ticks and silences sound when the canvas leaves the screen; showNotify resumes
     * without restarting sound.
     */
    protected void hideNotify() {
        paused = true;
        SoundManager.stopSound();
    }

    protected void showNotify() {
        paused = false;
    }

    /**
     * A translucent rectangle on the screen being painted.
     */
    public static void fillAlpha(int color, int x, int y, int w, int h, int alpha) {
        // Alpha goes in the top byte, so alpha 128 over 0xff0000 gives 0x80ff0000. screen is set
        // only by paint.
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = alpha << 24 | color & 0xffffff;
        }
        drawPixels(screen, argb, 0, x, y, w, h, 0);
    }

    /**
     * Draws w x h pixels from offset, blended by their alpha.
     */
    public static void drawPixels(Graphics g, int[] argb, int offset, int x, int y, int w, int h, int flags) {
        // Copies w * h pixels, so argb needs offset + w * h entries; flags is not used.
        int[] pixels = new int[w * h];
        System.arraycopy(argb, offset, pixels, 0, pixels.length);
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    protected void paint(Graphics g) {
        synchronized (Game.class) {
            // Stored so fillAlpha can draw while sprites are being drawn.
            screen = g;
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffffff);
            if (loading || ball == null) {
                g.drawString("Loading", 120, 140, Graphics.TOP | Graphics.HCENTER);
                g.drawRect(20, 160, 200, 10);
                // The bar grows 8 px per sound loaded and is full at 25.
                g.fillRect(20, 160, loadCount * 200 / 25, 10);
                return;
            }
            // The floor, its centre line and the two baskets' lanes.
            g.setColor(0xc08040);
            // The floor spans 65 to 655 px; the two triangles form a trapezoid from y 144 to 312,
            // 50 px narrower on each side at the top.
            int left = 65 - cameraX;
            int right = 655 - cameraX;
            g.fillTriangle(left + 50, 144, right - 50, 144, left, 312);
            g.fillTriangle(right - 50, 144, right, 312, left, 312);
            g.setColor(0xffffff);
            // The centre line is at 360 px, the tip-off x. The lanes run from the left basket at
            // 86 px and to the right one at 633 px.
            g.drawLine(360 - cameraX, 144, 360 - cameraX, 312);
            g.drawRect(86 - cameraX, 190, 100, 56);
            g.drawRect(533 - cameraX, 190, 100, 56);
            // The shadow box centres on the ball's screen point, raised by its height.
            shadowOffsetX = Sprite.toScreenX(ball.posX) - 30;
            shadowOffsetY = Sprite.toScreenY(ball.posY - ball.heightOffset) - 30;
            shadowGraphics.setColor(0xc08040);
            shadowGraphics.fillRect(0, 0, 60, 60);
            done = true;
            // Sprites animate only while not paused.
            boolean animate = !paused;
            goals[0].draw(g, animate);
            goals[1].draw(g, animate);
            sideSprites[18].draw(g, animate);
            sideSprites[19].draw(g, animate);
            ball.drawShadow(g);
            // The holder is drawn last, with the ball in his hand, so the hand point is his.
            int holder = ball.isHeld() ? ball.ownerSlot : -1;
            for (int i = 0; i < 10; i++) {
                if (i != holder) {
                    players[i].draw(g, animate);
                }
            }
            if (holder >= 0) {
                // Set just before the holder's draw.
                Unit.heldItem = 0;
                players[holder].draw(g, animate);
            }
            ball.draw(g, animate);
            // Shown at 176, 24 inside a 61 px frame.
            g.drawImage(shadowImage, 176, 24, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawRect(175, 23, 61, 61);
            // The HUD: scores, game clock and shot clock.
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 18);
            g.setColor(0xffffff);
            // Seconds are padded to two digits: 1 minute 5 seconds shows 1:05.
            int seconds = readCounter(1);
            g.drawString("YOU " + score(true), 2, 2, Graphics.TOP | Graphics.LEFT);
            g.drawString(readCounter(0) + (seconds < 10 ? ":0" : ":") + seconds + "  " + shotClock, 120, 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString(score(false) + " CPU", 238, 2, Graphics.TOP | Graphics.RIGHT);
            if (scorerTimer > 0) {
                // Numbers are index % 5 + 1, so player 7 shows CPU #3.
                g.drawString((players[scorerIndex].humanTeam ? "YOU #" : "CPU #") + (scorerIndex % 5 + 1) + " scores", 120, 100, Graphics.TOP | Graphics.HCENTER);
            }
            if (screenState == 48) {
                g.drawString("REPLAY", 4, 24, Graphics.TOP | Graphics.LEFT);
            }
            if (matchOver) {
                g.drawString("FINAL  " + score(true) + " - " + score(false), 120, 120, Graphics.TOP | Graphics.HCENTER);
                g.drawString("FIRE: new match", 120, 140, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
