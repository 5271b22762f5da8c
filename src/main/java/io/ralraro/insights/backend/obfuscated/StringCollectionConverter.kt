/*
 * Persists a collection of strings as a JSON array in one text column and reads it back as a list.
 * Null or blank column text gives an empty list. Both JPA hooks delegate to serialize and
 * deserialize.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter

@Converter(autoApply = false)
class StringCollectionConverter : AttributeConverter<Collection<String>, String> {
    override fun convertToDatabaseColumn(attribute: Collection<String>?): String {
        return serialize(attribute)
    }

    override fun convertToEntityAttribute(dbData: String?): Collection<String> {
        return deserialize(dbData)
    }

    /**
     * This named subclass carries List<String> as its generic type, so Jackson keeps the element
     * type at runtime.
     */
    private class StringListTypeReference : TypeReference<List<String>>()

    companion object {
        private val mapper = ObjectMapper().registerKotlinModule()
    }

    fun serialize(values: Collection<String>?): String {
        // A null collection is written as []. A set is stored in its iteration order and comes
        // back as a list.
        return mapper.writeValueAsString(values.orEmpty())
    }

    fun deserialize(value: String?): Collection<String> {
        if (value.isNullOrBlank()) {
            return emptyList()
        }
        return mapper.readValue(value, StringListTypeReference())
    }
}
