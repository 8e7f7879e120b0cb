package ir.lorlebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import shopstub.ShopStub;

/** MainActivity as Robolectric starts it, against the shop stand-in, driven the way the home page drives it. */
final class App {
  static final String HOST = "https://appassets.androidplatform.net";
  static final String HOME = HOST + "/index.html";
  final ShopStub shop;
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView view;
  final ShadowWebView web;
  private int serial;

  App() throws Exception {
    shop = ShopStub.start();
    CookieManager.getInstance().removeAllCookies(null);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    view = webViews().get(0);
    web = shadowOf(view);
  }

  /** Every WebView in the window, the main view first and then the portals in stacking order. */
  List<WebView> webViews() { return views(WebView.class); }

  /** Every view of this type in the window, hidden ones too, in layout order. */
  <T extends View> List<T> views(Class<T> type) {
    List<T> found = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), type, found);
    return found;
  }

  private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
  }

  /** The top portal, or the main view when none is open. */
  WebView top() {
    List<WebView> all = webViews();
    return all.get(all.size() - 1);
  }

  /** A link followed in the home page, as the main view's own client sees it. */
  boolean follow(String url) { return web.getWebViewClient().shouldOverrideUrlLoading(view, request(url, "GET", true)); }

  /** The first view in the window that shows this text, or null. */
  TextView label(String text) {
    for (TextView view : views(TextView.class)) if (text.equals(view.getText().toString())) return view;
    return null;
  }

  /** Gives the main view a script of its own, so that a later reply or hook shows as the last one. */
  void mark() { view.evaluateJavascript("mark", null); }

  ShopBridge bridge() { return (ShopBridge) web.getJavascriptInterface("LorlebexShop"); }

  /** Calls the bridge as the page's call() does and returns the value handed to lorlebexNativeReply, or null. */
  JSONObject call(String id, String command, String payload, long waitMillis) throws Exception {
    bridge().request(id, command, payload);
    String script = await("window.lorlebexNativeReply(" + JSONObject.quote(id) + ",", waitMillis);
    return script == null ? null : new JSONObject(script.substring(script.indexOf(',') + 1, script.length() - 1));
  }

  JSONObject call(String command, String payload) throws Exception {
    JSONObject reply = call("t" + (++serial), command, payload, 20_000);
    if (reply == null) throw new AssertionError("no reply to " + command);
    return reply;
  }

  /** The body of a call that must succeed. */
  String body(String command, String payload) throws Exception {
    JSONObject reply = call(command, payload);
    if (!reply.optBoolean("ok")) throw new AssertionError(command + ": " + reply);
    return reply.getString("body");
  }

  /** Puts a tea glass in the cart and places the order through the bridge; returns the kept payment URL. */
  String placeOrder() throws Exception {
    body("add", "{\"id\":11,\"quantity\":2}");
    String place = "{\"confirmed\":true,\"fields\":{\"billing_first_name\":\"Sara\",\"billing_phone\":\"09121234567\","
        + "\"billing_email\":\"sara@example.com\",\"billing_address_1\":\"Tehran\",\"security\":\"" + nonce() + "\"}}";
    body("place", place);
    return bridge().paymentUrl();
  }

  static String orderId(String payment) { return payment.replaceAll(".*/order-pay/(\\d+)/.*", "$1"); }

  static String orderKey(String payment) { return payment.substring(payment.indexOf("key=") + 4); }

  /** The session nonce from the shop's checkout form. */
  String nonce() throws Exception {
    Matcher match = Pattern.compile("name=\"security\" value=\"(\\w+)\"").matcher(body("checkout", "{}"));
    if (!match.find()) throw new AssertionError("no checkout form");
    return match.group(1);
  }

  /** What the main view's own client answers for a home page request. */
  String intercept(String method, String path) throws Exception {
    try (InputStream data = web.getWebViewClient().shouldInterceptRequest(view, request(HOST + path, method, false)).getData()) {
      return new String(data.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Runs the main looper until the last script given to the main view starts with prefix; null after waitMillis. */
  String await(String prefix, long waitMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + waitMillis;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = web.getLastEvaluatedJavascript();
      if (script != null && script.startsWith(prefix)) return script;
      Thread.sleep(10);
    }
    return null;
  }

  static WebResourceRequest request(String url, String method, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
