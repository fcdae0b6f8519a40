/*
 * Room keeps the addresses table at schema version 5 and converts Date fields to and from Long
 * through Converters. Given these Migration constants, Room replays each step from the stored
 * version upward. For example, a store at version 2 runs 2→3, then 3→4, then 4→5. The migrations
 * take effect only when passed to the database builder, since Room does not discover them by
 * itself.
 */
package com.zenrenix.obsavan.provider.database_provider.models;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;

import java.util.Date;

import app.savedaddress.HistoryAddressDao;

/**
 * The app's database: the addresses table of history and favorite addresses. The migrations
 * build the table up column by column; their order follows the fields of HistoryAddress (no
 * older schema is in the tree).
 */
@Database(entities = {HistoryAddress.class}, version = 5, exportSchema = false)
@TypeConverters(AppDatabase.Converters.class)
public abstract class AppDatabase extends RoomDatabase {

    // Room generates the implementation behind this abstract DAO accessor.
    public abstract HistoryAddressDao historyAddressDao();

    public static final Migration MIGRATION_0_1 = new Migration(0, 1) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // IF NOT EXISTS lets this step run over an existing table without failing. lat, lon
            // and count are NOT NULL with no default, so every insert must supply them.
            database.execSQL("CREATE TABLE IF NOT EXISTS `addresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "`title` TEXT, `subtitle` TEXT, `entranceNumber` TEXT, `lat` REAL NOT NULL, `lon` REAL NOT NULL, "
                    + "`obtainedFrom` TEXT, `count` INTEGER NOT NULL, `lastTripDate` INTEGER)");
        }
    };

    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Nullable columns like this one can be added without a default; existing rows get
            // NULL.
            database.execSQL("ALTER TABLE `addresses` ADD COLUMN `hash` TEXT");
        }
    };

    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `addresses` ADD COLUMN `name` TEXT");
        }
    };

    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // SQLite needs a default when adding a NOT NULL column, hence DEFAULT 0, which also
            // marks every existing row as not a POI.
            database.execSQL("ALTER TABLE `addresses` ADD COLUMN `isPoi` INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE `addresses` ADD COLUMN `isCleanPoi` INTEGER NOT NULL DEFAULT 0");
        }
    };

    public static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Columns added here must match HistoryAddress's fields in name, type and nullability,
            // because Room checks the migrated table against the entity.
            database.execSQL("ALTER TABLE `addresses` ADD COLUMN `cleanCity` TEXT");
        }
    };

    /** Dates are stored as milliseconds. */
    public static class Converters {
        @TypeConverter
        public static Long fromDate(Date date) {
            // Null passes through as null, so the nullable lastTripDate column stores NULL for "no
            // date".
            return date == null ? null : date.getTime();
        }

        @TypeConverter
        public static Date toDate(Long millis) {
            return millis == null ? null : new Date(millis);
        }
    }
}
