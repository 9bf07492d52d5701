/*
 * Checks the consistency rules for an Android task bundle being edited. Each case fills a fresh
 * bundle with tasks and expects checkTaskbundleConsistency to accept or refuse it. A mocked
 * FacesContext with an empty session map is installed on the thread before each test and removed
 * afterwards. This is because the thread's current FacesContext is static state that would
 * otherwise carry over into later tests.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskbundle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.util.HashMap;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AndroidTaskBundleModelManagerTest {

    private final AndroidTaskBundleModelManager manager = new AndroidTaskBundleModelManager();

    @Before
    public void setUp() {
        FacesContext context = mock(FacesContext.class);
        ExternalContext externalContext = mock(ExternalContext.class);
        when(context.getExternalContext()).thenReturn(externalContext);
        when(externalContext.getSessionMap()).thenReturn(new HashMap<>());
        CurrentFacesContext.set(context);
        // Each test starts from an empty bundle, and the cases below replace it before building
        // the next, so tasks from one case never count in another.
        manager.tmpTaskBundle = new TaskBundle();
    }

    @After
    public void tearDown() {
        // Clears the thread's FacesContext so no later test runs against this mock.
        CurrentFacesContext.set(null);
    }

    @Test
    public void androidForWorkRulesOfTheBundle() {
        // an Android for Work enrollment takes approved apps, not plain apps
        addTask(TransitionType.enroll, null).setProperty("isAfwEnrollment", "1", "test");
        addTask(TransitionType.install_app, new App());
        assertFalse(manager.checkTaskbundleConsistency());

        // a plain enrollment takes plain apps
        manager.tmpTaskBundle = new TaskBundle();
        // This is a fresh bundle, so only these two tasks decide the outcome.
        addTask(TransitionType.enroll, null);
        addTask(TransitionType.install_app, new App());
        assertTrue(manager.checkTaskbundleConsistency());

        // device owner and profile owner policies never stand in one bundle
        manager.tmpTaskBundle = new TaskBundle();
        addTask(TransitionType.install_profile, profile(AndroidProfileType.ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION));
        addTask(TransitionType.install_profile, profile(AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION));
        assertFalse(manager.checkTaskbundleConsistency());
    }

    /**
     * Appends a task with the given transition to the current bundle and returns it, so the caller
     * can still set properties on it. The managed object may be null, as it is for the enrollment.
     */
    private TaskBundleTask addTask(TransitionType type, ManagedObject object) {
        TaskBundleTask task = new TaskBundleTask();
        task.setTransitionType(type);
        task.setManagedObject(object);
        manager.tmpTaskBundle.addTaskBundleTask(task);
        return task;
    }

    /**
     * Builds a profile with only its type set, because the type is the one thing that differs
     * between the two conflicting profiles.
     */
    private static AndroidProfile profile(AndroidProfileType type) {
        AndroidProfile profile = new AndroidProfile();
        profile.setAndroidProfileType(type);
        return profile;
    }

    /** Sets the FacesContext of the thread, which the beans' messages go through. */
    abstract static class CurrentFacesContext extends FacesContext {
        /**
         * setCurrentInstance is protected and static in FacesContext, so it is reached through
         * this abstract subclass, which is never instantiated.
         */
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }
}
