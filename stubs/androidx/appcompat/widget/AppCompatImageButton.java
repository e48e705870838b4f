// Stand-in for androidx.appcompat.widget.AppCompatImageButton: the platform android.widget.ImageButton.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike AndroidX, this adds no tint handling and lacks the constructor that takes a default style
 * attribute.
 */
public class AppCompatImageButton extends android.widget.ImageButton {
    public AppCompatImageButton(Context context) {
        super(context);
    }

    public AppCompatImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
