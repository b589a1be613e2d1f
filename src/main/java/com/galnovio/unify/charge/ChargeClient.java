/*
 * Sends XML requests over HTTP on AsyncTask worker threads and hands parsed replies to a
 * ChargeClientListener. Each operation method builds an anonymous ClientTask whose OP_* code picks
 * the URL, whose getRequestBody supplies the XML and whose onFinished parses the reply through
 * XMLParser. doInBackground sends POST for a non-empty body and GET otherwise; onPostExecute maps
 * no response or status 300 and above to clientDidFailWithError, 204 to clientNoNeedUpdate, and
 * anything else to onFinished. mThread tracks only the latest task; mSessionKey, set by charge,
 * encrypts only bodies whose shouldAddSessionId returns true, which among the four operations is
 * charge alone.
 */
package com.galnovio.unify.charge;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.galnovio.unify.util.Crypter;
import com.galnovio.unify.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ProxySelector;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

class ChargeClient
{
    /**
     * OP_* values index URLS and come back to listeners as the op argument of clientNoNeedUpdate
     * and clientDidFailWithError, so adding an operation means adding its URL at the matching
     * position.
     */
    public static final int OP_CHARGE = 0;
    public static final int OP_QUERY_CHARGE = 1;
    public static final int OP_SYNC_CARDINFO = 2;
    public static final int OP_QUERY_CHARGE_BY_ORDERID = 3;

    // Indexed by the OP_* codes
    private static final String[] URLS = {
            "http://api.payhost.example/pay/szf/servlet/rechargeRequest",
            "http://api.payhost.example/pay/szf/sdk/queryListServlet",
            "http://apiproduct.cardhost.example/getCardConfig",
            "http://api.payhost.example/pay/szf/sdk/queryServlet"
            };

    /**
     * Error code used when no HTTP status applies: no response at all, an exception from
     * onFinished, or a parser returning null or -1.
     */
    public static final int SC_UNKNOWN = -1;

    /**
     * Listener handed to each task when it is created; changing it does not reach tasks already
     * started.
     */
    private ChargeClientListener mListener;
    private HttpUriRequest mLastOp;
    private String mUserAgent;
    /**
     * Latest started task; cancel and forceCancel act on it, and each new operation overwrites it
     * without stopping the task it replaces.
     */
    private ClientTask mThread;

    /**
     * Encryption key for POST bodies; null until a charge builds its request body, then kept for
     * the client's lifetime.
     */
    private byte[] mSessionKey;
    private static final Crypter sCrypter = new Crypter();

    /**
     * Builds a new client for each task, registering only the http scheme on port 80; routes use
     * proxies chosen by the default ProxySelector.
     */
    private DefaultHttpClient createHttpClient()
    {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("http", sf, 80));

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);

        // Connecting gives up after 30 * 1000 = 30 000 ms, while reads wait up to
        // Integer.MAX_VALUE ms, roughly 24.8 days.
        HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(params, Integer.MAX_VALUE);

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(ccm, params);
        client.setRoutePlanner(new ProxySelectorRoutePlanner(schemeRegistry, ProxySelector.getDefault()));
        return client;
    }

    /**
     * Stops the latest task only if it was started with this listener. Clearing mClientListener
     * first makes every callback helper skip the task, so nothing reaches the listener even if the
     * request has already finished; cancel(true) may also interrupt the worker thread, and any
     * exception it throws is ignored.
     */
    public void cancel(ChargeClientListener listener)
    {
        if (mThread != null && mThread.mClientListener == listener)
        {
            mThread.mClientListener = null;
            try
            {
                mThread.cancel(true);
            }
            catch (Exception e)
            {

            }
            mThread = null;
        }
    }

    /**
     * Like cancel, but stops the latest task whatever listener it holds.
     */
    public void forceCancel()
    {
        if (mThread != null)
        {
            mThread.mClientListener = null;
            try
            {
                mThread.cancel(true);
            }
            catch (Exception e)
            {

            }
            mThread = null;
        }
    }

    /**
     * Swaps each adjacent byte pair in place, e.g. {1, 2, 3, 4} becomes {2, 1, 4, 3}; the length
     * must be even, or b[i + 1] runs past the end.
     */
    private void swapBytes(byte[] b)
    {
        for (int i = 0; i < b.length; i += 2)
        {
            byte o = b[i];
            b[i] = b[i + 1];
            b[i + 1] = o;
        }
    }

    /**
     * Flips every bit of each byte in place with XOR 0xFF, e.g. 0x0F becomes 0xF0.
     */
    private void reverseBits(byte[] b)
    {
        for (int i = 0; i < b.length; i++)
        {
            b[i] = (byte)(b[i] ^ 0xFF);
        }
    }

    /**
     * Starts a charge request and returns at once; the result arrives on the main thread as
     * clientDidCharge with the order_id from the reply, which parseCharge returns as "" when the
     * reply has no pay_result and null for an empty body.
     */
    void charge(final String uid, final String password, final String type,
            final CardInfo cardInfo)
    {
        mThread = new ClientTask(OP_CHARGE, mListener)
        {
            @Override
            protected void onFinished(HttpResponse response) throws Exception
            {
                // A reply that is not the expected XML makes parseCharge throw, and onPostExecute
                // turns that into a SC_UNKNOWN failure carrying the exception message.
                String body = getResponseBodyAsString(response.getEntity());
                System.out.println("charge: " + body);
                String orderId = XMLParser.parseCharge(body);
                clientDidCharge(mClientListener, orderId);
            }

            // Returning true lets doInBackground encrypt this body with mSessionKey.
            @Override
            protected boolean shouldAddSessionId()
            {
                return true;
            }

            @Override
            protected String getRequestBody()
            {
                byte[] b = DigestUtils.md5(Utilities.getUTF8Bytes(uid));
                swapBytes(b);
                reverseBits(b);
                // mSessionKey is set to the bytes of a fixed literal here, inside getRequestBody,
                // because doInBackground checks it only after calling this method, so even the
                // first charge is sent encrypted.
                mSessionKey = "KEY-PLACEHOLDER-".getBytes();
                StringBuilder buf = new StringBuilder();
                buf.append("<request>")
                        .append("<user_id>").append(uid).append("</user_id>")
                        .append("<password>").append(password).append("</password>")
                        .append("<type>").append(type).append("</type>")
                        .append("<pay_type>").append(cardInfo.payType).append("</pay_type>")
                        .append("<card_account>").append(cardInfo.cardAccount).append("</card_account>")
                        .append("<card_password>").append(cardInfo.cardPassword).append("</card_password>")
                        .append("<card_credit>").append(cardInfo.cardCredit).append("</card_credit>")
                        .append("</request>");
                return buf.toString();
            }
        };
        // AsyncTask.execute must be called on the main thread, and each ClientTask instance can
        // run only once, which is why every call builds a new one.
        mThread.execute();
    }

    /**
     * Lists a user's orders. A null list from the parser is reported as a SC_UNKNOWN failure,
     * while a result element with no pay_result children yields an empty list that is delivered as
     * success.
     */
    void queryChargeByUID(final String userId)
    {
        mThread = new ClientTask(OP_QUERY_CHARGE, mListener)
        {
            @Override
            protected void onFinished(HttpResponse response) throws Exception
            {
                String body = getResponseBodyAsString(response.getEntity());
                System.out.println("queryChargeByUID: "+body);

                List<Order> results = XMLParser.parseQueryChargeResult(body);
                if (results == null)
                {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                }
                else
                {
                    clientDidQueryChargeResult(mClientListener, results);
                }
            }

            @Override
            protected boolean shouldAddSessionId()
            {
                // Sent as plain text/xml even after an earlier charge has set mSessionKey.
                return false;
            }

            @Override
            protected String getRequestBody()
            {
                StringBuilder buf = new StringBuilder();
                buf.append("<request>")
                        .append("<user_id>").append(userId).append("</user_id>")
                        .append("</request>");
                return buf.toString();
            }
        };
        mThread.execute();
    }

    /**
     * Sends the caller's card config version as an attribute, e.g. 3 gives <request
     * local_version="3"></request>; a 204 reply becomes clientNoNeedUpdate, a parsed result goes
     * to clientDidSyncCardInfo and a null parse becomes a SC_UNKNOWN failure.
     */
    void syncCardInfo(final int localVersion)
    {
        mThread = new ClientTask(OP_SYNC_CARDINFO, mListener)
        {
            @Override
            protected void onFinished(HttpResponse response) throws Exception
            {
                String body = getResponseBodyAsString(response.getEntity());
                System.out.println("syncCardInfo: "+body);
                CardsVerifications results = XMLParser.parseSyncCardInfoResult(body);
                if (results == null)
                {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                }
                else
                {
                    clientDidSyncCardInfo(mClientListener, results);
                }
            }

            @Override
            protected boolean shouldAddSessionId()
            {
                return false;
            }

            @Override
            protected String getRequestBody()
            {
                StringBuilder buf = new StringBuilder();
                buf.append("<request local_version=\"" + localVersion + "\">")
                        .append("</request>");
                return buf.toString();
            }
        };
        mThread.execute();
    }

    /**
     * Asks for one order's status. Any -1 from the parser, whether from an empty body, a missing
     * pay_result or a status attribute of -1, is reported as a SC_UNKNOWN failure instead of a
     * result.
     */
    void queryChargeResult(final String orderId)
    {
        mThread = new ClientTask(OP_QUERY_CHARGE_BY_ORDERID, mListener)
        {
            @Override
            protected void onFinished(HttpResponse response) throws Exception
            {
                String body = getResponseBodyAsString(response.getEntity());
                System.out.println("queryChargeResult:" + body);
                int result = XMLParser.parseQueryChargeResultByOrderID(body);
                if (result == -1)
                {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                }
                else
                {
                    clientDidQueryChargeResult(mClientListener, result);
                }
            }

            @Override
            protected boolean shouldAddSessionId()
            {
                return false;
            }

            @Override
            protected String getRequestBody()
            {
                StringBuilder buf = new StringBuilder();
                buf.append("<request>")
                        .append("<order_id>")
                        .append(orderId).append("</order_id>")
                        .append("</request>");
                return buf.toString();
            }

        };
        mThread.execute();
    }

    /**
     * Each helper below drops the callback when the listener is null, which is how cancel silences
     * a task that has already completed its request.
     */
    private void clientDidSyncCardInfo(ChargeClientListener listener, CardsVerifications results)
    {
        if (listener != null)
        {
            listener.clientDidSyncCardInfo(this, results);
        }
    }

    private void clientDidQueryChargeResult(ChargeClientListener listener, List<Order> results)
    {
        if (listener != null)
        {
            listener.clientDidQueryChargeResult(this, results);
        }
    }

    private void clientDidQueryChargeResult(ChargeClientListener listener, int result)
    {
        if (listener != null)
        {
            listener.clientDidQueryChargeResult(this, result);
        }
    }

    private void clientDidCharge(ChargeClientListener listener, String orderId)
    {
        if (listener != null)
        {
            listener.clientDidCharge(this, orderId);
        }
    }

    private void clientNoNeedUpdate(ChargeClientListener listener, int op)
    {
        if (listener != null)
        {
            listener.clientNoNeedUpdate(this, op);
        }
    }

    /**
     * message is null for HTTP status failures and for parse results of null or -1.
     */
    private void clientDidFailWithError(ChargeClientListener listener, int op, int error,
            String message)
    {
        if (listener != null)
        {
            listener.clientDidFailWithError(this, op, error, message);
        }
    }

    private String getHttpError(int status)
    {
        return null;
    }

    /**
     * One HTTP exchange per instance. Subclasses override getRequestBody, shouldAddSessionId and
     * onFinished; the defaults send a GET with no body and ignore the reply.
     */
    private class ClientTask extends AsyncTask<Void, Void, HttpResponse>
    {
        private DefaultHttpClient mClient;
        int mOp;
        /**
         * Listener captured at construction; cancel sets it to null to suppress callbacks.
         */
        ChargeClientListener mClientListener;

        protected boolean shouldAddSessionId()
        {
            return true;
        }

        ClientTask(int op, ChargeClientListener listener)
        {
            this.mOp = op;
            this.mClientListener = listener;
        }

        protected void onFinished(HttpResponse response) throws Exception
        {

        }

        protected String getRequestBody()
        {
            return null;
        }

        /**
         * Runs on a worker thread. The body is built first, since charge's override sets
         * mSessionKey while building it; then the request type, optional User-Agent header and
         * entity are chosen and the request is sent. Any exception, including network failure,
         * leaves response null, which onPostExecute reports as "Unknown error".
         */
        @Override
        protected HttpResponse doInBackground(Void... params)
        {
            mClient = createHttpClient();
            HttpResponse response = null;
            try
            {
                final String requestBody = getRequestBody();
                System.out.println("Url: " + URLS[mOp]);
                boolean isPost = !TextUtils.isEmpty(requestBody);
                mLastOp = (isPost ? new HttpPost(URLS[mOp]) :
                    new HttpGet(URLS[mOp]));

                if (!TextUtils.isEmpty(mUserAgent))
                {
                    mLastOp.addHeader("User-Agent", mUserAgent);
                    System.out.println("mUserAgent:" + mUserAgent);
                }

                if (isPost)
                {
                    HttpPost request = (HttpPost) mLastOp;

                    // Encrypted bytes go out with no Content-Type set, while the plain branch
                    // labels the XML as text/xml in UTF-8.
                    if (shouldAddSessionId() && mSessionKey != null)
                    {
                        byte[] encryptedRequestEntity = sCrypter.encrypt(
                            Utilities.getUTF8Bytes(requestBody), mSessionKey);
                        request.setEntity(new ByteArrayEntity(encryptedRequestEntity));
                    }
                    else
                    {
                        StringEntity entity = new StringEntity(requestBody, "UTF-8");
                        entity.setContentType("text/xml; charset=UTF-8");
                        request.setEntity(entity);
                    }
                }
                response = mClient.execute(mLastOp);
            }
            catch (Exception e)
            {
                response = null;
            }

            return response;
        }

        @Override
        protected void onPreExecute()
        {

        }

        /**
         * Runs on the main thread, so every listener callback happens there. Example: status 404
         * calls clientDidFailWithError with error 404, 204 calls clientNoNeedUpdate, and 200
         * reaches onFinished, whose exceptions become SC_UNKNOWN failures with the exception's
         * message.
         */
        @Override
        protected void onPostExecute(HttpResponse response)
        {
            try
            {
                if (response == null)
                {
                    final String errorMessage = "Unknown error";
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN,
                            errorMessage);
                }
                else
                {
                    final int statusCode = response.getStatusLine().getStatusCode();
                    System.out.println("statusCode: " + statusCode);
                    if (statusCode >= 300)
                    {
                        clientDidFailWithError(mClientListener, mOp, statusCode,
                                getHttpError(statusCode));
                    }
                    else if (statusCode == 204)
                    {
                        clientNoNeedUpdate(mClientListener, mOp);
                    }
                    else
                    {
                        try
                        {
                            onFinished(response);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN,
                                e.getLocalizedMessage());
                        }
                    }
                }
            }
            finally
            {
                // Runs on every path, including when a listener callback throws, so the per-task
                // connections are released even then.
                mClient.getConnectionManager().shutdown();
            }
        }

        /**
         * Reads the whole entity into memory 2048 bytes at a time. count starts at 0, so the first
         * pass writes nothing; each later pass writes the previous read, until read returns -1.
         * Any exception returns null rather than partial data.
         */
        byte[] getResponseBody(HttpEntity entity)
        {
            byte[] responseBody = null;
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int count = 0;

                InputStream is = entity.getContent();
                while (count != -1)
                {
                    baos.write(buffer, 0, count);
                    count = is.read(buffer);
                }

                responseBody = baos.toByteArray();
            }
            catch (Exception e)
            {

            }
            return responseBody;
        }

        String getResponseBodyAsString(HttpEntity entity)
        {
            return Utilities.getUTF8String(getResponseBody(entity));
        }
    }

    /**
     * Applies only to tasks started afterwards; a running task keeps the listener it captured.
     */
    void setListener(ChargeClientListener listener)
    {
        mListener = listener;
    }

    ChargeClientListener getListener()
    {
        return mListener;
    }

    public String getUserAgent()
    {
        return mUserAgent;
    }

    /**
     * Read by doInBackground when each request is built, so a change reaches any request not yet
     * built.
     */
    public void setUserAgent(String userAgent)
    {
        mUserAgent = userAgent;
    }
}
