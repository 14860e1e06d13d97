/*
 * Shared constants for the MySQL layer: the bookkeeping schema with its credential, proxy and host
 * tables, separators, deployment property keys, HTTP methods and headers, and blob store
 * identifiers. MyDriver implements this interface so it can use the table names unqualified.
 */
package com.zenlafen.mysql.api;

public interface MyLiterals {
    public static final String COLUMN_OBJECT = "o_value";
    public static final String COLUMN_KEY    = "o_key";
    
    /**
     * Every bookkeeping query in MyDriver puts this schema name before its table, e.g.
     * ff_database.ff_credential.
     */
    public static final String DATABASE = "ff_database";
    public static final String COLLECTION_CREDENTIAL  = "ff_credential";
    public static final String COLLECTION_PROXY  = "ff_proxy";
    public static final String COLLECTION_HOST = "ff_host";
    
    public static final String VALUE_COLON = ":";
    public static final String VALUE_DOT = ".";
    public static final String VALUE_SLASH = "/";
    
    public static final String PROPERTY_ZENLAFEN_DEPLOY_DIRECTORY = "com.zenlafen.system.deploy.directory";
    public static final String DEPLOYMENT_DIRECTORY_STORE = "store";
    
    public static final String HTTP_ACTION_GET = "GET";
    public static final String HTTP_ACTION_POST = "POST";

    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
    
    public static final String URI_FILE = "file";
    /**
     * Defined as URI_FILE, so the file blob store name always equals the file URI scheme.
     */
    public static final String BLOB_STORE_FILE = URI_FILE;
    
    public static final String ENV_PRODUCTION = "production";
    
}
