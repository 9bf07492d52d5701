/*
 * Reads and seeds Os rows through the named queries declared on Os, using the em entity manager
 * inherited from AbstractDAO. The class default is NOT_SUPPORTED, so the reads run without a
 * transaction; save asks for a new one and createDefaultPciHipaaOss requires one. Every container
 * call passes through the debug and DAO exception interceptors. createDefaultPciHipaaOss checks
 * which platforms already have their default compliance OS row and inserts the missing ones
 * through createOs and save.
 */
package com.dalvavio.mobilecontrol.server.commons.os;

import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.TypedQuery;

@Stateless
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = { DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class OsDAO extends AbstractDAO<Os> {

    // getSingleResult fails when no row, or more than one row, has this platform with version
    // "---".
    public Os getDefault(final OsPlatform platform) throws PersistenceOperationException,
            ObjectNotFoundException, NonUniqueException {

        final TypedQuery<Os> tq = em.createNamedQuery(Os.NQ_SELECT_DEFAULT_OS, Os.class);
        tq.setParameter("param1", platform);
        return tq.getSingleResult();
    }

    // Sorted by version as a string, so "10.0" comes before "5.0".
    public List<Os> list(final OsPlatform platform) throws PersistenceOperationException {

        final TypedQuery<Os> tq = em.createNamedQuery(Os.NQ_LIST_FOR_PLATFORM, Os.class);
        tq.setParameter("param1", platform);

        return tq.getResultList();
    }

    // Returns a list rather than one row, so no match gives an empty list and duplicate rows come
    // back as they are.
    public List<Os> listByPlatformAndVersion(final OsPlatform platform, final String version)
            throws PersistenceOperationException {

        final TypedQuery<Os> tq = em.createNamedQuery(Os.NQ_SELECT_BY_VERSION_AND_PLATFORM, Os.class);
        tq.setParameter("param1", platform);
        tq.setParameter("param2", version);

        return tq.getResultList();

    }

    public List<Os> list() throws PersistenceOperationException {
        final TypedQuery<Os> tq = em.createNamedQuery(Os.NQ_SELECT_ALL_OS, Os.class);
        return tq.getResultList();
    }
    
    // With REQUIRES_NEW, a call through the container commits this row on its own, apart from any
    // transaction of the caller.
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void save(final Os os, final String modifier) {
        persistOrMerge(os, modifier);
    }
    
    @TransactionAttribute(value=TransactionAttributeType.REQUIRED)
    public void createDefaultPciHipaaOss(String modifier) {
        // Matches each of the four platforms only at the version given in its HIPAA_PCI constant,
        // so a row for the same platform with another version does not count as found.
        final TypedQuery<Os> tq = em.createNamedQuery(Os.NQ_SELECT_DEFUALT_PCI_HIPAA, Os.class);

        boolean foundAndroid = false;
        boolean foundIos = false;
        boolean foundWinPhone = false;
        boolean foundWinDesktop = false;

        for (Os os : tq.getResultList()) {
            if (OsPlatform.android.equals(os.getPlatform()))
                foundAndroid = true;
            if (OsPlatform.ios.equals(os.getPlatform()))
                foundIos = true;
            if (OsPlatform.windowsphone.equals(os.getPlatform()))
                foundWinPhone = true;
            if (OsPlatform.windowsdesktop.equals(os.getPlatform()))
                foundWinDesktop = true;
        }

        // Only missing platforms are created, so a second run after a successful one adds nothing.
        // Example: if only Android 5.0 exists, rows for iOS, Windows Phone and Windows desktop,
        // each with version "10.0", are created.
        if (!foundAndroid)
            createOs(OsPlatform.android, Os.OS_VERSION_PREFIX_ANDROID, Os.HIPAA_PCI_DEFAULT_OS_VERSION_ANDROID, modifier);
        if (!foundIos)
            createOs(OsPlatform.ios, Os.OS_VERSION_PREFIX_IOS, Os.HIPAA_PCI_DEFAULT_OS_VERSION_IOS, modifier);
        if (!foundWinPhone)
            createOs(OsPlatform.windowsphone, Os.OS_VERSION_PREFIX_WINDOWS_PHONE, Os.HIPAA_PCI_DEFAULT_OS_VERSION_WINDOWSPHONE, modifier);
        if (!foundWinDesktop)
            createOs(OsPlatform.windowsdesktop, Os.OS_VERSION_PREFIX_WINDOWS_DESKTOP, Os.HIPAA_PCI_DEFAULT_OS_VERSION_WINDOWSDESKTOP, modifier);
    }

    protected void createOs(OsPlatform platform, String osPrefix, String version, String modifier) {
        final Os os = new Os();
        os.setPlatform(platform);
        os.setVersion(version);
        // The name is prefix, space, version. Windows desktop gets "Windows 10.0" because its
        // prefix equals the generic "Windows".
        os.setName(osPrefix + " " + version);

        // This is a plain call on the same object, not a call through the container, so save's
        // REQUIRES_NEW does not apply here and the insert joins the transaction of
        // createDefaultPciHipaaOss.
        save(os, modifier);
    }

    @Override
    protected Class<Os> getType() {
        return Os.class;
    }
}
