/*
 * Walks the launcher list under Robolectric. For every row it checks that the started intent
 * targets PlayWaveActivity and carries the row's "waveType" key. It then builds the play screen
 * from that intent and checks that the title matches the row, that no error toast appeared and
 * that the beat is playing.
 */
package app.com.binauralbeatsapp.com.binauralbeats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachListedWaveOpensAndPlaysOnThePlayScreen() {
        // Gives every media source a length of Integer.MAX_VALUE ms and no preparation delay, so
        // MediaPlayer.create succeeds and no beat reaches its end during the test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The activity sets no layout resource, so the ListView is the first child of the content
        // frame.
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // These keys must match wave_keys in order, and the count check ties them to the list's
        // length.
        String[] keys = {"gammabrainwaves", "betabrainwaves", "deltabrainwaves", "alphabrainwaves",
                "thetabrainwaves", "endorphinreleasewaves", "thirdeyeopener", "adhdadd"};
        assertEquals(keys.length, list.getCount());
        for (int i = 0; i < keys.length; i++) {
            list.performItemClick(null, i, i);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(PlayWaveActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(keys[i], started.getStringExtra("waveType"));

            PlayWaveActivity play = Robolectric.buildActivity(PlayWaveActivity.class, started).setup().get();
            assertEquals(list.getItemAtPosition(i), play.getSupportActionBar().getTitle());
            assertFalse(ShadowToast.showedToast(play.getString(R.string.error)));
            assertTrue(PlayWaveActivityTest.player(play).isPlaying());
        }
    }
}
