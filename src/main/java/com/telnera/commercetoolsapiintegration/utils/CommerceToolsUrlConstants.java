/*
 * Holds shared string keys: the anonymous-id and "me" path names, the OAuth grant_type parameter
 * and its values, and the isMigrated custom-field name.
 */
package com.telnera.commercetoolsapiintegration.utils;

public class CommerceToolsUrlConstants {
    public static final String ANONYMOUS_ID = "anonymousId";
    public static final String ME_PATH_SEGMENT = "me";
    public static final String GRANT_TYPE = "grant_type";
    public static final String GRANT_TYPE_PWD = "password";
    public static final String GRANT_TYPE_CC = "client_credentials";
    public static final String MIGRATED_FLAG = "isMigrated";
}
