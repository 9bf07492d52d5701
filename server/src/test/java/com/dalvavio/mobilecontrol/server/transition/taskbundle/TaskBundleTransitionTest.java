/*
 * Checks that TaskBundleTransition.addTaskBundleTask stores the given position, here 3, on the
 * task it adds to an otherwise empty bundle.
 */
package com.dalvavio.mobilecontrol.server.transition.taskbundle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TaskBundleTransitionTest {

    @Test
    public void addedTaskTakesTheGivenPosition() {
        TaskBundleTransition bundle = new TaskBundleTransition();
        TaskBundleTransitionTask task = new TaskBundleTransitionTask();

        bundle.addTaskBundleTask(3, task);

        assertEquals(Integer.valueOf(3), task.getPosition());
    }
}
