/*
 * Sends requests for the site root to /dashboard as a redirect rather than serving any content at
 * the root itself.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.servlet.view.RedirectView

@Qualifier("ralraro.HomeController")
@RestController
class HomeController {
    @GetMapping("/")
    fun redirectToDashboard(): RedirectView {
        val redirectView = RedirectView()
        redirectView.url = "/dashboard"
        return redirectView
    }
}
