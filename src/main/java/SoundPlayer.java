/*
 * Plays game sounds through two optional back ends indexed by the same 13 slot numbers: tone
 * sequences built from .ott bytes for effects, and media players built from .mid or .wav
 * resources. The static enabled flag turns every public method into a no-op when false. play picks
 * the back end per call from the sfx and midi settings and the loop flag, stop and setVolume act
 * on currentSound, and releaseAll frees both sets, leaving both arrays null.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    public static boolean enabled       = true;
    /**
     * Set once play starts a media player and cleared when an effect is played; stop uses it to
     * choose which back end to halt.
     */
    public  boolean       playing;
    public  boolean       midiEnabled;
    public  boolean       sfxEnabled;
    /**
     * Level reused by setVolume when given a negative value; the constructor sets it to 5.
     */
    public static int       volume        = -1;
    /**
     * Slot of the last play call that got past the time check, or -1 after stop.
     */
    private int           currentSound;
    public  long          lastPlayTime  = 0L;
    private Sound         sounds[];
    private Player        players[];

    /**
     * Loads effect slots 0, 8, 10 and 11 from .ott files of the given byte sizes when sfx is set.
     * With midi as well, effect slot 0 is released so slot 0 plays only through its media player,
     * loaded from pinball-tester unless noTester. It finishes by applying volume 5 and blocking
     * for one second.
     */
    public SoundPlayer(boolean sfx, boolean midi, boolean noTester) {
        if (!enabled) {
            return;
        }
        if (sfx) {
            sounds = new Sound[13];
            for (int i = 0; i < sounds.length; i++) {
                sounds[i] = null;
            }
            loadSound(0, 214, "main");
            loadSound(8, 28, "slingshot");
            loadSound(10, 22, "hit");
            loadSound(11, 74, "drain");
            sfxEnabled = true;
        } else {
            sfxEnabled = false;
        }
        if (midi) {
            midiEnabled = true;
            players     = new Player[13];
            for (int i = 0; i < players.length; i++) {
                players[i] = null;
            }
            if (sfxEnabled) {
                sounds[0].release();
                sounds[0] = null;
            }
            if (!noTester) {
                loadMidi(0, "pinball-tester");
            }
        } else {
            midiEnabled = false;
        }
        currentSound = -1;
        volume       = 5;
        setVolume(volume);
        GameUtil.sleep(1000L);
    }

    /**
     * Slots 6, 9 and 11 load WAV audio, all others MIDI. The loop waits in 30 ms steps until
     * realize has finished; on failure the half-built player is closed and the slot left null,
     * which later calls skip.
     */
    private void loadMidi(int slot, String resource) {
        try {
            InputStream stream = null;
            if (slot == 6 || slot == 9 || slot == 11) {
                stream = getClass().getResourceAsStream("/" + resource + ".wav");
                players[slot] = Manager.createPlayer(stream, "audio/x-wav");
            } else {
                stream = getClass().getResourceAsStream("/" + resource + ".mid");
                players[slot] = Manager.createPlayer(stream, "audio/midi");
            }
            players[slot].setLoopCount(1);
            players[slot].realize();
            while (players[slot].getState() != Player.REALIZED) {
                GameUtil.sleep(30L);
            }
        } catch (Exception exception) {
            if (players[slot] != null) {
                players[slot].close();
                players[slot] = null;
            }
        }
    }

    /**
     * size must match the resource length, since one read fills the array; a failure leaves the
     * slot null.
     */
    private void loadSound(int slot, int size, String resource) {
        try {
            InputStream stream = getClass().getResourceAsStream("/" + resource + ".ott");
            byte data[]       = new byte[size];
            stream.read(data);
            sounds[slot] = new Sound(data, 1);
            stream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Stops the current sound, closes each player and waits until it reports CLOSED, then releases
     * every loaded effect.
     */
    public final void releaseAll() {
        if (!enabled) {
            return;
        }
        if (currentSound != -1) {
            stop(currentSound);
        }
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].close();
                    while (players[i].getState() != Player.CLOSED) {
                        GameUtil.sleep(30L);
                    }
                }
            }
        }
        players = null;
        if (sfxEnabled) {
            for (int i = 0; i < sounds.length; i++) {
                if (sounds[i] != null) {
                    sounds[i].release();
                }
            }
        }
        sounds = null;
    }

    /**
     * A negative argument reuses the static volume, which this method does not update. Players
     * take ten times the level, so 5 becomes 50 on the 0 to 100 volume scale; effects take fifteen
     * times, 75. The current effect is stopped and restarted so the new gain is heard.
     */
    public final void setVolume(int newVolume) {
        if (newVolume < 0) {
            newVolume = volume;
        }
        if (!enabled) {
            return;
        }
        if (midiEnabled) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    VolumeControl vol = (VolumeControl) players[i].getControl("VolumeControl");
                    if (vol != null) {
                        vol.setLevel(newVolume * 10);
                    }
                }
            }
        }
        if (sfxEnabled) {
            if (currentSound != -1 && sounds[currentSound] != null) {
                sounds[currentSound].stop();
            }
            for (int i = 0; i < sounds.length; i++) {
                if (sounds[i] != null) {
                    sounds[i].setGain(newVolume * 15);
                }
            }
            if (currentSound != -1 && sounds[currentSound] != null) {
                sounds[currentSound].play(1);
            }
        }
    }

    /**
     * Forwards to the canvas's musicManager and ignores the call when none exists.
     */
    public static final void notifyEvent(int slot, int loops, boolean loop) {
        if (PinballCanvas.musicManager != null) {
            PinballCanvas.musicManager.play(slot, loops, loop);
        }
    }

    /**
     * A call within 300 ms of the previous call is dropped and still updates the time, so calls
     * every 200 ms play nothing after the first. Effects alone play the tone slot; with both back
     * ends, non-looping calls use the tone slot and looping ones the player; with players alone
     * loop is forced true so every call reaches a player.
     */
    public final void play(int slot, int loops, boolean loop) {
        if (!enabled) {
            return;
        }
        long elapsed = System.currentTimeMillis() - lastPlayTime;
        lastPlayTime = System.currentTimeMillis();
        if (elapsed < 300L) {
            return;
        }
        try {
            if (sfxEnabled) {
                if (!midiEnabled) {
                    if (sounds[slot] != null) {
                        sounds[slot].play(loops);
                    }
                    playing = false;
                } else if (!loop) {
                    if (sounds[slot] != null) {
                        sounds[slot].play(loops);
                    }
                    playing = false;
                }
            } else {
                loop = true;
            }
        } catch (Exception exception) {
        }
        if (midiEnabled && loop) {
            try {
                // Only a different slot whose player is flagged as playing is stopped before the
                // new one starts.
                if (currentSound != -1 && playing && players[slot] != null && slot != currentSound) {
                    stop(currentSound);
                }
                if (players[slot] != null) {
                    players[slot].start();
                    playing = true;
                }
            } catch (MediaException exception) {
            }
        }
        currentSound = slot;
    }

    public final void pause() {
        for (int i = 0; i < 13; i++) {
            stop(i);
        }
    }

    /**
     * The effect for slot is stopped only while no player is flagged as playing; a playing player
     * is stopped, rewound to the start and waited on until it is back in PREFETCHED. currentSound
     * is cleared whatever slot is passed.
     */
    public final void stop(int slot) {
        if (!enabled) {
            return;
        }
        if (sfxEnabled && !playing && sounds[slot] != null) {
            sounds[slot].stop();
        }
        try {
            if (midiEnabled && playing && players[slot] != null) {
                players[slot].stop();
                players[slot].setMediaTime(0L);
                while (players[slot].getState() != Player.PREFETCHED) {
                    GameUtil.sleep(30L);
                }
            }
        } catch (MediaException exception) {
        }
        currentSound = -1;
    }
}
