package com.dradetro.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import org.json.JSONObject;
import org.junit.Test;

/** ProcessData stores JSON rows by id, with their nested tables, into MyDatabaseManager's tables. */
public class DatabaseTest extends ServerTest {

    @Test
    public void rowIsStoredByIdUpdatedAndKeepsOnlyTableColumns() throws Exception {
        ProcessData pd = ProcessData.getInstance(context);
        MyDatabaseManager db = MyDatabaseManager.getInstance(context);
        // "shoe_size" is no column of users: it is dropped and the row is still stored.
        pd.processDataObject("users", new JSONObject("{\"id\":5,\"name\":\"Rafi\",\"phone\":\"01711000000\",\"shoe_size\":42}"));
        db.open();
        assertEquals("Rafi", db.getUsersInfo(5).getName());
        db.close();

        pd.processDataObject("users", new JSONObject("{\"id\":5,\"name\":\"Rafi Ahmed\",\"phone\":\"01711000000\"}"));
        db.open();
        assertEquals("Rafi Ahmed", db.getUsersInfo("01711000000").getName());
        db.close();
    }

    @Test
    public void nullsStayNullEveryNestedTableIsWrittenAndTheBookingPickerStillLists() throws Exception {
        ProcessData pd = ProcessData.getInstance(context);
        MyDatabaseManager db = MyDatabaseManager.getInstance(context);
        pd.processDataObject("users", new JSONObject("{\"id\":6,\"name\":\"Selim\",\"phone\":\"01711000011\"}"));
        // User 5's spot with its photos and its staff, and an open booking on it.
        pd.processDataObject("parkingspots", new JSONObject("{\"id\":7,\"user_id\":5,\"address\":\"House 5\",\"post_code\":null,"
                + "\"medias\":[{\"id\":1,\"parkingspot_id\":7,\"photo\":\"a.jpg\",\"deleted\":0}],"
                + "\"parkingspot_stuff\":[{\"id\":3,\"parkingspot_id\":7,\"user_id\":6,\"active\":1,\"deleted\":0}]}"));
        pd.processDataObject("booking_status", new JSONObject("{\"id\":1,\"name\":\"Open\"}"));
        pd.processDataObject("booking", new JSONObject("{\"id\":9,\"parkingspot_id\":7,\"booking_status_id\":1,\"deleted\":0}"));
        // A report filed without a booking.
        pd.processDataObject("complains", new JSONObject("{\"id\":4,\"user_id\":5,\"parent\":0,\"title\":\"Gate\",\"booking_id\":null}"));
        db.open();
        assertNull(db.getParkingSpotsInfo(7).getPost_code());
        assertEquals(1, db.getAllMediasList(7).size());
        assertEquals(1, db.getAllStuffListForSpot(7).size());
        assertEquals(9, db.getAllBookingListForSelection(5).get(0).getId());
        db.close();
    }
}
