/*
 * One Robolectric test reads three things through the application context: its package name, a
 * string from the app's own resources and a dimension from the Material library's resources.
 */
package ru.eltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's parts meet: the app's own resources and a library's resources resolve in Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void appAndLibraryResourcesResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("ru.eltero.android", context.getPackageName());
        assertTrue(context.getString(R.string.app_name).length() > 0);
        // Only a positive size passes; the library's R is named in full because the test's own
        // package has the app's R.
        assertTrue(context.getResources().getDimensionPixelSize(
                com.google.android.material.R.dimen.design_fab_size_normal) > 0);
    }
}
