package ir.lorlebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import shopstub.ShopStub;

/** Portals, payment, printing, links, sign-in, photos and the trust seal, through MainActivity's own clients. */
@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {
  private static final String SEAL = "https://trustseal.enamad.ir/?id=YOUR_SEAL_ID&Code=YOUR_SEAL_CODE";
  private App app;

  @Before public void start() throws Exception { app = new App(); }
  @AfterClass public static void stopShop() { ShopStub.stop(); }

  @Test public void payment() throws Exception {
    String first = app.placeOrder();
    assertTrue(app.follow("lorlebex://payment"));
    WebView portal = app.top();
    assertEquals(first, shadowOf(portal).getLastLoadedUrl());
    assertEquals(View.VISIBLE, ((View) app.label("خانه").getParent()).getVisibility());
    String receipt = first.replace("/order-pay/", "/order-received/");
    shadowOf(portal).getWebViewClient().onPageFinished(portal, receipt);
    assertEquals(1, app.webViews().size());
    assertEquals("window.lorlebexPaymentReturned(" + JSONObject.quote(receipt) + ")", app.web.getLastEvaluatedJavascript());

    app.follow("lorlebex://payment");
    portal = app.top();
    WebViewClient client = shadowOf(portal).getWebViewClient();
    client.onPageStarted(portal, "https://shop.example/checkout/", null);
    assertEquals(View.INVISIBLE, portal.getVisibility());
    client.onPageFinished(portal, "https://shop.example/checkout/");
    assertEquals(1, app.webViews().size());
    assertEquals("window.lorlebexPaymentStopped()", app.web.getLastEvaluatedJavascript());

    app.follow("lorlebex://payment");
    app.mark();
    app.label("خانه").performClick();
    assertEquals(1, app.webViews().size());
    assertEquals("window.lorlebexPaymentStopped()", app.web.getLastEvaluatedJavascript());

    assertFalse(first.equals(app.placeOrder()));
    app.body("retry", "{\"confirmed\":true,\"fields\":{\"order_id\":\"" + App.orderId(first) + "\",\"order_key\":\"" + App.orderKey(first) + "\"}}");
    assertEquals(first, app.bridge().paymentUrl());
  }

  @Test public void printing() {
    assertTrue(app.follow("lorlebex://print"));
    assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("android.software.print")));
    app.follow("https://shop.example/cart/");
    app.label("فاکتور PDF").performClick();
    assertEquals("فاکتور پس از ثبت سفارش در دسترس است.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void portalsAndLinks() {
    assertTrue(app.follow("https://shop.example/cart/"));
    WebView own = app.top();
    shadowOf(own).getWebViewClient().onPageFinished(own, "https://shop.example/cart/");
    assertNotNull(app.label("خرید و حساب هانوکس"));
    assertNotNull(app.label("shop.example"));
    String style = shadowOf(own).getLastEvaluatedJavascript();
    assertTrue(style.contains("lorlebex-app-style") && style.contains("woff2;base64,d09GMg"));

    app.follow("https://pay.example/gate");
    WebView foreign = app.top();
    shadowOf(foreign).getWebViewClient().onPageFinished(foreign, "https://pay.example/gate");
    assertNotNull(app.label("پرداخت امن"));
    ShadowActivity activity = shadowOf(app.activity);
    app.follow("https://t.me/lorlebex");
    assertEquals(Intent.ACTION_VIEW, activity.getNextStartedActivity().getAction());
    app.follow("tel:+982100000000");
    assertEquals(Intent.ACTION_DIAL, activity.getNextStartedActivity().getAction());
    assertTrue(app.follow("http://example.org/"));
    assertNull(activity.getNextStartedActivity());
    assertEquals(3, app.webViews().size());

    WebChromeClient chrome = shadowOf(foreign).getWebChromeClient();
    WebView.WebViewTransport transport = foreign.new WebViewTransport();
    assertFalse(chrome.onCreateWindow(foreign, false, false, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
    assertTrue(chrome.onCreateWindow(foreign, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
    assertSame(app.top(), transport.getWebView());
    assertEquals(4, app.webViews().size());

    app.activity.onBackPressed();
    assertSame(foreign, app.top());
    shadowOf(foreign).pushEntryToHistory("https://pay.example/gate");
    shadowOf(foreign).pushEntryToHistory("https://pay.example/step2");
    app.activity.onBackPressed();
    assertEquals(1, shadowOf(foreign).getGoBackInvocations());
    app.activity.onBackPressed();
    assertSame(own, app.top());
  }

  @Test public void signInPortal() throws Exception {
    String login = "https://shop.example/my-account/?lorlebex_app_login=1";
    app.follow(login);
    WebView portal = app.top();
    app.activity.accountPage(portal, login);
    assertTrue(shadowOf(portal).getLastEvaluatedJavascript().contains("location.href='lorlebex://account-ready'"));
    WebViewClient client = shadowOf(portal).getWebViewClient();
    assertTrue(client.shouldOverrideUrlLoading(portal, App.request("lorlebex://account-ready", "GET", true)));
    assertEquals(1, app.webViews().size());
    assertEquals("if(window.lorlebexAccountSignedIn)window.lorlebexAccountSignedIn()", app.web.getLastEvaluatedJavascript());
    app.mark();
    client.shouldOverrideUrlLoading(portal, App.request("lorlebex://account-ready", "GET", true));
    assertEquals("mark", app.web.getLastEvaluatedJavascript());

    app.follow(login);
    app.label("خانه").performClick();
    app.placeOrder();
    app.follow("lorlebex://payment");
    WebView pay = app.top();
    shadowOf(pay).getWebViewClient().shouldOverrideUrlLoading(pay, App.request("lorlebex://account-ready", "GET", true));
    assertEquals(2, app.webViews().size());
  }

  @Test public void photoChooser() {
    ShadowContentResolver.registerProviderInternal("photos", new ContentProvider() {
      @Override public boolean onCreate() { return true; }
      @Override public String getType(Uri uri) { return uri.getPath().endsWith(".png") ? "image/png" : "text/plain"; }
      @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
      @Override public Uri insert(Uri uri, ContentValues values) { return null; }
      @Override public int delete(Uri uri, String where, String[] args) { return 0; }
      @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    });
    WebChromeClient chrome = app.web.getWebChromeClient();
    List<Uri[]> answers = new ArrayList<>();
    Uri png = Uri.parse("content://photos/cat.png");
    for (Uri picked : new Uri[]{png, Uri.parse("content://photos/notes.txt")}) {
      assertTrue(chrome.onShowFileChooser(app.view, answers::add, null));
      ShadowActivity.IntentForResult pick = shadowOf(app.activity).getNextStartedActivityForResult();
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
      assertEquals("image/*", pick.intent.getType());
      assertEquals(41, pick.requestCode);
      shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }
    assertEquals(2, answers.size());
    assertArrayEquals(new Uri[]{png}, answers.get(0));
    assertNull(answers.get(1));
  }

  @Test public void trustSeal() throws Exception {
    app.follow(SEAL);
    WebView portal = app.top();
    ShadowWebView shadow = shadowOf(portal);
    WebSettings settings = portal.getSettings();
    assertTrue(settings.getUseWideViewPort() && settings.getLoadWithOverviewMode() && settings.getBuiltInZoomControls());
    assertFalse(settings.getDisplayZoomControls() || settings.supportMultipleWindows());
    assertEquals(Collections.singletonMap("Referer", "https://shop.example/"), shadow.getLastAdditionalHttpHeaders());
    WebViewClient client = shadow.getWebViewClient();
    client.onReceivedError(portal, App.request(SEAL, "GET", true), null);
    assertEquals("file:///android_asset/carpet-loader.html#error", shadow.getLastLoadedUrl());
    try (InputStream page = app.activity.getAssets().open("carpet-loader.html")) {
      assertTrue(new String(page.readAllBytes(), "UTF-8").contains("href=\"lorlebex://retry-seal\""));
    }
    assertTrue(client.shouldOverrideUrlLoading(portal, App.request("lorlebex://retry-seal", "GET", true)));
    assertEquals(SEAL, shadow.getLastLoadedUrl());
    assertTrue(client.shouldOverrideUrlLoading(portal, App.request("http://trustseal.enamad.ir/", "GET", true)));
  }
}
