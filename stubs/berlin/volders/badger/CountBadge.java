// Stands in for berlin.volders.badger.CountBadge (library "berlin.volders:badger", not served by any registry here).
// Only what MainActivity uses: new CountBadge.Factory(Context, BadgeShape) and setCount(int).
package berlin.volders.badger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * A drawable laid over a menu icon: the badge shape with the count written in its middle.
 * Nothing is drawn while the count is 0 or less.
 */
public class CountBadge extends Drawable {

    private final BadgeShape shape;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;

    CountBadge(BadgeShape shape, int badgeColor, int textColor) {
        this.shape = shape;
        badgePaint.setColor(badgeColor);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCount(int count) {
        if (this.count != count) {
            this.count = count;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (count <= 0) return;
        Rect region = shape.draw(canvas, getBounds(), badgePaint, getLayoutDirection());
        textPaint.setTextSize(region.height() * 0.6f);
        // The text's baseline is set so that its letters sit in the middle of the region.
        float y = region.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(count), region.exactCenterX(), y, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        badgePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        badgePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** Makes badges of one shape; the badge takes the theme's accent colour (red if the theme has none), the text is white. */
    public static class Factory {

        private final BadgeShape shape;
        private final int badgeColor;

        public Factory(Context context, BadgeShape shape) {
            this.shape = shape;
            TypedValue value = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)) {
                badgeColor = value.data;
            } else {
                badgeColor = Color.RED;
            }
        }

        CountBadge createBadge() {
            return new CountBadge(shape, badgeColor, Color.WHITE);
        }
    }
}
