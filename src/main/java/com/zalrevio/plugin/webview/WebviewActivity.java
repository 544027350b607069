/*
 * Hosts a full-screen WebView built from a JSON string passed in the "param" intent extra. Its
 * "url" is loaded, and its "navBar", "refresh", "share" and "isShowRefresh" entries style one of
 * two title bars and their back, close, share and refresh buttons. Every button click goes through
 * onClick, which steps back through page history, closes the screen, shows the share popup or
 * refreshes. The share popup is a four-column grid whose targets and order come from the share
 * JSON, and each target hands off to the WeChat, QQ or Weibo plugin singletons or to the
 * clipboard. Closing sends a local broadcast, and when it comes from the back key with no history
 * or from page script, it can also run a callback in the Cordova activity.
 */
package com.zalrevio.plugin.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevio.core.L;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.MWebview;
import com.zalrevio.plugin.mqq.MQQ;
import com.zalrevio.plugin.mweixin.MWeixin;
import com.zalrevio.plugin.sinaweibo.MSinaWeibo;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
@SuppressWarnings("JavascriptInterface")
public class WebviewActivity extends Activity implements OnClickListener {

	private static final String TAG = "WebviewActivity";
	/**
	 * Share target codes; the same values appear in the "sortOrder" array of the share JSON and
	 * select each grid cell's label, icon and action.
	 */
	private static final int WEIXIN_FRIEND_SHARE_TYPE = 1;
	private static final int WEIXIN_PYQ_SHARE_TYPE = 2;
	private static final int QQ_FRIEND_SHARE_TYPE = 3;
	private static final int QQ_ZOME_SHARE_TYPE = 4;
	private static final int WEIBO_SHARE_TYPE = 5;
	private static final int LINK_SHARE_TYPE = 6;
	private WebView mWebView;
	/**
	 * Parsed launch parameters; read again in closeWebview for the "bindCallMethod" callback.
	 */
	private JSONObject paramJsonObject;
	/**
	 * Set only when the launch JSON has a "refresh" object; when null, the refresh button just
	 * reloads the page.
	 */
	private JSONObject refreshJson;
	/**
	 * A null value hides both share buttons, so showSharePop is never reached without a share
	 * object.
	 */
	private JSONObject shareJson;
	private TextView tvTitleOne;
	private TextView tvTitleTwo;
	private ProgressBar mProgressBar;
	/**
	 * A non-empty value stops onPageFinished from replacing the bar title with the page's own
	 * title.
	 */
	private String barTitle;
	/**
	 * Default grid order 1 to 6; replaced in place by "sortOrder" on each share tap that supplies
	 * one.
	 */
	private List<Integer> mShareSortOrderList = new ArrayList<Integer>() {
		{
			add(WEIXIN_FRIEND_SHARE_TYPE);
			add(WEIXIN_PYQ_SHARE_TYPE);
			add(QQ_FRIEND_SHARE_TYPE);
			add(QQ_ZOME_SHARE_TYPE);
			add(WEIBO_SHARE_TYPE);
			add(LINK_SHARE_TYPE);
		}
	};
	/**
	 * Created lazily on the first share tap and reused afterwards, together with
	 * mShareRecyclerView.
	 */
	private SharePopWindow mSharePopWindow;
	private RecyclerView mShareRecyclerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setContentView(ResourceUtils.layout("wb_activity_webview"));
		mWebView = (WebView) findViewById(ResourceUtils.id("webview"));
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);// 设置适应移动端 DOM缓存
		// Page script can call the @JavascriptInterface methods of this activity (only
		// closeWebview) as webView.closeWebview().
		mWebView.addJavascriptInterface(this, "webView");

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// optString yields an empty barTitle when "navBar" has no title, so the loaded
				// page's title fills both bars.
				if (TextUtils.isEmpty(barTitle)) {
					tvTitleOne.setText(view.getTitle());
					tvTitleTwo.setText(view.getTitle());
				}
			}

		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// A value of 100 hides the bar; any lower value shows it again and moves it, so
				// each new navigation reappears from its first progress event.
				if (newProgress == 100) {
					// 加载完毕
					mProgressBar.setVisibility(View.GONE);
				} else {
					// 加载中
					if (mProgressBar.getVisibility() == View.GONE) {
						mProgressBar.setVisibility(View.VISIBLE);
					}
					mProgressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		try {
			paramJsonObject = new JSONObject(intent.getStringExtra("param"));
			mWebView.loadUrl(paramJsonObject.getString("url"));
		} catch (JSONException e) {
			L.d(TAG, "open webview fail :" + e.getMessage());
			// A null object means the extra itself did not parse, so the activity closes. If only
			// "url" is missing, the object exists, setup continues and no page is loaded.
			if (paramJsonObject == null) {
				finish();
				return;
			}
		}

		shareJson = paramJsonObject.optJSONObject("share");
		JSONObject barJson = paramJsonObject.optJSONObject("navBar");
		View barOne = findViewById(ResourceUtils.id("bar_one"));
		tvTitleOne = (TextView) findViewById(ResourceUtils
				.id("tv_title_one"));
		TextView tvBackOne = (TextView) findViewById(ResourceUtils
				.id("tv_back_one"));
		TextView tvCloseOne = (TextView) findViewById(ResourceUtils
				.id("tv_close_one"));
		TextView tvShareOne = (TextView) findViewById(ResourceUtils
				.id("tv_share_one"));
		TextView tvRefreshOne = (TextView) findViewById(ResourceUtils
				.id("tv_refresh_one"));

		RelativeLayout barTwo = (RelativeLayout) findViewById(ResourceUtils
				.id("bar_two"));
		tvTitleTwo = (TextView) findViewById(ResourceUtils
				.id("tv_title_two"));
		TextView tvBackTwo = (TextView) findViewById(ResourceUtils
				.id("tv_back_two"));
		TextView tvCloseTwo = (TextView) findViewById(ResourceUtils
				.id("tv_close_two"));
		TextView tvShareTwo = (TextView) findViewById(ResourceUtils
				.id("tv_share_two"));
		TextView tvRefreshTwo = (TextView) findViewById(ResourceUtils
				.id("tv_refresh_two"));

		mProgressBar = (ProgressBar) findViewById(ResourceUtils
				.id("progress"));

		tvBackOne.setOnClickListener(this);
		tvCloseOne.setOnClickListener(this);
		tvShareOne.setOnClickListener(this);
		tvRefreshOne.setOnClickListener(this);
		tvBackTwo.setOnClickListener(this);
		tvCloseTwo.setOnClickListener(this);
		tvShareTwo.setOnClickListener(this);
		tvRefreshTwo.setOnClickListener(this);

		// Refresh buttons show by default. When hidden, the share buttons are resized to 45dp and
		// pinned right to take their place, e.g. 45dp at density 3.0 gives 135 px.
		if (!paramJsonObject.optBoolean("isShowRefresh", true)) {
			tvRefreshOne.setVisibility(View.GONE);
			tvRefreshTwo.setVisibility(View.GONE);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							45, getResources().getDisplayMetrics()),
					LayoutParams.MATCH_PARENT);
			param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			tvShareOne.setLayoutParams(param);
			tvShareTwo.setLayoutParams(param);
			barOne.invalidate();
			barTwo.invalidate();
		}

		if (shareJson == null) {
			tvShareOne.setVisibility(View.GONE);
			tvShareTwo.setVisibility(View.GONE);
		}

		// Any exception in here, such as Color.parseColor rejecting a malformed color string,
		// skips all remaining bar and refresh styling and is only logged.
		try {
			if (barJson != null) {
				// A left-gravity horizontal ClipDrawable reveals a share of the solid color in
				// step with the progress level, e.g. progress 40 shows the left 40% in green
				// "#1cbd27" by default.
				mProgressBar.setProgressDrawable(new ClipDrawable(
						new ColorDrawable(Color.parseColor(barJson.optString("barProgressColor", "#1cbd27"))), Gravity.LEFT, ClipDrawable.HORIZONTAL));
				barTitle = barJson.optString("barTitle");
				// 1 shows the first bar; any other value, including the default 0, shows the
				// second. Without a "navBar" object, both keep their layout visibility.
				int barPosition = barJson.optInt("barPosition", 0);
				String barColor = barJson.optString("barColor");
				String barButtonColor = barJson.optString("barButtonColor");
				// setTextSize treats this value as sp, defaulting to 18.
				int barTitleSize = barJson.optInt("barFontSize", 18);

				if (barPosition == 1) {
					barOne.setVisibility(View.VISIBLE);
					barTwo.setVisibility(View.GONE);
				} else {
					barOne.setVisibility(View.GONE);
					barTwo.setVisibility(View.VISIBLE);
				}

				if (!TextUtils.isEmpty(barColor)) {
					barOne.setBackgroundColor(Color.parseColor(barColor));
					barTwo.setBackgroundColor(Color.parseColor(barColor));
				}

				if (!TextUtils.isEmpty(barButtonColor)) {
					tvBackOne.setTextColor(Color.parseColor(barButtonColor));
					tvCloseOne.setTextColor(Color.parseColor(barButtonColor));
					tvShareOne.setTextColor(Color.parseColor(barButtonColor));
					tvRefreshOne.setTextColor(Color.parseColor(barButtonColor));
					tvBackTwo.setTextColor(Color.parseColor(barButtonColor));
					tvCloseTwo.setTextColor(Color.parseColor(barButtonColor));
					tvShareTwo.setTextColor(Color.parseColor(barButtonColor));
					tvRefreshTwo.setTextColor(Color.parseColor(barButtonColor));
				}

				tvTitleOne.setText(barJson.optString("barTitle"));
				tvTitleTwo.setText(barJson.optString("barTitle"));
				tvTitleOne.setTextSize(barTitleSize);
				tvTitleTwo.setTextSize(barTitleSize);

				if (!TextUtils.isEmpty(barJson.optString("barTitleColor"))) {
					tvTitleOne.setTextColor(Color.parseColor(barJson.optString("barTitleColor")));
					tvTitleTwo.setTextColor(Color.parseColor(barJson.optString("barTitleColor")));
				}
			}

			// Text takes precedence over an icon. With "title" set, both refresh buttons show it
			// at 80dp wide; otherwise they show the bitmap at "iconPath" if it decodes.
			refreshJson = paramJsonObject.optJSONObject("refresh");
			if (refreshJson != null) {
				String txt = refreshJson.optString("title");
				// titleColor defaults to black and fontSize to 16 sp; both apply only to the text
				// variant.
				String titleColor = refreshJson.optString("titleColor", "#000000");
				int fontSize = refreshJson.optInt("fontSize", 16);
				LayoutParams twoParams = tvRefreshTwo.getLayoutParams();
				LayoutParams oneParams = tvRefreshOne.getLayoutParams();
				if (!TextUtils.isEmpty(txt)) {
					tvRefreshTwo.setText(txt);
					tvRefreshTwo.setTextColor(Color.parseColor(titleColor));
					tvRefreshTwo.setTextSize(fontSize);
					twoParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							80, getResources().getDisplayMetrics());
					twoParams.height = LayoutParams.MATCH_PARENT;

					tvRefreshOne.setText(txt);
					tvRefreshOne.setTextColor(Color.parseColor(titleColor));
					tvRefreshOne.setTextSize(fontSize);
					oneParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							80, getResources().getDisplayMetrics());
					oneParams.height = LayoutParams.MATCH_PARENT;
				} else {
					// A missing or undecodable file gives null, leaving the refresh buttons as the
					// layout defines them.
					Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getAbsolutePath(refreshJson.optString("iconPath")));
					if (bitmap != null) {
						BitmapDrawable btmDrawable = new BitmapDrawable(bitmap);
						// setCompoundDrawables draws with the drawable's own bounds, so an
						// explicit 50×50dp box is required or nothing would show.
						btmDrawable.setBounds(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								50, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										50, getResources().getDisplayMetrics()));
						tvRefreshTwo.setCompoundDrawables(null, btmDrawable, null, null);
						tvRefreshTwo.setText("");

						tvRefreshOne.setCompoundDrawables(null, btmDrawable, null, null);
						tvRefreshOne.setText("");
					}
				}
				// Layout params are reapplied on both paths so the width changes from the text
				// branch take effect.
				tvRefreshTwo.setLayoutParams(twoParams);
				tvRefreshTwo.invalidate();

				tvRefreshOne.setLayoutParams(oneParams);
				tvRefreshOne.invalidate();
			}
		} catch (Exception e) {
			L.d(TAG, e.getMessage());
		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceUtils.id("tv_back_one")
				|| id == ResourceUtils.id("tv_back_two")) {
			back();
		} else if (id == ResourceUtils.id("tv_close_one")
				|| id == ResourceUtils.id("tv_close_two")) {
			// Unlike closeWebview, the close button does not run "bindCallMethod"; it only
			// broadcasts and finishes.
			sendCloseBroadReceiver();
			finish();
		} else if (id == ResourceUtils
				.id("tv_share_one")
				|| id == ResourceUtils
				.id("tv_share_two")) {
			if (shareJson != null) {
				// A supplied sortOrder fully replaces the list, e.g. [6,1] yields two cells, copy
				// link then WeChat friend. Duplicates are kept as separate cells.
				JSONArray jsonArray = shareJson
						.optJSONArray("sortOrder");
				if (jsonArray != null) {
					mShareSortOrderList.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						mShareSortOrderList
								.add(jsonArray.optInt(i));
					}
				}
			}
			showSharePop(mShareSortOrderList, shareJson);
		}

		else if (id == ResourceUtils
				.id("tv_refresh_one")
				|| id == ResourceUtils
				.id("tv_refresh_two")) {
			// Without a refresh URL the current page reloads. With one, "target" 2 (the default)
			// opens it through an ACTION_VIEW intent outside this screen, and any other value
			// loads it in this WebView.
			if (refreshJson == null
					|| TextUtils.isEmpty(refreshJson
							.optString("url"))) {
				mWebView.reload();
			} else {
				if (refreshJson.optInt("target", 2) == 2) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(refreshJson
							.optString("url"));
					intent.setData(content_url);
					startActivity(intent);
				} else {
					mWebView.loadUrl(refreshJson
							.optString("url"));
				}
			}
		}
	}

	/**
	 * 显示分享框
	 * 
	 * @param shareSortOrderList
	 */
	private void showSharePop(final List<Integer> shareSortOrderList, final JSONObject shareJson) {
		// One-time popup setup: inflate the share layout, wire the cancel button and give the grid
		// four columns.
		if (mSharePopWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(ResourceUtils.layout("wb_pop_share"), null);
			mSharePopWindow = new SharePopWindow(this, view);
			mShareRecyclerView = (RecyclerView) view.findViewById(ResourceUtils
					.id("rc_share"));


			// 取消按钮
			view.findViewById(ResourceUtils.id("tv_share_cancel")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSharePopWindow.dismiss();
				}
			});
			GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
			mShareRecyclerView.setLayoutManager(gridLayoutManager);
			mShareRecyclerView.addItemDecoration(new SpacesItemDecoration(0,
					45));
		}

		// A fresh adapter is set on every call so it captures the current order list and share
		// JSON.
		mShareRecyclerView
				.setAdapter(new RecyclerView.Adapter<ViewHolder>() {

					@Override
					public ViewHolder onCreateViewHolder(ViewGroup parent,
							int viewType) {
						return new ViewHolder(
								LayoutInflater
										.from(WebviewActivity.this)
										.inflate(ResourceUtils.layout("wb_item_share"),
												null));
					}

					@Override
					public void onBindViewHolder(ViewHolder holder,
							int position) {

						// Each position maps straight to a share code from the list, so the grid
						// has exactly as many cells as the list has entries.
						final int shareType = shareSortOrderList
								.get(position);

						if (shareType == WEIXIN_FRIEND_SHARE_TYPE) {
							holder.tv.setText("微信好友");
							holder.img.setBackgroundResource(ResourceUtils.drawable("wb_share_wechat"));
						} else if (shareType == WEIXIN_PYQ_SHARE_TYPE) {
							holder.tv.setText("微信朋友圈");
							holder.img.setBackgroundResource(ResourceUtils.drawable("wb_share_pyq"));
						} else if (shareType == QQ_FRIEND_SHARE_TYPE) {
							holder.tv.setText("QQ好友");
							holder.img.setBackgroundResource(ResourceUtils.drawable("wb_share_qq"));
						} else if (shareType == QQ_ZOME_SHARE_TYPE) {
							holder.tv.setText("QQ空间");
							holder.img.setBackgroundResource(ResourceUtils.drawable("wb_share_qzone"));
						} else if (shareType == WEIBO_SHARE_TYPE) {
							holder.tv.setText("微博");
							holder.img.setBackgroundResource(ResourceUtils.drawable("wb_share_weibo"));
						} else if (shareType == LINK_SHARE_TYPE) {
							holder.tv.setText("复制链接");
							holder.img.setBackgroundResource(ResourceUtils.drawable("wb_share_link"));
						}

						// Holders are recycled, so the click listener is reassigned on every bind
						// to match the cell's current shareType.
						holder.getConvertView().setOnClickListener(
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										mSharePopWindow.dismiss();
										String shareWebpageUrl;
										// An empty or absent "webpageUrl" falls back to the URL
										// currently shown in the WebView.
										if (TextUtils
												.isEmpty(shareJson
														.optString("webpageUrl"))) {
											shareWebpageUrl = mWebView.getUrl();
										} else {
											shareWebpageUrl = shareJson
													.optString("webpageUrl");
										}
										final String shareTitle = shareJson
												.optString("title");
										final String shareDescription = shareJson
												.optString("description");
										final String shareThumbData = shareJson
												.optString("thumbData");
										// WeChat targets first check the client is installed and
										// show a toast if not. Otherwise the share runs on a new
										// thread with scene 0 for friends and 1 for moments.
										if (shareType == WEIXIN_FRIEND_SHARE_TYPE) {
											if (!MWeixin.mWeixin
													.isInstalled()) {
												Toast.makeText(
														WebviewActivity.this,
														"请安装微信客户端", Toast.LENGTH_SHORT)
														.show();
											} else {
												final String shareUrl = shareWebpageUrl;
												new Thread() {
													@Override
													public void run() {
														try {
															JSONArray jsonArray = getWeixinShareJson(
																	shareTitle,
																	shareDescription,
																	shareUrl,
																	shareThumbData,
																	0);
															// The static isToast flag on each plugin is set just
															// before its share call.
															MWeixin.isToast = true;
															MWeixin.mWeixin.shareWeb(
																	jsonArray);
														} catch (Exception e) {
															L.d(TAG,
																	"微信好友分享失败:"
																			+ e.getMessage());
														}
													};
												}.start();
											}

										} else if (shareType == WEIXIN_PYQ_SHARE_TYPE) {
											if (!MWeixin.mWeixin
													.isInstalled()) {
												Toast.makeText(
														WebviewActivity.this,
														"请安装微信客户端", Toast.LENGTH_SHORT)
														.show();
											} else {
												final String shareUrl = shareWebpageUrl;
												new Thread() {
													@Override
													public void run() {
														try {

															JSONArray jsonArray = getWeixinShareJson(
																	shareTitle,
																	shareDescription,
																	shareUrl,
																	shareThumbData,
																	1);
															MWeixin.isToast = true;
															MWeixin.mWeixin.shareWeb(
																	jsonArray);
														} catch (Exception e) {
															L.d(TAG,
																	"微信朋友圈分享失败:"
																			+ e.getMessage());
														}
													};
												}.start();
											}

										} else if (shareType == QQ_FRIEND_SHARE_TYPE) {
											// QQ friend and QQ zone shares run directly on the UI
											// thread with this activity. Their results return
											// through onActivityResult.
											MQQ.isToast = true;
											MQQ.mqq.shareToQQ(
													WebviewActivity.this,
													MQQ.mqq.getQQFriendParams(
															1, shareWebpageUrl,
															shareTitle,
															shareDescription,
															shareThumbData));
										} else if (shareType == QQ_ZOME_SHARE_TYPE) {
											MQQ.isToast = true;
											MQQ.mqq.shareToZone(
													WebviewActivity.this,
													MQQ.mqq.getQQZoneParams(
															0, shareWebpageUrl,
															shareTitle,
															shareDescription,
															shareThumbData));
										} else if (shareType == WEIBO_SHARE_TYPE) {
											final String shareUrl = shareWebpageUrl;
											new Thread() {
												@Override
												public void run() {
													try {
														MSinaWeibo.isToast = true;
														MSinaWeibo.mMSinaWeibo.shareWeb(
																getWeiboShareJson(
																		shareTitle,
																		shareDescription,
																		shareUrl,
																		shareThumbData));
													} catch (Exception e) {
														L.d(TAG,
																"微博分享失败:"
																		+ e.getMessage());
													}
												};
											}.start();

										} else if (shareType == LINK_SHARE_TYPE) {
											// Copy link puts the resolved URL on the clipboard as
											// unlabeled plain text and confirms with a toast.
											ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
											cmb.setPrimaryClip(ClipData.newPlainText(null, shareWebpageUrl));
											Toast.makeText(WebviewActivity.this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
										}
									}
								});

					}

					@Override
					public int getItemCount() {
						return shareSortOrderList.size();
					}
				});

		// Dims the whole activity window to half alpha while the popup shows. The dismiss listener
		// restores full alpha using the same attributes object.
		final WindowManager.LayoutParams wlBackground = getWindow().getAttributes();
		wlBackground.alpha = 0.5f; // 0.0-1.0
		getWindow().setAttributes(wlBackground);
		mSharePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				wlBackground.alpha = 1f; // 0.0-1.0
				getWindow().setAttributes(wlBackground);

			}
		});
		// The popup is anchored to the view with id "ll" and placed at the bottom center of the
		// screen.
		mSharePopWindow.showAtLocation(findViewById(ResourceUtils.id("ll")),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Builds the two-element array [share object, scene] passed to MWeixin.shareWeb; the thumb
	 * path goes under "thumbData".
	 */
	private JSONArray getWeixinShareJson(String title, String desc, String url,
			String thumbPath, int sence) {
		JSONArray jsonArray = new JSONArray();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("webpageUrl", url);
			jsonObject.put("title", title);
			jsonObject.put("description", desc);
			jsonObject.put("thumbData", thumbPath);
			jsonArray.put(jsonObject);
			jsonArray.put(sence);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	/**
	 * Same share object as getWeixinShareJson but without the trailing scene value, for
	 * MSinaWeibo.shareWeb.
	 */
	private JSONArray getWeiboShareJson(String title, String desc, String url,
			String thumbPath) {
		JSONArray jsonArray = new JSONArray();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("webpageUrl", url);
			jsonObject.put("title", title);
			jsonObject.put("description", desc);
			jsonObject.put("thumbData", thumbPath);
			jsonArray.put(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only these three request codes are forwarded to Tencent with the QQ share listener;
		// every other result is ignored here.
		switch (requestCode) {
		case 11101:
		case 10102:
		case 10103:
			Tencent.onActivityResultData(requestCode, resultCode, data,
					MQQ.mqq.getQqShareListener());
			break;
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * Walks back through WebView history first, and closes the screen only when there is no
	 * earlier page.
	 */
	private void back() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			closeWebview();
		}
	}

	/**
	 * Reached from the back button, the back key or page script. It runs the optional
	 * "bindCallMethod" callback, broadcasts the close and finishes.
	 */
	@JavascriptInterface
	public void closeWebview() {
		if (!TextUtils.isEmpty(paramJsonObject
				.optString("bindCallMethod"))) {
			// The callback string is prefixed with "javascript:" so loading it runs script in the
			// Cordova activity rather than navigating.
			callJsMethod("javascript:"
					+ paramJsonObject.optString("bindCallMethod"));
		}
		sendCloseBroadReceiver();
		finish();
	}

	/**
	 * Posts to the UI thread because closeWebview can be invoked from the JavaScript bridge
	 * thread. It does nothing when no MWebview plugin instance exists.
	 */
	private void callJsMethod(final String loadUrl) {
		runOnUiThread(new Runnable() {

			private CordovaActivity ca;

			@Override
			public void run() {
				if (MWebview.mMWebview != null) {
					ca = (CordovaActivity) MWebview.mMWebview.cordova
							.getActivity();
					ca.loadUrl(loadUrl);
				}
			}
		});

	}

	/**
	 * Local broadcast of MWebview.ACTION_CLOSE, seen only by receivers registered with
	 * LocalBroadcastManager in this process.
	 */
	private void sendCloseBroadReceiver() {
		Intent intent = new Intent(MWebview.ACTION_CLOSE);
		LocalBroadcastManager.getInstance(WebviewActivity.this)
				.sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		// Detaches the WebView from its parent before destroy() and clears the field so it cannot
		// be used again.
		if (mWebView != null) {
			((ViewGroup) mWebView.getParent()).removeView(mWebView);

			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}

	/**
	 * Holds the root view of one share cell, used to receive its click, plus its label and icon
	 * views looked up once.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {

		private View mConvertView;

		public TextView tv;

		public ImageView img;

		public ViewHolder(View itemView) {
			super(itemView);
			mConvertView = itemView;
			tv = (TextView) itemView.findViewById(ResourceUtils.id("tv_share_name"));
			img = (ImageView) itemView.findViewById(ResourceUtils.id("img_share"));
		}

		public View getConvertView() {
			return mConvertView;
		}
	}
}
