/*
 * Signs a customer in. It first migrates the customer through CustomerMigrationService, then gets
 * a password-flow token from TokenService and uses that token for the cart steps. If the request
 * carries cart items, they are merged into the active or a new cart through CustomerCartService.
 * Otherwise, if an anonymous id is given, the project's login endpoint is called with it so the
 * anonymous cart is merged. The class also refreshes tokens and changes the password of the
 * token's customer.
 */
package com.telnera.commercetoolsapiintegration.service;

import com.commercetools.api.models.cart.Cart;
import com.commercetools.api.models.customer.Customer;
import com.commercetools.api.models.customer.CustomerSignInResult;
import com.commercetools.api.models.customer.MyCustomerChangePassword;
import com.telnera.commercetoolsapiintegration.model.auth.LoginRequest;
import com.telnera.commercetoolsapiintegration.model.auth.LoginResponse;
import com.telnera.commercetoolsapiintegration.utils.CommerceToolsUrlConstants;
import com.telnera.commercetoolsapiintegration.utils.HttpUtils;

import io.vrap.rmf.base.client.AuthenticationToken;

import java.util.Objects;

import javax.security.auth.login.LoginException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class CustomerLoginService {

  private static final Logger log = LogManager.getLogger(CustomerLoginService.class);
  @Autowired
  TokenService tokenService;
  @Value("${commercetools.auth.url}")
  private String commerceToolAuthUrl;
  @Value("${commercetools.project.key}")
  private String commerceToolProjectKey;
  @Value("${commercetools.api.url}")
  private String commerceToolApiUrl;

  @Autowired
  private CustomerMigrationService customerMigrationService;

  @Autowired
  private CustomerCartService customerCartService;

  @Autowired
  private CustomerManagerService customerManagerService;

  /**
   * The customer fields are set only if migration returned a customer. The cart is set only in the
   * cart-items branch, so an anonymous merge leaves it unset.
   */
  public LoginResponse login(LoginRequest loginRequest, String anonymousId, String anonymousToken)
      throws LoginException {
    LoginResponse response = new LoginResponse();

    //Migrate customer
    Customer customer = customerMigrationService.migrateCustomer(loginRequest);
    setCustomer(response, customer);

    // get access token
    AuthenticationToken token = tokenService.getAccessTokenWithPasswordFlow(loginRequest);
    response.setAuth(token);
    String accessToken = token.getAccessToken();

    //set cart
    if (CollectionUtils.isNotEmpty(loginRequest.getCartItems())) {
      //Adding login request cart items to active/new cart
      Cart cart = customerCartService.mergeCartItems(loginRequest, accessToken);
      response.setCart(cart);
    } else if (StringUtils.isNotBlank(anonymousId)) {
      // Cart items take precedence, so this merge runs only when the request has none.
      // anonymousToken is passed along, but the merge posts with the customer's access token.
      mergeCartByAnonymousId(loginRequest, anonymousId, anonymousToken, accessToken);
    }

    return response;
  }

  /**
   * Only the auth part of the response is filled, and the customer and cart fields stay unset.
   */
  public LoginResponse refresh(String refreshToken) throws LoginException {
    LoginResponse response = new LoginResponse();

    AuthenticationToken token = tokenService.getAccessTokenWithRefreshToken(refreshToken);
    response.setAuth(token);

    return response;
  }

  /**
   * Copies the id, the external id (as the legacy id) and the email next to the full customer. A
   * null customer leaves all of these unset.
   */
  private void setCustomer(LoginResponse loginResponse, Customer customer) {
    if (Objects.nonNull(customer)) {
      loginResponse.setCustomer(customer);
      loginResponse.setCtCustomerId(customer.getId());
      loginResponse.setLegacyCustomerId(customer.getExternalId());
      loginResponse.setCtCustomerEmail(customer.getEmail());
    }
  }

  private void mergeCartByAnonymousId(LoginRequest loginRequest, String anonymousId,
      String anonymousToken, String accessToken) throws LoginException {
    CustomerSignInResult loginResult = null;
    if (StringUtils.isNotBlank(anonymousId)) {
      // Posts the login request body to {apiUrl}/{projectKey}/login with the anonymous id as a
      // query parameter, using the customer's access token as the bearer.
      String loginUrl =
          UriComponentsBuilder.fromHttpUrl(commerceToolApiUrl).pathSegment(commerceToolProjectKey)
              .pathSegment("login").queryParam(CommerceToolsUrlConstants.ANONYMOUS_ID, anonymousId).toUriString();

      loginResult = HttpUtils.postWithBearerToken(loginUrl, loginRequest, accessToken,
          new HttpHeaders(), CustomerSignInResult.class);
    }

    // Only a success line is logged here; the sign-in result, including any merged cart, is not
    // returned to the caller.
    if (Objects.nonNull(loginResult.getCustomer())) {
      log.info("anonymous cart merge successful for customer " + loginResult.getCustomer()
          .getFirstName() + " " + loginResult.getCustomer().getLastName());
    }
  }

  public Customer changePassword(MyCustomerChangePassword changePasswordRequest, String accessToken)
      throws LoginException {
    // The password change must carry the customer's current version, so the customer is fetched by
    // token and its version is copied in before posting to .../me/password.
    changePasswordRequest.setVersion(customerManagerService.getCustomerDetailsByToken(accessToken).getVersion());
    String url = UriComponentsBuilder.fromHttpUrl(commerceToolApiUrl).pathSegment(commerceToolProjectKey).pathSegment(CommerceToolsUrlConstants.ME_PATH_SEGMENT).pathSegment("password").toUriString();
    Customer customer = HttpUtils.postWithBearerToken(url, changePasswordRequest, accessToken,
        new HttpHeaders(), Customer.class);
    return customer;
  }

}
