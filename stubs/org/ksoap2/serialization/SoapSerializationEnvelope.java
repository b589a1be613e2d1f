/*
 * Stand-in, not the real thing: a small replacement for the ksoap2 library (not served here).
 * Writes a SOAP 1.1 request for its SoapObject and reads the reply: a simple result as a String,
 * an array result (or any element with child elements) as a Vector of its items, a Fault as SoapFault.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Writes the request document and reads the reply on the envelope itself, through
 * createRequestData and parseResponse, whereas in ksoap2 these steps belong to the transport
 * classes, which call the envelope's own write and parse methods; the version argument is also
 * ignored here, unlike ksoap2, which writes SOAP 1.0 and 1.2 envelopes as well.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    private SoapObject mRequest;

    private Object mResponse;

    private SoapFault mFault;

    /** Only SOAP 1.1 (VER11) is written. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject request) {
        mRequest = request;
    }

    public Object getResponse() throws SoapFault {
        if (mFault != null) {
            throw mFault;
        }
        return mResponse;
    }

    /** The request document, UTF-8. */
    public byte[] createRequestData() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<v:Envelope xmlns:v=\"").append(ENV).append("\" xmlns:i=\"").append(XSI)
                .append("\"><v:Body><n0:").append(mRequest.mName)
                .append(" xmlns:n0=\"").append(escape(mRequest.mNamespace)).append("\">");
        for (int i = 0; i < mRequest.mPropertyNames.size(); i++) {
            String name = mRequest.mPropertyNames.get(i);
            Object value = mRequest.mPropertyValues.get(i);
            if (value == null) {
                xml.append('<').append(name).append(" i:nil=\"true\"/>");
            } else {
                xml.append('<').append(name).append('>').append(escape(value.toString()))
                        .append("</").append(name).append('>');
            }
        }
        xml.append("</n0:").append(mRequest.mName).append("></v:Body></v:Envelope>");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Reads the reply document: the first element of the Body is a Fault or the method's response. */
    public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(in, null);
        while (parser.next() != XmlPullParser.START_TAG
                || !ENV.equals(parser.getNamespace()) || !"Body".equals(parser.getName())) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("no SOAP Body");
            }
        }
        parser.nextTag();
        if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
            String code = null;
            String string = null;
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                Object value = readValue(parser);
                if ("faultcode".equals(name)) {
                    code = (String) value;
                } else if ("faultstring".equals(name)) {
                    string = (String) value;
                }
            }
            mFault = new SoapFault(code, string);
        } else if (parser.nextTag() == XmlPullParser.START_TAG) {
            mResponse = readValue(parser);
        }
    }

    private static Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
        String type = parser.getAttributeValue(XSI, "type");
        Vector<Object> items = null;
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (items == null) {
                    items = new Vector<Object>();
                }
                items.add(readValue(parser));
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        if (items == null && type != null && type.endsWith("Array")) {
            items = new Vector<Object>();
        }
        if (items != null) {
            return items;
        }
        return nil ? null : text.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
