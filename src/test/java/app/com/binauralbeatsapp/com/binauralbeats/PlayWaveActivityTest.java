/*
 * Drives PlayWaveActivity under Robolectric, one behaviour per test: playback, title and
 * notification on open; the play/pause toggle and volume; links and sharing; the sleep timer;
 * billing answers and what paying hides; the free ADHD countdown; the download; leaving the
 * screen; and the notification's return tap. Timers and posted work run only as far as a test
 * idles the main looper. The purchase answer and the media info provider are static, so they are
 * set back around each test.
 */
package app.com.binauralbeatsapp.com.binauralbeats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlayWaveActivityTest {

    /**
     * The store page that the rate button, the rate dialog's positive button and the shared text
     * must all carry.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=app.com.binauralbeatsapp.com.binauralbeats";

    /**
     * Runs before each test so MediaPlayer.create finds a source of Integer.MAX_VALUE ms with no
     * preparation delay; the error-toast test replaces it with a provider that gives null.
     */
    @Before
    public void giveMediaInfo() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
    }

    /**
     * The purchase answer in BillingClient is static and outlives a test, so each test ends by
     * restoring the unpaid default (USER_CANCELED, no purchases) that later tests rely on.
     */
    @After
    public void answerUnpaidAgain() {
        BillingClient.setPurchaseFlowAnswer(BillingClient.BillingResponse.USER_CANCELED, null);
    }

    /**
     * Reads the private loopMediaPlayer field by reflection, so renaming that field breaks every
     * caller; it is package-visible because MainActivityTest uses it too.
     */
    static MediaPlayer player(PlayWaveActivity activity) {
        return ((LoopMediaPlayer) ReflectionHelpers.getField(activity, "loopMediaPlayer")).mCurrentPlayer;
    }

    /**
     * setup() takes the screen through create, start and resume; free becomes the int extra
     * "FREE", which only the ADHD countdown test sets to 1.
     */
    private static ActivityController<PlayWaveActivity> open(String waveType, int free) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("waveType", waveType).putExtra("FREE", free);
        return Robolectric.buildActivity(PlayWaveActivity.class, intent).setup();
    }

    private static PlayWaveActivity open(String waveType) {
        return open(waveType, 0).get();
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Moves the main looper's clock forward by the given time, running each posted task and timer
     * that falls due on the way.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Calls the menu handler directly with no inflated menu, then idles at zero so a dialog or
     * toast it posts exists before the test checks it.
     */
    private static void select(PlayWaveActivity activity, int itemId) {
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        idle(Duration.ZERO);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(Duration.ZERO);
    }

    /**
     * Pops the next started intent, so each call uses one up; if none was started, getDataString
     * on null throws NullPointerException.
     */
    private static String nextStartedUrl(PlayWaveActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void playsTheWaveWithItsTitleNotificationBannerAndAnalytics() {
        PlayWaveActivity activity = open("alphabrainwaves");

        assertEquals("Alpha Brain Waves", activity.getSupportActionBar().getTitle());
        Notification playing = shadowOf(notifications(activity)).getNotification(0);
        assertEquals("Alpha Brain Waves", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.playing), playing.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(player(activity).isPlaying());
        assertTrue(player(activity).isLooping());
        // The AdMob classes here log each request under "Ads", so a non-empty log shows an ad was
        // asked for on open.
        assertFalse(ShadowLog.getLogsForTag("Ads").isEmpty());
        // Opening the screen must log exactly two analytics events; another logEvent on that path
        // would change the count.
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    }

    @Test
    public void showsTheErrorToastWhereThePlayerCannotBeMade() {
        // With null media info the shadow player cannot take the data source, so no player is made
        // and the screen must toast the error instead.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        PlayWaveActivity activity = open("alphabrainwaves");
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playPauseButtonPausesAndStartsTheBeatAndSwapsItsIcon() {
        PlayWaveActivity activity = open("alphabrainwaves");
        ImageButton button = activity.findViewById(R.id.playPauseImageButton);

        // The beat plays after open, so the first click pauses it and shows ic_play; the second
        // resumes it and shows ic_resume.
        button.performClick();
        assertFalse(player(activity).isPlaying());
        assertEquals(R.mipmap.ic_play, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        assertTrue(player(activity).isPlaying());
        assertEquals(R.mipmap.ic_resume, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void volumeBarSetsTheMusicVolume() {
        PlayWaveActivity activity = open("alphabrainwaves");
        ((SeekBar) activity.findViewById(R.id.seekBarVolume)).setProgress(7);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void desktopRateAndShareOpenTheirPages() {
        PlayWaveActivity activity = open("alphabrainwaves");

        activity.findViewById(R.id.desktopVersionButton).performClick();
        assertEquals("https://desktop-version.example", nextStartedUrl(activity));

        activity.findViewById(R.id.ratingButton).performClick();
        assertEquals(STORE, nextStartedUrl(activity));

        // The rate dialog's positive button opens the store page; its negative button must only
        // dismiss it.
        select(activity, R.id.rateUsMenu);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORE, nextStartedUrl(activity));
        select(activity, R.id.rateUsMenu);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Null shows that the negative button started nothing, because the positive button's
        // intent was already popped above.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Sharing goes through a chooser, so the send intent itself is read from the chooser's
        // EXTRA_INTENT.
        select(activity, R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(STORE, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.send_message), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void sleepTimerStopsTheBeatWhenTheTimeIsUp() {
        ActivityController<PlayWaveActivity> controller = open("alphabrainwaves", 0);
        PlayWaveActivity activity = controller.get();
        // Pauses the beat first, so the isPlaying check after the choice shows that picking a time
        // starts playback again.
        activity.findViewById(R.id.playPauseImageButton).performClick();

        select(activity, R.id.timer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // There are six choices: item 0 is ten minutes and item 5 plays non-stop.
        assertEquals(6, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(0);
        assertTrue(player(activity).isPlaying());
        assertEquals(activity.getString(R.string.timeSet) + " " + activity.getString(R.string.tenMins),
                ShadowToast.getTextOfLatestToast());

        // A new choice replaces the timer set before it.
        idle(Duration.ofMinutes(5));
        // Worked case: item 0 was chosen at minute 0 and item 1 at minute 5. Still playing at
        // minute 15 shows the ten-minute timer was cancelled, and stopped by minute 35 puts item 1
        // above ten and at most thirty minutes.
        select(activity, R.id.timer);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle(Duration.ofMinutes(10));
        assertTrue(player(activity).isPlaying());
        idle(Duration.ofMinutes(20));
        assertFalse(player(activity).isPlaying());
        assertEquals(activity.getString(R.string.stopped), ShadowToast.getTextOfLatestToast());
        // Once the timer has stopped the beat, the play button starts it again.
        activity.findViewById(R.id.playPauseImageButton).performClick();
        assertTrue(player(activity).isPlaying());

        select(activity, R.id.timer);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        select(activity, R.id.timer);
        // Non-stop chosen after a ten-minute timer must cancel that timer: nine hours later the
        // beat still plays.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertEquals(activity.getString(R.string.nonStopMsg), ShadowToast.getTextOfLatestToast());
        idle(Duration.ofHours(9));
        assertTrue(player(activity).isPlaying());

        select(activity, R.id.timer);
        // The neutral button closes the list without making a choice.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // A timer set on a screen that is gone no longer goes off.
        select(activity, R.id.timer);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        controller.pause().stop().destroy();
        // The evidence is the latest toast: after ten idle minutes it is still the time-set
        // message, not the stopped one.
        idle(Duration.ofMinutes(10));
        assertEquals(activity.getString(R.string.timeSet) + " " + activity.getString(R.string.tenMins),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * getPreferences reads the activity's own preference file, so each PlayWaveActivity sees the
     * same flag, as the reopened screen below does; it gives false when the flag was never
     * written.
     */
    private static boolean adsRemoved(PlayWaveActivity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean("ads_removed", false);
    }

    @Test
    public void removeAdsAnswersShowTheirToastsAndOnlyOwnedSaves() {
        PlayWaveActivity activity = open("alphabrainwaves");
        // With no answer set, the flow comes back cancelled and shows the cancelled toast.
        select(activity, R.id.upgradeAndRemoveAdsMenu);
        assertEquals("Error! Purchase cancelled. Try again!", ShadowToast.getTextOfLatestToast());

        // codes and toasts pair by index; OK without purchases falls to the same unknown-error
        // toast as the unlisted code 99.
        int[] codes = {BillingClient.BillingResponse.BILLING_UNAVAILABLE, BillingClient.BillingResponse.DEVELOPER_ERROR,
                BillingClient.BillingResponse.ERROR, BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED,
                BillingClient.BillingResponse.SERVICE_DISCONNECTED, BillingClient.BillingResponse.SERVICE_UNAVAILABLE,
                BillingClient.BillingResponse.OK, 99};
        String[] toasts = {"Billing Unavailable! Try again later.", "Error! Try again later. Contact us via email if this persists.",
                "Error! Try again later.", "Error. Unsupported! Try again later with another device.",
                "Error! Service disconnected. Try again later.", "Error! Service unavailable. Try again later.",
                "Unknown Error! Try again later.", "Unknown Error! Try again later."};
        for (int i = 0; i < codes.length; i++) {
            BillingClient.setPurchaseFlowAnswer(codes[i], null);
            select(activity, R.id.upgradeAndRemoveAdsMenu);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // None of those answers may save the ads_removed flag.
        assertFalse(adsRemoved(activity));

        // Already owned counts as paid: its toast appears and the flag is saved.
        BillingClient.setPurchaseFlowAnswer(BillingClient.BillingResponse.ITEM_ALREADY_OWNED, null);
        select(activity, R.id.upgradeAndRemoveAdsMenu);
        assertEquals("Error! You already purchased to remove ads. Enjoy", ShadowToast.getTextOfLatestToast());
        assertTrue(adsRemoved(activity));
    }

    @Test
    public void payingRemovesTheAdsTheUpgradeAndRateItemsAndTheDesktopButton() {
        PlayWaveActivity activity = open("alphabrainwaves");
        // OK with a non-empty purchase list is the paid case; the Purchase object carries no data
        // here.
        BillingClient.setPurchaseFlowAnswer(BillingClient.BillingResponse.OK, Collections.singletonList(new Purchase()));
        select(activity, R.id.upgradeAndRemoveAdsMenu);
        assertEquals("Thanks. Success paying. $0.99.", ShadowToast.getTextOfLatestToast());
        assertTrue(adsRemoved(activity));

        // A RoboMenu lets the test inflate the options menu and read each item's visibility after
        // paying; the timer item stays visible.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.upgradeAndRemoveAdsMenu).isVisible());
        assertFalse(menu.findItem(R.id.rateUsMenu).isVisible());
        assertTrue(menu.findItem(R.id.timer).isVisible());

        // A new screen reads the saved flag on create and hides the desktop button.
        PlayWaveActivity reopened = open("alphabrainwaves");
        assertEquals(View.INVISIBLE, reopened.findViewById(R.id.desktopVersionButton).getVisibility());
        // With the log cleared first, any ad call from preparing the menu or pressing up would
        // show; none may.
        ShadowLog.clear();
        reopened.onPrepareOptionsMenu(menu);
        select(reopened, android.R.id.home);
        assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty());
    }

    @Test
    public void chakraButtonShowsForAdhdAndCancelsThePlayingNotifications() {
        // The adhdadd wave shows the chakra button, whose click must clear every notification, not
        // only id 0.
        PlayWaveActivity activity = open("adhdadd");
        Button chakra = activity.findViewById(R.id.chakraAdButton);
        assertEquals(View.VISIBLE, chakra.getVisibility());
        assertNotNull(shadowOf(notifications(activity)).getNotification(0));

        chakra.performClick();
        assertTrue(shadowOf(notifications(activity)).getAllNotifications().isEmpty());
    }

    @Test
    public void freeAdhdSessionCountsDownAndStopsTheBeatAfterThirtyMinutes() {
        // FREE set to 1 starts the timed free session, which posts its own notification under id
        // 1.
        PlayWaveActivity activity = open("adhdadd", 1).get();
        assertNotNull(shadowOf(notifications(activity)).getNotification(1));
        Button chakra = activity.findViewById(R.id.chakraAdButton);

        // The first tick comes a moment after the start, and whole minutes are shown rounded down.
        assertEquals("Time remaining: 29 minutes", chakra.getText().toString());
        // Worked number: just under 30 minutes left reads 29; one minute later, just under 29
        // reads 28.
        idle(Duration.ofMinutes(1));
        assertEquals("Time remaining: 28 minutes", chakra.getText().toString());
        // The remaining time is written to preferences while the session runs.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).contains("ListenRemainingTime"));
        // This session is checked through the activity's public mp1 player rather than through
        // player().
        assertTrue(activity.mp1.isPlaying());

        // That makes thirty minutes since open, so the beat stops and the button shows
        // view_for_play.
        idle(Duration.ofMinutes(29));
        assertFalse(activity.mp1.isPlaying());
        assertEquals(activity.getString(R.string.view_for_play), chakra.getText().toString());
    }

    @Test
    public void downloadSavesTheBeatsAudioUnderTheWavesName() throws Exception {
        PlayWaveActivity activity = open("thetabrainwaves");
        activity.findViewById(R.id.downloadButton).performClick();

        // The file is the wave key plus .wav in the app's external Downloads folder, and its bytes
        // must equal the raw resource tethabrainwaves exactly.
        File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "thetabrainwaves.wav");
        assertArrayEquals(activity.getResources().openRawResource(R.raw.tethabrainwaves).readAllBytes(),
                Files.readAllBytes(saved.toPath()));
        // The toast shows the saved file's path.
        assertEquals(saved.getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upAndBackStopTheBeatCancelItsNotificationAndFinish() {
        PlayWaveActivity up = open("alphabrainwaves");
        // Up arrives as android.R.id.home through onOptionsItemSelected.
        select(up, android.R.id.home);
        assertFalse(player(up).isPlaying());
        assertNull(shadowOf(notifications(up)).getNotification(0));
        assertTrue(up.isFinishing());

        ActivityController<PlayWaveActivity> back = open("gammabrainwaves", 0);
        // Back must stop the beat and finish like up, and must also leave no notification at all.
        back.get().onBackPressed();
        assertFalse(player(back.get()).isPlaying());
        assertTrue(shadowOf(notifications(back.get())).getAllNotifications().isEmpty());
        assertTrue(back.get().isFinishing());
        back.pause().stop().destroy();
    }

    @Test
    public void notificationTapReturnsToThePlayScreenSingleTop() {
        ActivityController<PlayWaveActivity> controller = open("alphabrainwaves", 0);
        Notification playing = shadowOf(notifications(controller.get())).getNotification(0);
        // This is the intent that the notification's PendingIntent would send.
        Intent tap = shadowOf(playing.contentIntent).getSavedIntent();
        assertEquals(PlayWaveActivity.class.getName(), tap.getComponent().getClassName());
        // SINGLE_TOP makes a tap reuse the running screen instead of stacking a second one.
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        // newIntent delivers the tap to the live screen, and getIntent returning it shows that the
        // screen stores the new intent.
        controller.newIntent(tap);
        assertEquals(tap, controller.get().getIntent());

        // Once the screen is gone, the tap opens one with no wave: it clears the notification and closes.
        controller.pause().stop().destroy();
        // Posts the old notification again so that the new screen has one to clear.
        notifications(controller.get()).notify(0, playing);
        // Only create() runs, because the screen finishes during onCreate.
        ActivityController<PlayWaveActivity> stale = Robolectric.buildActivity(PlayWaveActivity.class, tap).create();
        assertTrue(shadowOf(notifications(stale.get())).getAllNotifications().isEmpty());
        assertTrue(stale.get().isFinishing());
        stale.destroy();
    }
}
