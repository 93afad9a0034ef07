/*
 * Shows a banner ad and two controls that both open BalooPage and finish this screen, so back does
 * not return here. BalooPrefs receives this activity as its context on both pause and resume.
 */
package com.aldelix.lite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.button.MaterialButton;

public class BalooInbox extends AppCompatActivity {


    public AdRequest createAdRequest(){
        return new AdRequest.Builder().build();
    }

    MaterialButton infoButton;
    ImageView matchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baloo_inbox);

        matchButton = findViewById(R.id.BalooMatch);
        infoButton = findViewById(R.id.BalooInfoButton);

        // The banner is requested once per creation of the screen.
        AdView mAdView = findViewById(R.id.BalooAdView);
        mAdView.loadAd(createAdRequest());

        matchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BalooInbox.this,BalooPage.class));
                // Finishing removes the inbox from the back stack; the info button below follows
                // the same path.
                finish();
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BalooInbox.this,BalooPage.class));
                finish();
            }
        });

    }


    @Override
    protected void onPause() {
        super.onPause();
        BalooPrefs.setContext(BalooInbox.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BalooPrefs.setContext(BalooInbox.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
