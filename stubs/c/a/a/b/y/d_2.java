// Stand-in for c.a.a.b.y.d (obfuscated material TextAppearance): sets a TextPaint's typeface and
// size (k = updateMeasureState) and also its colour (j = updateDrawState).
package c.a.a.b.y;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextPaint;

public class d_2 {
    public Typeface typeface = Typeface.DEFAULT;
    public float textSize;
    public ColorStateList textColor;

    public void k(Context context, TextPaint paint, f_2 callback) {
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        callback.b(typeface, true);
    }

    public void j(Context context, TextPaint paint, f_2 callback) {
        k(context, paint, callback);
        if (textColor != null)
            paint.setColor(textColor.getColorForState(paint.drawableState, textColor.getDefaultColor()));
    }
}
