/*
 * Gives the app one shared entry point to the database, routing reads, inserts and sync updates to
 * the DAO that matches the entity class passed in. openDatabaseManager must run before any other
 * call, because every query goes through the helper it sets; releaseDatabaseManager hands the
 * helper back and clears it. SQL errors are printed and turned into null, empty or false results
 * instead of being thrown.
 */
package at.cisc.gatewaycommunicationlibrary.ble.database;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

    private static DatabaseManager instance = new DatabaseManager();
    /**
     * Null until openDatabaseManager runs and again after release; querying while it is null
     * throws NullPointerException.
     */
    private DatabaseHelper databaseHelper = null;

    private DatabaseManager() {
    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    public <T> T get(Class<T> type, Long id) {
        T res = null;

        try {
            // Types are matched by exact class, so any other type leaves res null.
            if (type == InstructionPoolEntry.class)
                res = (T) databaseHelper.getInstructionPoolEntryDao().queryForId(id);
            else if (type == FieldTestEntity.class)
                res = (T) databaseHelper.getFieldTestDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return res;
    }

    public <T> List<T> getAll(Class<T> type) {
        List<T> res = new ArrayList<T>();

        try {
            // An unknown type or a failed query returns the empty list created above.
            if (type == InstructionPoolEntry.class)
                res = (List<T>) databaseHelper.getInstructionPoolEntryDao().queryForAll();
            else if (type == FieldTestEntity.class)
                res = (List<T>) databaseHelper.getFieldTestDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Returns field-test rows whose sync column is false; instruction entries give an empty list,
     * while any other type or a query error gives null.
     */
    public <T> List<T> getNonSynced(Class<T> type) {
        List<T> res = new ArrayList<T>();
        try {
            // Instruction pool entries carry no sync flag
            if (type == InstructionPoolEntry.class)
                return res;
            else if (type == FieldTestEntity.class)
                return (List<T>) databaseHelper.getFieldTestDao().queryBuilder().where().eq("sync", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public boolean insert(Object entry) {
        boolean returnVal = false;

        try {
            int res = 0;

            if (entry.getClass() == InstructionPoolEntry.class) {
                res = databaseHelper.getInstructionPoolEntryDao().create((InstructionPoolEntry) entry);
            } else if (entry.getClass() == FieldTestEntity.class) {
                res = databaseHelper.getFieldTestDao().create((FieldTestEntity) entry);
            }

            // create reports the number of rows added, so only 1 counts as success; an unmatched
            // class leaves res at 0 and returns false.
            if (res == 1) {
                returnVal = true;
            } else {
                returnVal = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return returnVal;
    }

    public void openDatabaseManager(Context context) {
        // Only the first open takes a helper, so a single release balances any number of opens.
        if (null == databaseHelper) {
            databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        }
    }

    public void releaseDatabaseManager() {
        if (null != databaseHelper) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    public <T> void updateSync(Class<T> type) {
        if (type == FieldTestEntity.class) {
            // Flags every field-test row that is still unsynced, including rows added after
            // getNonSynced read its list; other types do nothing.
            UpdateBuilder<FieldTestEntity, Long> updateBuilder = databaseHelper.getFieldTestDao().updateBuilder();
            try {
                updateBuilder.updateColumnValue("sync", true);
                updateBuilder.where().eq("sync", false);
                updateBuilder.update();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
