/*
 * Builds the application's Room AppDatabase once, on the application context, and hands the same
 * database to every caller through getInstance.
 */
package db;

import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.database_provider.models.AppDatabase;

import java.lang.reflect.InvocationTargetException;

import androidx.room.Room;

public class DatabaseHolder {

    /**
     * The field is volatile so that double-checked locking never exposes a partially built holder
     * to another thread.
     */
    public static volatile DatabaseHolder instance;

    /**
     * Assigned in the constructor, so it is never null once a holder exists.
     */
    public final AppDatabase database;

    /**
     * The first call builds the database. The checked exceptions come from the constructor's
     * declaration and are passed on to every caller.
     */
    public static DatabaseHolder getInstance() throws NoSuchMethodException, InvocationTargetException {
        if (instance == null) {
            synchronized (DatabaseHolder.class) {
                if (instance == null) {
                    instance = new DatabaseHolder();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the migrations 0→1 through 4→5, in order, for the database named "Obsavan2".
     */
    public DatabaseHolder() throws NoSuchMethodException, InvocationTargetException {
        // The builder only configures; build returns the database object, and Room opens the file
        // and runs the needed migrations on first access. The chain must stay unbroken, because
        // Room fails to open a stored version that has no migration path to the current one.
        database = Room.databaseBuilder(
                ObsavanApplication.instance(),
                AppDatabase.class,
                "Obsavan2"
        )
        .addMigrations(
                AppDatabase.MIGRATION_0_1,
                AppDatabase.MIGRATION_1_2,
                AppDatabase.MIGRATION_2_3,
                AppDatabase.MIGRATION_3_4,
                AppDatabase.MIGRATION_4_5
        )
        .build();
    }

    public AppDatabase getDatabase() {
        return database;
    }
}
