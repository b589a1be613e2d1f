/*
 * Shows a news article chosen in another screen: the title and link come from the intent's bundle,
 * and the link's host gives a site name. For a known site a worker thread fetches the page, keeps
 * the markup of one article element picked by tag and attribute, and shows it in the WebView under
 * a generated style block and heading. Any other case loads the link directly. Links tapped inside
 * open in the same WebView, and the back key walks its history before leaving the screen.
 */
package com.galnovio.anews;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Parser;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class LoadUrlActivity extends Activity {
	private WebView wv;
	private Button btn_back;
	private String link = null;
	private String title = null;
	private String who;
	private String description = "";
	private Intent myInt = null;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.loadurl_activity);

		wv = (WebView) findViewById(R.id.webview);

		Animation myAnimFadeIn = AnimationUtils.loadAnimation(LoadUrlActivity.this, R.anim.hyperspace_in);
		findViewById(R.id.webview).startAnimation(myAnimFadeIn);

		myInt = getIntent();
		if (myInt != null) {
			// The bundle under "ItemListActivity" is used when present; otherwise the one under
			// "ItemGalleryActivity" is used.
			Bundle be = myInt.getBundleExtra("ItemListActivity") == null ? myInt.getBundleExtra("ItemGalleryActivity")
					: myInt.getBundleExtra("ItemListActivity");
			title = be.getString("title");
			link = be.getString("link");
		}

		// The "read.background" preference picks the tiled body image: the default "1" gives
		// webviewbg1.jpg from the app's assets.
		String bgtype = PreferenceManager.getDefaultSharedPreferences(LoadUrlActivity.this).getString("read.background", "1");

		// The style block is built once here and captured by the UI runnable, which puts it into
		// the generated page's head.
		StringBuilder CSS = new StringBuilder(256);
		CSS.append("<style type=\"text/css\">\n");
		CSS.append("<!--\n");
		CSS.append("body {color:#FFFFFF;background-image:url(file:///android_asset/webviewbg" + bgtype + ".jpg);background-repeat:repeat}\n");
		CSS.append("a:link,a:visited { color:#09F; }\n");
		CSS.append("a:active,a:hover { color:#F60; }\n");
		CSS.append("-->\n");
		CSS.append("</style>\n");

		setTitle(title);

		// The site name is worked out before the thread starts, because the thread reads who, link
		// and title from these fields.
		who = identifyUrl(link);
		// The page is fetched and cut off the main thread; the WebView is loaded back on it.
		new Thread(new Runnable() {
			public void run() {
				// Each branch pairs one site name with the tag, attribute and value of that site's
				// article container; only these names set the flag.
				boolean isLoadData = false;
				if (who.equalsIgnoreCase("sina")) {
					description = htmlparser(link, "div", "id", "artibody");
					isLoadData = true;
				} else if (who.equalsIgnoreCase("163")) {
					description = htmlparser(link, "div", "id", "endText");
					isLoadData = true;
				} else if (who.equalsIgnoreCase("qq")) {
					description = htmlparser(link, "div", "id", "Cnt-Main-Article-QQ");
					isLoadData = true;
				} else if (who.equalsIgnoreCase("sohu")) {
					description = htmlparser(link, "div", "class", "text clear");
					isLoadData = true;
				} else if (who.equalsIgnoreCase("chinanews")) {
					description = htmlparser(link, "div", "class", "left_zw");
					isLoadData = true;
				} else if (who.equalsIgnoreCase("xinhuanet")) {
					description = htmlparser(link, "div", "id", "Content");
					isLoadData = true;
				} else if (who.equalsIgnoreCase("people")) {
					description = htmlparser(link, "div", "id", "p_content");
					isLoadData = true;
				} else if (who.equalsIgnoreCase("cnr")) {
					description = htmlparser(link, "td", "class", "link01 f14 l18");
					isLoadData = true;
				} else if (who.equalsIgnoreCase("ifeng")) {
					description = htmlparser(link, "div", "id", "artical_real");
					isLoadData = true;
				} else if (who.equalsIgnoreCase("yesky")) {
					description = htmlparser(link, "div", "class", "ArticleCnt");
					isLoadData = true;
				} else if (who.equalsIgnoreCase("zol")) {
					description = htmlparser(link, "div", "class", "Al_12");
					isLoadData = true;
				}
				// This is a final copy so the inner runnable can capture the choice.
				final boolean loadData = isLoadData;
				runOnUiThread(new Runnable() {
					public void run() {
						// An empty extract, or an unknown site, shows the original page instead.
						if (loadData && (!description.equalsIgnoreCase(""))) {
							StringBuilder html = new StringBuilder(description.length() + 200);
							html.append("<html><head><title>").append(title)
									.append("</title>\n").append(CSS).append("</head><body>")
									.append("<h1>" + title + "</h1>").append(description)
									.append("</body></html>");
							// The article link is the base URL, so relative links and images in
							// the extracted markup resolve against the original page.
							wv.loadDataWithBaseURL(link, html.toString(), "text/html", "UTF-8", null);
						} else {

							wv.loadUrl(link);
						}
					}
				});
			}
		}).start();
		
		// These settings are applied after the thread has started; they turn off JavaScript and
		// the saving of passwords and form data, and allow zoom.
		wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings webSettings = wv.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(false);
		webSettings.setSupportZoom(true);

		wv.setWebViewClient(new WebViewClient() {
			// Loading the URL into this view and returning true keeps every followed link inside
			// the WebView.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}

	/**
	 * Fetches _url, decodes it as GBK and keeps the nodes with tag TagName whose attribute
	 * Attribute has the value Value. It returns their HTML, or "" when nothing matches or parsing
	 * throws.
	 */
	private String htmlparser(String _url, String TagName, String Attribute, String Value) {
		String descrip = "";
		Parser parser;
		NodeList nodeList = null;
		try {
			parser = new Parser();
			parser.setURL(_url);
			parser.setEncoding("GBK");
			nodeList = parser.parse(new AndFilter(new TagNameFilter(TagName), new HasAttributeFilter(Attribute, Value)));
			if (nodeList.size() > 0) {
				for (int i = 0; i < nodeList.size(); i++) {
					// Each pass overwrites the result, so with three matching elements only the
					// third one's markup is returned.
					descrip = nodeList.elementAt(i).toHtml();
				}
			} else
				return descrip;
		} catch (ParserException e) {
			Log.v("LoadUrl", e.toString());
		}
		return descrip;
	}

	/**
	 * Returns the host label that sits just before the last ".com", ".cn" or ".net" in the URL.
	 */
	public String identifyUrl(String _url) {
		String who;
		try {
			// Reverses the URL so the host's last suffix is read first. For "news.sina.com.cn" the
			// reversed text "nc.moc.anis.swen" matches the first branch with group 3 "anis",
			// giving "sina"; a ".cn" or ".net" host fills group 6 or 9 instead.
			Pattern p = Pattern.compile("((\\w+\\.)?moc\\.(\\w+))|((\\w+\\.)?nc\\.(\\w+))|((\\w+\\.)?ten\\.(\\w+))");
			Matcher m = p.matcher(new StringBuffer(_url).reverse().toString());
			if (m.find()) {
				// Only the branch that matched has a non-null label group: group 3 for ".com",
				// group 6 for ".cn", group 9 for ".net".
				String host = m.group(3) != null ? m.group(3) : m.group(6) != null ? m.group(6) : m.group(9);
				who = new StringBuffer(host).reverse().toString();
			} else {
				// An empty name matches no site branch, so the page is loaded directly.
				who = "";
			}
			Log.v("LoadUrlActivity", "who=" + who);
		} catch (Exception e) {
			// On a failure the whole URL is returned, and it equals no site name.
			who = _url;
			Log.v("LoadUrlActivity", who + e.toString());
		}
		return who;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back goes to the WebView's previous page; only when it has no history does the activity
		// handle the key as usual.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& wv.canGoBack()) {
			wv.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
