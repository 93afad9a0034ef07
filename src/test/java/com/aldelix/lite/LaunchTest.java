package com.aldelix.lite;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void newUserEndsOnWelcomeAfterSplash() throws Exception {
        Activity loading = Host.launcher();
        assertEquals(BalooLoading.class, loading.getClass());
        Host.idle(8000);
        assertEquals(BalooIndex.class, Host.next().getClass());
    }
}
