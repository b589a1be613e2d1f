/*
 * Runs one SOAP 1.1 call on a background thread for either the login or the register method and
 * hands the reply to a SoapListener on the main thread. doInBackground reads the method name from
 * the first argument and maps the remaining arguments by position to request properties. It
 * returns null without a call when the method is unknown or too few arguments are given.
 * Transport, parsing and SOAP-fault failures set mFault, and onPostExecute then calls onError;
 * otherwise it calls onResponse with the raw response. setResponseListener must be called before
 * execute for the outcome to be delivered.
 */
package com.galnovio.unify.account;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

public class SoapAsyncTask extends AsyncTask<Object, Void, Object> {

    /**
     * Method names accepted as the first execute argument; any other name makes doInBackground
     * return null without contacting the server.
     */
    public static final String METHOD_USER_LOGIN = "gfan_user_login";

    public static final String METHOD_USER_REGISTER = "gfan_user_register";

    private static final String TAG = "SoapAsyncTask";

    private static final String NAMESPACE = "urn:xml";

    private static final String REQUEST_URL = "https://passport.example:8089/user_api/xml.php?WSDL";

    private static final String USERNAME = "username";

    private static final String PASSWORD = "password";

    private static final String ISUID = "isuid";

    private static final String CHECKQUES = "checkques";

    private static final String QUESTIONID = "questionid";

    private static final String ANSWER = "answer";

    private static final String EMAIL = "email";

    /**
     * Extra keys that the activities put in their result intents.
     */
    public static final String USER_ID = "userid";

    public static final String USER_NAME = "username";

    private SoapListener mListener;

    // Set in the background; the listener is told on the main thread.
    private boolean mFault;

    /**
     * Set only for a SOAP fault; it stays null for I/O and parser failures, so onError may receive
     * null.
     */
    private String mFaultcode;

    @Override
    protected Object doInBackground(Object... params) {
        Object result = null;
        // A null argument array yields a null result, which reaches onResponse because mFault is
        // still false.
        if (params == null) {
            return result;
        }

        String method = (String) params[0];
        SoapObject request = new SoapObject(NAMESPACE, method);
        if (METHOD_USER_LOGIN.equals(method)) {
            // Login needs seven arguments: the method plus username, password, isuid, checkques,
            // questionid and answer, in that order.
            if (params.length < 7) {
                return result;
            }

            request.addProperty(USERNAME, params[1]);
            request.addProperty(PASSWORD, params[2]);
            request.addProperty(ISUID, params[3]);
            request.addProperty(CHECKQUES, params[4]);
            request.addProperty(QUESTIONID, params[5]);
            request.addProperty(ANSWER, params[6]);
        } else if (METHOD_USER_REGISTER.equals(method)) {
            // Register needs six arguments: the method plus username, password, email, questionid
            // and answer.
            if (params.length < 6) {
                return result;
            }

            request.addProperty(USERNAME, params[1]);
            request.addProperty(PASSWORD, params[2]);
            request.addProperty(EMAIL, params[3]);
            request.addProperty(QUESTIONID, params[4]);
            request.addProperty(ANSWER, params[5]);
        } else {
            return result;
        }

        AndroidHttpTransport httpTransport = new AndroidHttpTransport(REQUEST_URL);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        try {
            // The namespace string is passed as the SOAP action. A failure here leaves no response
            // to read, so the method returns null with mFault set.
            httpTransport.call(NAMESPACE, envelope);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            mFault = true;
            return result;
        } catch (XmlPullParserException e) {
            Log.e(TAG, "XmlPullParserException", e);
            mFault = true;
            return result;
        }

        try {
            // getResponse returns the result object from the response body. A SOAP fault surfaces
            // here as SoapFault and records its faultcode, leaving result null.
            result = envelope.getResponse();
        } catch (SoapFault e) {
            // 出现异常请检查 soap Fault faultcode 代表的意义
            Log.d("SoapFault", "fault " + e);
            mFault = true;
            mFaultcode = e.faultcode;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (mListener != null) {
            if (mFault) {
                mListener.onError(mFaultcode);
            } else {
                mListener.onResponse(result);
            }
        }
    }

    public interface SoapListener {

        public void onResponse(Object result);

        public void onError(String faultcode);
    }

    public void setResponseListener(SoapListener listener) {
        mListener = listener;
    }
}
