/*
 * Registers app-wide Hilt bindings in the singleton component: the Room database comes from
 * AppDatabase.getInstance with the application context, and each DAO provider reads its DAO from
 * that one database object. WorkManager is fetched the same way with the application context.
 * Every binding is @Singleton, so Hilt creates each object once and injects that same instance
 * everywhere, and since the DAO providers take the database as a parameter, asking for any DAO
 * first creates the database.
 */
package com.zalbero.di

import android.content.Context

import androidx.work.WorkManager

import com.zalbero.core.data.AppDatabase
import com.zalbero.core.data.dao.FlowDao
import com.zalbero.core.data.dao.JobDao
import com.zalbero.core.data.dao.N8nCacheDao
import com.zalbero.core.data.dao.NotificationLogDao
import com.zalbero.core.data.dao.ScheduleDao
import com.zalbero.core.data.dao.SmsForwardLogDao
import com.zalbero.core.data.dao.SmsForwarderRuleDao
import com.zalbero.core.data.dao.SmsReceivedLogDao
import com.zalbero.core.data.dao.StepLogDao

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/**
 * Hilt module providing Room, WorkManager, and core [@Singleton] dependencies.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    // ── Database ──────────────────────────────────────────────────────────────

    /**
     * Creates the Room database singleton.
     */
    @Provides
    @Singleton
    fun provideAppDatabase(
        @ApplicationContext context: Context,
    ): AppDatabase = AppDatabase.getInstance(context)

    // ── DAOs ──────────────────────────────────────────────────────────────────

    @Provides
    @Singleton
    fun provideFlowDao(db: AppDatabase): FlowDao = db.flowDao()

    /**
     * Like every DAO provider here, this takes its database from provideAppDatabase, so Hilt
     * resolves that binding first and then caches the returned DAO.
     */
    @Provides
    @Singleton
    fun provideJobDao(db: AppDatabase): JobDao = db.jobDao()

    @Provides
    @Singleton
    fun provideStepLogDao(db: AppDatabase): StepLogDao = db.stepLogDao()

    @Provides
    @Singleton
    fun provideScheduleDao(db: AppDatabase): ScheduleDao = db.scheduleDao()

    /**
     * The forwarder rule DAO and the two SMS log DAOs below all come from the same database
     * instance.
     */
    @Provides
    @Singleton
    fun provideSmsForwarderRuleDao(db: AppDatabase): SmsForwarderRuleDao = db.smsForwarderRuleDao()

    @Provides
    @Singleton
    fun provideSmsForwardLogDao(db: AppDatabase): SmsForwardLogDao = db.smsForwardLogDao()

    @Provides
    @Singleton
    fun provideSmsReceivedLogDao(db: AppDatabase): SmsReceivedLogDao = db.smsReceivedLogDao()

    @Provides
    @Singleton
    fun provideNotificationLogDao(db: AppDatabase): NotificationLogDao = db.notificationLogDao()

    /**
     * Same pattern: the DAO is read from the shared AppDatabase, so every injection site receives
     * one cached instance.
     */
    @Provides
    @Singleton
    fun provideN8nCacheDao(db: AppDatabase): N8nCacheDao = db.n8nCacheDao()

    // ── WorkManager ───────────────────────────────────────────────────────────

    /**
     * Returns the app-wide [WorkManager] instance.
     */
    @Provides
    @Singleton
    fun provideWorkManager(
        @ApplicationContext context: Context,
    ): WorkManager = WorkManager.getInstance(context)
}
