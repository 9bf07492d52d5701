/*
 * Checks that the file cleaner deletes only MDM files that are not referenced, here by macOS
 * policies and their revisions. Every named query of MdmFile that the DAO creates with a Long
 * result type is parsed by Hibernate's HQL parser, so a syntax error fails the test, and the mock
 * answers with the id list registered for the entity in the query's FROM clause. With files 1, 2
 * and 3, a policy holding 1 and a revision holding 2, only file 3 may be deleted. The deletion
 * itself is stubbed out on a spy of the real DAO.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyRevision;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileDAO;

import antlr.collections.AST;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.TypedQuery;

import org.hibernate.hql.internal.antlr.HqlTokenTypes;
import org.hibernate.hql.internal.ast.HqlParser;
import org.junit.Test;

/**
 * The DAO's named queries are read by Hibernate's HQL parser, and each returns the file ids of the entity it selects
 * from.
 */
public class MDMFileCleanerTest {

    @Test
    @SuppressWarnings("unchecked")
    public void filesOfMacOsPoliciesAndTheirRevisionsAreKept() throws Exception {
        Map<String, String> jpql = new HashMap<>();
        for (NamedQuery namedQuery : MdmFile.class.getAnnotation(NamedQueries.class).value()) {
            jpql.put(namedQuery.name(), namedQuery.query());
        }
        // Keyed by simple entity name as written in the query; an entity with no entry yields an
        // empty list.
        Map<String, List<Long>> ids = new HashMap<>();
        ids.put(MdmFile.class.getSimpleName(), Arrays.asList(1L, 2L, 3L));
        ids.put(MacOsPolicy.class.getSimpleName(), Arrays.asList(1L));
        ids.put(MacOsPolicyRevision.class.getSimpleName(), Arrays.asList(2L));
        EntityManager em = mock(EntityManager.class);
        when(em.createNamedQuery(anyString(), eq(Long.class))).thenAnswer(created -> {
            HqlParser parser = HqlParser.getInstance(jpql.get(created.getArgument(0)));
            // The parser collects syntax errors in its handler, and throwQueryException raises
            // them here; without that call a broken query would pass.
            parser.statement();
            parser.getParseErrorHandler().throwQueryException();
            TypedQuery<Long> query = mock(TypedQuery.class);
            // A fresh ArrayList is returned on each call, since Arrays.asList lists are fixed-size
            // and would throw UnsupportedOperationException if the cleaner removed from them.
            when(query.getResultList()).thenReturn(
                new ArrayList<>(ids.getOrDefault(entity(parser.getAST()), Collections.emptyList())));
            return query;
        });
        // doReturn leaves the real query methods in place and does not invoke the real delete,
        // which when(...) would do while stubbing.
        MdmFileDAO dao = spy(new MdmFileDAO());
        dao.setEntityManager(em);
        doReturn(null).when(dao).deleteMdmFileAndSegmentsById(anyLong());
        MDMFileCleaner cleaner = new MDMFileCleaner();
        Field field = MDMFileCleaner.class.getDeclaredField("mdmFileDAO");
        field.setAccessible(true);
        field.set(cleaner, dao);

        cleaner.cleanUpMdmFiles();

        verify(dao).deleteMdmFileAndSegmentsById(3L);
        // Together with the line above: exactly one deletion in total, and it is of id 3.
        verify(dao, times(1)).deleteMdmFileAndSegmentsById(anyLong());
    }

    /**
     * Walks siblings and then children depth-first, returning the first child's text of the first
     * RANGE node, e.g. "MdmFile" for "select f.id from MdmFile f"; returns null if there is no
     * RANGE node.
     */
    private static String entity(AST node) {
        for (; node != null; node = node.getNextSibling()) {
            String found = node.getType() == HqlTokenTypes.RANGE ? node.getFirstChild().getText()
                : entity(node.getFirstChild());
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
