/*
 * Runs the app's main screen: a WebView page displays everything, and native code drives it by
 * calling the page's process(...) and tabError(...) functions through webViewMessage. Searches
 * come from typed text, the barcode scanner, speech or history replay, and all go through
 * scanBirdeye. That call echoes a searching notice, then runs submitSearch on a background thread,
 * which settles the AwsProfile session before submitAuthenticatedSearch fans out background Needle
 * tasks for products, lowest offers, pricing, reviews, inventory and variations. Each task posts
 * its JSON back to the page. The category maps filled at start-up are shared by every search, and
 * a process-wide exception handler turns failures on any thread into page errors.
 */
package com.galranor.birdeye;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galranor.birdeye.model.AwsProfile;
import com.galranor.birdeye.model.CatVolume;
import com.galranor.birdeye.model.DocumentProcessor;
import com.galranor.birdeye.model.OfferJsonProcessor;
import com.galranor.birdeye.model.PricingSummary;
import com.galranor.birdeye.model.SearchHistory;
import com.galranor.birdeye.util.Flog;
import com.galranor.birdeye.util.InventoryPeekerTask;
import com.galranor.birdeye.util.MessageException;
import com.galranor.birdeye.util.OffersHelper;
import com.galranor.birdeye.util.ProductHelper;
import com.galranor.birdeye.util.WebAppInterface;
import com.galranor.birdeye.util.XmlException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

	/**
	 * Request code for the speech recognizer, so onActivityResult can tell its result apart from
	 * the scanner's.
	 */
	private static final int SPEECH_REQUEST_CODE = 0;
	/**
	 * Used both as the camera permission request code and as the activity request code for the
	 * scanner, so onRequestPermissionsResult and onActivityResult each test against this one
	 * value.
	 */
	private static final int ZBAR_CAMERA_PERMISSION = 1;
	private static final String BIRDEYE_VERSION = "1.4";
	private static final String PREFS_NAME = "BirdeyeProfile";
	private Intent scannerIntent = null;
	/**
	 * Category name to id, filled by fillCatNames before fillCatVolumes reads it; passed with
	 * catVolumeMap to every extractProducts call.
	 */
	private Map<String, Long> catNameMap = null;
	private Map<Long, CatVolume> catVolumeMap = null;
	/**
	 * Holds the product only when the last search returned exactly one; otherwise null. It is
	 * written on the main thread after results arrive and read back through getSingleProduct.
	 */
	private JSONObject singleProduct = null;
	/**
	 * SimpleDateFormat keeps mutable state, so it is only used through the synchronized dt, which
	 * background tasks also call.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private WebView webView;
	private EditText editSearch;
	private final Activity myself = this;
	private SharedPreferences settings = null;
	/**
	 * One-shot flag: the back key sets it so the next scanBirdeye does not append the history
	 * entry being replayed, and scanBirdeye clears it when it reads it.
	 */
	private boolean skipHistoryEntry = false;

	@SuppressLint("AddJavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Installed before the layout so exceptions escaping any thread, including Needle
		// background workers, are routed to handleUncaughtException and shown in the page.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				handleUncaughtException(thread, e);
			}
		});

		setContentView(R.layout.activity_main);

		// Setup WebView
		webView = findViewById(R.id.webView);
		ImageView image = findViewById(R.id.imageLogo);
		editSearch = findViewById(R.id.editSearch);

		webView.setWebChromeClient(new WebChromeClient());

		// The same preferences feed AwsProfile.newInstance here and the username comparison in
		// onResume.
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true); // for localStorage
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		// No cache, so the page is fetched fresh on every launch.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Lets the HTTPS page load plain-HTTP resources; the setting only exists from Lollipop
			// on.
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		//noinspection AndroidLintAddJavascriptInterface
		webView.addJavascriptInterface(new WebAppInterface(this, webView), "Android");
 		webView.setWebViewClient(new MainWebViewClient(editSearch));

		// Shown until onPageFinished in the client installed further down hides it.
		final ProgressBar progressBar = findViewById(R.id.webviewProgressBar);
		progressBar.setVisibility(View.VISIBLE);
		webView.loadUrl("https://app.vendor.example/scan1/");

		ImageButton btnSearch = findViewById(R.id.btnSearch);
		ImageButton btnMic = findViewById(R.id.btnMic);

		// Filled on background threads while searches read them
		catVolumeMap = Collections.synchronizedMap(new HashMap<Long, CatVolume>(600));
		catNameMap = Collections.synchronizedMap(new HashMap<String, Long>(32));

		// Built from the saved preferences; the callbacks below capture this instance, including
		// the username test in onPageFinished.
		final AwsProfile awsProfile = AwsProfile.newInstance(settings);

		// Login runs off the main thread; the unsubscribed notice needs the login result, and the
		// page update is posted back to the main thread. Category rates are filled after login in
		// the same worker.
		Needle.onBackgroundThread().execute(new Runnable() {
			@Override
			public void run() {
				awsProfile.login();
				if (awsProfile.isUnsubscribedSession()) {
					Needle.onMainThread().execute(new Runnable() {
						@Override
						public void run() {
							String message = String.format(
								"<h3>Unsubscribed</h3>" +
								"<p>Without a subscription, you get five free scans per day.  You have %d scans remaining.</p>" +
								"<p>Subscribe at <a href=\"https://www.vendor.example\">https://www.vendor.example</a>",
								awsProfile.scansRemaining());
	
							// The HTML is passed as a single-quoted JavaScript string argument to
							// the page's process function.
							webViewMessage("process('error','" + message + "');");
						}
					});
				}
				ProductHelper.fillCatRates(ProductHelper.CATEGORY_RATES);
			}
		});

		// Names must be filled first because fillCatVolumes reads catNameMap to build the volume
		// entries.
		Needle.onBackgroundThread().execute(new Runnable() {
			@Override
			public void run() {
				ProductHelper.fillCatNames(catNameMap);
				ProductHelper.fillCatVolumes(catVolumeMap, catNameMap);
			}
		});

		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the camera permission, the request is made and
				// onRequestPermissionsResult launches the scanner once it is granted; otherwise
				// the scanner starts at once.
				if (ContextCompat.checkSelfPermission(v.getContext(),
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(myself, new String[]{Manifest.permission.CAMERA},
					ZBAR_CAMERA_PERMISSION);
				} else {
					// Created once and reused on later taps.
					if (scannerIntent == null) {
						scannerIntent = new Intent(v.getContext(), FullScannerActivity.class);
					}
					startActivityForResult(scannerIntent, ZBAR_CAMERA_PERMISSION);
				}
			}
		});

		btnMic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

				intent.putExtra(
					RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

				startActivityForResult(intent, SPEECH_REQUEST_CODE);
			}
		});

		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the app with this package name, or its store page if it is not installed.
				startNewActivity(v.getContext(), "com.amazon.sellermobile.android");
			}
		});

		editSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// On key-down, "back" steps through the search history and "enter" submits the search
				boolean handled = true;
				// Only key-down events trigger actions; a key-up of any key still returns true.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {

					if (KeyEvent.KEYCODE_BACK == keyCode) {
						SearchHistory searchHistory =  SearchHistory.getInstance();
						try {
							// Set before the call so scanBirdeye does not re-append the replayed
							// entry. It is reset on failure because scanBirdeye never ran to
							// consume it.
							skipHistoryEntry = true;
							scanBirdeye(searchHistory.back());
						} catch (MessageException ex) {
							skipHistoryEntry = false;
							webViewMessage("process('error','" + ex.getMessage() + "');");
						}

					} else if (KeyEvent.KEYCODE_ENTER == keyCode) {
						scanBirdeye(editSearch.getText());

						// Hides the soft keyboard after submitting; a failure here is only logged.
						InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						try {
							im.hideSoftInputFromWindow(v.getWindowToken(), 0);

						} catch (Exception e) {
							Log.d("E", e.getMessage());
						}

					} else {
						handled = false;
					}
				}
				return handled;
			}
		});

		// Replaces the client set above, adding link routing and the page-finished handling.
		webView.setWebViewClient(new MainWebViewClient(editSearch) {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean responseHandled = false;
				// Any http or https link other than the start page opens in an external viewer,
				// and returning true stops the WebView from loading it. For example, a link to the
				// start page itself, or a non-http URL, stays inside the WebView.
				if (url != null && url.startsWith("http") && ! "https://app.vendor.example/scan1/".equals(url)) {
					view.getContext().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					responseHandled = true;
				}

				return responseHandled;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				// Uses "".equals so a null username does not show the intro; only an empty one
				// does.
				if ("".equals(awsProfile.getUsername())) {
					webViewMessage("process('intro','');");
				}
			}
		});
	}

	/**
	 * Always posts to the main thread, because the failing thread may be a background worker and
	 * the WebView must be driven from the UI thread.
	 */
	public void handleUncaughtException(Thread thread, final Throwable e) {
		Needle.onMainThread().execute(new Runnable() {
			@Override
			public void run() {
				if (e instanceof MessageException) {
					webViewMessage("process('error','" + e.getMessage() + "');");
					Flog.developer("UNCAU", e.toString());
				} else if (e.toString().contains("Request signature")) {
					webViewMessage("process('error','The clock on either your device is off, which interferes with the authentication process.');");
					Flog.developer("REQSG", e.toString());
				} else if (e.getMessage() != null && ! e.getMessage().matches(".*([0-9]|php).*")) {
					webViewMessage("process('error','" + e.getMessage() + "');");
					Flog.developer("STACK", e.toString());
				} else {
					webViewMessage("process('error','An unexpected error occurred.');");
					Flog.developer("UNEXP", e.toString());
				}
			}
		});
	}

	public void startNewActivity(Context context, String packageName) {
		// Returns null when no app with that package is installed, which selects the store
		// fallback below.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packageName));
		}
		// NEW_TASK lets this start from any Context, not only an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public void showMenu(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		popup.setOnMenuItemClickListener(this);
		popup.inflate(R.menu.top_menu);
		popup.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Popup items share onOptionsItemSelected with the options menu.
		return onOptionsItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemProfile:
			startActivity(new Intent(this, ProfileActivity.class));
			break;
		case R.id.itemHistory:
			webViewMessage("process('history','show');");
			break;
		case R.id.itemAboutUs:
			webViewMessage("process('about','" + BIRDEYE_VERSION + "');");
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void selectAll() {

		// Posted to the main thread so it can be called from any thread.
		Needle.onMainThread().execute(new Runnable() {
			@Override
			public void run() {
				editSearch.selectAll();
				editSearch.requestFocus();
			}
		});
	}

	/**
	 * Records the query in SearchHistory unless this is a history replay, then selects the box
	 * text so the next typing replaces it.
	 */
	protected void scanBirdeye(final CharSequence scan) {
		if (skipHistoryEntry) {
			skipHistoryEntry = false;

		} else {
			SearchHistory searchHistory = SearchHistory.getInstance();
			searchHistory.append(scan.toString());
		}
		editSearch.selectAll();

		// HTML-encoded so quotes and angle brackets in the query cannot break the markup of the
		// searching notice.
		final String search = TextUtils.htmlEncode(scan.toString());
		webViewMessage("process('new-search','<p>Searching for &quot;" + search + "&quot; " +
			"<span style=\"position: relative; top: 2px\">" +
			"<img style=\"height: 9px\" src=\"img/spin1.gif\">" +
			"<img style=\"height: 9px\" src=\"img/spin1.gif\">" +
			"<img style=\"height: 9px\" src=\"img/spin1.gif\">" +
			"</span></p>');");

		// submitSearch may block on login and network calls, so it runs off the main thread.
		Needle.onBackgroundThread().execute(new Runnable() {
			@Override
			public void run() {
				submitSearch(scan.toString());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ZBAR_CAMERA_PERMISSION && resultCode == RESULT_OK) {
			// The scanner returns its decoded text in the "scan" extra. When that is null, the box
			// is cleared and no search is started.
			String uid = data.getStringExtra("scan");

			if (uid == null) {
				uid = "";

			} else {
				scanBirdeye(uid);
			}
			editSearch.setText(uid);
		}
		if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			// Only the recognizer's first, highest-ranked result is used.
			String spokenText = results.get(0);
			editSearch.setText(spokenText);
			scanBirdeye(spokenText);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		AwsProfile awsProfile = AwsProfile.getSingleton();
		// Rebuilds the profile when none exists, or when its non-null username differs from the
		// one saved under "galranorUsername", so changes made in ProfileActivity take effect on
		// return.
		if (awsProfile == null || awsProfile.getUsername() != null && ! awsProfile.getUsername().equals(
			settings.getString("galranorUsername", null))){
			AwsProfile.newInstance(settings);
		}
		editSearch.selectAll();
		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ZBAR_CAMERA_PERMISSION:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (myself != null) {
						Intent i = new Intent(this, FullScannerActivity.class);
						startActivityForResult(i, ZBAR_CAMERA_PERMISSION);
					}
				} else {
					Toast.makeText(this, "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Synchronized because the formatter is shared between the main thread and background tasks.
	 */
	public synchronized String dt(long millis) {
		return dateFormat.format(new Date(millis));
	}

	public void submitSearch(final String query) {
		// Recorded before the blank check, so Flog.search holds even an empty query.
		Flog.search = query;

		if (query != null && ! query.trim().equals("")) {
			final AwsProfile awsProfile = AwsProfile.getSingleton();

			// A subscribed session searches directly. An unsubscribed session first consumes one
			// scan through useScan and shows its reply. Any other state goes through a login
			// attempt.
			if (awsProfile != null && awsProfile.isSubscribedSession()) {
				submitAuthenticatedSearch(query, awsProfile);

			} else if (awsProfile != null && awsProfile.isUnsubscribedSession()) {
				String response = awsProfile.useScan();
				webViewMessage("process('error','" + response + "');");
				submitAuthenticatedSearch(query, awsProfile);

			} else {
				// doWork logs in and, on success, refreshes the category maps and rates.
				// thenDoUiRelatedWork then runs on the main thread and decides, from the session
				// state, whether to search or explain what is missing.
				Needle.onBackgroundThread().execute(new UiRelatedTask<AwsProfile>() {
					@Override
					protected AwsProfile doWork() {
						webViewMessage("process('error','Authenticating...');");

						if (awsProfile.login()) {
							webViewMessage("process('warning','Updating local resources...');");
							ProductHelper.fillCatNames(catNameMap);
							ProductHelper.fillCatVolumes(catVolumeMap, catNameMap);
							ProductHelper.fillCatRates(ProductHelper.CATEGORY_RATES);
							webViewMessage("process('error','');");

						} else {
							webViewMessage("process('error','Login failed.');");
						}
						return awsProfile;
					}

					@Override
					protected void thenDoUiRelatedWork(AwsProfile awsProfile) {
						if (awsProfile.isSubscribedSession() || awsProfile.isUnsubscribedSession()) {
							// A session without an access key cannot query product data, so the
							// profile-incomplete notice is shown instead of searching.
							if (awsProfile.getAwsAccessKey() == null) {
								webViewMessage(
									"process('error'," +
									"'<h2>Profile Incomplete</h2>" +
									"<p>Almost done!  You need to configure your AWS credentials on the Acme Bird-Eye website to access data from Amazon&apos;s systems. " +
									"Open <a href=\"https://app.vendor.example/scan1/profile.php\">https://www.vendor.example</a> on any browser, login and fill out the missing fields.</p>" +
									"');");

							} else {
								try {
									if (awsProfile.isUnsubscribedSession()) {
										String response = awsProfile.useScan();
										webViewMessage("process('error','" + response + "');");
									}
									submitAuthenticatedSearch(query, awsProfile);

								} catch (MessageException ex) {
									webViewMessage("process('error','" + ex.getMessage() + "');");
								}
							}
						} else {
							// Configured but not in a session means the login was rejected;
							// unconfigured means first use, so the intro screen is shown.
							if (awsProfile.isConfigured()) {
								webViewMessage(
									"process('error'," + 
									"'<h2>Not Logged In</h2>" +
									"<p>Please choose <em>Account</em> from the menu and verify your name and password.</p>" +
									"<p>These need to match the name and password you set up on the Acme Bird-Eye website.</p>" +
									"');");

							} else {
								webViewMessage("process('intro','');");
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Called from a background thread. UI work is posted through Needle, and every result arrives
	 * in the page through a separate process(...) call, so results can appear in any order.
	 */
	private void submitAuthenticatedSearch(final String query, final AwsProfile awsProfile) {
		try {
			// Queries containing "|" are not written back to the search box; all other queries
			// replace its text on the main thread.
			if (query != null && ! query.contains("|")) {
				Needle.onMainThread().execute(new Runnable() {
					@Override
					public void run() {
						editSearch.setText(query);
					}
				});
			}
			try {
				// Product extraction runs on a pool of up to six threads. thenDoUiRelatedWork
				// receives the array on the main thread, and every later lookup starts from it.
				Needle.onBackgroundThread().withThreadPoolSize(6).execute(new
					UiRelatedTask<JSONArray>() {
						@Override
						protected JSONArray doWork() {
							return ProductHelper.extractProducts(awsProfile, query, catVolumeMap, catNameMap);
						}

						@Override
						protected void thenDoUiRelatedWork(final JSONArray products) {

							long time = System.currentTimeMillis();
							Log.d("extractProducts", System.currentTimeMillis()-time + "ms " + dt(time));

							if (products == null || products.length() == 0) {
								webViewMessage("process('error','<h2>No products found.</h2>');");

							} else {
								time = System.currentTimeMillis();

								// Apostrophes become &apos; so they cannot close the single-quoted
								// JavaScript argument, and each two-character backslash-n sequence
								// in the JSON text becomes a space.
								String productsJson = products.toString()
									.replace("'", "&apos;")
									.replace("\\n", " ");

								webViewMessage("process('products','" + productsJson + "');");

								Log.d("processProducts",  System.currentTimeMillis()-time + "ms " + dt(time));

								// Lowest offer listings for all products are fetched in their own
								// background task. A JSONException leaves the result null, so the
								// page only gets the error message.
								Needle.onBackgroundThread().execute(new UiRelatedTask<JSONArray>() {
									@Override
									protected JSONArray doWork() {
										JSONArray lowestOfferListings = null;

										try {
											lowestOfferListings = ProductHelper.extractLowestOfferListings(awsProfile, products);
											Log.d("Main", lowestOfferListings.toString());

										} catch (JSONException e) {
											webViewMessage("process('error','An error occurred fetching pricing summary.');");
										}
										return lowestOfferListings;
									}

									@Override
									protected void thenDoUiRelatedWork(JSONArray lowestOfferListings) {

										if (lowestOfferListings != null) {
											// Backslashes are doubled so that the JavaScript
											// string literal parses back to the original JSON
											// escapes.
											webViewMessage("process('lowestOfferListings','" + lowestOfferListings.toString()
												.replace("\\", "\\\\").replace("'", "&apos;") + "')");
										}
									}
								});

								// A pricing summary is fetched only when the search returned
								// exactly one product.
								if (products.length() == 1) {
									for (int i = 0; i < products.length(); i++) {
										try {
											final JSONObject product = products.getJSONObject(i);
											Needle.onBackgroundThread().withThreadPoolSize(6).execute(new UiRelatedTask<PricingSummary>() {

												@Override
												protected PricingSummary doWork() {

													PricingSummary pricingSummary=null;
													try {
														pricingSummary = ProductHelper.extractPricing(awsProfile, product, "new");

													} catch (Exception ex) {
														try {
															String asin = product.getString("ASIN");
															// A pricing failure is reported against that
															// product's ASIN as a one-element JSON array, so the
															// page can attach it to the right product.
															webViewMessage("process('product-message','[{\"ASIN\":\"" + asin + "\",\"Message\":\"" + ex.getMessage() + "\"}]');");

														} catch (JSONException ex2) {
															webViewMessage("process('warning','" + ex2.getMessage() + "');");
														}
													}
													return pricingSummary;
												}

												@Override
												protected void thenDoUiRelatedWork(PricingSummary pricingSummary) {
													if (pricingSummary != null) {
														String json = "[" + pricingSummary.toJSON() + "]";
														webViewMessage("process('pricingSummaryTabCounter','" + json + "')");
													}

												}
											});

										} catch (XmlException | JSONException e) {
											webViewMessage("process('error','" + e.getMessage() + "');");

										} catch (MessageException ex) {
											if (ex.getMessage() != null && ! "".equals(ex.getMessage().trim())) {
												webViewMessage("process('error','" + ex.getMessage() + "');");
											} else  {
												webViewMessage("process('error','Sorry.  An error occurred.');");
											}
										}
									}
								}

								// One review-page fetch per product runs on the six-thread pool. A
								// failed fetch or parse only logs and yields null, so nothing is
								// sent for that product.
								for (int i = 0; i < products.length(); i++) {
									try {
										final String asin = products.getJSONObject(i).getString("ASIN");
										final String url = "https://www.amazon.com/product-reviews/" +
											asin + "/ref=acr_dpx_see_all?ie=UTF8&showViewpoints=1";

										Needle.onBackgroundThread().withThreadPoolSize(6).execute(new UiRelatedTask<JSONObject>() {
											@Override
											protected JSONObject doWork() {
												JSONObject reviewObject;
												try {
													long time = System.currentTimeMillis();
													String reviewsHtml = OffersHelper.fetchDocument(url);
													Log.d("fetchReview", System.currentTimeMillis()-time + "ms " + dt(time));

													reviewObject = ProductHelper.extractReview(reviewsHtml);
													if (reviewObject != null) {
														reviewObject.put("ASIN", asin);
														reviewObject.put("ReviewUrl", url);
													}
												} catch (Exception ex) {
													reviewObject = null;
													Log.d("SubmitSearch:review", ex.getMessage());
												}
												
												return reviewObject;
											}

											@Override
											protected void thenDoUiRelatedWork(JSONObject result) {
												if (result != null) {
													webViewMessage("process('review','" + result.toString()
														.replace("\\", "\\\\").replace("'", "&apos;") + "')");
												}
											}
										});

									} catch (JSONException e) {
										Log.d("SubmitSearch:review", e.getMessage());

									} catch (MessageException ex) {
										Log.d("SubmitSearch:review", ex.getMessage());
										// Rethrown after logging, which ends this loop and leaves
										// the callback.
										throw ex;
									}
								}
								try {
									if (products == null || products.length() == 0) {
										singleProduct = null;
										webViewMessage("process('error','Search found no matching products.');");

									} else {
										if (products.length() == 1) {
											singleProduct = products.getJSONObject(0);
											String asin = singleProduct.getString("ASIN");
											// For a single product, singleProduct is kept, and
											// offers on the first page of the "prime" listing are
											// fed to the inventory tab.
											peekInventory(OffersHelper.offersUrl(asin, "prime", 1), singleProduct, awsProfile, "prime");

											String parent = null;
											try {
												// A missing ParentASIN throws and leaves parent
												// null. The variations tab is then skipped, as it is
												// for an empty string.
												parent = singleProduct.getString("ParentASIN");
											} catch (JSONException ex) {
											}
											if (parent != null && parent.length() > 0) {
												fillVariationsTab(parent);
											}
										} else {
											singleProduct = null;
										}
									}
								} catch (JSONException ex) {
									Log.d("SubmitSearch:review", ex.getMessage());
								}
							}
						}
					});

			} catch (MessageException ex) {
				webViewMessage("process('error','" + ex.getMessage() + "');");

			} catch (Exception ex) {
				webViewMessage("process('error','Exception: " + ex.getMessage() + "');");
			}

		} catch (Exception ex) {
			webViewMessage("process('error','" + ex.getMessage() + "');");
		}
	}

	/**
	 * Looks up the parent ASIN through the same extraction as a search, and sends only the first
	 * product found to the page's variations tab.
	 */
	public void fillVariationsTab(final String parentASIN) {
		final AwsProfile awsProfile = AwsProfile.getSingleton();

		Needle.onBackgroundThread().execute(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray products = ProductHelper.extractProducts(awsProfile, parentASIN, catVolumeMap, catNameMap);

  					if (products.length() != 0) {
  						JSONObject product = products.getJSONObject(0);
						webViewMessage("process('variations', '" + product.toString().replace("'","&apos;") +"');");
					}

  				} catch (NullPointerException ex) {
  					webViewMessage("tabError('variations','No matching offers found.');");

  				} catch (Exception ex) {
  					webViewMessage("tabError('variations','Error extracting variations.');");
  				}
			}
		});
	}

	/**
	 * Fetches the offer page, turns it into JSON tagged with tabName, and hands its first ten
	 * offers to InventoryPeekerTask in up to three batches. All batches share one
	 * OfferJsonProcessor, which is told the total offer count.
	 */
	public void peekInventory(final String url, final JSONObject product, final AwsProfile awsProfile, final String tabName) {
		Needle.onBackgroundThread().withThreadPoolSize(4).execute(new Runnable() {
			@Override
			public void run() {
				try {
  					Log.d("peekInventory", "Fetching " + url);
					// Fetching stops once the "olpRefinements" marker has been read.
					String html = OffersHelper.fetchDocumentUntil(url, "olpRefinements");

  					Log.d("peekInventory", "fetched");
					JSONObject offerPage = OffersHelper.extractOfferJson(html);
					offerPage.put("TabName", tabName);
					JSONArray offers = offerPage.getJSONArray("Offers");
  					DocumentProcessor documentProcessor = new OfferJsonProcessor(offers.length(), webView, offerPage);

					// Offering ids are joined with tabs, the trailing tab is dropped, and the
					// string is split back into an array for the task.
					StringBuffer ids = new StringBuffer();
					// The first batch covers offers 0 to 3 and is passed start offset 0.
					int count = Math.min(offers.length(), 4);
					if (count > 0) {
						for (int i = 0; i < count; i++) {
							ids.append(offers.getJSONObject(i).getString("OfferingId"));
							ids.append("\t");
						}
						ids.setLength(ids.length() - 1);

						new InventoryPeekerTask(documentProcessor, awsProfile, product, offers, 0, ids.toString().split("\t")).execute();

					} else {
						webViewMessage("tabError('" + tabName + "','No matching offers found.')");
					}

					// Later batches cover offers 4 to 7 and then 8 to 9. For example, 9 offers
					// give counts min(9,4)=4, min(5,4)=4 and min(1,2)=1, so the batches hold 4, 4
					// and 1 ids at offsets 0, 4 and 8; offers past index 9 are never peeked.
					count = Math.min(offers.length() - 4, 4);
					if (count > 0) {
						ids.setLength(0);

						for (int i = 0; i < count; i++) {
							ids.append(offers.getJSONObject(i+4).getString("OfferingId"));
							ids.append("\t");
						}
						ids.setLength(ids.length()-1);

						new InventoryPeekerTask(documentProcessor, awsProfile, product, offers, 4, ids.toString().split("\t")).execute();
					}

					count = Math.min(offers.length() - 8, 2);
					if (count > 0) {
						ids.setLength(0);

						for (int i = 0; i < count; i++) {
							ids.append(offers.getJSONObject(i+8).getString("OfferingId"));
							ids.append("\t");
						}
						ids.setLength(ids.length()-1);

						new InventoryPeekerTask(documentProcessor, awsProfile, product, offers, 8, ids.toString().split("\t")).execute();
					}

				} catch (NullPointerException ex) {
					// A null anywhere in the fetch or parse, such as a page with no offer JSON, is
					// shown as no matching offers in this tab.
					webViewMessage("tabError('" + tabName + "','No matching offers found.')");

				} catch (MessageException ex) {
					webViewMessage("tabError('" + tabName + "','" + ex.getMessage().replace("'", "&apos;") + "')");

				} catch (Exception ex) {
					webViewMessage("tabError('" + tabName + "','Error extracting offer.')");
				}
			}
		});
	}

	/**
	 * Only way native code talks to the page. The command is posted to the WebView's thread, so
	 * any thread can call it, and the command must be a complete JavaScript statement.
	 */
	private void webViewMessage(final String cmd) {

		webView.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cmd.contains("Image")) {
						System.out
                        	.println("DEBUG: " + cmd);
					}

                    // evaluateJavascript exists from KitKat; older versions run the script through
                    // a javascript: URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    	webView.evaluateJavascript(cmd, null);

                    } else {
                    	webView.loadUrl("javascript:" + cmd);
                    }

				} catch (Exception ex) {
					Log.e("webViewMessage", ex.getMessage());
				}

                // Any command whose text contains "error", including empty error clears, is also
                // sent to Flog.developer.
                if (cmd.contains("error")) {
                    Flog.developer("ERROR", cmd);
                }
			}
		});
	}

 	/**
 	 * Returns the product kept by the last single-result search, or null after any other search.
 	 */
 	public JSONObject getSingleProduct() {
 		return singleProduct;
 	}
}
