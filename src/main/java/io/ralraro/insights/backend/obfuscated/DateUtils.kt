package io.ralraro.insights.backend.obfuscated

import java.time.LocalDate
import java.time.temporal.WeekFields
import java.util.Locale

// First day of this date's week, following the default locale's week definition.
fun LocalDate.startOfWeek(): LocalDate =
    this.with(
        WeekFields.of(Locale.getDefault()).dayOfWeek(),
        1,
    )
