package com.galnovio.unify.sendnews;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.galnovio.Until.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.galnovio.stubs.SmsReportStandIn;
import com.galnovio.stubs.StandInServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SmsSendTest {

    /**
     * Shown when the SIM's province has no SMS entry in the configuration.
     */
    private static final String NONSUPPORT = "您所在的地区暂不支持短信支付。";

    /**
     * Filled by the purchase callback, one entry per finished purchase.
     */
    private final List<String> results = new ArrayList<>();
    private Activity activity;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() throws IOException {
        StandInServer.start();
        ShadowSettings.setAirplaneMode(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        // This device id appears in every SMS report.
        telephony.setDeviceId("860000000000001");
    }

    private AlertDialog request(String iccid, int price) {
        telephony.setSimSerialNumber(iccid);
        new SmsSend(activity, (name, paid) -> results.add(name + ":" + paid))
                .sendRequest("cp7", "srv9", "金币", "100金币", price);
        // Idling shows the first dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void mobileSimOfConfiguredProvincePaysBySmsAndReportsEach() {
        String iccid = "89860012130000000001"; // China, mobile (00), province 13
        int before = SmsReportStandIn.reports().size();

        AlertDialog dialog = request(iccid, 4);
        // A price of 4 at 2 yuan per message needs 4 / 2 = 2 messages; each positive press sends
        // one, so the next dialog shows 2 yuan paid and 1 message left.
        assertEquals("您将购买100金币，资费2元/条，需发送2条短信，共4元，由运营商代收。如有疑问请联系客服。\n"
                + "已支付0元，还需发送2条短信。", message(dialog));
        dialog = click(dialog, BUTTON_POSITIVE);
        assertTrue(message(dialog), message(dialog).endsWith("已支付2元，还需发送1条短信。"));
        dialog = click(dialog, BUTTON_POSITIVE);
        assertEquals("金币购买成功！", message(dialog));

        // Reports arrive asynchronously, so this waits for exactly two; both carry the same text
        // with this SIM's serial and device id.
        until("both SMS reported", () -> SmsReportStandIn.reports().size() == before + 2);
        for (SmsReportStandIn.Report report : SmsReportStandIn.reports().subList(before, before + 2)) {
            assertEquals("YD0113,cp7,srv9,000113,0001," + iccid + ",860000000000001,10660113,13,2",
                    report.report);
            assertEquals("1", report.companyId);
        }
        // The callback only runs once the success dialog is closed.
        assertTrue(results.isEmpty());
        click(dialog, BUTTON_POSITIVE);
        assertEquals(List.of("金币:true"), results);
    }

    @Test
    public void backUnknownProvinceAndNoSimEndUnpaidWithoutReports() {
        int before = SmsReportStandIn.reports().size();

        // Backing out of the first dialog ends unpaid without sending anything.
        click(request("89860012130000000001", 4), BUTTON_NEGATIVE);
        assertEquals(List.of("金币:false"), results);

        // unicom (01), province 99 not in the config: its default entry (1 yuan) is shown, then refused
        AlertDialog dialog = request("89860100990000000001", 2);
        // A price of 2 at 1 yuan per message makes two messages.
        assertTrue(message(dialog), message(dialog).contains("资费1元/条，需发送2条短信，共2元"));
        dialog = click(dialog, BUTTON_POSITIVE);
        assertEquals(NONSUPPORT, message(dialog));
        click(dialog, BUTTON_POSITIVE);
        assertEquals(List.of("金币:false", "金币:false"), results);

        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // With the SIM absent, the no-SIM dialog comes only after the purchase is confirmed.
        dialog = click(request(null, 4), BUTTON_POSITIVE);
        assertEquals("没有检测到SIM卡，不能发送短信。", message(dialog));

        // None of the refused or cancelled purchases sent a report.
        assertEquals(before, SmsReportStandIn.reports().size());
    }

    @Test
    public void foreignSimUnknownCarrierAndAirplaneModeGetTheirDialog() {
        AlertDialog dialog = request("89440012130000000001", 4);
        // A foreign SIM is refused by the first dialog itself, before any confirmation.
        assertEquals("您的SIM卡不是中国的SIM卡，不能使用短信支付。", message(dialog));
        click(dialog, BUTTON_POSITIVE);
        assertEquals(List.of("金币:false"), results);

        assertEquals("没有检测到您属于中国某个运营商，请换SIM卡",
                message(request("89860512130000000001", 4)));

        ShadowSettings.setAirplaneMode(true);
        // Airplane mode is refused even with the SIM that paid in the first test.
        assertEquals("当前手机设置为飞行模式，不能发送短信。", message(request("89860012130000000001", 4)));
    }
}
