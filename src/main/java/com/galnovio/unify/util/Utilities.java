/*
 * Static conversions that return a fallback instead of throwing: UTF-8 string to bytes and back,
 * and string to int or long.
 */
package com.galnovio.unify.util;

import java.io.UnsupportedEncodingException;

public class Utilities
{
    public static byte[] getUTF8Bytes(String s)
    {
        try
        {
            return s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Java requires every runtime to support UTF-8, so this fallback is not reached in
            // practice.
            return null;
        }
    }

    public static String getUTF8String(byte[] b)
    {
        // A null array gives null; getUTF8Bytes has no such check, so a null string there throws.
        if (b == null)
        {
            return null;
        }
        try
        {
            return new String(b, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
    }

    public static int getInt(String s)
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {
            // Any input that cannot be parsed gives 0, the same result as a real "0". This
            // includes null, empty text, and values out of int range such as "3000000000".
            return 0;
        }
    }

    public static long getLong(String s)
    {
        try
        {
            return Long.parseLong(s);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
