package brivinex.scribe_r.data;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * DESCRIPTION:
 * Gathers the user's consent through the User Messaging Platform before ads are requested, and
 * tells whether a privacy options entry has to be offered.
 */
public class GoogleMobileAdsConsentManager {

    private static GoogleMobileAdsConsentManager instance;
    private final ConsentInformation consentInformation;

    /** Called when consent gathering is complete; the error is null when it went fine. */
    public interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(FormError error);
    }

    private GoogleMobileAdsConsentManager(Context context) {
        this.consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    /** Returns the one consent manager of the app. */
    public static GoogleMobileAdsConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleMobileAdsConsentManager(context);
        }
        return instance;
    }

    /** True when ads may be requested. */
    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    /** True when the privacy options entry must be shown to the user. */
    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Requests the consent information, shows the consent form when one is required, and then
     * calls the listener with the error of the failed step, or null.
     */
    public void gatherConsent(final Activity activity, final OnConsentGatheringCompleteListener onConsentGatheringCompleteListener) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                activity,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError formError) {
                                        // Consent has been gathered.
                                        onConsentGatheringCompleteListener.consentGatheringComplete(formError);
                                    }
                                });
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError requestConsentError) {
                        onConsentGatheringCompleteListener.consentGatheringComplete(requestConsentError);
                    }
                });
    }

    /** Shows the privacy options form to the user. */
    public void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener);
    }
}
