package com.galnovio.unify.charge;

import static com.galnovio.Until.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galnovio.stubs.ChargeStandIn;
import com.galnovio.stubs.StandInServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChargeActivityTest {

    // The mobile card of stubs/com/galnovio/stubs/cards.txt: 17-digit number, 18-digit password.
    private static final String CARD = "12345678901234567";
    private static final String PASSWORD = "123456789012345678";

    @Before
    public void setUp() throws Exception {
        // Started before each test; failedSyncShowsRetryPanelAndRetryListsCards starts it again
        // mid-test.
        StandInServer.start();
    }

    @After
    public void tearDown() {
        // Runs after each test, whichever way the test ended.
        SessionManager.destroy();
    }

    @Test
    public void confirmedChargeReachesPayHostAndEndsUnpaid() {
        ChargeActivity activity = open();
        pickMobileCard(activity);
        // Radio button 1 is the face value the confirm dialog names as 20 yuan.
        views(activity, RadioButton.class).get(1).performClick();
        type(activity, CARD, PASSWORD);
        ok(activity);
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "您将使用一张20元面额的移动充值卡充值"));
        ChargeStandIn.Charge charge = confirmAndWaitForCharge();

        assertEquals("1001", charge.user);
        assertEquals("0", charge.payType);
        assertEquals(CARD, charge.cardAccount);
        assertEquals(PASSWORD, charge.cardPassword);
        // The 20-yuan card arrives with credit 2000, 100 times the face value.
        assertEquals(2000, charge.credit);
        // The test sets no status for this order, so the screen ends on the failed dialog.
        until("failed dialog", () -> "充值失败".equals(message()));
    }

    @Test
    public void confirmAfterBackNamesNewAmount() {
        ChargeActivity activity = open();
        pickMobileCard(activity);
        views(activity, RadioButton.class).get(1).performClick();
        type(activity, CARD, PASSWORD);
        ok(activity);
        // Back closes the confirm dialog; choosing radio 2 and pressing OK again must build a
        // fresh confirm naming 30 yuan, not 20.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        views(activity, RadioButton.class).get(2).performClick();
        ok(activity);
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "您将使用一张30元面额的移动充值卡充值"));
    }

    @Test
    public void eachCheckShowsItsDialog() {
        ChargeActivity activity = open();
        pickMobileCard(activity);
        // The checks run in a fixed order: face value, account, password, account length, password
        // length; each dialog is closed by assertDialog before the next try.
        ok(activity);
        assertDialog("面额不能为空");
        views(activity, RadioButton.class).get(0).performClick();
        ok(activity);
        assertDialog("帐号不能为空");
        type(activity, "1234", "");
        ok(activity);
        assertDialog("密码不能为空");
        // "1234" passes the empty checks but not the 17-digit length check.
        type(activity, "1234", PASSWORD);
        ok(activity);
        assertDialog("您输入的卡号位数有误，移动充值卡的卡号位数为17");
        type(activity, CARD, "1234");
        ok(activity);
        assertDialog("您输入的密码位数有误，移动充值卡的密码位数为18");
    }

    @Test
    public void eachResultStatusShowsItsDialog() {
        ChargeActivity activity = open();
        pickMobileCard(activity);
        views(activity, RadioButton.class).get(2).performClick();
        type(activity, CARD, PASSWORD);
        // Each status is set on the order just charged; 200 gives success, where 30 yuan buys 300
        // coupons.
        int[] statuses = {203, 107, 201, 200};
        String[] messages = {"十分抱歉，卡号或者密码错误，请更换充值卡后再试", "该卡余额已不足，请更换充值卡后再试",
                "充值失败", "成功充值30元，兑换300兑换卷"};
        for (int i = 0; i < statuses.length; i++) {
            ok(activity);
            ChargeStandIn.setStatus(confirmAndWaitForCharge().orderId, statuses[i]);
            String expected = messages[i];
            until(expected, () -> expected.equals(message()));
            // After the result, the dialog with id 7 is no longer held by the activity.
            assertNull("progress dialog removed", shadowOf(activity).getDialogById(7));
            pressOk();
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void failedSyncShowsRetryPanelAndRetryListsCards() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            // Sends HTTP through a port with no listener, so the card sync fails and the retry
            // panel shows.
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        ChargeActivity activity = open();
        // The first Button in tree order is the retry button.
        Button retry = views(activity, Button.class).get(0);
        until("retry panel", () -> retry.getVisibility() == View.VISIBLE);
        assertTrue(shows(activity.getWindow().getDecorView(), "同步失败，请重试"));

        StandInServer.start();
        retry.performClick();
        pickMobileCard(activity);
    }

    @Test
    public void missingUidShowsErrorAndItsButtonFinishes() {
        // Built without the uid extra, so the screen opens on the user-id error.
        Activity activity = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        assertEquals("错误的用户ID", message());
        pressOk();
        assertTrue(activity.isFinishing());
    }

    private static ChargeActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChargeActivity.class)
                .putExtra(ChargeActivity.EXTRA_KEY_UID, 1001);
        return Robolectric.buildActivity(ChargeActivity.class, intent).setup().get();
    }

    private static void pickMobileCard(ChargeActivity activity) {
        ListView list = views(activity, ListView.class).get(0);
        // The list fills only after the card sync answers, so this waits for all three types.
        until("card types", () -> list.getCount() == 3);
        shadowOf(list).clickFirstItemContainingText("移动充值卡");
    }

    private static void type(ChargeActivity activity, String card, String password) {
        List<EditText> fields = views(activity, EditText.class);
        fields.get(0).setText(card);
        fields.get(1).setText(password);
    }

    private static void ok(ChargeActivity activity) {
        // Presses the first button labelled 确定; get() throws if none is present.
        views(activity, Button.class).stream().filter(b -> "确定".equals(b.getText().toString()))
                .findFirst().get().performClick();
    }

    // Clicks the confirm dialog's OK and runs the main looper only until its click handler has
    // sent the charge, so the order's first status query waits until the test idles again.
    private static ChargeStandIn.Charge confirmAndWaitForCharge() {
        ChargeStandIn.Charge before = ChargeStandIn.lastCharge();
        Dialog confirm = ShadowDialog.getLatestDialog();
        button(confirm, AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs main-looper tasks one at a time until a new dialog replaces the confirm dialog.
        while (ShadowDialog.getLatestDialog() == confirm) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        long end = System.currentTimeMillis() + 15000;
        while (ChargeStandIn.lastCharge() == before && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("charge reached the pay host", ChargeStandIn.lastCharge() != before);
        return ChargeStandIn.lastCharge();
    }

    private static void assertDialog(String expected) {
        assertEquals(expected, message());
        pressOk();
    }

    private static void pressOk() {
        button(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is a showing AlertDialog, so until() keeps waiting
        // while a progress dialog is up.
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return null;
        }
        CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
        return message == null ? null : message.toString();
    }

    private static boolean shows(View root, String text) {
        // startsWith lets a fixed prefix match a longer confirm text.
        return views(root, TextView.class).stream().anyMatch(v -> v.getText().toString().startsWith(text));
    }

    private static Button button(Dialog dialog, int which) {
        return ((AlertDialog) dialog).getButton(which);
    }

    private static <T extends View> List<T> views(Activity activity, Class<T> type) {
        return views(activity.getWindow().getDecorView(), type);
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    /**
     * Pre-order depth-first walk: a parent comes before its children, and children come by index,
     * so list positions follow layout order, which the index lookups above rely on.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }
}
