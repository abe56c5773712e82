/*
 * Signs up a new customer through the me/signup endpoint and then records their legacy customer id
 * as the external id. The signup token is an anonymous-session token from TokenService when a
 * non-empty anonymousId is given; otherwise it is a client-credentials token of the user API
 * client. The external id update runs separately, through CustomerManagerService, which uses the
 * merchant client and its own token. The customer returned is the one after that update.
 */
package com.telnera.commercetoolsapiintegration.service;

import com.commercetools.api.models.customer.Customer;
import com.commercetools.api.models.customer.CustomerSignInResult;
import com.commercetools.api.models.me.MyCustomerDraft;
import com.commercetools.api.models.me.MyCustomerDraftImpl;
import com.telnera.commercetoolsapiintegration.model.SignUpRequest;
import com.telnera.commercetoolsapiintegration.utils.CommerceToolsUrlConstants;
import com.telnera.commercetoolsapiintegration.utils.HttpUtils;

import io.vrap.rmf.base.client.AuthenticationToken;

import java.util.Objects;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class CustomerRegistrationService {

    private static final Logger log = LogManager.getLogger(CustomerRegistrationService.class);

    /**
     * Credentials of the user API client, which differs from the merchant client that
     * CustomerManagerService uses for the later external id update.
     */
    @Value("${commercetools.user.api.clientid}")
    private String clientId;

    @Value("${commercetools.user.api.clientsecret}")
    private String clientSecret;

    @Value("${commercetools.auth.url}")
    private String commerceToolAuthUrl;

    @Value("${commercetools.project.key}")
    private String commerceToolProjectKey;
    @Value("${commercetools.api.url}")
    private String commerceToolApiUrl;

    @Autowired
    TokenService tokenService;

    @Autowired
    private CustomerManagerService customerManagerService;


    /**
     * register and signUpCustomer apply the same test to anonymousId (non-null and not ""), so the
     * anonymous token and the anonymousId query parameter are always used together. Passing null
     * as customerId makes setExternalId use the customer just returned by signup, whose version is
     * the one the platform has just created.
     */
    public Customer register(SignUpRequest signUpRequest, String anonymousId) throws LoginException {
        String accessToken;
        AuthenticationToken authenticationToken;
        if (Objects.nonNull(anonymousId) && !anonymousId.equals("")) {
            authenticationToken = tokenService.getAnonymousToken(anonymousId);
            accessToken = authenticationToken.getAccessToken();
        } else {
            authenticationToken  = getAccessTokenForOAuthClient();
            accessToken = authenticationToken.getAccessToken();
        }
        log.info("Obtained access token");
        MyCustomerDraft customerDraft = convertToMyCustomerDraft(signUpRequest);

        CustomerSignInResult customerSignInResult = signUpCustomer(customerDraft, accessToken, anonymousId);

        Customer customer = customerManagerService.setExternalId(customerSignInResult.getCustomer(), null, signUpRequest.getLegacyCustomerId());
        return customer;
    }

    /**
     * Copies only email, password, first name and last name; legacyCustomerId is not part of the
     * draft and is set afterwards by register.
     */
    private MyCustomerDraft convertToMyCustomerDraft(SignUpRequest signUpRequest) {
        MyCustomerDraft draft = new MyCustomerDraftImpl();
        draft.setEmail(signUpRequest.getEmail());
        draft.setPassword(signUpRequest.getPassword());
        draft.setFirstName(signUpRequest.getFirstName());
        draft.setLastName(signUpRequest.getLastName());

        return draft;
    }

    public AuthenticationToken getAccessTokenForOAuthClient() throws LoginException {
        String url = UriComponentsBuilder.fromUriString(commerceToolAuthUrl)
                .pathSegment("oauth")
                .pathSegment("token")
                .queryParam(CommerceToolsUrlConstants.GRANT_TYPE, CommerceToolsUrlConstants.GRANT_TYPE_CC)
                .toUriString();
        return HttpUtils.exchangeForAuthToken(url, null, clientId, clientSecret);
    }

    /**
     * Builds {apiUrl}/{projectKey}/{ME segment}/signup and adds anonymousId as a query parameter
     * when it is non-null and not "". It POSTs the draft with the given token; the response wraps
     * the newly created customer, whose id is logged.
     */
    public CustomerSignInResult signUpCustomer(MyCustomerDraft signUpRequest, String accessToken, String anonymousId) throws LoginException {
        String url;

        // Check if an anonymousId is provided
        if (Objects.nonNull(anonymousId) && !anonymousId.equals("")) {
            url = UriComponentsBuilder.fromUriString(commerceToolApiUrl)
                    .pathSegment(commerceToolProjectKey)
                    .pathSegment(CommerceToolsUrlConstants.ME_PATH_SEGMENT)
                    .pathSegment("signup")
                    .queryParam(CommerceToolsUrlConstants.ANONYMOUS_ID, anonymousId)
                    .toUriString();
        } else {
            // If no anonymousId, build the URL without it
            url = UriComponentsBuilder.fromUriString(commerceToolApiUrl)
                    .pathSegment(commerceToolProjectKey)
                    .pathSegment(CommerceToolsUrlConstants.ME_PATH_SEGMENT)
                    .pathSegment("signup")
                    .toUriString();
        }

        // Perform the POST request using the actual class type for the result
        CustomerSignInResult customer = HttpUtils.postWithBearerToken(
                url,
                signUpRequest,
                accessToken,
                new HttpHeaders(),
                CustomerSignInResult.class
        );

        log.info("Created customer with id: " + customer.getCustomer().getId());

        return customer;
    }


}
