/*
 * Two tests on the revision cleaner. The first stubs the unused-revision id query with 60 ids and
 * the session context's business object with a mock, then checks that cleanUpRevisions hands the
 * ids to that mock in batches of 25, keeping going after a batch throws. The second calls
 * deleteBatchWithNamedQueries directly and checks each query it creates. A native one must be a
 * delete by managedobjectrevisionid on param1, and a JPQL one must parse as a DELETE that mentions
 * param1. It also requires exactly seven query creations per batch.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppRevisionMdmFileRel;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevisionProperty;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleTaskPropertyRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleTaskRevision;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.hibernate.hql.internal.antlr.HqlTokenTypes;
import org.hibernate.hql.internal.ast.HqlParser;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class RevisionCleanerTest {

    @Test
    @SuppressWarnings("unchecked")
    public void unusedRevisionsAreDeletedInBatchesOf25AndAFailedBatchDoesNotStopTheOthers() {
        RevisionCleaner cleaner = new RevisionCleaner();
        // Batches are sent through getBusinessObject, so they land on this mock and the real
        // delete methods never run in this test.
        RevisionCleaner self = mock(RevisionCleaner.class);
        cleaner.em = mock(EntityManager.class);
        cleaner.sc = mock(SessionContext.class);
        // Every unstubbed getter on this mock answers its type's default: false, 0 or null.
        cleaner.systemProperties = mock(SystemProperties.class);
        TypedQuery<Long> unused = mock(TypedQuery.class);
        // 60 ids split as 25 + 25 + 10.
        List<Long> ids = LongStream.rangeClosed(1, 60).boxed().collect(Collectors.toList());
        when(cleaner.em.createNamedQuery("ManagedObjectRevision.list_unused_revision_ids", Long.class)).thenReturn(unused);
        when(unused.getResultList()).thenReturn(ids);
        when(cleaner.sc.getBusinessObject(RevisionCleaner.class)).thenReturn(self);
        // Matching is by List equality, so only the batch holding ids 1 to 25 throws.
        doThrow(new IllegalStateException("locked")).when(self).deleteBatchWithNamedQueries(ids.subList(0, 25));

        cleaner.cleanUpRevisions();

        ArgumentCaptor<List<Long>> batches = ArgumentCaptor.forClass(List.class);
        // The captor records all three calls, the failed one included.
        verify(self, times(3)).deleteBatchWithNamedQueries(batches.capture());
        List<Integer> sizes = new ArrayList<>();
        batches.getAllValues().forEach(batch -> sizes.add(batch.size()));
        assertEquals(Arrays.asList(25, 25, 10), sizes);
        // The tenth id of the third batch is 60, so batches keep the query's order: 51 to 60.
        assertEquals(Long.valueOf(60), batches.getAllValues().get(2).get(9));
        // on-prem backends use the named queries, never the native ones
        verify(self, never()).deleteBatchWithNativeQueries(anyList());
    }

    @Test
    public void everyBatchQueryIsADeleteTheEntitiesDeclareAndBindsTheIds() throws Exception {
        // The JPQL candidates come from the five entities whose named deletes the batch may use,
        // and the native ones only from ManagedObjectRevision.
        Map<String, String> jpql = new HashMap<>();
        for (Class<?> entity : Arrays.asList(ManagedObjectRevision.class, ManagedObjectRevisionProperty.class,
                AppRevisionMdmFileRel.class, TaskBundleTaskPropertyRevision.class, TaskBundleTaskRevision.class)) {
            for (NamedQuery namedQuery : entity.getAnnotation(NamedQueries.class).value()) {
                jpql.put(namedQuery.name(), namedQuery.query());
            }
        }
        Map<String, String> sql = new HashMap<>();
        for (NamedNativeQuery namedQuery : ManagedObjectRevision.class.getAnnotation(NamedNativeQueries.class).value()) {
            sql.put(namedQuery.name(), namedQuery.query());
        }
        RevisionCleaner cleaner = new RevisionCleaner();
        cleaner.em = mock(EntityManager.class);
        // The single-argument overload is answered, and setParameter returns the same mock so that
        // chained calls work.
        when(cleaner.em.createNamedQuery(anyString())).thenAnswer(created -> {
            String name = created.getArgument(0);
            Query query = mock(Query.class);
            when(query.setParameter(anyString(), any())).thenReturn(query);
            if (sql.containsKey(name)) {
                // The native text must be exactly "DELETE FROM <table> WHERE
                // managedobjectrevisionid IN (:param1)", with one word as the table name.
                assertTrue(name, sql.get(name).matches("DELETE FROM \\w+ WHERE managedobjectrevisionid IN \\(:param1\\)"));
                return query;
            }
            // A name found in neither map fails with a message naming it.
            assertTrue("no named query " + name, jpql.containsKey(name));
            HqlParser parser = HqlParser.getInstance(jpql.get(name));
            parser.statement();
            parser.getParseErrorHandler().throwQueryException();
            // The root AST node must be DELETE; a SELECT or UPDATE fails, and param1 has to appear
            // somewhere in the tree.
            assertEquals(name, HqlTokenTypes.DELETE, parser.getAST().getType());
            assertTrue(name, parser.getAST().toStringTree().contains("param1"));
            return query;
        });

        // Two ids are enough, since no query is executed for real.
        cleaner.deleteBatchWithNamedQueries(Arrays.asList(1L, 2L));

        // Adding or removing a delete step changes this count of seven.
        verify(cleaner.em, times(7)).createNamedQuery(anyString());
    }
}
