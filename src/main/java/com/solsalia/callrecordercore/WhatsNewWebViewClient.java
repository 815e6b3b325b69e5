package com.solsalia.callrecordercore;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Once the what's-new page has loaded, turns it right-to-left where the language needs it.
 */
class WhatsNewWebViewClient extends WebViewClient {

    private final WhatsNewActivity activity;

    WhatsNewWebViewClient(WhatsNewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.updateDirection();
    }
}
