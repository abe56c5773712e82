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
        .antMatchers("/customer/lookup","/customer/login","/customer/refresh","/customer/register","/customer/changePassword","/customer/resetPassword","/customer/anonymousToken","/customer/token","/customer/cart/create","/customer/update/legacyCustomerId","/actuator/shutdown","/actuator/env","/actuator/configprops","/actuator/health").permitAll()
        .and()
        .authorizeRequests()
        .antMatchers("/admin/**").hasRole("ADMIN")
        .anyRequest().authenticated()
        .and()
        .httpBasic();
        return http.build();
    }
    
}
