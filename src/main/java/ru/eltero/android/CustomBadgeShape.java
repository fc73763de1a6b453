/*
 * Draws a badge as an oval filled with the badge paint, surrounded by a slightly larger oval in
 * the theme's colorPrimary.
 */
package ru.eltero.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

import berlin.volders.badger.BadgeShape;

class CustomBadgeShape extends BadgeShape {

    private static int getBorderColor(Context context) {
        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        // Used when the theme lacks colorPrimary. 0x000000 has zero alpha, so the ring is then
        // invisible.
        int color = 0x000000;
        if (theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)) {
            color = typedValue.data;
        }
        return color;
    }

    private final RectF region = new RectF();
    private final Paint paint = new Paint();

    CustomBadgeShape(final Context context, final float size, final int gravity) {
        super(size, 1, gravity);
        paint.setAntiAlias(true);
        paint.setColor(getBorderColor(context));
    }

    @Override
    protected void onDraw(final Canvas canvas, final Rect bounds, final Paint badgePaint) {
        // The outer oval grows by 10% of the width and height on each side. For example, 20x20
        // bounds give dx = dy = 2 and a 24x24 oval.
        final float dx = bounds.width() * 0.1f;
        final float dy = bounds.height() * 0.1f;

        region.set(bounds);
        region.left -= dx;
        region.top -= dy;
        region.right += dx;
        region.bottom += dy;

        // Drawn first so the badge oval covers its middle and only the ring stays visible.
        canvas.drawOval(region, paint);

        region.set(bounds);
        canvas.drawOval(region, badgePaint);
    }
}
