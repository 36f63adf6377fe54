/*
 * Maps rows of the SQLite table archives to ArchiveEntity objects and back through Room's
 * connection API. Writes use two adapters built once in the constructor: an INSERT OR REPLACE that
 * binds all eighteen columns in a fixed order, and a DELETE keyed on localId; rename instead
 * prepares its own UPDATE. Each read prepares a SELECT *, binds its owner, id or lookup arguments,
 * finds every column's position by name, and builds one ArchiveEntity per row before closing the
 * statement in a finally block. The suspending methods run their blocks through
 * DBUtil.performSuspending on the shared RoomDatabase, while observe returns a Flow that re-runs
 * its query when the archives table changes.
 */
package com.branovio.xuanji.core.storage;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Only compiler warnings are silenced here; the annotation has no effect on how queries run or
 * what they return.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ArchiveDao_Impl implements ArchiveDao {
  // The database every method runs against; performSuspending and createFlow both receive it so
  // Room can pick a connection and, for writes, open a transaction and notify observers of the
  // archives table.
  private final RoomDatabase __db;

  // Builds and binds the replace-on-conflict insert used by upsert; created once so the SQL text
  // and binding logic are not rebuilt per call.
  private final EntityInsertAdapter<ArchiveEntity> __insertAdapterOfArchiveEntity;

  // Builds and binds the DELETE used by delete. Only the localId of the passed entity is read, so
  // the other fields of that entity do not influence which row is removed.
  private final EntityDeleteOrUpdateAdapter<ArchiveEntity> __deleteAdapterOfArchiveEntity;

  // Stores the database and builds both adapters before any method can run; nothing else is
  // initialised, so the object is usable as soon as the constructor returns.
  public ArchiveDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The insert adapter supplies SQL text and a bind step; Room's EntityInsertAdapter prepares
    // the statement on the given connection, calls bind with the entity, and executes it.
    this.__insertAdapterOfArchiveEntity = new EntityInsertAdapter<ArchiveEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column list and placeholder count must stay aligned: eighteen names, eighteen question
        // marks, and bind below fills positions 1 to 18 in the same order. With OR REPLACE, a row
        // that collides on a uniqueness constraint is removed and this one inserted in its place,
        // so the stored row takes every column from the new entity rather than merging with the
        // old one.
        return "INSERT OR REPLACE INTO `archives` (`localId`,`ownerKey`,`clientRequestId`,`cloudId`,`system`,`title`,`summary`,`inputJson`,`resultJson`,`subjectScope`,`subjectId`,`subjectDisplayName`,`subjectType`,`createdAt`,`syncState`,`deleted`,`uploadJson`,`locationJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binding is strictly positional, so a column added to the INSERT must be bound at the
      // matching index here or every later value shifts into the wrong column.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final ArchiveEntity entity) {
        // Each text column follows the same rule: a null getter result binds SQL NULL, anything
        // else binds as text. No empty-string substitution happens, so null and "" stay
        // distinguishable in the table.
        if (entity.getLocalId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getLocalId());
        }
        if (entity.getOwnerKey() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getOwnerKey());
        }
        if (entity.getClientRequestId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getClientRequestId());
        }
        if (entity.getCloudId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getCloudId());
        }
        if (entity.getSystem() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getSystem());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getTitle());
        }
        if (entity.getSummary() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getSummary());
        }
        if (entity.getInputJson() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getInputJson());
        }
        if (entity.getResultJson() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getResultJson());
        }
        if (entity.getSubjectScope() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getSubjectScope());
        }
        if (entity.getSubjectId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getSubjectId());
        }
        if (entity.getSubjectDisplayName() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getSubjectDisplayName());
        }
        if (entity.getSubjectType() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getSubjectType());
        }
        // createdAt comes from a primitive getter, so it has no null branch and is bound as a
        // 64-bit integer at position 14.
        statement.bindLong(14, entity.getCreatedAt());
        if (entity.getSyncState() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getSyncState());
        }
        // SQLite has no boolean type; the flag is stored as integer 1 for true and 0 for false,
        // which is what observe's deleted=0 filter and the readers' != 0 test rely on.
        final int _tmp = entity.getDeleted() ? 1 : 0;
        statement.bindLong(16, _tmp);
        if (entity.getUploadJson() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getUploadJson());
        }
        if (entity.getLocationJson() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getLocationJson());
        }
      }
    };
    // The delete adapter shares the bind-then-execute flow of the insert adapter but is invoked
    // through handle, which runs the statement for the passed entity.
    this.__deleteAdapterOfArchiveEntity = new EntityDeleteOrUpdateAdapter<ArchiveEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Only localId appears in the WHERE clause, so a delete removes every row whose localId
        // equals the entity's, whatever its owner or other fields hold.
        return "DELETE FROM `archives` WHERE `localId` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final ArchiveEntity entity) {
        // A null localId binds NULL, and in SQL the comparison localId = NULL is never true, so
        // such a call deletes nothing rather than failing.
        if (entity.getLocalId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getLocalId());
        }
      }
    };
  }

  // Writes one entity through the replace-on-conflict insert. The return value is whatever
  // performSuspending yields for this Continuation; the block itself finishes with Unit.
  @Override
  public Object upsert(final ArchiveEntity value, final Continuation<? super Unit> $completion) {
    // A null entity is rejected before any database work is scheduled, so the error surfaces at
    // the call rather than inside the adapter's bind step.
    if (value == null) throw new NullPointerException();
    // The flags request a writable connection (read-only false) and a transaction (true), so the
    // insert commits as a unit and Room can notify Flows observing archives once it completes.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Runs on the connection Room supplied for this block; using any other connection here would
      // place the insert outside the transaction opened above.
      __insertAdapterOfArchiveEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Removes the row matching the entity's localId, under the same writable, transactional setup as
  // upsert.
  @Override
  public Object delete(final ArchiveEntity value, final Continuation<? super Unit> $completion) {
    // Same guard as upsert: a null entity throws before the write is scheduled.
    if (value == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // handle prepares the DELETE, binds localId through the adapter's bind, and executes it; a
      // localId that matches no row leaves the table unchanged and raises no error.
      __deleteAdapterOfArchiveEntity.handle(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Unlike the other reads this is not a suspending call: it returns a cold Flow whose collector
  // receives a fresh list each time the archives table is written through Room, starting with the
  // current contents.
  @Override
  public Flow<List<ArchiveEntity>> observe(final String owner) {
    // Filters to one owner and to rows whose deleted flag is 0, newest createdAt first. For rows
    // stamped 300, 100 and 200, emitted order is 300, 200, 100; equal timestamps have no
    // tie-breaker, so their relative order is left to SQLite.
    final String _sql = "SELECT * FROM archives WHERE ownerKey=? AND deleted=0 ORDER BY createdAt DESC";
    // The table array tells Room which invalidations re-trigger the query; a write to any other
    // table does not cause a new emission. The false argument means the query block is not wrapped
    // in a transaction.
    return FlowUtil.createFlow(__db, false, new String[] {"archives"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null owner binds NULL, and ownerKey = NULL never matches in SQL, so the Flow then
        // emits only empty lists rather than rows with a null owner.
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        // Positions are looked up by name because SELECT * returns columns in table order, which
        // this code does not assume; a missing column throws here, before any row is read.
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localId");
        final int _columnIndexOfOwnerKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerKey");
        final int _columnIndexOfClientRequestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientRequestId");
        final int _columnIndexOfCloudId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudId");
        final int _columnIndexOfSystem = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "system");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "summary");
        final int _columnIndexOfInputJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "inputJson");
        final int _columnIndexOfResultJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resultJson");
        final int _columnIndexOfSubjectScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectScope");
        final int _columnIndexOfSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectId");
        final int _columnIndexOfSubjectDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectDisplayName");
        final int _columnIndexOfSubjectType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectType");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
        final int _columnIndexOfUploadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadJson");
        final int _columnIndexOfLocationJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "locationJson");
        // The list starts empty and stays empty when no row qualifies, so collectors get an empty
        // list, never null.
        final List<ArchiveEntity> _result = new ArrayList<ArchiveEntity>();
        // step advances one row at a time and returns false after the last, which ends the loop;
        // each pass builds a new entity, so the list holds one object per row.
        while (_stmt.step()) {
          final ArchiveEntity _item;
          final String _tmpLocalId;
          if (_stmt.isNull(_columnIndexOfLocalId)) {
            _tmpLocalId = null;
          } else {
            _tmpLocalId = _stmt.getText(_columnIndexOfLocalId);
          }
          final String _tmpOwnerKey;
          if (_stmt.isNull(_columnIndexOfOwnerKey)) {
            _tmpOwnerKey = null;
          } else {
            _tmpOwnerKey = _stmt.getText(_columnIndexOfOwnerKey);
          }
          final String _tmpClientRequestId;
          if (_stmt.isNull(_columnIndexOfClientRequestId)) {
            _tmpClientRequestId = null;
          } else {
            _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId);
          }
          final String _tmpCloudId;
          if (_stmt.isNull(_columnIndexOfCloudId)) {
            _tmpCloudId = null;
          } else {
            _tmpCloudId = _stmt.getText(_columnIndexOfCloudId);
          }
          final String _tmpSystem;
          if (_stmt.isNull(_columnIndexOfSystem)) {
            _tmpSystem = null;
          } else {
            _tmpSystem = _stmt.getText(_columnIndexOfSystem);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpSummary;
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null;
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary);
          }
          final String _tmpInputJson;
          if (_stmt.isNull(_columnIndexOfInputJson)) {
            _tmpInputJson = null;
          } else {
            _tmpInputJson = _stmt.getText(_columnIndexOfInputJson);
          }
          final String _tmpResultJson;
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResultJson = null;
          } else {
            _tmpResultJson = _stmt.getText(_columnIndexOfResultJson);
          }
          final String _tmpSubjectScope;
          if (_stmt.isNull(_columnIndexOfSubjectScope)) {
            _tmpSubjectScope = null;
          } else {
            _tmpSubjectScope = _stmt.getText(_columnIndexOfSubjectScope);
          }
          final String _tmpSubjectId;
          if (_stmt.isNull(_columnIndexOfSubjectId)) {
            _tmpSubjectId = null;
          } else {
            _tmpSubjectId = _stmt.getText(_columnIndexOfSubjectId);
          }
          final String _tmpSubjectDisplayName;
          if (_stmt.isNull(_columnIndexOfSubjectDisplayName)) {
            _tmpSubjectDisplayName = null;
          } else {
            _tmpSubjectDisplayName = _stmt.getText(_columnIndexOfSubjectDisplayName);
          }
          final String _tmpSubjectType;
          if (_stmt.isNull(_columnIndexOfSubjectType)) {
            _tmpSubjectType = null;
          } else {
            _tmpSubjectType = _stmt.getText(_columnIndexOfSubjectType);
          }
          final long _tmpCreatedAt;
          // createdAt is read without a null check; getLong on a NULL value in SQLite yields 0, so
          // a NULL timestamp would appear as 0 in the entity.
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final boolean _tmpDeleted;
          final int _tmp;
          // The stored integer is narrowed to int and compared with 0, so 1, or any other non-zero
          // value, reads back as true and 0 as false, mirroring the 1/0 written by the insert
          // adapter.
          _tmp = (int) (_stmt.getLong(_columnIndexOfDeleted));
          _tmpDeleted = _tmp != 0;
          final String _tmpUploadJson;
          if (_stmt.isNull(_columnIndexOfUploadJson)) {
            _tmpUploadJson = null;
          } else {
            _tmpUploadJson = _stmt.getText(_columnIndexOfUploadJson);
          }
          final String _tmpLocationJson;
          if (_stmt.isNull(_columnIndexOfLocationJson)) {
            _tmpLocationJson = null;
          } else {
            _tmpLocationJson = _stmt.getText(_columnIndexOfLocationJson);
          }
          // Arguments are passed positionally in the same order as the INSERT columns; reordering
          // the ArchiveEntity constructor parameters without changing this call would swap fields
          // silently when types match.
          _item = new ArchiveEntity(_tmpLocalId,_tmpOwnerKey,_tmpClientRequestId,_tmpCloudId,_tmpSystem,_tmpTitle,_tmpSummary,_tmpInputJson,_tmpResultJson,_tmpSubjectScope,_tmpSubjectId,_tmpSubjectDisplayName,_tmpSubjectType,_tmpCreatedAt,_tmpSyncState,_tmpDeleted,_tmpUploadJson,_tmpLocationJson);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or read
        // throws, so failed queries do not leave statements open on the connection.
        _stmt.close();
      }
    });
  }

  // Looks up one archive by localId regardless of owner or deleted flag, producing the entity or
  // null when nothing matches.
  @Override
  public Object get(final String id, final Continuation<? super ArchiveEntity> $completion) {
    // LIMIT 1 stops after the first match; if several rows shared a localId, which one is returned
    // is not fixed by this query because there is no ORDER BY.
    final String _sql = "SELECT * FROM archives WHERE localId=? LIMIT 1";
    // Read-only true and transaction false: the query runs on a reader connection and does not
    // notify observers.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // As with owner in observe, a null id binds NULL and therefore matches no row, so the
        // result is null.
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localId");
        final int _columnIndexOfOwnerKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerKey");
        final int _columnIndexOfClientRequestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientRequestId");
        final int _columnIndexOfCloudId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudId");
        final int _columnIndexOfSystem = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "system");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "summary");
        final int _columnIndexOfInputJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "inputJson");
        final int _columnIndexOfResultJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resultJson");
        final int _columnIndexOfSubjectScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectScope");
        final int _columnIndexOfSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectId");
        final int _columnIndexOfSubjectDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectDisplayName");
        final int _columnIndexOfSubjectType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectType");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
        final int _columnIndexOfUploadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadJson");
        final int _columnIndexOfLocationJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "locationJson");
        final ArchiveEntity _result;
        // step is called once; true means a row exists and its columns are read, false means the
        // query found nothing.
        if (_stmt.step()) {
          final String _tmpLocalId;
          if (_stmt.isNull(_columnIndexOfLocalId)) {
            _tmpLocalId = null;
          } else {
            _tmpLocalId = _stmt.getText(_columnIndexOfLocalId);
          }
          final String _tmpOwnerKey;
          if (_stmt.isNull(_columnIndexOfOwnerKey)) {
            _tmpOwnerKey = null;
          } else {
            _tmpOwnerKey = _stmt.getText(_columnIndexOfOwnerKey);
          }
          final String _tmpClientRequestId;
          if (_stmt.isNull(_columnIndexOfClientRequestId)) {
            _tmpClientRequestId = null;
          } else {
            _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId);
          }
          final String _tmpCloudId;
          if (_stmt.isNull(_columnIndexOfCloudId)) {
            _tmpCloudId = null;
          } else {
            _tmpCloudId = _stmt.getText(_columnIndexOfCloudId);
          }
          final String _tmpSystem;
          if (_stmt.isNull(_columnIndexOfSystem)) {
            _tmpSystem = null;
          } else {
            _tmpSystem = _stmt.getText(_columnIndexOfSystem);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpSummary;
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null;
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary);
          }
          final String _tmpInputJson;
          if (_stmt.isNull(_columnIndexOfInputJson)) {
            _tmpInputJson = null;
          } else {
            _tmpInputJson = _stmt.getText(_columnIndexOfInputJson);
          }
          final String _tmpResultJson;
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResultJson = null;
          } else {
            _tmpResultJson = _stmt.getText(_columnIndexOfResultJson);
          }
          final String _tmpSubjectScope;
          if (_stmt.isNull(_columnIndexOfSubjectScope)) {
            _tmpSubjectScope = null;
          } else {
            _tmpSubjectScope = _stmt.getText(_columnIndexOfSubjectScope);
          }
          final String _tmpSubjectId;
          if (_stmt.isNull(_columnIndexOfSubjectId)) {
            _tmpSubjectId = null;
          } else {
            _tmpSubjectId = _stmt.getText(_columnIndexOfSubjectId);
          }
          final String _tmpSubjectDisplayName;
          if (_stmt.isNull(_columnIndexOfSubjectDisplayName)) {
            _tmpSubjectDisplayName = null;
          } else {
            _tmpSubjectDisplayName = _stmt.getText(_columnIndexOfSubjectDisplayName);
          }
          final String _tmpSubjectType;
          if (_stmt.isNull(_columnIndexOfSubjectType)) {
            _tmpSubjectType = null;
          } else {
            _tmpSubjectType = _stmt.getText(_columnIndexOfSubjectType);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final boolean _tmpDeleted;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfDeleted));
          _tmpDeleted = _tmp != 0;
          final String _tmpUploadJson;
          if (_stmt.isNull(_columnIndexOfUploadJson)) {
            _tmpUploadJson = null;
          } else {
            _tmpUploadJson = _stmt.getText(_columnIndexOfUploadJson);
          }
          final String _tmpLocationJson;
          if (_stmt.isNull(_columnIndexOfLocationJson)) {
            _tmpLocationJson = null;
          } else {
            _tmpLocationJson = _stmt.getText(_columnIndexOfLocationJson);
          }
          _result = new ArchiveEntity(_tmpLocalId,_tmpOwnerKey,_tmpClientRequestId,_tmpCloudId,_tmpSystem,_tmpTitle,_tmpSummary,_tmpInputJson,_tmpResultJson,_tmpSubjectScope,_tmpSubjectId,_tmpSubjectDisplayName,_tmpSubjectType,_tmpCreatedAt,_tmpSyncState,_tmpDeleted,_tmpUploadJson,_tmpLocationJson);
        } else {
          // No matching row gives null rather than an exception, so callers must check the result
          // before using it.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Collects an owner's rows that still need syncing, including rows whose deleted flag is set,
  // since the query does not filter on it.
  @Override
  public Object unsynced(final String owner,
      final Continuation<? super List<ArchiveEntity>> $completion) {
    // Only rows whose syncState is a non-null value other than 'synced' qualify. A NULL syncState
    // makes syncState != 'synced' evaluate to NULL, which WHERE treats as false, so such rows are
    // left out; for states 'pending', 'synced' and NULL, only the 'pending' row is returned.
    final String _sql = "SELECT * FROM archives WHERE ownerKey=? AND syncState!='synced'";
    // Runs as a single read on a reader connection; rows are not locked, so a concurrent write may
    // change them between this read and any later upload.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localId");
        final int _columnIndexOfOwnerKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerKey");
        final int _columnIndexOfClientRequestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientRequestId");
        final int _columnIndexOfCloudId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudId");
        final int _columnIndexOfSystem = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "system");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "summary");
        final int _columnIndexOfInputJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "inputJson");
        final int _columnIndexOfResultJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resultJson");
        final int _columnIndexOfSubjectScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectScope");
        final int _columnIndexOfSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectId");
        final int _columnIndexOfSubjectDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectDisplayName");
        final int _columnIndexOfSubjectType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectType");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
        final int _columnIndexOfUploadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadJson");
        final int _columnIndexOfLocationJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "locationJson");
        // Empty when nothing qualifies; the list is filled in whatever order SQLite returns, since
        // this query has no ORDER BY.
        final List<ArchiveEntity> _result = new ArrayList<ArchiveEntity>();
        while (_stmt.step()) {
          final ArchiveEntity _item;
          final String _tmpLocalId;
          if (_stmt.isNull(_columnIndexOfLocalId)) {
            _tmpLocalId = null;
          } else {
            _tmpLocalId = _stmt.getText(_columnIndexOfLocalId);
          }
          final String _tmpOwnerKey;
          if (_stmt.isNull(_columnIndexOfOwnerKey)) {
            _tmpOwnerKey = null;
          } else {
            _tmpOwnerKey = _stmt.getText(_columnIndexOfOwnerKey);
          }
          final String _tmpClientRequestId;
          if (_stmt.isNull(_columnIndexOfClientRequestId)) {
            _tmpClientRequestId = null;
          } else {
            _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId);
          }
          final String _tmpCloudId;
          if (_stmt.isNull(_columnIndexOfCloudId)) {
            _tmpCloudId = null;
          } else {
            _tmpCloudId = _stmt.getText(_columnIndexOfCloudId);
          }
          final String _tmpSystem;
          if (_stmt.isNull(_columnIndexOfSystem)) {
            _tmpSystem = null;
          } else {
            _tmpSystem = _stmt.getText(_columnIndexOfSystem);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpSummary;
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null;
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary);
          }
          final String _tmpInputJson;
          if (_stmt.isNull(_columnIndexOfInputJson)) {
            _tmpInputJson = null;
          } else {
            _tmpInputJson = _stmt.getText(_columnIndexOfInputJson);
          }
          final String _tmpResultJson;
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResultJson = null;
          } else {
            _tmpResultJson = _stmt.getText(_columnIndexOfResultJson);
          }
          final String _tmpSubjectScope;
          if (_stmt.isNull(_columnIndexOfSubjectScope)) {
            _tmpSubjectScope = null;
          } else {
            _tmpSubjectScope = _stmt.getText(_columnIndexOfSubjectScope);
          }
          final String _tmpSubjectId;
          if (_stmt.isNull(_columnIndexOfSubjectId)) {
            _tmpSubjectId = null;
          } else {
            _tmpSubjectId = _stmt.getText(_columnIndexOfSubjectId);
          }
          final String _tmpSubjectDisplayName;
          if (_stmt.isNull(_columnIndexOfSubjectDisplayName)) {
            _tmpSubjectDisplayName = null;
          } else {
            _tmpSubjectDisplayName = _stmt.getText(_columnIndexOfSubjectDisplayName);
          }
          final String _tmpSubjectType;
          if (_stmt.isNull(_columnIndexOfSubjectType)) {
            _tmpSubjectType = null;
          } else {
            _tmpSubjectType = _stmt.getText(_columnIndexOfSubjectType);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final boolean _tmpDeleted;
          final int _tmp;
          // Same 0/1 decoding as in observe; here it matters because deleted rows are included, so
          // callers can tell removed entries apart from live ones.
          _tmp = (int) (_stmt.getLong(_columnIndexOfDeleted));
          _tmpDeleted = _tmp != 0;
          final String _tmpUploadJson;
          if (_stmt.isNull(_columnIndexOfUploadJson)) {
            _tmpUploadJson = null;
          } else {
            _tmpUploadJson = _stmt.getText(_columnIndexOfUploadJson);
          }
          final String _tmpLocationJson;
          if (_stmt.isNull(_columnIndexOfLocationJson)) {
            _tmpLocationJson = null;
          } else {
            _tmpLocationJson = _stmt.getText(_columnIndexOfLocationJson);
          }
          // Every column, including uploadJson and locationJson, is copied into the entity, so the
          // caller receives the full stored row and not just the sync fields.
          _item = new ArchiveEntity(_tmpLocalId,_tmpOwnerKey,_tmpClientRequestId,_tmpCloudId,_tmpSystem,_tmpTitle,_tmpSummary,_tmpInputJson,_tmpResultJson,_tmpSubjectScope,_tmpSubjectId,_tmpSubjectDisplayName,_tmpSubjectType,_tmpCreatedAt,_tmpSyncState,_tmpDeleted,_tmpUploadJson,_tmpLocationJson);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns every row for one owner: deleted rows and all sync states included, with no ordering.
  @Override
  public Object all(final String owner,
      final Continuation<? super List<ArchiveEntity>> $completion) {
    // Compared with observe, this omits both the deleted=0 filter and the ORDER BY, so counts and
    // order can differ between the two for the same owner.
    final String _sql = "SELECT * FROM archives WHERE ownerKey=?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null owner again binds NULL and yields an empty list, since ownerKey = NULL never
        // holds.
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localId");
        final int _columnIndexOfOwnerKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerKey");
        final int _columnIndexOfClientRequestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientRequestId");
        final int _columnIndexOfCloudId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudId");
        final int _columnIndexOfSystem = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "system");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "summary");
        final int _columnIndexOfInputJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "inputJson");
        final int _columnIndexOfResultJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resultJson");
        final int _columnIndexOfSubjectScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectScope");
        final int _columnIndexOfSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectId");
        final int _columnIndexOfSubjectDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectDisplayName");
        final int _columnIndexOfSubjectType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectType");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
        final int _columnIndexOfUploadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadJson");
        final int _columnIndexOfLocationJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "locationJson");
        // The list is built in full before the block returns; a large owner history is
        // materialised in memory at once.
        final List<ArchiveEntity> _result = new ArrayList<ArchiveEntity>();
        while (_stmt.step()) {
          final ArchiveEntity _item;
          final String _tmpLocalId;
          if (_stmt.isNull(_columnIndexOfLocalId)) {
            _tmpLocalId = null;
          } else {
            _tmpLocalId = _stmt.getText(_columnIndexOfLocalId);
          }
          final String _tmpOwnerKey;
          if (_stmt.isNull(_columnIndexOfOwnerKey)) {
            _tmpOwnerKey = null;
          } else {
            _tmpOwnerKey = _stmt.getText(_columnIndexOfOwnerKey);
          }
          final String _tmpClientRequestId;
          if (_stmt.isNull(_columnIndexOfClientRequestId)) {
            _tmpClientRequestId = null;
          } else {
            _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId);
          }
          final String _tmpCloudId;
          if (_stmt.isNull(_columnIndexOfCloudId)) {
            _tmpCloudId = null;
          } else {
            _tmpCloudId = _stmt.getText(_columnIndexOfCloudId);
          }
          final String _tmpSystem;
          if (_stmt.isNull(_columnIndexOfSystem)) {
            _tmpSystem = null;
          } else {
            _tmpSystem = _stmt.getText(_columnIndexOfSystem);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpSummary;
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null;
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary);
          }
          final String _tmpInputJson;
          if (_stmt.isNull(_columnIndexOfInputJson)) {
            _tmpInputJson = null;
          } else {
            _tmpInputJson = _stmt.getText(_columnIndexOfInputJson);
          }
          final String _tmpResultJson;
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResultJson = null;
          } else {
            _tmpResultJson = _stmt.getText(_columnIndexOfResultJson);
          }
          final String _tmpSubjectScope;
          if (_stmt.isNull(_columnIndexOfSubjectScope)) {
            _tmpSubjectScope = null;
          } else {
            _tmpSubjectScope = _stmt.getText(_columnIndexOfSubjectScope);
          }
          final String _tmpSubjectId;
          if (_stmt.isNull(_columnIndexOfSubjectId)) {
            _tmpSubjectId = null;
          } else {
            _tmpSubjectId = _stmt.getText(_columnIndexOfSubjectId);
          }
          final String _tmpSubjectDisplayName;
          if (_stmt.isNull(_columnIndexOfSubjectDisplayName)) {
            _tmpSubjectDisplayName = null;
          } else {
            _tmpSubjectDisplayName = _stmt.getText(_columnIndexOfSubjectDisplayName);
          }
          final String _tmpSubjectType;
          if (_stmt.isNull(_columnIndexOfSubjectType)) {
            _tmpSubjectType = null;
          } else {
            _tmpSubjectType = _stmt.getText(_columnIndexOfSubjectType);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final boolean _tmpDeleted;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfDeleted));
          _tmpDeleted = _tmp != 0;
          final String _tmpUploadJson;
          if (_stmt.isNull(_columnIndexOfUploadJson)) {
            _tmpUploadJson = null;
          } else {
            _tmpUploadJson = _stmt.getText(_columnIndexOfUploadJson);
          }
          final String _tmpLocationJson;
          if (_stmt.isNull(_columnIndexOfLocationJson)) {
            _tmpLocationJson = null;
          } else {
            _tmpLocationJson = _stmt.getText(_columnIndexOfLocationJson);
          }
          _item = new ArchiveEntity(_tmpLocalId,_tmpOwnerKey,_tmpClientRequestId,_tmpCloudId,_tmpSystem,_tmpTitle,_tmpSummary,_tmpInputJson,_tmpResultJson,_tmpSubjectScope,_tmpSubjectId,_tmpSubjectDisplayName,_tmpSubjectType,_tmpCreatedAt,_tmpSyncState,_tmpDeleted,_tmpUploadJson,_tmpLocationJson);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Finds an owner's row carrying a given cloudId, or null. Both arguments must match, so a
  // cloudId stored under another owner is not returned.
  @Override
  public Object byCloud(final String owner, final String cloud,
      final Continuation<? super ArchiveEntity> $completion) {
    // LIMIT 1 with no ORDER BY: if one owner had two rows with the same cloudId, which one comes
    // back is not defined by this query.
    final String _sql = "SELECT * FROM archives WHERE ownerKey=? AND cloudId=? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        // Placeholders are numbered left to right in the SQL text, so ownerKey is 1 and cloudId is
        // 2; swapping the bind order would search for the owner in the cloudId column.
        _argIndex = 2;
        // Passing null for cloud binds NULL, so rows whose cloudId is NULL are never found through
        // this method; cloudId IS NULL would be required to match them.
        if (cloud == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, cloud);
        }
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localId");
        final int _columnIndexOfOwnerKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerKey");
        final int _columnIndexOfClientRequestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientRequestId");
        final int _columnIndexOfCloudId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudId");
        final int _columnIndexOfSystem = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "system");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "summary");
        final int _columnIndexOfInputJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "inputJson");
        final int _columnIndexOfResultJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resultJson");
        final int _columnIndexOfSubjectScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectScope");
        final int _columnIndexOfSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectId");
        final int _columnIndexOfSubjectDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectDisplayName");
        final int _columnIndexOfSubjectType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectType");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
        final int _columnIndexOfUploadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadJson");
        final int _columnIndexOfLocationJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "locationJson");
        final ArchiveEntity _result;
        // One step is enough because of LIMIT 1; a false result from it leads to the null return
        // below.
        if (_stmt.step()) {
          final String _tmpLocalId;
          if (_stmt.isNull(_columnIndexOfLocalId)) {
            _tmpLocalId = null;
          } else {
            _tmpLocalId = _stmt.getText(_columnIndexOfLocalId);
          }
          final String _tmpOwnerKey;
          if (_stmt.isNull(_columnIndexOfOwnerKey)) {
            _tmpOwnerKey = null;
          } else {
            _tmpOwnerKey = _stmt.getText(_columnIndexOfOwnerKey);
          }
          final String _tmpClientRequestId;
          if (_stmt.isNull(_columnIndexOfClientRequestId)) {
            _tmpClientRequestId = null;
          } else {
            _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId);
          }
          final String _tmpCloudId;
          if (_stmt.isNull(_columnIndexOfCloudId)) {
            _tmpCloudId = null;
          } else {
            _tmpCloudId = _stmt.getText(_columnIndexOfCloudId);
          }
          final String _tmpSystem;
          if (_stmt.isNull(_columnIndexOfSystem)) {
            _tmpSystem = null;
          } else {
            _tmpSystem = _stmt.getText(_columnIndexOfSystem);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpSummary;
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null;
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary);
          }
          final String _tmpInputJson;
          if (_stmt.isNull(_columnIndexOfInputJson)) {
            _tmpInputJson = null;
          } else {
            _tmpInputJson = _stmt.getText(_columnIndexOfInputJson);
          }
          final String _tmpResultJson;
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResultJson = null;
          } else {
            _tmpResultJson = _stmt.getText(_columnIndexOfResultJson);
          }
          final String _tmpSubjectScope;
          if (_stmt.isNull(_columnIndexOfSubjectScope)) {
            _tmpSubjectScope = null;
          } else {
            _tmpSubjectScope = _stmt.getText(_columnIndexOfSubjectScope);
          }
          final String _tmpSubjectId;
          if (_stmt.isNull(_columnIndexOfSubjectId)) {
            _tmpSubjectId = null;
          } else {
            _tmpSubjectId = _stmt.getText(_columnIndexOfSubjectId);
          }
          final String _tmpSubjectDisplayName;
          if (_stmt.isNull(_columnIndexOfSubjectDisplayName)) {
            _tmpSubjectDisplayName = null;
          } else {
            _tmpSubjectDisplayName = _stmt.getText(_columnIndexOfSubjectDisplayName);
          }
          final String _tmpSubjectType;
          if (_stmt.isNull(_columnIndexOfSubjectType)) {
            _tmpSubjectType = null;
          } else {
            _tmpSubjectType = _stmt.getText(_columnIndexOfSubjectType);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final boolean _tmpDeleted;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfDeleted));
          _tmpDeleted = _tmp != 0;
          final String _tmpUploadJson;
          if (_stmt.isNull(_columnIndexOfUploadJson)) {
            _tmpUploadJson = null;
          } else {
            _tmpUploadJson = _stmt.getText(_columnIndexOfUploadJson);
          }
          final String _tmpLocationJson;
          if (_stmt.isNull(_columnIndexOfLocationJson)) {
            _tmpLocationJson = null;
          } else {
            _tmpLocationJson = _stmt.getText(_columnIndexOfLocationJson);
          }
          // The entity reflects the stored row as is, including a set deleted flag, since byCloud
          // does not filter on it.
          _result = new ArchiveEntity(_tmpLocalId,_tmpOwnerKey,_tmpClientRequestId,_tmpCloudId,_tmpSystem,_tmpTitle,_tmpSummary,_tmpInputJson,_tmpResultJson,_tmpSubjectScope,_tmpSubjectId,_tmpSubjectDisplayName,_tmpSubjectType,_tmpCreatedAt,_tmpSyncState,_tmpDeleted,_tmpUploadJson,_tmpLocationJson);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Looks up an owner's row by its clientRequestId, or null. Like byCloud, it ignores the deleted
  // flag and requires both values to match.
  @Override
  public Object byClientRequest(final String owner, final String requestId,
      final Continuation<? super ArchiveEntity> $completion) {
    // Same shape as byCloud with clientRequestId in place of cloudId; LIMIT 1 without ORDER BY
    // leaves the choice among duplicates to SQLite.
    final String _sql = "SELECT * FROM archives WHERE ownerKey=? AND clientRequestId=? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        // The second placeholder is clientRequestId; owner must stay at index 1 to match the order
        // of the conditions in the SQL.
        _argIndex = 2;
        // A null requestId binds NULL and so finds nothing, even if rows with a NULL
        // clientRequestId exist.
        if (requestId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, requestId);
        }
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localId");
        final int _columnIndexOfOwnerKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerKey");
        final int _columnIndexOfClientRequestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientRequestId");
        final int _columnIndexOfCloudId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudId");
        final int _columnIndexOfSystem = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "system");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "summary");
        final int _columnIndexOfInputJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "inputJson");
        final int _columnIndexOfResultJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resultJson");
        final int _columnIndexOfSubjectScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectScope");
        final int _columnIndexOfSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectId");
        final int _columnIndexOfSubjectDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectDisplayName");
        final int _columnIndexOfSubjectType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectType");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
        final int _columnIndexOfUploadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadJson");
        final int _columnIndexOfLocationJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "locationJson");
        final ArchiveEntity _result;
        if (_stmt.step()) {
          final String _tmpLocalId;
          if (_stmt.isNull(_columnIndexOfLocalId)) {
            _tmpLocalId = null;
          } else {
            _tmpLocalId = _stmt.getText(_columnIndexOfLocalId);
          }
          final String _tmpOwnerKey;
          if (_stmt.isNull(_columnIndexOfOwnerKey)) {
            _tmpOwnerKey = null;
          } else {
            _tmpOwnerKey = _stmt.getText(_columnIndexOfOwnerKey);
          }
          final String _tmpClientRequestId;
          if (_stmt.isNull(_columnIndexOfClientRequestId)) {
            _tmpClientRequestId = null;
          } else {
            _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId);
          }
          final String _tmpCloudId;
          if (_stmt.isNull(_columnIndexOfCloudId)) {
            _tmpCloudId = null;
          } else {
            _tmpCloudId = _stmt.getText(_columnIndexOfCloudId);
          }
          final String _tmpSystem;
          if (_stmt.isNull(_columnIndexOfSystem)) {
            _tmpSystem = null;
          } else {
            _tmpSystem = _stmt.getText(_columnIndexOfSystem);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpSummary;
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null;
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary);
          }
          final String _tmpInputJson;
          if (_stmt.isNull(_columnIndexOfInputJson)) {
            _tmpInputJson = null;
          } else {
            _tmpInputJson = _stmt.getText(_columnIndexOfInputJson);
          }
          final String _tmpResultJson;
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResultJson = null;
          } else {
            _tmpResultJson = _stmt.getText(_columnIndexOfResultJson);
          }
          final String _tmpSubjectScope;
          if (_stmt.isNull(_columnIndexOfSubjectScope)) {
            _tmpSubjectScope = null;
          } else {
            _tmpSubjectScope = _stmt.getText(_columnIndexOfSubjectScope);
          }
          final String _tmpSubjectId;
          if (_stmt.isNull(_columnIndexOfSubjectId)) {
            _tmpSubjectId = null;
          } else {
            _tmpSubjectId = _stmt.getText(_columnIndexOfSubjectId);
          }
          final String _tmpSubjectDisplayName;
          if (_stmt.isNull(_columnIndexOfSubjectDisplayName)) {
            _tmpSubjectDisplayName = null;
          } else {
            _tmpSubjectDisplayName = _stmt.getText(_columnIndexOfSubjectDisplayName);
          }
          final String _tmpSubjectType;
          if (_stmt.isNull(_columnIndexOfSubjectType)) {
            _tmpSubjectType = null;
          } else {
            _tmpSubjectType = _stmt.getText(_columnIndexOfSubjectType);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final boolean _tmpDeleted;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfDeleted));
          _tmpDeleted = _tmp != 0;
          final String _tmpUploadJson;
          if (_stmt.isNull(_columnIndexOfUploadJson)) {
            _tmpUploadJson = null;
          } else {
            _tmpUploadJson = _stmt.getText(_columnIndexOfUploadJson);
          }
          final String _tmpLocationJson;
          if (_stmt.isNull(_columnIndexOfLocationJson)) {
            _tmpLocationJson = null;
          } else {
            _tmpLocationJson = _stmt.getText(_columnIndexOfLocationJson);
          }
          // Built with the same positional argument order as every other reader here; all five
          // readers must change together if ArchiveEntity's constructor changes.
          _result = new ArchiveEntity(_tmpLocalId,_tmpOwnerKey,_tmpClientRequestId,_tmpCloudId,_tmpSystem,_tmpTitle,_tmpSummary,_tmpInputJson,_tmpResultJson,_tmpSubjectScope,_tmpSubjectId,_tmpSubjectDisplayName,_tmpSubjectType,_tmpCreatedAt,_tmpSyncState,_tmpDeleted,_tmpUploadJson,_tmpLocationJson);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Sets a new title on the row with the given localId and, for rows already linked to a cloud
  // record, marks them for resync. No row check is made, so an unknown id completes without error.
  @Override
  public Object rename(final String id, final String title,
      final Continuation<? super Unit> $completion) {
    // The CASE decides the new syncState from cloudId: a row with cloudId NULL keeps its current
    // syncState, any other row becomes 'pending'. For example, a row with syncState 'synced' and
    // cloudId set ends as 'pending', and thus appears in unsynced; one with cloudId NULL and
    // syncState 'local' stays 'local'.
    final String _sql = "UPDATE archives SET title=?, syncState=CASE WHEN cloudId IS NULL THEN syncState ELSE 'pending' END WHERE localId=?";
    // Writable connection inside a transaction, so title and syncState change together and
    // observers of archives, such as observe, receive a new list afterwards.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // title fills the first placeholder and id the second, following their order in the SQL
        // text, not the order of the method's parameters.
        int _argIndex = 1;
        // A null title binds NULL, clearing the title column rather than leaving the old value in
        // place.
        if (title == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, title);
        }
        _argIndex = 2;
        // A null id binds NULL; localId = NULL matches no row, so nothing is updated.
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // One step executes the UPDATE; the number of rows changed is not read, so callers cannot
        // tell from the result whether any row matched.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        // Closing in finally releases the statement even if step throws, for example on a
        // constraint failure, before the transaction is ended by Room.
        _stmt.close();
      }
    }, $completion);
  }

  // Lists the type converter classes this DAO needs. The list is empty because every column is
  // bound and read directly as text, a long, or a boolean stored as 0 or 1.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
