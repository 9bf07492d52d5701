/*
 * Checks that CentralImportDAO.saveFinal hands an AndroidIotPolicy found among the imported
 * entities to AndroidIotPolicyDAO.save, together with the acting user name. The DAO is a Mockito
 * spy, so its own getById and persistOrMerge return the prepared import. Its private collaborator
 * DAOs are replaced by mocks through reflection.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicyDAO;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** A central import saves the Android IoT policies it carries. */
public class CentralImportDAOTest {

    @Test
    public void saveFinalSavesAnAndroidIotPolicy() throws Exception {
        CentralImportDAO dao = spy(new CentralImportDAO());
        AndroidIotPolicyDAO androidIotPolicyDAO = mock(AndroidIotPolicyDAO.class);
        set(dao, "androidIotPolicyDAO", androidIotPolicyDAO);
        set(dao, "customerDAO", mock(CustomerDAO.class));
        CentralImport centralImport = new CentralImport();
        // doReturn stubs the spy without running the real getById and persistOrMerge during
        // stubbing, which when(...) would do.
        doReturn(centralImport).when(dao).getById(any());
        doReturn(centralImport).when(dao).persistOrMerge(any(CentralImport.class), any());
        AndroidIotPolicy policy = new AndroidIotPolicy();
        Map<String, HasId> entities = new HashMap<>();
        entities.put("p1", policy);

        dao.saveFinal(centralImport, null, entities, Collections.emptyList(), new Customer(), "admin");

        // verify without a count requires exactly one save of this policy, with admin as the user.
        verify(androidIotPolicyDAO).save(policy, "admin");
    }

    /**
     * Writes a private field declared on CentralImportDAO itself, not on a superclass.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = CentralImportDAO.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
