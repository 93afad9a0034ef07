/*
 * Report dialog with five reason texts, exactly one of them highlighted in the accent colour, and
 * two actions, report and block. Both actions show a centred toast, call the listener's onReport
 * and dismiss. The chosen reason only changes colours and is not passed on. show stores the
 * listener in a plain field before committing, and onStart sizes the window to about 95 percent of
 * the screen width.
 */
package com.aldelix.lite;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.content.ContextCompat;

import java.util.Objects;

public class ReportDialog extends DialogFragment {
    public static void show(FragmentManager fragmentManager, ReportListener listener){
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("BalooReport");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        ReportDialog dialogFragment = newInstance();
        dialogFragment.listener = listener;
        dialogFragment.show(ft, "BalooReport");
    }
    public static ReportDialog newInstance() {
        ReportDialog frag = new ReportDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface ReportListener {
        void onReport();
    }

    /**
     * Both action buttons call it without a null check, so show must be given a listener.
     */
    ReportListener listener;

    private TextView reasonOne;
    private TextView reasonTwo;
    private TextView reasonThree;
    private TextView reasonFour;
    private TextView reasonFive;

    /**
     * The one reason currently in the accent colour; reasonThree holds that role from onCreateView
     * until a tap moves it.
     */
    private TextView selectedReason;

    private void selectReason(TextView target) {
        // The old choice is reset to the normal text colour before the new one is tinted, so
        // picking the current reason again leaves it in accent.
        selectedReason.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.BalooTextColor));
        target.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));

        selectedReason = target;
    }

    @Override
    public void onStart(){
        super.onStart();
        try {

            Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(R.drawable.baloo_dialog);

            Display display = ( (WindowManager) Objects.requireNonNull(getContext()).getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // 1080 px / 1.05 gives (int) 1028.57 = 1028 px, about 95 percent of the screen.
            int width = (int) (size.x/1.05);
            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        }

        // In case of any exception
        catch (Exception e){
            // A null dialog or context is only logged, leaving the default size.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_baloo_report, container, false);

        reasonOne = view.findViewById(R.id.BalooReportText1);
        reasonTwo = view.findViewById(R.id.BalooReportText2);
        reasonThree = view.findViewById(R.id.BalooReportText3);
        reasonFour = view.findViewById(R.id.BalooReportText4);
        reasonFive = view.findViewById(R.id.BalooReportText5);

        // The third reason starts selected, so selectReason always has a previous view to reset.
        selectedReason = reasonThree;
        selectedReason.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.colorAccent));

        reasonOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReason(reasonOne);
            }
        });

        reasonTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReason(reasonTwo);
            }
        });

        reasonThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReason(reasonThree);
            }
        });

        reasonFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReason(reasonFour);
            }
        });

        reasonFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReason(reasonFive);
            }
        });

        view.findViewById(R.id.BalooReportButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast toast = Toast.makeText(getContext(), R.string.BalooReportAlert, Toast.LENGTH_SHORT);
                // Centres the toast on screen with no offset.
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // onReport runs before dismiss, and BalooPage answers it by loading the next
                // profile.
                listener.onReport();
                dismiss();
            }
        });

        view.findViewById(R.id.BalooBlockButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast toast = Toast.makeText(getContext(), R.string.BalooBlockAlert, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // Block does the same as report apart from its toast text.
                listener.onReport();
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // No title area, on the Holo light dialog theme.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }



    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
