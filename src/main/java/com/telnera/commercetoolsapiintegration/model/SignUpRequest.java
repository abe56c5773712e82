/*
 * Sign-up payload bound from JSON by Jackson; Lombok generates accessors, equality, constructors
 * and a builder, and unknown JSON properties are skipped rather than failing deserialization.
 */
package com.telnera.commercetoolsapiintegration.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class SignUpRequest {

  private String email;
  private String password;
  private String firstName;
  private String lastName;
  private String legacyCustomerId;
}
