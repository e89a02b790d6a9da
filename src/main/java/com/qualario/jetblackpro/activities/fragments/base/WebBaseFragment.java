/*
 * Builds a WebView in code and loads the URL passed through newInstance's arguments.
 */
package com.qualario.jetblackpro.activities.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one web page; links open in the same view.
 */
public class WebBaseFragment extends BaseFragment {

    private static final String ARG_URL = "url";

    public static WebBaseFragment newInstance(String url) {
        WebBaseFragment fragment = new WebBaseFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // Without a WebViewClient, a clicked link would be handed to another app; the default
        // client makes the WebView load it itself.
        webView.setWebViewClient(new WebViewClient());
        // Needs the arguments set by newInstance; the URL is read from them.
        webView.loadUrl(getArguments().getString(ARG_URL));
        return webView;
    }
}
