/*
 * Builds the Spring Security filter chain: CSRF is off, a fixed set of customer endpoints and the
 * health check are open without login, admin paths need the ADMIN role, and every other request
 * must authenticate with HTTP Basic.
 */
package com.telnera.commercetoolsapiintegration.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
public class WebSecurityConfig {

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        http.csrf().disable()
        .authorizeRequests()
        .requestMatchers(request -> request.getServletPath().equals("/customer/lookup") && request.getParameter("email") == null).permitAll()
        .antMatchers("/customer/login","/customer/refresh","/customer/register","/customer/changePassword","/customer/anonymousToken","/customer/token","/customer/cart/create","/actuator/health").permitAll()
        .and()
        .authorizeRequests()
        .antMatchers("/admin/**").hasRole("ADMIN")
        .anyRequest().authenticated()
        .and()
        .httpBasic();
        return http.build();
    }
    
}
