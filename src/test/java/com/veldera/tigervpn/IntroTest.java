package com.veldera.tigervpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veldera.tigervpn.activities.IntroActivity;
import com.veldera.tigervpn.activities.LoginActivity;
import com.veldera.tigervpn.activities.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void introButtonsOpenLoginAndRegister() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.button_login).performClick();
        Intent login = shadowOf(intro).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        intro.findViewById(R.id.button_register).performClick();
        Intent register = shadowOf(intro).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
    }
}
