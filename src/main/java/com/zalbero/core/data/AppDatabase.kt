package com.zalbero.core.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.zalbero.core.data.dao.FlowDao
import com.zalbero.core.data.dao.JobDao
import com.zalbero.core.data.dao.N8nCacheDao
import com.zalbero.core.data.dao.NotificationLogDao
import com.zalbero.core.data.dao.ScheduleDao
import com.zalbero.core.data.dao.SmsForwardLogDao
import com.zalbero.core.data.dao.SmsForwarderRuleDao
import com.zalbero.core.data.dao.SmsReceivedLogDao
import com.zalbero.core.data.dao.StepLogDao
import com.zalbero.core.data.entities.CachedCurrencyEntity
import com.zalbero.core.data.entities.FlowTemplateEntity
import com.zalbero.core.data.entities.JobEntity
import com.zalbero.core.data.entities.MobcashProviderDbEntity
import com.zalbero.core.data.entities.N8nAccountCacheEntity
import com.zalbero.core.data.entities.N8nTransactionCacheEntity
import com.zalbero.core.data.entities.NotificationLogEntity
import com.zalbero.core.data.entities.ScheduleEntity
import com.zalbero.core.data.entities.SmsForwardLogEntity
import com.zalbero.core.data.entities.SmsForwarderRuleEntity
import com.zalbero.core.data.entities.SmsReceivedLogEntity
import com.zalbero.core.data.entities.StepLogEntity

// ── Database ──────────────────────────────────────────────────────────────────

@Database(
    entities = [
        JobEntity::class,
        StepLogEntity::class,
        SmsReceivedLogEntity::class,
        SmsForwarderRuleEntity::class,
        SmsForwardLogEntity::class,
        NotificationLogEntity::class,
        FlowTemplateEntity::class,
        ScheduleEntity::class,
        N8nAccountCacheEntity::class,
        N8nTransactionCacheEntity::class,
        CachedCurrencyEntity::class,
        MobcashProviderDbEntity::class,
    ],
    version = 6,
    exportSchema = false,
)
/**
 * Enum columns are stored as names through AppTypeConverters. Unknown stored names map to defaults
 * instead of failing the read.
 */
@TypeConverters(AppTypeConverters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun jobDao(): JobDao
    abstract fun stepLogDao(): StepLogDao
    abstract fun smsReceivedLogDao(): SmsReceivedLogDao
    abstract fun smsForwarderRuleDao(): SmsForwarderRuleDao
    abstract fun smsForwardLogDao(): SmsForwardLogDao
    abstract fun notificationLogDao(): NotificationLogDao
    abstract fun flowDao(): FlowDao
    abstract fun scheduleDao(): ScheduleDao
    abstract fun n8nCacheDao(): N8nCacheDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Uses the application context so the singleton never holds an Activity. Any
                // version change without a migration drops and recreates every table, losing jobs,
                // logs and cached data.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "aamapay_ussd.db",
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
