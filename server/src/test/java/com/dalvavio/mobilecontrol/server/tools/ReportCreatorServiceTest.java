/*
 * Builds ReportCreatorService over a chain of JDBC mocks: the InitialContext lookup gives a
 * DataSource, then a Connection, a PreparedStatement and a ResultSet with metadata. It checks the
 * CSV bytes that createCsvReportFromDbView produces for one row whose value contains a double
 * quote.
 */
package com.dalvavio.mobilecontrol.server.tools;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

/**
 * The CSV reports the admin UI offers for download.
 */
public class ReportCreatorServiceTest {

    @Test
    public void aQuoteInAValueIsDoubledInTheCsv() throws Exception {
        InitialContext context = mock(InitialContext.class);
        DataSource dataSource = mock(DataSource.class);
        Connection connection = mock(Connection.class);
        PreparedStatement statement = mock(PreparedStatement.class);
        ResultSet result = mock(ResultSet.class);
        ResultSetMetaData meta = mock(ResultSetMetaData.class);
        when(context.lookup("java:/smc_jpa")).thenReturn(dataSource);
        when(dataSource.getConnection()).thenReturn(connection);
        // anyString keeps the test independent of the SQL text the service builds.
        when(connection.prepareStatement(anyString())).thenReturn(statement);
        when(statement.executeQuery()).thenReturn(result);
        when(result.getMetaData()).thenReturn(meta);
        // The view has two columns, Name and CustomerID, but the expected CSV contains only Name.
        // The CustomerID column is left out of the output.
        when(meta.getColumnCount()).thenReturn(2);
        when(meta.getColumnName(1)).thenReturn("Name");
        when(meta.getColumnName(2)).thenReturn("CustomerID");
        // next returns true once and then false, giving exactly one data row.
        when(result.next()).thenReturn(true, false);
        when(result.getObject(1)).thenReturn("Bob's 7\" tablet");
        when(result.getObject(2)).thenReturn(1L);

        byte[] csv = new ReportCreatorService(context, "java:/smc_jpa").createCsvReportFromDbView(1L, "report_devices",
                null, null);

        // Each value is wrapped in double quotes and an inner double quote is doubled, so 7"
        // becomes 7"". The single quote passes through unchanged, each row ends with \n, and the
        // bytes are UTF-8.
        assertEquals("\"Name\"\n\"Bob's 7\"\" tablet\"\n", new String(csv, StandardCharsets.UTF_8));
    }
}
