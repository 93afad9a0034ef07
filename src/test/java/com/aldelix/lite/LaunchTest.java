/*
 * Drives the first-run flow from the launcher intent: the BalooLoading splash, then BalooIndex for
 * a new user or BalooPage for a returning one, then BalooName and BalooAge. The helpers chain
 * these steps, each clicking the previous screen's button and starting what it asked for through
 * Host.next, so later tests begin deeper in the flow. Timing comes from idling the main looper,
 * with about 8000 ms enough for the splash to move on. Network state is set on the
 * ConnectivityManager shadow, and a loaded interstitial ad is swapped by reflection for one whose
 * show fails, to cover the failure path.
 */
package com.aldelix.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Launch, welcome, name and age, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() throws Exception {
        // Static prefs and profile state from earlier tests would otherwise decide whether the
        // launch counts as a returning user.
        Host.reset();
    }

    /**
     * Null means no active network, which the app treats as offline.
     */
    private static void setNetwork(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * Runs pending work so a just-added dialog is attached, then returns the "BalooConnect"
     * fragment or null; whether it is showing is left to the caller.
     */
    private static DialogFragment connectDialog(AppCompatActivity activity) {
        Host.idle(0);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BalooConnect");
    }

    /** The loaded ad, swapped for one whose show fails and tells the app's callback so. */
    private static InterstitialAd failingToShow(InterstitialAd loaded) throws Exception {
        // Reads the callback stored on the loaded ad so the replacement can report failure to that
        // same callback.
        Field field = InterstitialAd.class.getDeclaredField("callback");
        field.setAccessible(true);
        FullScreenContentCallback callback = (FullScreenContentCallback) field.get(loaded);
        // Only show is overridden, and it reports failure straight away, so the app's
        // move-on-after-failure path runs inside the click or timer that called show.
        return new InterstitialAd() {
            @Override
            public void show(Activity activity) {
                callback.onAdFailedToShowFullScreenContent(new AdError());
            }
        };
    }

    /**
     * A new user's splash ends within 8000 ms on the welcome screen, which Host.next then starts.
     */
    private static Activity welcome() throws Exception {
        Host.launcher();
        Host.idle(8000);
        return Host.next();
    }

    private static Activity nameScreen() throws Exception {
        welcome().findViewById(R.id.BalooEnter).performClick();
        return Host.next();
    }

    private static Activity ageScreen() throws Exception {
        Activity name = nameScreen();
        ((EditText) name.findViewById(R.id.BalooTextName)).setText("Ann");
        name.findViewById(R.id.BalooContinue).performClick();
        return Host.next();
    }

    @Test
    public void newUserEndsOnWelcomeAfterSplash() throws Exception {
        // The idle is measured from launch so it lands at exactly 7500 ms after it, however long
        // setup took.
        long start = SystemClock.uptimeMillis();
        Activity loading = Host.launcher();
        assertEquals(BalooLoading.class, loading.getClass());
        assertEquals("finding people near you", ((TextView) loading.findViewById(R.id.BalooText)).getText().toString());
        // Nothing started at 7500 ms, BalooIndex started by 9000 ms, so the splash moves on
        // between the two.
        Host.idle(start + 7500 - SystemClock.uptimeMillis());
        assertNull(Host.nextIntent());
        Host.idle(1500);
        assertEquals(BalooIndex.class, Host.next().getClass());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void returningUserGoesToThePage() throws Exception {
        // This flag, written before launch, is what makes the app treat the user as returning.
        RuntimeEnvironment.getApplication().getSharedPreferences("BalooPrefsName", Context.MODE_PRIVATE)
                .edit().putBoolean("BalooHasUserEnteredBefore", true).commit();
        Host.launcher();
        Host.idle(8000);
        assertEquals(BalooPage.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    @Test
    public void leavingTheSplashEarlyCancelsItsTimer() throws Exception {
        // Destroyed right after setup; an 8000 ms idle with nothing started shows its timer was
        // cancelled.
        ActivityController<BalooLoading> loading = Robolectric.buildActivity(BalooLoading.class).setup();
        loading.pause().stop().destroy();
        Host.idle(8000);
        assertNull(Host.nextIntent());
    }

    @Test
    public void adThatFailsToShowStillMovesOn() throws Exception {
        BalooLoading loading = (BalooLoading) Host.launcher();
        // idle(0) lets the ad load finish so interstitialAd is set before it is swapped.
        Host.idle(0);
        loading.interstitialAd = failingToShow(loading.interstitialAd);
        Host.idle(8000);
        assertEquals(BalooIndex.class.getName(), Host.nextIntent().getComponent().getClassName());
        assertTrue(loading.isFinishing());

        // The same failure on the age screen must still open the page, finish the screen and clear
        // its ad field.
        BalooAge age = (BalooAge) ageScreen();
        Host.idle(0);
        age.interstitialAd = failingToShow(age.interstitialAd);
        age.findViewById(R.id.BalooContinue).performClick();
        assertEquals(BalooPage.class.getName(), Host.nextIntent().getComponent().getClassName());
        assertTrue(age.isFinishing());
        assertNull(age.interstitialAd);
    }

    @Test
    public void offlineShowsConnectDialogUntilOnlineOrClosed() throws Exception {
        // No network at launch: the connect dialog shows instead of the splash timer running.
        setNetwork(null);
        BalooLoading loading = (BalooLoading) Host.launcher();
        DialogFragment dialog = connectDialog(loading);
        assertTrue(dialog.requireDialog().isShowing());

        // Try again while on a network that is neither Wi-Fi nor mobile: still offline.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        dialog.requireView().findViewById(R.id.BalooTryAgainButton).performClick();
        DialogFragment again = connectDialog(loading);
        assertNotNull(again);
        // A different instance that is showing proves Try again dismissed the old dialog and
        // showed a new one.
        assertTrue(again != dialog && again.requireDialog().isShowing());
        // While offline no timer runs, so nothing starts even after 8000 ms.
        Host.idle(8000);
        assertNull(Host.nextIntent());

        // Online, Try again re-runs the load and the app moves on.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        again.requireView().findViewById(R.id.BalooTryAgainButton).performClick();
        Host.idle(8000);
        assertEquals(BalooIndex.class.getName(), Host.nextIntent().getComponent().getClassName());

        // Close ends the app.
        setNetwork(null);
        // A fresh offline launch, so Close is tested on its own dialog.
        BalooLoading closed = (BalooLoading) Host.launcher();
        connectDialog(closed).requireView().findViewById(R.id.BalooCloseButton).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void welcomeLinksAndEnterOpensTheNameScreen() throws Exception {
        Activity welcome = welcome();
        TextView privacy = welcome.findViewById(R.id.BalooPrivacy);
        // Link movement is what makes the single clickable span in the privacy text respond to
        // taps.
        assertTrue(privacy.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) privacy.getText();
        assertEquals(1, text.getSpans(0, text.length(), ClickableSpan.class).length);

        welcome.findViewById(R.id.BalooEnter).performClick();
        assertEquals(BalooName.class, Host.next().getClass());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void nameOpensTheAgeScreenWithTheName() throws Exception {
        Activity name = nameScreen();
        ((EditText) name.findViewById(R.id.BalooTextName)).setText("Ann");
        name.findViewById(R.id.BalooContinue).performClick();
        Intent age = Host.nextIntent();
        assertEquals(BalooAge.class.getName(), age.getComponent().getClassName());
        assertEquals("Ann", age.getStringExtra("BalooName"));
        // Unlike the welcome screen, the name screen stays open after Continue.
        assertFalse(name.isFinishing());
    }

    @Test
    public void nameTakesOnlyLettersAndMustNotBeEmpty() throws Exception {
        Activity name = nameScreen();
        EditText input = name.findViewById(R.id.BalooTextName);
        // Input with any disallowed character is dropped whole: "Ann1" leaves nothing and " 7"
        // adds nothing, while accented letters such as "Zoé" are kept.
        input.setText("Ann1");
        assertEquals("", input.getText().toString());
        input.getText().append("Zoé");
        input.getText().append(" 7");
        assertEquals("Zoé", input.getText().toString());

        // An empty name shows the error toast and starts nothing.
        input.setText("");
        name.findViewById(R.id.BalooContinue).performClick();
        assertEquals(name.getString(R.string.BalooNameError), ShadowToast.getTextOfLatestToast());
        assertNull(Host.nextIntent());
    }

    @Test
    public void ageContinueShowsTheAdThenOpensThePage() throws Exception {
        Activity age = ageScreen();
        // The age starts at the lower bound, 18.
        assertEquals("18", ((TextView) age.findViewById(R.id.BalooTextAge)).getText().toString());
        // Idling first lets the ad load, so Continue goes through the ad and still opens the page.
        Host.idle(0);
        age.findViewById(R.id.BalooContinue).performClick();
        assertEquals(BalooPage.class.getName(), Host.nextIntent().getComponent().getClassName());
        assertTrue(age.isFinishing());
    }

    @Test
    public void ageContinueBeforeTheAdLoadsOpensThePageAtOnce() throws Exception {
        Activity age = ageScreen();
        // No idle, so no ad has loaded yet and Continue opens the page at once.
        age.findViewById(R.id.BalooContinue).performClick();
        assertEquals(BalooPage.class.getName(), Host.nextIntent().getComponent().getClassName());
        assertTrue(age.isFinishing());
    }

    @Test
    public void ageStaysWithin18And99() throws Exception {
        Activity age = ageScreen();
        TextView text = age.findViewById(R.id.BalooTextAge);
        // Minus at 18 stays at 18; 81 presses reach 99 and the 82nd checks the upper cap, then one
        // minus gives 98.
        age.findViewById(R.id.BalooButtonMinus).performClick();
        assertEquals("18", text.getText().toString());
        for (int i = 0; i < 82; i++) {
            age.findViewById(R.id.BalooButtonPlus).performClick();
        }
        assertEquals("99", text.getText().toString());
        age.findViewById(R.id.BalooButtonMinus).performClick();
        assertEquals("98", text.getText().toString());
    }
}
