package com.talritor.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void signsInThroughTheLoginDialog() {
        SMMainActivity activity = Robolectric.buildActivity(SMMainActivity.class).setup().get();
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("login") != null);
        LoginFragment login = (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag("login");
        ((EditText) login.getDialog().findViewById(R.id.login)).setText("ivanova");
        ((EditText) login.getDialog().findViewById(R.id.password)).setText("sunflower7");
        login.getDialog().findViewById(R.id.sign_in_button).performClick();
        AppHost.waitFor(() -> activity.pager != null);
        assertNotNull(DataRepository.getInstance().authToken_());
        assertEquals("ivanova", activity.getTitle().toString());
        assertEquals(5, activity.getSupportActionBar().getTabCount());
    }
}
