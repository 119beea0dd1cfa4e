import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound player class for handling sound effects and music playback.
 * Supports dual-channel mode where music and sound effects can play simultaneously,
 * or single-channel mode where all sounds are played through one channel.
 */
public final class SoundPlayer {
    /** Whether sound playback is enabled */
    public boolean enabled = false;
    
    /** Player instance for sound effects */
    private static Player effectPlayer;
    
    /** Player instance for background music */
    private static Player musicPlayer;
    
    /** Whether to use separate channels for music and effects */
    private boolean dualChannel;
    
    /** Index of the last sound started with event type 16 (for replay functionality) */
    private int lastIndex = 0;
    
    /** Raw sound data buffer */
    private byte[] soundData;

    /**
     * Creates a new SoundPlayer instance.
     *
     * @param twoChannels Whether to use two separate channels for music and effects
     */
    public SoundPlayer(boolean twoChannels) {
        dualChannel = twoChannels;
    }

    /**
     * Plays a sound effect.
     *
     * @param soundIndex Index of the sound to play
     * @param loop Whether to loop the sound continuously
     */
    private void playSound(int soundIndex, boolean loop) {
        try {
            // Stop any currently playing effect
            if (effectPlayer != null) {
                effectPlayer.stop();
                effectPlayer.deallocate();
                effectPlayer.close();
                effectPlayer = null;
            }

            // Load sound data
            int dataLength = ResourceOffsets.soundOffsets[soundIndex + 1] - ResourceOffsets.soundOffsets[soundIndex];
            soundData = new byte[dataLength];
            // A fresh stream is opened for every sound, so skipping by the absolute start offset
            // lands on the sound's first byte.
            DataInputStream resourceStream = new DataInputStream(getClass().getResourceAsStream("/RES_SND.bin"));
            resourceStream.skipBytes(ResourceOffsets.soundOffsets[soundIndex]);
            
            try {
                resourceStream.readFully(soundData, 0, soundData.length);
            } catch (Exception e) {
                System.out.println("idx: " + soundIndex);
                e.printStackTrace();
            }
            resourceStream.close();

            // Create and configure player
            InputStream dataStream = new ByteArrayInputStream(soundData);
            // The data is always handed to the player as MIDI, so every entry in RES_SND.bin must
            // be MIDI data.
            effectPlayer = Manager.createPlayer(dataStream, "audio/midi");
            effectPlayer.realize();
            
            if (loop) {
                // A loop count of -1 repeats playback until the player is stopped.
                effectPlayer.setLoopCount(-1);  // Loop indefinitely
            } else {
                effectPlayer.setLoopCount(1);   // Play once
            }
            
            // getControl returns null when the player has no volume control; it then plays at
            // the device's volume.
            VolumeControl volume = (VolumeControl) effectPlayer.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(10);
            }
            effectPlayer.start();
            
            // Clean up
            dataStream.close();
            soundData = null;
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays background music.
     * Only used when dual-channel mode is enabled.
     *
     * @param musicIndex Index of the music to play
     */
    private void playMusic(int musicIndex) {
        try {
            // Stop any currently playing music
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }

            // Load music data
            int dataLength = ResourceOffsets.soundOffsets[musicIndex + 1] - ResourceOffsets.soundOffsets[musicIndex];
            soundData = new byte[dataLength];
            DataInputStream resourceStream = new DataInputStream(getClass().getResourceAsStream("/RES_SND.bin"));
            resourceStream.skipBytes(ResourceOffsets.soundOffsets[musicIndex]);
            
            try {
                resourceStream.readFully(soundData, 0, soundData.length);
            } catch (Exception e) {
                System.out.println("idx: " + musicIndex);
                e.printStackTrace();
            }
            resourceStream.close();

            // Create and configure player
            InputStream dataStream = new ByteArrayInputStream(soundData);
            musicPlayer = Manager.createPlayer(dataStream, "audio/midi");
            musicPlayer.realize();
            // Music always loops; it ends only through stopAll or a later playMusic.
            musicPlayer.setLoopCount(-1);  // Loop indefinitely
            
            VolumeControl volume = (VolumeControl) musicPlayer.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(10);
            }
            musicPlayer.start();
            
            // Clean up
            dataStream.close();
            soundData = null;
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a sound-related event, playing appropriate sound or music.
     *
     * @param soundIndex Index of the sound to play
     * @param eventType Type of sound event:
     *        1 = Sound effect
     *        16 = Music or looping sound
     */
    public final void handleEvent(int soundIndex, int eventType) {
        if (enabled) {
            // Any event type other than 1 or 16 is ignored.
            if (eventType == 1) {
                playSound(soundIndex, false);
            } else if (eventType == 16) {
                // Remembered before playback so replay() can restart it even if playback fails.
                lastIndex = soundIndex;
                // With a single channel the looping sound replaces whatever effect is playing, as
                // both share effectPlayer.
                if (dualChannel) {
                    playMusic(soundIndex);
                } else {
                    playSound(soundIndex, true);
                }
            }
        }
    }

    /**
     * Stops sounds on specified channels.
     *
     * @param channels Channel specification:
     *        1 = Effect channel
     *        16 = Music channel
     *        32 = Both channels
     */
    public final void stopAll(int channels) {
        try {
            // In single-channel mode every request, including 16 and 32, clears only the effect
            // player, which is the only one ever used.
            if (!dualChannel) {
                channels = 1;  // In single-channel mode, always stop effect channel
            }

            if (channels == 1) {
                // Stop effect channel
                if (effectPlayer != null) {
                    effectPlayer.stop();
                    effectPlayer.deallocate();
                    effectPlayer.close();
                }
                // Nulled even when already null, so the next play does not try to stop a closed
                // player.
                effectPlayer = null;
            } else if (channels == 16) {
                // Stop music channel
                if (musicPlayer != null) {
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                }
                musicPlayer = null;
            } else if (channels == 32) {
                // Stop both channels
                if (effectPlayer != null) {
                    effectPlayer.stop();
                    effectPlayer.deallocate();
                    effectPlayer.close();
                }
                effectPlayer = null;
                
                if (musicPlayer != null) {
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                }
                musicPlayer = null;
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables sound playback and stops all sounds.
     */
    public final void disable() {
        enabled = false;
        // Both channels are released even in single-channel mode, where stopAll turns 32 into 1.
        stopAll(32);  // Stop all channels
    }

    /**
     * Enables sound playback.
     */
    public final void enable() {
        enabled = true;
    }
    
    /**
     * Replays the last sound started with event type 16.
     */
    public final void replay() {
        // Does nothing while disabled, because handleEvent checks enabled first.
        handleEvent(lastIndex, 16);  // Replay as music or looping sound
    }
}
