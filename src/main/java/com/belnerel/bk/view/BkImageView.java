package com.belnerel.bk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that shows a drawable named by a string (the icon names stored with bill types,
 * accounts and trades), optionally tinted with a "#rrggbb" color. Loaded drawables are shared
 * through a cache that {@link #clearMemory()} empties.
 */
public class BkImageView extends AppCompatImageView {

    private static final LruCache<String, Drawable.ConstantState> CACHE = new LruCache<>(200);

    private ImageStateBuilder imageState;

    public BkImageView(Context context) {
        super(context);
    }

    public BkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void clearMemory() {
        CACHE.evictAll();
    }

    /** Shows the named drawable with its own colors. */
    public void setImageName(CharSequence name) {
        setImageDrawable(load(name, null));
    }

    public ImageStateBuilder getImageState() {
        return imageState;
    }

    /** Shows the state's icon tinted with its color. */
    public void setImageState(ImageStateBuilder state) {
        imageState = state;
        setImageDrawable(state == null ? null : load(state.icon, state.color));
    }

    public void clearImageState() {
        imageState = null;
        setImageDrawable(null);
    }

    private Drawable load(CharSequence name, CharSequence color) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String key = name + "|" + color;
        Drawable.ConstantState cached = CACHE.get(key);
        if (cached != null) {
            return cached.newDrawable(getResources()).mutate();
        }
        int resId = getResources().getIdentifier(name.toString(), "drawable", getContext().getPackageName());
        if (resId == 0) {
            return null;
        }
        Drawable drawable = getResources().getDrawable(resId, null).mutate();
        if (!TextUtils.isEmpty(color)) {
            drawable.setTint(Color.parseColor(color.toString()));
        }
        if (drawable.getConstantState() != null) {
            CACHE.put(key, drawable.getConstantState());
        }
        return drawable;
    }

    /** An icon name and the color to tint it with. */
    public static class ImageStateBuilder {
        private CharSequence icon;
        private CharSequence color;

        public ImageStateBuilder setIcon(CharSequence icon) {
            this.icon = icon;
            return this;
        }

        public ImageStateBuilder setColor(CharSequence color) {
            this.color = color;
            return this;
        }
    }
}
