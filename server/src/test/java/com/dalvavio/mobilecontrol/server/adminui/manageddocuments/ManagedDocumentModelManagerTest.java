/*
 * Checks that pressing save twice on the managed document editor, while the service refuses every
 * save, does not add the operating systems to the document again. The test fills each @Inject
 * field of ManagedDocumentModelManager by its type. A Logger field gets a real logger and a
 * SessionParams field a new real instance. The stubbed session information and document service go
 * into their own fields, and every other field gets a plain mock. The editor starts in edit mode
 * with one operating system offered, no device groups, and a document whose own OS list is empty.
 */
package com.dalvavio.mobilecontrol.server.adminui.manageddocuments;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocument;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocumentService;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.session.SessionParams;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;

import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Test;

/** The managed document editor: a save refused by the service and pressed again. */
public class ManagedDocumentModelManagerTest {

    private abstract static class CurrentFacesContext extends FacesContext {
        /**
         * setCurrentInstance is protected on FacesContext, so this abstract subclass exists only
         * to call it.
         */
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    // a second save after a refused one still assigns every operating system
    @Test
    public void aSecondSaveKeepsTheOperatingSystems() throws Exception {
        ExternalContext external = mock(ExternalContext.class);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        // Every role check answers true, so permission checks do not stop the save.
        when(external.isUserInRole(anyString())).thenReturn(true);
        FacesContext faces = mock(FacesContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        CurrentFacesContext.set(faces);
        SessionInformation session = mock(SessionInformation.class);
        // The session information reports true for this check; all its other calls get Mockito
        // defaults.
        when(session.isMtaWorkingInMtaAccount()).thenReturn(true);
        ManagedDocumentService documents = mock(ManagedDocumentService.class);
        // Every save fails with NonUniqueException, so each onSave goes through the refusal path.
        doThrow(new NonUniqueException("duplicate")).when(documents).save(any(), any());
        ManagedDocumentModelManager manager = new ManagedDocumentModelManager();
        for (Field field : ManagedDocumentModelManager.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(Inject.class)) {
                field.setAccessible(true);
                field.set(manager, field.getType() == Logger.class ? Logger.getLogger(getClass())
                        : field.getType() == SessionParams.class ? new SessionParams()
                        : field.getType() == SessionInformation.class ? session
                        : field.getType() == ManagedDocumentService.class ? documents : mock(field.getType()));
            }
        }
        MdmFile file = new MdmFile();
        file.setSize(1L);
        ManagedDocument document = new ManagedDocument();
        document.setMdmFile(file);
        // A mutable empty list, so whatever the manager adds to the document's operating systems
        // lands here and can be counted afterwards.
        document.setOss(new ArrayList<>());
        manager.setManagedDocument(document);
        manager.setEditMode(true);
        manager.setSelectedDeviceGroupIds(new ArrayList<>());
        manager.deviceGroups = new ArrayList<>();
        // The one operating system offered by the editor, which each save assigns to the document.
        manager.oss = new ArrayList<>(Collections.singletonList(new Os()));

        manager.onSave();
        // The second press repeats the same refused save on the same document object.
        manager.onSave();

        // Exactly one entry must remain; two would mean the second save appended the same
        // operating system again.
        assertEquals(1, document.getOss().size());
    }
}
