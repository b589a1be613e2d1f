/*
 * Pins how XMLParser reads three kinds of reply: single charge and status replies, order lists,
 * and card configuration. Each test feeds small XML strings and checks the fields read, including
 * how unknown tags, empty or bad numbers, missing elements and null input come out.
 */
package com.galnovio.unify.charge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

    @Test
    public void chargeAndStatusRepliesSkipUnknownTags() throws Exception {
        // Tags before pay_result, even nested ones, are skipped, and the order id comes back
        // trimmed.
        assertEquals("A17", XMLParser.parseCharge(
                "<result><note><x/></note><pay_result order_id=\" A17 \"/></result>"));
        // Without pay_result the id is the empty string; null input gives null.
        assertEquals("", XMLParser.parseCharge("<result/>"));
        assertNull(XMLParser.parseCharge(null));

        assertEquals(203, XMLParser.parseQueryChargeResultByOrderID(
                "<result><note/><pay_result status=\"203\"/></result>"));
        // An empty status reads as 0, while a missing pay_result or null input gives -1, so the
        // two cases stay apart.
        assertEquals(0, XMLParser.parseQueryChargeResultByOrderID("<result><pay_result status=\"\"/></result>"));
        assertEquals(-1, XMLParser.parseQueryChargeResultByOrderID("<result/>"));
        assertEquals(-1, XMLParser.parseQueryChargeResultByOrderID(null));
    }

    @Test
    public void orderListReadsEachOrder() throws Exception {
        // Only pay_result elements become orders; other tags are skipped.
        List<Order> orders = XMLParser.parseQueryChargeResult("<result>"
                + "<pay_result order_id=\"1\" pay_type=\"0\" card_credit=\"5000\" status=\"200\" time=\"1300000000000\"/>"
                + "<other/>"
                + "<pay_result order_id=\"2\" pay_type=\"2\" card_credit=\"x\" status=\"\"/>"
                + "</result>");
        assertEquals(2, orders.size());
        Order first = orders.get(0);
        assertEquals("1", first.orderId);
        assertEquals("0", first.payType);
        assertEquals(5000, first.cardCredit);
        assertEquals(200, first.status);
        assertEquals(1300000000000L, first.time);
        Order second = orders.get(1);
        assertEquals("2", second.orderId);
        // A non-numeric credit, an empty status and a missing time all read as 0.
        assertEquals(0, second.cardCredit);
        assertEquals(0, second.status);
        assertEquals(0, second.time);
        // An empty string gives null rather than an empty list.
        assertNull(XMLParser.parseQueryChargeResult(""));
    }

    @Test
    public void cardConfigKeepsOrderAndReadsBadNumbersAsZero() throws Exception {
        // remote_version becomes version, cards keep document order, and credit stays the raw
        // text.
        CardsVerifications cards = XMLParser.parseSyncCardInfoResult("<result remote_version=\"4\">"
                + "<card name=\"B\" pay_type=\"1\" account_len=\"15\" password_len=\"19\" credit=\"20,50\"/>"
                + "<card name=\"A\" pay_type=\"2\" account_len=\"\" password_len=\"x9\" credit=\"50\"/>"
                + "</result>");
        assertEquals(4, cards.version);
        assertArrayEquals(new String[] {"B", "A"}, cards.getCardNames());
        CardsVerification b = cards.cards.get(0);
        assertEquals("1", b.pay_type);
        assertEquals(15, b.accountNum);
        assertEquals(19, b.passwordNum);
        assertEquals("20,50", b.credit);
        // An empty account_len and "x9" for password_len both read as 0.
        assertEquals(0, cards.cards.get(1).accountNum);
        assertEquals(0, cards.cards.get(1).passwordNum);
        // A result without a version reads as 0; null input gives null.
        assertEquals(0, XMLParser.parseSyncCardInfoResult("<result/>").version);
        assertNull(XMLParser.parseSyncCardInfoResult(null));
    }
}
