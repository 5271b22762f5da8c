/*
 * Stores Joda Duration attributes as a millisecond count in a nullable long column. autoApply
 * makes JPA use it for every Duration attribute, and null passes through as null.
 */
package io.ralraro.insights.backend.obfuscated

import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter
import org.joda.time.Duration

@Converter(autoApply = true)
class DurationLongConverter : AttributeConverter<Duration?, Long?> {
    fun toDuration(value: Long?): Duration? {
        return value?.let { Duration(it) }
    }

    fun toLong(value: Duration?): Long? {
        return value?.millis
    }

    override fun convertToEntityAttribute(value: Long?): Duration? {
        return toDuration(value)
    }

    override fun convertToDatabaseColumn(attribute: Duration?): Long? {
        return toLong(attribute)
    }
}
