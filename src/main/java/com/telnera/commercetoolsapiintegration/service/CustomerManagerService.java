/*
 * Reads and updates commercetools customers, their carts and a linked school record, with the
 * credentials and URLs injected from configuration. Lookups either query by lowercase email
 * through an SDK client built for each call, or fetch the signed-in customer with the caller's own
 * bearer token. The result is mapped to CustomerData, which also carries student and school
 * details when the customer's custom fields mark them as a student. Writes first obtain a
 * client-credentials token, then read the customer to get its current version, then post a single
 * update action against that version. Apart from the injected settings, nothing is kept between
 * calls.
 */
package com.telnera.commercetoolsapiintegration.service;

import com.commercetools.api.client.ByProjectKeyCustomObjectsGet;
import com.commercetools.api.client.ByProjectKeyCustomersGet;
import com.commercetools.api.client.ProjectApiRoot;
import com.commercetools.api.defaultconfig.ApiRootBuilder;
import com.commercetools.api.models.cart.Cart;
import com.commercetools.api.models.custom_object.CustomObject;
import com.commercetools.api.models.custom_object.CustomObjectPagedQueryResponse;
import com.commercetools.api.models.customer.Customer;
import com.commercetools.api.models.customer.CustomerPagedQueryResponse;
import com.commercetools.api.models.customer.CustomerSetCustomFieldAction;
import com.commercetools.api.models.customer.CustomerSetExternalIdAction;
import com.commercetools.api.models.customer.CustomerUpdate;
import com.commercetools.api.models.customer.CustomerUpdateAction;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telnera.commercetoolsapiintegration.exception.CustomerLookupException;
import com.telnera.commercetoolsapiintegration.exception.NotFoundException;
import com.telnera.commercetoolsapiintegration.model.CustomerData;
import com.telnera.commercetoolsapiintegration.model.SchoolKey;
import com.telnera.commercetoolsapiintegration.model.SchoolResponse;
import com.telnera.commercetoolsapiintegration.utils.CommerceToolsUrlConstants;
import com.telnera.commercetoolsapiintegration.utils.CustomerDataUtils;
import com.telnera.commercetoolsapiintegration.utils.HttpUtils;

import io.vrap.rmf.base.client.AuthenticationToken;
import io.vrap.rmf.base.client.oauth2.ClientCredentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class CustomerManagerService {

    private static final Logger log = LogManager.getLogger(CustomerManagerService.class);

    /**
     * Id and secret of the merchant read/write API client, used both for the SDK clients built per
     * call and for the client-credentials token exchange.
     */
    @Value("${commercetools.merchant.read.write.clientid}")
    private String clientId;

    @Value("${commercetools.merchant.read.write.clientpassword}")
    private String clientSecret;

    /**
     * Base URL of the auth service; "/oauth/token" is appended to it for every token request made
     * here.
     */
    @Value("${commercetools.auth.url}")
    private String commerceToolsAuthUrl;

    /**
     * API base URL; together with the project key it forms the {apiUrl}/{projectKey} prefix of
     * every REST path built in this class.
     */
    @Value("${commercetools.api.url}")
    private String commerceToolsApiUrl;

    @Value("${commercetools.project.key}")
    private String commerceToolProjectKey;

    /**
     * Exactly one of email and accessToken must be present: both present or both absent throw
     * CustomerLookupException before any remote call. An email is first passed through
     * CustomerDataUtils.getUsernameAsEmailAddress and yields only the basic fields, while a token
     * lookup can also yield names and student details.
     */
    public CustomerData lookupCustomer(Optional<String> email, Optional<String> accessToken) throws LoginException {
        if ((email.isPresent() && accessToken.isPresent()) || (!email.isPresent() && !accessToken.isPresent())) {
            throw new CustomerLookupException("Either email or accessToken only is required to lookup Customer");
        }

        CustomerData customerData = null;
        if (email.isPresent()) {
            customerData = lookupCustomerByEmail(CustomerDataUtils.getUsernameAsEmailAddress(email.get()));
        } else if (accessToken.isPresent()) {
            customerData = lookupCustomerByToken(accessToken.get());
        }

        return customerData;
    }

    /**
     * Fetches the customer behind the caller's token and builds one of two shapes: full student
     * data when the custom field "student" is Boolean.TRUE, otherwise basic data with names and
     * isStudent false. Any exception while reading the student fields or the school falls back to
     * the non-student shape instead of propagating. Such exceptions include a missing
     * graduationMonth, school or instructorName field, or no matching school object.
     */
    public CustomerData lookupCustomerByToken(String accessToken) throws LoginException {
        log.debug("Searching for customer by token");
        Customer customer = getCustomerDetailsByToken(accessToken);

        // When CustomerDataUtils returns an empty Optional, migrated is set to null rather than
        // false in each result built below.
        Optional<Boolean> isMigrated = CustomerDataUtils.isMigrated(customer);

        // Check if the user is a student user
        Boolean isStudentUser = customer.getCustom() != null &&
                Boolean.TRUE.equals(customer.getCustom().getFields().values().get("student"));

        try {
            if (isStudentUser) {
                ObjectMapper objectMapper = new ObjectMapper();

                // Extract student-specific details
                String graduationDate = customer.getCustom().getFields().values().get("graduationMonth").toString();
                // Pads a single-digit month to two digits so the month part of the concatenated
                // date has a fixed width. Month "5" with year "2025" gives "052025", while "11"
                // with "2025" gives "112025".
                if (graduationDate.length() == 1) {
                    graduationDate = "0" + graduationDate;
                }

                // Jackson converts the raw value of the "school" custom field into SchoolKey, and
                // only its id is used to look up the school custom object.
                SchoolKey schoolKey = objectMapper.convertValue(customer.getCustom().getFields().values().get("school"), SchoolKey.class);
                SchoolResponse school = getSchool(schoolKey.getId());

                // Build the response object with all student-related details
                return CustomerData.builder()
                        .email(customer.getEmail())
                        .migrated(isMigrated.isPresent() ? isMigrated.get() : null)
                        .ctCustomerId(customer.getId())
                        .legacyCustomerId(customer.getExternalId())
                        .firstName(customer.getFirstName())
                        .lastName(customer.getLastName())
                        .isStudent(customer.getCustom().getFields().values().get("student").equals(true))
                        .graduationDate(graduationDate + customer.getCustom().getFields().values().get("graduationYear").toString())
                        .schoolCity(school.getCity())
                        .schoolAttending(school.getName())
                        .schoolState(school.getStateAbbr())
                        .schoolId(school.getSchoolId())
                        .instructorName(customer.getCustom().getFields().values().get("instructorName").toString())
                        .build();
            }
        } catch (Exception e) {
            // Log the exception if retrieving student details fails, then default to non-student details
            System.out.println(e.getMessage());
            // Carries the same fields as the non-student result below, so a student whose extra
            // data fails to load loses school, graduation and instructor details but keeps names
            // and ids.
            return CustomerData.builder()
                    .email(customer.getEmail())
                    .migrated(isMigrated.isPresent() ? isMigrated.get() : null)
                    .ctCustomerId(customer.getId())
                    .legacyCustomerId(customer.getExternalId())
                    .firstName(customer.getFirstName())
                    .lastName(customer.getLastName())
                    .isStudent(false)
                    .build();
        }

        // Non-student path: a customer with no custom fields, or whose "student" field is anything
        // other than Boolean.TRUE, including false, null or the string "true".
        return CustomerData.builder()
                .email(customer.getEmail())
                .migrated(isMigrated.isPresent() ? isMigrated.get() : null)
                .ctCustomerId(customer.getId())
                .legacyCustomerId(customer.getExternalId())
                .firstName(customer.getFirstName())
                .lastName(customer.getLastName())
                .isStudent(false)
                .build();
    }



    /**
     * Returns only the email, the migration flag, the commercetools id and the external id (as
     * legacyCustomerId); names and student data stay unset. An unknown email, or one that matches
     * several customers, surfaces as NotFoundException from getCustomerDetailsByEmail.
     */
    public CustomerData lookupCustomerByEmail(String email) throws LoginException {
        log.debug("Searching for customer by email: " + email);
        Customer customer = getCustomerDetailsByEmail(email);

        Optional<Boolean> isMigrated = CustomerDataUtils.isMigrated(customer);
        CustomerData customerData = CustomerData.builder()
                .email(customer.getEmail())
                .migrated(isMigrated.isPresent() ? isMigrated.get() : null)
                .ctCustomerId(customer.getId())
                .legacyCustomerId(customer.getExternalId()).build();
        return customerData;
    }

    public Customer getCustomerDetailsByEmail(String email) {
        CustomerPagedQueryResponse queryResponse;
        // Builds a fresh SDK client per call with the merchant client credentials and the token
        // endpoint authUrl + "/oauth/token". Try-with-resources closes the client as soon as the
        // query returns, before the result is examined.
        try (ProjectApiRoot apiRoot = ApiRootBuilder.of()
                .defaultClient(ClientCredentials.of()
                                .withClientId(clientId)
                                .withClientSecret(clientSecret)
                                .build(),
                        commerceToolsAuthUrl + "/oauth/token", commerceToolsApiUrl)
                .build(commerceToolProjectKey)) {
            queryResponse =
                apiRoot.customers().get()
                        .withWhere("lowercaseEmail = :customerEmail", "customerEmail", email.toLowerCase())
                        .executeBlocking()
                        .getBody();
        }

        // Only an exact single match counts: a total of 0 and a total of 2 or more both throw
        // NotFoundException with the same message.
        if (queryResponse.getTotal() == 1) {
            Customer customer = queryResponse.getResults().get(0);
            log.debug("Found customer with email " + customer.getEmail() + " and id " + customer.getId());
            return customer;
        } else {
            String message = "No customer found with email " + email;
            log.error(message);
            throw new NotFoundException(message);
        }
    }

    /**
     * Calls {apiUrl}/{projectKey}/{ME segment} with the caller's token rather than a client token,
     * so the platform answers with the customer that token belongs to. fromHttpUrl requires the
     * configured API URL to be an http or https URL.
     */
    public Customer getCustomerDetailsByToken(String accessToken) throws LoginException {
        String url = UriComponentsBuilder.fromHttpUrl(commerceToolsApiUrl)
                .pathSegment(commerceToolProjectKey)
                .pathSegment(CommerceToolsUrlConstants.ME_PATH_SEGMENT)
                .toUriString();

        Customer customer = HttpUtils.getRequestWithBearerToken(url, accessToken, null, Customer.class);
        log.debug("Found customer with email " + customer.getEmail() + " and id " + customer.getId());
        return customer;
    }

    /**
     * Runs a client-credentials exchange against {authUrl}/oauth/token, with the grant type sent
     * as a query parameter; every write and the cart lookup in this class start with this call.
     */
    public AuthenticationToken getAccessTokenForOAuthClient() throws LoginException {
        String url = UriComponentsBuilder.fromUriString(commerceToolsAuthUrl)
                .pathSegment("oauth")
                .pathSegment("token")
                .queryParam(CommerceToolsUrlConstants.GRANT_TYPE, CommerceToolsUrlConstants.GRANT_TYPE_CC)
                .toUriString();
        return HttpUtils.exchangeForAuthToken(url, null, clientId, clientSecret);
    }


    /**
     * Sets one custom field to one value, in three steps: get a token, read the customer to get
     * its current version, then POST the update to /customers/{customerId} with that version.
     * valueType.cast throws ClassCastException before any write if the value has the wrong type:
     * true with Boolean.class passes, while "true" with Boolean.class fails. Returns the customer
     * as the platform sends it back after the update.
     */
    public <T> Customer updateCustomerCustomField(String customerId, String customField, Object customFieldValue, Class<T> valueType) throws LoginException {
        log.debug("Updating customer custom field " + customField + " with value " + customFieldValue);
        AuthenticationToken token = getAccessTokenForOAuthClient();
        String accessToken = token.getAccessToken();
        // Retrieve the customer using the access token
        Customer customerData = getCustomerById(customerId, token);

        // Create the custom field action
        CustomerSetCustomFieldAction action = CustomerUpdateAction.setCustomFieldBuilder()
                .name(customField)
                .value(valueType.cast(customFieldValue))
                .build();

        // Prepare the list of update actions
        List<CustomerUpdateAction> customerUpdateActions = new ArrayList<>();
        customerUpdateActions.add(action);

        // Build the customer update request
        CustomerUpdate customerUpdate = CustomerUpdate.builder()
                .version(customerData.getVersion())
                .actions(customerUpdateActions)
                .build();

        // Build the URL to update the customer
        String url = UriComponentsBuilder.fromHttpUrl(commerceToolsApiUrl)
                .pathSegment(commerceToolProjectKey)
                .pathSegment("customers")
                .pathSegment(customerId)
                .toUriString();

        // Perform the update request using HTTP POST
        Customer customer = HttpUtils.postWithBearerToken(url, customerUpdate, accessToken, null, Customer.class);

        return customer;
    }


    /**
     * Uses the given customer if it is non-null and otherwise loads it by customerId, so at least
     * one of the two must be non-null; the customer is then dereferenced for the log line, its id
     * and its version. The update carries that customer's version, so a customer passed in must
     * still be current, as the one just returned by signup is.
     */
    public Customer setExternalId(Customer customer, String customerId, String externalId) throws LoginException {
        AuthenticationToken token = getAccessTokenForOAuthClient();

        // When both customer and customerId are given, the passed customer wins and customerId is
        // ignored.
        if (Objects.isNull(customer) && Objects.nonNull(customerId)) {
            customer = getCustomerById(customerId, token);
        }

        log.debug("Received request to set externalId " + externalId + " to customer with email " + customer.getEmail() + " and id " + customer.getId());

        CustomerSetExternalIdAction externalIdAction = CustomerUpdateAction.setExternalIdBuilder().externalId(externalId).build();
        List<CustomerUpdateAction> customerUpdateActions = new ArrayList<>();
        customerUpdateActions.add(externalIdAction);
        CustomerUpdate customerUpdate = CustomerUpdate.builder().version(customer.getVersion()).actions(customerUpdateActions).build();
        String url = UriComponentsBuilder.fromHttpUrl(commerceToolsApiUrl)
                .pathSegment(commerceToolProjectKey)
                .pathSegment("customers")
                .pathSegment(customer.getId())
                .toUriString();

        Customer response = HttpUtils.postWithBearerToken(url, customerUpdate, token.getAccessToken(), null, Customer.class);
        log.debug("Successfully set external Id");
        return response;
    }

    /**
     * Plain GET of /customers/{id} with a token the caller already holds, so one token serves both
     * the read and the update that follows it.
     */
    private Customer getCustomerById(String customerId, AuthenticationToken token) throws LoginException {
        String url = UriComponentsBuilder.fromHttpUrl(commerceToolsApiUrl)
                .pathSegment(commerceToolProjectKey)
                .pathSegment("customers")
                .pathSegment(customerId)
                .toUriString();

        Customer customer = HttpUtils.getRequestWithBearerToken(url, token.getAccessToken(), null, Customer.class);
        return customer;
    }

    /**
     * Fetches the cart via /carts/customer-id/{customerId}. Any exception, whether a missing cart
     * or another error, is logged with its stack trace and turned into an empty Optional.
     */
    public Optional<Cart> getCartByCustomerId(String customerId) throws LoginException {
        AuthenticationToken token = getAccessTokenForOAuthClient();
        String accessToken = token.getAccessToken();

        String url = UriComponentsBuilder.fromHttpUrl(commerceToolsApiUrl)
                .pathSegment(commerceToolProjectKey)
                .pathSegment("carts")
                .pathSegment("customer-id")
                .pathSegment(customerId)
                .toUriString();
        Cart cart = null;
        try {
            cart = HttpUtils.getRequestWithBearerToken(url, accessToken, null, Cart.class);
        } catch (Exception e) {
            log.error("Cart Not Found: " + ExceptionUtils.getStackTrace(e));
        }
        return Optional.ofNullable(cart);
    }

    /**
     * Looks up a school stored as a custom object by its id, using a per-call SDK client in the
     * same way as the email lookup.
     */
    private SchoolResponse getSchool(String id) {

        ObjectMapper objectMapper = new ObjectMapper();
        CustomObjectPagedQueryResponse queryResponse;
        try (ProjectApiRoot apiRoot = ApiRootBuilder.of()
                .defaultClient(ClientCredentials.of()
                                .withClientId(clientId)
                                .withClientSecret(clientSecret)
                                .build(),
                        commerceToolsAuthUrl + "/oauth/token", commerceToolsApiUrl)
                .build(commerceToolProjectKey)) {
            queryResponse =
                apiRoot.customObjects().get()
                        .withWhere("id = :id", "id", id)
                        .executeBlocking()
                        .getBody();
        }
        // Jackson converts only the first result's value into SchoolResponse. With no match,
        // get(0) throws IndexOutOfBoundsException, which the student branch of
        // lookupCustomerByToken catches.
        SchoolResponse response = objectMapper.convertValue(queryResponse.getResults().get(0).getValue(), SchoolResponse.class);
        return response;
    }

}
