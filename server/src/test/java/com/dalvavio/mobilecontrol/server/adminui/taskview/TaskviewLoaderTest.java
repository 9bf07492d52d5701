/*
 * Checks that the task view filter compares a transition's status against a bound list parameter.
 * The loader gets a real TaskViewLoaderHelper and is switched into task view mode with a
 * finished-transition age limit. getFilters then builds its predicates against a mocked
 * CriteriaBuilder and Root, and the test verifies that status.in received the ParameterExpression
 * that cb.parameter(List.class) created.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskview;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition_;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Root;

import org.junit.Test;

public class TaskviewLoaderTest {

    @Test
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void theFinishedStatesOfTheTaskViewAreTheBoundParameter() throws Exception {
        TaskviewLoader loader = new TaskviewLoader();
        // The helper is private and has no setter, so it is set by reflection, and it is a real
        // object so that its filter logic runs.
        Field helper = TaskviewLoader.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(loader, new TaskViewLoaderHelper());
        // Task view mode and a maximum age together select the path that filters finished
        // transitions.
        loader.setTaskView(true);
        loader.setMaxAgeOfFinishedTransitions(new Date());
        CriteriaBuilder cb = mock(CriteriaBuilder.class);
        ParameterExpression<List> states = mock(ParameterExpression.class);
        // Any list parameter the loader asks for is this one mock, which lets the verify below
        // recognise it.
        when(cb.parameter(List.class)).thenReturn(states);
        Root<Transition> root = mock(Root.class);
        Path<Integer> status = mock(Path.class);
        // Only the status attribute is stubbed; other attribute lookups on the root return null.
        when(root.get(Transition_.status)).thenReturn(status);

        // A null third argument and an empty map mean that no additional filter input is supplied.
        loader.getFilters(cb, root, null, new HashMap<>());

        // The states have to arrive as this bound parameter; a literal collection passed to in()
        // would not match.
        verify(status).in(states);
    }
}
