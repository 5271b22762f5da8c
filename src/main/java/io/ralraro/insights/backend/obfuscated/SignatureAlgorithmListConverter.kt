/*
 * Stores a list of Spring SignatureAlgorithm values as a JSON array of constant names in one text
 * column. Reading rebuilds the list from those names. A null list and blank column text both map
 * to an empty list.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm

@Converter(autoApply = false)
class SignatureAlgorithmListConverter : AttributeConverter<List<SignatureAlgorithm>, String> {
    companion object {
        /**
         * One Kotlin-aware mapper is shared by every instance of this converter.
         */
        private val mapper = ObjectMapper().registerKotlinModule()
    }

    override fun convertToDatabaseColumn(attribute: List<SignatureAlgorithm>?): String {
        return serialize(attribute)
    }

    override fun convertToEntityAttribute(dbData: String?): List<SignatureAlgorithm> {
        return deserialize(dbData)
    }

    fun serialize(value: List<SignatureAlgorithm>?): String {
        // Stored by enum constant name
        val normalized = value.orEmpty().map { it.name }
        // A null list is written as []; for example, the list [RS256, ES256] becomes
        // ["RS256","ES256"].
        return mapper.writeValueAsString(normalized)
    }

    fun deserialize(value: String?): List<SignatureAlgorithm> {
        if (value.isNullOrBlank()) {
            return emptyList()
        }
        // Parses plain strings first, then turns each name back into an algorithm through
        // SignatureAlgorithm.from.
        return mapper.readValue(value, object : TypeReference<List<String>>() {}).map(SignatureAlgorithm::from)
    }
}
