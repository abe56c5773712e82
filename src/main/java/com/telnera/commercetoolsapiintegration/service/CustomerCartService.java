/*
 * Creates and updates the signed-in customer's commercetools cart through the project's "me"
 * endpoints, sending the customer's bearer token on every HTTP call. mergeCartItems is the login
 * entry point: it looks up the active cart, then either adds the request's line items to it in one
 * versioned update or creates a new cart holding those items. Every URL starts from the configured
 * API URL and project key.
 */
package com.telnera.commercetoolsapiintegration.service;

import com.commercetools.api.models.cart.Cart;
import com.commercetools.api.models.cart.TaxMode;
import com.commercetools.api.models.me.MyCartAddLineItemAction;
import com.commercetools.api.models.me.MyCartAddLineItemActionBuilder;
import com.commercetools.api.models.me.MyCartDraft;
import com.commercetools.api.models.me.MyCartDraftBuilder;
import com.commercetools.api.models.me.MyCartUpdate;
import com.commercetools.api.models.me.MyCartUpdateBuilder;
import com.commercetools.api.models.me.MyLineItemDraft;
import com.telnera.commercetoolsapiintegration.model.auth.LoginRequest;
import com.telnera.commercetoolsapiintegration.utils.CommerceToolsUrlConstants;
import com.telnera.commercetoolsapiintegration.utils.HttpUtils;

import java.util.List;
import java.util.Optional;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class CustomerCartService {

  private static final Logger log = LogManager.getLogger(CustomerCartService.class);

  @Value("${commercetools.project.key}")
  private String commerceToolProjectKey;

  @Value("${commercetools.api.url}")
  private String commerceToolApiUrl;

  /**
   * Posts the draft to {apiUrl}/{projectKey}/{me segment}/carts and returns the created cart as
   * HttpUtils deserializes it.
   */
  public Cart createCart(MyCartDraft cartDraft, String accessToken) throws LoginException {
    String cartsUrl = UriComponentsBuilder.
        fromHttpUrl(commerceToolApiUrl).
        pathSegment(commerceToolProjectKey).
        pathSegment(CommerceToolsUrlConstants.ME_PATH_SEGMENT).
        pathSegment("carts").
        toUriString();

    Cart cart =
        HttpUtils.postWithBearerToken(cartsUrl, cartDraft, accessToken, new HttpHeaders(),
            Cart.class);
    return cart;
  }

  public Cart mergeCartItems(LoginRequest loginRequest, String accessToken)
      throws LoginException {
    log.debug("Request to merge carts on login");
    // A failed active-cart lookup comes back as an empty Optional rather than an exception, so any
    // GET failure leads to creating a new cart.
    Optional<Cart> activeCart = getActiveCart(accessToken);
    List<MyLineItemDraft> cartItems = loginRequest.getCartItems();
    if (activeCart.isPresent()) {
      return updateCartById(activeCart.get(), cartItems, accessToken);
    }
    return createCart(loginRequest.getEmail(), cartItems, accessToken);
  }

  private Cart createCart(String email, List<MyLineItemDraft> cartItems, String accessToken)
      throws LoginException {

    // Currency and country are fixed to USD and US, and the external tax mode means tax rates are
    // supplied from outside rather than from the project's tax categories.
    MyCartDraftBuilder builder =
        MyCartDraftBuilder.of().currency("USD").country("US").customerEmail(email)
            .lineItems(cartItems).taxMode(TaxMode.EXTERNAL);
    MyCartDraft myCartDraft = builder.build();
    return createCart(myCartDraft, accessToken);
  }

  private Optional<Cart> getActiveCart(String accessToken) throws LoginException {
    String activeCartUrl = UriComponentsBuilder.
        fromHttpUrl(commerceToolApiUrl).
        pathSegment(commerceToolProjectKey).
        pathSegment(CommerceToolsUrlConstants.ME_PATH_SEGMENT).
        pathSegment("active-cart").
        toUriString();
    Cart cart;
    try {
      cart = HttpUtils.getRequestWithBearerToken(activeCartUrl, accessToken, new HttpHeaders(),
          Cart.class);
    } catch (Exception e) {
      log.error("Exception: " + ExceptionUtils.getStackTrace(e));
      cart = null;
    }
    return Optional.ofNullable(cart);
  }

  private Cart updateCartById(Cart cart, List<MyLineItemDraft> items, String accessToken)
      throws LoginException {
    String cartByIdUrl = UriComponentsBuilder.
        fromHttpUrl(commerceToolApiUrl).
        pathSegment(commerceToolProjectKey).
        pathSegment(CommerceToolsUrlConstants.ME_PATH_SEGMENT).
        pathSegment("carts").
        pathSegment(cart.getId()).
        toUriString();
    // The update carries the version read by getActiveCart, so commercetools rejects it if the
    // cart changed in between.
    final MyCartUpdateBuilder cartUpdateBuilder =
        MyCartUpdateBuilder.of().version(cart.getVersion());

    // Each draft becomes an add-line-item action that carries only its sku and quantity, and the
    // draft's other fields are not sent. An empty list gives an update with no actions.
    for (MyLineItemDraft item : items) {
      final MyCartAddLineItemAction lineItemAction = MyCartAddLineItemActionBuilder.of()
          .sku(item.getSku())
          .quantity(item.getQuantity()).build();
      cartUpdateBuilder.plusActions(lineItemAction);
    }
    final MyCartUpdate cartUpdate = cartUpdateBuilder.build();

    // Updates are posted to the cart's own URL, .../me/carts/{id}, and the returned cart has the
    // new version.
    Cart responseCart =
        HttpUtils.postWithBearerToken(cartByIdUrl, cartUpdate, accessToken, new HttpHeaders(),
            Cart.class);
    return responseCart;
  }


}
