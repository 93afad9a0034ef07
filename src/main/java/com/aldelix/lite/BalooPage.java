/*
 * Shows one profile at a time, taken from ProfilePicker, with buttons to skip to the next one,
 * report it, open the inbox, or open a voice call, video call or message screen that carries the
 * profile as Gson JSON. The first call and the first message go through while BalooPrefs reports
 * them not yet done. After that, each tap goes through checkPlusAccess, which asks BillingHelper
 * for premium status and otherwise opens PlusDialog. The billing listener fills buyTitle and
 * buyPrice for that dialog once SKU details arrive. BalooPrefs.setContext must run before the flag
 * checks in onCreate, since BalooPrefs answers false without a context.
 */
package com.aldelix.lite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.SkuDetails;
import com.aldelix.lite.billing.BillingHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BalooPage extends AppCompatActivity {
    // For Billing
    private BillingHelper billing;
    /**
     * Stays null until checkPlusAccess or onSkuDetails assigns the BalooPlusBuy string to it.
     */
    private String buyTitle = null;
    /**
     * Stays empty until onSkuDetails finds the weekly SKU, so a PlusDialog opened before then
     * shows no price.
     */
    private String buyPrice = "";
    // Checks whether the app was installed from Google Play
    private boolean isInstalledFromPlayStore() {
        // Only these two installer package names count; a null installer, as for an app installed
        // by other means, yields false.
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        final String installer = getPackageManager().getInstallerPackageName(getApplicationContext().getPackageName());
        return installer != null && validInstallers.contains(installer);
    }

    /**
     * Bound in onCreate, and null before it runs.
     */
    ImageView inboxButton;
    ImageView iconView;

    RelativeLayout voiceCallButton;
    RelativeLayout nextButton;
    RelativeLayout videoCallButton;
    RelativeLayout messageButton;

    TextView nameView;
    TextView ageView;
    ImageView reportButton;

    SharedPreferences prefs;

    /**
     * Profile currently on screen; each refreshProfile replaces it, and it is serialized into
     * every call and message intent, so those buttons send the one shown.
     */
    GirlProfile profile;

    private void refreshProfile() {
        // nextButton stays disabled for R.integer.BalooButtonDisable milliseconds after every
        // refresh, so repeated taps cannot skip through profiles faster than that.
        nextButton.setEnabled(false);
        // A Handler built without a Looper uses the calling thread's. Here that is the main
        // thread, because refreshProfile runs from onCreate and click handlers, so the runnable
        // may touch the view.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nextButton.setEnabled(true);
            }
        }, getResources().getInteger(R.integer.BalooButtonDisable));

        // Fetched before the views are updated, so the icon, name and age match the field that the
        // buttons serialize.
        profile = ProfilePicker.nextProfile();

        iconView.setImageResource(profile.getIcon());
        nameView.setText(profile.getName());
        // String concatenation turns the age into text whatever type getAge returns, and appends a
        // trailing space.
        ageView.setText(profile.getAge()+" ");
    }


    // True means the user has plus
    private boolean checkPlusAccess(){
        // Returns the status at once. When it is false, the dialog only opens and the caller skips
        // its action, so after buying the user must tap again.
        final boolean hasPlus = billing.isPremium();
        if(buyTitle == null){
            buyTitle = getString(R.string.BalooPlusBuy);
        }
        if(!hasPlus){
            // If user doesn't have Baloo Plus
            PlusDialog.show(getSupportFragmentManager(), buyTitle, buyPrice, new PlusDialog.PurchaseListener() {
                @Override
                public void onBuy() {
                    // Purchases start only from a Play-installed copy. Otherwise the activity
                    // finishes, a toast is shown and the Play listing opens through the market
                    // scheme. When no app handles market links, it falls back to a chooser over
                    // the https page.
                    if(!isInstalledFromPlayStore()){
                        finish();
                        Toast.makeText(BalooPage.this, getString(R.string.BalooSecurity), Toast.LENGTH_SHORT).show();

                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (Exception anfe) {
                            startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())), ""));
                        }
                        return;
                    }
                    billing.purchasePlus();
                }
            });
        }
        return hasPlus;
    }

    void showRateDialog(){
        RateDialog.show(getSupportFragmentManager());
    }

    void showReportDialog() {
        // Both the report and the block button call onReport, so either one moves on to a new
        // profile.
        ReportDialog.show(getSupportFragmentManager(), new ReportDialog.ReportListener() {
            @Override
            public void onReport() {
                // Show a refresh
                refreshProfile();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baloo_page);

        inboxButton = findViewById(R.id.BalooInbox);
        iconView = findViewById(R.id.BalooIcon);
        voiceCallButton = findViewById(R.id.BalooCircle1);
        nextButton = findViewById(R.id.BalooCircle2);
        videoCallButton = findViewById(R.id.BalooCircle3);
        messageButton = findViewById(R.id.BalooCircle4);

        nameView = findViewById(R.id.BalooName);
        ageView = findViewById(R.id.BalooAge);
        reportButton = findViewById(R.id.BalooReport);

        // getPreferences uses a file private to this activity, separate from the BalooPrefsName
        // file that BalooPrefs reads.
        prefs = getPreferences(Context.MODE_PRIVATE);
        prefs.edit();

        // Billing
        billing = new BillingHelper(this, this, new BillingHelper.BillingListener() {
            @Override
            public void onReady() {
            }

            @Override
            public void onSkuDetails(List<SkuDetails> skuDetails) {
                // Load the price for Baloo Plus
                for(int i=0;i<skuDetails.size();i++){
                    // When no entry matches, buyTitle and buyPrice keep their earlier values.
                    // getPrice gives the store's formatted price, which is inserted into the
                    // BalooPlusPrice string.
                    if(skuDetails.get(i).getSku().equals("baloo_plus_weekly_period")){
                        buyTitle = getString(R.string.BalooPlusBuy);
                        buyPrice = getString(R.string.BalooPlusPrice,skuDetails.get(i).getPrice());
                    }
                }
            }

            @Override
            public void onPurchasesChecked() {
            }
        });

        // Must come before the BalooPrefs calls below. Without a context its getters return false
        // and its mark methods do nothing, and getStore builds its store from whatever context is
        // set at its first call.
        BalooPrefs.setContext(this);

        // Load and have an ad
        AdView adView = findViewById(R.id.BalooAdView);

        // Start loading the ad in the background.
        adView.loadAd(createAdRequest());

        if(!BalooPrefs.isUserEntered()){
            BalooPrefs.markUserEntered();
        }

        // Only RateDialog.openStore marks the rate prompt as shown, so choosing later makes it
        // appear again on the next onCreate.
        if(!BalooPrefs.hasShownRate()) {
            showRateDialog();
        }

        inboxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), BalooInbox.class);
                startActivity(intent);
                // Finishing here means back from the inbox does not return to this page.
                finish();
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showReportDialog();
            }
        });

        // Button 1 "Voice Call"
        voiceCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The free first call opens without a premium check. In both branches the intent
                // carries the video flag false and the current profile as JSON.
                if(!BalooPrefs.hasEnteredCall()){
                    Intent intent = new Intent(getApplicationContext(), BalooCall.class);
                    intent.putExtra(BalooCall.EXTRA_VIDEO_CALL, false);
                    intent.putExtra(BalooCall.EXTRA_USER ,BalooPrefs.createGson().toJson(profile));
                    startActivity(intent);
                }else {
                    if(checkPlusAccess()){
                        Intent intent = new Intent(getApplicationContext(), BalooCall.class);
                        intent.putExtra(BalooCall.EXTRA_VIDEO_CALL, false);
                        intent.putExtra(BalooCall.EXTRA_USER ,BalooPrefs.createGson().toJson(profile));
                        startActivity(intent);
                    }
                }
            }
        });


        // Button 3 "Video Call"
        videoCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same gate as the voice call, keyed on the same call flag, but with the video
                // flag true.
                if(!BalooPrefs.hasEnteredCall()){
                    Intent intent = new Intent(getApplicationContext(), BalooCall.class);
                    intent.putExtra(BalooCall.EXTRA_VIDEO_CALL, true);
                    intent.putExtra(BalooCall.EXTRA_USER ,BalooPrefs.createGson().toJson(profile));
                    startActivity(intent);
                }else {
                    if(checkPlusAccess()) {
                        Intent intent = new Intent(getApplicationContext(), BalooCall.class);
                        intent.putExtra(BalooCall.EXTRA_VIDEO_CALL, true);
                        intent.putExtra(BalooCall.EXTRA_USER,BalooPrefs.createGson().toJson(profile));
                        startActivity(intent);
                    }
                }
            }
        });

        // Button 4 "Message"
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message gate uses its own flag, so a free message stays available after the
                // free call has been used.
                if(!BalooPrefs.hasSentMessage()){
                    Intent intent = new Intent(getApplicationContext(), BalooMessages.class);
                    // send the user profile
                    intent.putExtra(BalooMessages.EXTRA_USER, BalooPrefs.createGson().toJson(profile));
                    startActivity(intent);
                }else {
                    if(checkPlusAccess()) {
                        Intent intent = new Intent(getApplicationContext(), BalooMessages.class);
                        // send the user profile
                        intent.putExtra(BalooMessages.EXTRA_USER, BalooPrefs.createGson().toJson(profile));
                        startActivity(intent);
                    }
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshProfile();
            }
        });

        // Loads the first profile and also starts the first disable period for nextButton.
        refreshProfile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Points the static BalooPrefs context at this activity; onResume does the same, so flag
        // reads after either callback go through this instance.
        BalooPrefs.setContext(this);
    }

    @Override protected void onResume() {
        super.onResume();
        BalooPrefs.setContext(this);
    }

    public AdRequest createAdRequest() {
        // A default request with no extra targeting options.
        return new AdRequest.Builder().build();
    }
}
