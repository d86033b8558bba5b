package com.branozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.mf.reslibrary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void launcherStartsSplashThenMainWithUnityViewAndBoundService() {
        Main main = TestSupport.launch().get();
        SplashActivity splash = (SplashActivity) SplashActivity.currentActivity;
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertEquals(0xFF1B5E20, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        assertNotNull(main.isdkController);
        View button = main.findViewById(R.id.mf_autotest_btn);
        assertTrue(button instanceof Button);
        assertNull(main.findViewById(R.id.mf_autotest_et));
    }
}
