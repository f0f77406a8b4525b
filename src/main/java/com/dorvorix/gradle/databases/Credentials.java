package com.dorvorix.gradle.databases;

import java.io.Console;
import java.util.HashMap;
import java.util.Map;

import org.gradle.api.InvalidUserDataException;
import org.gradle.api.Project;

public class Credentials {

    /**
     * The cache is static, so credentials persist across projects in the same build daemon JVM
     * until it exits.
     */
    private static final Map<String, Map<String, String>> cache = new HashMap<>();

    /**
     * Look for credentials in the cache or in the Gradle properties;
     * if credentials cannot be found, request them from the user
     * @param project The project
     * @param key A key for caching and looking up the credentials
     * @return A map with the keys 'username' and 'password' as strings
     */
    public static Map<String, String> getOrFind(Project project, String key) {
        // Lookup, prompt and insert all run under one lock so that concurrent tasks ask the user
        // only once per key.
        synchronized (cache) {
            project.getLogger().debug("Looking for " + key + " in " + cache.keySet());
            if (cache.containsKey(key)) {
                return cache.get(key);
            }
            Map<String, String> credentials = null;
            project.getLogger().debug(String.format("Looking for %s in %s", key, project.getProperties().keySet()));
            if (project.hasProperty("databaseCredentials")) {
                credentials = find(project, key);
            }
            // Credentials come from the property when the key is listed there, otherwise from the
            // user; either way they are checked before they are cached.
            if (null == credentials) {
                credentials = checkCredentials(request());
            }
            if (null != credentials) {
                cache.put(key, credentials);
            }
            return credentials;
        }
    }

    /**
     * Look for credentials in the Gradle properties.
     * A typical assignment may look like this:
     * ./gradlew build -PdatabaseCredentials="DB1=user1/password1<;DB2=user2/password2>"
     * @param project The project
     * @param targetKey The key for the credentials to find
     * @return A map with the keys 'username' and 'password' as strings;
     * null if not found
     */
    public static Map<String, String> find(Project project, String targetKey) {
        if (!project.hasProperty("databaseCredentials")) {
            return null;
        }
        Object value = project.property("databaseCredentials");
        if (null == value) {
            return null;
        }
        String formatted = value.toString();
        // Entries split on ";", then key from value at the first "=" and user from password at the
        // first "/"; a password containing ";" is split wrongly.
        String[] assignments = formatted.split(";");
        for (String assignment : assignments) {
            String[] pair = assignment.split("=", 2);
            String key = pair[0];
            if (targetKey.equals(key)) {
                // A matching entry with no "=" or no "/" gets the bad-credentials error.
                return checkCredentials(createCredentials((pair.length > 1 ? pair[1] : "").split("/", 2)));
            }
        }
        return null;
    }

    /**
     * Request credentials in a dialog or in the console
     * @return A map with the keys 'username' and 'password' as strings
     */
    public static Map<String, String> request() {
        // A headless JVM uses the console path even without a console, which then returns an empty
        // map instead of reaching the dialog.
        if (null != System.console() || Boolean.parseBoolean(System.getProperty("java.awt.headless"))) {
            return requestInConsole();
        }
        return requestInDialog();
    }

    /**
     * Request credentials in a dialog; not supported, always throws
     * @return A map with the keys 'username' and 'password' as strings
     */
    public static Map<String, String> requestInDialog() {
        throw new UnsupportedOperationException();
    }

    /**
     * Request credentials in the console
     * @return A map with the keys 'username' and 'password' as strings;
     * empty if no console is available
     */
    public static Map<String, String> requestInConsole() {
        Map<String, String> credentials = new HashMap<>();
        Console console = System.console();
        if (null != console) {
            credentials.put("username", console.readLine("\nUsername: "));
            credentials.put("password", new String(console.readPassword("\nPassword: ")));
        }
        return credentials;
    }

    public static Map<String, String> createCredentials(String... segments) {
        Map<String, String> credentials = new HashMap<>();
        credentials.put("username", segments[0]);
        credentials.put("password", segments.length > 1 ? segments[1] : null);
        return credentials;
    }

    public static Map<String, String> checkCredentials(Map<String, String> credentials) {
        // Rejects missing keys, null values and whitespace-only values with the same user-facing
        // message.
        if (!credentials.containsKey("username") || !credentials.containsKey("password")) {
            throwBadCredentials();
        }
        String username = credentials.get("username");
        String password = credentials.get("password");
        if ((null == username) || (null == password)) {
            throwBadCredentials();
        }
        if (username.trim().isEmpty() || password.trim().isEmpty()) {
            throwBadCredentials();
        }
        return credentials;
    }

    public static void throwBadCredentials() {
        throw new InvalidUserDataException("You must enter username and password to proceed.");
    }

}
