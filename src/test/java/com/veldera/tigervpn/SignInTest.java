/*
 * Walks the sign-in paths: intro, login with a server error, the two GDPR dialogs, registration
 * into the tutorial, e-mail confirmation and password reset. Each test checks both what the screen
 * shows and what the test server recorded, its account flags and the mails in its outbox, whose
 * order the tests count on.
 */
package com.veldera.tigervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.veldera.tigervpn.activities.ForgotPasswordActivity;
import com.veldera.tigervpn.activities.IntroActivity;
import com.veldera.tigervpn.activities.LoginActivity;
import com.veldera.tigervpn.activities.MainActivity;
import com.veldera.tigervpn.activities.RegisterActivity;
import com.veldera.tigervpn.activities.TutorialActivity;
import com.veldera.tigervpn.api.ApiServer;
import com.veldera.tigervpn.utils.SessionManager;
import com.veldera.tigervpn.views.GdprAlert2;
import com.veldera.tigervpn.views.GdprAlert3;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SignInTest extends AppTest {

    private SessionManager session() {
        return SessionManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Reads the policy to its end, accepts it and answers the yes/no question. */
    private void answerGdpr(boolean yes) throws Exception {
        waitFor("policy dialog", () -> dialog() instanceof GdprAlert2 && dialog().isShowing());
        View accept = dialog().findViewById(R.id.button);
        assertFalse("accept is enabled before the end is read", accept.isEnabled());
        // Accept stays disabled until the policy is scrolled to its end; 5000 pixels is taken as
        // far enough to reach it.
        dialog().findViewById(R.id.content).scrollTo(0, 5000);
        assertTrue(accept.isEnabled());
        accept.performClick();
        waitFor("yes/no dialog", () -> dialog() instanceof GdprAlert3);
        // Answering yes opts in, which the tests then find as gdprOptIn on the server account.
        dialog().findViewById(yes ? R.id.yes : R.id.no).performClick();
    }

    @Test
    public void introButtonsOpenLoginAndRegister() {
        IntroActivity intro = start(IntroActivity.class);
        intro.findViewById(R.id.button_login).performClick();
        follow(intro, LoginActivity.class);
        intro.findViewById(R.id.button_register).performClick();
        follow(intro, RegisterActivity.class);
    }

    @Test
    public void loginShowsServerErrorThenAsksGdprAndOpensMain() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.email_address, "asked@tiger.example");
        type(login, R.id.password, "wrong");
        login.findViewById(R.id.button_login).performClick();
        // The alert must show the server's own message for a wrong password.
        waitFor("error", () -> alertText().contains("Wrong e-mail address or password."));

        // The same screen is reused after the error; only the password changes.
        type(login, R.id.password, "tiger-asked");
        login.findViewById(R.id.button_login).performClick();
        answerGdpr(true);
        waitFor("main", login::isFinishing);
        follow(login, MainActivity.class);
        ApiServer.Account account = api.account("asked@tiger.example");
        assertTrue(account.gdprAcknowledged && account.gdprOptIn);
        assertTrue(session().isLoggedIn());
        // The VPN user name, vt1003, belongs to the account and differs from the e-mail used to
        // sign in.
        assertEquals("vt1003", session().getVPNUsername());
    }

    @Test
    public void unconfirmedLoginOffersToResendTheMail() throws Exception {
        // Marking the account unconfirmed before login makes the server answer with the
        // confirmation error.
        api.account("trial@tiger.example").confirmed = false;
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.email_address, "trial@tiger.example");
        type(login, R.id.password, "tiger-trial");
        login.findViewById(R.id.button_login).performClick();
        waitFor("confirmation error", () -> alertText().contains("confirm your e-mail"));
        // The alert's cancel button is the one that asks for the mail again; exactly one mail, to
        // the login address, is expected.
        dialog().findViewById(R.id.cancel_button).performClick();
        waitFor("resend", () -> api.outbox.size() == 1);
        assertEquals("trial@tiger.example", api.outbox.get(0).to);
    }

    @Test
    public void registerSendsGdprOptInAndOpensTutorialWhoseLastPageSignsIn() throws Exception {
        RegisterActivity register = start(RegisterActivity.class);
        // The GDPR dialogs come up as soon as the register screen opens, before any field is
        // filled.
        answerGdpr(true);
        type(register, R.id.email_address, "trial@tiger.example");
        type(register, R.id.password, "secret-1");
        register.findViewById(R.id.button_register).performClick();
        // An address the server already holds is refused; the typed password stays for the second
        // try.
        waitFor("error", () -> alertText().contains("already registered"));

        type(register, R.id.email_address, "new@tiger.example");
        register.findViewById(R.id.button_register).performClick();
        waitFor("tutorial", register::isFinishing);
        ApiServer.Account account = api.account("new@tiger.example");
        // The new account carries the opt-in from the dialog and stays unconfirmed until the mail
        // link is opened.
        assertTrue(account.gdprOptIn && !account.confirmed);

        TutorialActivity tutorial = follow(register, TutorialActivity.class).get();
        ((ViewPager) tutorial.findViewById(R.id.viewPager)).setCurrentItem(2);
        idle(100);
        // Index 2 is the last tutorial page; the test relies on it being the pager's third child
        // after setCurrentItem(2) and idle(100).
        View page = ((ViewPager) tutorial.findViewById(R.id.viewPager)).getChildAt(2);
        assertEquals("new@tiger.example", ((android.widget.TextView) page.findViewById(R.id.email)).getText().toString());
        page.findViewById(R.id.resend).performClick();
        waitFor("second mail", () -> api.outbox.size() == 2);
        clickConfirm();

        page.findViewById(R.id.btn_continue).performClick();
        // Continuing before the link is opened must give the not-confirmed error.
        waitFor("not confirmed yet", () -> alertText().contains("confirm your e-mail"));
        clickConfirm();
        String mail = api.outbox.get(1).body;
        // The link runs from the first http in the second mail to the end of its body; opening it
        // confirms the account, so continue then reaches main.
        assertEquals(200, open(mail.substring(mail.indexOf("http"))));
        page.findViewById(R.id.btn_continue).performClick();
        waitFor("main", tutorial::isFinishing);
        follow(tutorial, MainActivity.class);
    }

    @Test
    public void forgotPasswordMailsANewOneAndCloses() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.forgot_password).performClick();
        ForgotPasswordActivity forgot = follow(login, ForgotPasswordActivity.class).get();
        type(forgot, R.id.email_address, "nobody@tiger.example");
        forgot.findViewById(R.id.button_login).performClick();
        waitFor("error", () -> alertText().contains(forgot.getString(R.string.something_went_wrong)));

        type(forgot, R.id.email_address, "premium@tiger.example");
        forgot.findViewById(R.id.button_login).performClick();
        waitFor("success", () -> alertText().contains(forgot.getString(R.string.forgot_password_success)));
        clickConfirm();
        assertTrue(forgot.isFinishing());
        // The mail body ends with the new password the server now holds for the account.
        assertTrue(api.outbox.get(0).body.endsWith(api.account("premium@tiger.example").password));
    }

    @Test
    public void introLogsInAgainWithTheStoredSession() throws Exception {
        // All checks of this test run inside openMain.
        openMain("trial@tiger.example", "tiger-trial");
    }
}
