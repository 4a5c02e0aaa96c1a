/*
 * The few settings the importer has: its version, the guide's address and the LCG bot's API
 * address. The API address can be pointed at another host with a system property, so the program
 * can run against a stand-in.
 */
package com.lanrovo.importer;

/**
 * Fixed addresses and the build's version.
 */
public final class Config {
    private Config() {}

    /** Opened by the footer's Guide link. */
    public static final String GUIDE_URL = "https://lcg.lanrovo.com/importer/guide";

    /** Overrides {@link #apiUrl()}, e.g. {@code -Dlcg.api.url=http://localhost:8090}. */
    public static final String API_URL_PROPERTY = "lcg.api.url";

    /** The LCG bot's importer API, without a trailing slash. */
    public static String apiUrl() {
        return System.getProperty(API_URL_PROPERTY, "https://lcg.lanrovo.com/api/importer");
    }

    /** The version from the jar's manifest; "dev" when run from classes. */
    public static String version() {
        String v = Config.class.getPackage().getImplementationVersion();
        return v != null ? v : "dev";
    }
}
