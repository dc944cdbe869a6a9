/*
 * Stand-in for the ad service's cross-promo strip: it shows the given entries, each as its image
 * and title, and a tap opens the entry's store page.
 */
package com.dexati.adclient;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Adds count equal-width entries to the strip and ignores application and ids, so every array
 * passed must hold at least count items.
 */
public class CrossPromo {

    public static void show(Application application, LinearLayout strip, int count, String[] ids,
                            String[] titles, String[] packages, Integer[] drawableIds) {
        final Context context = strip.getContext();
        for (int i = 0; i < count; i++) {
            final String packageName = packages[i];
            TextView entry = new TextView(context);
            entry.setText(titles[i]);
            entry.setTextSize(10);
            entry.setGravity(Gravity.CENTER);
            entry.setCompoundDrawablesWithIntrinsicBounds(0, drawableIds[i], 0, 0);
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)));
                }
            });
            strip.addView(entry, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
