/*
 * Parses ChargeClient's XML replies with an XmlPullParser. Every method expects a root <result>
 * whose direct children are either the one element it reads attributes from, pay_result or card,
 * or other elements that skipUnknownTag passes over; the known element must be empty, because the
 * code moves straight to its end tag. A null or empty body returns null, or -1 for the status
 * parser, and any structural mismatch throws from require or nextTag, which ChargeClient reports
 * as a failure.
 */
package com.galnovio.unify.charge;

import android.text.TextUtils;

import com.galnovio.unify.util.Utilities;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class XMLParser
{
    /**
     * Starting on a START_TAG, advances event by event through text and nested elements until an
     * END_TAG with the same name, leaving the parser there for the caller's require.
     */
    private static void skipUnknownTag(XmlPullParser parser)
            throws Exception
    {
        String tag = parser.getName();
        while (parser.next() > 0)
        {
            int eventType = parser.getEventType();
            if (eventType == XmlPullParser.END_TAG &&
                    parser.getName().equals(tag))
            {
                break;
            }
        }
    }

    /**
     * Reads an attribute with no namespace; a missing one becomes "" and values are trimmed, so
     * callers never receive null.
     */
    private static String getAttributeValue(XmlPullParser parser, String attName)
    {
        String value = parser.getAttributeValue("", attName);
        return value == null ? "" : value.trim();
    }

    /**
     * Returns the order_id of the last pay_result child, "" if none appears or the attribute is
     * missing, and null for an empty body. Example: <result><pay_result order_id=" 42 "/></result>
     * gives "42".
     */
    public static String parseCharge(String body) throws Exception
    {
        if (!TextUtils.isEmpty(body))
        {
            XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlParser.setInput(new StringReader(body));
            String result = null;
            xmlParser.nextTag();
            // The root must be result with no namespace, or require throws.
            xmlParser.require(XmlPullParser.START_TAG, "", "result");
            result = "";
            // nextTag skips whitespace between children; the loop stops at the first END_TAG,
            // which must then be </result>.
            while (xmlParser.nextTag() == XmlPullParser.START_TAG)
            {
                String itemName = xmlParser.getName();
                xmlParser.require(XmlPullParser.START_TAG, "", itemName);

                if ("pay_result".equals(itemName))
                {
                    result = getAttributeValue(xmlParser, "order_id");
                    // pay_result must be empty: non-whitespace text inside makes nextTag throw,
                    // and a child tag fails the require below.
                    xmlParser.nextTag();// </pay_result>
                }
                else
                {
                    skipUnknownTag(xmlParser);
                }
                xmlParser.require(XmlPullParser.END_TAG, "", itemName);
            }
            xmlParser.require(XmlPullParser.END_TAG, "", "result");
            return result;
        }
        return null;
    }

    /**
     * Returns one Order per pay_result in document order, an empty list when the root has none,
     * and null for an empty body; status, card_credit and time are converted by Utilities.getInt
     * and getLong.
     */
    public static List<Order> parseQueryChargeResult(String body) throws Exception
    {
        if (!TextUtils.isEmpty(body))
        {
            XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlParser.setInput(new StringReader(body));
            List<Order> results = null;
            Order result = null;
            xmlParser.nextTag();
            xmlParser.require(XmlPullParser.START_TAG, "", "result");
            // The list is created only after the root check passes, so a wrong root throws instead
            // of returning an empty list.
            results = new ArrayList<Order>();
            while (xmlParser.nextTag() == XmlPullParser.START_TAG)
            {
                result = new Order();
                String itemName = xmlParser.getName();
                xmlParser.require(XmlPullParser.START_TAG, "", itemName);
                if ("pay_result".equals(itemName))
                {
                    result.orderId = getAttributeValue(xmlParser, "order_id");
                    result.payType = getAttributeValue(xmlParser, "pay_type");
                    result.cardCredit = Utilities.getInt(getAttributeValue(xmlParser, "card_credit"));
                    result.status = Utilities.getInt(getAttributeValue(xmlParser, "status"));
                    result.time = Utilities.getLong(getAttributeValue(xmlParser, "time"));
                    results.add(result);
                    xmlParser.nextTag();// </pay_result>
                }
                else
                {
                    skipUnknownTag(xmlParser);
                }
                xmlParser.require(XmlPullParser.END_TAG, "", itemName);
            }
            xmlParser.require(XmlPullParser.END_TAG, "", "result");
            return results;
        }
        return null;
    }

    /**
     * Returns the status of the last pay_result, or -1 for an empty body or no pay_result.
     * Example: <result><pay_result status="2"/></result> gives 2.
     */
    public static int parseQueryChargeResultByOrderID(String body) throws Exception
    {
        if (!TextUtils.isEmpty(body))
        {
            XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlParser.setInput(new StringReader(body));
            int result = -1;
            xmlParser.nextTag();
            xmlParser.require(XmlPullParser.START_TAG,"","result");
            while(xmlParser.nextTag() == XmlPullParser.START_TAG)
            {
                String itemName = xmlParser.getName();
                xmlParser.require(XmlPullParser.START_TAG,"",itemName);

                if("pay_result".equals(itemName))
                {
                    result = Utilities.getInt(getAttributeValue(xmlParser, "status"));
                    xmlParser.nextTag();// </pay_result>
                }
                else
                {
                    skipUnknownTag(xmlParser);
                }
                xmlParser.require(XmlPullParser.END_TAG,"",itemName);
            }
            xmlParser.require(XmlPullParser.END_TAG,"","result");
            return result;
        }
        return -1;
    }

    /**
     * Reads remote_version from the root and one CardsVerification per card child, in order;
     * credit stays a trimmed string while account_len and password_len become ints.
     */
    public static CardsVerifications parseSyncCardInfoResult(String body) throws Exception
    {
        if (!TextUtils.isEmpty(body))
        {
            XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlParser.setInput(new StringReader(body));
            CardsVerifications results = null;
            CardsVerification result = null;
            xmlParser.nextTag();
            xmlParser.require(XmlPullParser.START_TAG, "", "result");
            results = new CardsVerifications();
            // remote_version must be read here, while the parser still sits on <result>; after
            // nextTag its attributes are no longer available.
            results.version = Utilities.getInt(getAttributeValue(xmlParser, "remote_version"));
            while (xmlParser.nextTag() == XmlPullParser.START_TAG)
            {
                result = new CardsVerification();
                String itemName = xmlParser.getName();
                xmlParser.require(XmlPullParser.START_TAG, "", itemName);
                if ("card".equals(itemName))
                {
                    result.name = getAttributeValue(
                            xmlParser, "name");
                    result.pay_type = getAttributeValue(
                            xmlParser, "pay_type");
                    result.accountNum = Utilities.getInt(getAttributeValue(
                            xmlParser, "account_len"));
                    result.passwordNum = Utilities.getInt(getAttributeValue(
                            xmlParser, "password_len"));
                    result.credit =  getAttributeValue(xmlParser, "credit");

                    results.cards.add(result);
                    // card must be empty as well; its end tag is checked by the require below.
                    xmlParser.nextTag();// </card>
                }
                else
                {
                    skipUnknownTag(xmlParser);
                }
                xmlParser.require(XmlPullParser.END_TAG, "", itemName);
            }
            xmlParser.require(XmlPullParser.END_TAG, "", "result");
            return results;
        }
        return null;
    }
}
