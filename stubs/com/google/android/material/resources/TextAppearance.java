// Stand-in for com.google.android.material.resources.TextAppearance: sets a TextPaint's typeface and
// size (updateMeasureState) and also its colour (updateDrawState).
package com.google.android.material.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextPaint;

public class TextAppearance {
    public Typeface typeface = Typeface.DEFAULT;
    public float textSize;
    public ColorStateList textColor;

    public void updateMeasureState(Context context, TextPaint paint, TextAppearanceFontCallback callback) {
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        // Always reports success synchronously; Material may fetch fonts asynchronously and can
        // call onFontRetrievalFailed.
        callback.onFontRetrieved(typeface, true);
    }

    public void updateDrawState(Context context, TextPaint paint, TextAppearanceFontCallback callback) {
        updateMeasureState(context, paint, callback);
        if (textColor != null)
            paint.setColor(textColor.getColorForState(paint.drawableState, textColor.getDefaultColor()));
    }
}
