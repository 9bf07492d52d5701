package com.dalvavio.mobilecontrol.server.adminui.util;

import java.io.Serializable;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

import org.primefaces.component.tabview.Tab;
import org.primefaces.component.tabview.TabView;

/**
 * A TabCalculator is a helper for accessing tabviews. With the
 * {@link TabCalculator} you can get the current {@link Tab} index from the
 * given url request parameter.
 */
public class TabCalculator<T extends Enum<T> & TabCalculator.TabCalculatorEnum> implements Serializable {
    private static final long serialVersionUID = -8537694877227086566L;
    private Class<T> enumClazz;
    private String tabViewId;

    /**
     * Creates a new {@link TabCalculator}. 
     * @param tabViewId view id of the {@link TabView} you want to access. Don't forget to add a id to your tabview tag.
     * @param enumClazz an enum class where you store all of your tabs as enum constants.
     * The enum must implement {@link TabCalculatorEnum}.
     */
    public TabCalculator(String tabViewId, Class<T> enumClazz) {
        this.tabViewId = tabViewId;
        this.enumClazz = enumClazz;
    }

    /**
     * Gets the current activeTabIndex of the tabView accessed via the ui id. If
     * no active tab has been set (by url parameter) then the first tab index is
     * returned.
     * 
     * @return activeTabIndex defined by the url parameter.
     */
    public int getActiveTabIndex() {
        FacesContext fc = FacesContext.getCurrentInstance();
        HttpServletRequest request = (HttpServletRequest) fc.getExternalContext().getRequest();
        String param = request.getParameter(RequestParameter.TAB);

        if (param == null) {
            // redirect is send without a tab parameter
            return 0;
        }

        TabView tabView = (TabView) fc.getViewRoot().findComponent(tabViewId);
        if (tabView == null) {
            throw new IllegalStateException("Couldn't find TabView in SystemSettings. Maybe the id of TabView changed.");
        }

        // Enum ordinals are used as tab positions, so the TabView must have exactly one child per
        // enum constant, in the same order.
        if (tabView.getChildCount() != enumClazz.getEnumConstants().length) {
            throw new IllegalStateException("Childcount of tabview does not equal enum count. Probably a tab was added or has been removed");
        }

        T tabToOpen = findTabByName(param);

        if (tabToOpen == null) {
            // redirect is send with an unknown tab parameter
            return 0;
        }

        // The ordinal counts every tab, but the active index counts only rendered ones. Each
        // unrendered tab before the target lowers it by one: ordinal 3 with tabs 1 and 2 hidden
        // gives index 1.
        int indexOfTabToOpen = tabToOpen.ordinal();

        for (T currentTab : enumClazz.getEnumConstants()) {
            // Each tab's component id must be tabViewId + ":" + getUrlParam(); getViewId() is not
            // used here.
            StringBuilder tabUiName = new StringBuilder(tabViewId).append(":").append(currentTab.getUrlParam());
            Tab tabComponent = tabView.findTab(tabUiName.toString());
            if (tabComponent == null) {
                throw new IllegalArgumentException("Unkown tab. Maybe tab id has changed");
            }

            if (currentTab.ordinal() < tabToOpen.ordinal() && tabComponent.isRendered() == false) {
                --indexOfTabToOpen;
            } else if (currentTab.ordinal() == tabToOpen.ordinal() && tabComponent.isRendered() == false) {
                // the tab to open is not rendered, so fall back to the first tab
                return 0;
            }
        }
        return indexOfTabToOpen;
    }

    private T findTabByName(String tabToOpen) {
        for (T tab : enumClazz.getEnumConstants()) {
            // Matching is exact and case-sensitive; if two constants share a url parameter, the
            // first one wins.
            if (tab.getUrlParam().equals(tabToOpen)) {
                return tab;
            }
        }
        return null;
    }

    /**
     * A interface a enum has to implement to use it as tab of the
     * {@link TabCalculator}.
     */
    public interface TabCalculatorEnum {

        /**
         * Gets the url parameter. The parameter value can be used to switch to a
         * different tab of the {@link TabView}.
         * 
         * @return urlParam
         */
        public String getUrlParam();

        /**
         * Gets the ui identifier of the tab component.
         * 
         * @return the tab id
         */
        public String getViewId();
    }
}
