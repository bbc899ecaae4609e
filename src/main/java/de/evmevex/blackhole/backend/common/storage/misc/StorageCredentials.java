/*
 * Read-only holder for the database connection and pool settings; Lombok generates a getter per
 * field and one constructor that takes all eight values in declaration order.
 */
package de.evmevex.blackhole.backend.common.storage.misc;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The SQL server's address (host:port), database, login and pool settings.
 */
@Getter
@AllArgsConstructor
public class StorageCredentials {

    private final String address;
    private final String database;
    private final String username;
    private final String password;
    private final int maximumPoolSize;
    private final int minimumIdle;
    private final int maximumLifetime;
    private final int connectionTimeout;
}
