/*
 * Purchase prompt that shows a price text and an optional buy-button label supplied by the caller.
 * The buy button dismisses the dialog and then calls onBuy; the later button only dismisses. show
 * sets the listener, label and price as plain fields before committing, and onCreateView reads
 * them later, so they are absent if the framework recreates the dialog. onStart sizes the window
 * to about 95 percent of the screen width, centred, with a transparent background.
 */
package com.aldelix.lite;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButton;

import java.util.Objects;

public class PlusDialog extends DialogFragment {
    public static void show(FragmentManager fragmentManager, String buyLabel, String priceText, PurchaseListener listener){
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("BalooPlus");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        PlusDialog dialogFragment = newInstance();
        // Assigned before show commits, so they are in place when onCreateView runs.
        dialogFragment.listener = listener;
        dialogFragment.buyLabel = buyLabel;
        dialogFragment.priceText = priceText;
        dialogFragment.show(ft, "BalooPlus");
    }
    public static PlusDialog newInstance() {
        PlusDialog frag = new PlusDialog();
        Bundle args = new Bundle();
        // The arguments bundle stays empty; none of the caller's values are stored in it.
        frag.setArguments(args);
        return frag;
    }

    MaterialButton buyButton;
    TextView priceView;
    String priceText;
    PurchaseListener listener;
    String buyLabel;

    @Override
    public void onStart(){
        super.onStart();
        try {
            Display display = ( (WindowManager) Objects.requireNonNull(getContext()).getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = (int) (size.x/1.05);
            Objects.requireNonNull(getDialog()).getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            getDialog().getWindow().setGravity(Gravity.CENTER);
            // A transparent window background leaves only the inflated layout visible.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // In case of any exception
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_baloo_plus, container, false);

        buyButton = view.findViewById(R.id.BalooBuy);
        priceView = view.findViewById(R.id.BalooPlusPrice);
        // A null price, as after recreation, shows as empty text.
        priceView.setText(priceText);

        // With no label, the button keeps the text from the layout.
        if(buyLabel != null){
            buyButton.setText(buyLabel);
        }

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, the buy tap does nothing, not even dismiss; with one, the
                // dialog closes before onBuy runs.
                if(listener != null){
                    dismiss();
                    listener.onBuy();
                }
            }
        });

        view.findViewById(R.id.BalooPlusLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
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

    public interface PurchaseListener{
        /**
         * Called once per buy tap, after the dialog is dismissed.
         */
        void onBuy();
    }
}
