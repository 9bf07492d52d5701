package com.dalvavio.mobilecontrol.server.session.service.mdmuser;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUserDAO;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.lang3.StringUtils;

/**
 * Admin users as the session's current customer may see them.
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class MdmUserService implements Serializable {

    private static final long serialVersionUID = 2216731574032155907L;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private MdmUserDAO mdmUserDAO;

    /** A user of the current customer. */
    public MdmUser get(Long mdmUserId, Object... collectionsToFetch) {
        return mdmUserDAO.getByIdWithOwnerCheck(mdmUserId, sessionInformation.getCurrentCustomerId(),
                collectionsToFetch);
    }

    /** A user of the MTA customer; only an MTA account may ask. */
    public MdmUser getMtaUser(Long mdmUserId, Object... collectionsToFetch) {
        if (!sessionInformation.isMtaAccount()) {
            throw new SecurityException("non mta cannot query mta user");
        }
        return mdmUserDAO.getById(mdmUserId, collectionsToFetch);
    }

    /** The distinct, non-blank email addresses of the current customer's users; the list may be changed. */
    public List<String> listDistinctEmailSuggestions() throws PersistenceOperationException {
        return mdmUserDAO.listByCustomerId(sessionInformation.getCurrentCustomerId()).stream()
                .map(MdmUser::getEmail).filter(StringUtils::isNotBlank).distinct()
                .collect(Collectors.toList());
    }
}
