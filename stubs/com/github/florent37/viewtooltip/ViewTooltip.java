// Stands in for com.github.florent37.viewtooltip.ViewTooltip (library "com.github.florent37:viewtooltip", not served by
// any registry here). Only what MarkerHelpFragment uses: on(Fragment, View), autoHide, corner, position, color, text(int), show.
package com.github.florent37.viewtooltip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * A text shown beside a view: a TextView with a rounded coloured background, added on top of the
 * window's content next to the view, and removed again after the auto-hide time.
 */
public class ViewTooltip {

    public enum Position {
        LEFT, RIGHT, TOP, BOTTOM
    }

    private final Fragment fragment;
    private final View view;
    private boolean autoHide;
    private long duration;
    private int corner;
    private Position position = Position.TOP;
    private int color = Color.DKGRAY;
    private int text;

    private ViewTooltip(Fragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    public static ViewTooltip on(Fragment fragment, View view) {
        return new ViewTooltip(fragment, view);
    }

    public ViewTooltip autoHide(boolean autoHide, long duration) {
        this.autoHide = autoHide;
        this.duration = duration;
        return this;
    }

    public ViewTooltip corner(int corner) {
        this.corner = corner;
        return this;
    }

    public ViewTooltip position(Position position) {
        this.position = position;
        return this;
    }

    public ViewTooltip color(int color) {
        this.color = color;
        return this;
    }

    public ViewTooltip text(int text) {
        this.text = text;
        return this;
    }

    /** Shows the tooltip once the view is laid out. */
    public void show() {
        Activity activity = fragment.getActivity();
        final ViewGroup root = (ViewGroup) (activity != null ? activity.getWindow().getDecorView() : view.getRootView());
        Context context = root.getContext();
        final int margin = Math.round(8 * context.getResources().getDisplayMetrics().density);

        final TextView tip = new TextView(context);
        tip.setText(text);
        tip.setTextColor(Color.WHITE);
        tip.setPadding(2 * margin, margin, 2 * margin, margin);
        // This stub draws only a rounded rectangle, with no arrow, unlike the library's
        // ViewTooltip, which draws an arrow pointing at the view.
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(corner);
        tip.setBackground(background);

        view.post(new Runnable() {
            @Override
            public void run() {
                int[] anchor = new int[2];
                int[] origin = new int[2];
                view.getLocationInWindow(anchor);
                root.getLocationInWindow(origin);
                int left = anchor[0] - origin[0];
                int top = anchor[1] - origin[1];

                // The text may take the room between the view and the window's edge on its side.
                int room;
                if (position == Position.LEFT) room = left - 2 * margin;
                else if (position == Position.RIGHT) room = root.getWidth() - left - view.getWidth() - 2 * margin;
                else room = root.getWidth() - 2 * margin;
                if (room > 0) tip.setMaxWidth(room);
                tip.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int w = tip.getMeasuredWidth();
                int h = tip.getMeasuredHeight();

                int x, y;
                switch (position) {
                    case LEFT:
                        x = left - w - margin;
                        y = top + (view.getHeight() - h) / 2;
                        break;
                    case RIGHT:
                        x = left + view.getWidth() + margin;
                        y = top + (view.getHeight() - h) / 2;
                        break;
                    case BOTTOM:
                        x = left + (view.getWidth() - w) / 2;
                        y = top + view.getHeight() + margin;
                        break;
                    default:
                        x = left + (view.getWidth() - w) / 2;
                        y = top - h - margin;
                        break;
                }
                // The tooltip appears and disappears at once in this stub, whereas the library's
                // ViewTooltip fades it in and out by default.
                root.addView(tip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tip.setTranslationX(Math.max(0, x));
                tip.setTranslationY(Math.max(0, y));

                if (autoHide) {
                    tip.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            root.removeView(tip);
                        }
                    }, duration);
                }
            }
        });
    }
}
