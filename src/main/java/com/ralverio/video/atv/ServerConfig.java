/*
 * Names the server environments and picks PROD as the default.
 */
package com.ralverio.video.atv;

/**
 * The server environment the app talks to.
 */
public final class ServerConfig {
    public enum Environment {
        PROD,
        PROD_FT
    }

    public static final Environment DEFAULT_ENVIRONMENT = Environment.PROD;
}
