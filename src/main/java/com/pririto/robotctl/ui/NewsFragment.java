/*
 * Each resume starts a background thread that calls NewsStore.fetch and posts the result to the UI
 * thread. There, render rebuilds the list from scratch as one card per item: title, optional body,
 * a medium-style date from createdAt, and a click handler that opens url when present. A fetch
 * failure is swallowed, so whatever was shown before stays, and an empty result shows the
 * empty-state view instead. Rendering is skipped when the fragment is no longer added or has no
 * view.
 */
package com.pririto.robotctl.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pririto.robotctl.R;
import com.pririto.robotctl.news.NewsStore;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Latest-news tab: fetches the news items and lists them in the order received.
 * Tapping an entry opens its URL in the browser. Fetches on a background thread
 * and renders on the UI thread.
 */
public class NewsFragment extends Fragment {

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Thread thread = new Thread(() -> {
            try {
                List<NewsStore.Item> items = NewsStore.fetch();
                // requireActivity would throw once the fragment is detached, so isAdded is checked
                // first. render checks getView again because the view may be destroyed before the
                // posted task runs.
                if (isAdded()) requireActivity().runOnUiThread(() -> render(items));
            } catch (Exception ignored) {
                // leave the list as it is
            }
        }, "news-tab");
        // Marked as a daemon thread so it never keeps the process from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private void render(List<NewsStore.Item> items) {             // UI thread
        View root = getView();
        if (root == null) return;
        LinearLayout list = root.findViewById(R.id.news_list);
        TextView empty = root.findViewById(R.id.news_empty);
        // Cleared first so that repeated resumes replace the cards instead of appending
        // duplicates.
        list.removeAllViews();
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);

        // 14dp converted to pixels: at density 3 this is 42px of padding and a 21px top margin
        // between cards.
        int pad = (int) (14 * getResources().getDisplayMetrics().density);
        for (final NewsStore.Item it : items) {
            LinearLayout card = new LinearLayout(requireContext());
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundResource(R.drawable.bg_card);
            card.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams card_lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            card_lp.topMargin = pad / 2;
            card.setLayoutParams(card_lp);

            TextView title = new TextView(requireContext());
            title.setText(it.title);
            title.setTextColor(requireContext().getColor(R.color.hm_text));
            title.setTextSize(15);
            title.setTypeface(null, Typeface.BOLD);
            card.addView(title);

            if (it.body != null && !it.body.isEmpty()) {
                TextView body = new TextView(requireContext());
                body.setText(it.body);
                body.setTextColor(requireContext().getColor(R.color.muted));
                body.setTextSize(13);
                card.addView(body);
            }

            TextView date = new TextView(requireContext());
            // createdAt is taken as epoch milliseconds and formatted in the device's default
            // locale and time zone.
            date.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(it.createdAt)));
            date.setTextColor(requireContext().getColor(R.color.muted));
            date.setTextSize(11);
            card.addView(date);

            // Items without a URL get no click listener, so tapping their card does nothing.
            if (it.url != null && !it.url.isEmpty()) {
                final String url = it.url;
                card.setOnClickListener(v -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ignored) { /* no browser/handler */ }
                });
            }
            list.addView(card);
        }
    }
}
