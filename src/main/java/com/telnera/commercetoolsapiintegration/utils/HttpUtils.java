/*
 * Provides static helpers that send HTTP requests to commercetools, each call using a fresh
 * RestTemplate whose first message converter uses the SDK's configured ObjectMapper. One helper
 * exchanges Basic client credentials for an AuthenticationToken. The other two attach a bearer
 * token and JSON content type to a POST or a GET. All three catch every exception and rethrow it
 * as LoginException, so callers see one checked exception type for network, status and parsing
 * failures.
 */
package com.telnera.commercetoolsapiintegration.utils;

import com.commercetools.api.models.error.ErrorResponse;
import com.telnera.commercetoolsapiintegration.exception.NotFoundException;

import io.vrap.rmf.base.client.AuthenticationToken;
import io.vrap.rmf.base.client.utils.json.JsonUtils;

import java.util.Objects;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class HttpUtils {

    private static final Logger log = LogManager.getLogger(HttpUtils.class);

    /**
     * RestTemplate that reads and writes commercetools models with the SDK's configured mapper
     */
    private static RestTemplate newRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        // Inserting at index 0 puts this converter ahead of the defaults, so for JSON bodies
        // RestTemplate tries the SDK mapper first.
        restTemplate.getMessageConverters().add(0, new MappingJackson2HttpMessageConverter(JsonUtils.getConfiguredObjectMapper()));
        return restTemplate;
    }

    public static AuthenticationToken exchangeForAuthToken(String url, Object requestBody, String clientId, String clientSecret)
            throws LoginException {
        RestTemplate restTemplate = newRestTemplate();
        HttpHeaders headers = new HttpHeaders();
        // No content type is set. With a null body, as TokenService passes, the POST carries only
        // the Basic header and the URL's query parameters.
        headers.setBasicAuth(clientId, clientSecret);
        HttpEntity httpEntity = new HttpEntity(requestBody, headers);
        log.debug("URL: " + url);
        ResponseEntity<AuthenticationToken> authResponse = null;
        try {
            authResponse = restTemplate.postForEntity(url, httpEntity, AuthenticationToken.class);
            // The LoginException thrown in the else branch is itself caught below. It is logged a
            // second time and replaced by a new LoginException with the same message.
            if (Objects.nonNull(authResponse) && authResponse.getStatusCode().is2xxSuccessful()) {
                return authResponse.getBody();
            } else {
                log.error("Error getting access token");
                throw new LoginException("Unable to get access token for user");
            }
        } catch (Exception exception) {
            // The full stack trace is logged here because the rethrown LoginException carries only
            // a fixed message and no cause.
            log.error("Error getting access token" + System.lineSeparator() + ExceptionUtils.getStackTrace(exception));
            throw new LoginException("Unable to get access token for user");
        }
    }

    /**
     * To execute HTTP POST call with bearer token
     *
     * @param <T>
     * @param url
     * @param requestBody
     * @param accessToken
     * @param headers
     * @param valueType
     * @return
     * @throws LoginException
     */
    public static <T> T  postWithBearerToken(String url, Object requestBody, String accessToken,
                                                     HttpHeaders headers, Class<T> valueType) throws LoginException {
        log.debug("URL " + url + " bearer token ");

        RestTemplate restTemplate = newRestTemplate();
        // A caller-supplied HttpHeaders is modified in place. Its Authorization and Content-Type
        // are overwritten, so reusing one instance across calls carries these values over.
        if (Objects.isNull(headers)) {
            headers = new HttpHeaders();
        }
        headers.setBearerAuth(accessToken);
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity httpEntity = new HttpEntity(requestBody, headers);
        ResponseEntity<T> response = null;
        try {
            // postForEntity serializes requestBody as JSON and decodes the response into
            // valueType, trying converters in the order set by newRestTemplate.
            response = restTemplate.postForEntity(url, httpEntity, valueType);
            log.debug("response " + response.getBody().toString());
            return response.getBody();
        } catch (Exception exception) {
            String message = "Error:";
            if (Objects.nonNull(response) && response.getBody() instanceof ErrorResponse) {
                ErrorResponse errorResponse = (ErrorResponse) response;
                message += errorResponse.getMessage();
            }

            // The final message is "Error:" followed by a line separator and the underlying
            // exception's message. For example, a 4xx response yields RestTemplate's status text
            // on the second line.
            message += System.lineSeparator() + exception.getMessage();

            throw new LoginException(message);
        }
    }

    public static <T> T getRequestWithBearerToken(String url, String accessToken, HttpHeaders headers,
                                                  Class<T> valueType) throws LoginException, NotFoundException{
        log.debug("URL " + url + " bearer token ");
        RestTemplate restTemplate = newRestTemplate();

        if (Objects.isNull(headers)) {
            headers = new HttpHeaders();
        }
        headers.setBearerAuth(accessToken);
        headers.setContentType(MediaType.APPLICATION_JSON);
        // A GET sends no body, yet the JSON content type is still set on the headers.
        HttpEntity httpEntity = new HttpEntity(null, headers);
        ResponseEntity<T> response = null;
        try {
            // A 404 response surfaces from exchange as an exception, so the caller receives
            // LoginException rather than NotFoundException.
            response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, valueType);
            log.debug("response " + response.getBody().toString());
            return response.getBody();
        } catch (Exception exception) {
            String message = "Error:";
            if (Objects.nonNull(response) && response.getBody() instanceof ErrorResponse) {
                ErrorResponse errorResponse = (ErrorResponse) response;
                message += errorResponse.getMessage();
            }

            message += System.lineSeparator() + exception.getMessage();

            throw new LoginException(message);
        }
    }

}
