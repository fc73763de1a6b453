/*
 * Each test starts from AppHarness.reset and a freshly created ServiceGPS, uses ServiceGPS.mySQL
 * while that service runs, and destroys the service afterwards. One test checks that marker fields
 * take null and that a long date read through a cursor keeps its full value. The other checks that
 * queries made after disconnect, or with a bad clause, return a count or an empty string.
 */
package ru.eltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The rules the stored data rests on: a marker's fields (MyData) and the database helper's queries (SQLightHelper). */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    private ServiceController<ServiceGPS> service;

    @Before
    public void startService() {
        AppHarness.reset();
        service = Robolectric.buildService(ServiceGPS.class).create();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void fieldsTakeNullAndLongDates() {
        MyData point = new MyData("sqlight_markers_add.sql", "_id", "state");
        point.setValue("address", null); // a route leg without an address
        point.setValue("duration", null);
        point.setValue("dist", null);
        point.setValue("fshow", null);
        assertTrue(point.isNull("address") && point.isNull("duration") && point.isNull("dist") && point.isNull("fshow"));

        MyData data = new MyData();
        assertTrue(data.addField("dateedit", null));
        // 1766000000000 is far past the int range (2147483647), so the assertion below passes only
        // if fromCursor reads the column as a long.
        Cursor c = ServiceGPS.mySQL.getQuery("SELECT 1766000000000 AS dateedit");
        c.moveToNext();
        assertTrue(data.fromCursor(c));
        c.close();
        assertEquals(Long.valueOf(1766000000000L), data.getLong("dateedit"));
    }

    @Test
    public void queriesAfterDisconnectAndOnABadClause() {
        SQLightHelper sql = ServiceGPS.mySQL;
        sql.query("INSERT INTO markers (uuid) VALUES ('data-rules-1'), ('data-rules-2')");
        sql.disconnect();
        // The count of 2 matches the two rows inserted before disconnect, so this delete still
        // runs after it.
        assertEquals(2, sql.queryChangesNA("DELETE FROM markers WHERE uuid LIKE 'data-rules-%'"));
        assertEquals("", sql.getValues("markers", "uuid", "no_such_column=1", ","));
        assertEquals("", sql.getRecursion("markers", "uuid", "", "uuid", "markers_uuid", ","));
    }
}
