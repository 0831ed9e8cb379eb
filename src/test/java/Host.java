import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's Headless host, in-process, and sets up the plays that
 * the tests start from, under the game's lock.
 */
final class Host {
    static Game game;

    static synchronized Game start() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                    "--propertiesjad", "src/main/resources/GloftNBA10.jad", "GloftNBA10"});
            until(() -> GloftNBA10.game != null && Game.timeLeft > 0);
            game = GloftNBA10.game;
            Game.frameDelay = 20;
        }
        return game;
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls the condition under the game's lock until it holds, for ten seconds at most.
     */
    static void until(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            synchronized (Game.class) {
                if (condition.holds()) {
                    return;
                }
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    /**
     * A new possession in a running match, the ball in the hands of holder; every player but
     * those in keep stands still where it is put. The ball reaches the hand on the next tick.
     */
    static void possession(int holder, int... keep) {
        Game.matchOver = false;
        Game.replaying = false;
        Game.replayPending = false;
        Game.screenState = 5;
        Game.timeLeft = Game.MATCH_TIME;
        Game.keysHeld = 0;
        Game.charging = false;
        Game.deadTicks = 0;
        Game.soundEnabled = true;
        Game.lastHuman = holder >= 5;
        Game.restartPlay();
        Game.players[holder].startGrab();
        Game.lastHuman = holder < 5;
        for (int i = 0; i < 10; i++) {
            Game.players[i].skill = 75;
            Game.players[i].timer = 9999;
        }
        for (int i = 0; i < keep.length; i++) {
            Game.players[keep[i]].timer = 0;
        }
    }

    static void place(int player, int x, int y) {
        Unit unit = Game.players[player];
        unit.posX = unit.targetX = x << 8;
        unit.posY = unit.targetY = y << 8;
    }

    static void key(int gameAction, boolean down) {
        int code = game.getKeyCode(gameAction);
        if (down) {
            game.keyPressed(code);
        } else {
            game.keyReleased(code);
        }
    }

    static void press(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    static final int FIRE = Canvas.FIRE;

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    static int[] argb(javax.microedition.lcdui.Image image) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    /**
     * A private field of the first commit's code, read for a test's check.
     */
    static Object field(Class<?> type, Object target, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
