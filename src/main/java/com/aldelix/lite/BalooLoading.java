/*
 * Splash screen that checks the network, loads an interstitial ad, and after a fixed eight-second
 * wait either shows the ad or navigates at once. The destination is BalooPage when BalooPrefs
 * reports the user has entered, otherwise BalooIndex. Both the timer and the ad's dismiss callback
 * make that choice. With no network, ConnectDialog offers a retry, which reruns loadInterstitial,
 * or closes the whole task. The load callback writes interstitialAd and the timer reads it, so an
 * ad that loads after the wait is never shown.
 */
package com.aldelix.lite;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class BalooLoading extends AppCompatActivity {

    /**
     * Treats only an active Wi-Fi or mobile network as online. No active network, or an active
     * network of any other type, counts as offline.
     */
    boolean isOffline(){
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean offline = true;

        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
                offline = false;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE){
                offline = false;
            } else {
                offline = true;
            }
        } else {
            offline = true;
        }

        return offline;
    }

    /**
     * A retry repeats the whole check and load; declining calls finishAffinity, which finishes
     * every activity in this task.
     */
    void showNetworkDialog() {
        ConnectDialog.show(getSupportFragmentManager(), new ConnectDialog.ConnectListener() {
            @Override
            public void onResult(boolean retry) {
                if (retry) {
                    // Retry loading interstitial
                    loadInterstitial();
                } else {
                    // No internet, close the app
                    finishAffinity();
                }
            }
        });
    }

    boolean adShown;

    public AdRequest createAdRequest(){
        return new AdRequest.Builder().build();
    }

    InterstitialAd interstitialAd;
    /**
     * Bound to the main looper so the timer runs on the UI thread, where it can show the ad and
     * start activities; onDestroy clears it.
     */
    Handler timerHandler = new Handler(Looper.getMainLooper());
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baloo_loading);

        TextView textView = findViewById(R.id.BalooText);
        // Lowercases the layout's text in place before the fade-in animation starts.
        textView.setText(textView.getText().toString().toLowerCase());

        Animation onAnim =  AnimationUtils.loadAnimation(BalooLoading.this, R.anim.baloo_alpha_on);
        Animation offAnim =  AnimationUtils.loadAnimation(BalooLoading.this, R.anim.baloo_alpha_off);
        textView.startAnimation(onAnim);

        loadInterstitial();
    }

    /**
     * When offline, this returns before any timer is posted, so nothing moves on until the dialog
     * is answered. Each online call posts its own eight-second timer.
     */
    void loadInterstitial() {
        if (isOffline()) {
            showNetworkDialog();
            return;
        }

        AdRequest adRequest = createAdRequest();
        InterstitialAd.load(this,
                getResources().getString(R.string.BalooInterstitial1),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        super.onAdLoaded(ad);
                        interstitialAd = ad;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                // An ad that can't show moves on as a dismissed one does.
                                onAdDismissedFullScreenContent();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                // The destination is chosen when the ad closes, so it reflects the
                                // BalooPrefs state at that moment.
                                Intent intent = BalooPrefs.isUserEntered() ?
                                        new Intent(BalooLoading.this, BalooPage.class) :
                                        new Intent(BalooLoading.this, BalooIndex.class);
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
                        // With the field null, the timer below navigates directly without an ad.
                        interstitialAd = null;
                    }
                }
        );

        // The wait is fixed, not tied to the load. For example, an ad loaded after 3 seconds waits
        // 5 more; one arriving after 9 seconds finds the timer already fired.
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd != null) {
                    // Navigation for this branch happens in the callback's
                    // onAdDismissedFullScreenContent() after the ad.
                    interstitialAd.show(BalooLoading.this);
                    adShown = true;
                } else {
                    Intent intent = BalooPrefs.isUserEntered() ?
                            new Intent(BalooLoading.this, BalooPage.class) :
                            new Intent(BalooLoading.this, BalooIndex.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 8000);
    }



    @Override
    protected void onPause() {
        super.onPause();
        BalooPrefs.setContext(BalooLoading.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BalooPrefs.setContext(BalooLoading.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left before the timer fires neither navigates nor shows an ad.
        timerHandler.removeCallbacksAndMessages(null);
    }

}
