/*
 * Stand-in for the commercetools platform (its OAuth server and its HTTP API), which can't be had
 * here. It serves only the calls this service makes, keeps customers, carts, custom objects and
 * issued tokens in memory, and loads its API clients, customers and custom objects from
 * stubs/seed.json at start. It is not commercetools: prices, taxes and scopes are not kept, and
 * versions are checked only on a password change.
 * By hand: mvn test-compile exec:java (port 8090, or the first argument); the tests call start(0).
 */
package commercetools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CommercetoolsStub {

    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Pattern PREDICATE = Pattern.compile("(\\w+)\\s*=\\s*:(\\w+)");

    /** Whom an access or refresh token stands for: the API client alone, a customer or an anonymous session. */
    private record Session(String customerId, String anonymousId) {
    }

    private static class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final Map<String, String> clients = new HashMap<>();
    private final List<ObjectNode> customers = new ArrayList<>();
    private final List<ObjectNode> customObjects = new ArrayList<>();
    private final List<ObjectNode> carts = new ArrayList<>();
    private final Map<String, Session> accessTokens = new HashMap<>();
    private final Map<String, Session> refreshTokens = new HashMap<>();
    private final Map<String, String> passwordTokens = new HashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        CommercetoolsStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("commercetools stand-in listening on port " + stub.port());
    }

    public static CommercetoolsStub start(int port) throws IOException {
        CommercetoolsStub stub = new CommercetoolsStub();
        JsonNode seed = mapper.readTree(Files.readAllBytes(Path.of("stubs", "seed.json")));
        seed.get("clients").fields().forEachRemaining(client -> stub.clients.put(client.getKey(), client.getValue().asText()));
        seed.get("customers").forEach(customer -> stub.customers.add((ObjectNode) customer));
        seed.get("customObjects").forEach(customObject -> stub.customObjects.add((ObjectNode) customObject));
        stub.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonNode answer;
        try {
            answer = route(exchange);
        } catch (Failure failure) {
            status = failure.status;
            answer = error(status, failure.code, failure.getMessage());
        } catch (Exception exception) {
            status = 500;
            answer = error(status, "General", String.valueOf(exception));
        }
        byte[] bytes = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static ObjectNode error(int status, String code, String message) {
        ObjectNode error = mapper.createObjectNode().put("statusCode", status).put("message", message);
        error.putArray("errors").addObject().put("code", code).put("message", message);
        return error;
    }

    private synchronized JsonNode route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] segments = path.substring(1).split("/");
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();

        if (segments[0].equals("oauth")) {
            checkClient(exchange.getRequestHeaders().getFirst("Authorization"));
            Map<String, String> form = new HashMap<>(query);
            form.putAll(params(new String(body, StandardCharsets.UTF_8)));
            return token(path, form);
        }

        Session session = accessTokens.get(bearer(exchange.getRequestHeaders().getFirst("Authorization")));
        if (session == null) {
            throw new Failure(401, "invalid_token", "invalid_token");
        }
        JsonNode in = body.length > 0 ? mapper.readTree(body) : mapper.createObjectNode();
        String call = exchange.getRequestMethod() + " " + path.substring(segments[0].length() + 1);

        if (call.equals("GET /customers")) {
            return query(customers, query);
        } else if (call.equals("GET /custom-objects")) {
            return query(customObjects, query);
        } else if (call.equals("POST /customers/password-token")) {
            ObjectNode customer = customerByEmail(in.path("email").asText());
            String value = randomToken();
            passwordTokens.put(value, customer.get("id").asText());
            return stamp(mapper.createObjectNode().put("id", UUID.randomUUID().toString())
                    .put("customerId", customer.get("id").asText()).put("value", value)
                    .put("expiresAt", Instant.now().plusSeconds(900).toString()));
        } else if (call.equals("POST /customers/password/reset")) {
            // The expiresAt set when the token is issued is never checked, so a reset token works
            // until it is used; commercetools rejects a reset token once it has expired.
            String customerId = passwordTokens.remove(in.path("tokenValue").asText());
            if (customerId == null) {
                throw new Failure(404, "ResourceNotFound", "The password reset token was not found or was used already.");
            }
            ObjectNode customer = customerById(customerId);
            customer.set("password", in.get("newPassword"));
            return view(touch(customer));
        } else if (call.matches("GET /customers/[^/]+")) {
            return view(customerById(segments[2]));
        } else if (call.matches("POST /customers/[^/]+")) {
            return view(updateCustomer(customerById(segments[2]), in.path("actions")));
        } else if (call.equals("GET /me")) {
            return view(me(session));
        } else if (call.equals("POST /me/signup")) {
            return signUp(in, query.getOrDefault("anonymousId", session.anonymousId()));
        } else if (call.equals("POST /me/password")) {
            ObjectNode customer = me(session);
            if (!customer.path("password").asText().equals(in.path("currentPassword").asText())) {
                throw new Failure(400, "InvalidCurrentPassword", "The given current password does not match.");
            }
            if (in.path("version").asLong() != customer.path("version").asLong()) {
                throw new Failure(409, "ConcurrentModification", "The customer has a different version than expected.");
            }
            customer.set("password", in.get("newPassword"));
            return view(touch(customer));
        } else if (call.equals("POST /me/carts")) {
            return createCart(in, session);
        } else if (call.equals("GET /me/active-cart")) {
            // This picks the active cart that was added to the list last, whereas commercetools
            // answers the customer's most recently modified active cart.
            return carts.stream().filter(cart -> owns(session, cart) && cart.path("cartState").asText().equals("Active"))
                    .reduce((older, newer) -> newer)
                    .orElseThrow(() -> new Failure(404, "ResourceNotFound", "No active cart exists."));
        } else if (call.matches("POST /me/carts/[^/]+")) {
            ObjectNode cart = carts.stream().filter(candidate -> candidate.get("id").asText().equals(segments[3]) && owns(session, candidate))
                    .findFirst().orElseThrow(() -> new Failure(404, "ResourceNotFound", "The Cart with ID '" + segments[3] + "' was not found."));
            for (JsonNode action : in.path("actions")) {
                if (!action.path("action").asText().equals("addLineItem")) {
                    throw new Failure(400, "InvalidInput", "Unknown cart update action " + action.path("action"));
                }
                addLineItem(cart, action);
            }
            return touch(cart);
        } else if (call.equals("POST /login")) {
            ObjectNode customer = customerByCredentials(in.path("email").asText(), in.path("password").asText(),
                    new Failure(400, "InvalidCredentials", "Account with the given credentials not found."));
            return signInResult(customer, query.get("anonymousId"));
        }
        throw new Failure(404, "ResourceNotFound", "No resource at " + exchange.getRequestMethod() + " " + path);
    }

    // ---- OAuth ----

    private void checkClient(String authorization) {
        String[] credentials = authorization != null && authorization.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2)
                : new String[0];
        if (credentials.length != 2 || !credentials[1].equals(clients.get(credentials[0]))) {
            throw new Failure(401, "invalid_client", "Please provide valid client credentials using HTTP Basic Authentication.");
        }
    }

    private JsonNode token(String path, Map<String, String> form) {
        String grantType = form.getOrDefault("grant_type", "");
        if (path.equals("/oauth/token") && grantType.equals("client_credentials")) {
            return issue(new Session(null, null), false);
        } else if (path.equals("/oauth/token") && grantType.equals("refresh_token")) {
            Session session = refreshTokens.get(form.get("refresh_token"));
            if (session == null) {
                throw new Failure(400, "invalid_grant", "The refresh token was not found. It may have expired.");
            }
            return issue(session, false);
        } else if (path.matches("/oauth/[^/]+/customers/token") && grantType.equals("password")) {
            ObjectNode customer = customerByCredentials(form.get("username"), form.get("password"),
                    new Failure(400, "invalid_customer_account_credentials", "Customer account with the given credentials not found."));
            return issue(new Session(customer.get("id").asText(), null), true);
        } else if (path.matches("/oauth/[^/]+/anonymous/token") && grantType.equals("client_credentials")) {
            return issue(new Session(null, form.getOrDefault("anonymous_id", UUID.randomUUID().toString())), true);
        }
        throw new Failure(400, "unsupported_grant_type", "Grant type '" + grantType + "' is not supported at " + path);
    }

    private JsonNode issue(Session session, boolean withRefreshToken) {
        String accessToken = randomToken();
        // Issued tokens are kept for the stub's whole life, and expires_in is only reported;
        // commercetools stops accepting an access token once it has expired.
        accessTokens.put(accessToken, session);
        ObjectNode token = mapper.createObjectNode().put("access_token", accessToken).put("token_type", "Bearer")
                .put("expires_in", 172800).put("scope", session.customerId() != null ? "customer_id:" + session.customerId()
                        : session.anonymousId() != null ? "anonymous_id:" + session.anonymousId() : "manage_project");
        if (withRefreshToken) {
            String refreshToken = randomToken();
            refreshTokens.put(refreshToken, session);
            token.put("refresh_token", refreshToken);
        }
        return token;
    }

    // ---- customers ----

    private ObjectNode customerById(String id) {
        return customers.stream().filter(customer -> customer.get("id").asText().equals(id)).findFirst()
                .orElseThrow(() -> new Failure(404, "ResourceNotFound", "The Customer with ID '" + id + "' was not found."));
    }

    private ObjectNode customerByEmail(String email) {
        return customers.stream().filter(customer -> customer.path("email").asText().equalsIgnoreCase(email)).findFirst()
                .orElseThrow(() -> new Failure(404, "ResourceNotFound", "The Customer with email '" + email + "' was not found."));
    }

    private ObjectNode customerByCredentials(String email, String password, Failure failure) {
        return customers.stream().filter(customer -> customer.path("email").asText().equalsIgnoreCase(email)
                && customer.path("password").asText().equals(password)).findFirst().orElseThrow(() -> failure);
    }

    private ObjectNode me(Session session) {
        if (session.customerId() == null) {
            throw new Failure(403, "insufficient_scope", "This call needs a customer's access token.");
        }
        return customerById(session.customerId());
    }

    private ObjectNode updateCustomer(ObjectNode customer, JsonNode actions) {
        for (JsonNode action : actions) {
            switch (action.path("action").asText()) {
                case "setExternalId" -> customer.set("externalId", action.get("externalId"));
                case "setCustomField" -> customer.withObject("/custom/fields").set(action.path("name").asText(), action.get("value"));
                default -> throw new Failure(400, "InvalidInput", "Unknown customer update action " + action.path("action"));
            }
        }
        return touch(customer);
    }

    private JsonNode signUp(JsonNode draft, String anonymousId) {
        if (customers.stream().anyMatch(customer -> customer.path("email").asText().equalsIgnoreCase(draft.path("email").asText()))) {
            throw new Failure(400, "DuplicateField", "There is already an existing customer with the provided email.");
        }
        ObjectNode customer = stamp(mapper.createObjectNode().put("id", UUID.randomUUID().toString()));
        for (String field : List.of("email", "password", "firstName", "lastName")) {
            customer.set(field, draft.get(field));
        }
        customer.put("isEmailVerified", false).put("authenticationMode", "Password");
        putEmptyLists(customer, "addresses", "shippingAddressIds", "billingAddressIds", "stores");
        customers.add(customer);
        return signInResult(customer, anonymousId);
    }

    /** Passes the carts of the anonymous session to the customer: {"customer", "cart"}. */
    private JsonNode signInResult(ObjectNode customer, String anonymousId) {
        ObjectNode result = mapper.createObjectNode();
        result.set("customer", view(customer));
        for (ObjectNode cart : carts) {
            // Each cart of the anonymous session is reassigned as it is, and the last one is
            // answered; commercetools by default merges the anonymous cart into the customer's
            // existing active cart (MergeWithExistingCustomerCart).
            if (anonymousId != null && anonymousId.equals(cart.path("anonymousId").asText(null)) && !cart.has("customerId")) {
                cart.put("customerId", customer.get("id").asText()).set("customerEmail", customer.get("email"));
                result.set("cart", touch(cart));
            }
        }
        return result;
    }

    // ---- carts ----

    private static boolean owns(Session session, JsonNode cart) {
        return session.customerId() != null ? session.customerId().equals(cart.path("customerId").asText(null))
                : session.anonymousId() != null && session.anonymousId().equals(cart.path("anonymousId").asText(null)) && !cart.has("customerId");
    }

    private JsonNode createCart(JsonNode draft, Session session) {
        if (session.customerId() == null && session.anonymousId() == null) {
            throw new Failure(403, "insufficient_scope", "This call needs a customer's or an anonymous session's access token.");
        }
        // Without a currency this stub falls back to USD, while commercetools requires a currency
        // in a cart draft and refuses a draft without one.
        String currency = draft.path("currency").asText("USD");
        ObjectNode cart = stamp(mapper.createObjectNode().put("id", UUID.randomUUID().toString()));
        if (session.customerId() != null) {
            cart.put("customerId", session.customerId()).set("customerEmail", me(session).get("email"));
        } else {
            cart.put("anonymousId", session.anonymousId());
        }
        cart.put("country", draft.path("country").asText(null)).put("cartState", "Active")
                .put("taxMode", draft.path("taxMode").asText("Platform")).put("taxRoundingMode", "HalfEven")
                .put("taxCalculationMode", "LineItemLevel").put("inventoryMode", "None").put("origin", "Customer")
                .put("shippingMode", "Single").put("totalLineItemQuantity", 0)
                .set("totalPrice", money(currency));
        putEmptyLists(cart, "lineItems", "customLineItems", "discountCodes", "directDiscounts", "refusedGifts", "itemShippingAddresses", "shipping");
        draft.path("lineItems").forEach(item -> addLineItem(cart, item));
        carts.add(cart);
        return cart;
    }

    /** Adds the quantity of a SKU to the cart, to its line item where the cart has one already. */
    private static void addLineItem(ObjectNode cart, JsonNode item) {
        // Any SKU is accepted, and a product id is derived from it; commercetools refuses a line
        // item whose SKU matches no product variant.
        String sku = item.path("sku").asText();
        long quantity = item.path("quantity").asLong(1);
        ArrayNode lineItems = (ArrayNode) cart.get("lineItems");
        ObjectNode lineItem = null;
        for (JsonNode existing : lineItems) {
            if (existing.path("variant").path("sku").asText().equals(sku)) {
                lineItem = (ObjectNode) existing;
            }
        }
        if (lineItem == null) {
            String currency = cart.path("totalPrice").path("currencyCode").asText();
            lineItem = lineItems.addObject().put("id", UUID.randomUUID().toString())
                    .put("productId", UUID.nameUUIDFromBytes(sku.getBytes(StandardCharsets.UTF_8)).toString())
                    .put("lineItemMode", "Standard").put("priceMode", "Platform").put("quantity", 0);
            lineItem.putObject("name").put("en", sku);
            lineItem.putObject("variant").put("id", 1).put("sku", sku);
            lineItem.putObject("price").put("id", UUID.randomUUID().toString()).set("value", money(currency));
            lineItem.set("totalPrice", money(currency));
            putEmptyLists(lineItem, "state", "discountedPricePerQuantity", "taxedPricePortions", "perMethodTaxRate");
        }
        lineItem.put("quantity", lineItem.get("quantity").asLong() + quantity);
        cart.put("totalLineItemQuantity", cart.get("totalLineItemQuantity").asLong() + quantity);
    }

    private static ObjectNode money(String currency) {
        return mapper.createObjectNode().put("type", "centPrecision").put("currencyCode", currency)
                .put("centAmount", 0).put("fractionDigits", 2);
    }

    // ---- helpers ----

    /** A paged answer holding what matches the one "field = :var" predicate of the where parameter. */
    private static JsonNode query(List<ObjectNode> resources, Map<String, String> query) {
        // A where value this pattern can't read returns every resource unfiltered, and limit and
        // offset are ignored, so all results come in one page; commercetools refuses a malformed
        // predicate with 400 and pages results by limit and offset.
        Matcher predicate = PREDICATE.matcher(query.getOrDefault("where", ""));
        boolean filtered = predicate.matches();
        List<JsonNode> results = resources.stream()
                .filter(resource -> !filtered || field(resource, predicate.group(1)).equals(query.get("var." + predicate.group(2))))
                .map(CommercetoolsStub::view).collect(Collectors.toList());
        ObjectNode page = mapper.createObjectNode().put("limit", 20).put("offset", 0)
                .put("count", results.size()).put("total", results.size());
        page.putArray("results").addAll(results);
        return page;
    }

    private static String field(JsonNode resource, String name) {
        return name.equals("lowercaseEmail") ? resource.path("email").asText().toLowerCase() : resource.path(name).asText();
    }

    /** A resource as it is answered: customers without their password. */
    private static JsonNode view(ObjectNode resource) {
        ObjectNode copy = resource.deepCopy();
        copy.remove("password");
        return copy;
    }

    private static void putEmptyLists(ObjectNode resource, String... names) {
        for (String name : names) {
            resource.putArray(name);
        }
    }

    private static ObjectNode stamp(ObjectNode resource) {
        String now = Instant.now().toString();
        return resource.put("version", 1).put("createdAt", now).put("lastModifiedAt", now);
    }

    private static ObjectNode touch(ObjectNode resource) {
        return resource.put("version", resource.path("version").asLong() + 1).put("lastModifiedAt", Instant.now().toString());
    }

    private static String bearer(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private static String randomToken() {
        return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
