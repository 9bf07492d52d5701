package com.dalvavio.mobilecontrol.server.commons.jpa;

import java.util.Map;

import org.hibernate.tool.schema.internal.HibernateSchemaManagementTool;
import org.hibernate.tool.schema.spi.SchemaMigrator;

/**
 * Hibernate's schema tool, whose schema updates run one at a time: both persistence units (smc_jpa and
 * smc_commons_jpa, each naming this class as hibernate.schema_management_tool) update the same tables of one
 * database, and their DDL statements at once can wait on each other's table locks for good.
 */
public class SerialSchemaManagementTool extends HibernateSchemaManagementTool {

    private static final Object LOCK = new Object();

    @Override
    public SchemaMigrator getSchemaMigrator(Map options) {
        SchemaMigrator migrator = super.getSchemaMigrator(options);
        return (metadata, executionOptions, targetDescriptor) -> {
            synchronized (LOCK) {
                migrator.doMigration(metadata, executionOptions, targetDescriptor);
            }
        };
    }
}
