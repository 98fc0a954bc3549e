/*
 * Checks one round trip through the database manager held in the field: the test opens it against
 * the Robolectric application, inserts a fully filled field-test entry, sees it counted as not yet
 * synced, marks the class synced, then reads it back by id to compare stored fields and the sync
 * flag. tearDown releases the manager after each test.
 */
package at.cisc.gatewaycommunicationlibrary.ble.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Timestamp;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private final DatabaseManager database = DatabaseManager.getInstance();

    @After
    public void tearDown() {
        // Runs after each test, passed or failed, so what the test opened is released.
        database.releaseDatabaseManager();
    }

    @Test
    public void storesFieldTestEntryAndMarksItSynced() {
        database.openDatabaseManager(RuntimeEnvironment.getApplication());
        FieldTestEntity entry = new FieldTestEntity();
        entry.setActuatorSeriesNo("12345678");
        entry.setActuatorType("ZIP");
        entry.setSequenceNo(7);
        entry.setDateTime(new Timestamp(1_700_000_000_000L));
        entry.setGatewayId("GW-0001");
        entry.setSmartphoneId("phone");
        entry.setSmartphoneOS("Android 15");
        entry.setInstruction("0A01FE");
        entry.setResponse("00");
        entry.setStatus("OK");
        entry.setBattLevel(80);

        assertTrue(database.insert(entry));
        // Exactly one row: the entry just inserted, not yet synced.
        assertEquals(1, database.getNonSynced(FieldTestEntity.class).size());

        // Takes only the entity class and no id; the checks below show the row afterwards reports
        // synced and none stay non-synced.
        database.updateSync(FieldTestEntity.class);

        List<FieldTestEntity> all = database.getAll(FieldTestEntity.class);
        assertEquals(1, all.size());
        // The id comes from the row that getAll returned, because the entry built above is not
        // read again after the insert.
        FieldTestEntity stored = database.get(FieldTestEntity.class, (long) all.get(0).getId());
        assertEquals("GW-0001", stored.getGatewayId());
        // Compared with Timestamp equality, so the millisecond value 1_700_000_000_000 must come
        // back unchanged.
        assertEquals(new Timestamp(1_700_000_000_000L), stored.getDateTime());
        assertEquals(80, stored.getBattLevel());
        assertTrue(stored.isSync());
        assertTrue(database.getNonSynced(FieldTestEntity.class).isEmpty());
    }
}
