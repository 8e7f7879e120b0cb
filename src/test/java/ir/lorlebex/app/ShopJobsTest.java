package ir.lorlebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shopstub.ShopStub;

/** The home page's calls through the main view's client and the bridge, against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
  private App app;

  @Before public void start() throws Exception { app = new App(); }
  @AfterClass public static void stopShop() { ShopStub.stop(); }

  @Test public void catalogue() throws Exception {
    assertEquals(3, new JSONArray(app.intercept("GET", "/api/products?per_page=80&secret=1&search=")).length());
    String asked = app.shop.requests.get(app.shop.requests.size() - 1);
    assertTrue(asked, asked.startsWith("/wp-json/wc/store/v1/products?per_page=50"));
    assertFalse(asked, asked.contains("secret"));
    assertEquals("pa_size", new JSONObject(app.intercept("GET", "/api/products/12")).getJSONArray("attributes").getJSONObject(0).getString("taxonomy"));
    assertEquals(2, new JSONArray(app.intercept("GET", "/api/categories")).length());
    assertEquals(2, new JSONArray(app.intercept("GET", "/api/posts")).length());
    assertEquals("{\"error\":\"Unavailable\"}", app.intercept("GET", "/api/orders"));
  }

  @Test public void storeMenu() throws Exception {
    String menu = app.body("storeMenu", "{}");
    assertTrue(menu.contains("<nav class=\"menu\">") && menu.contains("https://t.me/"));
  }

  @Test public void account() throws Exception {
    assertTrue(app.body("accountForm", "{}").contains("digits-form"));
    assertFalse(new JSONObject(app.body("accountAuth", "{\"fields\":{\"phone\":\"12ab\"}}")).getBoolean("success"));
    assertTrue(new JSONObject(app.body("accountAuth", "{\"fields\":{\"phone\":\"09351112233\"}}")).getBoolean("success"));
    String id = App.orderId(app.placeOrder());
    assertTrue(app.body("accountOrders", "{}").contains("/my-account/view-order/" + id + "/"));
    assertTrue(app.body("accountOrder", "{\"id\":" + id + "}").contains("سفارش " + id));
    Matcher logout = Pattern.compile("_wpnonce=(\\w+)").matcher(app.body("accountForm", "{}"));
    assertTrue(logout.find());
    assertTrue(app.body("accountLogout", "{\"nonce\":\"" + logout.group(1) + "\"}").contains("digits-form"));
    assertFalse(app.body("accountOrders", "{}").contains("view-order"));
  }

  @Test public void cart() throws Exception {
    app.body("add", "{\"id\":11,\"quantity\":2}");
    String cart = app.body("add", "{\"id\":12,\"fields\":{\"attribute_pa_size\":\"large\"}}");
    assertEquals(2, rows(cart));
    Matcher remove = Pattern.compile("href=\"(https://shop.example/cart/\\?remove_item=[^\"]+)\"").matcher(cart);
    assertTrue(remove.find());
    cart = app.body("remove", "{\"url\":\"" + remove.group(1).replace("&amp;", "&") + "\"}");
    assertEquals(1, rows(cart));
    assertTrue(cart.contains("بزرگ"));
  }

  @Test public void appState() throws Exception {
    app.body("add", "{\"id\":13,\"quantity\":3}");
    assertEquals(3, new JSONObject(app.body("appstate", "{}")).getJSONObject("cart").getInt("13"));
    app = new App();
    JSONObject restored = new JSONObject(app.body("restore", "{\"fields\":{\"cart[13]\":\"3\"}}"));
    assertEquals(1, restored.getInt("count"));
    assertEquals(3, restored.getJSONObject("cart").getInt("13"));
  }

  @Test public void checkout() throws Exception {
    app.body("add", "{\"id\":11,\"quantity\":2}");
    String nonce = app.nonce();
    assertTrue(app.body("coupon", "{\"fields\":{\"coupon_code\":\"nowruz10\",\"security\":\"" + nonce + "\"}}").contains("woocommerce-message"));
    String review = new JSONObject(app.body("update", "{\"fields\":{\"security\":\"" + nonce + "\"}}")).getJSONObject("fragments").getString(".order-total");
    assertTrue(review, review.contains("216000"));
    assertFalse(app.call("place", "{\"fields\":{\"security\":\"" + nonce + "\"}}").getBoolean("ok"));
    String payment = app.placeOrder();
    assertTrue(payment, payment.matches("https://shop.example/checkout/order-pay/\\d+/\\?key=wc_order_\\w+"));
    assertEquals(payment, new ShopBridge(app.activity, (id, value) -> { }).paymentUrl());
  }

  @Test public void orderAndReceipt() throws Exception {
    String payment = app.placeOrder();
    String id = App.orderId(payment), key = App.orderKey(payment);
    JSONObject order = new JSONObject(app.body("order", "{\"id\":" + id + ",\"key\":\"" + key + "\",\"email\":\"sara@example.com\"}"));
    assertEquals("pending", order.getString("status"));
    assertEquals("240000", order.getJSONObject("totals").getString("total_price"));
    String receipt = "https://shop.example/checkout/order-received/" + id + "/?key=" + key;
    assertTrue(app.body("receipt", "{\"url\":\"" + receipt + "\"}").contains("سفارش " + id));
  }

  private static int rows(String cart) { return cart.split("class=\"cart_item\"").length - 1; }
}
