/*
 * Fetches an RSS feed named by the launching intent, lists its items and opens a detail screen for
 * a tapped item. onCreate reads the URL and name from the "android.intent.extra.rssItem" bundle,
 * shows a progress dialog and starts a worker thread that runs updateItem, where getItem turns
 * each item element into a map held in mFetched. The worker then posts GUIUPDATEIDENTIFIER to
 * myHandler, which copies mFetched into mList on the main thread and refreshes the adapter. A tap
 * marks the row read and passes its title, link and description text to NewsDetailActivity.
 */
package com.galnovio.anews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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



public class RecommendFeedActivity extends Activity {
    private String mRssUrl = null;
    private String mRssName = null;
    /**
     * Set to 1 by updateItem when fetching or parsing fails; while it is 1, no item maps are
     * built.
     */
    private int mError = 0;
    private ArrayList<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
    /** The items the worker thread parses; the handler hands them to mList on the main thread. */
    private ArrayList<Map<String, Object>> mFetched = new ArrayList<Map<String, Object>>();
    private SimpleAdapter mAdapter;
    private ListView mListView = null;
    /** The dialog of the feed's fetch; onDestroy dismisses it. */
    private ProgressDialog mProgressDialog;
 
	/**
	 * RSS_URL and RSS_NAME are read from the incoming bundle, and TITLE, LINK, DESCRIPTION and
	 * READFLAG are the keys of each item map.
	 */
	public static final String TITLE = "title";
	public static final String LINK = "link";
	public static final String DESCRIPTION = "description";
	public static final String SPAN = "span";
	public static final String RSS_URL = "rss_url";
	public static final String RSS_NAME = "rss_name";
	public static final String PUBDATE = "pubDate";
	public static final String SUBID = "itemid";
	public static final String READFLAG ="readflag";

	protected static final int GUIUPDATEIDENTIFIER = 0x101;
	/**
	 * The handler is created along with the activity on the main thread, so handleMessage runs
	 * there and is the only place mList grows; after a failed fetch mFetched is empty and the list
	 * stays empty.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GUIUPDATEIDENTIFIER:
				mList.addAll(mFetched);
				mAdapter.notifyDataSetChanged();
				
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.itemlist_activity);
		
		Intent it = getIntent();
		if (it != null) {
			Bundle bd = it.getBundleExtra("android.intent.extra.rssItem");
			mRssUrl = bd.getString(RSS_URL);
			mRssName = bd.getString(RSS_NAME);
			
			// The dialog keeps its own window but its content is replaced by the progressbar
			// layout; with dimAmount 0 the screen behind is not darkened even though dimming is
			// flagged.
			final ProgressDialog dialog = mProgressDialog = ProgressDialog.show(this, null, null);
			Window window = dialog.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setContentView(R.layout.progressbar);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.dimAmount = 0f;
			window.setAttributes(lp);
			// The network fetch runs off the main thread, and the message is sent only after
			// updateItem returns, so the handler always sees a complete mFetched.
			new Thread(new Runnable() {
				public void run() {
					updateItem();
					Log.v("RecommendFeedActivity", "runnable progress");
					Message msg = new Message();
					msg.what = GUIUPDATEIDENTIFIER;
					myHandler.sendMessage(msg);
					dialog.dismiss();
				}
			}).start();
			
			// The adapter wraps mList, which only the main thread changes. READFLAG holds a
			// drawable id for the ImageView, and DESCRIPTION holds a Spanned for the TextView.
			mAdapter = new SimpleAdapter(this, mList, R.layout.item_of_mynews,
					new String[] {READFLAG, TITLE, DESCRIPTION }, new int[] {
						R.id.Readflag, R.id.Title, R.id.Descrp });

			this.setTitle(mRssName);

			// Each row fades in over 50 ms while sliding down over 100 ms from one row height
			// above its place, since fromY is -1.0 relative to the row itself.
			AnimationSet set = new AnimationSet(true);

			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(50);
			set.addAnimation(animation);

			animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, 
					Animation.RELATIVE_TO_SELF,	0.0f, 
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(100);
			set.addAnimation(animation);

			// With a delay of 0.5, each row starts half an animation's duration after the row
			// before it.
			LayoutAnimationController controller = new LayoutAnimationController(
					set, 0.5f);
			
			mListView = (ListView) findViewById(R.id.Itemlist);
			mListView.setLayoutAnimation(controller);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// The position indexes mList directly, because that is the same list the
					// adapter displays.
					Map<String, Object> map = mList.get(position);

					ImageView iv = (ImageView) view
							.findViewById(R.id.Readflag);
					// The map keeps the read mark too, so a rebound row still shows it.
					iv.setImageResource(R.drawable.item_read);
					map.put(READFLAG, R.drawable.item_read);
					Intent itemintent = new Intent(
							RecommendFeedActivity.this, NewsDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("title", (String) map.get(TITLE));
					bundle.putString("link", (String) map.get(LINK));
					// the description is stored as a Spanned, not a String
					bundle.putString("description", String.valueOf(map.get(DESCRIPTION)));
					itemintent
							.putExtra("android.intent.extra.rssItem",
									bundle);


					startActivityForResult(itemintent, 0);
				}
			});
			
			
	
		} else {
			Toast.makeText(this, R.string.to_nullofrss,
					Toast.LENGTH_SHORT).show();
		}
		
		
		
	}
	
	
	@Override
	protected void onDestroy() {
		// A fetch still running dismisses its dialog later, after this screen's windows are gone;
		// the dialog goes with the screen instead.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void updateItem() {

		// itemAll stays null when parsing fails, and the mError check below keeps the loop from
		// reading it.
		NodeList itemAll = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Coalescing turns CDATA sections into text merged with the text around them, so a
			// description wrapped in CDATA reads as ordinary text children.
			dbf.setCoalescing(true);
			dbf.setIgnoringComments(true);
			// With external entities off, the parser does not fetch entity content named in the
			// feed; a parser that rejects these features carries on with its defaults.
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the parser does not support these features
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			URL url = new URL(mRssUrl);
			InputStream in = url.openStream();
			Document dom;
			try {
				dom = db.parse(new InputSource(in));
			} finally {
				in.close();
			}
			// Item elements are matched at any depth, in document order.
			itemAll = dom.getElementsByTagName("item");

		} catch (FactoryConfigurationError e) {
			Log.v("Rss_feed FactoryConfigurationError", e.toString());
			mError = 1;
		} catch (ParserConfigurationException e) {
			Log.v("Rss_feed ParserConfigurationException", e.toString());
			mError = 1;
		} catch (MalformedURLException e) {
			Log.v("Rss_feed MalformedURLException", e.toString());
			mError = 1;
		} catch (SAXException e) {
			Log.v("Rss_feed SAXException", e.toString());
			mError = 1;
		} catch (IOException e) {
			Log.v("Rss_feed unknowhost", e.toString());
			mError = 1;
		} catch (Exception e) {
			Log.v("Rss_feed exception", e.toString());
			mError = 1;
		}

		if (mError != 1) {
			Map<String, Object> map;
			// mFetched starts empty and i counts up from 0, so add(i, map) in getItem appends; for
			// three items the maps land at indexes 0, 1 and 2.
			for (int i = 0; i < itemAll.getLength(); i++) {
				map = new HashMap<String, Object>();
				getItem(map, itemAll, i);
			} 
		}
		
	}
	
	
	private void getItem(Map<String, Object> map, NodeList itemAll, int i) {
		String title, descrp, link;
		Node nd;
		Element itemone;
		StringBuilder strbld=new StringBuilder();


		itemone = (Element) itemAll.item(i);
		// Only the first title and description elements are read; a missing one reads as empty.
		// Child elements have a null node value and are skipped, so text "a", <b>, text "c" gives
		// "ac".
		NodeList elementTitle = itemone.getElementsByTagName("title");
		elementTitle = elementTitle.getLength() == 0 ? elementTitle : elementTitle.item(0).getChildNodes();
		int elementTitleLen = elementTitle.getLength();
		strbld.delete(0, strbld.length());
		for (int j = 0; j < elementTitleLen; j++) {
			nd = elementTitle.item(j);
			String tmp = nd.getNodeValue();

			if (tmp != null)
				strbld.append(tmp);
		}
		// Trimming drops the whitespace and newlines that often surround text inside the element.
		title = strbld.toString().trim();
		NodeList elementDescrp = itemone.getElementsByTagName("description");
		elementDescrp = elementDescrp.getLength() == 0 ? elementDescrp : elementDescrp.item(0).getChildNodes();
		int elementDescrpLen = elementDescrp.getLength();
		strbld.delete(0, strbld.length());
		for (int j = 0; j < elementDescrpLen; j++) {
			nd = elementDescrp.item(j);
			String tmp = nd.getNodeValue();

			if (tmp != null)
				strbld.append(tmp);
		}
		descrp = strbld.toString().trim();


		// When an item has no link element, the first span element supplies the link; with
		// neither the link is empty.
		NodeList elementLinkn1 = itemone.getElementsByTagName("link");
		NodeList elementLinkn2 = itemone.getElementsByTagName("span");

		NodeList elementLink = null;
		if (elementLinkn1.getLength() != 0)
			elementLink = elementLinkn1.item(0).getChildNodes();
		else if (elementLinkn2.getLength() != 0)
			elementLink = elementLinkn2.item(0).getChildNodes();
		// A null list means neither element exists and counts as zero children.
		int elementLinkLen = elementLink == null ? 0 : elementLink.getLength();

		strbld.delete(0, strbld.length());
		for (int j = 0; j < elementLinkLen; j++) {
			nd = elementLink.item(j);
			String tmp = nd.getNodeValue();

			if (tmp != null)
				strbld.append(tmp);
		}
		link = strbld.toString().trim();
		map.put(TITLE, title);
		map.put(LINK, link);
		// Html.fromHtml turns the tags in the description into styled text; for example,
		// "<b>New</b> phone" shows "New" in bold, and the adapter binds this Spanned to the Descrp
		// TextView.
		Spanned desSpan=Html.fromHtml(descrp);
		map.put(DESCRIPTION, desSpan);
		// Each new item starts with the unread drawable, and onItemClick replaces it with
		// item_read.
		map.put(READFLAG, R.drawable.item_unread);
		mFetched.add(i, map);
	}
	/**
	 * Shows errorInfo in a dialog whose only button, labelled back, simply closes it.
	 */
	private void Error(String errorInfo) {
		new AlertDialog.Builder(this)
				.setMessage(errorInfo)
				.setNegativeButton(R.string.back,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create().show();
	}
	



}
