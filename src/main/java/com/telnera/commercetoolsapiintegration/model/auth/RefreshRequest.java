/*
 * Request body carrying only a refresh token; Jackson fills it through the no-args constructor and
 * setter, skipping unknown properties.
 */
package com.telnera.commercetoolsapiintegration.model.auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class RefreshRequest {

  String refreshToken;
}
