/*
 * Entry screen with a privacy text whose links respond to taps, a banner ad, and an enter button
 * that opens BalooName and finishes. BalooPrefs receives this activity as its context on both
 * pause and resume.
 */
package com.aldelix.lite;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.button.MaterialButton;

public class BalooIndex extends AppCompatActivity {

    public AdRequest createAdRequest(){
        return new AdRequest.Builder().build();
    }

    MaterialButton enterButton;
    TextView privacyText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baloo_index);

        enterButton  = findViewById(R.id.BalooEnter);

        privacyText  = findViewById(R.id.BalooPrivacy);
        // Without LinkMovementMethod, link spans in the text would be drawn but would not respond
        // to taps.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BalooIndex.this, BalooName.class);
                startActivity(intent);
                // Finishing here means back from BalooName does not return to this screen.
                finish();
            }
        });

        AdView mAdView = findViewById(R.id.BalooAdView);
        mAdView.loadAd(createAdRequest());

    }

    @Override
    protected void onPause() {
        super.onPause();
        BalooPrefs.setContext(BalooIndex.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BalooPrefs.setContext(BalooIndex.this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
