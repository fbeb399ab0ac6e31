package app.com.binauralbeatsapp.com.binauralbeats;

import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

// Plays one res/raw beat in a loop, on the same player while the screen lives.
public class LoopMediaPlayer {

    public MediaPlayer mCurrentPlayer;
    public final int mRawId;

    public LoopMediaPlayer(Context context, int rawId) {
        mRawId = rawId;
        mCurrentPlayer = MediaPlayer.create(context, rawId);
        mCurrentPlayer.setLooping(true);
        mCurrentPlayer.start();
    }

    // Stops the beat and prepares it again, so that a later start plays it from the beginning.
    public void stopPlaying() {
        mCurrentPlayer.stop();
        try {
            mCurrentPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopPlayingAndCancelNotification(NotificationManager notificationManager) {
        stopPlaying();
        notificationManager.cancel(0);
    }
}
