/*
 * Sets the platform's bold or regular typeface on a view. The EditText and Button variants reuse
 * the TextView ones, since both classes extend TextView.
 */
package com.veldera.tigervpn.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Fonts of the older screens; no font file is shipped, so the platform's typefaces.
 */
public class VisualUtils {

    public static void changeFontBold(Context context, TextView view) {
        view.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public static void changeFontRegular(Context context, TextView view) {
        view.setTypeface(Typeface.DEFAULT);
    }

    public static void changeEditFontRegular(Context context, EditText view) {
        // Any TextView subclass can go through changeFontRegular directly.
        changeFontRegular(context, view);
    }

    public static void changeButtonFontBold(Context context, Button view) {
        changeFontBold(context, view);
    }
}
