/*
 * Starts the Spring Boot application by handing the command-line arguments to SpringApplication,
 * which scans this package and its subpackages.
 */
package com.telnera.commercetoolsapiintegration;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CommercetoolsApiIntegrationApplication {

	public static void main(String[] args) {
		SpringApplication.run(CommercetoolsApiIntegrationApplication.class, args);
	}

}
