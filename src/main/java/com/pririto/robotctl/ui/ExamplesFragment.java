/*
 * Builds the examples list at runtime: onCreateView inflates an empty layout, then onViewCreated
 * walks each category from Examples, adds a section heading, and under it one card per example
 * with a bold title and a muted summary. Tapping a card starts ExampleActivity with only the
 * example's id in the "id" extra, so that activity looks the example up again instead of receiving
 * its content.
 */
package com.pririto.robotctl.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pririto.robotctl.R;

/** Examples browser: one card per example, grouped by category.
 *  Each card opens ExampleActivity. */
public class ExamplesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_examples, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle state) {
        LinearLayout list = v.findViewById(R.id.example_list);
        // Card padding is computed once and reused on all four sides of every card.
        int pad = dp(14);

        for (String category : com.pririto.robotctl.examples.Examples.categories()) {
            TextView head = new TextView(requireContext());
            head.setText(category);
            head.setTextAppearance(R.style.TextAppearance_Robot_Section);
            head.setPadding(0, dp(16), 0, dp(4));
            list.addView(head);

            // Cards go straight into the same vertical list as the headings, so the on-screen
            // order follows the order that categories() and inCategory() return.
            for (com.pririto.robotctl.examples.Examples.Example ex :
                    com.pririto.robotctl.examples.Examples.inCategory(category)) {
                LinearLayout row = new LinearLayout(requireContext());
                row.setOrientation(LinearLayout.VERTICAL);
                row.setBackgroundResource(R.drawable.bg_card);
                row.setPadding(pad, pad, pad, pad);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = dp(6);
                row.setLayoutParams(lp);

                TextView title = new TextView(requireContext());
                title.setText(ex.title);
                title.setTextColor(requireContext().getColor(R.color.hm_text));
                title.setTextSize(16);
                title.setTypeface(null, Typeface.BOLD);
                row.addView(title);

                TextView sum = new TextView(requireContext());
                sum.setText(ex.summary);
                sum.setTextColor(requireContext().getColor(R.color.muted));
                sum.setTextSize(13);
                row.addView(sum);

                // The lambda captures this iteration's ex, so each card launches its own example
                // id.
                row.setOnClickListener(c -> {
                    Intent i = new Intent(requireContext(), ExampleActivity.class);
                    i.putExtra("id", ex.id);
                    startActivity(i);
                });
                list.addView(row);
            }
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest: at density 2.625, dp(14) gives 36.75 + 0.5 =
     * 37.25, which is cast to 37.
     */
    private int dp(int d) {
        return (int) (d * getResources().getDisplayMetrics().density + 0.5f);
    }
}
