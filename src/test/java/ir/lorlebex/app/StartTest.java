package ir.lorlebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.InputStream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shopstub.ShopStub;

/** Job 1: the app starts on its bundled home page, and the page's first call is answered. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @AfterClass public static void stopShop() { ShopStub.stop(); }

  @Test public void homePageOpens() throws Exception {
    App app = new App();
    assertEquals(App.HOME, app.web.getLastLoadedUrl());
    WebViewClient client = app.web.getWebViewClient();
    try (InputStream asset = app.activity.getAssets().open("index.html")) {
      assertArrayEquals(asset.readAllBytes(), body(client.shouldInterceptRequest(app.view, App.request(App.HOME, "GET", true))));
    }
    String error = "{\"error\":\"Unavailable\"}";
    assertEquals(error, new String(body(client.shouldInterceptRequest(app.view, App.request(App.HOME, "POST", true)))));
    assertEquals(error, app.intercept("/carpet-loader.html"));
    JSONObject state = app.call("appstate", "{}");
    assertTrue(state.getBoolean("ok"));
    assertEquals(0, new JSONObject(state.getString("body")).getInt("count"));
  }

  static byte[] body(WebResourceResponse response) throws Exception {
    try (InputStream data = response.getData()) { return data.readAllBytes(); }
  }
}
