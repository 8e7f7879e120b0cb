package ir.lorlebex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Requests to this host never reach the network: AppClient.shouldInterceptRequest answers them
   * from assets or from the api proxy.
   */
  private static final String HOST = "appassets.androidplatform.net";
  /**
   * Compared against the main view's URL with the fragment cut off, so index.html#cart still
   * counts as home when gating bridge replies and lorlebex commands.
   */
  private static final String HOME = "https://appassets.androidplatform.net/index.html";

  /**
   * Portal stack, oldest first; the last entry is the visible view, and app is shown only when the
   * list is empty.
   */
  private final ArrayList<WebView> views = new ArrayList<>();
  private WebView app;
  private FrameLayout content;
  private LinearLayout bar;
  private TextView title;
  private TextView domain;
  private Button invoice;
  private Typeface iran;
  private ShopBridge shop;
  /**
   * Last receipt URL reported to the home page, used by returned() to skip reporting the same
   * receipt again once no portal is open.
   */
  private String lastReceipt;
  private String styleScript;
  /**
   * Pending file chooser callback; it must be answered exactly once, so a replaced callback gets
   * null and onActivityResult clears it after answering.
   */
  private ValueCallback<Uri[]> photoCallback;
  private boolean paying = false;
  /**
   * Set by prepareAccount when the opened URL carries the login marker; it enables accountPage
   * injection and accountReady.
   */
  private boolean authPortal;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // If the font fails to load, iran stays null and text and button keep the default typeface.
    try { iran = Typeface.createFromAsset(getAssets(), "IRANSansWeb.ttf"); } catch (Exception ignored) {}
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.WHITE);
    // Pads root by the system window insets so the bar and content sit clear of the status and
    // navigation bars; consuming them keeps children from padding again.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    bar = new LinearLayout(this);
    bar.setPadding(dp(7), dp(5), dp(7), dp(5));
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setBackgroundColor(0xfff4f8ff);
    Button back = button("برگشت");
    back.setOnClickListener(view -> back());
    bar.addView(back);
    LinearLayout labels = new LinearLayout(this);
    labels.setOrientation(LinearLayout.VERTICAL);
    labels.setGravity(Gravity.RIGHT);
    title = text("هانوکس", 14);
    domain = text("", 10);
    domain.setTypeface(Typeface.DEFAULT);
    labels.addView(title);
    labels.addView(domain);
    bar.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    invoice = button("فاکتور PDF");
    invoice.setOnClickListener(view -> printInvoice());
    // Stays hidden until updateBar sees a receipt URL on the top portal.
    invoice.setVisibility(View.GONE);
    bar.addView(invoice);
    Button home = button("خانه");
    home.setOnClickListener(view -> {
      // During a payment, home aborts it and notifies the page; otherwise it closes all portals
      // without telling the page anything.
      if (paying) stoppedPayment();
      else closePortals();
    });
    bar.addView(home);
    bar.setVisibility(View.GONE);
    root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    content = new FrameLayout(this);
    // Height 0 with weight 1 lets the content frame take all the space left under the bar.
    root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);

    app = new WebView(this);
    configure(app);
    // Only the main view turns content access back on after configure switched it off; portals
    // keep it off.
    app.getSettings().setAllowContentAccess(true);
    app.setWebViewClient(new AppClient());
    app.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // An earlier chooser still waiting is answered with null first, so the page is never left
        // hanging.
        if (photoCallback != null) photoCallback.onReceiveValue(null);
        photoCallback = callback;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("image/*");
        pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"});
        // The request code must match the one checked in onActivityResult. If no app can handle
        // the intent, the callback is dropped and false tells WebView no chooser was shown.
        try { startActivityForResult(pick, 41); return true; } catch (Exception ignored) { photoCallback = null; return false; }
      }
    });
    // Replies from the bridge only go to the bundled home page
    shop = new ShopBridge(this, (id, payload) -> runOnUiThread(() -> {
      // The reply runs only while the main view is still on HOME, fragment ignored; on any other
      // page it is dropped. The id is quoted as a JS string and the payload inserted as its JSON
      // text.
      if (!isFinishing() && app.getUrl() != null && HOME.equals(app.getUrl().split("#")[0]))
        app.evaluateJavascript("window.lorlebexNativeReply(" + JSONObject.quote(id) + "," + payload.toString() + ")", null);
    }));
    app.addJavascriptInterface(shop, "LorlebexShop");
    content.addView(app, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    app.loadUrl(HOME);
    getWindow().setStatusBarColor(Color.WHITE);
    getWindow().setNavigationBarColor(Color.WHITE);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    CookieManager.getInstance().setAcceptCookie(true);
  }

  /**
   * Rounds to whole pixels, e.g. dp(7) at density 2.0 gives 14 and at density 1.5 gives 11 (10.5
   * rounded).
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  private TextView text(String value, int size) {
    TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(0xff1c4b85);
    if (iran != null) view.setTypeface(iran); return view;
  }

  private Button button(String value) {
    Button button = new Button(this); button.setText(value); button.setTextSize(10);
    button.setAllCaps(false); button.setTextColor(0xff1264df); button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(dp(7), 0, dp(7), 0);
    if (iran != null) button.setTypeface(iran); return button;
  }

  /**
   * Baseline for both the main and portal views: JavaScript and DOM storage on, file and content
   * access off, no mixed content, no saved form data.
   */
  private void configure(WebView view) {
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSafeBrowsingEnabled(true);
    settings.setSaveFormData(false);
    view.setBackgroundColor(Color.WHITE);
  }

  private boolean own(Uri uri) {
    // Exact host match over https only; http, or any subdomain other than www, is not own.
    return "https".equals(uri.getScheme()) && ("shop.example".equals(uri.getHost()) || "www.shop.example".equals(uri.getHost()));
  }

  private boolean receipt(String url) {
    if (url == null) return false;
    Uri uri = Uri.parse(url);
    // A receipt is an own-host https URL whose path contains /order-received/; null gives false.
    return own(uri) && uri.getPath() != null && uri.getPath().contains("/order-received/");
  }

  private void note(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

  /**
   * Top of the stack, or the main view when no portal is open.
   */
  private WebView active() { return views.isEmpty() ? app : views.get(views.size() - 1); }

  // Opens a new web view stacked on top of the current one
  private WebView portal() {
    // The current top is hidden before the push, so only the new view is visible.
    active().setVisibility(View.GONE);
    WebView next = new WebView(this);
    configure(next);
    WebSettings settings = next.getSettings();
    // Multiple windows are enabled so gateway popups arrive in onCreateWindow and become further
    // portals.
    settings.setSupportMultipleWindows(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    next.setWebViewClient(new PortalClient());
    next.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onCreateWindow(WebView opener, boolean dialog, boolean gesture, Message message) {
        // Without a user gesture only own-host pages may open a window; returning false refuses
        // it.
        if (!gesture) {
          String sourceUrl = opener.getUrl();
          if (sourceUrl == null || !own(Uri.parse(sourceUrl))) return false;
        }
        // Pushes another portal and hands it to the opener through the transport message, which
        // must be sent for the window to open.
        WebView peer = portal();
        ((WebView.WebViewTransport) message.obj).setWebView(peer);
        message.sendToTarget();
        return true;
      }
      // Only a close of the top view acts; a window closing from lower in the stack is ignored.
      @Override public void onCloseWindow(WebView window) { if (window == active()) { if (paying) stoppedPayment(); else popPortal(); } }
    });
    views.add(next);
    content.addView(next, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    bar.setVisibility(View.VISIBLE);
    // Resets the bar to the default title until updateBar sees the first finished page.
    title.setText("هانوکس");
    domain.setText("");
    invoice.setVisibility(View.GONE);
    return next;
  }

  private void closePortals() {
    paying = false;
    // Each portal is stopped, detached and destroyed, so none of them can be reused afterwards.
    for (WebView view : views) { view.stopLoading(); content.removeView(view); view.destroy(); }
    views.clear();
    bar.setVisibility(View.GONE);
    app.setVisibility(View.VISIBLE);
    // Flushing writes cookies such as the shop sign-in to storage before control returns to the
    // home page.
    CookieManager.getInstance().flush();
  }

  private void popPortal() {
    // A no-op on an empty stack, so a stray close window cannot remove the main view.
    if (views.isEmpty()) return;
    WebView old = views.remove(views.size() - 1);
    content.removeView(old);
    old.destroy();
    // After the removal active() is the next portal down, or app when the stack emptied.
    active().setVisibility(View.VISIBLE);
    if (views.isEmpty()) bar.setVisibility(View.GONE);
    else updateBar(active(), active().getUrl());
  }

  private void back() {
    // Order matters: a payment is aborted first, then a receipt page closes every portal, then
    // history goes back, and only then is the portal popped.
    if (!views.isEmpty()) {
      if (paying) { stoppedPayment(); return; }
      WebView current = active();
      if (receipt(current.getUrl())) closePortals();
      else if (current.canGoBack()) current.goBack();
      else popPortal();
      return;
    }
    // With no portals the home page decides; a result of "false", from a missing hook or the hook
    // itself, finishes the activity, and any other result keeps it open.
    app.evaluateJavascript("typeof window.lorlebexBack==='function'?window.lorlebexBack():false", value -> {
      if ("false".equals(value)) finish();
    });
  }

  @Override public void onBackPressed() { back(); }

  private void updateBar(WebView source, String url) {
    // Updates from views below the top and null URLs are ignored, so a background page cannot
    // change the bar.
    if (source != active() || url == null) return;
    Uri uri = Uri.parse(url);
    domain.setText(uri.getHost() == null ? "" : uri.getHost());
    // Title chosen in order: receipt, then own host, then any other host.
    title.setText(receipt(url) ? "رسید سفارش هانوکس" : own(uri) ? "خرید و حساب هانوکس" : "پرداخت امن");
    invoice.setVisibility(receipt(url) ? View.VISIBLE : View.GONE);
  }

  private void printInvoice() {
    WebView current = active();
    // Printing is offered only while the top portal shows a receipt page.
    if (!receipt(current.getUrl())) { note("فاکتور پس از ثبت سفارش در دسترس است."); return; }
    PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
    manager.print("Lorlebex-Invoice", current.createPrintDocumentAdapter("Lorlebex-Invoice"), new PrintAttributes.Builder().build());
  }

  private void dial(Uri uri) {
    try { startActivity(new Intent(Intent.ACTION_DIAL, uri)); }
    catch (Exception ignored) { note("شماره‌گیر در دسترس نیست."); }
  }

  private void external(Uri uri) {
    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
    catch (Exception ignored) { note("برنامه مناسب این لینک پیدا نشد."); }
  }

  // True when a payment flow lands back on the checkout or cart page without a gateway result
  private boolean checkoutReturn(String url) {
    Uri uri = Uri.parse(url);
    String path = uri.getPath();
    return paying && own(uri) && uri.getQueryParameter("wc-api") == null && uri.getQueryParameter("Authority") == null
      && uri.getQueryParameter("Status") == null && ("/checkout/".equals(path) || "/checkout".equals(path) || "/cart/".equals(path));
  }

  private void stoppedPayment() {
    // closePortals clears paying before the home page is told, so its handler sees no payment in
    // progress.
    closePortals();
    app.evaluateJavascript("window.lorlebexPaymentStopped()", null);
  }

  private void returned(String url) {
    // Non-receipts are ignored. A repeat of the last receipt is skipped only when no portal is
    // open, so the same receipt from a still-open portal still closes it; onPageStarted and
    // onPageFinished may both call this for one load.
    if (!receipt(url) || (url.equals(lastReceipt) && views.isEmpty())) return;
    lastReceipt = url;
    closePortals();
    app.evaluateJavascript("window.lorlebexPaymentReturned(" + JSONObject.quote(url) + ")", null);
  }

  private void printAppInvoice() {
    PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
    manager.print("Lorlebex-Invoice", app.createPrintDocumentAdapter("Lorlebex-Invoice"), new PrintAttributes.Builder().build());
  }

  // Injects the app font and a compact stylesheet into the shop's own pages
  private void styleOwned(WebView view, String sourceUrl) {
    // Only own-host pages are styled; gateway and other pages stay untouched.
    if (!own(Uri.parse(sourceUrl))) return;
    // The script is built once and cached; if the font is missing or exceeds 100000 bytes, styling
    // is skipped and retried on the next page because styleScript stays null.
    if (styleScript == null) try {
      String css = "@font-face{font-family:LorlebexIran;src:url(data:font/woff2;base64,"
        + Base64.encodeToString(read(getAssets().open("IRANSansWeb.woff2"), 100000), Base64.NO_WRAP)
        + ")}body,input,button,select,textarea,h1,h2,h3,h4,label{font-family:LorlebexIran,Tahoma,sans-serif!important}header,.accordion-wrapper,.breadcrumb-area,.elementor-452,.backtotop{display:none!important}.site-content{padding-top:0!important}.blog-wrapper{padding:15px 0!important}.container{max-width:100%!important;padding:0 14px!important}.woocommerce{padding-top:0!important}.woocommerce-input-wrapper input,.input-text,select{border:1px solid #dce7f6!important;border-radius:10px!important;background:#f8fbff!important;padding:11px!important;min-height:42px!important}button,#place_order,.checkout-button{background:#1264df!important;color:#fff!important;border-radius:12px!important}ul.wc_payment_methods{padding:12px!important;background:#f1f7ff!important;border-radius:16px!important}.wc_payment_method{padding:12px 5px!important;border-bottom:1px solid #e1ebf8!important}table.shop_table{border-radius:14px!important;overflow:hidden}.woocommerce-Price-amount,.woocommerce-Price-amount bdi{font-family:Arial,sans-serif!important;direction:ltr}.woocommerce-Price-currencySymbol{font-family:LorlebexIran,Tahoma!important}.form-row{margin-bottom:12px!important}body{background:white!important}.woocommerce-order{line-height:2!important}@media print{header,.elementor-452,.breadcrumb-area{display:none!important}}";
      // The element id guard means repeated injections into one document add a single style
      // element.
      styleScript = "(function(){if(document.getElementById('lorlebex-app-style'))return;var s=document.createElement('style');s.id='lorlebex-app-style';s.textContent="
        + JSONObject.quote(css) + ";document.head.appendChild(s)})()";
    } catch (Exception ignored) { return; }
    view.evaluateJavascript(styleScript, null);
  }

  // Proxies allowed /api/ requests of the home page to the shop's REST endpoints
  private WebResourceResponse api(Uri request) {
    // Cuts the five characters of "/api/"; the caller passes only paths with that prefix, e.g.
    // /api/products/42 becomes products/42.
    String endpointName = request.getPath().substring(5);
    String target;
    // Only products, products/<digits>, categories and posts map to an endpoint; anything else,
    // e.g. products/abc, gets the error JSON.
    if (endpointName.matches("products(/\\d+)?")) target = "/wp-json/wc/store/v1/" + endpointName;
    else if (endpointName.equals("categories")) target = "/wp-json/wc/store/v1/products/categories";
    else if (endpointName.equals("posts")) target = "/wp-json/wp/v2/posts";
    else return error();
    Uri.Builder output = Uri.parse("https://shop.example" + target).buildUpon();
    // Query names outside this list are dropped, as are values over 200 characters.
    List<String> fields = Arrays.asList("page", "per_page", "search", "category", "orderby", "order", "parent", "include", "hide_empty", "_embed", "on_sale");
    for (String name : request.getQueryParameterNames()) {
      String value = request.getQueryParameter(name);
      if (fields.contains(name) && value != null && value.length() <= 200) {
        if (name.equals("per_page")) {
          // Clamps per_page to 1..50: "80" becomes 50, "0" becomes 1, and "abc" falls back to 12.
          try { value = String.valueOf(Math.max(1, Math.min(50, Integer.parseInt(value)))); }
          catch (Exception ignored) { value = "12"; }
        }
        output.appendQueryParameter(name, value);
      }
    }
    HttpsURLConnection connection = null;
    try {
      connection = (HttpsURLConnection) new URL(output.build().toString()).openConnection();
      // Redirects are not followed, so any non-200 answer, including 3xx, becomes the error JSON.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(12000);
      connection.setRequestProperty("Accept", "application/json");
      connection.setUseCaches(false);
      connection.setRequestProperty("Cache-Control", "no-cache, max-age=0");
      if (connection.getResponseCode() != 200) return error();
      // The body is fully buffered with a 4194304-byte cap before WebView gets it, so the
      // connection can be disconnected in finally.
      return new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream(read(connection.getInputStream(), 4194304)));
    } catch (Exception ignored) {
      return error();
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Copies in 8192-byte chunks and throws as soon as the total exceeds limit: exactly limit bytes
   * succeed, limit+1 throws. The input is closed in every case.
   */
  private byte[] read(InputStream input, int limit) throws IOException {
    try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int count; (count = source.read(buffer)) != -1;) {
        output.write(buffer, 0, count);
        if (output.size() > limit) throw new IOException("Response too large");
      }
      return output.toByteArray();
    }
  }

  /**
   * Every refused or failed request gets the same small JSON body carrying an error field.
   */
  private WebResourceResponse error() {
    return new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream("{\"error\":\"Unavailable\"}".getBytes(StandardCharsets.UTF_8)));
  }

  @Override protected void onActivityResult(int request, int code, Intent data) {
    super.onActivityResult(request, code, data);
    // Only results for the chooser request code with a callback still pending are handled.
    if (request == 41 && photoCallback != null) {
      Uri[] result = null;
      if (code == Activity.RESULT_OK && data != null && data.getData() != null) {
        Uri source = data.getData();
        String type = getContentResolver().getType(source);
        // The MIME type is checked again through the resolver; a cancel, missing data or any other
        // type answers null.
        if (type != null && Arrays.asList("image/jpeg", "image/png", "image/webp").contains(type)) result = new Uri[]{source};
      }
      photoCallback.onReceiveValue(result);
      photoCallback = null;
    }
  }

  @Override protected void onDestroy() {
    // Shuts the bridge and detaches it before the views are destroyed.
    shop.close();
    app.removeJavascriptInterface("LorlebexShop");
    for (WebView view : views) view.destroy();
    app.destroy();
    super.onDestroy();
  }

  /**
   * Called on every portal opened from the main view, so any URL without the marker clears a
   * previous sign-in flow.
   */
  public void prepareAccount(String url) { authPortal = url.contains("lorlebex_app_login=1"); }

  public void accountPage(WebView view, String url) {
    if (!authPortal || !own(Uri.parse(url))) return;
    view.evaluateJavascript("(function(){if(location.protocol!=='https:'||!['shop.example','www.shop.example'].includes(location.hostname))return;document.querySelectorAll('a[target=\"_blank\"],form[target=\"_blank\"]').forEach(function(e){e.target='_self'});if(document.body&&document.body.classList.contains('logged-in'))location.href='lorlebex://account-ready';})()", null);
  }

  public void accountReady() {
    if (!authPortal) return;
    // Cleared first so repeated ready signals close portals and notify the page only once.
    authPortal = false;
    closePortals();
    app.evaluateJavascript("if(window.lorlebexAccountSignedIn)window.lorlebexAccountSignedIn()", null);
  }

  private class PortalClient extends WebViewClient {
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // The ready signal counts only when the portal currently shows an own-host page.
      if ("lorlebex".equals(request.getUrl().getScheme()) && "account-ready".equals(request.getUrl().getHost())) {
        String source = view.getUrl();
        if (source != null && own(Uri.parse(source))) { accountReady(); return true; }
      }
      Uri uri = request.getUrl();
      // Main-frame receipt navigations are reported and never loaded in the portal.
      if (request.isForMainFrame() && receipt(uri.toString())) { returned(uri.toString()); return true; }
      // https loads stay in the portal; tel opens the dialer and every other scheme is blocked
      // with a note.
      if ("https".equals(uri.getScheme())) return false;
      if ("tel".equals(uri.getScheme())) dial(uri);
      else note("این پیوند نیازمند برنامه سرویس پرداخت است. روش دیگری را انتخاب کن.");
      return true;
    }

    @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
      // A checkout return is hidden as it starts so the page never shows; onPageFinished then
      // aborts the payment.
      if (checkoutReturn(url)) { view.setVisibility(View.INVISIBLE); return; }
      // A receipt is stopped at page start and reported, so its page is not shown in the portal.
      if (receipt(url)) { view.stopLoading(); returned(url); }
    }

    @Override public void onPageFinished(WebView view, String url) {
      if (checkoutReturn(url)) { stoppedPayment(); return; }
      if (receipt(url)) { returned(url); return; }
      // Reached only for pages that are neither a checkout return nor a receipt.
      accountPage(view, url);
      updateBar(view, url);
      styleOwned(view, url);
      CookieManager.getInstance().flush();
    }

    @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      if (request.isForMainFrame()) note("اتصال کامل نشد؛ اینترنت را بررسی کن یا به سبد برگرد.");
    }
  }

  private class AppClient extends WebViewClient {
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      // Pages on the assets host load in the main view itself.
      if ("https".equals(uri.getScheme()) && HOST.equals(uri.getHost())) return false;
      // lorlebex commands are obeyed only from a main-frame load in the main view while it is on
      // HOME; any other lorlebex URL falls through and is dropped below.
      if ("lorlebex".equals(uri.getScheme()) && request.isForMainFrame() && view == app && view.getUrl() != null && HOME.equals(view.getUrl().split("#")[0])) {
        if ("payment".equals(uri.getHost())) {
          // A null URL from the bridge does nothing; a receipt URL is reported directly without
          // opening a portal.
          String target = shop.paymentUrl();
          if (target != null) {
            if (receipt(target)) returned(target);
            else { WebView popup = portal(); paying = true; prepareAccount(target); popup.loadUrl(target); }
          }
        } else if ("print".equals(uri.getHost())) printAppInvoice();
        return true;
      }
      if ("tel".equals(uri.getScheme())) dial(uri);
      else if (!own(uri)) {
        // Non-https links to other hosts are swallowed without any action.
        if (!"https".equals(uri.getScheme())) return true;
        String host = uri.getHost();
        // Listed messaging hosts open in an outside app; every other https host opens in a portal.
        if (host != null && !"trustseal.enamad.ir".equals(host) && Arrays.asList("t.me", "web.bale.ai", "eitaa.com", "splus.ir", "rubika.ir", "wa.me", "instagram.com").contains(host)) { external(uri); return true; }
        WebView popup = portal();
        String url = uri.toString();
        prepareAccount(url);
        EnamadNavigation.open(popup, url);
      }
      else { WebView popup = portal(); String url = uri.toString(); prepareAccount(url); EnamadNavigation.open(popup, url); }
      return true;
    }

    @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      // Requests for other hosts return null so WebView loads them normally.
      if (!HOST.equals(uri.getHost())) return null;
      // Non-GET requests to the assets host are rejected with the error JSON.
      if (!"GET".equals(request.getMethod())) return error();
      String path = uri.getPath();
      if (path != null && path.startsWith("/api/")) return api(uri);
      // Only / and /index.html serve the page; every other asset path gets the error JSON.
      if (!"/".equals(path) && !"/index.html".equals(path)) return error();
      try { return new WebResourceResponse("text/html", "UTF-8", getAssets().open("index.html")); }
      catch (Exception ignored) { return error(); }
    }
  }
}
