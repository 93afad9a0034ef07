/*
 * Exercises the voice call, video call and chat screens that BalooPage opens from its circle
 * buttons, driving them only by clicks and the Host helper. Each test resets static state, opens a
 * fresh page, clicks a button, then starts whatever the page asked for with Host.next() or
 * inspects it with Host.nextIntent(). Host.idle advances the main looper, which is what fires the
 * call's ringing and timeout timers. State carries between steps through the app's preferences:
 * the first call and first chat are free, later ones need Plus, which the tests grant by writing
 * PremiumPrefs directly. Sent chat messages are read back from the "ChatMessages" preferences,
 * keyed by the profile's name.
 */
package com.aldelix.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.aldelix.lite.billing.PremiumPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Voice and video calls, and the chat, from the page's buttons. */
@RunWith(RobolectricTestRunner.class)
public class CallChatTest {
    /**
     * Application context for resources and preferences; the app and Host work on the same one, so
     * values written here are the ones the screens read.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // BalooPrefs and ProfilePicker keep static state, so without this reset a used free call
        // or a drained profile pool from one test would leak into the next.
        Host.reset();
        // The host's media decoder: Robolectric has none, so it is told of the ringtone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.baloo_call),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Posted work is run first so a dialog added by a fragment transaction is attached; true only
     * when the "BalooPlus" fragment exists and its dialog is showing, so a never-added or
     * dismissed offer gives false.
     */
    private static boolean plusOffered(BalooPage page) {
        Host.idle(0);
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("BalooPlus");
        return dialog != null && dialog.requireDialog().isShowing();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads each row under BalooMessageLayout in child order, so the list order is the order the
     * screen shows; a row without a BalooMessageTextView would make this throw.
     */
    private static List<String> bubbles(Activity chat) {
        LinearLayout layout = chat.findViewById(R.id.BalooMessageLayout);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            texts.add(((TextView) layout.getChildAt(i).findViewById(R.id.BalooMessageTextView)).getText().toString());
        }
        return texts;
    }

    /**
     * Typing and then clicking follows the user's path; the 1000 ms idle runs work posted by the
     * send before the caller looks at bubbles or preferences.
     */
    private static void send(Activity chat, String message) {
        ((EditText) chat.findViewById(R.id.BalooMessageEditText)).setText(message);
        chat.findViewById(R.id.BalooSend).performClick();
        Host.idle(1000);
    }

    @Test
    public void voiceCallShowsTheProfileAndRingsUntilTheTimeout() throws Exception {
        BalooPage page = Host.page();
        GirlProfile girl = page.profile;
        // First call of the run, so it is free and the call screen starts without Plus.
        page.findViewById(R.id.BalooCircle1).performClick();
        BalooCall call = (BalooCall) Host.next();

        assertEquals(app.getString(R.string.BalooVoiceCall, girl.getName() + ", " + girl.getAge()), text(call, R.id.BalooCallName));
        assertEquals(app.getString(R.string.BalooVoiceCall2), text(call, R.id.BalooCallText));
        assertEquals(R.drawable.baloo_voice, shadowOf(((ImageView) call.findViewById(R.id.BalooIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(girl.getIcon(), shadowOf(((ImageView) call.findViewById(R.id.BalooIcons)).getDrawable()).getCreatedFromResId());
        // The player can reach playing only because setUp registered media info for the baloo_call
        // resource with the shadow player.
        assertTrue(call.ringtonePlayer.isPlaying() && call.ringtonePlayer.isLooping());
        // Entering a call is recorded in BalooPrefs; that record is what sends later calls through
        // the Plus check.
        assertTrue(BalooPrefs.hasEnteredCall());

        // Stop 100 ms short of BalooCallTimeMinumum: the ringing text must still be shown, so the
        // timeout cannot fire before the minimum.
        int waited = app.getResources().getInteger(R.integer.BalooCallTimeMinumum) - 100;
        Host.idle(waited);
        assertEquals(app.getString(R.string.BalooVoiceCall2), text(call, R.id.BalooCallText));
        // Step 100 ms at a time until the error text appears, failing once the total passes
        // BalooCallTimeMaximum, so the timeout lands between minimum minus 100 and the maximum.
        while (!text(call, R.id.BalooCallText).equals(app.getString(R.string.BalooCallError))) {
            Host.idle(100);
            waited += 100;
            assertTrue(waited <= app.getResources().getInteger(R.integer.BalooCallTimeMaximum));
        }
        // At the timeout the ringtone player is dropped but the screen stays open; 5000 ms more is
        // enough for it to close itself.
        assertNull(call.ringtonePlayer);
        assertFalse(call.isFinishing());
        Host.idle(5000);
        assertTrue(call.isFinishing());
    }

    @Test
    public void videoCallShowsTheVideoIconAndText() throws Exception {
        BalooPage page = Host.page();
        GirlProfile girl = page.profile;
        // The video button opens the same BalooCall screen with video text and icon instead of
        // voice ones.
        page.findViewById(R.id.BalooCircle3).performClick();
        BalooCall call = (BalooCall) Host.next();
        assertEquals(app.getString(R.string.BalooVideoCall, girl.getName() + ", " + girl.getAge()), text(call, R.id.BalooCallName));
        assertEquals(app.getString(R.string.BalooVideoCall2), text(call, R.id.BalooCallText));
        assertEquals(R.drawable.baloo_video, shadowOf(((ImageView) call.findViewById(R.id.BalooIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void hangUpOrLeavingStopsTheRingtoneAndBothTimers() throws Exception {
        BalooPage page = Host.page();
        page.findViewById(R.id.BalooCircle1).performClick();
        BalooCall call = (BalooCall) Host.next();
        // The shadow is taken before hang-up so the player's state can still be read after the
        // activity lets go of it.
        ShadowMediaPlayer ringtone = shadowOf(call.ringtonePlayer);
        call.findViewById(R.id.BalooFinishCall).performClick();
        assertTrue(call.isFinishing());
        // END is the MediaPlayer state after release(), so hang-up released the player rather than
        // only pausing it.
        assertEquals(ShadowMediaPlayer.State.END, ringtone.getState());
        // Idling past the maximum plus 5000 ms with the text unchanged shows the timeout timer was
        // cancelled on hang-up.
        Host.idle(app.getResources().getInteger(R.integer.BalooCallTimeMaximum) + 5000);
        assertEquals(app.getString(R.string.BalooVoiceCall2), text(call, R.id.BalooCallText));

        // Back while ringing: the screen is destroyed without a hang-up.
        new PremiumPrefs(app).setPremium(true);
        // Plus is needed because the free call is used; the call is built with a controller so it
        // can be paused, stopped and destroyed the way leaving it would.
        page.findViewById(R.id.BalooCircle3).performClick();
        ActivityController<BalooCall> left = Robolectric.buildActivity(BalooCall.class, Host.nextIntent()).setup();
        ringtone = shadowOf(left.get().ringtonePlayer);
        left.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, ringtone.getState());
        Host.idle(app.getResources().getInteger(R.integer.BalooCallTimeMaximum) + 5000);
        // Still the video ringing text after the full wait: destroying the screen also cancels its
        // timers.
        assertEquals(app.getString(R.string.BalooVideoCall2), text(left.get(), R.id.BalooCallText));
    }

    @Test
    public void reportOrBlockEndsTheCallAndClosesTheChat() throws Exception {
        BalooPage page = Host.page();
        page.findViewById(R.id.BalooCircle1).performClick();
        BalooCall call = (BalooCall) Host.next();
        // The report button adds the "BalooReport" dialog; idle(0) commits that transaction before
        // the tag lookup.
        call.findViewById(R.id.BalooReport).performClick();
        Host.idle(0);
        ((DialogFragment) call.getSupportFragmentManager().findFragmentByTag("BalooReport")).requireView()
                .findViewById(R.id.BalooBlockButton).performClick();
        // Blocking from the dialog ends the call at once and releases its ringtone.
        assertTrue(call.isFinishing());
        assertNull(call.ringtonePlayer);

        // First chat of the run, so it is still free although the call was used.
        page.findViewById(R.id.BalooCircle4).performClick();
        BalooMessages chat = (BalooMessages) Host.next();
        chat.findViewById(R.id.BalooReport).performClick();
        Host.idle(0);
        ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("BalooReport")).requireView()
                .findViewById(R.id.BalooReportButton).performClick();
        // In the chat, the report button of the same dialog also closes the screen.
        assertTrue(chat.isFinishing());
    }

    @Test
    public void callAndChatAreFreeOnceThenNeedPlus() throws Exception {
        BalooPage page = Host.page();
        // Both free uses are spent here; Host.next actually starts each screen so its use is
        // recorded.
        page.findViewById(R.id.BalooCircle1).performClick();
        Host.next();
        page.findViewById(R.id.BalooCircle4).performClick();
        Host.next();

        // After that, voice, video and chat all start nothing and show the Plus offer instead.
        for (int button : new int[]{R.id.BalooCircle1, R.id.BalooCircle3, R.id.BalooCircle4}) {
            page.findViewById(button).performClick();
            assertNull(Host.nextIntent());
            assertTrue(plusOffered(page));
        }

        // With Plus stored, video and chat start their screens again; only the intents are
        // checked, the screens are not started.
        new PremiumPrefs(app).setPremium(true);
        page.findViewById(R.id.BalooCircle3).performClick();
        assertEquals(BalooCall.class.getName(), Host.nextIntent().getComponent().getClassName());
        page.findViewById(R.id.BalooCircle4).performClick();
        assertEquals(BalooMessages.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    @Test
    public void chatShowsTheProfileAndSendStoresTheMessage() throws Exception {
        BalooPage page = Host.page();
        GirlProfile girl = page.profile;
        page.findViewById(R.id.BalooCircle4).performClick();
        BalooMessages chat = (BalooMessages) Host.next();
        // The header is the BalooMessages string filled with "name, age".
        assertEquals(app.getString(R.string.BalooMessages, girl.getName() + ", " + girl.getAge()), text(chat, R.id.BalooNameAndAge));
        assertEquals(girl.getIcon(), shadowOf(((ImageView) chat.findViewById(R.id.BalooIcon)).getDrawable()).getCreatedFromResId());

        // Lower bound for the timestamp the stored entry must carry.
        long before = System.currentTimeMillis();
        send(chat, "Hi");
        // Messages are stored as a string set under the profile's name, one "millis|text" entry
        // each.
        Set<String> stored = app.getSharedPreferences("ChatMessages", Context.MODE_PRIVATE).getStringSet(girl.getName(), null);
        assertEquals(1, stored.size());
        // Limit 2 splits only at the first '|', so text that itself has '|' stays whole:
        // "1700|a|b" gives ["1700", "a|b"].
        String[] entry = stored.iterator().next().split("\\|", 2);
        assertTrue(Long.parseLong(entry[0]) >= before);
        assertEquals("Hi", entry[1]);
        assertEquals(List.of("Hi"), bubbles(chat));
        // The input is cleared after a send.
        assertEquals("", text(chat, R.id.BalooMessageEditText));
    }

    @Test
    public void emptyMessageIsRefusedAndHistoryComesBackInOrder() throws Exception {
        BalooPage page = Host.page();
        GirlProfile girl = page.profile;
        page.findViewById(R.id.BalooCircle4).performClick();
        // The intent is kept so the chat can be opened a second time and show what was stored.
        Intent open = Host.nextIntent();
        Activity chat = Host.launch(open);
        // An empty message shows the error toast and writes no key at all, so the set reads as
        // null rather than empty.
        send(chat, "");
        assertEquals(app.getString(R.string.BalooTypeMessagesError), ShadowToast.getTextOfLatestToast());
        assertNull(app.getSharedPreferences("ChatMessages", Context.MODE_PRIVATE).getStringSet(girl.getName(), null));
        // The order c, a|b, b is not sorted by text, so getting it back shows history is returned
        // in send order, and "a|b" checks that the separator inside a message survives the round
        // trip.
        for (String message : new String[]{"c", "a|b", "b"}) {
            send(chat, message);
        }

        // A new chat screen for the same profile loads the stored history.
        assertEquals(List.of("c", "a|b", "b"), bubbles(Host.launch(open)));

        new PremiumPrefs(app).setPremium(true);
        // Next moves to another profile; its chat has no history, so no bubbles show. Plus is
        // required because the free chat is used.
        page.findViewById(R.id.BalooCircle2).performClick();
        page.findViewById(R.id.BalooCircle4).performClick();
        assertEquals(List.of(), bubbles(Host.next()));
    }
}
