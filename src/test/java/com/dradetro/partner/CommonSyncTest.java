/*
 * Checks that launching StartActivity by itself fills the local reference tables. Once the sync is
 * done, it follows the first district to its first region and expects areas under that region,
 * plus exactly seven week days.
 */
package com.dradetro.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dradetro.partner.util.MyDatabaseManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start's first request: StartActivity's CommonSync fills the reference tables from the stand-in. */
public class CommonSyncTest extends ServerTest {

    @Test
    public void startFillsDistrictsRegionsAreasAndWeekDays() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        // The database is opened only after this returns, so the rows read below are the ones the
        // sync wrote.
        waitForCommonSync();
        MyDatabaseManager db = MyDatabaseManager.getInstance(context);
        db.open();
        int district = db.getAllDistricts().get(0).getId();
        int region = db.getAllRegion(district).get(0).getId();
        assertFalse(db.getAllArea(region).isEmpty());
        assertEquals(7, db.getAllWeekDays().size());
        db.close();
    }
}
