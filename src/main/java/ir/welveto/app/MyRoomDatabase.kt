/*
 * Lazily builds one Room database named welveto_database and returns that same instance to every
 * caller, exposing the dialog and service DAOs.
 */
package ir.welveto.app

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import ir.welveto.app.dao.DialogDao
import ir.welveto.app.dao.ServiceDao

/**
 * Main database description.
 */
abstract class MyRoomDatabase : RoomDatabase() {

    abstract fun dialogDao(): DialogDao?
    abstract fun serviceDao(): ServiceDao?

    companion object {
        // Volatile makes a newly assigned instance visible to threads reading it outside the lock.
        @Volatile
        private var instance: MyRoomDatabase? = null

        fun getInstance(context: Context): MyRoomDatabase? {
            if (instance == null) {
                synchronized(MyRoomDatabase::class.java) {
                    // Checking again inside the lock stops two threads that both saw null from
                    // building two databases.
                    if (instance == null) {
                        val database = Room.databaseBuilder(
                            context, MyRoomDatabase::class.java, "welveto_database"
                        ).build()
                        instance = database
                        return database
                    }
                }
            }
            return instance
        }
    }
}
