/*
 * Starts the schema updates of the two persistence units, smc-core and smc-commons, on two threads
 * against a connection provider that blocks, and checks that only one unit waits for a connection
 * at a time. Each unit uses the schema management tool named in its own persistence.xml.
 * BusyDatabase records in UPDATING each thread that asks for a connection and holds it until the
 * test releases the DONE latch. The connection then fails, that unit's update ends, and the other
 * unit may go on. The two static fields are how the test and the provider share state.
 */
package com.dalvavio.mobilecontrol.server.commons.jpa;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.dialect.MariaDB103Dialect;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.hibernate.tool.schema.TargetType;
import org.junit.Test;

/** The schema updates of both persistence units, started at once on a fresh database, run one after the other. */
public class SerialSchemaManagementToolTest {

    /**
     * A concurrent set, since both update threads may add themselves at the same time.
     */
    private static final Set<Thread> UPDATING = ConcurrentHashMap.newKeySet();
    private static final CountDownLatch DONE = new CountDownLatch(1);

    @Test
    public void unitsUpdateTheSchemaOneAtATime() throws Exception {
        Thread core = update("smc-core");
        Thread commons = update("smc-commons");
        // Waits until the first unit reaches the database before measuring anything.
        while (UPDATING.isEmpty()) {
            Thread.sleep(50);
        }
        // One second gives the second unit time to reach the database too, if nothing holds it
        // back.
        Thread.sleep(1000);
        assertEquals("units updating the schema at once", 1, UPDATING.size());
        // Releases the waiting unit, whose connection then fails; the latch stays open, so the
        // second unit fails at once as well.
        DONE.countDown();
        core.join(10000);
        commons.join(10000);
        // Both units asked for a connection in the end, so the second one was held back and not
        // skipped.
        assertEquals(2, UPDATING.size());
    }

    // the unit's schema update with the settings of its persistence.xml, on a database whose first connection stays busy
    private static Thread update(String module) throws Exception {
        // The path is relative to the working directory, which must be the server module.
        String xml = new String(Files.readAllBytes(Paths.get("src/main/ear", module, "META-INF/persistence.xml")), "UTF-8");
        // Reads the tool from the unit's own configuration, so the test follows whatever
        // persistence.xml sets.
        Matcher tool = Pattern.compile("name=\"hibernate.schema_management_tool\"\\s+value=\"([^\"]+)\"").matcher(xml);
        StandardServiceRegistryBuilder settings = new StandardServiceRegistryBuilder()
                .applySetting(AvailableSettings.DIALECT, MariaDB103Dialect.class.getName())
                .applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
                .applySetting(AvailableSettings.CONNECTION_PROVIDER, new BusyDatabase());
        // A unit without the setting runs with Hibernate's default tool.
        if (tool.find()) {
            settings.applySetting(AvailableSettings.SCHEMA_MANAGEMENT_TOOL, tool.group(1));
        }
        StandardServiceRegistry registry = settings.build();
        Thread unit = new Thread(() -> {
            try {
                // Only the database is targeted, so the update tries to connect instead of writing
                // a script.
                new SchemaUpdate().execute(EnumSet.of(TargetType.DATABASE), new MetadataSources(registry).buildMetadata());
            } catch (RuntimeException noDatabase) {
                // the update ends with the connection refused
            }
        });
        unit.start();
        return unit;
    }

    public static class BusyDatabase implements ConnectionProvider {

        @Override
        public Connection getConnection() throws SQLException {
            UPDATING.add(Thread.currentThread());
            try {
                DONE.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that the thread's owner can still see it; the
                // method then fails as usual.
                Thread.currentThread().interrupt();
            }
            throw new SQLException("no database");
        }

        @Override
        public void closeConnection(Connection conn) {
        }

        @Override
        public boolean supportsAggressiveRelease() {
            return false;
        }

        @Override
        public boolean isUnwrappableAs(Class unwrapType) {
            return false;
        }

        @Override
        public <T> T unwrap(Class<T> unwrapType) {
            return null;
        }
    }
}
