// Stand-in for org.honorato.multistatetogglebutton.MultiStateToggleButton (not served on Maven Central): one button per android:entries item, one of them selected.
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MultiStateToggleButton extends ToggleButton {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private int value = -1;

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int entries = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0);
        if (entries != 0) {
            CharSequence[] texts = context.getResources().getTextArray(entries);
            for (int i = 0; i < texts.length; i++) {
                Button button = new Button(context);
                button.setText(texts[i]);
                final int index = i;
                button.setOnClickListener(v -> {
                    setValue(index);
                    if (listener != null) {
                        listener.onValueChanged(index);
                    }
                });
                addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }

    @Override
    public void setValue(int value) {
        this.value = value;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == value);
            getChildAt(i).setAlpha(i == value ? 1f : 0.5f);
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
