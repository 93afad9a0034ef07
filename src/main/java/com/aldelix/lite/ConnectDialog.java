/*
 * Non-cancelable dialog with a try-again button and a close button; each one dismisses it and then
 * reports the choice to the ConnectListener as true or false. show replaces any dialog already
 * tagged BalooConnect and puts the transaction on the back stack. The listener lives only in a
 * field, so a dialog that the framework recreates has none, and its buttons then only dismiss.
 */
package com.aldelix.lite;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

public class ConnectDialog extends DialogFragment {
    public static void show(FragmentManager fragmentManager, ConnectListener listener){
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("BalooConnect");
        if (prev != null) {
            ft.remove(prev);
        }
        // Because the dialog is shown inside a back-stack transaction, dismiss pops that entry
        // instead of committing a removal.
        ft.addToBackStack(null);

        ConnectDialog dialogFragment = newInstance();
        dialogFragment.setListener(listener);
        dialogFragment.show(ft, "BalooConnect");
    }
    public static ConnectDialog newInstance() {
        return new ConnectDialog();
    }

    private ConnectListener listener;

    @Override
    public void onStart(){
        super.onStart();
        try {
            // Below Lollipop the background is transparent instead of the baloo_dialog drawable.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            else
                Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(R.drawable.baloo_dialog);

            Display display = ( (WindowManager) Objects.requireNonNull(getContext()).getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Dividing by 1.05 leaves about 95 percent of the screen width; for example, 1080 px
            // becomes (int) 1028.57 = 1028.
            int width = (int) (size.x/1.05);
            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // In case of any exception
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_baloo_connect, container, false);

        view.findViewById(R.id.BalooTryAgainButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(listener != null){
                    listener.onResult(true);
                }
            }
        });

        view.findViewById(R.id.BalooCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(listener != null){
                    listener.onResult(false);
                }
            }
        });


        // Back presses and outside taps are ignored, so the dialog closes only through the two
        // buttons.
        setCancelable(false);

        return view;
    }

    public void setListener(ConnectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title area, with the Holo light dialog theme as the base.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }



    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public interface ConnectListener{
        /**
         * True when the user tapped try again, false for close.
         */
        void onResult(boolean retry);
    }
}
