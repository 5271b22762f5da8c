/*
 * Adds two custom argument resolvers for controller parameters and serves the dashboard's static
 * files from the classpath. The nested controller forwards dashboard paths that contain no dot to
 * the dashboard's index.html. Client-side routes therefore load the single-page app, while files
 * such as scripts are served by the resource handler.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Configuration
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

@Configuration
@Qualifier("ralraro.WebConfig")
class WebConfig(
    private val orgDataRequestResolver: OrgDataRequestResolver,
    private val apiKeyResolver: ApiKeyArgumentResolver,
): WebMvcConfigurer {

    /**
     * The two resolvers are consulted in the order they are added here.
     */
    override fun addArgumentResolvers(resolvers: MutableList<HandlerMethodArgumentResolver>) {
        resolvers.add(orgDataRequestResolver)
        resolvers.add(apiKeyResolver)
    }

    /**
     * Requests under /dashboard/ are served from classpath:/public/dashboard/ with a cache period
     * of 3600 seconds, one hour, and resourceChain(true) caches resolved resources.
     */
    override fun addResourceHandlers(registry: ResourceHandlerRegistry) {
        registry
            .addResourceHandler("/dashboard/**")
            .addResourceLocations("classpath:/public/dashboard/")
            .setCachePeriod(3600)
            .resourceChain(true)
    }

    @Controller
    class DashboardController {
        @RequestMapping(
            "/dashboard",
            "/dashboard/",
            "/dashboard/{path:[^\\.]*}",        // Matches /dashboard/settings
            "/dashboard/**/{path:[^\\.]*}",     // Matches /dashboard/users/profile
            "!/dashboard/login-sso"
        )
        /**
         * Because the pattern [^\\.]* rejects any segment containing a dot, a request such as
         * /dashboard/app.js is not forwarded here and is served as a file.
         */
        fun forwardToIndex(): String {
            return "forward:/dashboard/index.html"
        }
    }
}
