/*
 * Holds a login result: the token, legacy and commercetools customer IDs and email go to JSON,
 * while the full Customer and Cart objects stay out of it; unknown JSON properties are ignored on
 * read.
 */
package com.telnera.commercetoolsapiintegration.model.auth;

import com.commercetools.api.models.cart.Cart;
import com.commercetools.api.models.customer.Customer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.vrap.rmf.base.client.AuthenticationToken;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {

  AuthenticationToken auth;
  String legacyCustomerId;
  String ctCustomerId;
  String ctCustomerEmail;
  @JsonIgnore
  Customer customer;
  @JsonIgnore
  Cart cart;

  @JsonIgnore
  public void setCustomer(Customer customer) {
    this.customer = customer;
  }

  @JsonIgnore
  public void setCart(Cart cart) {
    this.cart = cart;
  }
}
