// Stands in for berlin.volders.badger.Badger (library "berlin.volders:badger", not served by any registry here).
// Only what MainActivity uses: Badger.sett(MenuItem, CountBadge.Factory).
package berlin.volders.badger;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MenuItem;

/** Puts a badge over a menu item's icon. */
public final class Badger {

    private Badger() {
    }

    /**
     * Returns the badge on the item's icon. The first call wraps the icon in a LayerDrawable with a
     * new badge as its top layer; later calls find that badge again.
     */
    public static CountBadge sett(MenuItem item, CountBadge.Factory factory) {
        Drawable icon = item.getIcon();
        if (icon instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) icon;
            Drawable top = layers.getDrawable(layers.getNumberOfLayers() - 1);
            if (top instanceof CountBadge) return (CountBadge) top;
        }
        CountBadge badge = factory.createBadge();
        if (icon == null) {
            item.setIcon(badge);
        } else {
            item.setIcon(new LayerDrawable(new Drawable[]{icon, badge}));
        }
        return badge;
    }
}
