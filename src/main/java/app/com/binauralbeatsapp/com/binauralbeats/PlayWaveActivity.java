/*
 * Plays one looping audio track chosen by the "waveType" intent extra, posting a notification and
 * offering volume control, a sleep timer and a button that copies the track into the app's
 * external Downloads folder. onCreate wires the views, ads and analytics, then picks the title and
 * raw resource for the wave type; the play/pause button, timer dialog, home and back handling all
 * act on the LoopMediaPlayer built there. Ad display and the upgrade and rate menu items depend on
 * an "ads_removed" flag in this activity's private preferences, which the billing callbacks set
 * after a purchase. A positive "FREE" int extra starts a 30-minute countdown shown on the chakra
 * button, with the remaining time written to preferences each minute.
 */
package app.com.binauralbeatsapp.com.binauralbeats;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Most fields are set in onCreate and read later by listeners and lifecycle callbacks.
 * loopMediaPlayer stays null when the wave type is missing, matches no switch case or its case
 * throws, which is why onDestroy checks it before use.
 */
public class PlayWaveActivity extends AppCompatActivity {

    /**
     * Index into the six timer-dialog choices, where 5 is the non-stop entry, so the dialog opens
     * with non-stop checked until a timed option is picked. As a plain field the choice lasts only
     * as long as this instance.
     */
    protected int selectedIndex = 5;
    protected Button getDesktopVersionBtn;
    /**
     * Assigned only in the adhdadd case, from loopMediaPlayer.mCurrentPlayer. The countdown's
     * onFinish, onBackPressed and onDestroy stop this player inside try blocks, so for other waves
     * it stays null and those blocks fall into their catch.
     */
    public MediaPlayer mp1;
    protected String mWaveType;
    protected SeekBar mSeekBarVolume;
    private LoopMediaPlayer loopMediaPlayer;
    private NotificationManager mNotificationManager;
    protected Button ratingButton;
    protected Button chakraAdButton;
    private Button downloadButton;
    /**
     * Sleep-timer length in milliseconds, written by the timer dialog just before setTimer reads
     * it; for example 600000 means ten minutes.
     */
    protected int selectedTime;
    private int req_code = 0;
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
    private boolean isDialogShowing = false;
    private AlertDialog dialog;
    private CheckBox dontShowAgain;
    private ImageButton playPauseImageButton;
    /**
     * Activity-private preferences and one editor made from them in onCreate; doListenCountdown
     * reuses this editor on every tick to store "ListenRemainingTime".
     */
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    /**
     * Countdown budget in milliseconds: set to 1800000 (30 minutes) when a FREE extra arrives,
     * then lowered by 60000 per tick while above 60000, so it bottoms out at 60000 after 29 ticks.
     */
    private int remainingTime;
    /**
     * Minute-step timer created by doListenCountdown; it is separate from sleepTimer and
     * cancelTimer does not touch it.
     */
    private CountDownTimer playCountTimer;
    private TextView mTimeRemainingText;
    /**
     * Copied in onResume from the current intent's "FREE" int extra, 0 when the extra is absent;
     * any positive value starts the 30-minute countdown.
     */
    int freeADHDFromAdmob;
    private FirebaseAnalytics mFirebaseAnalytics;
    private BillingClient mBillingClient;
    /**
     * Current sleep timer from setTimer, kept so a new timed choice, the non-stop choice or
     * onDestroy can cancel it before it stops playback.
     */
    private CountDownTimer sleepTimer;

    /**
     * The layout must be set before any findViewById call. downloadBeat and the adhdadd check run
     * before the null check because neither dereferences mWaveType; a missing wave type then
     * clears notifications and finishes early, leaving loopMediaPlayer null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_wave);

        playPauseImageButton = findViewById(R.id.playPauseImageButton);

        // AdMob initialize
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // Create the InterstitialAd and set the adUnitId.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // request ad for interstitial
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        showBannerAd();

        // Logs APP_OPEN tagged with this screen's creation; onResume logs the same event under a
        // different item name, so each resume is counted as well.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "OnCreate PLAYACTIVITY");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);

        // getSupportActionBar returns null when the theme has no action bar; the catch keeps that
        // from ending onCreate before the rest of the setup.
        try {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // getPreferences(MODE_PRIVATE) gives a store private to this activity class, the same one
        // hasUserPaidToRemoveAds and saveUserInAppPurchasesPrefs use.
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        mSeekBarVolume = findViewById(R.id.seekBarVolume);

        // Get desktop version button opens the web version.
        getDesktopVersionBtn = findViewById(R.id.desktopVersionButton);
        getDesktopVersionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the web page through ACTION_VIEW, letting whatever browser the device
                // offers handle it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://desktop-version.example"));
                startActivity(browserIntent);
            }
        });

        // The paid flag is read once here, so a purchase made on this screen hides the desktop
        // button only the next time the activity is created.
        if (hasUserPaidToRemoveAds()) {
            getDesktopVersionBtn.setVisibility(View.INVISIBLE);
        }

        // Rating button.
        ratingButton = findViewById(R.id.ratingButton);

        ratingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rateApp();
            }
        });

        // Chakra button cancels the playing notifications.
        chakraAdButton = findViewById(R.id.chakraAdButton);
        chakraAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Ids 0 and 1 are the two ids ShowPlayingNotification is called with here: 0
                    // for the playing wave and 1 for the FREE countdown. The manager field is
                    // assigned inside ShowPlayingNotification, so the catch covers a click before
                    // it has run.
                    mNotificationManager.cancel(0);
                    mNotificationManager.cancel(1);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        //Chakra and ADHD Free counter
        mTimeRemainingText = findViewById(R.id.timeRemainingText);

        downloadButton = findViewById(R.id.downloadButton);

        // Get Wave Type Intent.
        mWaveType = getIntent().getStringExtra("waveType");

        // Download beat
        downloadBeat(mWaveType);

        // Only the adhdadd wave shows the chakra button; every other case below hides it with
        // GONE. Calling equals on the literal also tolerates a null wave type.
        if ("adhdadd".equals(mWaveType)) {
            chakraAdButton.setVisibility(View.VISIBLE);
        }

        // Opened with no wave (a tap on a notification left by a screen that is gone): clear them and close.
        if (mWaveType == null) {
            // Fetched here because ShowPlayingNotification, which normally assigns the manager,
            // has not run on this path.
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
            finish();
            return;
        }

        // Progress goes straight to STREAM_MUSIC as an absolute volume index with no flags, so no
        // system volume panel appears; the seek bar's range from the layout decides which indices
        // can be reached.
        mSeekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Set wave Title
        switch (mWaveType) {
            // Each case titles the action bar, posts notification 0 and builds the player from its
            // raw resource; the try/catch turns a failure in any step into an error toast, which
            // can leave loopMediaPlayer null. A value matching none of the seven cases builds no
            // player.
            case "gammabrainwaves":
                try {
                    chakraAdButton.setVisibility(View.GONE);
                    getSupportActionBar().setTitle("Gamma Brain Waves");
                    ShowPlayingNotification("Gamma Brain Waves", 0);
                    loopMediaPlayer = new LoopMediaPlayer(PlayWaveActivity.this, R.raw.gammabrainwaves);
                } catch (Exception e) {
                    Toast.makeText(PlayWaveActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                break;
            case "betabrainwaves":
                try {
                    chakraAdButton.setVisibility(View.GONE);
                    getSupportActionBar().setTitle("Beta Brain Waves");
                    ShowPlayingNotification("Beta Brain Waves", 0);
                    loopMediaPlayer = new LoopMediaPlayer(PlayWaveActivity.this, R.raw.betabrainwaves);
                } catch (Exception e) {
                    Toast.makeText(PlayWaveActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                break;
            case "deltabrainwaves":
                try {
                    chakraAdButton.setVisibility(View.GONE);
                    getSupportActionBar().setTitle("Delta Brain Waves");
                    ShowPlayingNotification("Delta Brain Waves", 0);
                    loopMediaPlayer = new LoopMediaPlayer(PlayWaveActivity.this, R.raw.deltabrainwaves);
                } catch (Exception e) {
                    Toast.makeText(PlayWaveActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                break;
            case "alphabrainwaves":
                try {
                    chakraAdButton.setVisibility(View.GONE);
                    getSupportActionBar().setTitle("Alpha Brain Waves");
                    ShowPlayingNotification("Alpha Brain Waves", 0);
                    loopMediaPlayer = new LoopMediaPlayer(PlayWaveActivity.this, R.raw.alphabrainwaves);
                } catch (Exception e) {
                    Toast.makeText(PlayWaveActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                break;
            case "thetabrainwaves":
                try {
                    chakraAdButton.setVisibility(View.GONE);
                    getSupportActionBar().setTitle("Theta Brain Waves");
                    ShowPlayingNotification("Theta Brain Waves", 0);
                    loopMediaPlayer = new LoopMediaPlayer(PlayWaveActivity.this, R.raw.tethabrainwaves);
                } catch (Exception e) {
                    Toast.makeText(PlayWaveActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                break;
            case "endorphinreleasewaves":
                try {
                    chakraAdButton.setVisibility(View.GONE);
                    getSupportActionBar().setTitle("Endorphin Release Waves");
                    ShowPlayingNotification("Endorphin Brain Waves", 0);
                    loopMediaPlayer = new LoopMediaPlayer(PlayWaveActivity.this, R.raw.endorphinreleasewaves);
                } catch (Exception e) {
                    Toast.makeText(PlayWaveActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                // The endorphin, third-eye and adhdadd tracks hide the download button; INVISIBLE
                // keeps its space in the layout. The four brainwave tracks keep it visible.
                downloadButton.setVisibility(View.INVISIBLE);
                break;
            case "thirdeyeopener":
                try {
                    chakraAdButton.setVisibility(View.GONE);
                    getSupportActionBar().setTitle("Third Eye Opener");
                    ShowPlayingNotification("Third Eye Opener", 0);
                    loopMediaPlayer = new LoopMediaPlayer(PlayWaveActivity.this, R.raw.thirdeyeopener);
                } catch (Exception e) {
                    Toast.makeText(PlayWaveActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                downloadButton.setVisibility(View.INVISIBLE);
                break;
            // This case has no try/catch, so an exception here propagates out of onCreate. It also
            // keeps the current player in mp1 for the countdown, back and destroy paths.
            case "adhdadd":
                getSupportActionBar().setTitle("ADHD ADD diagnosis");
                ShowPlayingNotification("ADHD ADD diagnosis", 0);
                loopMediaPlayer = new LoopMediaPlayer(PlayWaveActivity.this, R.raw.adhdadd);
                mp1 = loopMediaPlayer.mCurrentPlayer;
                downloadButton.setVisibility(View.INVISIBLE);
                break;
        }

        // Toggles the LoopMediaPlayer's current MediaPlayer and swaps the icon; MediaPlayer.pause
        // keeps the position, so the next start resumes from it.
        playPauseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loopMediaPlayer.mCurrentPlayer.isPlaying()) {
                    loopMediaPlayer.mCurrentPlayer.pause();
                    playPauseImageButton.setImageResource(R.mipmap.ic_play);
                } else {
                    loopMediaPlayer.mCurrentPlayer.start();
                    playPauseImageButton.setImageResource(R.mipmap.ic_resume);
                }
            }
        });
    }
    // Method for Instantiating inApp purchase capabilities.
    private void inAppPurchaseInstantiate() {

        // Create a billing client object to handle purchase updates.
        mBillingClient = BillingClient.newBuilder(PlayWaveActivity.this).setListener(new PurchasesUpdatedListener() {
            // Receives the outcome of launchBillingFlow. An OK code with a non-null purchase list,
            // or ITEM_ALREADY_OWNED, stores ads_removed as true; every other code only shows a
            // toast. The stored flag is read by later checks, so menus and ads change on their
            // next evaluation rather than at once.
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                // Make purchase - it is a new user
                if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    //Here enable the upgrade to remove ads
                    saveUserInAppPurchasesPrefs(true);
                    Toast.makeText(PlayWaveActivity.this, "Thanks. Success paying. $0.99.", Toast.LENGTH_SHORT).show();

                } // Handle any other error codes.
                else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                    // Handle an error caused by a user cancelling the purchase flow.
                    Toast.makeText(PlayWaveActivity.this, "Error! Purchase cancelled. Try again!", Toast.LENGTH_SHORT).show();
                } else if (responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
                    Toast.makeText(PlayWaveActivity.this, "Billing Unavailable! Try again later.", Toast.LENGTH_SHORT).show();
                } else if (responseCode == BillingClient.BillingResponse.DEVELOPER_ERROR) {
                    // Handle an error caused by incorrect arguments passed to the billing library.
                    Toast.makeText(PlayWaveActivity.this, "Error! Try again later. Contact us via email if this persists.", Toast.LENGTH_SHORT).show();
                } else if (responseCode == BillingClient.BillingResponse.ERROR) {
                    Toast.makeText(PlayWaveActivity.this, "Error! Try again later.", Toast.LENGTH_SHORT).show();
                } else if (responseCode == BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED) {
                    Toast.makeText(PlayWaveActivity.this, "Error. Unsupported! Try again later with another device.", Toast.LENGTH_SHORT).show();
                } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                    Toast.makeText(PlayWaveActivity.this, "Error! You already purchased to remove ads. Enjoy", Toast.LENGTH_SHORT).show();
                    saveUserInAppPurchasesPrefs(true);

                } else if (responseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
                    Toast.makeText(PlayWaveActivity.this, "Error! Service disconnected. Try again later.", Toast.LENGTH_SHORT).show();

                } else if (responseCode == BillingClient.BillingResponse.SERVICE_UNAVAILABLE) {
                    Toast.makeText(PlayWaveActivity.this, "Error! Service unavailable. Try again later.", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(PlayWaveActivity.this, "Unknown Error! Try again later.", Toast.LENGTH_SHORT).show();
                    // Handle any other error codes.
                }

            }
        }).build();

        // Setup is asynchronous: only after it reports OK does the code query the "removed_ads"
        // in-app product and, for a matching entry, launch the purchase screen. Each upgrade call
        // builds a new client and connection, and a disconnect is not acted on.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // The billing client is ready. You can query purchases here.
                    List<String> skuList = new ArrayList<>();
                    skuList.add("removed_ads");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(int responseCode,
                                                                 List<SkuDetails> skuDetailsList) {
                                    // Process the result.
                                    if (responseCode == BillingClient.BillingResponse.OK
                                            && skuDetailsList != null) {

                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            String sku = skuDetails.getSku();
                                            skuDetails.getPrice();
                                            if ("removed_ads".equals(sku)) {
                                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                        .setSkuDetails(skuDetailsList.get(0)).build();

                                                // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
                                                mBillingClient.launchBillingFlow(PlayWaveActivity.this, flowParams);
                                            }
                                        }
                                    }
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    // AFTER user has purchased, update preferences to save the states that he has paid to remove the ads.
    private void saveUserInAppPurchasesPrefs(boolean hasPaid) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // hasUserPaidToRemoveAds sees the new value immediately.
        SharedPreferences sharedPref = PlayWaveActivity.this.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("ads_removed", hasPaid);
        editor.apply();
    }

    private boolean hasUserPaidToRemoveAds() {
        // Defaults to false, so a user with no saved flag is treated as unpaid and sees
        // interstitials and the upgrade and rate menu items.
        return PlayWaveActivity.this.getPreferences(Context.MODE_PRIVATE).getBoolean("ads_removed", false);
    }
    // Start the in-app purchase to remove ads.
    protected void upgrade() {
        // Called from the upgrade menu item; all purchase work happens in the async callbacks set
        // up by inAppPurchaseInstantiate.
        inAppPurchaseInstantiate();
    }

    protected void rateApp() {
        // Opens the store listing through ACTION_VIEW; startActivity throws
        // ActivityNotFoundException when no installed app can handle it.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=app.com.binauralbeatsapp.com.binauralbeats")));
    }

    // Method for displaying play notification.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void ShowPlayingNotification(String title, int idCode) {


        // setAutoCancel(false) keeps the notification posted after it is tapped; the text comes
        // from the playing string resource.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_b)
                .setContentTitle(title)
                .setContentText(getString(R.string.playing))
                .setAutoCancel(false);

// Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, this.getClass());
        // With SINGLE_TOP and CLEAR_TOP a tap brings an existing instance forward through
        // onNewIntent. The intent carries no waveType extra, so if a new instance starts instead,
        // onCreate takes the null-wave path and closes.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code equals the notification id, so ids 0 and 1 get separate PendingIntents;
        // FLAG_CANCEL_CURRENT replaces any earlier one with the same code.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), idCode, resultIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // The field is stored here, and the cancel calls elsewhere in this class use this
        // reference.
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
// idCode allows you to update the notification later on.
        mNotificationManager.notify(idCode, mBuilder.build());

    }

    private void shareTextUrl() {
        // Sends plain text holding the store link through a chooser, so the user picks the target
        // app each time; subject and chooser title come from string resources.
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_message));
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=app.com.binauralbeatsapp.com.binauralbeats");

        startActivity(Intent.createChooser(share, getString(R.string.send_to)));

    }


    private void showBannerAd() {
        // Requests a banner for the ad view in this layout; onCreate calls it without consulting
        // the paid flag.
        mAdView = findViewById(R.id.adViewPlayArea);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }


    /**
     * Shows the cached interstitial only if it has finished loading, then requests the next one
     * right away. The listener, replaced on each call, loads again after an ad closes; its other
     * overrides only call super.
     */
    private void showInterstitialAd() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forces onPrepareOptionsMenu to run again, which is where unpaid users get an
        // interstitial.
        invalidateOptionsMenu();

    }

    @Override
    protected void onResume() {
        super.onResume();

        //Get intent id from ADHD Notification
        freeADHDFromAdmob = getIntent().getIntExtra("FREE", 0);
        // A positive FREE extra grants 1800000 ms (30 × 60 × 1000), shown through notification id
        // 1 and the minute countdown.
        if (freeADHDFromAdmob > 0) {
            remainingTime = 1800000;
            ShowPlayingNotification("ADHD ADD diagnosis", 1);
            doListenCountdown(); // Begin countdown timer just like when it was favorited.

        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "OnResume PLAYACTIVITY");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
        // Restarts the countdown from the current remainingTime whenever more than one minute is
        // left; at 60000 or below nothing starts. With a FREE extra remainingTime is 1800000 at
        // this point, so this check passes as well.
        if (remainingTime > 60000) {
            doListenCountdown(); // Keep countdown timer just like when it was favorited.
        }
    }

    /**
     * Paid users lose both the upgrade and the rate item; returning true lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_play_wave, menu);
        MenuItem item = menu.findItem(R.id.upgradeAndRemoveAdsMenu);
        MenuItem rateUs = menu.findItem(R.id.rateUsMenu);
        if (hasUserPaidToRemoveAds()) {
            item.setVisible(false);
            rateUs.setVisible(false);
        }
        return true;
    }

    /**
     * Called before the menu is shown and again after invalidateOptionsMenu, so each such call for
     * an unpaid user tries to show an interstitial.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If user has paid, dont show ads.
        if (!hasUserPaidToRemoveAds())
            showInterstitialAd();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // Stops the beat through the player, then finishes; returning true ends handling here,
            // unlike the other items, which break and reach super.
            case android.R.id.home:
                // Stop beat
                loopMediaPlayer.stopPlayingAndCancelNotification(mNotificationManager);
                if (!hasUserPaidToRemoveAds())
                    showInterstitialAd();
                finish();
                return true;
            case R.id.rateUsMenu:
                // A yes/no prompt: Rate opens the store listing through rateApp and Close only
                // dismisses.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Do you like our app?");
                alert.setMessage("How about a 5 star rating?");
                alert.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rateApp();
                    }
                });
                alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
                break;
            case R.id.share:
                shareTextUrl();
                break;
            case R.id.timer:
                // The order here must match the switch below and selectedIndex: 0 ten minutes, 1
                // thirty minutes, 2 one hour, 3 two hours, 4 eight hours, 5 non-stop.
                final CharSequence[] items = {getString(R.string.tenMins), getString(R.string.thirtyMins), getString(R.string.oneHour), getString(R.string.twoHours), getString(R.string.eightHours), getString(R.string.nonStop)};
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Timed choices start playback, set selectedTime in milliseconds and arm a
                        // new sleep timer; selectedTime must be set before setTimer, which reads
                        // it. For example one hour is 60 × 60 × 1000 = 3600000.
                        switch (which) {
                            case 0:
                                loopMediaPlayer.mCurrentPlayer.start();
                                Toast.makeText(getApplicationContext(), getString(R.string.timeSet) + " " + getString(R.string.tenMins), Toast.LENGTH_LONG).show();
                                selectedTime = 600000;
                                setTimer();
                                dialog.dismiss();
                                selectedIndex = 0;
                                break;
                            case 1:
                                loopMediaPlayer.mCurrentPlayer.start();
                                Toast.makeText(getApplicationContext(), getString(R.string.timeSet) + " " + getString(R.string.thirtyMins), Toast.LENGTH_LONG).show();
                                selectedTime = 1800000;
                                setTimer();
                                dialog.dismiss();
                                selectedIndex = 1;
                                break;
                            case 2:
                                loopMediaPlayer.mCurrentPlayer.start();
                                Toast.makeText(getApplicationContext(), getString(R.string.timeSet) + " " + getString(R.string.oneHour), Toast.LENGTH_LONG).show();
                                selectedTime = 3600000;
                                setTimer();
                                dialog.dismiss();
                                selectedIndex = 2;
                                break;
                            case 3:
                                loopMediaPlayer.mCurrentPlayer.start();
                                Toast.makeText(getApplicationContext(), getString(R.string.timeSet) + " " + getString(R.string.twoHours), Toast.LENGTH_LONG).show();
                                selectedTime = 7200000;
                                setTimer();
                                dialog.dismiss();
                                selectedIndex = 3;
                                break;
                            case 4:
                                loopMediaPlayer.mCurrentPlayer.start();
                                Toast.makeText(getApplicationContext(), getString(R.string.timeSet) + " " + getString(R.string.eightHours), Toast.LENGTH_LONG).show();
                                selectedTime = 28800000;
                                setTimer();
                                dialog.dismiss();
                                selectedIndex = 4;
                                break;
                            case 5:
                                // Non-stop only cancels a pending sleep timer and starts playback;
                                // selectedTime keeps its last value.
                                cancelTimer();
                                loopMediaPlayer.mCurrentPlayer.start();
                                Toast.makeText(getApplicationContext(), getString(R.string.nonStopMsg), Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                                selectedIndex = 5;
                                break;
                        }
                    }
                });
                ad.setTitle(R.string.timeDialogTitle);
                ad.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                ad.show();
                break;

            case R.id.upgradeAndRemoveAdsMenu:
                upgrade();
                break;
        }
        // Items that break also reach the superclass handler, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    // Cancels the sleep timer set before, when another choice is made or the screen goes.
    private void cancelTimer() {
        // sleepTimer is null before the first timed choice. Cancelling stops onFinish from firing,
        // so a cancelled timer never stops playback.
        if (sleepTimer != null) {
            sleepTimer.cancel();
        }
    }

    /**
     * Cancels any earlier timer first, so at most one sleep timer is live. It counts selectedTime
     * ms in one-second ticks that do nothing; only onFinish acts, stopping the player and showing
     * a toast.
     */
    public void setTimer() {
        cancelTimer();
        // We Create the timer
        sleepTimer = new CountDownTimer(selectedTime, 1000) {
            @Override
            public void onFinish() {
                // When timer is finished
                loopMediaPlayer.stopPlaying();

                Toast.makeText(getApplicationContext(), R.string.stopped, Toast.LENGTH_LONG).show();

            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        };

        sleepTimer.start(); // Now start the timer
    }

    @Override
    public void onBackPressed() {
        // The cleanup below still runs after super.onBackPressed returns. mp1 is set only for
        // adhdadd, so for other waves isPlaying throws and the catch skips the cancels that follow
        // it.
        super.onBackPressed();
        try {
            if (mp1.isPlaying()) {
                mp1.stop();
            }
            mNotificationManager.cancel(0);
            mNotificationManager.cancel(1);
            mNotificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stop beat
        loopMediaPlayer.stopPlayingAndCancelNotification(mNotificationManager);

        // Unpaid users get an interstitial on the way out before finish.
        if (!hasUserPaidToRemoveAds())
            showInterstitialAd();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Runs on every teardown, including the early finish in onCreate for a missing wave type,
        // which is why loopMediaPlayer is null-checked. The sleep timer is cancelled so its
        // onFinish cannot reach the stopped player.
        super.onDestroy();
        try {
            if (mp1.isPlaying()) {
                mp1.stop();
            }
            mNotificationManager.cancel(0);
            mNotificationManager.cancel(1);
            mNotificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        cancelTimer();
        // Stop beat
        if (loopMediaPlayer != null) {
            loopMediaPlayer.stopPlayingAndCancelNotification(mNotificationManager);
        }
    }

    private void doListenCountdown() {

        // Counts remainingTime down in one-minute ticks. Each tick shows whole minutes left, e.g.
        // 1799000 / 60000 = 29 gives "Time remaining: 29 minutes" and 90000 / 60000 = 1 gives "1
        // minute".
        playCountTimer = new CountDownTimer(remainingTime, 60000) {

            public void onTick(long millisUntilFinished) {
                // remainingTime drops in step with the ticks but stops at 60000; commit writes
                // synchronously on the main thread once per minute.
                if (remainingTime > 60000) {
                    remainingTime = remainingTime - 60000;
                }


                // Format Display String Time
                long timeRemaining = millisUntilFinished / 60000;
                String displayString = "minutes"; // plural unless less than 2 minutes remain.
                if (timeRemaining < 2) {
                    displayString = "minute"; //singular
                }
                chakraAdButton.setText("Time remaining: " + timeRemaining + " " + displayString);
                editor.putInt("ListenRemainingTime", remainingTime);
                editor.commit();
            }

            public void onFinish() {
                // On finish the stored time becomes 60000, the adhdadd player stops, and the
                // chakra button turns back into a clickable prompt.
                editor.putInt("ListenRemainingTime", 60000);
                editor.commit();
                try {
                    mp1.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                chakraAdButton.setText(getString(R.string.view_for_play));
                chakraAdButton.setClickable(true);
            }
        };
        playCountTimer.start();
    }

    /**
     * Only registers the click handler; the copy runs on click and reads the raw resource id from
     * loopMediaPlayer at that moment. The file goes to the app-specific external Downloads
     * directory as the wave type plus ".wav", and FileOutputStream overwrites any earlier copy.
     */
    private void downloadBeat(final String beatName) {
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save the playing beat's audio to the app's Downloads folder.
                try {
                    File beatFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), beatName + ".wav");
                    InputStream in = getResources().openRawResource(loopMediaPlayer.mRawId);
                    OutputStream out = new FileOutputStream(beatFile);
                    byte[] buffer = new byte[8192];
                    int read;
                    // read returns -1 at end of stream, ending the loop; each pass writes only the
                    // bytes actually read, so the last partial buffer adds nothing extra.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    out.close();
                    // The toast shows the full saved path; any exception in the copy shows the
                    // generic error toast instead.
                    Toast.makeText(PlayWaveActivity.this, beatFile.getPath(), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(PlayWaveActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
