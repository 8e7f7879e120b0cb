package ir.lorlebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shopstub.ShopStub;

/** The rules every bridge job rests on. */
@RunWith(RobolectricTestRunner.class)
public class BridgeRulesTest {
  private static final String FAILED = "ارتباط کامل نشد. دوباره تلاش کن؛ اگر ثبت سفارش را زده\u200cای، ابتدا سفارش\u200cهای این دستگاه را بررسی کن.";
  private App app;

  @Before public void start() throws Exception { app = new App(); }
  @AfterClass public static void stopShop() { ShopStub.stop(); }

  @Test public void repliesGoOnlyToTheHomePage() throws Exception {
    app.view.loadUrl(App.HOME + "#cart");
    assertNotNull(app.call("onHome", "appstate", "{}", 20_000));
    app.view.loadUrl("https://shop.example/cart/");
    assertNull(app.call("away", "appstate", "{}", 3_000));
  }

  @Test public void badIdsAndOversizedPayloadsGetNoReply() throws Exception {
    assertNull(app.call("a.b", "appstate", "{}", 2_000));
    assertNull(app.call("big", "appstate", "{\"pad\":\"" + "x".repeat(70_000) + "\"}", 2_000));
  }

  @Test public void destroyClosesTheBridge() {
    ShopBridge bridge = app.bridge();
    app.controller.destroy();
    assertNull(app.web.getJavascriptInterface("LorlebexShop"));
    assertThrows(RejectedExecutionException.class, () -> bridge.request("late", "appstate", "{}"));
  }

  @Test public void refusedLinksAnswerTheFixedMessage() throws Exception {
    String[][] refused = {
      {"remove", "https://shop.example/cart/?remove_item=0123456789abcdef0123456789abcdef&_wpnonce=abcdef0123&add-to-cart=11"},
      {"receipt", "https://evil.example/checkout/order-received/101/?key=wc_order_abcdef"}};
    for (String[] call : refused) {
      JSONObject reply = app.call(call[0], "{\"url\":\"" + call[1] + "\"}");
      assertFalse(reply.getBoolean("ok"));
      assertEquals(FAILED, reply.getString("error"));
    }
  }
}
