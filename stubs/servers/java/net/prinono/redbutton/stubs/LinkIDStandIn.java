/*
 * A plain stand-in for linkID, the sign-in service RedButton's viewers use (a sign-in service is
 * not rebuilt here). It keeps accounts in memory, seeded from stubdata/linkid.json, and answers
 * RedButton's JSON requests on loopback: the authentication operations one result each, in order,
 * the application configurations of the data file, and password recovery for registered e-mails.
 */
package net.prinono.redbutton.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.prinono.redbutton.config.RedButtonConfig;
import net.prinono.safeonline.sdk.api.ws.auth.AuthenticationStatusCode;
import net.prinono.safeonline.sdk.api.ws.auth.AuthenticationStep;
import net.prinono.safeonline.sdk.api.ws.config.ConfigurationStatusCode;

public class LinkIDStandIn extends StandInServer {

    private static final String LOGIN = "urn:net:lin-k:safe-online:password:ws:auth:login";
    private static final String PASSWORD = "urn:net:lin-k:safe-online:password:ws:auth:password";
    private static final String EMAIL = "urn:net:lin-k:safe-online:password:ws:auth:email";

    /**
     * An account: its credentials, its identity (attribute name to [{name, id, value}]), the
     * applications it signed in to and the attribute names it confirmed or rejected for each.
     */
    public static class Account {
        String userName, password, email;
        JsonObject identity = new JsonObject();
        final Set<String> subscriptions = new LinkedHashSet<String>();
        public final Map<String, Set<String>> confirmed = new HashMap<String, Set<String>>();
        public final Map<String, Set<String>> rejected = new HashMap<String, Set<String>>();

        public JsonObject getIdentity() {
            return identity;
        }
    }

    private final JsonObject data = readData("linkid.json").getAsJsonObject();
    private final Map<String, JsonObject> applications = new HashMap<String, JsonObject>();
    private final Map<String, Account> accounts = new HashMap<String, Account>();

    public LinkIDStandIn() throws IOException {
        super(RedButtonConfig.getInstance().getLinkIdHost(), RedButtonConfig.getInstance().getLinkidPort());
        for (JsonElement application : data.getAsJsonArray("applications"))
            applications.put(application.getAsJsonObject().get("name").getAsString(), application.getAsJsonObject());
        for (JsonElement seeded : data.getAsJsonArray("accounts")) {
            Account account = gson.fromJson(seeded, Account.class);
            accounts.put(account.userName, account);
        }
        RedButtonConfig config = RedButtonConfig.getInstance();
        route(config.getLinkidAuthPath(), this::authenticate);
        route(config.getLinkidConfigPath(), this::configuration);
        route(config.getLinkidRecoveryPath(), this::recovery);
    }

    public synchronized Account account(String userName) {
        return accounts.get(userName);
    }

    /**
     * The state of one request: the account signed in and the application it signed in to, the
     * failure that answers every later operation, and the result that gets its assertion once all
     * operations ran.
     */
    private static class Session {
        Account account;
        String application;
        AuthenticationStatusCode failure;
        JsonObject pending;
    }

    private synchronized void authenticate(HttpExchange exchange) throws IOException {
        JsonArray results = new JsonArray();
        Session session = new Session();
        for (JsonElement element : jsonBody(exchange).getAsJsonArray("operations")) {
            JsonObject operation = element.getAsJsonObject();
            String type = operation.get("type").getAsString();
            String application = string(operation, "applicationName");
            if (application != null && !applications.containsKey(application)) {
                send(exchange, error("Unknown application " + application));
                return;
            }
            if (session.failure != null) {
                results.add(result(session.failure));
                continue;
            }
            JsonObject result = result(AuthenticationStatusCode.SUCCESS);
            switch (type) {
            case "REGISTER":
                register(session, operation, result);
                break;
            case "AUTHENTICATE":
                signIn(session, operation, result);
                break;
            case "CONFIRM_IDENTITY":
                confirmIdentity(session, operation);
                break;
            case "REQUEST_IDENTITY":
                result.add("identity", session.account.identity.deepCopy());
                break;
            case "REQUEST_GUA":
                result.addProperty("globalUsageAgreement", agreement(data.getAsJsonObject("generalAgreement"), operation));
                break;
            case "REQUEST_AUA":
                result.addProperty("applicationUsageAgreement",
                        agreement(data.getAsJsonObject("applicationAgreements").getAsJsonObject(session.application), operation));
                break;
            case "GET_SUBSCRIPTIONS":
            case "UNSUBSCRIBE":
                Account account = check(operation, result);
                if (account != null && type.equals("UNSUBSCRIBE"))
                    account.subscriptions.remove(application);
                else if (account != null)
                    result.add("subscriptions", subscriptions(account));
                break;
            case "CONFIRM_GUA":
            case "CONFIRM_AUA":
                break;
            default:
                send(exchange, error("Unknown operation " + type));
                return;
            }
            results.add(result);
            if (type.equals("AUTHENTICATE") && session.failure == null && !operation.get("continueOperations").getAsBoolean())
                break;
        }
        if (session.pending != null)
            finish(session);
        send(exchange, success(results));
    }

    private void register(Session session, JsonObject operation, JsonObject result) {
        JsonObject credentials = operation.getAsJsonObject("deviceCredentials");
        String userName = string(credentials, LOGIN), email = string(credentials, EMAIL);
        if (accounts.containsKey(userName)) {
            fail(session, result, AuthenticationStatusCode.SUBJECT_ALREADY_EXISTS);
        } else if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            fail(session, result, AuthenticationStatusCode.INVALID_CREDENTIALS);
        } else {
            Account account = new Account();
            account.userName = userName;
            account.password = string(credentials, PASSWORD);
            account.email = email;
            accounts.put(userName, account);
            signedIn(session, account, string(operation, "applicationName"), result);
        }
    }

    private void signIn(Session session, JsonObject operation, JsonObject result) {
        Account account = check(operation, result);
        if (account == null)
            session.failure = AuthenticationStatusCode.ofURN(result.get("status").getAsString());
        else
            signedIn(session, account, string(operation, "applicationName"), result);
    }

    private void signedIn(Session session, Account account, String application, JsonObject result) {
        session.account = account;
        session.application = application;
        session.pending = result;
        result.addProperty("userId", account.userName);
    }

    /**
     * @return the account of the operation's credentials, or null after setting the failure's
     * status on the result.
     */
    private Account check(JsonObject operation, JsonObject result) {
        JsonObject credentials = operation.getAsJsonObject("deviceCredentials");
        Account account = accounts.get(string(credentials, LOGIN));
        if (account == null)
            result.addProperty("status", AuthenticationStatusCode.SUBJECT_NOT_FOUND.getURN());
        else if (!account.password.equals(string(credentials, PASSWORD)))
            result.addProperty("status", AuthenticationStatusCode.AUTHENTICATION_FAILED.getURN());
        else
            return account;
        return null;
    }

    private void fail(Session session, JsonObject result, AuthenticationStatusCode status) {
        session.failure = status;
        result.addProperty("status", status.getURN());
    }

    /**
     * Stores the values sent ([id, value] pairs per attribute name) and the names the viewer
     * confirmed or rejected for the application.
     */
    private void confirmIdentity(Session session, JsonObject operation) {
        JsonElement values = operation.get("attributeValues");
        if (values != null && values.isJsonObject()) {
            for (Map.Entry<String, JsonElement> attribute : values.getAsJsonObject().entrySet()) {
                JsonArray stored = new JsonArray();
                int index = 0;
                for (JsonElement pair : attribute.getValue().getAsJsonArray()) {
                    JsonObject value = new JsonObject();
                    value.addProperty("name", attribute.getKey());
                    String id = pair.getAsJsonArray().get(0).getAsString();
                    value.addProperty("id", id.equals("-1") ? attribute.getKey() + "-" + index : id);
                    value.add("value", pair.getAsJsonArray().get(1));
                    stored.add(value);
                    index++;
                }
                session.account.identity.add(attribute.getKey(), stored);
            }
        }
        Set<String> confirmed = names(operation.get("confirmedAttributeNames"));
        if (operation.get("confirmAll").getAsBoolean())
            for (JsonObject attribute : attributes(session.application))
                confirmed.add(attribute.get("name").getAsString());
        session.account.confirmed.put(session.application, confirmed);
        session.account.rejected.put(session.application, names(operation.get("rejectedAttributeNames")));
    }

    /**
     * Gives the signed-in account its assertion, or, while a required attribute of the
     * application has no value, the explicit identity confirmation step instead.
     */
    private void finish(Session session) {
        for (JsonObject attribute : attributes(session.application)) {
            if (attribute.get("required").getAsBoolean() && !hasValue(session.account, attribute.get("name").getAsString())) {
                JsonArray steps = new JsonArray();
                steps.add(AuthenticationStep.IDENTITY_CONFIRMATION_EXPLICIT.name());
                session.pending.add("nextSteps", steps);
                return;
            }
        }
        session.account.subscriptions.add(session.application);
        // The assertion is a bare element with subject, audience and a random id, not a SAML 2.0
        // Assertion, which sits in the SAML namespace and requires an Issuer and an IssueInstant.
        String assertion = "<Assertion subject=\"" + session.account.userName + "\" audience=\"" + session.application
                + "\" id=\"" + UUID.randomUUID() + "\"/>";
        session.pending.addProperty("b64Assertion", Base64.getEncoder().encodeToString(assertion.getBytes(StandardCharsets.UTF_8)));
    }

    private static boolean hasValue(Account account, String attribute) {
        JsonElement values = account.identity.get(attribute);
        if (values == null || values.getAsJsonArray().size() == 0)
            return false;
        JsonElement value = values.getAsJsonArray().get(0).getAsJsonObject().get("value");
        return value != null && !value.isJsonNull() && !value.getAsString().isEmpty();
    }

    private Iterable<JsonObject> attributes(String application) {
        List<JsonObject> attributes = new ArrayList<JsonObject>();
        for (JsonElement group : applications.get(application).getAsJsonArray("groups"))
            for (JsonElement attribute : group.getAsJsonObject().getAsJsonArray("attributes"))
                attributes.add(attribute.getAsJsonObject());
        return attributes;
    }

    private JsonArray subscriptions(Account account) {
        JsonArray subscriptions = new JsonArray();
        for (String application : account.subscriptions)
            subscriptions.add(applications.get(application).deepCopy());
        return subscriptions;
    }

    private static String agreement(JsonObject texts, JsonObject operation) {
        JsonElement text = texts.get(string(operation, "language"));
        return text != null ? text.getAsString() : texts.get("en").getAsString();
    }

    private static JsonObject result(AuthenticationStatusCode status) {
        JsonObject result = new JsonObject();
        result.addProperty("status", status.getURN());
        return result;
    }

    private synchronized void configuration(HttpExchange exchange) throws IOException {
        JsonArray results = new JsonArray();
        for (JsonElement operation : jsonBody(exchange).getAsJsonArray("operations")) {
            String application = string(operation.getAsJsonObject(), "applicationName");
            if (!applications.containsKey(application)) {
                send(exchange, error("Unknown application " + application));
                return;
            }
            JsonObject result = new JsonObject();
            result.addProperty("status", ConfigurationStatusCode.SUCCESS.getURN());
            result.add("publicApplicationConfiguration", applications.get(application).deepCopy());
            results.add(result);
        }
        send(exchange, success(results));
    }

    private synchronized void recovery(HttpExchange exchange) throws IOException {
        String email = form(exchange).get("email");
        for (Account account : accounts.values()) {
            if (account.email != null && account.email.equalsIgnoreCase(email)) {
                send(exchange, 202, "recovery mail sent");
                return;
            }
        }
        send(exchange, 404, "no account with e-mail " + email);
    }

    private static Set<String> names(JsonElement names) {
        Set<String> set = new HashSet<String>();
        if (names != null && names.isJsonArray())
            for (JsonElement name : names.getAsJsonArray())
                set.add(name.getAsString());
        return set;
    }

    private static String string(JsonObject object, String member) {
        JsonElement element = object == null ? null : object.get(member);
        return element == null || element instanceof JsonNull ? null : element.getAsString();
    }
}
