package de.evmevex.blackhole.backend.common.storage.implementation.sql.hikari;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import de.evmevex.blackhole.backend.common.storage.misc.StorageCredentials;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A HikariCP pool for one JDBC driver; the subclasses name the driver and the URL scheme.
 */
public abstract class HikariConnectionFactory {

    private final StorageCredentials credentials;
    private HikariDataSource dataSource;

    protected HikariConnectionFactory(StorageCredentials credentials) {
        this.credentials = credentials;
    }

    protected abstract String getDriverClassName();

    protected abstract String getScheme();

    /**
     * Starts the pool; it connects on the first getConnection, which throws when the server
     * cannot be reached or refuses the login.
     */
    public void init() {
        HikariConfig config = new HikariConfig();
        config.setPoolName("EvmeVex-" + getScheme());
        config.setDriverClassName(getDriverClassName());
        config.setJdbcUrl("jdbc:" + getScheme() + "://" + credentials.getAddress() + "/" + credentials.getDatabase());
        config.setUsername(credentials.getUsername());
        config.setPassword(credentials.getPassword());
        config.setMaximumPoolSize(credentials.getMaximumPoolSize());
        config.setMinimumIdle(credentials.getMinimumIdle());
        config.setMaxLifetime(credentials.getMaximumLifetime());
        config.setConnectionTimeout(credentials.getConnectionTimeout());
        config.setInitializationFailTimeout(-1);
        dataSource = new HikariDataSource(config);
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }
}
