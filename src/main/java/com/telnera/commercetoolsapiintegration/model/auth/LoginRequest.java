/*
 * Login payload holding an email, a password and a list of line-item drafts for the caller's own
 * cart, bound by Jackson with unknown properties ignored.
 */
package com.telnera.commercetoolsapiintegration.model.auth;

import com.commercetools.api.models.me.MyLineItemDraft;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginRequest {

  List<MyLineItemDraft> cartItems;
  String email;
  String password;
}
