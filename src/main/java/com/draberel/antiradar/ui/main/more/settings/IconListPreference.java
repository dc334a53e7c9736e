package com.draberel.antiradar.ui.main.more.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.draberel.antiradar.R;

/**
 * A list preference that shows the icon of its chosen entry; the icons are named, one per entry,
 * by the string-array in app:entryIconNames.
 */
public class IconListPreference extends ListPreference {

    private CharSequence[] entryIconNames;

    public IconListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IconListPreference);
        // Null when the attribute is absent, and then no icon is ever shown.
        entryIconNames = array.getTextArray(R.styleable.IconListPreference_entryIconNames);
        array.recycle();
    }

    @Override
    public void setValue(String value) {
        // The icon follows every stored value, both the saved one and a new choice.
        super.setValue(value);
        updateIcon();
    }

    /**
     * Sets the icon of the chosen entry; no entry, no name or no such drawable clears it.
     */
    public void updateIcon() {
        // -1 when the value matches no entry, which clears the icon.
        int index = findIndexOfValue(getValue());
        int iconId = 0;
        if (entryIconNames != null && index >= 0 && index < entryIconNames.length) {
            Context context = getContext();
            // The name is looked up as a drawable at run time; 0 means no such drawable.
            iconId = context.getResources().getIdentifier(entryIconNames[index].toString(), "drawable", context.getPackageName());
        }

        setIcon(iconId != 0 ? getContext().getDrawable(iconId) : (Drawable) null);
    }
}
