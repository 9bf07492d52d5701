/*
 * Checks the health REST application: the resource set it serves, the alive check answering 200
 * without any setup, and the error check answering according to whether a database connection can
 * be obtained.
 */
package com.dalvavio.mobilecontrol.server.health;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.health.alivecheck.HealthInterface;
import com.dalvavio.mobilecontrol.server.health.errorcheck.ErrorInterface;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;

import javax.sql.DataSource;

import org.junit.Test;

public class HealthApplicationTest {

    @Test
    public void servesTheAliveAndTheErrorCheck() {
        assertEquals(new HashSet<>(Arrays.asList(HealthInterface.class, ErrorInterface.class)),
                new HealthApplication().getClasses());
        assertEquals(200, new HealthInterface().getStatus().getStatus());
    }

    @Test
    public void errorCheckFollowsTheDatabase() throws Exception {
        DataSource dataSource = mock(DataSource.class);
        Connection connection = mock(Connection.class);
        // The first getConnection gives a connection that isValid(5) reports as valid, so the
        // first check answers 200. The second call throws SQLException, so the next check answers
        // 503. This shows that every getStatus call asks the data source again.
        when(dataSource.getConnection()).thenReturn(connection).thenThrow(new SQLException("down"));
        when(connection.isValid(5)).thenReturn(true);
        ErrorInterface check = new ErrorInterface();
        // The private dataSource field is filled by reflection because the check is created with
        // new.
        Field field = ErrorInterface.class.getDeclaredField("dataSource");
        field.setAccessible(true);
        field.set(check, dataSource);

        assertEquals(200, check.getStatus().getStatus());
        assertEquals(503, check.getStatus().getStatus());
    }
}
