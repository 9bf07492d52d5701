/*
 * Recommendation levels for an app, stored by their lowercase constant names in
 * App.recommendedStatus.
 */
package com.dalvavio.mobilecontrol.server.managedobject.app;

public enum AppRecommendedStatus {

    none, recommended, required, recommended_managed, required_managed,

}
