package com.galnovio.anews.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PubDateParser {
    public static final DateFormat PUBDATE_DATEFORMAT1 = new SimpleDateFormat("EEE', 'd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US);

    public static final DateFormat PUBDATE_DATEFORMAT2 = new SimpleDateFormat("EEE', 'd' 'MMM' 'yyyy' 'HH:mm:ss' 'z", Locale.US);
    
    public static final DateFormat PUBDATE_DATEFORMAT3 = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");

    public static final DateFormat PUBDATE_DATEFORMAT4 = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.CHINESE);

    public static String parse(String pubDate) {
	    Date date = null;
	    String dateString = null;
	    // try standard EEE', 'd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z
	    if (date == null) {
		try {
		    date = PUBDATE_DATEFORMAT1.parse(pubDate);
		} catch (ParseException e) {}
	    }
	    // try standard EEE', 'd' 'MMM' 'yyyy' 'HH:mm:ss' 'z
	    if (date == null) {
		try {
		    date = PUBDATE_DATEFORMAT2.parse(pubDate);
		} catch (ParseException e) {}
	    }
	    // try standard yyyy-MM-dd HH:mm:ss
	    if (date == null) {
		try {
		    // a plain date is read in the same zone it is written out in
		    PUBDATE_DATEFORMAT3.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		    date = PUBDATE_DATEFORMAT3.parse(pubDate);
		} catch (ParseException e) {}
	    }
	    if (date == null) {
		dateString = pubDate;
	    } else {
		PUBDATE_DATEFORMAT4.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		dateString = PUBDATE_DATEFORMAT4.format(date);
	    }
	    return dateString;
    }
}
