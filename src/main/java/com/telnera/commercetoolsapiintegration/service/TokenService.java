/*
 * Obtains OAuth access tokens from the commercetools auth server in four ways: client credentials,
 * customer password, refresh token and anonymous session. Each method builds its endpoint URL from
 * the injected auth URL. The password and anonymous flows also put the project key into the path.
 * The client-credentials and anonymous flows send their parameters in the query string and
 * delegate the POST to HttpUtils, which turns any failure into LoginException. The password and
 * refresh flows post a form body through their own RestTemplate and return the response body
 * directly.
 */
package com.telnera.commercetoolsapiintegration.service;

import com.telnera.commercetoolsapiintegration.model.auth.LoginRequest;
import com.telnera.commercetoolsapiintegration.utils.CommerceToolsUrlConstants;
import com.telnera.commercetoolsapiintegration.utils.HttpUtils;

import io.vrap.rmf.base.client.AuthenticationToken;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class TokenService {
    private static final Logger log = LogManager.getLogger(TokenService.class);

    /**
     * Every flow in this class sends the client id and secret as HTTP Basic credentials.
     */
    @Value("${commercetools.user.api.clientid}")
    private String clientId;

    @Value("${commercetools.user.api.clientsecret}")
    private String clientSecret;

    @Value("${commercetools.auth.url}")
    private String commerceToolsAuthUrl;

    /**
     * The project key is used only in the customer-password and anonymous endpoint paths.
     */
    @Value("${commercetools.project.key}")
    private String commerceToolProjectKey;

    public AuthenticationToken getAccessToken() throws LoginException {
        // Builds <auth url>/oauth/token?grant_type=<client-credentials constant>. HttpUtils
        // receives a null body, so every parameter travels in the query string.
        String url = UriComponentsBuilder.fromUriString(commerceToolsAuthUrl).pathSegment("oauth").pathSegment("token")
                .queryParam(CommerceToolsUrlConstants.GRANT_TYPE, CommerceToolsUrlConstants.GRANT_TYPE_CC)
                .toUriString();
        return HttpUtils.exchangeForAuthToken(url, null, this.clientId, this.clientSecret);
    }

    public AuthenticationToken getAccessTokenWithPasswordFlow(LoginRequest loginRequest) throws LoginException {
        log.debug("Request to get access token using customer credentials");
        // Builds <auth url>/oauth/<project key>/customers/token, the project-scoped customer
        // endpoint. Here the grant type goes in the form body rather than the query string.
        String url = UriComponentsBuilder.fromUriString(commerceToolsAuthUrl).pathSegment("oauth")
                .pathSegment(commerceToolProjectKey).pathSegment("customers").pathSegment("token").toUriString();

        // This is a plain RestTemplate without HttpUtils' SDK mapper, and there is no try block.
        // RestTemplate errors such as 4xx responses therefore propagate as unchecked exceptions
        // rather than as LoginException.
        RestTemplate restTemplate = new RestTemplate();

        HttpHeaders headers = new HttpHeaders();
        // Form encoding matches the MultiValueMap body, which Spring writes as key=value pairs.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.setBasicAuth(this.clientId, this.clientSecret);

        MultiValueMap<String, String> requestBody = new LinkedMultiValueMap<>();
        requestBody.add(CommerceToolsUrlConstants.GRANT_TYPE, CommerceToolsUrlConstants.GRANT_TYPE_PWD);
        requestBody.add("username", loginRequest.getEmail());
        requestBody.add("password", loginRequest.getPassword());

        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<>(requestBody, headers);

        ResponseEntity<AuthenticationToken> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity,
                AuthenticationToken.class);

        // This may be null if the server returns no body; no status check is made here.
        AuthenticationToken response = responseEntity.getBody();
        return response;
    }

    public AuthenticationToken getAccessTokenWithRefreshToken(String refreshToken) throws LoginException {
        log.debug("Request to get access token using customer credentials");
        // Unlike the password flow, this endpoint is not scoped by project key.
        String url = UriComponentsBuilder.fromUriString(commerceToolsAuthUrl).pathSegment("oauth")
                .pathSegment("token").toUriString();

        RestTemplate restTemplate = new RestTemplate();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.setBasicAuth(this.clientId, this.clientSecret);

        MultiValueMap<String, String> requestBody = new LinkedMultiValueMap<>();
        // Sends grant_type=refresh_token with the caller's token. The same Basic client
        // credentials accompany it, as the token endpoint requires.
        requestBody.add(CommerceToolsUrlConstants.GRANT_TYPE, "refresh_token");
        requestBody.add("refresh_token", refreshToken);

        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<>(requestBody, headers);

        ResponseEntity<AuthenticationToken> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity,
                AuthenticationToken.class);

        AuthenticationToken response = responseEntity.getBody();
        return response;
    }

    /**
     * @param anonymousId the anonymous id to bind to the token
     * @return the AuthenticationToken retrieved from commercetools
     * @throws LoginException throws this exception when unable to get a token
     */
    public AuthenticationToken getAnonymousToken(String anonymousId) throws LoginException {
        log.info("inside anonymous token service");
        // Builds a project-scoped anonymous token URL carrying both the grant type and
        // anonymous_id as query parameters. As with getAccessToken, the body passed on is null.
        String url = UriComponentsBuilder.fromUriString(commerceToolsAuthUrl).pathSegment("oauth")
                .pathSegment(commerceToolProjectKey).path("anonymous").pathSegment("token")
                .queryParam(CommerceToolsUrlConstants.GRANT_TYPE, CommerceToolsUrlConstants.GRANT_TYPE_CC)
                .queryParam("anonymous_id", anonymousId).toUriString();
        return HttpUtils.exchangeForAuthToken(url, null, this.clientId, this.clientSecret);
    }
}
