/*
 * Chat screen for one profile passed as JSON: it lists stored messages and appends the ones the
 * user sends. Messages live in the "ChatMessages" SharedPreferences file as a string set keyed by
 * the profile's name, each entry being the send time in milliseconds, a '|' and the text.
 * saveMessage writes that format and loadMessages parses it back, sorting by the number because a
 * set keeps no order. BalooSendMessage saves a message first, then adds its bubble and scrolls.
 * loadMessages runs last in onCreate because it needs user, chatPreferences and messageLayout all
 * set.
 */
package com.aldelix.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.imageview.ShapeableImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BalooMessages extends AppCompatActivity {

    public static String EXTRA_USER = "BalooUser";
    private GirlProfile user;

    ShapeableImageView avatarImage;
    ImageView reportButton;
    TextView nameAndAgeText;
    EditText messageInput;
    private LinearLayout messageLayout;
    private SharedPreferences chatPreferences;

    /**
     * The history key is the profile name, so profiles with the same name share one history. The
     * time prefix keeps two identical texts from merging into one set entry, unless they are sent
     * in the same millisecond.
     */
    private void saveMessage(String message) {
        // Copy the stored set, the instance returned by SharedPreferences must not be modified
        Set<String> messages = new HashSet<>(chatPreferences.getStringSet(user.getName(), new HashSet<>()));
        messages.add(System.currentTimeMillis() + "|" + message);
        SharedPreferences.Editor editor = chatPreferences.edit();
        editor.putStringSet(user.getName(), messages);
        editor.apply();
    }

    private void loadMessages() {
        Set<String> messages = chatPreferences.getStringSet(user.getName(), new HashSet<>());
        List<String> sortedMessages = new ArrayList<>(messages);
        Collections.sort(sortedMessages, new Comparator<String>() {
            @Override
            public int compare(String m1, String m2) {
                // Compares the numbers before the first '|' as longs. For example, "990|yo" sorts
                // before "1700|hi", the reverse of plain string order.
                return Long.compare(Long.parseLong(m1.split("\\|")[0]), Long.parseLong(m2.split("\\|")[0]));
            }
        });

        GirlProfile me = new GirlProfile("BalooUserA");

        for (String messageWithTimestamp : sortedMessages) {
            // A limit of 2 keeps any '|' inside the text itself, so "5|a|b" yields "a|b".
            String message = messageWithTimestamp.split("\\|", 2)[1];
            LinearLayout messageBubble = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_baloo_bubbless, null);
            TextView textView = messageBubble.findViewById(R.id.BalooMessageTextView);
            textView.setText(message);
            messageBubble.setGravity(me.hasSameName(user) ? Gravity.START : Gravity.END);
            messageLayout.addView(messageBubble);
        }
    }

    public void BalooSendMessage(View view) {
        String message = messageInput.getText().toString();
        // Only a zero-length input is refused, with a centered toast. Text made only of spaces is
        // not empty, so it is saved and shown.
        if (!message.isEmpty()) {
            saveMessage(message);
            LinearLayout messageBubble = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_baloo_bubbless, null);
            TextView textView = messageBubble.findViewById(R.id.BalooMessageTextView);
            textView.setText(message);
            messageLayout.addView(messageBubble);
            // Set gravity based on sender
            GirlProfile me = new GirlProfile("BalooUserA");
            GirlProfile other = new GirlProfile("BalooUserB");
            messageBubble.setGravity(me.hasSameName(other) ? Gravity.START : Gravity.END);
            messageInput.setText("");

            // Scroll to bottom if needed
            messageLayout.post(new Runnable() {
                public void run() {
                    // Posted so the runs after the new bubble has been laid out. The scroll
                    // distance is the last child's bottom minus the layout height: bottom 1200
                    // with height 900 scrolls by 300, and a result of zero or less scrolls
                    // nothing.
                    int scrollAmount = messageLayout.getChildAt(messageLayout.getChildCount() - 1).getBottom() - messageLayout.getHeight();
                    if (scrollAmount > 0) {
                        messageLayout.scrollBy(0, scrollAmount);
                    }
                }
            });
        } else {
            Toast toast = Toast.makeText(this, R.string.BalooTypeMessagesError, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    void showReportDialog() {
        ReportDialog.show(getSupportFragmentManager(), new ReportDialog.ReportListener() {
            @Override
            public void onReport() {
                // Reporting closes the chat; the stored messages stay in preferences.
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baloo_messages);

        avatarImage = findViewById(R.id.BalooIcon);
        nameAndAgeText = findViewById(R.id.BalooNameAndAge);
        messageInput = findViewById(R.id.BalooMessageEditText);
        messageLayout = findViewById(R.id.BalooMessageLayout);
        reportButton = findViewById(R.id.BalooReport);

        user = BalooPrefs.createGson().fromJson(getIntent().getStringExtra(EXTRA_USER), GirlProfile.class);

        BalooPrefs.setContext(BalooMessages.this);

        avatarImage.setImageResource(user.getIcon());
        String userInfo = user.getName() + ", " + user.getAge();
        nameAndAgeText.setText(getResources().getString(R.string.BalooMessages, userInfo));

        // Must be opened before loadMessages, which reads from it.
        chatPreferences = getSharedPreferences("ChatMessages", Context.MODE_PRIVATE);
        // The flag is written only the first time any chat opens.
        if (!BalooPrefs.hasSentMessage()) {
            BalooPrefs.markMessageSent();
        }

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReportDialog();
            }
        });

        loadMessages();
    }
}
