package ir.lorlebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import shopstub.ShopStub;

/** MainActivity as Robolectric starts it, against the shop stand-in, driven the way the home page drives it. */
final class App {
  static final String HOME = "https://appassets.androidplatform.net/index.html";
  final ShopStub shop;
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView view;
  final ShadowWebView web;
  private int serial;

  App() throws Exception {
    shop = ShopStub.start();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    view = webViews().get(0);
    web = shadowOf(view);
  }

  /** Every WebView in the window, the main view first and then the portals in stacking order. */
  List<WebView> webViews() {
    List<WebView> found = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), found);
    return found;
  }

  private static void collect(View view, List<WebView> found) {
    if (view instanceof WebView) found.add((WebView) view);
    else if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
  }

  ShopBridge bridge() { return (ShopBridge) web.getJavascriptInterface("LorlebexShop"); }

  /** Calls the bridge as the page's call() does and returns the value handed to lorlebexNativeReply. */
  JSONObject call(String command, String payload) throws Exception {
    String id = "t" + (++serial);
    bridge().request(id, command, payload);
    String script = await("window.lorlebexNativeReply(" + JSONObject.quote(id) + ",");
    if (script == null) throw new AssertionError("no reply to " + command);
    return new JSONObject(script.substring(script.indexOf(',') + 1, script.length() - 1));
  }

  /** Runs the main looper until the last script given to the main view starts with prefix; null after 20 s. */
  String await(String prefix) throws InterruptedException {
    long end = System.currentTimeMillis() + 20_000;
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
