package com.mellato.android.dayleaf3.util

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/** The name that the export dialog suggests, from the clock's milliseconds, in local time. */
fun exportFileName(millis: Long): String =
    SimpleDateFormat("'dayleaf3-'yyyyMMdd-HHmmss'.txt'", Locale.ENGLISH).format(Date(millis))

/** The toolbar's date label and the exported note's heading: the ISO date and the short weekday. */
fun noteDateString(date: LocalDate): String =
    date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd EEE", Locale.ENGLISH))
