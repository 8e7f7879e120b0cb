package ir.lorlebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shopstub.ShopStub;

/** The app starts on its bundled home page, and the page's first call is answered. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @AfterClass public static void stopShop() { ShopStub.stop(); }

  @Test public void homePageOpens() throws Exception {
    App app = new App();
    assertEquals(App.HOME, app.web.getLastLoadedUrl());
    try (InputStream asset = app.activity.getAssets().open("index.html")) {
      assertEquals(new String(asset.readAllBytes(), StandardCharsets.UTF_8), app.intercept("GET", "/index.html"));
    }
    String error = "{\"error\":\"Unavailable\"}";
    assertEquals(error, app.intercept("POST", "/index.html"));
    assertEquals(error, app.intercept("GET", "/carpet-loader.html"));
    JSONObject state = app.call("appstate", "{}");
    assertTrue(state.getBoolean("ok"));
    assertEquals(0, new JSONObject(state.getString("body")).getInt("count"));
  }
}
