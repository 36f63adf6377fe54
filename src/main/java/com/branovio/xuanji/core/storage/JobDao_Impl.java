/*
 * Stores and reads generation jobs: upsert writes a whole job row, markTerminal changes only its
 * status and update time, and active picks the most recently updated job still queued or running.
 * markTerminal and active reach a job only when its session has a conversation row under the given
 * owner, so a job whose conversation row is missing or belongs to someone else is left unchanged
 * by the one and skipped by the other. Each call runs through DBUtil, and readJob maps a result
 * row back into an entity.
 */
package com.branovio.xuanji.core.storage;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for the `generation_jobs` table, in the shape room-compiler 2.7 generates. Jobs carry no
 * owner; owner-scoped statements find them through `conversations`.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class JobDao_Impl implements JobDao {
  private final RoomDatabase __db;

  // Inserts a new job, or updates the row with the same jobId in place.
  private final EntityUpsertAdapter<GenerationJobEntity> __upsertAdapterOfGenerationJobEntity;

  public JobDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__upsertAdapterOfGenerationJobEntity = new EntityUpsertAdapter<GenerationJobEntity>(new EntityInsertAdapter<GenerationJobEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `generation_jobs` (`jobId`,`sessionId`,`lastSeq`,`assistantId`,`messageCreatedAt`,`status`,`updatedAt`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final GenerationJobEntity entity) {
        bindJob(statement, entity);
      }
    }, new EntityDeleteOrUpdateAdapter<GenerationJobEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE `generation_jobs` SET `jobId` = ?,`sessionId` = ?,`lastSeq` = ?,`assistantId` = ?,`messageCreatedAt` = ?,`status` = ?,`updatedAt` = ? WHERE `jobId` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final GenerationJobEntity entity) {
        bindJob(statement, entity);
        // Position 8 is the WHERE key and repeats the jobId bound at 1, so the key itself never
        // changes.
        statement.bindText(8, entity.getJobId());
      }
    });
  }

  // Positions follow the column order shared by the INSERT and the UPDATE SET list.
  private static void bindJob(final SQLiteStatement statement, final GenerationJobEntity entity) {
    statement.bindText(1, entity.getJobId());
    statement.bindText(2, entity.getSessionId());
    statement.bindLong(3, entity.getLastSeq());
    statement.bindText(4, entity.getAssistantId());
    statement.bindLong(5, entity.getMessageCreatedAt());
    statement.bindText(6, entity.getStatus());
    statement.bindLong(7, entity.getUpdatedAt());
  }

  @Override
  public Object upsert(final GenerationJobEntity value, final Continuation<? super Unit> $completion) {
    if (value == null) throw new NullPointerException();
    // The write runs in one transaction, so the insert attempt and any following update happen
    // together.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfGenerationJobEntity.upsert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object markTerminal(final String jobId, final String owner, final String status,
      final long updatedAt, final Continuation<? super Unit> $completion) {
    // Placeholders go status, updatedAt, jobId, owner. If the job's session has no conversation
    // under this owner, no row changes and no error is raised.
    final String _sql = "UPDATE generation_jobs SET status=?, updatedAt=? WHERE jobId=? AND sessionId IN (SELECT sessionId FROM conversations WHERE ownerKey=?)";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, status);
        _stmt.bindLong(2, updatedAt);
        _stmt.bindText(3, jobId);
        _stmt.bindText(4, owner);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object active(final String owner, final Continuation<? super GenerationJobEntity> $completion) {
    // With two jobs for the owner, one running at updatedAt 500 and one queued at 900, the queued
    // one is returned; jobs in any other status are skipped.
    final String _sql = "SELECT * FROM generation_jobs WHERE status IN ('queued','running') AND sessionId IN (SELECT sessionId FROM conversations WHERE ownerKey=?) ORDER BY updatedAt DESC LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, owner);
        // Null when no queued or running job is visible to this owner.
        return _stmt.step() ? readJob(_stmt) : null;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Columns are found by name, so the column order of SELECT * does not matter.
  static GenerationJobEntity readJob(final SQLiteStatement _stmt) {
    // lastSeq is stored as a 64-bit INTEGER and narrowed to int here, so values beyond the int
    // range would wrap.
    return new GenerationJobEntity(
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "jobId")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId")),
        (int) _stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSeq")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "assistantId")),
        _stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "messageCreatedAt")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status")),
        _stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt")));
  }

  // No type converters: each field binds as text or a long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
