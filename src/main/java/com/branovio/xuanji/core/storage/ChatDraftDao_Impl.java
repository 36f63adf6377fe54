/*
 * Stores, reads and clears chat drafts in the `chat_drafts` SQLite table through Room, keyed by an
 * owner string. Each of the three operations is a suspend function seen from Java: it takes a
 * Continuation, runs its SQL inside `DBUtil.performSuspending` and returns the result through that
 * continuation. `save` writes all eight text columns with one prepared insert adapter built in the
 * constructor. `get` rebuilds a `ChatDraftEntity` from the newest matching row. `delete` removes
 * every row for an owner.
 */
package com.branovio.xuanji.core.storage;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Holds the database and the insert adapter that the constructor builds; no other state is kept
 * between calls.
 */
public final class ChatDraftDao_Impl implements ChatDraftDao {
  private final RoomDatabase __db;

  /**
   * Built once and reused by every `save`, so the insert SQL and the binding logic live in one
   * place.
   */
  private final EntityInsertAdapter<ChatDraftEntity> __insertAdapterOfChatDraftEntity;

  public ChatDraftDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfChatDraftEntity = new EntityInsertAdapter<ChatDraftEntity>() {
      @Override
      protected void bind(final SQLiteStatement statement,
          final ChatDraftEntity entity) {
        // Placeholders 1 to 8 follow the column order in `createQuery`, so adding, removing or
        // reordering a column means changing both together. Null fields are bound as SQL NULL
        // rather than skipped, so a placeholder is never left unbound.
        if (entity.getOwnerKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getOwnerKey());
        }
        if (entity.getSessionId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getSessionId());
        }
        if (entity.getQuestion() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getQuestion());
        }
        if (entity.getArtifactId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getArtifactId());
        }
        if (entity.getClarificationJson() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getClarificationJson());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getStatus());
        }
        if (entity.getOperation() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getOperation());
        }
        if (entity.getLocalArchiveId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getLocalArchiveId());
        }
      }

      @Override
      protected String createQuery() {
        // With OR REPLACE, a row that clashes on a primary or unique key is deleted and the new
        // one inserted, so saving the same key twice keeps one draft instead of failing. Which
        // columns form that key is set by the entity declaration.
        return "INSERT OR REPLACE INTO `chat_drafts` (`ownerKey`,`sessionId`,`question`,`artifactId`,`clarificationJson`,`status`,`operation`,`localArchiveId`) VALUES (?,?,?,?,?,?,?,?)";
      }
    };
  }

  @Override
  public Object save(final ChatDraftEntity value, final Continuation<? super Unit> $completion) {
    // A null entity fails at once with NullPointerException, before any database work is
    // scheduled.
    if (value == null) {
      throw new NullPointerException();
    }
    // The false and true flags ask for a writable connection and run the insert in a transaction;
    // `Unit.INSTANCE` is the value the suspend caller receives.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfChatDraftEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object get(final String owner, final Continuation<? super ChatDraftEntity> $completion) {
    // Even if several rows share an owner, only the one with the highest rowid is returned. A null
    // owner binds NULL, and `ownerKey=NULL` never matches in SQL, so that call always yields null.
    final String _sql = "SELECT * FROM chat_drafts WHERE ownerKey=? ORDER BY rowid DESC LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        // Column positions are looked up by name in the `SELECT *` result, so a renamed or dropped
        // column throws here instead of returning shifted values.
        final int _columnIndexOfOwnerKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerKey");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfQuestion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "question");
        final int _columnIndexOfArtifactId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artifactId");
        final int _columnIndexOfClarificationJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clarificationJson");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfOperation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operation");
        final int _columnIndexOfLocalArchiveId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localArchiveId");
        final ChatDraftEntity _result;
        // A single `step()` is enough because the query has LIMIT 1. Each column is checked with
        // `isNull` before `getText`, so NULL columns become null fields in the rebuilt entity.
        if (_stmt.step()) {
          final String _tmpOwnerKey;
          if (_stmt.isNull(_columnIndexOfOwnerKey)) {
            _tmpOwnerKey = null;
          } else {
            _tmpOwnerKey = _stmt.getText(_columnIndexOfOwnerKey);
          }
          final String _tmpSessionId;
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null;
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
          }
          final String _tmpQuestion;
          if (_stmt.isNull(_columnIndexOfQuestion)) {
            _tmpQuestion = null;
          } else {
            _tmpQuestion = _stmt.getText(_columnIndexOfQuestion);
          }
          final String _tmpArtifactId;
          if (_stmt.isNull(_columnIndexOfArtifactId)) {
            _tmpArtifactId = null;
          } else {
            _tmpArtifactId = _stmt.getText(_columnIndexOfArtifactId);
          }
          final String _tmpClarificationJson;
          if (_stmt.isNull(_columnIndexOfClarificationJson)) {
            _tmpClarificationJson = null;
          } else {
            _tmpClarificationJson = _stmt.getText(_columnIndexOfClarificationJson);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpOperation;
          if (_stmt.isNull(_columnIndexOfOperation)) {
            _tmpOperation = null;
          } else {
            _tmpOperation = _stmt.getText(_columnIndexOfOperation);
          }
          final String _tmpLocalArchiveId;
          if (_stmt.isNull(_columnIndexOfLocalArchiveId)) {
            _tmpLocalArchiveId = null;
          } else {
            _tmpLocalArchiveId = _stmt.getText(_columnIndexOfLocalArchiveId);
          }
          _result = new ChatDraftEntity(_tmpOwnerKey,_tmpSessionId,_tmpQuestion,_tmpArtifactId,_tmpClarificationJson,_tmpStatus,_tmpOperation,_tmpLocalArchiveId);
        } else {
          // An empty result, such as an owner with no draft, gives null instead of an exception.
          _result = null;
        }
        return _result;
      } finally {
        // The statement is closed in `finally`, so it is released even if a column lookup throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object delete(final String owner, final Continuation<? super Unit> $completion) {
    // Removes all drafts for the owner, not just the newest one. As in `get`, a null owner matches
    // no rows, so nothing is deleted.
    final String _sql = "DELETE FROM chat_drafts WHERE ownerKey=?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        // One `step()` runs the DELETE. When no row matches, this is not an error and still
        // returns Unit.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * The list is empty because every column is read and written as plain text, so this DAO needs no
   * type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
