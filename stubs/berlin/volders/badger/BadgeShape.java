// Stands in for berlin.volders.badger.BadgeShape (library "berlin.volders:badger", not served by any registry here).
// Only what the app's CustomBadgeShape uses: the (scale, aspectRatio, gravity) constructor and onDraw.
package berlin.volders.badger;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;

/**
 * The outline of a badge. It takes a part of the icon's bounds (scale of the icon's width, with the
 * given width/height ratio), placed by gravity, and lets a subclass draw the shape there.
 */
public abstract class BadgeShape {

    private final float scale;
    private final float aspectRatio;
    private final int gravity;
    private final Rect region = new Rect();

    protected BadgeShape(float scale, float aspectRatio, int gravity) {
        this.scale = scale;
        this.aspectRatio = aspectRatio;
        this.gravity = gravity;
    }

    /** Draws the shape into bounds with the badge's paint. */
    protected abstract void onDraw(Canvas canvas, Rect bounds, Paint paint);

    /** Works out the badge's region inside the icon's bounds, draws the shape there and returns the region. */
    Rect draw(Canvas canvas, Rect iconBounds, Paint paint, int layoutDirection) {
        int width = (int) (iconBounds.width() * scale);
        int height = (int) (width / aspectRatio);
        if (height > iconBounds.height() * scale) {
            height = (int) (iconBounds.height() * scale);
            width = (int) (height * aspectRatio);
        }
        Gravity.apply(gravity, width, height, iconBounds, region, layoutDirection);
        onDraw(canvas, region, paint);
        return region;
    }
}
