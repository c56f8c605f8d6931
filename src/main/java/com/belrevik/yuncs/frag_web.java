/*
 * Stores the last HTML handed to addjs and loads it into a WebView made in onCreateView. Text that
 * arrives early waits in html, and each new view loads whatever is stored.
 */
package com.belrevik.yuncs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Page of one frag_qita tab: shows the HTML that the bot sends for it.
 */
public class frag_web extends Fragment {
    private WebView wv;
    private String html = "";

    /** idx is the tab's index in frag_qita; the page needs nothing of it. */
    public frag_web(int idx) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new WebView is made each time the view is created and loads the stored html at once;
        // that is "" until addjs is first called.
        wv = new WebView(getActivity());
        show();
        return wv;
    }

    /** Text that comes before the view exists is shown when the view is made. */
    public void addjs(String js) {
        html = js;
        if (wv != null) show();
    }

    private void show() {
        // The text is loaded as UTF-8 HTML with no base URL and no history URL.
        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
