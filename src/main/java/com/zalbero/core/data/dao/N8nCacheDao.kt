package com.zalbero.core.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalbero.core.data.entities.CachedCurrencyEntity
import com.zalbero.core.data.entities.MobcashProviderDbEntity
import com.zalbero.core.data.entities.N8nAccountCacheEntity
import com.zalbero.core.data.entities.N8nTransactionCacheEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface N8nCacheDao {

    // ── Accounts ──────────────────────────────────────────────────────────────

    @Query("SELECT * FROM n8n_account_cache")
    fun observeCachedAccounts(): Flow<List<N8nAccountCacheEntity>>

    /**
     * Returns only entries whose expiresAt is still in the future. The default nowMs is taken
     * fresh on each call.
     */
    @Query("SELECT * FROM n8n_account_cache WHERE cacheKey = :cacheKey AND expiresAt > :nowMs LIMIT 1")
    suspend fun getValidAccount(cacheKey: String, nowMs: Long = System.currentTimeMillis()): N8nAccountCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAccount(entry: N8nAccountCacheEntity)

    /**
     * Uses <= so an entry that expires exactly at nowMs is pruned, matching getValidAccount, which
     * already treats it as invalid.
     */
    @Query("DELETE FROM n8n_account_cache WHERE expiresAt <= :nowMs")
    suspend fun pruneExpiredAccounts(nowMs: Long = System.currentTimeMillis())

    @Query("DELETE FROM n8n_account_cache")
    suspend fun clearAccounts()

    // ── Transactions ──────────────────────────────────────────────────────────

    @Query("SELECT * FROM n8n_transaction_cache ORDER BY submittedAt DESC LIMIT :limit")
    fun observeRecentTransactions(limit: Int = 100): Flow<List<N8nTransactionCacheEntity>>

    /** All non-empty external transaction IDs already recorded. */
    @Query("SELECT DISTINCT externalTxnId FROM n8n_transaction_cache WHERE externalTxnId IS NOT NULL AND externalTxnId != ''")
    suspend fun getAllUsedExternalIds(): List<String>

    /**
     * Counts SUCCESS rows that match any non-empty id. Passing '' turns that clause off, so all
     * three empty gives 0. For example, txnId='' with opId='X' checks only opId.
     */
    @Query(
        """
        SELECT COUNT(*) FROM n8n_transaction_cache
        WHERE status = 'SUCCESS'
          AND (
            (:txnId != '' AND txnId = :txnId)
            OR (:transferId != '' AND transferId = :transferId)
            OR (:opId != '' AND opId = :opId)
          )
        """,
    )
    suspend fun countExistingSuccessfulId(txnId: String, transferId: String, opId: String): Int

    /**
     * Returns at most one row even if several share the requestId.
     */
    @Query("SELECT * FROM n8n_transaction_cache WHERE requestId = :requestId LIMIT 1")
    suspend fun getTransactionByRequestId(requestId: String): N8nTransactionCacheEntity?

    @Query("SELECT * FROM n8n_transaction_cache WHERE currencyCode = :currencyCode ORDER BY submittedAt DESC LIMIT :limit")
    fun observeTransactionsForCurrency(currencyCode: String, limit: Int = 50): Flow<List<N8nTransactionCacheEntity>>

    /**
     * Status is matched as literal text, so the stored value must be exactly 'UNKNOWN_TIMEOUT'.
     */
    @Query("SELECT * FROM n8n_transaction_cache WHERE status = 'UNKNOWN_TIMEOUT' ORDER BY submittedAt DESC")
    fun observeUnknownTimeoutTransactions(): Flow<List<N8nTransactionCacheEntity>>

    /**
     * REPLACE overwrites any cached row with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTransaction(entry: N8nTransactionCacheEntity)

    @Query("DELETE FROM n8n_transaction_cache")
    suspend fun clearTransactions()

    // ── Currencies ────────────────────────────────────────────────────────────

    @Query("SELECT * FROM n8n_currency_cache WHERE isActive = 1 ORDER BY currencyId ASC")
    fun observeActiveCurrencies(): Flow<List<CachedCurrencyEntity>>

    /**
     * Inactive currencies are left out here, as in the unfiltered list.
     */
    @Query("SELECT * FROM n8n_currency_cache WHERE isActive = 1 AND paymentMethod = :paymentMethod ORDER BY currencyId ASC")
    fun observeCurrenciesByMethod(paymentMethod: String): Flow<List<CachedCurrencyEntity>>

    @Query("SELECT * FROM n8n_currency_cache ORDER BY currencyId ASC")
    suspend fun getCurrencies(): List<CachedCurrencyEntity>

    @Query("SELECT * FROM n8n_currency_cache WHERE currencyId = :id LIMIT 1")
    suspend fun getCurrencyById(id: Long): CachedCurrencyEntity?

    @Query("SELECT * FROM n8n_currency_cache WHERE currencyCode = :code LIMIT 1")
    suspend fun getCurrencyByCode(code: String): CachedCurrencyEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCurrencies(items: List<CachedCurrencyEntity>)

    @Query("DELETE FROM n8n_currency_cache")
    suspend fun clearCurrencies()

    // ── Mobcash Providers ─────────────────────────────────────────────────────

    @Query("SELECT * FROM n8n_mobcash_provider_cache ORDER BY providerName ASC")
    fun observeMobcashProviders(): Flow<List<MobcashProviderDbEntity>>

    @Query("SELECT * FROM n8n_mobcash_provider_cache WHERE providerId = :providerId LIMIT 1")
    suspend fun getMobcashProvider(providerId: String): MobcashProviderDbEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMobcashProvider(entity: MobcashProviderDbEntity)

    @Query("DELETE FROM n8n_mobcash_provider_cache")
    suspend fun clearMobcashProviders()
}
