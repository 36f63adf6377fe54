/*
 * Runs the SQL behind conversations and their messages. Upsert adapters write whole rows, two Flow
 * queries re-run when their tables change, and the suspending calls run through DBUtil. Message
 * reads are limited to one owner by requiring the message's session to appear in conversations
 * under that owner, so messages whose conversation row is missing are not returned. Deletes match
 * on an id or session alone, and removing a conversation and removing its messages are separate
 * calls. Rows become entities through readConversation and readMessage.
 */
package com.branovio.xuanji.core.storage;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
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
 * Room DAO for the `conversations` and `messages` tables, in the shape room-compiler 2.7 generates.
 * Messages carry no owner; owner-scoped reads find them through `conversations`.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ConversationDao_Impl implements ConversationDao {
  private final RoomDatabase __db;

  // Tries the INSERT first and, when it fails on the primary key, runs the UPDATE for the same
  // row, so a conversation is written whole either way.
  private final EntityUpsertAdapter<ConversationEntity> __upsertAdapterOfConversationEntity;

  private final EntityUpsertAdapter<MessageEntity> __upsertAdapterOfMessageEntity;

  public ConversationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__upsertAdapterOfConversationEntity = new EntityUpsertAdapter<ConversationEntity>(new EntityInsertAdapter<ConversationEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `conversations` (`sessionId`,`ownerKey`,`title`,`updatedAt`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final ConversationEntity entity) {
        bindConversation(statement, entity);
      }
    }, new EntityDeleteOrUpdateAdapter<ConversationEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE `conversations` SET `sessionId` = ?,`ownerKey` = ?,`title` = ?,`updatedAt` = ? WHERE `sessionId` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final ConversationEntity entity) {
        bindConversation(statement, entity);
        // Position 5 is the WHERE key; it repeats the sessionId bound at 1, so an upsert never
        // moves a row to another key.
        statement.bindText(5, entity.getSessionId());
      }
    });
    this.__upsertAdapterOfMessageEntity = new EntityUpsertAdapter<MessageEntity>(new EntityInsertAdapter<MessageEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `messages` (`id`,`sessionId`,`role`,`content`,`createdAt`,`artifactIdsJson`,`metadataJson`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final MessageEntity entity) {
        bindMessage(statement, entity);
      }
    }, new EntityDeleteOrUpdateAdapter<MessageEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE `messages` SET `id` = ?,`sessionId` = ?,`role` = ?,`content` = ?,`createdAt` = ?,`artifactIdsJson` = ?,`metadataJson` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final MessageEntity entity) {
        bindMessage(statement, entity);
        // Position 8 is the WHERE key and repeats the id bound at 1.
        statement.bindText(8, entity.getId());
      }
    });
  }

  // Binding positions follow the column order of both the INSERT and the UPDATE SET list, so a
  // column added to one statement has to be added to the other and here.
  private static void bindConversation(final SQLiteStatement statement, final ConversationEntity entity) {
    statement.bindText(1, entity.getSessionId());
    statement.bindText(2, entity.getOwnerKey());
    statement.bindText(3, entity.getTitle());
    statement.bindLong(4, entity.getUpdatedAt());
  }

  private static void bindMessage(final SQLiteStatement statement, final MessageEntity entity) {
    statement.bindText(1, entity.getId());
    statement.bindText(2, entity.getSessionId());
    statement.bindText(3, entity.getRole());
    statement.bindText(4, entity.getContent());
    statement.bindLong(5, entity.getCreatedAt());
    statement.bindText(6, entity.getArtifactIdsJson());
    statement.bindText(7, entity.getMetadataJson());
  }

  @Override
  public Flow<List<ConversationEntity>> observe(final String owner) {
    // Newest first by updatedAt; rows with equal updatedAt come back in no fixed order.
    final String _sql = "SELECT * FROM conversations WHERE ownerKey=? ORDER BY updatedAt DESC";
    // The query re-runs and emits a new list after any write to conversations, not only writes to
    // this owner's rows; the lambda prepares and closes a fresh statement each time.
    return FlowUtil.createFlow(__db, false, new String[] {"conversations"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, owner);
        final List<ConversationEntity> _result = new ArrayList<ConversationEntity>();
        while (_stmt.step()) {
          _result.add(readConversation(_stmt));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object conversation(final String id, final Continuation<? super ConversationEntity> $completion) {
    // This lookup does not filter by owner; no matching row gives null.
    final String _sql = "SELECT * FROM conversations WHERE sessionId=? LIMIT 1";
    // performSuspending takes a connection for a read-only call outside a transaction and resumes
    // the caller with the block's result.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, id);
        return _stmt.step() ? readConversation(_stmt) : null;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object upsertConversation(final ConversationEntity value, final Continuation<? super Unit> $completion) {
    // A null entity fails here, before any connection is taken.
    if (value == null) throw new NullPointerException();
    // The write runs in a transaction, so the insert attempt and any following update act as one
    // step.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfConversationEntity.upsert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<MessageEntity>> messages(final String session, final String owner) {
    // Both conditions must hold: if session s1 is stored under owner A, asking for s1 as owner B
    // gives an empty list. Messages sharing a createdAt of 1000 with ids a and b come back a then
    // b, so the order is stable.
    final String _sql = "SELECT * FROM messages WHERE sessionId=? AND sessionId IN (SELECT sessionId FROM conversations WHERE ownerKey=?) ORDER BY createdAt ASC, id ASC";
    // Re-runs when either table changes: a message write, or its conversation changing owner.
    return FlowUtil.createFlow(__db, false, new String[] {"messages", "conversations"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, session);
        _stmt.bindText(2, owner);
        final List<MessageEntity> _result = new ArrayList<MessageEntity>();
        while (_stmt.step()) {
          _result.add(readMessage(_stmt));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object message(final String id, final String owner, final Continuation<? super MessageEntity> $completion) {
    // Returns null both when the id is unknown and when its session belongs to another owner or
    // has no conversation row.
    final String _sql = "SELECT * FROM messages WHERE id=? AND sessionId IN (SELECT sessionId FROM conversations WHERE ownerKey=?) LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, id);
        _stmt.bindText(2, owner);
        return _stmt.step() ? readMessage(_stmt) : null;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object upsertMessage(final MessageEntity value, final Continuation<? super Unit> $completion) {
    if (value == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfMessageEntity.upsert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object deleteMessages(final String session, final Continuation<? super Unit> $completion) {
    // Removes every message of the session and leaves the conversation row; nothing here checks
    // the owner.
    return execute("DELETE FROM messages WHERE sessionId=?", session, $completion);
  }

  @Override
  public Object deleteMessage(final String id, final Continuation<? super Unit> $completion) {
    return execute("DELETE FROM messages WHERE id=?", id, $completion);
  }

  @Override
  public Object deleteConversation(final String session, final Continuation<? super Unit> $completion) {
    // Removes only the conversation row; its messages stay until deleteMessages runs for the same
    // session, and once the row is gone the owner-scoped reads no longer return them.
    return execute("DELETE FROM conversations WHERE sessionId=?", session, $completion);
  }

  // Runs one write statement with a single text argument.
  private Object execute(final String _sql, final String argument, final Continuation<? super Unit> $completion) {
    // One step runs the statement; a statement that matches no row finishes quietly with nothing
    // changed.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, argument);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Columns are found by name, and a missing column throws instead of being read as empty.
  private static ConversationEntity readConversation(final SQLiteStatement _stmt) {
    return new ConversationEntity(
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerKey")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title")),
        _stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt")));
  }

  // Left package-visible and static so other code in this package can turn a messages row into an
  // entity.
  static MessageEntity readMessage(final SQLiteStatement _stmt) {
    return new MessageEntity(
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "role")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content")),
        _stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artifactIdsJson")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metadataJson")));
  }

  // No type converters are needed: every field binds as text or a long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
