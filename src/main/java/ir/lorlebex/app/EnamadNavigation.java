/*
 * Loads a URL into a WebView and gives the trust seal page special handling. For any other URL it
 * loads the page and changes nothing else. For the exact seal URL it first sets zoom and viewport
 * options. It then installs a client that reloads the seal with the merchant Referer when the
 * retry link is followed, cancels every non-https navigation, and swaps main-frame failures on the
 * seal host for a local error page.
 */
package ir.lorlebex.app;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

public final class EnamadNavigation {
    private static final String SEAL = "https://trustseal.enamad.ir/?id=YOUR_SEAL_ID&Code=YOUR_SEAL_CODE";
    private static final String RETRY = "lorlebex://retry-seal";
    private static final String ERROR = "file:///android_asset/carpet-loader.html#error";
    private static final String HOST = "trustseal.enamad.ir";
    private static final Map<String, String> MERCHANT_REFERRER =
        Collections.singletonMap("Referer", "https://shop.example/");

    public static void open(WebView view, String url) {
        // The match is exact string equality, so a seal URL with different query values or
        // parameter order is treated as an ordinary URL.
        if (!SEAL.equals(url)) {
            view.loadUrl(url);
            return;
        }
        view.getSettings().setUseWideViewPort(true);
        view.getSettings().setLoadWithOverviewMode(true);
        view.getSettings().setBuiltInZoomControls(true);
        view.getSettings().setDisplayZoomControls(false);
        view.getSettings().setSupportMultipleWindows(false);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request.isForMainFrame() && RETRY.equals(request.getUrl().toString())) {
                    view.loadUrl(SEAL, MERCHANT_REFERRER);
                    return true;
                }
                // Returning true cancels the load, so the retry link clicked in a subframe and
                // every http, file or custom-scheme link are all blocked, while https links
                // proceed inside the view.
                return !"https".equals(request.getUrl().getScheme());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError ignored) {
                if (request.isForMainFrame() && HOST.equals(request.getUrl().getHost())) {
                    view.loadUrl(ERROR);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The seal page and its error page each start with an empty history.
                if (SEAL.equals(url) || ERROR.equals(url)) view.clearHistory();
            }
        });
        // The Referer header goes out only through this extra-headers map, both here and on each
        // retry.
        view.loadUrl(SEAL, MERCHANT_REFERRER);
    }
    private EnamadNavigation() {}
}
