/*
 * Lets the user pick an age from 18 to 99 with minus and plus controls, then moves on to
 * BalooPage, showing an interstitial ad first when one has loaded. onCreate starts the
 * asynchronous ad load and wires the controls. The load callback stores the ad in interstitialAd,
 * and showInterstitialOrNext reads that field when continue is pressed. Each exit path (ad
 * dismissed, ad failed to show, or no ad) starts BalooPage and finishes this activity. If continue
 * is pressed before the load completes, the no-ad path runs.
 */
package com.aldelix.lite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.button.MaterialButton;

public class BalooAge extends AppCompatActivity {

    /**
     * Shows the loaded interstitial if there is one, and navigation then happens in the callback's
     * onAdDismissedFullScreenContent() after the ad. With no ad it goes straight to BalooPage and
     * finishes, so back does not return here.
     */
    void showInterstitialOrNext() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
        }else{
            Intent intent = new Intent(this, BalooPage.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Builds a default AdRequest; each call returns a new one.
     */
    public AdRequest createAdRequest(){
        return new AdRequest.Builder().build();
    }

    /**
     * Null until onAdLoaded delivers an ad, and set back to null when loading or showing fails;
     * showInterstitialOrNext chooses its branch on this field.
     */
    InterstitialAd interstitialAd;
    MaterialButton continueButton;
    TextView minusButton, plusButton, ageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baloo_age);

        ageText = findViewById(R.id.BalooTextAge);
        minusButton = findViewById(R.id.BalooButtonMinus);
        plusButton = findViewById(R.id.BalooButtonPlus);
        continueButton = findViewById(R.id.BalooContinue);

        {
            // The load returns at once and reports later through the callback, so the age controls
            // below work while the ad is still loading.
            AdRequest adRequest = createAdRequest();
            // Load an ad with the AdRequest
            InterstitialAd.load(this,
                    getResources().getString(R.string.BalooInterstitial2),
                    adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            super.onAdLoaded(ad);
                            // The ad is stored before its content callback is attached, and both
                            // happen before any show() call can reach it.
                            interstitialAd = ad;
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    super.onAdFailedToShowFullScreenContent(adError);
                                    // Dropped, so the no-ad path opens BalooPage.
                                    interstitialAd = null;
                                    showInterstitialOrNext();
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    // Runs after the super call. Finishing here keeps the age
                                    // screen out of the back stack once the ad path is taken.
                                    Intent intent = new Intent(BalooAge.this, BalooPage.class);
                                    startActivity(intent);
                                    finish();
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    super.onAdShowedFullScreenContent();
                                }

                                @Override
                                public void onAdImpression() {
                                    super.onAdImpression();
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            // After a failed load, pressing continue opens BalooPage directly with
                            // no ad.
                            interstitialAd = null;
                        }
                    }
            );

        }

        {
            // The text view is the only place the age is kept; both listeners parse it back, so it
            // must always hold digits.
            ageText.setText("18");
            minusButton.setOnClickListener(v -> {
                int age = Integer.parseInt(ageText.getText().toString());
                // Lowers the age only above 18. For example, 19 becomes 18, while 18 stays 18. The
                // prefix decrement makes the new value the one that is shown.
                ageText.setText(String.valueOf(age > 18 ? --age : age));
            });

            plusButton.setOnClickListener(v -> {
                int age = Integer.parseInt(ageText.getText().toString());
                // Raises the age only below 99. For example, 98 becomes 99, while 99 stays 99.
                ageText.setText(String.valueOf(age < 99 ? ++age : age));
            });

            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BalooAge.this.showInterstitialOrNext();
                }
            });
        }

    }



    @Override
    protected void onPause() {
        super.onPause();
        // Passes this activity to BalooPrefs as its context each time the screen pauses.
        BalooPrefs.setContext(BalooAge.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
