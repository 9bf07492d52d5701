/*
 * Lists task bundles for the caller's customer and a given platform, either all of them or, in one
 * method, with the compliance flag set to true, and converts them into response objects. Each
 * method resolves login data from the token, logs the request, and queries TaskBundleList. It logs
 * PersistenceOperationException and ConcurrentModificationException and rethrows them as
 * IllegalStateException with the cause kept. Every result is built with the caller's customer id,
 * so the editable flag reflects whether that customer owns the bundle.
 */
package com.dalvavio.mobilecontrol.server.rs.taskbundle;

import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleList;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RSTaskBundleBean {

    @Inject
    private Logger logger;

    @Inject
    private TaskBundleList taskBundleList;

    @Inject
    private LoginBean login;

    @PostConstruct
    private void init() {
        // Debug traces for the container lifecycle only, with no other setup.
        logger.debug("init()");
    }

    @PreDestroy
    private void destroy() {
        logger.debug("destroy()");
    }

    public List<RSTaskBundleResult> getListOfUseableAsComplianceAction(
            String authToken, OsPlatform platform) {

        List<TaskBundle> tmpList;

        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(
                loginData + " get list of taskBundles for specific platform and complianceAction flag");
        try {
            // The flag argument is passed as true. Results are limited to the caller's customer id
            // and the requested platform.
            tmpList = taskBundleList.listForCompliance(loginData.getCustomerId(), platform, true);
        } catch (PersistenceOperationException e) {
            logger.error("a database error occured while retrieving " + "taskBundleList for specific platform and complianceAction flag", e);
            // Both checked failures become the same unchecked exception, so callers cannot tell a
            // database error from a concurrency conflict except through the cause.
            throw new IllegalStateException("taskBundleList for specific platform and complianceAction flag could not be retrieved", e);
        } catch (ConcurrentModificationException e) {
            logger.error("a concurrency issue occured while retrieving " + "taskBundleList for specific platform and complianceAction flag", e);
            throw new IllegalStateException("taskBundleList for specific platform and complianceAction flag could not be retrieved", e);
        }

        // Presized to the query result, which is mapped one to one.
        List<RSTaskBundleResult> result = new ArrayList<>(tmpList.size());
        for (TaskBundle rcsMoTaskBundle : tmpList) {
            // Example: a caller of customer 5 gets editable true for bundles owned by customer 5
            // and false for a bundle owned by customer 7.
            result.add(new RSTaskBundleResult(rcsMoTaskBundle, loginData.getCustomerId()));
        }

        return result;
    }

    public List<RSTaskBundleResult> getList(String authToken, OsPlatform platform) {

        List<TaskBundle> tmpList;

        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " get list of taskBundles for specific platform");
        try {
            // Same flow as the compliance variant but without the flag, so every bundle the list
            // returns for this customer and platform is included.
            tmpList = taskBundleList.list(loginData.getCustomerId(), platform);
        } catch (PersistenceOperationException e) {
            logger.error("a database error occured while retrieving taskBundleList for specific platform", e);
            throw new IllegalStateException("taskBundleList for specific platform could not be retrieved", e);
        } catch (ConcurrentModificationException e) {
            logger.error("a concurrency issue occured while retrieving taskBundleList for specific platform", e);
            throw new IllegalStateException("taskBundleList for specific platform could not be retrieved", e);
        }

        List<RSTaskBundleResult> result = new ArrayList<>(tmpList.size());
        for (TaskBundle rcsMoTaskBundle : tmpList) {
            result.add(new RSTaskBundleResult(rcsMoTaskBundle, loginData.getCustomerId()));
        }

        return result;
    }

}
