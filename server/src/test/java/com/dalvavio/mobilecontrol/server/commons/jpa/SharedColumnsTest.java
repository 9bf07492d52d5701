/*
 * Checks that a column mapped by both persistence units gets the same SQL type in each, so the
 * table looks the same whichever unit's schema update creates it. For each unit, the test builds
 * Hibernate metadata from the compiled classes and caches it in UNITS. It then finds the table by
 * name and asks for the column's SQL type under the MariaDB 10.3 dialect.
 */
package com.dalvavio.mobilecontrol.server.commons.jpa;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.persistence.Converter;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.MappedSuperclass;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataBuilder;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.dialect.MariaDB103Dialect;
import org.hibernate.mapping.Table;
import org.junit.Test;

/** A column that both persistence units map gets one type, whichever unit creates its table first. */
public class SharedColumnsTest {

    private static final String COMMONS = "com.dalvavio.mobilecontrol.server.commons.";
    /**
     * Keyed by the commons flag, true for the commons unit and false for the other; each unit's
     * metadata is built once and reused across tests.
     */
    private static final Map<Boolean, Metadata> UNITS = new HashMap<>();

    @Test
    public void appReputationPlatform() throws Exception {
        assertSameType("appreputation", "platform");
    }

    @Test
    public void devicePropertyKey() throws Exception {
        assertSameType("deviceproperty", "propertykey");
    }

    private static void assertSameType(String table, String column) throws Exception {
        // The table.column text names the column in a failure message.
        assertEquals(table + "." + column, columnType(false, table, column), columnType(true, table, column));
    }

    private static String columnType(boolean commons, String table, String column) throws Exception {
        if (!UNITS.containsKey(commons)) {
            UNITS.put(commons, unit(commons));
        }
        Metadata metadata = UNITS.get(commons);
        for (Table mapped : metadata.collectTableMappings()) {
            if (mapped.getName().equals(table)) {
                // The dialect turns the mapped type into the SQL type text a DDL statement would
                // use, so both units are compared as the database sees them.
                return mapped.getColumn(Identifier.toIdentifier(column)).getSqlType(new MariaDB103Dialect(), metadata);
            }
        }
        // A table missing from a unit fails the test with the table's name.
        throw new AssertionError(table);
    }

    // smc_commons_jpa maps the entities of server.commons, smc_jpa those of the other packages, as their jars hold them
    private static Metadata unit(boolean commons) throws Exception {
        // Classes are found by walking the location that holds Base, taken from its code source,
        // so that location must be a directory for the package path and Files.walk below to
        // resolve.
        Path root = Paths.get(Base.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        MetadataSources sources = new MetadataSources(new StandardServiceRegistryBuilder()
                .applySetting("hibernate.dialect", MariaDB103Dialect.class.getName())
                .applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false").build());
        MetadataBuilder builder = sources.getMetadataBuilder();
        try (Stream<Path> files = Files.walk(root.resolve("com/dalvavio/mobilecontrol/server"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // A relative file path becomes a dotted name ending in .class, and the prefix
                // check then sorts each class into one of the two units.
                String name = root.relativize(file).toString().replace('/', '.');
                if (!name.endsWith(".class") || name.startsWith(COMMONS) != commons) {
                    continue;
                }
                // Strips the six characters of ".class" and loads the class without initializing
                // it, so no static initializer runs.
                Class<?> type = Class.forName(name.substring(0, name.length() - 6), false, Base.class.getClassLoader());
                if (type.isAnnotationPresent(Entity.class) || type.isAnnotationPresent(MappedSuperclass.class)
                        || type.isAnnotationPresent(Embeddable.class)) {
                    sources.addAnnotatedClass(type);
                } else if (type.isAnnotationPresent(Converter.class)) {
                    // Converters are registered with the builder and not as annotated classes, so
                    // columns that use them get the converter's type.
                    builder.applyAttributeConverter((Class) type);
                }
            }
        }
        return builder.build();
    }
}
