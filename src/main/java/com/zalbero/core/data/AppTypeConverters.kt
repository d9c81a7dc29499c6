package com.zalbero.core.data

import androidx.room.TypeConverter
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.entities.JobStatus
import com.zalbero.core.data.entities.RepeatType
import com.zalbero.core.data.entities.SmsBodyFormat
import com.zalbero.core.data.entities.SmsForwardMode
import com.zalbero.core.data.entities.SmsForwardStatus
import com.zalbero.core.data.entities.SmsHttpMethod

// ── Type converters ───────────────────────────────────────────────────────────
// Enums are stored as their name String; unknown names fall back to a default

class AppTypeConverters {

    /**
     * Stored as the constant name, so renaming a JobStatus constant strands existing rows. Those
     * rows then read back as the default below.
     */
    @TypeConverter
    fun fromJobStatus(status: JobStatus): String = status.name

    /**
     * An unrecognised name, such as one for a removed status, reads back as PENDING instead of
     * throwing.
     */
    @TypeConverter
    fun toJobStatus(name: String): JobStatus = runCatching { JobStatus.valueOf(name) }.getOrDefault(JobStatus.PENDING)

    @TypeConverter
    fun fromJobSource(source: JobSource): String = source.name

    /**
     * Unknown names read back as MANUAL.
     */
    @TypeConverter
    fun toJobSource(name: String): JobSource = runCatching { JobSource.valueOf(name) }.getOrDefault(JobSource.MANUAL)

    @TypeConverter
    fun fromRepeatType(type: RepeatType): String = type.name

    /**
     * Unknown names read back as ONCE, so a row with a bad repeat value is treated as one-off.
     */
    @TypeConverter
    fun toRepeatType(name: String): RepeatType = runCatching { RepeatType.valueOf(name) }.getOrDefault(RepeatType.ONCE)

    @TypeConverter
    fun fromSmsForwardMode(v: SmsForwardMode): String = v.name

    @TypeConverter
    fun toSmsForwardMode(name: String): SmsForwardMode = runCatching { SmsForwardMode.valueOf(name) }.getOrDefault(SmsForwardMode.ALL)

    @TypeConverter
    fun fromSmsBodyFormat(v: SmsBodyFormat): String = v.name

    @TypeConverter
    fun toSmsBodyFormat(name: String): SmsBodyFormat = runCatching { SmsBodyFormat.valueOf(name) }.getOrDefault(SmsBodyFormat.JSON)

    @TypeConverter
    fun fromSmsHttpMethod(v: SmsHttpMethod): String = v.name

    @TypeConverter
    fun toSmsHttpMethod(name: String): SmsHttpMethod = runCatching { SmsHttpMethod.valueOf(name) }.getOrDefault(SmsHttpMethod.POST)

    @TypeConverter
    fun fromSmsForwardStatus(v: SmsForwardStatus): String = v.name

    /**
     * Unknown names read back as PENDING.
     */
    @TypeConverter
    fun toSmsForwardStatus(name: String): SmsForwardStatus = runCatching { SmsForwardStatus.valueOf(name) }.getOrDefault(SmsForwardStatus.PENDING)
}
