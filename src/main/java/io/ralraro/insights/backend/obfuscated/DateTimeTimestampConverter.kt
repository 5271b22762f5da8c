/*
 * Converts Joda DateTime attributes to and from SQL Timestamp columns through epoch milliseconds.
 * It applies automatically to every DateTime attribute, and nulls map to null.
 */
package io.ralraro.insights.backend.obfuscated

import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter
import java.sql.Timestamp
import java.util.TimeZone
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

@Converter(autoApply = true)
class DateTimeTimestampConverter : AttributeConverter<DateTime?, Timestamp?> {
    fun toDateTime(value: Timestamp?): DateTime? {
        // Read values are placed in the JVM default time zone. The instant is kept, but the zone
        // of the written DateTime is not: a value written at UTC+2 reads back in the JVM's zone.
        return value?.let { DateTime(it.getTime(), DateTimeZone.forTimeZone(TimeZone.getDefault())) }
    }

    fun toTimestamp(value: DateTime?): Timestamp? {
        return value?.let { Timestamp(it.millis) }
    }

    override fun convertToEntityAttribute(value: Timestamp?): DateTime? {
        return toDateTime(value)
    }

    override fun convertToDatabaseColumn(attribute: DateTime?): Timestamp? {
        return toTimestamp(attribute)
    }
}
