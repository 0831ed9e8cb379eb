/*
 * Keeps up to 25 sound clips read from a pack file and plays one of them through the current
 * player. init must run first to allocate the slots. loadSound fills each slot, and slot 24 ends
 * loading and builds cached players for type-1 clips. playSound creates a fresh player, while
 * playPreloaded replays a cached one. closePlayer closes fresh players but only rewinds cached
 * ones. The class also acts as the game thread: run calls Game.update at Game.frameDelay
 * intervals.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager extends Thread implements PlayerListener {
    private static Player currentPlayer;
    /**
     * Raw clip bytes indexed by sound id 0..24; a null slot makes createPlayer return null.
     */
    private static byte[][] soundData;
    private static Player[] playerCache;
    private static Player playingPlayer;

    /**
     * Per-id index into mimeTypes, chosen in loadSound from the clip's first bytes.
     */
    private static int[] soundTypes;

    /**
     * -1 means no sound; only playSound sets a real id, so players started by playPreloaded leave
     * it unchanged.
     */
    public static int currentSound = -1;
    public static int queuedSound = -1;
    private static String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr"};
    private static boolean running = true;

    /**
     * An empty cache slot still releases the previous player and leaves currentPlayer null.
     */
    static void playPreloaded(int soundId) {
        if (!Game.soundEnabled) {
            return;
        }
        if (soundId == -1) {
            return;
        }
        // A player that is already running is left alone; sound 15 always restarts.
        if (currentPlayer == null || currentPlayer.getState() != Player.STARTED || soundId == 15) {
            if (currentPlayer != null) {
                releasePlayer(currentPlayer);
            }
            // Cached players are shared across calls; closePlayer never closes one, so this cached
            // player stays usable.
            currentPlayer = playerCache[soundId];
            if (currentPlayer != null) {
                playingPlayer = playerCache[soundId];
                currentPlayer.addPlayerListener(Game.playerListener);
                try {
                    currentPlayer.start();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Asking again for the sound already in currentSound does nothing, so a looping track is not
     * restarted.
     */
    static void playSound(int soundId, boolean loop) {
        if (!Game.soundEnabled) {
            return;
        }
        if (soundId == -1) {
            return;
        }
        if (currentSound == soundId) {
            return;
        }
        stopSound();
        try {
            currentPlayer = createPlayer(soundId);
            currentPlayer.addPlayerListener(Game.playerListener);
            if (loop) {
                currentPlayer.setLoopCount(30);
            }
            currentPlayer.start();
            // Set only after start succeeds; if createPlayer returned null, addPlayerListener
            // throws and the exception is swallowed, leaving the -1 from stopSound.
            currentSound = soundId;
            if (currentSound == queuedSound) {
                // Picks a new value from -1 to 3, since randomRange excludes its end.
                queuedSound = Sprite.randomRange(0, 5) - 1;
            }
            if (currentSound == 9) {
                Game.ninthSoundPlayed = true;
            }
        } catch (Exception ignored) {
        }
    }

    private static void releasePlayer(Player player) {
        if (!Game.soundEnabled) {
            return;
        }
        if (player != null) {
            closePlayer(player);
        }
    }

    /**
     * False for sounds started by playPreloaded, because those do not set currentSound.
     */
    static boolean isPlaying() {
        return currentPlayer != null && currentSound >= 0 && currentPlayer.getState() == Player.STARTED;
    }

    /**
     * Needs init first, since it writes into the arrays init allocates. It always returns null.
     */
    public static Player loadSound(int soundId) {
        try {
            Game.openPack("/s_g.bin");
            soundData[soundId] = Game.readPackEntry(soundId);
            byte[] data = soundData[soundId];
            // Matching leading bytes give type 1 or 2, otherwise 0, which selects the MIME type
            // used in createPlayer.
            soundTypes[soundId] = data[0] == 82 && data[1] == 73 && data[2] == 70 && data[3] == 70 ? 1 : data[0] == 35 && data[1] == 33 && data[2] == 65 && data[3] == 77 && data[4] == 82 ? 2 : 0;
            // Id 24 is treated as the last clip: loading ends, and cached players are built only
            // for type-1 clips.
            if (soundId == 24) {
                Game.resetSounds();
                Game.setLoading(false);
                for (int index = 0; index < 25; index++) {
                    if (soundTypes[index] == 1) {
                        playerCache[index] = createPlayer(index);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Clearing currentSound lets playSound start the same id again.
     */
    static void stopSound() {
        if (!Game.soundEnabled) {
            return;
        }
        if (currentPlayer != null) {
            closePlayer(currentPlayer);
            currentSound = -1;
            currentPlayer = null;
        }
    }

    private static void closePlayer(Player player) {
        // Players from the cache are kept open so they can be replayed: they are only stopped and
        // rewound.
        boolean cached = false;
        for (int index = 0; index < 25; index++) {
            cached |= player == playerCache[index];
        }
        if (player != null && playingPlayer != player && !cached) {
            try {
                player.close();
            } catch (Exception ignored) {
            }
        } else if (player != null) {
            try {
                player.stop();
                player.setMediaTime(0);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns null when the slot has no data or any step throws. Realizing and prefetching ahead
     * lets start begin with resources already acquired.
     */
    private static Player createPlayer(int soundId) {
        Player player;
        if (soundData[soundId] == null) {
            player = null;
        } else {
            player = null;
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(soundData[soundId]);
                player = Manager.createPlayer(stream, mimeTypes[soundTypes[soundId]]);
                stream.close();
                player.realize();
                player.prefetch();
            } catch (Exception ignored) {
            }
        }
        return player;
    }

    static void stopAndRelease() {
        if (!Game.soundEnabled) {
            return;
        }
        stopSound();
        releasePlayer(currentPlayer);
    }

    /**
     * Allocates 25 slots, matching the loops over indices 0..24 elsewhere.
     */
    public static void init() {
        soundData = new byte[25][];
        soundTypes = new int[25];
        playerCache = new Player[25];
        playingPlayer = null;
        Game.setLoading(true);
    }

    @Override
    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            // END_OF_MEDIA is matched by reference, while ERROR is matched with equals.
            if (event == END_OF_MEDIA || event.equals(ERROR)) {
                // A finished current player goes through stopSound, which also resets
                // currentSound; any other player is only released.
                if (player.equals(currentPlayer)) {
                    stopSound();
                } else {
                    releasePlayer(player);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final synchronized void run() {
        while (running) {
            Game.update();
            Game.pause(Game.frameDelay);
        }
    }
}
