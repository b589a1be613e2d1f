/*
 * Keeps one process-wide ChargeClient, created on first use, and forwards each operation to it.
 * redirect points results at a new listener after cancelling the task started for the previous
 * one, and destroy cancels and drops the client so the next call builds a fresh one. Separately,
 * setLastLoginTime and isNeedRelogin track a 30-minute login window.
 */
package com.galnovio.unify.charge;

class SessionManager
{
    private static ChargeClient sClient;
    private static String sUserAgent;

    public static void setLastLoginTime()
    {
        lastLoginTime = System.currentTimeMillis();
    }

    public static boolean isNeedRelogin()
    {
        // TIME_OUT is 1800000 ms, 30 minutes; before any setLastLoginTime call lastLoginTime is 0,
        // so this returns true.
        return System.currentTimeMillis() - lastLoginTime > TIME_OUT;
    }

    private static long lastLoginTime;

    private static final long TIME_OUT = 1800000;

    private static void init()
    {
        sClient = new ChargeClient();
        sClient.setUserAgent(sUserAgent);
    }

    public static void destroy()
    {
        if (sClient != null)
        {
            sClient.cancel(sClient.getListener());
            sClient.setListener(null);
            sClient = null;
        }
    }

    public static void redirect(ChargeClientListener listener)
    {
        if (sClient == null)
        {
            init();
        }

        // Listeners are compared by reference; passing the current listener keeps its running
        // task.
        if (sClient.getListener() != listener)
        {
            sClient.cancel(sClient.getListener());
            sClient.setListener(listener);
        }
    }

    public static ChargeClient getClient()
    {
        if (sClient == null)
        {
            init();
        }
        return sClient;
    }

    public static void  charge(String uid, String password, String type, CardInfo cardInfo)
    {
        if (sClient == null)
        {
            init();
        }
        sClient.charge(uid, password, type, cardInfo);
    }

    public static void queryChargeByUID(String userId)
    {
        if (sClient == null)
        {
            init();
        }
        sClient.queryChargeByUID(userId);
    }

    public static void queryCharge(String orderId)
    {
        if (sClient == null)
        {
            init();
        }
        sClient.queryChargeResult(orderId);
    }

    public static void syncCardInfo(int localVersion)
    {
        if (sClient == null)
        {
            init();
        }
        sClient.syncCardInfo(localVersion);
    }

}
