import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's Headless host, in-process, and runs the game's ticks
 * under its lock.
 */
final class Host {
    static GloftNBA10 midlet;

    static synchronized Game start() throws Exception {
        if (GloftNBA10.game == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                    "--propertiesjad", "src/main/resources/GloftNBA10.jad", "GloftNBA10"});
            waitFor(new Condition() {
                public boolean holds() {
                    return GloftNBA10.game != null && !Game.loading && Game.ball != null && Game.timeLeft > 0;
                }
            }, 20000);
        }
        return GloftNBA10.game;
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls the condition under the game's lock until it holds or the time runs out.
     */
    static boolean waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            synchronized (Game.class) {
                if (condition.holds()) {
                    return true;
                }
            }
            Thread.sleep(5);
        }
        return false;
    }
}
