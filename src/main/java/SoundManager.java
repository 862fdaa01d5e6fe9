/*
 * Plays one sound at a time from six named resources through MIDP media players, with a static
 * on/off switch held in volume. create must run first, because play, stopAll and resume do nothing
 * while no instance exists. A new index stops and closes the current player and builds a fresh
 * one, while repeating the current index restarts the existing player. Stopping remembers the
 * sound so that resume can start it again.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
    private static SoundManager instance = null;
    private static int volume = 90;
    private static final String[] extensions = { ".mid", ".wav" };
    private static final String[] soundNames = { "menu", "bonus", "die", "hit", "win", "los" };
    /**
     * Every entry is 0, so each sound loads its ".mid" resource as "audio/midi".
     */
    private static final int[] soundTypes = { 0, 0, 0, 0, 0, 0 };
    private Player[] players;
    private int currentSound = -1;
    private static int lastSound = -1;

    static void create() {
        if (instance == null) {
            instance = new SoundManager();
        }
    }

    /**
     * volume is only ever set to 90 or 0, so it serves as the on/off flag.
     */
    static boolean isEnabled() {
        return volume != 0;
    }

    static void enable() {
        volume = 90;
    }

    static void disable() {
        stopAll();
        volume = 0;
    }

    public static void stopAll() {
        if (instance != null) {
            instance.stopSound();
        }
    }

    public static void play(int soundIndex) {
        if (instance != null && volume > 0) {
            instance.startSound(soundIndex);
        }
    }

    public static void resume() {
        if (instance != null) {
            // Because stopSound cleared currentSound, this builds a new player for lastSound; with
            // sound off the player is created but not started.
            if (instance.players == null || lastSound < 0) {
                return;
            }

            instance.startSound(lastSound);
        }
    }

    private SoundManager() {
        players = new Player[soundNames.length];
    }

    private void startSound(int soundIndex) {
        if (players == null) {
            return;
        }

        try {
            if (currentSound != soundIndex) {
                stopSound();
                currentSound = -1;
                // Index 0 loops endlessly (-1) and the others play once; for "menu" the path is
                // "/menu.mid".
                players[soundIndex] = createPlayer("/" + soundNames[soundIndex] + extensions[soundTypes[soundIndex]], soundTypes[soundIndex],
                        soundIndex == 0 ? -1 : 1);
                currentSound = soundIndex;
                if (volume > 0) {
                    players[soundIndex].prefetch();
                    players[soundIndex].start();
                }
            } else {
                players[soundIndex].start();
            }
        } catch (Exception e) {
            // Any failure lands here and clears currentSound, including the null player
            // createPlayer returns for a missing resource.
            currentSound = -1;
            e.printStackTrace();
        }
    }

    private void stopSound() {
        if (players != null && currentSound >= 0) {
            try {
                // lastSound is recorded before stopping, so resume can replay it even if a later
                // step throws.
                lastSound = currentSound;
                players[currentSound].stop();
                players[currentSound].deallocate();
                players[currentSound].close();
                players[currentSound] = null;
                currentSound = -1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final Player createPlayer(String path, int type, int loopCount) {
        Player player = null;
        InputStream input;
        // Returns null when the resource is missing or when building or realizing the player
        // throws.
        if ((input = getClass().getResourceAsStream(path)) != null) {
            try {
                if ((player = Manager.createPlayer(input, type == 0 ? "audio/midi" : "audio/x-wav")) != null) {
                    player.realize();
                }

                player.setLoopCount(loopCount);
            } catch (Exception e) {
                System.out.println("wrong sound:" + path);
                e.printStackTrace();
                player = null;
            }
        }

        return player;
    }

    static void stopVibration() {
        try {
            if (MainMidlet.instance != null) {
                // A duration of 0 stops any vibration that is running.
                Display.getDisplay(MainMidlet.instance).vibrate(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
