/*
 * The program's start: a Spring Boot application over MariaDB whose db-scheduler tasks are the
 * *Job and *JobConfig beans. Scanning io.ralraro takes in the identity provider stand-ins of stubs/.
 */
package io.ralraro.insights.backend

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Bean
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder
import org.springframework.security.crypto.password.PasswordEncoder

@SpringBootApplication(scanBasePackages = ["io.ralraro"])
class InsightsBackendApplication {
    @Bean
    fun passwordEncoder(): PasswordEncoder = BCryptPasswordEncoder()
}

fun main(args: Array<String>) {
    runApplication<InsightsBackendApplication>(*args)
}
