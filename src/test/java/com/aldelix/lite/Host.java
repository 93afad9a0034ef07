package com.aldelix.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * The host's part that Robolectric leaves to its caller: it starts each activity that the app asks
 * for, and runs the main looper. reset() clears the app's static state between tests.
 */
public final class Host {
    public static void reset() throws Exception {
        BalooPrefs.context = null;
        Field store = BalooPrefs.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        Field profiles = ProfilePicker.class.getDeclaredField("profiles");
        profiles.setAccessible(true);
        ((List<?>) profiles.get(null)).clear();
    }

    public static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** BalooPage opened straight away, its first posted work run. */
    public static BalooPage page() throws Exception {
        BalooPage page = (BalooPage) launch(new Intent(RuntimeEnvironment.getApplication(), BalooPage.class));
        idle(0);
        return page;
    }

    public static Activity launcher() throws Exception {
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** The activity that the app last asked for, started; null if it asked for none. */
    public static Activity next() throws Exception {
        Intent intent = nextIntent();
        return intent == null ? null : launch(intent);
    }

    public static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
