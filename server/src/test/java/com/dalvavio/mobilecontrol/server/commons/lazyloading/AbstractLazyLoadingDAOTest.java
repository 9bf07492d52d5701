/*
 * Checks that AbstractLazyLoadingDAO.buildGlobalFilterPredicates adds no predicate for a Long
 * attribute when the global filter text is a decimal. The abstract DAO is mocked with
 * CALLS_REAL_METHODS so the real method runs. getField is stubbed to return a Long-typed attribute
 * for any field.
 */
package com.dalvavio.mobilecontrol.server.commons.lazyloading;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.withSettings;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectCustomerRel_;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.SingularAttribute;

import org.junit.Test;
import org.mockito.Answers;

public class AbstractLazyLoadingDAOTest {

    @Test
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void aDecimalGlobalFilterLeavesLongAttributesOut() {
        // CALLS_REAL_METHODS runs the real code of every unstubbed method of the abstract class.
        AbstractLazyLoadingDAO dao = mock(AbstractLazyLoadingDAO.class, withSettings().defaultAnswer(Answers.CALLS_REAL_METHODS));
        SingularAttribute id = mock(SingularAttribute.class);
        doReturn(Long.class).when(id).getJavaType();
        doReturn(id).when(dao).getField(any());
        List<Predicate> predicates = new ArrayList<>();

        // 1.5 does not parse as a Long, so the attribute must be skipped and the predicate list
        // stays empty.
        dao.buildGlobalFilterPredicates(mock(CriteriaBuilder.class), mock(Root.class), new HashMap<>(), "1.5",
                predicates, ManagedObjectCustomerRel_.class, Collections.emptyList());

        assertTrue(predicates.isEmpty());
    }
}
