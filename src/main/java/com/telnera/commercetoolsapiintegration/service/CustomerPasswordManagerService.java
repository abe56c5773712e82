package com.telnera.commercetoolsapiintegration.service;

import com.commercetools.api.models.customer.Customer;
import com.commercetools.api.models.customer.CustomerCreatePasswordResetToken;
import com.commercetools.api.models.customer.CustomerResetPassword;
import com.commercetools.api.models.customer.CustomerToken;
import com.telnera.commercetoolsapiintegration.model.auth.LoginRequest;
import com.telnera.commercetoolsapiintegration.utils.CommerceToolsUrlConstants;
import com.telnera.commercetoolsapiintegration.utils.HttpUtils;

import io.vrap.rmf.base.client.AuthenticationToken;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Password operations carried out with admin rights, so the customer's current password is never
 * needed.
 */
@Service
public class CustomerPasswordManagerService {

    private static final Logger log = LogManager.getLogger(CustomerPasswordManagerService.class);

    /**
     * These are the same merchant read/write properties CustomerManagerService uses, so both
     * services act through one API client.
     */
    @Value("${commercetools.merchant.read.write.clientid}")
    private String clientId;

    @Value("${commercetools.merchant.read.write.clientpassword}")
    private String clientSecret;

    @Value("${commercetools.auth.url}")
    private String commerceToolsAuthUrl;

    @Value("${commercetools.api.url}")
    private String commerceToolsApiUrl;

    @Value("${commercetools.project.key}")
    private String commerceToolProjectKey;

    /**
     * Updates a customer's password by first generating a password reset token
     * using admin credentials, then using that token to reset the password.
     *
     * @param loginRequest Login request containing the customer's email and new password
     * @return Updated Customer object
     * @throws LoginException if authentication or API call fails
     */
    public Customer resetCustomerPasswordAsAdmin(LoginRequest loginRequest) throws LoginException {
        // Step 1: Generate password reset token
        CustomerCreatePasswordResetToken resetTokenRequest = CustomerCreatePasswordResetToken.builder()
                .email(loginRequest.getEmail())
                .build();

        // Get admin access token
        AuthenticationToken adminToken = getAccessTokenForOAuthClient();

        // Request password reset token from CommerceTools
        CustomerToken passwordResetToken = getCustomerPasswordResetToken(resetTokenRequest, adminToken);

        // Step 2: Reset password with the generated token
        CustomerResetPassword customerResetPassword = CustomerResetPassword.builder()
                .tokenValue(passwordResetToken.getValue())
                .newPassword(loginRequest.getPassword())
                .build();

        // Execute password reset
        Customer customer = resetCustomerPassword(customerResetPassword, adminToken);

        // The two steps run in order with one admin token. If issuing the reset token fails, no
        // password is changed, because step 2 needs the token value.
        return customer;
    }

    /**
     * Obtains an access token using OAuth client credentials flow
     *
     * @return AuthenticationToken with admin access
     * @throws LoginException if authentication fails
     */
    public AuthenticationToken getAccessTokenForOAuthClient() throws LoginException {
        // Build authentication URL with grant_type query parameter
        String url = UriComponentsBuilder.fromUriString(commerceToolsAuthUrl)
                .pathSegment("oauth")
                .pathSegment("token")
                .queryParam(CommerceToolsUrlConstants.GRANT_TYPE, CommerceToolsUrlConstants.GRANT_TYPE_CC)
                .toUriString();

        // grant_type is sent as a query parameter on {authUrl}/oauth/token. The client id and
        // secret are handed to HttpUtils for the exchange. A new token is requested on every call.
        return HttpUtils.exchangeForAuthToken(url, null, clientId, clientSecret);
    }

    /**
     * Gets a password reset token for a customer
     *
     * @param customerCreatePasswordResetToken Request object with customer email
     * @param token Auth token with admin privileges
     * @return CustomerToken containing the password reset token value
     * @throws LoginException if request fails
     */
    public CustomerToken getCustomerPasswordResetToken(CustomerCreatePasswordResetToken customerCreatePasswordResetToken, AuthenticationToken token) throws LoginException {
        // Builds {apiUrl}/{projectKey}/customers/password-token. The token is issued for the
        // customer with the given email.
        String url = UriComponentsBuilder.fromUriString(commerceToolsApiUrl)
                .pathSegment(commerceToolProjectKey)
                .pathSegment("customers")
                .pathSegment("password-token")
                .toUriString();
        // The returned token value is used at once by resetCustomerPassword, not stored.
        CustomerToken customerPasswordResetToken = HttpUtils.postWithBearerToken(url, customerCreatePasswordResetToken, token.getAccessToken(), new HttpHeaders(), CustomerToken.class);

        return customerPasswordResetToken;
    }

    /**
     * Executes the password reset operation using a valid reset token
     *
     * @param customerResetPassword Object containing token value and new password
     * @param token Auth token
     * @return Updated Customer object
     * @throws LoginException if reset fails
     */
    public Customer resetCustomerPassword(CustomerResetPassword customerResetPassword, AuthenticationToken token) throws LoginException {
        // Builds {apiUrl}/{projectKey}/customers/password/reset.
        String url = UriComponentsBuilder.fromUriString(commerceToolsApiUrl)
                .pathSegment(commerceToolProjectKey)
                .pathSegment("customers")
                .pathSegment("password")
                .pathSegment("reset")
                .toUriString();
        Customer customer = HttpUtils.postWithBearerToken(url, customerResetPassword, token.getAccessToken(), new HttpHeaders(), Customer.class);

        return customer;
    }
}
