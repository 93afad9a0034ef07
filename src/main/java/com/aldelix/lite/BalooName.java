/*
 * Asks for a name, accepting only letters, and passes the trimmed name to BalooAge as the
 * "BalooName" extra. An empty name shows a centered toast instead. This screen does not finish, so
 * back from BalooAge returns here with the typed name still in place.
 */
package com.aldelix.lite;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.util.regex.Pattern;

public class BalooName extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baloo_name);

        // Pans the window so the focused field stays above the keyboard, instead of resizing the
        // layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        nameInput = findViewById(R.id.BalooTextName);
        continueButton = findViewById(R.id.BalooContinue);

        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Judges each inserted chunk as a whole. Typing "a" matches and null keeps it;
                // pasting "ab1" fails and the empty return drops all of it. A deletion has an
                // empty source, which matches \p{L}*, so it passes.
                Pattern pattern = Pattern.compile("\\p{L}*");
                if (!pattern.matcher(source).matches()) {
                    return "";
                }
                return null;
            }
        };
        nameInput.setFilters(new InputFilter[]{filter});

        continueButton.setOnClickListener(v -> {
            // Trimming strips surrounding whitespace before the emptiness check and before the
            // name is passed on.
            String name = nameInput.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                Toast toast = Toast.makeText(this, R.string.BalooNameError, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                Intent intent = new Intent(this, BalooAge.class);
                intent.putExtra("BalooName", name);
                startActivity(intent);
            }
        });
    }

    private EditText nameInput;
    private MaterialButton continueButton;
}
