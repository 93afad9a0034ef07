/*
 * Shows an incoming voice or video call screen for a profile passed as JSON in the intent, plays a
 * looping ringtone, and after a random delay shows an error status and closes five seconds later.
 * The video flag and the profile are read once in onCreate. timeoutHandler carries both delayed
 * steps, the error and the close. ringtonePlayer is shared by the hang-up, report, timeout and
 * onDestroy paths; each one stops or releases it and sets the field to null, so a later path sees
 * no player. Hanging up cancels the pending steps before finishing.
 */
package com.aldelix.lite;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Random;

public class BalooCall extends AppCompatActivity {

    /**
     * Callers put a boolean under EXTRA_VIDEO_CALL and a GirlProfile JSON string under EXTRA_USER.
     */
    public static String EXTRA_VIDEO_CALL = "BalooCall";
    public static String EXTRA_USER = "BalooUser";

    private GirlProfile user;

    TextView nameText, statusText;
    ImageView typeIcon, avatarImage, reportButton;
    RelativeLayout finishCallLayout;

    /**
     * Counts from start toward end. For randomBetween(3000, 8000) it returns 3000 + nextInt(5000),
     * so 3000 to 7999. With the arguments reversed, (8000, 3000) gives 8000 minus 0 to 4999.
     */
    private int randomBetween(int start, int end) {
        if (start < end) {
            return start + new Random().nextInt(Math.abs(end - start));
        }
        return start - new Random().nextInt(Math.abs(end - start));
    }

    Handler timeoutHandler;
    MediaPlayer ringtonePlayer;
    private boolean isVideoCall = false;

    /**
     * Stops and releases the player only while it is playing; a player that is not playing is
     * released later by onDestroy, which releases any non-null one.
     */
    private void stopCallAndFinish() {
        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        finish();
    }


    void showReportDialog() {
        ReportDialog.show(getSupportFragmentManager(), new ReportDialog.ReportListener() {
            @Override
            public void onReport() {
                // Stop ringtone before finishing
                if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                    ringtonePlayer.stop();
                    ringtonePlayer.release();
                    ringtonePlayer = null;
                }
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baloo_call);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        nameText = findViewById(R.id.BalooCallName);
        statusText = findViewById(R.id.BalooCallText);
        typeIcon = findViewById(R.id.BalooIcon);
        finishCallLayout = findViewById(R.id.BalooFinishCall);
        avatarImage = findViewById(R.id.BalooIcons);
        reportButton = findViewById(R.id.BalooReport);

        isVideoCall = getIntent().getBooleanExtra(EXTRA_VIDEO_CALL, false);
        // The name, age and icon shown below are all read from this parsed profile.
        user = BalooPrefs.createGson().fromJson(getIntent().getStringExtra(EXTRA_USER), GirlProfile.class);

        BalooPrefs.setContext(BalooCall.this);

        /* Set UI and Variables */ {

            if (isVideoCall) {
                typeIcon.setImageResource(R.drawable.baloo_video);
                nameText.setText(getString(R.string.BalooVideoCall, user.getName()+", "+user.getAge()));
                statusText.setText(getString(R.string.BalooVideoCall2));
            } else {
                typeIcon.setImageResource(R.drawable.baloo_voice);
                nameText.setText(getString(R.string.BalooVoiceCall, user.getName()+", "+user.getAge()));
                statusText.setText(getString(R.string.BalooVoiceCall2));
            }

            // The flag is written only the first time any call screen opens.
            if (!BalooPrefs.hasEnteredCall()) {
                BalooPrefs.markCallEntered();
            }

            avatarImage.setImageResource(user.getIcon());
        }

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReportDialog();
            }
        });

        finishCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeoutHandler != null) {
                    // Clears both the pending error step and the pending close step, so neither
                    // runs after finish.
                    timeoutHandler.removeCallbacksAndMessages(null);
                }
                stopCallAndFinish();
            }
        });

        timeoutHandler = new Handler();
        // The delay is in milliseconds, since postDelayed takes milliseconds. It is drawn between
        // the two integer resources, minimum first.
        int callTime = randomBetween(getResources().getInteger(R.integer.BalooCallTimeMinumum), getResources().getInteger(R.integer.BalooCallTimeMaximum));
        timeoutHandler.postDelayed(new Runnable() {
            public void run() {
                statusText.setText(getString(R.string.BalooCallError));
                // Stop ringtone when call ends
                if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                    ringtonePlayer.stop();
                    ringtonePlayer.release();
                    ringtonePlayer = null;
                }
                // Posting on the same handler means the hang-up and onDestroy cancel this close as
                // well.
                timeoutHandler.postDelayed(new Runnable() {
                    public void run() {
                        stopCallAndFinish();
                    }
                }, 5000);
            }
        }, callTime);

        // The ringtone starts after the timer is posted and loops until one of the stop paths ends
        // it.
        ringtonePlayer = MediaPlayer.create(this, R.raw.baloo_call);
        ringtonePlayer.setLooping(true);
        ringtonePlayer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving without a hang-up (back) drops both timers and releases the ringtone.
        timeoutHandler.removeCallbacksAndMessages(null);
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }
}
