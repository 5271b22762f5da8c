/*
 * Maps a ServiceCoverageSummary to and from a JSON text column for JPA. It applies only where an
 * entity names it, because autoApply is false. Both JPA hooks delegate to serialize and
 * deserialize, which share one ObjectMapper built lazily from JacksonConfig.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.ServiceCoverageSummary
import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter

@Converter(autoApply = false)
class CoverageSummaryConverter : AttributeConverter<ServiceCoverageSummary, String> {
    override fun convertToDatabaseColumn(attribute: ServiceCoverageSummary?): String {
        return serialize(attribute)
    }

    override fun convertToEntityAttribute(dbData: String?): ServiceCoverageSummary {
        return deserialize(dbData)
    }

    fun serialize(summary: ServiceCoverageSummary?): String {
        // A null summary is written as the JSON of a default ServiceCoverageSummary, so the column
        // always receives JSON text.
        return mapperInstance.writeValueAsString(summary ?: ServiceCoverageSummary())
    }

    fun deserialize(summary: String?): ServiceCoverageSummary {
        // Null, empty or whitespace-only column text reads back as a default summary instead of
        // reaching the parser.
        if (summary.isNullOrBlank()) {
            return ServiceCoverageSummary()
        }
        return mapperInstance.readValue(summary, ServiceCoverageSummary::class.java)
    }

    companion object {
        /**
         * The mapper is built on the first conversion; kotlin.lazy's default mode synchronizes
         * that first build across threads.
         */
        private val mapperInstance: ObjectMapper by lazy { JacksonConfig.getObjectMapper() }
    }
}
