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

import org.apache.commons.lang3.text.WordUtils;

/**
 * Reads run without a transaction by default. Only save and createDefaultPciHipaaOss override that
 * attribute.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
// ------------ bean level interceptors ---------------
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class OsDAO extends AbstractDAO<Os> {

    /**
     * Gets the default OS for the specified {@link OsPlatform}.
     *
     * @param platform the os platform
     * @throws PersistenceOperationException
     * @throws ObjectNotFoundException
     * @throws NonUniqueException
     */
    public Os getDefault(OsPlatform platform) throws PersistenceOperationException,
            ObjectNotFoundException, NonUniqueException {

        TypedQuery<Os> tq = em.createNamedQuery("OS.selectDefaultOs", Os.class);
        tq.setParameter("param1", platform);

        // JPA throws here if the query matches no row or more than one row, so a platform needs
        // exactly one default OS.
        return tq.getSingleResult();
    }

    /**
     * Returns a list of {@link Os}'s supported by the specified {@link OsPlatform}.
     *
     * @param platform the os platform
     * @throws PersistenceOperationException
     */
    public List<Os> list(OsPlatform platform) throws PersistenceOperationException {

        TypedQuery<Os> tq = em.createNamedQuery("Os.selectAllForPlatform", Os.class);
        tq.setParameter("param1", platform);

        return tq.getResultList();
    }

    /**
     * Returns a list of {@link Os}'s with given platform and version.
     *
     * @param platform the os platform
     * @param version  version of os
     * @return list of matching OSs
     * @throws PersistenceOperationException
     */
    public List<Os> listByPlatformAndVersion(OsPlatform platform, String version) throws PersistenceOperationException {

        TypedQuery<Os> tq = em.createNamedQuery("Os.selectByVersionAndPlatform", Os.class);
        tq.setParameter("param1", platform);
        tq.setParameter("param2", version);

        return tq.getResultList();
    }

    /**
     * Returns a list of all {@link Os}'s.
     *
     * @throws PersistenceOperationException
     */
    public List<Os> list() throws PersistenceOperationException {

        TypedQuery<Os> tq = em.createNamedQuery("Os.selectAllOs", Os.class);

        return tq.getResultList();
    }

    /**
     * Saves the specified {@link Os} object to the database.
     *
     * @param os the {@link Os} to update
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void save(Os os, String modifier) {
        // REQUIRES_NEW only takes effect when the container proxy calls this method. The direct
        // call from createOs runs in the caller's transaction.
        persistOrMerge(os, modifier);
    }

    // REQUIRED joins the caller's transaction or starts one, so all default OS rows created below
    // commit or roll back together.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void createDefaultPciHipaaOss(String modifier) {

        TypedQuery<Os> tq = em.createNamedQuery("Os.select_defualt_pci_hipaa", Os.class);

        boolean foundAndroid = false;
        boolean foundIos = false;
        boolean foundWinPhone = false;
        boolean foundWinDesktop = false;

        // Any number of matching rows for a platform counts as found. Duplicates are harmless, and
        // only platforms with no row get a default.
        for (Os os : tq.getResultList()) {
            if (OsPlatform.android.equals(os.getPlatform())) {
                foundAndroid = true;
            }
            if (OsPlatform.ios.equals(os.getPlatform())) {
                foundIos = true;
            }
            if (OsPlatform.windowsphone.equals(os.getPlatform())) {
                foundWinPhone = true;
            }
            if (OsPlatform.windowsdesktop.equals(os.getPlatform())) {
                foundWinDesktop = true;
            }
        }

        // The defaults are Android 5.0, and 10.0 for iOS, Windows Phone and Windows Desktop.
        if (!foundAndroid) {
            createOs(OsPlatform.android, "5.0", modifier);
        }

        if (!foundIos) {
            createOs(OsPlatform.ios, "10.0", modifier);
        }

        if (!foundWinPhone) {
            createOs(OsPlatform.windowsphone, "10.0", modifier);
        }

        if (!foundWinDesktop) {
            createOs(OsPlatform.windowsdesktop, "10.0", modifier);
        }

    }

    private void createOs(OsPlatform platform, String version, String modifier) {
        Os os = new Os();
        os.setPlatform(platform);
        os.setVersion(version);
        // WordUtils.capitalize upper-cases only the first letter of each word, so "android" with
        // "5.0" gives "Android 5.0".
        os.setName(WordUtils.capitalize(platform.toString()) + " " + version);
        // This is a plain call on this, so the row is persisted inside the surrounding REQUIRED
        // transaction, not a new one.
        save(os, modifier);
    }


    @Override
    protected Class<Os> getType() {
        return Os.class;
    }
}
