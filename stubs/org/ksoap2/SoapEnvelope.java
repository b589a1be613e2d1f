/*
 * Stand-in, not the real thing: a small replacement for the ksoap2 library (not served here),
 * with only what the account SDK's SoapAsyncTask calls.
 */
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
}
