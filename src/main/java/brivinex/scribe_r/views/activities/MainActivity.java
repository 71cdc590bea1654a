/*
 * Lets the user pick one of three recording modes (PDF, images, blank) from the navigation drawer,
 * shows that mode's settings fragment, and on the toolbar "done" item checks permissions and
 * stored preferences before starting the recording activity for the mode. The field type carries
 * the chosen mode from onNavigationItemSelected to switchFragment and performDoneAction. PDF and
 * image modes need the premium purchase: a Play Billing connection opened in onCreate restores an
 * earlier purchase, and a purchase flow started from the pro dialog reports back through
 * onPurchasesUpdated; both end in handleItemAlreadyPurchased, which acknowledges the purchase and
 * stores the PURCHASED flag in default SharedPreferences. That flag hides the banner and stops
 * interstitials. Ads start only after the consent manager allows requests, and an interstitial is
 * offered on every onResume except the one right after an ad is dismissed.
 */
package brivinex.scribe_r.views.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codechimp.apprater.AppRater;

import brivinex.scribe_r.R;
import brivinex.scribe_r.data.Constants;
import brivinex.scribe_r.data.GoogleMobileAdsConsentManager;
import brivinex.scribe_r.data.TinyDB;
import brivinex.scribe_r.views.BillingClientSetup;
import brivinex.scribe_r.views.Toasty;
import brivinex.scribe_r.views.fragments.SettingBlankFragment;
import brivinex.scribe_r.views.fragments.SettingPDFFragment;
import brivinex.scribe_r.views.fragments.SettingPPTFragment;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, PurchasesUpdatedListener {

    /**
     * Starts at 2 to match the blank settings fragment that onCreate loads. The drawer sets it
     * before any premium check, and declining the pro dialog puts it back to 2.
     */
    private int type = 2; /* 0 for pdf recording, 1 for powerpoint recording and 2 for blank recording */
    private Context context = this;
    /**
     * Comes from BillingClientSetup with this activity as its purchases listener, so the results
     * of launchBillingFlow arrive in onPurchasesUpdated.
     */
    private BillingClient billingClient;
    /**
     * The only product queried and launched; handleItemAlreadyPurchased acts only on a purchase
     * whose first SKU equals this value.
     */
    static final String ITEM_SKU = "brivinex.scriber.premium";
    /**
     * In-memory copy of the PURCHASED preference, read in onCreate and set to true after an
     * acknowledgement succeeds. switchFragment and the purchase query at billing setup read this
     * field; updateUi and displayInterstitialAd read the preference itself.
     */
    private boolean isPurchaseDone = false;
    /**
     * Static, but assigned again on each onCreate. It holds the "IMAGES" list that image mode
     * needs, and clearPrefs empties it on every mode switch.
     */
    private static TinyDB tb;
    /**
     * Saved in onCreateOptionsMenu so onOptionsItemSelected can refresh the privacy item's
     * visibility later.
     */
    private Menu globalMenu;

    private AdView mAdView;
    /**
     * The interstitial ready to show; null before any load finishes, after a failed load and after
     * a dismissal, which makes displayInterstitialAd load a new one.
     */
    private InterstitialAd ad;
    // Set when an interstitial is dismissed, so the resume that follows does not show another.
    private boolean adJustDismissed = false;

    private String TAG = "VideoPresentationMaker";
    private View separator;
    /**
     * Request code for the single batch permission request made in onCreate.
     */
    private static int REQUEST_CODE_SOME_FEATURES_PERMISSIONS = 15;
    private ConsumeResponseListener listener;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    public static final String TEST_DEVICE_HASHED_ID = "ABCDEF012345";
    /**
     * Assigned in onCreate before clearPrefs and before the purchase flag is read, both of which
     * depend on it.
     */
    SharedPreferences spf;


    /**
     * Shows the banner and its separator only when the PURCHASED flag is false. It needs mAdView
     * and separator to be found first, so onCreate calls it last.
     */
    private void updateUi() {
        if (spf.getBoolean(getString(R.string.PURCHASED), false) == true) {
            mAdView.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        } else {
            separator.setVisibility(View.VISIBLE);
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must exist before clearPrefs, which calls tb.clear().
        tb = new TinyDB(this);

        spf = PreferenceManager.getDefaultSharedPreferences(this);
        /* Push the default values without user seeing the view */
        clearPrefs();
        /* Find the display size and store the values for future use */
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display;
        // If getSystemService returned null, this call throws NullPointerException and the
        // activity's own window manager supplies the display instead.
        try{
            display = wm.getDefaultDisplay();
        } catch ( NullPointerException e ) {
            display = getWindowManager().getDefaultDisplay();
        }
        // checkDeviceCompat later asks Constants for the device height, so this must run before
        // any done action.
        Constants.setDisplaySize(this, display);
        // Read before setUpBillingClient so that billing setup skips the purchase query when the
        // app is already unlocked.
        isPurchaseDone = spf.getBoolean(getString(R.string.PURCHASED), false);

        setUpBillingClient();
        mAdView = findViewById(R.id.adView);


        separator = findViewById(R.id.separator);

        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        // The callback runs once the consent check finishes. A consent error is only logged; the
        // code still goes on to ask whether ads may be requested.
        googleMobileAdsConsentManager.gatherConsent(this, error -> {
            if (error != null) {
                // Consent not obtained in current session.
                Log.w(TAG, String.format("%s: %s", error.getErrorCode(), error.getMessage()));
            }

            // Ads start only when consent allows it; with no consent nothing is loaded, and the
            // banner stays empty.
            if (googleMobileAdsConsentManager.canRequestAds()) {

                RequestConfiguration requestConfiguration
                        = new RequestConfiguration.Builder()
                        .build();

                MobileAds.setRequestConfiguration(requestConfiguration);

                // Initialize the Google Mobile Ads SDK on a background thread.
                new Thread(
                        () -> {
                            // Initialization runs off the main thread; loadAds is posted back to
                            // the UI thread because it touches the AdView.
                            MobileAds.initialize(
                                    this, initializationStatus -> {
                                    });
                            runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    loadAds();
                                }
                            });
                        })
                        .start();
            }

            if (googleMobileAdsConsentManager.isPrivacyOptionsRequired()) {

                // Paying users never get the menu rebuilt here; invalidateOptionsMenu triggers
                // onCreateOptionsMenu, which sets the privacy item from isPrivacyOptionsRequired.
                if (!spf.getBoolean(getString(R.string.PURCHASED), false)) {
                    // Regenerate the options menu to include a privacy setting.
                    invalidateOptionsMenu();
                }
            }
        });

        // Covers consent already known from an earlier session, so ads can start without waiting
        // for the gatherConsent callback.
        if (googleMobileAdsConsentManager.canRequestAds()) {

            RequestConfiguration requestConfiguration
                    = new RequestConfiguration.Builder()
                    .build();

            MobileAds.setRequestConfiguration(requestConfiguration);

            // Initialize the Google Mobile Ads SDK on a background thread.
            new Thread(
                    () -> {
                        MobileAds.initialize(
                                this, initializationStatus -> {
                                });
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                loadAds();
                            }
                        });
                    })
                    .start();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // -- Load Default BlankFragment
        setToolBarTitle("Blank");
        // Opens in blank mode, matching the initial type of 2.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new SettingBlankFragment()).commit();
        // -- Load Default BlankFragment

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle links the toolbar's drawer icon to the drawer; syncState makes the icon match
        // the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Drawer item taps go to onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);
        // -- All permission Checks ---

        int permissionCheckStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        // Only permissions not yet granted are gathered, and all of them are asked for in one
        // request. When every permission is already granted, no request is made.
        int permissionCheckNotifications = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
        List<String> permissions = new ArrayList<String>();

        if (permissionCheckNotifications != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (permissionCheckStorage != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionCheckAudio != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!permissions.isEmpty()) {
            String[] params = permissions.toArray(new String[permissions.size()]);
            ActivityCompat.requestPermissions(MainActivity.this,
                    params,
                    REQUEST_CODE_SOME_FEATURES_PERMISSIONS);
        }

        // Registers this launch with the AppRater library.
        AppRater.app_launched(this);
        // Runs after mAdView and separator are assigned, so the purchase state can hide both.
        updateUi();
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only a closed drawer lets the activity handle back
        // normally.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Store a member variable for later use.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_recordersettingtypes, menu);
        // The privacy item shows only when the consent manager says privacy options are required.
        menu.findItem(R.id.privacy_settings).setVisible(googleMobileAdsConsentManager.isPrivacyOptionsRequired());
        globalMenu =  menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Visibility is refreshed on every item tap because the consent state can change after the
        // privacy form closes.
        if (globalMenu != null) {
            MenuItem privacyItem = globalMenu.findItem(R.id.privacy_settings);
            if (privacyItem != null) {
                privacyItem.setVisible(googleMobileAdsConsentManager.isPrivacyOptionsRequired());
            }
        }

        int id = item.getItemId();


        int permissionCheckStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int permissionCheckNotifications = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
        // The up button ends this activity.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.done) {
            // On Android 13 and later only notification and audio permissions are checked, and a
            // chosen output folder URI is also required. Earlier versions check storage and audio
            // and do not look at the URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (permissionCheckNotifications != PackageManager.PERMISSION_GRANTED || permissionCheckAudio != PackageManager.PERMISSION_GRANTED) {

                    Toasty.makeText(this, "You need to give the app Record Audio, post Notifications permissions to proceed", -1);
                    // Opens this app's system settings page so the user can grant the missing
                    // permissions.
                    InstalledAppDetailsActivity(getApplicationContext().getPackageName());
                } else {
                    // "/" is the default for pref_outputpath_uri and means no folder has been
                    // picked yet.
                    if (spf.getString("pref_outputpath_uri", "/").equals("/")) {
                        Toasty.makeText(this, "Please choose an existing folder to save the video recording", -1);
                    } else {
                        // Record Audio Done and write to external storage done, so push to next
                        performDoneAction();
                    }
                }
            } else if (permissionCheckStorage != PackageManager.PERMISSION_GRANTED || permissionCheckAudio != PackageManager.PERMISSION_GRANTED) {

                Toasty.makeText(this, "You need to give the app Write External Storage and Record Audio permissions to proceed", -1);
                InstalledAppDetailsActivity(getApplicationContext().getPackageName());
            } else {
                // Record Audio Done and write to external storage done, so push to next
                performDoneAction();
            }
        } else if (id == R.id.privacy_settings) {
            // Shows the consent privacy form; an error from it appears as a short toast.
            googleMobileAdsConsentManager.showPrivacyOptionsForm(
                    this,
                    new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            if (formError != null) {
                                Toast.makeText(MainActivity.this, formError.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
        }

        // Every item, handled or not, also passes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the inputs for the current type and starts the recording activity only when all of
     * them pass; each failure shows one toast and stops there. All modes need pref_outputpath to
     * be longer than "/" and to name an existing folder. PDF mode also needs an existing file
     * ending in ".pdf", and image mode needs at least one stored image. HD and HD+ sizes must also
     * pass checkDeviceCompat; any other size skips that check.
     */
    void performDoneAction() {
        // "HD" is the default, so an unset size still goes through the device-height check.
        String videoSize = spf.getString("pref_video_size", "HD");
        if (type == 0) {
            String videoSavingPath = spf.getString("pref_outputpath", "/");
            String pdfselectedPath = spf.getString("pref_inputpath_pdf", "/");
            File pdfFile = new File(pdfselectedPath);
            File videoSavingFolder = new File(videoSavingPath);
            // Length greater than 1 rejects both the default "/" and an empty string; "/" has
            // length 1 and ends here with the folder toast.
            if (videoSavingPath.length() > 1) {
                // The suffix test is case-sensitive, so a path such as "/doc.PDF" is rejected even
                // if the file exists.
                if (!pdfFile.exists() || !pdfselectedPath.endsWith(".pdf")) {
                    Toasty.makeText(this, "PDF File you selected does not exist, please choose again", -1);
                } else {
                    if (!videoSavingFolder.exists()) {
                        Toasty.makeText(this, "Please choose an existing folder to save the video recording", -1);
                    } else {
                        if (videoSize.equals("HD") || videoSize.equals("HD+")) {
                            boolean isDeviceCompatible = checkDeviceCompat(videoSize);
                            if (isDeviceCompatible) {
                                startNextActivity(type);
                            } else {
                                Toasty.makeText(this, "Please select lower video resolution for your device", -1);
                            }
                        } else {
                            startNextActivity(type);
                        }
                    }
                }
            } else {
                Toasty.makeText(this, "Please choose an existing folder to save the video recording", -1);
            }

        } else if (type == 1) {
            String videoSavingPath = spf.getString("pref_outputpath", "/");
            if (videoSavingPath.length() > 1) {
                File videoSavingFolder = new File(videoSavingPath);
                if (!videoSavingFolder.exists()) {
                    Toasty.makeText(this, "Please choose an existing folder to save the video recording", -1);
                } else {
                    // The images chosen in image mode live in TinyDB under "IMAGES"; an empty list
                    // blocks the recording.
                    if (tb.getList("IMAGES").size() > 0) {
                        if (videoSize.equals("HD") || videoSize.equals("HD+")) {
                            boolean isDeviceCompatible = checkDeviceCompat(videoSize);
                            if (isDeviceCompatible) {
                                startNextActivity(type);
                            } else {
                                Toasty.makeText(this, "Please select lower video resolution for your device", -1);
                            }
                        } else {
                            startNextActivity(type);
                        }
                    } else {
                        Toasty.makeText(this, "Please choose some images to proceed", -1);
                    }
                }
            } else {
                Toasty.makeText(this, "Please choose an existing folder to save the video recording", -1);
            }
        } else {
            // Blank mode needs only an existing output folder and a supported resolution.
            String videoSavingPath = spf.getString("pref_outputpath", "/");
            if (videoSavingPath.length() > 1) {
                File videoSavingFolder = new File(videoSavingPath);
                if (!videoSavingFolder.exists()) {
                    Toasty.makeText(this, "Please choose an existing folder to save the video recording", -1);
                } else {
                    // Enough permission , so push to next activity
                    if (videoSize.equals("HD") || videoSize.equals("HD+")) {
                        boolean isDeviceCompatible = checkDeviceCompat(videoSize);
                        if (isDeviceCompatible) {
                            startNextActivity(type);
                        } else {
                            Toasty.makeText(this, "Please select lower video resolution for your device", -1);
                        }
                    } else {
                        startNextActivity(type);
                    }
                }
            } else {
                Toasty.makeText(this, "Please choose an existing folder to save the video recording", -1);
            }
        }
    }


    /**
     * Maps 0 to the PDF renderer, 1 to image ordering and any other value to blank recording.
     * finish() removes this screen, so back from the recording screen does not return here.
     */
    private void startNextActivity(int typeName) {

        /* 0 for pdf start pdf activity, 1 for ppt start ppt activity, 2 for blank start blank activity */
        Intent nextintent = null;

        if (typeName == 0) {
            nextintent = new Intent(this, PDFRenderActivity.class);
        } else if (typeName == 1) {
            nextintent = new Intent(this, ImagesOrderingActivity.class);
        } else {
            nextintent = new Intent(this, BlankRecordingActivity.class);
        }

        startActivity(nextintent);
        finish();
    }

    /**
     * HD needs a device height of at least 720 and HD+ at least 1080; any other size returns
     * false. For example, a height of 900 passes HD but fails HD+.
     */
    private boolean checkDeviceCompat(String videoSize) {

        if (videoSize.equals("HD")) {
            int deviceHeight = Constants.getDeviceHeight(this);
            if (deviceHeight >= 720) {
                return true;
            }
            return false;
        } else {
            int deviceHeight = Constants.getDeviceHeight(this);
            if (videoSize.equals("HD+") && deviceHeight >= 1080) {
                return true;
            }
            return false;
        }
    }

    /* handle navigation drawer clicks */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each mode switch calls clearPrefs so inputs chosen for the previous mode do not carry
        // over. Blank mode loads its fragment directly, while PDF and image modes go through
        // switchFragment, which may show the purchase dialog instead.
        int id = item.getItemId();
        if (id == R.id.nav_blank) {
            type = 2;
            setToolBarTitle("Blank");
            clearPrefs();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new SettingBlankFragment()).commit();
        } else if (id == R.id.nav_pdf) {
            type = 0;
            clearPrefs();
            switchFragment();
        } else if (id == R.id.nav_images) {
            type = 1;
            clearPrefs();
            switchFragment();
        } else if (id == R.id.nav_my_recording) {
            // Below Android 13 recordings are listed in an in-app screen. On 13 and later the
            // system document picker opens on the stored output folder URI, and its result comes
            // back with request code 5.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                startActivity(new Intent(this, MyRecordingsActivity.class));
            } else {
                Uri videoSavingPath = Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_outputpath_uri", "/"));
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, videoSavingPath);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/mp4");
                startActivityForResult(intent, 5);
            }
        } else if (id == R.id.nav_my_help) {
            startActivity(new Intent(this, FAQActivity.class));
        }
        // The drawer closes after every item, including ones not matched above.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * For a paying user, type 0 loads the PDF settings and every other type loads the images
     * settings. Otherwise it shows the pro dialog. If the user says yes and billing is ready, the
     * SKU details are queried and the purchase flow is launched, and the outcome arrives later in
     * onPurchasesUpdated. If billing is not ready, the dialog just closes.
     */
    private void switchFragment() {
        if (isPurchaseDone) {
            if (type == 0) {
                setToolBarTitle("PDF");
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new SettingPDFFragment()).commit();
            } else {
                setToolBarTitle("Images");
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new SettingPPTFragment()).commit();
            }


        } else {

            new MaterialDialog.Builder(this)
                    .content("This is a pro feature, please purchase it. After this purchase you will be able to:\n1. Record video presentations using PDF's as input\n2. Reocrd video presentation using Images as input\n3. Remove Ads")
                    .positiveText(android.R.string.yes)
                    .negativeText(android.R.string.no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (billingClient.isReady()) {
                                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                                        .setSkusList(Arrays.asList(ITEM_SKU))
                                        .setType(BillingClient.SkuType.INAPP)
                                        .build();
                                billingClient.querySkuDetailsAsync(
                                        params,
                                        new SkuDetailsResponseListener() {
                                            @Override
                                            public void onSkuDetailsResponse(
                                                    BillingResult billingResult,
                                                    List<SkuDetails> skuDetailsList) {
                                                // Only an OK reply starts the flow, using the first
                                                // details entry, since exactly one SKU was queried.
                                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                                    BillingFlowParams buyRequest = BillingFlowParams.newBuilder()
                                                            .setSkuDetails(skuDetailsList.get(0))
                                                            .build();

                                                    BillingResult response = billingClient.launchBillingFlow(MainActivity.this, buyRequest);
                                                    // Only the failure codes listed get a toast. A
                                                    // launch that starts normally shows nothing here;
                                                    // its result comes through onPurchasesUpdated.
                                                    switch (response.getResponseCode()) {
                                                        case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                                                            Toast.makeText(getBaseContext(), "SERVICE TIMEOUT", Toast.LENGTH_SHORT).show();
                                                            break;
                                                        case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                                                            Toast.makeText(getBaseContext(), "FEATURE NOT SUPPORTED", Toast.LENGTH_SHORT).show();
                                                            break;
                                                        case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                                            Toast.makeText(getBaseContext(), "SERVICE DISCONNECTED", Toast.LENGTH_SHORT).show();
                                                            break;
                                                        case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                                            Toast.makeText(getBaseContext(), "BILLING UNAVAILABLE", Toast.LENGTH_SHORT).show();
                                                            break;
                                                        case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                                                            Toast.makeText(getBaseContext(), "ITEM UNAVAILABLE", Toast.LENGTH_SHORT).show();
                                                            break;
                                                        case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                                                            Toast.makeText(getBaseContext(), "DEVELOPER ERROR", Toast.LENGTH_SHORT).show();
                                                            break;
                                                        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                                                            Toast.makeText(getBaseContext(), "ITEM ALREADY OWNED", Toast.LENGTH_SHORT).show();
                                                            break;
                                                    }

                                                }
                                            }
                                        });
                            }
                            dialog.cancel();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Declining goes back to blank mode, but the fragment already on
                            // screen stays.
                            type = 2;
                            dialog.cancel();
                        }
                    })
                    .theme(Theme.DARK)
                    .show();

        }
    }

    private void setToolBarTitle(String name) {
        // Adds " Settings" to the mode name, so "PDF" becomes "PDF Settings".
        getSupportActionBar().setTitle(name + " Settings");
    }

    /**
     * Empties TinyDB and sets both input paths back to "/", the default meaning nothing chosen.
     * commit() writes at once, so the reset is stored before the method returns. The output path
     * is left alone, so the chosen folder stays across mode switches.
     */
    private void clearPrefs() {

        tb.clear();
        spf.edit().putString("pref_inputpath", "/").commit();
        spf.edit().putString("pref_inputpath_pdf", "/").commit();

    }

    // -- Start Permission Code
    private void InstalledAppDetailsActivity(String PackageName) {
        // Builds an intent for this package's system app-details page; any exception from
        // startActivity becomes a toast.
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + PackageName));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(i);
        } catch (Exception e) {
            Toasty.makeText(this, "Cannot find app info", -1);
        }
    }

    // -- End Permission Code

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Opens the billing connection. When it succeeds and the app is not yet unlocked, it asks for
     * owned in-app purchases. A non-empty list whose first token is non-empty goes to
     * handleItemAlreadyPurchased, and an empty first token shows a failure toast. A disconnect
     * does nothing and no reconnect is tried.
     */
    private void setUpBillingClient() {

        listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                @BillingClient.BillingResponseCode int responseCode = billingResult.getResponseCode();
            }
        };

        // This activity is passed as the PurchasesUpdatedListener so purchase flow results reach
        // onPurchasesUpdated.
        billingClient = BillingClientSetup.getInstance(this, this);
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !isPurchaseDone) {
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            if (list != null && list.size() > 0) {

                                if (!list.get(0).getPurchaseToken().isEmpty()) {  // check if empty
                                    handleItemAlreadyPurchased(list);
                                } else {
                                    Toast.makeText(getBaseContext(), "Purchase failed.", Toast.LENGTH_SHORT).show();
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

    /**
     * Shared by the restore query at startup and by new purchases. It stops at the first purchase
     * whose first SKU matches ITEM_SKU, whatever its state; only a PURCHASED one is acknowledged,
     * so a pending purchase changes nothing. After an OK acknowledgement it saves the flag and
     * unlocks the current mode. With type still 2, as at startup, switchFragment's else branch
     * loads the images settings fragment.
     */
    private void handleItemAlreadyPurchased(List<Purchase> list) {

        for (int i = 0; i < list.size(); i++) {
            Purchase purchase = list.get(i);
            if (purchase.getSkus().get(0).equals(ITEM_SKU)) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Acknowledge the purchase
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                // The flag is committed at once so updateUi and
                                // displayInterstitialAd, which read the preference and not the
                                // field, see the purchase right away.
                                spf.edit().putBoolean(getString(R.string.PURCHASED), true).commit();
                                isPurchaseDone = true;
                                // The acknowledgement reply is not assumed to arrive on the main
                                // thread, so view changes and the fragment switch are posted to
                                // the UI thread.
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        mAdView.setVisibility(View.GONE);
                                        separator.setVisibility(View.GONE);
                                        Toasty.makeText(MainActivity.this, "Thank you for your support, enjoy the app ad free with all the features.", 0);


                                        switchFragment();
                                    }
                                });

                            }

                        }
                    });
                }


                break;
            }
        }


    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // An OK result with a null list falls to the generic error toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            handleItemAlreadyPurchased(list);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(getBaseContext(), "User has cancelled the purchase", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getBaseContext(), "There was an error with this purchase", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick from the request-5 document picker is handled: the chosen video
        // opens in any viewer for "video/mp4". A cancelled pick does nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 5) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, data.getData());
                intent.setDataAndType(data.getData(), "video/mp4");

                startActivity(intent);
            }
        }
    }


    /**
     * One request serves both the banner and the interstitial. The loaded interstitial is kept in
     * ad for a later displayInterstitialAd and is not shown here.
     */
    private void loadAds() {
        // Start loading ads here...
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        InterstitialAd.load(this,getString(R.string.interstitialid), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        ad = interstitialAd;

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {

                        ad = null;
                    }
                });

    }


    /**
     * Loads a fresh interstitial and shows it as soon as it arrives; a failed load leaves ad null
     * and does not retry.
     */
    private void loadandshowInterstitialAd() {
        // Start loading ads here...
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,getString(R.string.interstitialid), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        ad = interstitialAd;
                        displayInterstitialAd();

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {

                        ad=null;
                    }
                });

    }
    /**
     * Does nothing for paying users. Otherwise it shows the cached interstitial, or when none is
     * cached it starts a load that shows the ad when ready.
     */
    private void displayInterstitialAd() {
        if (spf.getBoolean(getString(R.string.PURCHASED), false) == false) {
            if (ad != null) {
                ad.show(this);
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        ad = null;
                        // Tells the onResume that follows the dismissal to skip showing an ad.
                        adJustDismissed = true;

                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.

                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.


                    }

                    @Override
                    public void onAdImpression() {
                        // Called when an impression is recorded for an ad.

                    }

                    @Override
                    public void onAdClicked() {
                        // Called when ad is clicked.

                    }
                });
            } else {

                loadandshowInterstitialAd();

            }


        }

    }

    @Override
    protected void onResume() {
        // Closing an interstitial resumes this activity, so without the flag the next ad would
        // show at once. For example, an ad shows, the user closes it, this resume clears the flag
        // and shows nothing, and the resume after that shows an ad again.
        super.onResume();
        // Returning from a dismissed ad skips the ad once instead of showing the next one.
        if (adJustDismissed) {
            adJustDismissed = false;
        } else {
            displayInterstitialAd();
        }

    }


}
