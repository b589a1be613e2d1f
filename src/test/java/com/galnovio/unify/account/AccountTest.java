package com.galnovio.unify.account;

import static com.galnovio.Until.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.galnovio.stubs.PassportStandIn;
import com.galnovio.stubs.StandInServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws IOException {
        // Started before each test; loginAsksToRetryOnFaultOrNoAnswer starts it again after
        // swapping the server.
        StandInServer.start();
    }

    /**
     * Field i gets view id 2 + 2i, so login fills ids 2 and 4 and presses 5, and register fills 2,
     * 4, 6 and 8 and presses 9; the screens must keep that id layout.
     */
    private static <T extends Activity> T fill(Class<T> screen, int button, String... fields) {
        T a = Robolectric.buildActivity(screen).setup().get();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) a.findViewById(2 + 2 * i)).setText(fields[i]);
        }
        a.findViewById(button).performClick();
        return a;
    }

    private static LoginActivity login(String username, String password) {
        return fill(LoginActivity.class, 5, username, password);
    }

    private static RegisterActivity register(String username, String password, String repeat, String email) {
        return fill(RegisterActivity.class, 9, username, password, repeat, email);
    }

    /** Waits until the screen finishes or shows one more toast; gives the latest toast. */
    private static String outcome(Activity a, int toastsBefore) {
        // toastsBefore must be the count before the answer, or this waits for one toast too many;
        // if the screen finishes without a toast, the returned text is an older toast or null.
        until("the passport's answer", () -> a.isFinishing() || ShadowToast.shownToastCount() > toastsBefore);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String newUser(String name) {
        RegisterActivity a = register(name, "pw", "pw", "me@mail.example");
        // The count is read after the click, since the answer's toast only comes once the passport
        // replies.
        outcome(a, ShadowToast.shownToastCount());
        // The register result intent carries the new user's id, which loginJob compares with its
        // login result.
        return shadowOf(a).getResultIntent().getStringExtra(SoapAsyncTask.USER_ID);
    }

    private static Map<String, String> lastCall() {
        List<Map<String, String>> calls = PassportStandIn.received();
        return calls.get(calls.size() - 1);
    }

    @Test
    public void registerJob() {
        String name = "u" + System.nanoTime();
        RegisterActivity a = register(name, "secret", "secret", "me@mail.example");
        assertEquals("注册成功", outcome(a, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The returned user id must be all digits.
        assertTrue(shadowOf(a).getResultIntent().getStringExtra(SoapAsyncTask.USER_ID).matches("\\d+"));
        assertEquals("gfan_user_register", lastCall().get("method"));
        assertEquals(name, lastCall().get("username"));
        assertEquals("me@mail.example", lastCall().get("email"));
    }

    @Test
    public void registerChecksFieldsBeforeAsking() {
        int calls = PassportStandIn.received().size();
        RegisterActivity a = register("bob", "pw", "pw", "");
        // Running the main looper lets any pending toast show; none does for the empty email.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        a = register("bob", "pw", "px", "me@mail.example");
        // The mismatch toast is checked without waiting, because the check runs on the click
        // itself.
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        a = register("bob", "pw", "pw", "me@mail");
        assertEquals("非法的邮件格式", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        // None of the three refused forms sent a request to the passport.
        assertEquals(calls, PassportStandIn.received().size());
    }

    @Test
    public void registerRefusesTakenName() {
        String name = "u" + System.nanoTime();
        newUser(name);
        RegisterActivity again = register(name, "pw2", "pw2", "other@mail.example");
        // newUser already showed one toast, so this waits for the second.
        assertEquals("用户名已经存在", outcome(again, 1));
        assertFalse(again.isFinishing());
    }

    @Test
    public void loginJob() {
        String name = "u" + System.nanoTime();
        String id = newUser(name);
        LoginActivity a = login(name, "pw");
        assertEquals("登录成功", outcome(a, 1));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getStringExtra(SoapAsyncTask.USER_ID));
        assertEquals(name, shadowOf(a).getResultIntent().getStringExtra(SoapAsyncTask.USER_NAME));
        assertEquals("gfan_user_login", lastCall().get("method"));
        assertEquals("pw", lastCall().get("password"));
    }

    @Test
    public void loginRefusesEmptyFieldsUnknownUserAndWrongPassword() {
        String name = "u" + System.nanoTime();
        newUser(name);
        int calls = PassportStandIn.received().size();
        login(name, "");
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at newUser's one toast, so the empty password shows no toast, and no
        // call is made either.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(calls, PassportStandIn.received().size());
        LoginActivity a = login("nobody" + System.nanoTime(), "pw");
        assertEquals("用户不存在，或者被删除", outcome(a, 1));
        a = login(name, "wrong");
        // The unknown-user toast made two, so this waits for the third.
        assertEquals("密码错", outcome(a, 2));
        assertFalse(a.isFinishing());
    }

    @Test
    public void loginAsksToRetryOnFaultOrNoAnswer() throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StandInServer.tls()));
        server.createContext("/", x -> {
            byte[] fault = ("<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body><e:Fault>"
                    + "<faultcode>e:Server</faultcode><faultstring>down</faultstring></e:Fault></e:Body></e:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(500, fault.length);
            x.getResponseBody().write(fault);
            x.close();
        });
        server.start();
        int tunnel = StandInServer.tunnelTo(server.getAddress().getPort());
        // Sets the HTTPS proxy port to the port tunnelTo returns, so the login request ends up at
        // the faulting server.
        System.setProperty("https.proxyPort", String.valueOf(tunnel));
        try {
            LoginActivity a = login("anyone", "pw");
            assertEquals("登录失败，请重试", outcome(a, 0));
            // With the server stopped, the retry gets no answer at all and must still show the
            // same retry toast.
            server.stop(0);
            a.findViewById(5).performClick();
            assertEquals("登录失败，请重试", outcome(a, 1));
            assertFalse(a.isFinishing());
        } finally {
            server.stop(0);
            StandInServer.start();
        }
    }

    @Test
    public void backOnProgressThenPressAgainSurvivesBothReplies() {
        // Holds each request until both presses are made, as a slow network does.
        PausedExecutorService replies = new PausedExecutorService();
        // AsyncTask work now waits in replies until runAll, so both presses happen before either
        // request is answered.
        ShadowPausedAsyncTask.overrideExecutor(replies);
        String name = "u" + System.nanoTime();
        // Button 5 runs the case on the login screen, 9 on the register screen.
        for (int button : new int[] {5, 9}) {
            int calls = PassportStandIn.received().size();
            Activity a = button == 5 ? login(name, "pw") : register(name, "pw", "pw", "me@mail.example");
            shadowOf(Looper.getMainLooper()).idle();
            // Back on the progress dialog, then a second press, leaves two requests pending at
            // once.
            ShadowDialog.getLatestDialog().onBackPressed();
            a.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            replies.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            // Both requests reached the passport, and after both replies no dialog is left
            // showing.
            assertEquals(calls + 2, PassportStandIn.received().size());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void cancelOrBackLeavesLoginCanceled() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // View 6 on the login screen ends it as canceled.
        a.findViewById(6).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Back ends it as canceled too, with no result intent.
        assertNull(shadowOf(a).getResultIntent());
    }
}
