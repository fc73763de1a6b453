package ru.eltero.android;

import android.app.Activity;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells a listener when the soft keyboard opens or closes in an activity: a global-layout listener
 * on the activity's root view compares the root view's height with its visible part; a gap of
 * more than KEYBOARD_MIN_DP is taken as the keyboard.
 */
public class KeyboardUtils implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    private static final float KEYBOARD_MIN_DP = 200;

    private final View rootView;
    private final SoftKeyboardToggleListener listener;
    private final float minHeight;
    private Boolean lastVisible = null;

    private KeyboardUtils(Activity activity, SoftKeyboardToggleListener listener) {
        this.listener = listener;
        rootView = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getRootView();
        minHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, KEYBOARD_MIN_DP,
                activity.getResources().getDisplayMetrics());
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public static void addKeyboardToggleListener(Activity activity, SoftKeyboardToggleListener listener) {
        new KeyboardUtils(activity, listener);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int hidden = rootView.getHeight() - visible.height();
        boolean isVisible = visible.height() > 0 && hidden > minHeight;
        if (lastVisible == null || lastVisible != isVisible) {
            lastVisible = isVisible;
            listener.onToggleSoftKeyboard(isVisible);
        }
    }
}
