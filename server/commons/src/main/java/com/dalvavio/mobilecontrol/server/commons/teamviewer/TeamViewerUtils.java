package com.dalvavio.mobilecontrol.server.commons.teamviewer;

import java.util.EnumSet;
import java.util.function.Predicate;

/**
 * Classification of {@link TeamViewerErrorCause}s for the handling of failed TeamViewer requests.
 */
public class TeamViewerUtils {

    /**
     * The TeamViewer setup of the customer is no longer usable (client unknown, token revoked): it has to be
     * revoked and configured again.
     */
    public static final Predicate<TeamViewerErrorCause> FATAL_ERROR =
            EnumSet.of(TeamViewerErrorCause.UNKNOWN_CLIENT_ID, TeamViewerErrorCause.TOKEN_REVOKED)::contains;

    /**
     * The request may succeed when it is repeated (expired token, unreadable response).
     */
    public static final Predicate<TeamViewerErrorCause> TEMPORARY_ERROR =
            EnumSet.of(TeamViewerErrorCause.TOKEN_EXPIRED, TeamViewerErrorCause.RESPONSE_NOT_PARSEABLE)::contains;
}
