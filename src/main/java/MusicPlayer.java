/*
 * Plays MIDI resources named "<track>.mid", keeping one Player for the track last used. A request
 * for the same track reuses that Player; a different track closes the old one first. Nothing plays
 * while music is off. The result is true on every path, and errors are swallowed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    public static Player player;
    public static int currentTrack = -1;

    public static boolean playTrack(int track) {
        try {
            if (!GameCanvas.musicOn) return true;
            if (currentTrack != track) {
                if (player != null) {
                    player.deallocate();
                    player.close();
                    player = null;
                    currentTrack = -1;
                }
                player = Manager.createPlayer(
                        MainMidlet.instance.getClass().getResourceAsStream(
                                "/" + track + ".mid"),
                        "audio/midi");
                currentTrack = track;
            }
            // Restarts playback and sets volume 50 when the player offers a VolumeControl.
            player.stop();
            player.start();
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) volume.setLevel(50);
        } catch (Exception ignored) {
        }

        return true;
    }
}
