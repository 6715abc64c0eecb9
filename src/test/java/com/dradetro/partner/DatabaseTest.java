package com.dradetro.partner;

import static org.junit.Assert.assertEquals;

import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import org.json.JSONObject;
import org.junit.Test;

/** ProcessData stores a JSON row by id into MyDatabaseManager's tables. */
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
}
