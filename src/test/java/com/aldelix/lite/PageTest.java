/*
 * Checks BalooPage: the profile it shows, the Next button's cool-down, how ProfilePicker cycles
 * its pool, the rate dialog, the report and block dialog, and the way to the inbox and back. Name,
 * age and picture of a profile are tied by one index into the BalooNames and BalooAges arrays, the
 * baloo_girls drawables and GirlDrawableIds' fields. Dialogs are found by fragment tag after
 * pending main-looper work runs, and dialog() hides any that are not showing. Two tests call
 * ProfilePicker directly after BalooPrefs.setContext, one with resources whose string arrays are
 * cut to 100 entries.
 */
package com.aldelix.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Profiles, rate, report and block, inbox. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /**
     * Returns only a showing dialog, so null covers both never shown and already dismissed.
     */
    private static DialogFragment dialog(BalooPage page, String tag) {
        Host.idle(0);
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private static String name(Activity page) {
        return ((TextView) page.findViewById(R.id.BalooName)).getText().toString();
    }

    @Test
    public void pageShowsOneProfileAndNextShowsAnother() throws Exception {
        BalooPage page = Host.page();
        String shown = name(page);
        // The shown name's index; the age and picture checks below reuse it.
        int i = Arrays.asList(app.getResources().getStringArray(R.array.BalooNames)).indexOf(shown);
        assertTrue(i >= 0);
        // The age text carries a trailing space after the number.
        assertEquals(app.getResources().getIntArray(R.array.BalooAges)[i] + " ", ((TextView) page.findViewById(R.id.BalooAge)).getText().toString());
        ImageView icon = page.findViewById(R.id.BalooIcon);
        // Drawables are numbered from 1 with three digits: index 0 gives baloo_girls_001, index 11
        // gives baloo_girls_012.
        int drawable = app.getResources().getIdentifier(String.format("baloo_girls_%03d", i + 1), "drawable", app.getPackageName());
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The test takes GirlDrawableIds' fields to be in the same order as the name array.
        assertEquals(GirlDrawableIds.class.getFields()[i].getInt(null), drawable);
        // Opening the page stores the returning-user flag that LaunchTest's returning path reads.
        assertTrue(app.getSharedPreferences("BalooPrefsName", Context.MODE_PRIVATE).getBoolean("BalooHasUserEnteredBefore", false));

        // Next starts disabled, so the test waits out BalooButtonDisable before clicking it.
        Host.idle(app.getResources().getInteger(R.integer.BalooButtonDisable));
        page.findViewById(R.id.BalooCircle2).performClick();
        assertNotEquals(shown, name(page));
    }

    @Test
    public void nextStaysDisabledForTheConfiguredTime() throws Exception {
        BalooPage page = Host.page();
        View next = page.findViewById(R.id.BalooCircle2);
        int disable = app.getResources().getInteger(R.integer.BalooButtonDisable);
        // After a click Next is still disabled 100 ms before BalooButtonDisable has passed and
        // enabled once it has.
        Host.idle(disable);
        assertTrue(next.isEnabled());
        next.performClick();
        assertFalse(next.isEnabled());
        Host.idle(disable - 100);
        assertFalse(next.isEnabled());
        Host.idle(100);
        assertTrue(next.isEnabled());
    }

    @Test
    public void eachProfileComesOncePerCycleThenThePoolReloads() {
        // The pool is built from this context's resources, so no page is needed.
        BalooPrefs.setContext(app);
        int count = GirlDrawableIds.class.getFields().length;
        Set<String> seen = new HashSet<>();
        // count draws are all distinct, so no profile repeats within a cycle; the next draw
        // repeats one, so the pool was refilled.
        for (int i = 0; i < count; i++) {
            assertTrue(seen.add(ProfilePicker.nextProfile().getName()));
        }
        assertTrue(seen.contains(ProfilePicker.nextProfile().getName()));
    }

    @Test
    public void poolIsAsLongAsTheShortestSource() {
        Resources real = app.getResources();
        // getStringArray returns only the first 100 entries, so the name arrays become the
        // shortest source while other resources stay whole.
        Resources shorter = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return Arrays.copyOf(real.getStringArray(id), 100);
            }
        };
        BalooPrefs.setContext(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return shorter;
            }
        });
        // Exactly 100 distinct names and then a repeat: the pool's length follows the shortest
        // array.
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            seen.add(ProfilePicker.nextProfile().getName());
        }
        assertEquals(100, seen.size());
        assertTrue(seen.contains(ProfilePicker.nextProfile().getName()));
    }

    @Test
    public void rateOpensTheMarketAndIsNotShownAgain() throws Exception {
        BalooPage page = Host.page();
        // The rate dialog shows on the first page; Rate dismisses it and opens BalooMarket with
        // ACTION_VIEW.
        dialog(page, "BalooRates").requireView().findViewById(R.id.BalooRateButton).performClick();
        assertNull(dialog(page, "BalooRates"));
        Intent market = Host.nextIntent();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(app.getString(R.string.BalooMarket), market.getDataString());
        // A later page does not show it again once rated.
        assertNull(dialog(Host.page(), "BalooRates"));
    }

    @Test
    public void laterOnlyDismissesWhileTouchingTheStarsRates() throws Exception {
        BalooPage page = Host.page();
        // Later dismisses without opening anything, and the dialog returns on the next page.
        dialog(page, "BalooRates").requireView().findViewById(R.id.BalooLaterButton).performClick();
        assertNull(dialog(page, "BalooRates"));
        assertNull(Host.nextIntent());

        BalooPage again = Host.page();
        long now = SystemClock.uptimeMillis();
        // A touch down on the stars counts as rating: the dialog goes, the market opens and it is
        // not shown again.
        dialog(again, "BalooRates").requireView().findViewById(R.id.BalooRate)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNull(dialog(again, "BalooRates"));
        assertEquals(app.getString(R.string.BalooMarket), Host.nextIntent().getDataString());
        assertNull(dialog(Host.page(), "BalooRates"));
    }

    @Test
    public void reportFromThePageToastsAndShowsTheNextProfile() throws Exception {
        BalooPage page = Host.page();
        String shown = name(page);
        // Report shows its toast, moves to another profile and dismisses the dialog.
        page.findViewById(R.id.BalooReport).performClick();
        dialog(page, "BalooReport").requireView().findViewById(R.id.BalooReportButton).performClick();
        assertEquals(app.getString(R.string.BalooReportAlert), ShadowToast.getTextOfLatestToast());
        assertNotEquals(shown, name(page));
        assertNull(dialog(page, "BalooReport"));

        shown = name(page);
        page.findViewById(R.id.BalooReport).performClick();
        // Block does the same with its own toast.
        dialog(page, "BalooReport").requireView().findViewById(R.id.BalooBlockButton).performClick();
        assertEquals(app.getString(R.string.BalooBlockAlert), ShadowToast.getTextOfLatestToast());
        assertNotEquals(shown, name(page));
        assertNull(dialog(page, "BalooReport"));
    }

    @Test
    public void oneReasonIsHighlightedAtATime() throws Exception {
        BalooPage page = Host.page();
        page.findViewById(R.id.BalooReport).performClick();
        View view = dialog(page, "BalooReport").requireView();
        int accent = ContextCompat.getColor(app, R.color.colorAccent);
        int plain = ContextCompat.getColor(app, R.color.BalooTextColor);
        int[] reasons = {R.id.BalooReportText1, R.id.BalooReportText2, R.id.BalooReportText3, R.id.BalooReportText4, R.id.BalooReportText5};
        // The first pass clicks nothing, so it checks reason 3 is highlighted by default; clicking
        // 1 and then 5 moves the single highlight.
        for (int picked : new int[]{R.id.BalooReportText3, R.id.BalooReportText1, R.id.BalooReportText5}) {
            if (picked != R.id.BalooReportText3) {
                view.findViewById(picked).performClick();
            }
            for (int reason : reasons) {
                assertEquals(reason == picked ? accent : plain, ((TextView) view.findViewById(reason)).getCurrentTextColor());
            }
        }
    }

    @Test
    public void inboxReplacesThePageAndLeadsBack() throws Exception {
        BalooPage page = Host.page();
        // Opening the inbox finishes the page rather than stacking on it.
        page.findViewById(R.id.BalooInbox).performClick();
        assertTrue(page.isFinishing());
        Activity inbox = Host.next();
        assertEquals(BalooInbox.class, inbox.getClass());
        inbox.findViewById(R.id.BalooMatch).performClick();
        assertEquals(BalooPage.class.getName(), Host.nextIntent().getComponent().getClassName());
        assertTrue(inbox.isFinishing());

        // An inbox opened on its own also returns to the page through its info button and
        // finishes.
        Activity other = Host.launch(new Intent(app, BalooInbox.class));
        other.findViewById(R.id.BalooInfoButton).performClick();
        assertEquals(BalooPage.class.getName(), Host.nextIntent().getComponent().getClassName());
        assertTrue(other.isFinishing());
    }
}
