/*
 * Exposes one JavaScript-callable method that turns a command name and a JSON payload into a fixed
 * shop URL, HTTP method and form body. It runs the HTTPS exchange natively and answers through
 * Reply using the caller's id. All jobs run one at a time on a single-thread executor, so requests
 * finish in arrival order. Cookies are read from and written back to the WebView CookieManager, so
 * native calls share the web session. After a successful place or retry, the payment redirect is
 * kept in memory and in SharedPreferences, so paymentUrl survives a restart. Calling close stops
 * all further work.
 */
package ir.lorlebex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ShopBridge {
    /**
     * Always invoked on the executor thread, exactly once for each request that passes the id and
     * payload checks, with either the exchange result plus ok true, or ok false plus a fixed
     * message.
     */
    interface Reply { void deliver(String requestId, JSONObject value); }

    private static final String HOME = "https://shop.example/";
    private static final String AJAX = HOME + "?wc-ajax=";
    private static final String HOST = "shop.example";
    /**
     * Limit on each encoded value in characters, enforced in encode.
     */
    private static final int MAX_FIELD = 50_000;
    private static final int MAX_FIELDS = 120;
    /**
     * Response size cap in bytes, 3145728, checked while the body is read.
     */
    private static final int MAX_BODY = 3 * 1024 * 1024;
    /**
     * Checked against the raw payload string before any JSON parsing happens.
     */
    private static final int MAX_PAYLOAD = 64 * 1024;
    private static final int MAX_QUANTITY = 20;
    private static final String USER_AGENT = "Lorlebex-Android/0.4.0";

    private final ExecutorService serial = Executors.newSingleThreadExecutor();
    private final SharedPreferences saved;
    private final Reply reply;
    /**
     * Volatile because it is written on the executor thread and read through paymentUrl() from
     * other threads.
     */
    private volatile String paymentUrl;

    ShopBridge(Context context, Reply reply) {
        this.reply = reply;
        saved = context.getSharedPreferences("lorlebex-checkout", Context.MODE_PRIVATE);
        paymentUrl = saved.getString("payment_url", null);
    }
    String paymentUrl() { return paymentUrl; }
    /**
     * shutdownNow drops queued jobs, so those requests never receive a reply.
     */
    void close() { serial.shutdownNow(); }

    @JavascriptInterface
    public void request(String id, String command, String payload) {
        // Rejected calls return with no reply at all. For example, an id of a.b fails because the
        // dot is outside the allowed character class.
        if (id == null || !id.matches("[a-zA-Z0-9_-]{1,60}")
            || payload == null || payload.length() > MAX_PAYLOAD) return;
        serial.execute(() -> {
            JSONObject out = new JSONObject();
            try {
                // The payload must be a JSON object even for commands that ignore it, so a payload
                // of [] ends as ok false.
                JSONObject input = new JSONObject(payload);
                JSONObject result;
                String url = null;
                String body = null;
                String method = "GET";
                if ("storeMenu".equals(command)) {
                    url = HOME;
                } else if ("accountLogout".equals(command)) {
                    String nonce = input.getString("nonce");
                    // The nonce is appended unencoded, so it must be exactly ten lowercase hex
                    // characters.
                    if (!nonce.matches("[a-f0-9]{10}")) throw new IOException();
                    url = HOME + "my-account/customer-logout/?_wpnonce=" + nonce;
                } else if ("accountForm".equals(command)) {
                    url = HOME + "my-account/";
                } else if ("accountOrders".equals(command)) {
                    int page = input.optInt("page", 1);
                    // The page defaults to 1, and 0 is accepted. For example, page 3 gives
                    // my-account/orders/3/.
                    if (page < 0) throw new IOException();
                    url = HOME + "my-account/orders/" + page + "/";
                } else if ("accountOrder".equals(command)) {
                    int orderId = input.getInt("id");
                    if (orderId <= 0) throw new IOException();
                    url = HOME + "my-account/view-order/" + orderId + "/";
                } else if ("accountAuth".equals(command)) {
                    JSONObject fields = input.getJSONObject("fields");
                    // put overwrites any action field the page supplied.
                    fields.put("action", "digits_forms_ajax");
                    method = "POST";
                    url = HOME + "wp-admin/admin-ajax.php";
                    body = encode(fields);
                } else {
                    if ("cart".equals(command)) {
                        method = "GET";
                        url = HOME + "cart/";
                    } else if ("add".equals(command)) {
                        int product = input.getInt("id");
                        int quantity = input.optInt("quantity", 1);
                        // A missing quantity becomes 1; a quantity of 21 or a product id of 0 is
                        // rejected.
                        if (product < 1 || quantity < 1 || quantity > MAX_QUANTITY) throw new IOException();
                        method = "GET";
                        url = HOME + "cart/?add-to-cart=" + product + "&quantity=" + quantity;
                        JSONObject variation = input.optJSONObject("fields");
                        if (variation != null) {
                            // The variation fields go through the same key and length checks as
                            // POST bodies and are appended already URL-encoded.
                            url += "&" + encode(variation);
                        }
                    } else if ("remove".equals(command)) {
                        // checkedUrl has already required https, the shop host and the exact path
                        // /cart/. The set comparison below ignores parameter order.
                        url = checkedUrl(input.getString("url"), "cart");
                        Uri link = Uri.parse(url);
                        Set<String> parameters = link.getQueryParameterNames();
                        // Only a remove link with exactly remove_item and _wpnonce is accepted.
                        if (!parameters.equals(new HashSet<>(Arrays.asList("remove_item", "_wpnonce")))
                            || !link.getQueryParameter("remove_item").matches("[a-f0-9]{32}")
                            || !link.getQueryParameter("_wpnonce").matches("[a-zA-Z0-9]{5,32}")) throw new IOException();
                    } else if ("appstate".equals(command)) {
                        method = "GET"; url = AJAX + "lorlebex_app_state";
                    } else if ("restore".equals(command)) {
                        method = "POST"; url = AJAX + "lorlebex_app_restore";
                        body = encode(input.getJSONObject("fields"));
                    } else if ("checkout".equals(command)) {
                        method = "GET"; url = HOME + "checkout/";
                    } else if ("update".equals(command)) {
                        method = "POST"; url = AJAX + "update_order_review";
                        body = encode(input.getJSONObject("fields"));
                    } else if ("coupon".equals(command)) {
                        method = "POST"; url = AJAX + "apply_coupon";
                        body = encode(input.getJSONObject("fields"));
                    } else if ("place".equals(command)) {
                        // optBoolean treats a missing or non-boolean confirmed as false, so the
                        // page must confirm explicitly before an order is posted.
                        if (!input.optBoolean("confirmed")) throw new IOException();
                        method = "POST"; url = AJAX + "checkout";
                        body = encode(input.getJSONObject("fields"));
                    } else if ("retry".equals(command)) {
                        if (!input.optBoolean("confirmed")) throw new IOException();
                        method = "POST"; url = AJAX + "lorlebex_app_retry";
                        body = encode(input.getJSONObject("fields"));
                    } else if ("order".equals(command)) {
                        int orderId = input.getInt("id");
                        String orderKey = input.getString("key");
                        if (orderId < 1 || !orderKey.matches("wc_order_[a-zA-Z0-9]{5,80}")) throw new IOException();
                        method = "GET";
                        // The key is validated and then URL-encoded. A missing email becomes an
                        // empty string, so the billing_email parameter is still sent, but empty.
                        url = HOME + "wp-json/wc/store/v1/order/" + orderId
                            + "?key=" + URLEncoder.encode(orderKey, "UTF-8")
                            + "&billing_email=" + URLEncoder.encode(input.optString("email"), "UTF-8");
                    } else if ("receipt".equals(command)) {
                        method = "GET"; url = checkedUrl(input.getString("url"), "receipt");
                    } else throw new IOException();
                }
                result = exchange(url, method, body);
                // Checkout responses are reduced to their JSON object before any further parsing.
                if (Arrays.asList("place", "retry", "update").contains(command)) {
                    result.put("body", normalizeCheckout(result.getString("body")));
                }
                if ("place".equals(command) || "retry".equals(command)) {
                    try {
                        // A body that is not JSON still returns ok true, but it stores no payment
                        // URL.
                        JSONObject checkout = new JSONObject(result.getString("body"));
                        if ("success".equals(checkout.optString("result"))) {
                            Uri redirect = Uri.parse(checkout.optString("redirect"));
                            // Only an absolute https redirect with a host replaces the stored URL.
                            // An empty or relative redirect keeps the previous value.
                            if ("https".equals(redirect.getScheme()) && redirect.getHost() != null) {
                                paymentUrl = redirect.toString();
                                saved.edit().putString("payment_url", paymentUrl).apply();
                            }
                        }
                    } catch (JSONException ignored) { }
                }
                result.put("ok", true);
                out = result;
            } catch (Exception error) {
                try {
                    out.put("ok", false);
                    out.put("error", "ارتباط کامل نشد. دوباره تلاش کن؛ اگر ثبت سفارش را زده\u200cای، ابتدا سفارش\u200cهای این دستگاه را بررسی کن.");
                } catch (JSONException ignore) { }
            }
            reply.deliver(id, out);
        });
    }

    /**
     * Searches backwards from the last '{' for the latest-starting JSON object that parses cleanly
     * to the end of the body and looks like a checkout reply. For example, in
     * notice{"result":"failure","fragments":{}}, the inner {} parses but is followed by '}', so
     * the search moves back to the outer object and returns it. If nothing matches, the body is
     * returned unchanged.
     */
    private String normalizeCheckout(String body) {
        int brace = body.lastIndexOf('{');
        while (brace >= 0) {
            try {
                JSONTokener tokens = new JSONTokener(body.substring(brace));
                Object first = tokens.nextValue();
                if (tokens.nextClean() == 0 && first instanceof JSONObject) {
                    JSONObject candidate = (JSONObject) first;
                    if (candidate.has("fragments")
                        || "success".equals(candidate.optString("result"))
                        || "failure".equals(candidate.optString("result")))
                        return candidate.toString();
                }
            } catch (Exception ignored) { }
            brace = body.lastIndexOf('{', brace - 1);
        }
        return body;
    }
    /**
     * Accepts only https links on HOST with no port, user info or fragment. The cart kind requires
     * the path /cart/. Any other kind requires an order-received path with a numeric id and a
     * valid key parameter.
     */
    private String checkedUrl(String raw, String kind) throws IOException {
        Uri link = Uri.parse(raw);
        String path = link.getPath();
        if (!"https".equals(link.getScheme()) || !HOST.equals(link.getHost())
            || link.getUserInfo() != null || link.getPort() != -1 || link.getFragment() != null) throw new IOException();
        if (kind.equals("cart")) {
            if (!"/cart/".equals(path)) throw new IOException();
        } else if (path == null || !path.matches("/checkout/order-received/[0-9]+/?")
            || link.getQueryParameter("key") == null
            || !link.getQueryParameter("key").matches("wc_order_[a-zA-Z0-9]{5,80}")) {
            throw new IOException();
        }
        return link.toString();
    }
    /**
     * Builds an application/x-www-form-urlencoded string in the order the keys iterate. Empty
     * fields give an empty, non-null body, so the request is still sent as a POST with an empty
     * body.
     */
    private String encode(JSONObject fields) throws Exception {
        if (fields.length() > MAX_FIELDS) throw new IOException();
        StringBuilder out = new StringBuilder();
        Iterator<String> names = fields.keys();
        while (names.hasNext()) {
            String key = names.next();
            String value = fields.getString(key);
            if (!key.matches("[a-zA-Z0-9_%\\-\\[\\]/]{1,220}") || value.length() > MAX_FIELD)
                throw new IOException();
            if (out.length() > 0) out.append('&');
            out.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        // This limit applies to the encoded total, which can be far longer than the raw values
        // once multibyte text is percent-encoded.
        if (out.length() > 100_000) throw new IOException();
        return out.toString();
    }

    /**
     * Follows at most five hops. Each hop re-checks the scheme and host, so a redirect that leaves
     * the shop host fails. It returns the final body and URL, or throws on a non-2xx result or
     * after too many redirects.
     */
    private JSONObject exchange(String initialUrl, String method, String body) throws Exception {
        String target = initialUrl;
        // After a 301, 302 or 303 redirect the request continues as GET without a body.
        String redirectMethod = method;
        String redirectBody = body;
        for (int hop = 0; hop < 5; hop++) {
            URL url = new URL(target);
            if (!"https".equals(url.getProtocol()) || !HOST.equals(url.getHost())) throw new IOException();
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(25_000);
            connection.setRequestMethod(redirectMethod);
            connection.setRequestProperty("Accept", "application/json,text/html");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("X-Lorlebex-App", "4");
            connection.setRequestProperty("Referer", HOME + "checkout/");
            // Cookies are looked up for the current hop's URL, so a redirect picks up cookies set
            // by the previous response.
            String cookie = CookieManager.getInstance().getCookie(target);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (redirectBody != null) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(redirectBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie"))
                    for (String value : header.getValue()) CookieManager.getInstance().setCookie(target, value);
            }
            // Flushing right after storing means the WebView sees a new session cookie before the
            // next command runs.
            CookieManager.getInstance().flush();
            if (code >= 300 && code < 400) {
                target = new URL(url, connection.getHeaderField("Location")).toString();
                // 307 and 308 keep the original method and body across the redirect.
                if (code == 303 || code == 301 || code == 302) {
                    redirectMethod = "GET"; redirectBody = null;
                }
                continue;
            }
            // Error responses are still read, within the size cap, before the status check at the
            // end rejects them.
            InputStream raw = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (raw == null) throw new IOException();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = raw) {
                byte[] chunk = new byte[8192];
                for (int read; (read = input.read(chunk)) != -1;) {
                    bytes.write(chunk, 0, read);
                    // The check runs after every 8 KiB chunk, so reading stops soon after the cap
                    // is passed instead of loading the whole response.
                    if (bytes.size() > MAX_BODY) throw new IOException();
                }
            }
            if (code < 200 || code >= 300) throw new IOException();
            return new JSONObject().put("body", new String(bytes.toByteArray(), StandardCharsets.UTF_8))
                .put("url", target);
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException();
    }
}
