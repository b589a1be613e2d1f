/*
 * Downloads one feed's XML and stores the items that are newer than the feed's last_updated time
 * as entry rows through the content resolver. updateTable first reads the feed's last_updated and
 * rss_url values. It then parses the document at that URL with DOM and walks every item element.
 * Each item's pubDate is normalized by PubDateParser.parse and compared as text with last_updated.
 * The static fields keep the values from the most recent call.
 */
package com.galnovio.anews.util;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.galnovio.anews.provider.FeedData;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Fetch {
	/**
	 * Both are reassigned at the start of every updateTable call, so all calls share and overwrite
	 * the same two values.
	 */
	static String mLastUpdate;
	static String mRssUrl;
	private static final String TITLE = "title";
	private static final String DESCRIPTION = "description";
	private static final String LINK = "link";
	private static final String PUBDATE = "pubDate";
	private static final String READFLAG = "readflag";
	private static final String RSSID = "rss_id";
	private static final String SPAN = "span";

	public static void updateTable(Activity activity, long rssId) {

		Cursor cursor = activity.getContentResolver().query(FeedData.RssColumns.CONTENT_URI(rssId), new String[]{"last_updated", "rss_url"}, null, null, null);
		cursor.moveToFirst();
		mLastUpdate = cursor.getString(0);
		// With this baseline, a feed that was never updated takes every dated item after it as
		// new.
		if (mLastUpdate == null) {
			//set a standard value
			mLastUpdate = "2010-01-01 00:00:00";
		}
		mRssUrl = cursor.getString(1);
		cursor.close();

		Document doc = null;
		NodeList nl = null;
		boolean getOk = true;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Coalescing merges CDATA into the neighbouring text, so the child-node loops below
			// read titles and descriptions as plain text nodes.
			dbf.setCoalescing(true);
			dbf.setIgnoringComments(true);
			dbf.setIgnoringElementContentWhitespace(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			URL url = new URL(mRssUrl);
			InputStream in = url.openStream();
			try {
				doc = db.parse(new  InputSource(in));
			} finally {
				in.close();
			}

			nl = doc.getElementsByTagName("item");
		} catch (FactoryConfigurationError e) {
			getOk = false;
			Log.v("Rss_feed FactoryConfigurationError", e.toString());
		} catch (ParserConfigurationException e) {
			getOk = false;
			Log.v("Rss_feed ParserConfigurationException", e.toString());
		} catch (MalformedURLException e) {
			getOk = false;
			Log.v("Rss_feed MalformedURLException", e.toString());
		} catch (SAXException e) {
			getOk = false;
			Log.v("Rss_feed SAXException", e.toString());
		} catch (IOException e) {
			getOk = false;
			Log.v("Rss_feed unknowhost", e.toString());
		} catch (Exception e) {
			getOk = false;
			Log.v("Rss_feed exception", e.toString());
		}
		
		// Any failure above leaves nl null, so this guard makes the method return without writing
		// anything.
		if (getOk) {
			Element itemone;

			int j; 
			int num = nl.getLength(); 

			for (j = 0; j <num; j++) { 
			    ContentValues values = new ContentValues();
			    itemone = (Element) nl.item(j); 
			    StringBuilder strbld = new StringBuilder(); //用于拼接字符串

			    Node pubdateNode = itemone.getElementsByTagName(PUBDATE).item(0);
			    // An item without a date can't be newer than last_updated, so it is not added.
			    if (pubdateNode == null) {
				continue;
			    }
			    String pubdate = PubDateParser.parse(pubdateNode.getTextContent());

			    // When parsing succeeds, both sides are yyyy-MM-dd HH:mm:ss text, so text order is
			    // time order: "2010-01-02 08:00:00" compares greater than "2010-01-01 00:00:00".
			    // mLastUpdate is not changed inside the loop, so every item is tested against the
			    // value read at the start.
			    if (pubdate.compareToIgnoreCase(mLastUpdate) > 0) {
				// Only the item at index 0 moves last_updated, to its own date. If that item has
				// no pubDate or is not newer, the stored time stays as it was.
				if (j == 0) {
				    //update the last_updated time
				    ContentValues conValues = new ContentValues();
				    conValues.put("last_updated", pubdate);		
				    activity.getContentResolver().update(FeedData.RssColumns.CONTENT_URI(rssId), conValues, null, null);
				}
				// A missing title or description element reads as empty text.
				NodeList titleList = itemone.getElementsByTagName(TITLE);
				// When there is no title element, the empty list is kept and the title comes out
				// empty; otherwise the children of the first title element are joined.
				titleList = titleList.getLength() == 0 ? titleList : titleList.item(0).getChildNodes();
				int len = titleList.getLength();
				strbld.delete(0, strbld.length());		
				for (int i = 0; i < len; i++) {
				    // Element children have a null node value, so only text is appended.
				    String str = titleList.item(i).getNodeValue();
				    if (str != null) {
					strbld.append(str);
				    }
				}
				String title = strbld.toString().trim();

				NodeList descriptionList = itemone.getElementsByTagName(DESCRIPTION);
				descriptionList = descriptionList.getLength() == 0 ? descriptionList : descriptionList.item(0).getChildNodes();
				len = descriptionList.getLength();
				strbld.delete(0, strbld.length());
				for (int i = 0; i < len; i++) {
				    String str = descriptionList.item(i).getNodeValue();
				    if (str != null) {
					strbld.append(str);
				    }
				}
				String descrp = strbld.toString().trim();

				NodeList linkList1 = itemone.getElementsByTagName(LINK);
				NodeList linkList2 = itemone.getElementsByTagName(SPAN);
				NodeList lists = null;
				// A link element is used first and a span element second; with neither, lists
				// stays null and the link is empty.
				if (linkList1.getLength() != 0) {
					lists = linkList1.item(0).getChildNodes();
				} else if (linkList2.getLength() != 0) {
					lists = linkList2.item(0).getChildNodes();
				}
				len = lists == null ? 0 : lists.getLength();
				strbld.delete(0, strbld.length());
				for (int i = 0; i < len; i++) { 
					String str = lists.item(i).getNodeValue();
				    if (str != null) {
					strbld.append(str);
				    }
				}
				String link = strbld.toString().trim();

				values.put(TITLE, title);
				values.put(LINK, link);
				values.put(DESCRIPTION, descrp);
				values.put(READFLAG, 0);
				values.put(PUBDATE, pubdate);
				values.put(RSSID, rssId);
				activity.getContentResolver().insert(FeedData.EntryColumns.CONTENT_URI, values);
			    }          
			}
		}
	}
}
