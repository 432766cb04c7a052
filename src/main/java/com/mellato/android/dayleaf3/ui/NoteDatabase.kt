/*
 * Keeps one row per day in a single SQLite table keyed by the ISO date text, which sorts in
 * calendar order, so MAX and MIN over the date column find the nearest notes. save always resets
 * the exported flag to 0, unexported and unexportedCount read the rows whose flag is 0, and
 * markExported sets the flag on every row.
 */
package com.mellato.android.dayleaf3.ui

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.time.LocalDate

/** One note a day, kept with whether it has been exported since it was last saved. */
class NoteDatabase(context: Context) : SQLiteOpenHelper(context, "notes.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) =
        db.execSQL("CREATE TABLE note (date TEXT PRIMARY KEY, text TEXT NOT NULL, exported INTEGER NOT NULL)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * A day with no row reads as the empty string.
     */
    fun note(date: LocalDate): String = query("SELECT text FROM note WHERE date = ?", date) ?: ""

    /**
     * MAX over no rows yields a single NULL value, which query returns as null, so with nothing
     * earlier the result is null rather than a parse error.
     */
    fun previousDate(date: LocalDate) = query("SELECT MAX(date) FROM note WHERE date < ?", date)?.let(LocalDate::parse)

    fun nextDate(date: LocalDate) = query("SELECT MIN(date) FROM note WHERE date > ?", date)?.let(LocalDate::parse)

    fun save(date: LocalDate, text: String) =
        writableDatabase.execSQL("INSERT OR REPLACE INTO note (date, text, exported) VALUES (?, ?, 0)", arrayOf(date.toString(), text))

    fun unexportedCount() = DatabaseUtils.longForQuery(readableDatabase, "SELECT COUNT(*) FROM note WHERE exported = 0", null).toInt()

    fun unexported(): List<Pair<LocalDate, String>> =
        readableDatabase.rawQuery("SELECT date, text FROM note WHERE exported = 0 ORDER BY date", null).use {
            generateSequence { if (it.moveToNext()) LocalDate.parse(it.getString(0)) to it.getString(1) else null }.toList()
        }

    fun markExported() = writableDatabase.execSQL("UPDATE note SET exported = 1")

    private fun query(sql: String, date: LocalDate): String? =
        readableDatabase.rawQuery(sql, arrayOf(date.toString())).use { if (it.moveToFirst()) it.getString(0) else null }
}
