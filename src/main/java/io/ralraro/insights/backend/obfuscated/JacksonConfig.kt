/*
 * Adjusts the ObjectMapper that Spring Boot builds by registering the Joda, java.time and Kotlin
 * modules, writing dates as text instead of numeric timestamps, and fixing the time zone to UTC.
 * When Spring calls setApplicationContext, the context is stored in a companion field. Code
 * outside the container can then fetch the configured ObjectMapper bean through getObjectMapper.
 * That lookup works only after the context has been set.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.joda.JodaModule
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.kotlinModule
import java.util.TimeZone
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder

@Configuration
@Qualifier("ralraro.PersistenceConfig")
class JacksonConfig : ApplicationContextAware {

    /**
     * Spring Boot applies each customizer bean to its Jackson2ObjectMapperBuilder before it
     * creates the auto-configured ObjectMapper, so these settings reach that mapper.
     */
    @Bean
    fun customizer(): Jackson2ObjectMapperBuilderCustomizer =
        Jackson2ObjectMapperBuilderCustomizer { builder -> configureObjectMapper(builder) }

    override fun setApplicationContext(applicationContext: ApplicationContext) {
        // The context goes into a shared lateinit field, so reading it before Spring calls this
        // method throws UninitializedPropertyAccessException.
        Companion.applicationContext = applicationContext
    }

    /**
     * Configures how the builder should handle serialization of dates and other types
     */
    private fun configureObjectMapper(builder: Jackson2ObjectMapperBuilder) {
        // With WRITE_DATES_AS_TIMESTAMPS disabled, an Instant is written as an ISO-8601 string
        // rather than epoch numbers, and the UTC zone is applied to the mapper's date formatting.
        builder
            .modules(JodaModule(), JavaTimeModule(), kotlinModule())
            .featuresToDisable(
                SerializationFeature.WRITE_DATES_AS_TIMESTAMPS
            )
            .timeZone(TimeZone.getTimeZone("UTC"))
    }

    companion object {
        lateinit var applicationContext: ApplicationContext

        /**
         * Looks the bean up by type on every call, so the context must hold exactly one
         * ObjectMapper bean or getBean throws.
         */
        fun getObjectMapper(): ObjectMapper {
            return applicationContext.getBean(ObjectMapper::class.java)
        }
    }
}
