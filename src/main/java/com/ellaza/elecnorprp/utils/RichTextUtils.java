package com.ellaza.elecnorprp.utils;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

/**
 * Shows HTML text in a TextView.
 */
public class RichTextUtils {

    /** Holds the HTML text to show. */
    public static class AuxiliaryHelper {
        private String text;

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public static void applyRichText(AuxiliaryHelper helper, TextView textView, Html.ImageGetter imageGetter, Context context) {
        textView.setText(Html.fromHtml(AppUtils.nullToEmpty(helper.getText()), imageGetter, null));
    }
}
