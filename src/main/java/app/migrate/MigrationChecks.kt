package app.migrate

import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.db.SupportSQLiteDatabase

internal abstract class MigrationChecks {
    /**
     * JvmStatic lets Java code call checkMigration without going through the companion.
     */
    companion object {
        // Nothing to do after an auto migration by default
        @JvmStatic
        fun checkMigration(spec: AutoMigrationSpec, db: SupportSQLiteDatabase) {
        }
    }
}
