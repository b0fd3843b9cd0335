package com.pririto.robotctl.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pririto.robotctl.R;
import com.pririto.robotctl.update.UpdateManager;

import org.json.JSONObject;

/** Shop tab: the shop page from the web site in a WebView. */
public class ShopFragment extends Fragment {

    static final String CONFIG_URL = "https://robotcontrol.example/api/shop";

    public interface ConfigCallback { void onConfig(boolean enabled, String url); }

    /** Reads the shop configuration off the main thread and answers on it; a failed read is not answered. */
    public static void fetchConfig(ConfigCallback cb) {
        Handler main = new Handler(Looper.getMainLooper());
        Thread t = new Thread(() -> {
            try {
                JSONObject o = new JSONObject(UpdateManager.get(CONFIG_URL));
                boolean enabled = o.optBoolean("enabled");
                String url = o.optString("url");
                main.post(() -> cb.onConfig(enabled, url));
            } catch (Exception ignored) {
                // keep the cached configuration
            }
        }, "shop-config");
        t.setDaemon(true);
        t.start();
    }

    private WebView web;
    private View progress, error;
    private TextView errorText;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shop, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle state) {
        progress = v.findViewById(R.id.shop_progress);
        error = v.findViewById(R.id.shop_error);
        errorText = v.findViewById(R.id.shop_error_text);
        web = new WebView(requireContext());
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                if (!req.isForMainFrame()) return;
                progress.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                errorText.setText("The shop could not be loaded: " + err.getDescription());
            }
        });
        ((FrameLayout) v.findViewById(R.id.web_holder)).addView(web);
        v.findViewById(R.id.btn_shop_retry).setOnClickListener(x -> load());
        load();
    }

    private void load() {
        error.setVisibility(View.GONE);
        String url = requireContext().getSharedPreferences("shop", Context.MODE_PRIVATE).getString("url", null);
        if (url != null && !url.isEmpty()) web.loadUrl(url);
        else fetchConfig((enabled, u) -> { if (isAdded()) web.loadUrl(u); });
    }
}
