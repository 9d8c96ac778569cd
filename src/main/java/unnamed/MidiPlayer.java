/*
 * Plays a MIDI track from "/sound/<name>.mid". Each constructor creates, realizes and prefetches
 * the player, sets its loop count, and then applies the volume that matches
 * MainCanvas.soundSetting. stop halts a started player. restart starts a prefetched one when sound
 * is on. release closes the player and nulls it. Because every method checks for null first, a
 * player that failed to load or has been released turns all calls into no-ops.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{
    private Player player;
    private VolumeControl volume;
    
    public MidiPlayer(String trackName)
    {
        // player is still null at this point, so this call returns immediately.
        release();
        StringBuffer midiName = new StringBuffer();
        midiName.append("/sound/");
        midiName.append(trackName);
        midiName.append(".mid");
        InputStream inputStream = getClass().getResourceAsStream(midiName.toString());
        try
        {
            // A missing resource gives a null stream, which makes createPlayer throw. The catch
            // then leaves player null.
            player = Manager.createPlayer(inputStream, "audio/midi");
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats the track indefinitely.
            player.setLoopCount(-1);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            release();
        }
        applyVolume(MainCanvas.soundSetting);
    }
    
    public MidiPlayer(String trackName, int loopCount) {
        release();
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("/sound/");
        stringBuffer.append(trackName);
        stringBuffer.append(".mid");
        InputStream inputStream = getClass().getResourceAsStream(stringBuffer.toString());
        try {
            player = Manager.createPlayer(inputStream, "audio/midi");
            player.realize();
            player.prefetch();
            // Under JSR-135 a count of 0 is rejected with an exception, which lands in the catch
            // and leaves the player released.
            player.setLoopCount(loopCount);
        } catch (Exception exception) {
            exception.printStackTrace();
            release();
        }
        applyVolume(MainCanvas.soundSetting);
    }
    
    /**
     * Maps settings 3, 2, 1 and 0 to volume levels 100, 70, 30 and 0. Any other value leaves the
     * level unchanged.
     */
    private void applyVolume(int volumeSetting)
    {
        if (player == null)
        {
            return;
        }
        volume = ((VolumeControl)player.getControl("VolumeControl"));
        switch (volumeSetting)
        {
        case 3:
            volume.setLevel(100);
            break;
        case 2:
            volume.setLevel(70);
            break;
        case 1:
            volume.setLevel(30);
            break;
        case 0:
            volume.setLevel(0);
            break;
        }
    }
    
    public final void stop()
    {
        // Only a STARTED player is stopped. Stopping returns it to PREFETCHED, the state that
        // restart requires.
        if ((player != null) && (player.getState() == Player.STARTED))
        {
            try {
                player.stop();
                return;
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public final void restart()
    {
        // Does nothing when sound is set to 0, or when the player is missing or not PREFETCHED, so
        // a track that is already playing is not restarted.
        if ((MainCanvas.soundSetting != 0) && (player != null) && (player.getState() == Player.PREFETCHED)) {
            try {
                player.stop();
                player.start();
                return;
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public final void release()
    {
        if (player == null)
        {
            return;
        }
        // A closed Player cannot be reused, so the field is cleared and the null checks make later
        // calls no-ops.
        player.close();
        player = null;
    }
}
