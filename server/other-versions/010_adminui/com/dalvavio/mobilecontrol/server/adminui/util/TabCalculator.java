package com.dalvavio.mobilecontrol.server.adminui.util;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

import org.primefaces.component.tabview.Tab;
import org.primefaces.component.tabview.TabView;

/**
 * Creates the valid index the URL refers to.
 */
public class TabCalculator<T extends Enum<T> & TabCalculator.TabCalculatorEnum> {

    /**
     * Constants must be declared in the same order as the tabs in the TabView. Each getUrlParam
     * must equal the matching tab's id, because ordinal is used as the position and the id is used
     * for the lookup.
     */
    public interface TabCalculatorEnum {
        String getUrlParam();
    }

    private Class<T> enumClazz;
    private String tabViewId;

    public TabCalculator(String tabViewId, Class<T> clazz) {
        this.tabViewId = tabViewId;
        this.enumClazz = clazz;
    }

    /**
     *
     * @return the index of the tab that should be active for the url
     */
    public int getActiveTabIndex() {

        //get the value the URL points to
        FacesContext fc = FacesContext.getCurrentInstance();
        HttpServletRequest request = (HttpServletRequest) fc.getExternalContext().getRequest();
        String param = request.getParameter("tab");
        //if no index is set, the first tab should be shown by default
        if (param == null) {
            return 0;
        } else {

            // get the tabview by traversing the ui tree
            TabView tabView = (TabView) fc.getViewRoot().findComponent(tabViewId);
            if (tabView == null) {
                throw new IllegalStateException(
                        "Couldn't find TabView in SystemSettings. Maybe the id of TabView changed.");
            }

            // if the childs don't match the enum, something has changed
            if (tabView.getChildCount() != enumClazz.getEnumConstants().length) {
                throw new IllegalStateException(
                        "Childcount of tabview does not equal enum count. Probably a tab was added or has been removed");
            }

            T tabToOpen = findTabByName(param);

            //any invalid value should only lead to the first tab being shown
            if (tabToOpen == null) {
                return 0;
            }

            // The active index counts only rendered tabs. With tabs A, B, C and D, a URL pointing
            // at D (ordinal 3) and B not rendered gives index 2.
            int indexOfTabToOpen = tabToOpen.ordinal();
            // Every constant is checked, including those after the target, so any tab whose
            // component is missing still throws.
            for (final T currentTab : enumClazz.getEnumConstants()) {

                StringBuilder tabUiName = new StringBuilder(tabViewId).append(":")
                        .append(currentTab.getUrlParam());

                // The tab id is built as "tabViewId:urlParam".
                Tab tabComponent = tabView.findTab(tabUiName.toString());

                if (tabComponent == null) {
                    throw new IllegalArgumentException("Unkown tab. Maybe tab id has changed");
                }

                //if a tab is invisible and has a smaller index than the tab to open,
                // the index of the tab to open gets smaller by one
                if (currentTab.ordinal() < tabToOpen.ordinal() && !tabComponent.isRendered()) {
                    indexOfTabToOpen--;
                } else if (currentTab.ordinal() == tabToOpen.ordinal() && !tabComponent.isRendered()) {
                    // if the tab to open is invisible first tab gets opened
                    return 0;
                }
            }

            return indexOfTabToOpen;
        }
    }

    private T findTabByName(String tabToOpen) {
        for (final T tab : enumClazz.getEnumConstants()) {
            // The match is exact and case-sensitive, and the first matching constant wins.
            if (tab.getUrlParam().equals(tabToOpen)) {
                return tab;
            }
        }
        return null;
    }

}
