/*
 * Stand-in for the in-house ads library, which no registry serves and which is an ad service:
 * it loads nothing and shows no app.
 */
package com.inhouse.adslibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The "more apps" strip: its title and no apps. */
public class MoreAppAd extends LinearLayout {
    public static TextView otherapps;

    public MoreAppAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        otherapps = new TextView(context);
        otherapps.setText("More apps");
        addView(otherapps);
    }

    public static void settextcolor(int color) {
        otherapps.setTextColor(color);
    }
}
