/*
 * Rating prompt that BalooPage opens until the rate flag is set. The rate button and any touch on
 * the BalooRate view go through openStore, which sets the flag in BalooPrefs, dismisses the dialog
 * and opens the BalooMarket URI. The later button only dismisses, so the prompt returns on the
 * next onCreate of BalooPage.
 */
package com.aldelix.lite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

public class RateDialog extends DialogFragment {
    public static void show(FragmentManager fragmentManager){
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("BalooRates");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        RateDialog dialogFragment = newInstance();
        dialogFragment.show(ft, "BalooRates");
    }

    public static RateDialog newInstance() {
        RateDialog frag = new RateDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onStart(){
        super.onStart();
        try {

            Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(R.drawable.baloo_dialog);

            Display display = ( (WindowManager) Objects.requireNonNull(getContext()).getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // About 95 percent of the screen width; 720 px gives (int) 685.71 = 685.
            int width = (int) (size.x/1.05);
            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        }
        // In case of any exception
        catch (Exception e){
            // A missing dialog or context is only logged, leaving the default size and background.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_baloo_rate, container, false);

        view.findViewById(R.id.BalooRateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });


        view.findViewById(R.id.BalooLaterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Reacts on touch rather than on click, so the store opens at the start of the gesture.
        // Returning false leaves the event unconsumed for the view's own handling.
        view.findViewById(R.id.BalooRate).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                openStore();
                return false;
            }
        });

        return view;
    }

    private void openStore(){
        // The flag is set first, so the prompt is not offered again whether or not a store app
        // opens.
        BalooPrefs.markRateShown();
        dismiss();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The target URI comes from the BalooMarket string resource rather than from the package
        // name.
        intent.setData(Uri.parse(getResources().getString(R.string.BalooMarket)));
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }



    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
