/*
 * Checks SoundManager's static sound bank, reading its private fields through Host.field.
 * loadSound sets each entry's type from the entry's leading bytes, and loading entry 24 clears
 * Game.loading. playSound and playPreloaded set the current sound and player. An endOfMedia event
 * sent through Game.playerListener clears them again, and stopSound stops the player. While
 * Game.soundEnabled is false, neither play call sets anything. Each test holds the Game.class lock
 * while it changes this shared static state, and restores whatever it swapped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sound bank: type detection, the end of loading, playing, stopping and sound off.
 */
public class SoundManagerTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * Passes null as the instance because playerCache is static, then indexes the array by sound
     * id; the slot is null for an entry that got no cached player.
     */
    static Player cached(int id) throws Exception {
        return ((Player[]) Host.field(SoundManager.class, null, "playerCache"))[id];
    }

    /** Logs the id at each stop and close. */
    static Player fake(int id, StringBuilder log) {
        // Builds a Player with a dynamic Proxy, so the log shows which players were stopped or
        // closed and in what order. equals compares identity, so the proxy equals only itself;
        // every other call returns 400.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, (proxy, method, args) -> {
            // For example, stop on player 12 appends "12stop " and close appends "12close "; other
            // calls append nothing.
            log.append(method.getName().matches("stop|close") ? id + method.getName() + " " : "");
            return method.getName().equals("equals") ? (Object) (proxy == args[0]) : 400;
        });
    }

    @Test
    public void leadingBytesChooseTheTypeAndEntry24EndsLoading() throws Exception {
        synchronized (Game.class) {
            // Keeps the real pack bytes so they can be put back once the built pack has been
            // classified.
            byte[] saved = Game.packData;
            Game.openPack("/s_g.bin");
            // A three-entry pack: a 2-byte count, four little-endian 4-byte offsets (18, 22, 27,
            // 31), then the entries. Entry 0 is "RIFF", entry 1 is "#!AMR" and entry 2 is "MThd".
            Game.packData = Host.bytes(3, 0, 18, 0, 0, 0, 22, 0, 0, 0, 27, 0, 0, 0, 31, 0, 0, 0,
                    'R', 'I', 'F', 'F', '#', '!', 'A', 'M', 'R', 'M', 'T', 'h', 'd');
            for (int id = 0; id < 3; id++) {
                SoundManager.loadSound(id);
            }
            int[] types = (int[]) Host.field(SoundManager.class, null, "soundTypes");
            // RIFF gives type 1, #!AMR gives type 2 and MThd gives type 0.
            assertArrayEquals(new int[] {1, 2, 0}, new int[] {types[0], types[1], types[2]});
            // Reloads entries 0 to 2 from the real pack so their types match the real data again
            // for later tests.
            Game.packData = saved;
            for (int id = 0; id < 3; id++) {
                SoundManager.loadSound(id);
            }
            // Loading entry 24 must clear the flag that setLoading raised.
            Game.setLoading(true);
            SoundManager.loadSound(24);
            assertFalse(Game.loading);
            // Only wav entries get a cached player (one exists where the machine has an audio line).
            assertNull(cached(11));
        }
    }

    @Test
    public void playsStopsEndsAndStaysSilentWhenOff() throws Exception {
        synchronized (Game.class) {
            SoundManager.playSound(3, true);
            assertEquals(3, SoundManager.currentSound);
            assertTrue(SoundManager.isPlaying());
            Player player = (Player) Host.field(SoundManager.class, null, "currentPlayer");
            // An endOfMedia from the current player resets currentSound to -1 and ends isPlaying.
            Game.playerListener.playerUpdate(player, "endOfMedia", null);
            assertEquals(-1, SoundManager.currentSound);
            assertFalse(SoundManager.isPlaying());
            SoundManager.playPreloaded(12);
            assertSame(cached(12), Host.field(SoundManager.class, null, "currentPlayer"));
            SoundManager.stopSound();
            // The clone lets the fake players go into slots 12 and 15 and the real ones be copied
            // back afterwards.
            Player[] cache = (Player[]) Host.field(SoundManager.class, null, "playerCache"), saved = cache.clone();
            StringBuilder log = new StringBuilder();
            cache[12] = fake(12, log);
            cache[15] = fake(15, log);
            SoundManager.playPreloaded(12);
            SoundManager.playPreloaded(15);
            Game.playerListener.playerUpdate(cache[12], "endOfMedia", null);
            SoundManager.stopSound();
            // The log holds stop calls only, and no close, across both starts, the endOfMedia from
            // 12 after 15 had started, and stopSound.
            assertEquals("12stop 12stop 15stop ", log.toString());
            // Copies back all 25 slots, including the two fakes' slots.
            System.arraycopy(saved, 0, cache, 0, 25);
            // With sound off, neither call may set a current sound or player; the flag is turned
            // back on for the tests that follow.
            Game.soundEnabled = false;
            SoundManager.playSound(5, false);
            SoundManager.playPreloaded(14);
            assertEquals(-1, SoundManager.currentSound);
            assertNull(Host.field(SoundManager.class, null, "currentPlayer"));
            Game.soundEnabled = true;
        }
    }
}
