package com.zalbero.core.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zalbero.core.data.entities.StepLogEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StepLogDao_Impl implements StepLogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<StepLogEntity> __insertionAdapterOfStepLogEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllForJob;

  public StepLogDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStepLogEntity = new EntityInsertionAdapter<StepLogEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid. Any nonzero id
        // overwrites the row with that id because of OR REPLACE.
        return "INSERT OR REPLACE INTO `step_logs` (`id`,`jobId`,`stepIndex`,`sentString`,`responseText`,`sentAt`,`receivedAt`,`pinValue`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final StepLogEntity entity) {
        // Bind indexes 1 to 8 follow the column list in the INSERT text. Reordering one side
        // without the other writes values into the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getJobId());
        statement.bindLong(3, entity.getStepIndex());
        statement.bindString(4, entity.getSentString());
        statement.bindString(5, entity.getResponseText());
        statement.bindLong(6, entity.getSentAt());
        // receivedAt is a nullable Long. A missing receive time is stored as SQL NULL, not 0, so
        // readers can tell "no response yet" apart from time zero.
        if (entity.getReceivedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getReceivedAt());
        }
        statement.bindString(8, entity.getPinValue());
      }
    };
    // One compiled DELETE is shared by all calls. acquire/release hand it to one caller at a time,
    // so concurrent deletes don't overwrite each other's bound jobId.
    this.__preparedStmtOfDeleteAllForJob = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM step_logs WHERE jobId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final StepLogEntity stepLog, final Continuation<? super Unit> $completion) {
    // The true flag runs the work on the database's transaction executor. The explicit begin/end
    // below makes the insert commit or roll back as one unit.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfStepLogEntity.insert(stepLog);
          // Without this mark, endTransaction in the finally block rolls the insert back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAllForJob(final String jobId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllForJob.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, jobId);
        // release sits in the outer finally, so the shared statement is returned even when the
        // delete throws or the transaction rolls back.
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAllForJob.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<StepLogEntity>> getStepLogsForJob(final String jobId) {
    // An unknown jobId yields an empty list, not null. Steps always come back in ascending
    // stepIndex order.
    final String _sql = "SELECT * FROM step_logs WHERE jobId = ? ORDER BY stepIndex ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, jobId);
    // The flow re-runs this query whenever step_logs is invalidated, for example after insert or
    // deleteAllForJob. false means the read is not wrapped in a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"step_logs"}, new Callable<List<StepLogEntity>>() {
      @Override
      public List<StepLogEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name once per query, so the column order of SELECT * does not
          // matter. A missing column throws instead of reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "jobId");
          final int _cursorIndexOfStepIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "stepIndex");
          final int _cursorIndexOfSentString = CursorUtil.getColumnIndexOrThrow(_cursor, "sentString");
          final int _cursorIndexOfResponseText = CursorUtil.getColumnIndexOrThrow(_cursor, "responseText");
          final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
          final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
          final int _cursorIndexOfPinValue = CursorUtil.getColumnIndexOrThrow(_cursor, "pinValue");
          final List<StepLogEntity> _result = new ArrayList<StepLogEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StepLogEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpJobId;
            _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
            final int _tmpStepIndex;
            _tmpStepIndex = _cursor.getInt(_cursorIndexOfStepIndex);
            final String _tmpSentString;
            _tmpSentString = _cursor.getString(_cursorIndexOfSentString);
            final String _tmpResponseText;
            _tmpResponseText = _cursor.getString(_cursorIndexOfResponseText);
            final long _tmpSentAt;
            _tmpSentAt = _cursor.getLong(_cursorIndexOfSentAt);
            final Long _tmpReceivedAt;
            // The isNull check keeps a stored NULL as null. getLong alone would turn it into 0.
            if (_cursor.isNull(_cursorIndexOfReceivedAt)) {
              _tmpReceivedAt = null;
            } else {
              _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
            }
            final String _tmpPinValue;
            _tmpPinValue = _cursor.getString(_cursorIndexOfPinValue);
            _item = new StepLogEntity(_tmpId,_tmpJobId,_tmpStepIndex,_tmpSentString,_tmpResponseText,_tmpSentAt,_tmpReceivedAt,_tmpPinValue);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The same query object is reused for every emission of the flow. It is released only when
        // this callable is finalized, not after each read.
        _statement.release();
      }
    });
  }

  @Override
  public Object getStepLogsForJobOnce(final String jobId,
      final Continuation<? super List<StepLogEntity>> $completion) {
    final String _sql = "SELECT * FROM step_logs WHERE jobId = ? ORDER BY stepIndex ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, jobId);
    // Cancelling the calling coroutine is passed on to the running query through this signal.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StepLogEntity>>() {
      @Override
      public List<StepLogEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "jobId");
          final int _cursorIndexOfStepIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "stepIndex");
          final int _cursorIndexOfSentString = CursorUtil.getColumnIndexOrThrow(_cursor, "sentString");
          final int _cursorIndexOfResponseText = CursorUtil.getColumnIndexOrThrow(_cursor, "responseText");
          final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
          final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
          final int _cursorIndexOfPinValue = CursorUtil.getColumnIndexOrThrow(_cursor, "pinValue");
          final List<StepLogEntity> _result = new ArrayList<StepLogEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StepLogEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpJobId;
            _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
            final int _tmpStepIndex;
            _tmpStepIndex = _cursor.getInt(_cursorIndexOfStepIndex);
            final String _tmpSentString;
            _tmpSentString = _cursor.getString(_cursorIndexOfSentString);
            final String _tmpResponseText;
            _tmpResponseText = _cursor.getString(_cursorIndexOfResponseText);
            final long _tmpSentAt;
            _tmpSentAt = _cursor.getLong(_cursorIndexOfSentAt);
            final Long _tmpReceivedAt;
            if (_cursor.isNull(_cursorIndexOfReceivedAt)) {
              _tmpReceivedAt = null;
            } else {
              _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
            }
            final String _tmpPinValue;
            _tmpPinValue = _cursor.getString(_cursorIndexOfPinValue);
            _item = new StepLogEntity(_tmpId,_tmpJobId,_tmpStepIndex,_tmpSentString,_tmpResponseText,_tmpSentAt,_tmpReceivedAt,_tmpPinValue);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the flow variant, this one-shot read releases its statement right after its
          // single use.
          _statement.release();
        }
      }
    }, $completion);
  }

  // No type converters are needed: every column maps to a primitive, a String or a Long.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
