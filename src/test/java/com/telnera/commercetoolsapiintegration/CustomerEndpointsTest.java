/*
 * Runs the Spring Boot service on a random port and drives each of its HTTP endpoints with
 * TestRestTemplate, while a CommercetoolsStub started by the @DynamicPropertySource method answers
 * both the commercetools auth URL and API URL. The stub and its in-memory customers and carts live
 * for the whole class, so each test that registers uses its own email and legacy id, and several
 * tests lean on the two customers the stub loads at start. Requests go through small helpers: post
 * puts a customer token in an accessToken header, admin adds the basic-auth user set in the
 * properties, and activeCart asks the stub itself which cart a customer owns. assertError fixes
 * the one body shape that every 4xx answer must have.
 */
package com.telnera.commercetoolsapiintegration;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import commercetools.CommercetoolsStub;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Each job of the service over HTTP, against the commercetools stand-in of stubs/.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.security.user.name=admin", "spring.security.user.password=admin-pass"})
class CustomerEndpointsTest {

    private static final String LEGACY_EMAIL = "ctimporteduser+jdoe@shop.example";
    private static final String STUDENT_EMAIL = "ana.student@shop.example";

    // Static because the static @DynamicPropertySource method sets it, and activeCart later calls
    // the stub at the same address.
    private static String commercetoolsUrl;

    @Autowired
    private TestRestTemplate rest;

    @DynamicPropertySource
    static void commercetools(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port, and port() reads back the one actually bound.
        commercetoolsUrl = "http://localhost:" + CommercetoolsStub.start(0).port();
        // Both properties point at the one stub, which serves the /oauth paths and the API paths
        // from the same server; the suppliers are read when Spring builds the context, after the
        // stub is already listening.
        registry.add("commercetools.auth.url", () -> commercetoolsUrl);
        registry.add("commercetools.api.url", () -> commercetoolsUrl);
    }

    @Test
    void registerCreatesTheCustomerWithItsLegacyIdAndTakesOverTheAnonymousCart() {
        // The cart is created under an anonymous session first; registering with the same
        // anonymousId must then hand that cart to the new customer, which the last assertion
        // proves by reading the customer's active cart straight from the stub.
        String anonymousToken = anonymousToken("anon-register");
        String cartId = post("/customer/cart/create", Map.of("currency", "USD"), anonymousToken).getBody().get("id").asText();

        // No token is sent because registration needs none; signUp sets password pw-1, which the
        // token call in the last assertion relies on.
        ResponseEntity<JsonNode> customer = post("/customer/register?anonymousId=anon-register", signUp("register@test.example", "L-100"), null);

        assertThat(customer.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(customer.getBody().get("externalId").asText()).isEqualTo("L-100");
        assertThat(activeCart(token("register@test.example", "pw-1")).get("id").asText()).isEqualTo(cartId);
    }

    @Test
    void tokenAnswersAnAccessAndARefreshToken() {
        // /customer/token answers the token fields at the top level, while /customer/refresh and
        // /customer/login nest them under "auth".
        JsonNode token = post("/customer/token", Map.of("email", STUDENT_EMAIL, "password", "student-pass-1"), null).getBody();

        assertThat(token.get("access_token").asText()).isNotBlank();
        assertThat(token.get("refresh_token").asText()).isNotBlank();
    }

    @Test
    void refreshGivesAnAccessTokenThatLookupAccepts() {
        String refreshToken = post("/customer/token", Map.of("email", STUDENT_EMAIL, "password", "student-pass-1"), null).getBody().get("refresh_token").asText();

        String accessToken = post("/customer/refresh", Map.of("refreshToken", refreshToken), null).getBody().get("auth").get("access_token").asText();

        // The refreshed access token must work for lookup and resolve to the same student who
        // first asked for a token.
        assertThat(get("/customer/lookup?token=" + accessToken).getBody().get("email").asText()).isEqualTo(STUDENT_EMAIL);
    }

    @Test
    void anonymousTokenIsBoundToTheAnonymousId() {
        String anonymousToken = anonymousToken("anon-token");

        JsonNode cart = post("/customer/cart/create", Map.of("currency", "USD"), anonymousToken).getBody();

        // The cart is created with nothing but the anonymous token, so its anonymousId can only
        // come from the session the token was issued for.
        assertThat(cart.get("anonymousId").asText()).isEqualTo("anon-token");
    }

    @Test
    void loginMigratesALegacyCustomerToThePasswordGiven() {
        // Logs in with a password the legacy customer never had; the service must accept it and
        // make it the customer's password, as the later token call with that password shows. This
        // changes a customer the whole class shares, and the only other test that uses it looks it
        // up as admin, without a password.
        ResponseEntity<JsonNode> login = post("/customer/login", Map.of("email", LEGACY_EMAIL, "password", "chosen-at-login"), null);

        assertThat(login.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(login.getBody().get("auth").get("access_token").asText()).isNotBlank();
        assertThat(login.getBody().get("ctCustomerId").asText()).isEqualTo("5d0c7c8e-1b52-4a55-9a8e-3f1e2f6a0001");
        assertThat(login.getBody().get("legacyCustomerId").asText()).isEqualTo("L-1001");
        assertThat(login.getBody().get("ctCustomerEmail").asText()).isEqualTo(LEGACY_EMAIL);
        JsonNode migrated = get("/customer/lookup?token=" + token(LEGACY_EMAIL, "chosen-at-login")).getBody();
        assertThat(migrated.get("migrated").asBoolean()).isTrue();
        assertThat(migrated.get("isStudent").asBoolean()).isFalse();
    }

    @Test
    void loginPutsCartItemsIntoANewActiveCartThenIntoTheSameOne() {
        // Registration comes first so that login finds the customer, which at the first login has
        // no active cart yet.
        post("/customer/register", signUp("items@test.example", "L-200"), null);

        post("/customer/login", Map.of("email", "items@test.example", "password", "pw-1", "cartItems", new Object[]{Map.of("sku", "BOOK-1", "quantity", 2)}), null);
        String cartId = activeCart(token("items@test.example", "pw-1")).get("id").asText();
        post("/customer/login", Map.of("email", "items@test.example", "password", "pw-1", "cartItems", new Object[]{Map.of("sku", "PEN-1", "quantity", 1)}), null);

        JsonNode cart = activeCart(token("items@test.example", "pw-1"));
        assertThat(cart.get("id").asText()).isEqualTo(cartId);
        // findValuesAsText collects every field named sku at any depth, here only the variant sku
        // of each line item, so the second login must have added PEN-1 after BOOK-1 in the cart
        // the first login made, not in a new cart.
        assertThat(cart.get("lineItems").findValuesAsText("sku")).containsExactly("BOOK-1", "PEN-1");
    }

    @Test
    void loginWithAnAnonymousIdPassesTheAnonymousCartToTheCustomer() {
        post("/customer/register", signUp("anonymous-login@test.example", "L-300"), null);
        String anonymousToken = anonymousToken("anon-login");
        String cartId = post("/customer/cart/create", Map.of("currency", "USD"), anonymousToken).getBody().get("id").asText();

        // The anonymousId travels in the query string, not in the JSON body.
        post("/customer/login?anonymousId=anon-login", Map.of("email", "anonymous-login@test.example", "password", "pw-1"), null);

        assertThat(activeCart(token("anonymous-login@test.example", "pw-1")).get("id").asText()).isEqualTo(cartId);
    }

    @Test
    void changePasswordLetsTheNewPasswordLogIn() {
        post("/customer/register", signUp("change@test.example", "L-400"), null);

        // The customer's token goes in the accessToken header, and the current password must match
        // the pw-1 that signUp set.
        ResponseEntity<JsonNode> customer = post("/customer/changePassword", Map.of("currentPassword", "pw-1", "newPassword", "pw-2"), token("change@test.example", "pw-1"));

        assertThat(customer.getBody().get("email").asText()).isEqualTo("change@test.example");
        assertThat(token("change@test.example", "pw-2")).isNotBlank();
    }

    @Test
    void resetPasswordLetsTheNewPasswordLogIn() {
        post("/customer/register", signUp("reset@test.example", "L-500"), null);

        // Reset needs no customer token but does need the admin basic login: without it the answer
        // is 401, with it 200.
        assertThat(post("/customer/resetPassword", Map.of("email", "reset@test.example", "password", "pw-anonymous"), null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(admin().postForEntity("/customer/resetPassword", Map.of("email", "reset@test.example", "password", "pw-reset"), JsonNode.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(token("reset@test.example", "pw-reset")).isNotBlank();
    }

    @Test
    void cartCreateMakesACartOfTheTokensCustomer() {
        JsonNode customer = post("/customer/register", signUp("cart@test.example", "L-600"), null).getBody();

        JsonNode cart = post("/customer/cart/create", Map.of("currency", "USD"), token("cart@test.example", "pw-1")).getBody();

        // The cart must belong to the customer whose token created it, matched by the id the
        // registration answered.
        assertThat(cart.get("customerId").asText()).isEqualTo(customer.get("id").asText());
        assertThat(cart.get("cartState").asText()).isEqualTo("Active");
    }

    @Test
    void lookupByAUsernameSearchesItsImportedEmail() {
        // Lookup by email is admin-only, unlike lookup by token.
        assertThat(get("/customer/lookup?email=jdoe").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        // Counted after the refused call and before the admin one, so an equal count afterwards
        // shows that the lookup left no AsyncHttpClient timer thread running.
        long clientThreads = commercetoolsClientThreads();

        JsonNode customer = admin().getForEntity("/customer/lookup?email=jdoe", JsonNode.class).getBody();

        assertThat(commercetoolsClientThreads()).isEqualTo(clientThreads);
        assertThat(customer.get("email").asText()).isEqualTo(LEGACY_EMAIL);
        assertThat(customer.get("ctCustomerId").asText()).isEqualTo("5d0c7c8e-1b52-4a55-9a8e-3f1e2f6a0001");
        assertThat(customer.get("legacyCustomerId").asText()).isEqualTo("L-1001");
    }

    @Test
    void lookupByTokenGivesAStudentsDetailsAndSchool() {
        String accessToken = token(STUDENT_EMAIL, "student-pass-1");
        // The token is fetched before counting, so only threads left by the lookup itself could
        // change the number.
        long clientThreads = commercetoolsClientThreads();

        JsonNode student = get("/customer/lookup?token=" + accessToken).getBody();

        assertThat(commercetoolsClientThreads()).isEqualTo(clientThreads);
        assertThat(student.get("isStudent").asBoolean()).isTrue();
        // The graduation date must come back exactly as this six-character string, not
        // reformatted.
        assertThat(student.get("graduationDate").asText()).isEqualTo("062027");
        assertThat(student.get("instructorName").asText()).isEqualTo("Maria Chen");
        assertThat(student.get("schoolAttending").asText()).isEqualTo("Riverside High School");
        assertThat(student.get("schoolCity").asText()).isEqualTo("Austin");
        assertThat(student.get("schoolState").asText()).isEqualTo("TX");
        assertThat(student.get("schoolId").asText()).isEqualTo("SCH-0451");
    }

    @Test
    void updateLegacyCustomerIdSetsTheExternalId() {
        String id = post("/customer/register", signUp("relink@test.example", "L-800"), null).getBody().get("id").asText();

        // Setting the legacy id is admin-only, so the call without basic auth must be refused with
        // 401.
        assertThat(post("/customer/update/legacyCustomerId", Map.of("ctCustomerId", id, "legacyCustomerId", "L-anonymous"), null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        JsonNode customer = admin().postForEntity("/customer/update/legacyCustomerId", Map.of("ctCustomerId", id, "legacyCustomerId", "L-801"), JsonNode.class).getBody();

        assertThat(customer.get("externalId").asText()).isEqualTo("L-801");
    }

    @Test
    void actuatorHealthAnswersWithoutLoginEnvAndConfigpropsWithIt() {
        // Health is open to anyone, while env and configprops give 401 without the admin login and
        // 200 with it.
        assertThat(get("/actuator/health").getBody().get("status").asText()).isEqualTo("UP");
        assertThat(get("/actuator/env").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(get("/actuator/configprops").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(admin().getForEntity("/actuator/env", JsonNode.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(admin().getForEntity("/actuator/configprops", JsonNode.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void mistakesAnswer400WithTheErrorResponse() {
        post("/customer/register", signUp("mistakes@test.example", "L-900"), null);
        String accessToken = token("mistakes@test.example", "pw-1");

        // Lookup needs exactly one of email and token: neither gives 400, and both together also
        // give 400, even for the admin.
        assertError(get("/customer/lookup"), HttpStatus.BAD_REQUEST);
        assertError(admin().getForEntity("/customer/lookup?email=jdoe&token=" + accessToken, JsonNode.class), HttpStatus.BAD_REQUEST);
        // Registering an email that already exists is refused with 400, whatever legacy id comes
        // with it.
        assertError(post("/customer/register", signUp("mistakes@test.example", "L-901"), null), HttpStatus.BAD_REQUEST);
        assertError(post("/customer/changePassword", Map.of("currentPassword", "wrong", "newPassword", "pw-2"), accessToken), HttpStatus.BAD_REQUEST);
        // An unknown email gives 400 on reset, but 404 on lookup and login, as the next test
        // checks.
        assertError(admin().postForEntity("/customer/resetPassword", Map.of("email", "nobody@test.example", "password", "pw-2"), JsonNode.class), HttpStatus.BAD_REQUEST);
        // An unknown commercetools id is a 400 here, not a 404.
        assertError(admin().postForEntity("/customer/update/legacyCustomerId", Map.of("ctCustomerId", "no-such-id", "legacyCustomerId", "L-902"), JsonNode.class), HttpStatus.BAD_REQUEST);
    }

    @Test
    void unknownEmailsAnswer404WithTheErrorResponse() {
        assertError(admin().getForEntity("/customer/lookup?email=nobody@test.example", JsonNode.class), HttpStatus.NOT_FOUND);
        assertError(post("/customer/login", Map.of("email", "nobody@test.example", "password", "pw-1"), null), HttpStatus.NOT_FOUND);
    }

    private static void assertError(ResponseEntity<JsonNode> response, HttpStatus status) {
        assertThat(response.getStatusCode()).isEqualTo(status);
        // HttpStatus.toString gives the code and the name, so for BAD_REQUEST the body's
        // httpStatus must read "400 BAD_REQUEST".
        assertThat(response.getBody().get("httpStatus").asText()).isEqualTo(status.toString());
        // Each frame line of a printed Java stack trace starts with a tab and "at ", so this keeps
        // frames out of the message; the next two lines keep the trace itself and the request
        // parameters out of the body.
        assertThat(response.getBody().get("rootCauseMessage").asText()).isNotBlank().doesNotContain("\tat ");
        assertThat(response.getBody().has("stackTrace")).isFalse();
        assertThat(response.getBody().has("requestParams")).isFalse();
    }

    /** Threads of the commercetools SDK's HTTP clients that are still open. */
    private static long commercetoolsClientThreads() {
        // Only threads still alive are returned, and they are matched by the name prefix alone, so
        // the count compares how many such threads exist before and after a call.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("AsyncHttpClient-timer")).count();
    }

    private TestRestTemplate admin() {
        // The same user and password as the spring.security properties on the class.
        return rest.withBasicAuth("admin", "admin-pass");
    }

    private static Map<String, String> signUp(String email, String legacyCustomerId) {
        // Every customer registered here gets password pw-1, which the tests then pass to token().
        return Map.of("email", email, "password", "pw-1", "firstName", "Test", "lastName", "Customer", "legacyCustomerId", legacyCustomerId);
    }

    private String token(String email, String password) {
        return post("/customer/token", Map.of("email", email, "password", password), null).getBody().get("access_token").asText();
    }

    private String anonymousToken(String anonymousId) {
        // The id is put into the query unencoded, so it must be URL-safe, as the ids used here
        // are; the request has no body.
        return post("/customer/anonymousToken?anonymousId=" + anonymousId, null, null).getBody().get("access_token").asText();
    }

    private JsonNode activeCart(String customerToken) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(customerToken);
        // Calls the stub directly, not the service, with the token as a standard Bearer header;
        // the stub drops the first path segment, so "shop" stands for any project key.
        return rest.exchange(commercetoolsUrl + "/shop/me/active-cart", HttpMethod.GET, new HttpEntity<>(headers), JsonNode.class).getBody();
    }

    private ResponseEntity<JsonNode> get(String path) {
        return rest.getForEntity(path, JsonNode.class);
    }

    private ResponseEntity<JsonNode> post(String path, Object body, String accessToken) {
        HttpHeaders headers = new HttpHeaders();
        // A null token sends no header, for calls made without a customer token.
        if (accessToken != null) {
            headers.set("accessToken", accessToken);
        }
        // TestRestTemplate does not throw on 4xx or 5xx answers, so tests read the status and the
        // error body from the returned entity.
        return rest.postForEntity(path, new HttpEntity<>(body, headers), JsonNode.class);
    }
}
