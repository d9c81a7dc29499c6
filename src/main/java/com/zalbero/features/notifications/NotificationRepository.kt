package com.zalbero.features.notifications

import com.zalbero.core.data.dao.NotificationLogDao
import com.zalbero.core.data.entities.NotificationLogEntity
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

/**
 * View over [NotificationLogEntity] rows.
 */
@Singleton
class NotificationRepository @Inject constructor(
    private val dao: NotificationLogDao,
) {
    /** Entries from the last [windowMs] milliseconds. */
    fun getRecent(windowMs: Long = 60L * 60L * 1000L): Flow<List<NotificationLogEntity>> =
        dao.getSince(System.currentTimeMillis() - windowMs)

    /**
     * Removes every stored row, not only those inside the window that getRecent returns.
     */
    suspend fun clearAll() {
        dao.deleteAll()
    }
}
