/*
 * Extension functions on String that reformat server date-time text for display, convert text to
 * threetenbp LocalDate or LocalDateTime, and run length-based checks on input. Most
 * SimpleDateFormat helpers first turn 'T' into a space and drop 'Z', then parse with yyyy-MM-dd
 * HH:mm:ss and re-format with a narrower pattern, throwing ParseException on unparseable text. The
 * threetenbp helpers map an empty string to null and throw DateTimeParseException on other bad
 * input. Each function builds its own formatters.
 */
package com.tornevel.rescue.extension

import java.text.ParseException
import java.text.SimpleDateFormat
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

fun String.emptyToNull(): String? = if (isEmpty()) {
    null
} else {
    this
}

/**
 * 车牌号分隔符
 */
fun String.plateNumberFormat(): String =
    if (this.length <= 2) {
        this
    } else {
        // Inserts a middle dot after the first two characters, so "ABCDE" becomes "AB·CDE";
        // strings of two or fewer characters come back unchanged.
        this.substring(0, 2) + "·" + this.substring(2, this.length)
    }

/**
 * 格式化日期
 */
fun String.dateTimeFormat(): String {
    val sdf1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    // Removing 'T' and 'Z' lets ISO-style text match the space-separated pattern; the zone marker
    // is discarded, so the time is read in the default time zone. parse reads from the start and
    // can leave trailing text such as fractional seconds unread.
    val date = sdf1.parse(
        this.replace("T", " ").replace("Z", "")
    )
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    return sdf.format(date)
}

fun String.dateTimeFormat2(): String {
    val sdf1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val date = sdf1.parse(
        this.replace("T", " ").replace("Z", "")
    )
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
    return sdf.format(date)
}

@Throws(ParseException::class)
fun String.dateTimeFormatWithoutYear(): String {
    val sdf1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val date = sdf1.parse(
        this.replace("T", " ").replace("Z", "")
    )
    val sdf = SimpleDateFormat("MM月dd日 HH:mm")
    return sdf.format(date)
}

/**
 * 格式化日期
 */
fun String.dateFormat(): String {
    val sdf1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val date = sdf1.parse(
        this.replace("T", " ").replace("Z", "")
    )
    val sdf = SimpleDateFormat("yyyy/MM/dd")
    return sdf.format(date)
}

@Throws(ParseException::class)
fun String.dateFormat2(): String {
    val sdf1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val date = sdf1.parse(
        this.replace("T", " ").replace("Z", "")
    )
    val sdf = SimpleDateFormat("yyyy-MM-dd")
    return sdf.format(date)
}

/**
 * 格式化日期
 */
fun String.dateFormatWithoutYear(): String {
    val sdf1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val date = sdf1.parse(
        this.replace("T", " ").replace("Z", "")
    )
    val sdf = SimpleDateFormat("MM/dd")
    return sdf.format(date)
}

fun String.timeFormat(): String {
    val sdf1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val date = sdf1.parse(
        this.replace("T", " ").replace("Z", "")
    )
    val sdf = SimpleDateFormat("HH:mm")
    return sdf.format(date)
}

fun String.takeYearMonthOfDateFormat(): String {
    val sdf1 = SimpleDateFormat("yyyy-MM-dd")
    // Unlike the other date helpers, the input is not cleaned first, so it must begin with
    // yyyy-MM-dd.
    val date = sdf1.parse(this)
    val sdf = SimpleDateFormat("yyyy-MM")
    return sdf.format(date)
}

fun String.takeEventFromDateTime(): String {
    val sdf1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val date = sdf1.parse(
        this.replace("T", " ").replace("Z", "")
    )
    val sdf = SimpleDateFormat("yyyyMMddHHmmss")
    return sdf.format(date)
}

fun String.takeLocalDateFromIdCardStyle(): LocalDate? {
    return if (this.isEmpty()) {
        null
    } else {
        LocalDate.parse(this, DateTimeFormatter.ofPattern("yyyyMMdd"))
    }
}

fun String.takeLocalDateTime(): LocalDateTime? {
    return if (this.isEmpty()) {
        null
    } else {
        LocalDateTime.parse(this, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    }
}

fun String.takeLocalDateTimeWithoutSeparator(): LocalDateTime? {
    return if (this.isEmpty()) {
        null
    } else {
        LocalDateTime.parse(this, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
    }
}

fun String.takeLocalDateWithoutSeparator(): LocalDate? {
    return if (this.isEmpty()) {
        null
    } else {
        // The pattern needs all fourteen digits, but only the date fields are kept, so the time of
        // day is dropped.
        LocalDate.parse(this, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
    }
}

fun String.takeLocalDateStringWithoutSeparator(): String? {
    return if (this.isEmpty()) {
        null
    } else {
        LocalDate.parse(this, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).toString()
    }
}

/**
 * Only the length and the leading '1' are checked; the other characters need not be digits.
 */
fun String.isMobileNumber() =
    this.length == 11 && this.startsWith("1")

fun String.isPlate(): Boolean {
    val length = this.length
    return length in 7..8
}

fun String.isPassword(): Boolean =
    this.length >= 6

fun String.isCode(): Boolean =
    this.length >= 4

fun String.isVin() =
    this.length == 17

fun String.isEngine() =
    this.length >= 6

fun String.isVideoLink() =
    this.endsWith(".mp4")

fun String.isScannedDevice(): Boolean {
    // Text with no line break is rejected before any splitting.
    return if (listOf("\r\n", "\n").none { this.contains(it) }) {
        false
    } else {
        // Splitting on CRLF first, then LF, handles either line ending; "ABCDEFG\n123" gives two
        // parts with a seven-character first line and returns true, and a trailing newline leaves
        // an empty second part that still counts.
        val splits = this.split("\r\n")
            .flatMap { it.split("\n") }
            .toList()
        if (splits.size == 2) {
            splits[0].length == 7
        } else {
            false
        }
    }
}

/**
 * Any other value, including the empty string, yields null, so the inferred return type is
 * Boolean?.
 */
fun String.asBoolean() =
    when (this) {
        "0" -> false
        "1" -> true
        else -> null
    }
