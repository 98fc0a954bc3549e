/*
 * Opens the app's SQLite file through ORMLite, creating the instruction and field-test tables on
 * first open and dropping and recreating both on a version change. The two DAO getters each build
 * their DAO on first use and keep it in a field for later calls.
 */
package at.cisc.gatewaycommunicationlibrary.ble.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // Information about the database file
    private static final String DATABASE_NAME = "nfctoblegateway.db"; // Filename
    /**
     * Raising this number makes the framework call onUpgrade on the next open, which drops both
     * tables together with their rows.
     */
    private static final int DATABASE_VERSION = 1; // Current database version

    // Data Access Objects (DAO) for further database commands
    private Dao<InstructionPoolEntry, Long> instructionDao = null;

    private Dao<FieldTestEntity, Long> fieldTestDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public Dao<FieldTestEntity, Long> getFieldTestDao() {
        // If getDao throws, the stack trace is printed, the field stays null and null is returned;
        // the next call tries again.
        if (null == fieldTestDao) {
            try {
                fieldTestDao = getDao(FieldTestEntity.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return fieldTestDao;
    }

    public Dao<InstructionPoolEntry, Long> getInstructionPoolEntryDao() {
        if (null == instructionDao) {
            try {
                instructionDao = getDao(InstructionPoolEntry.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return instructionDao;
    }

    // Creates database tables for all database objects
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // The if-not-exists form leaves a table that is already present untouched instead of
            // failing.
            TableUtils.createTableIfNotExists(connectionSource, InstructionPoolEntry.class);
            TableUtils.createTableIfNotExists(connectionSource, FieldTestEntity.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Upgrades database when version is changed
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores a missing table rather than aborting the upgrade before the
            // tables are recreated.
            TableUtils.dropTable(connectionSource, InstructionPoolEntry.class, true);
            TableUtils.dropTable(connectionSource, FieldTestEntity.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
