/*
 * Drives a PrimeFaces wizard whose steps may be skipped, and keeps the Back, Next and Finish flags
 * and the active step index that the page reads. handleFlow takes each flow event and asks the
 * subclass for the ordered tab list. It works out the direction and, when moving backward,
 * reverses the lists so the same forward-walking helpers move toward the start. It then skips
 * unselected skipable tabs, lets handleCustomFlow override the target, and sets the buttons from
 * the tabs around the chosen step.
 */
package com.dalvavio.mobilecontrol.server.adminui.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.primefaces.event.FlowEvent;

public abstract class WizardControlBean implements Serializable {
    private static final long serialVersionUID = -3856692703079713417L;
    protected boolean showWizardBack;
    protected boolean showWizardNext;
    protected boolean showWizardFinish;
    protected boolean wizardVisible;
    private int activeTabIndex;

    /**
     * Returns a step id to jump to instead of nextStep, or null to keep the computed one.
     */
    protected abstract String handleCustomFlow(String oldStep, String nextStep, boolean moveForward);
    /**
     * Must list every step, static and skipable, in wizard order, using the flow event's step ids.
     * The list must be mutable, since handleFlow reverses it in place when moving backward.
     */
    protected abstract List<AbstractTab> getSkipableSteps();
    
    public abstract static class AbstractTab {
        private boolean skipable;
        private String tabId;
        private boolean selected;

        public AbstractTab(boolean skipable, String tabId, boolean selected) {
            this.skipable = skipable;
            this.tabId = tabId;
            this.selected = selected;
        }

        public boolean isSkipable() {
            return skipable;
        }

        public String getTabId() {
            return tabId;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    /**
     * Always non-skipable and selected, so it always counts as a real neighbour for Back and Next.
     */
    public static class StaticTab extends AbstractTab {
        public StaticTab(String tabId) {
            super(false, tabId, true);
        }

        public StaticTab(TabCalculator.TabCalculatorEnum tabId) {
            super(false, tabId.getUrlParam(), true);
        }
    }

    /**
     * An inner, non-static class, so creating one needs an enclosing WizardControlBean instance.
     */
    public class SkipableTab extends AbstractTab {
        public SkipableTab(String tabId, boolean selected) {
            super(true, tabId, selected);
        }

        public SkipableTab(TabCalculator.TabCalculatorEnum tabId, boolean selected) {
            super(true, tabId.getUrlParam(), selected);
        }
    }

    public String handleFlow(FlowEvent event) {
        String oldStep = event.getOldStep();
        String newStep = event.getNewStep();

        List<AbstractTab> skipableSteps = getSkipableSteps();
        List<String> steps = skipableSteps.stream().map(AbstractTab::getTabId).collect(Collectors.toList());
        
        // Direction comes from positions in wizard order, taken before any reversal.
        boolean moveForward = steps.indexOf(newStep) > steps.indexOf(oldStep);
        
        // From here both lists run in travel direction, so the next step always lies toward the
        // list's end.
        reverseSteps(skipableSteps, steps, moveForward);
        String nextStep = getNextStep(skipableSteps, steps, newStep);

        String customStep = handleCustomFlow(oldStep, nextStep, moveForward);
        // For a custom target the lists are first put back in wizard order, and both button checks
        // run on that order. true is passed for Back so the lists are not reversed again.
        if (customStep != null) {
            reverseSteps(skipableSteps, steps, moveForward);
            handleNextButtonVisible(skipableSteps, customStep, moveForward);
            handleBackButtonVisible(steps, skipableSteps, customStep, true);
            activeTabIndex = steps.indexOf(customStep);
            return customStep;
        }

        handleNextButtonVisible(skipableSteps, nextStep, moveForward);
        // When moving backward, handleBackButtonVisible reverses the lists once more, so they are
        // back in wizard order before the index below is taken.
        handleBackButtonVisible(steps, skipableSteps, nextStep, moveForward);

        activeTabIndex = steps.indexOf(nextStep);
        return nextStep;
    }

    void reverseSteps(List<AbstractTab> skipableSteps, List<String> allSteps, boolean moveForward) {
        if (!moveForward) {
            Collections.reverse(allSteps);
            Collections.reverse(skipableSteps);
        }
    }

    private void handleBackButtonVisible(List<String> steps, List<AbstractTab> skipableSteps, String nextStep, boolean moveForward) {
        reverseSteps(skipableSteps, steps, moveForward);
        
        if (steps.indexOf(nextStep) == 0) {
            showWizardBack = false;
        }
        else if (!hasTabBefore(skipableSteps, nextStep)) {
            showWizardBack = false;
        }
        else {
            showWizardBack = true;
        }
    }

    /**
     * Back is shown when some earlier tab is static or is a selected skipable tab. E.g. for [a
     * static, b skipable unselected, c], step c has a before it, so true; if a were also an
     * unselected skipable tab, false.
     */
    private boolean hasTabBefore(List<AbstractTab> skipableSteps, String newStep) {
        boolean hasBackButton = false;
        for (AbstractTab skipableTab : skipableSteps) {
            if (skipableTab.getTabId().equals(newStep)) {
                int currentIndex = skipableSteps.indexOf(skipableTab);
                for (int i = currentIndex - 1; i >= 0; i--) {
                    AbstractTab tabBeforeCurrent = skipableSteps.get(i);
                    if ((tabBeforeCurrent.isSkipable() && tabBeforeCurrent.isSelected()) || !tabBeforeCurrent.isSkipable()) {
                        hasBackButton = true;
                        break;
                    }
                }
            }
        }
        return hasBackButton;
    }

    /**
     * Walks the list once in travel order. Each time the current target is an unselected skipable
     * tab, it moves one entry on, so a run of such tabs is skipped in one pass. E.g. [a, b
     * unselected, c unselected, d] with target b gives c, then d. A final unselected tab is kept,
     * as nothing follows it.
     */
    private String getNextStep(List<AbstractTab> skipableSteps, List<String> allSteps, String nextStep) {
        String stepResult = nextStep;
        for (AbstractTab tab : skipableSteps) {
            if (tab.getTabId().equals(stepResult) && !tab.isSelected() && tab.isSkipable()) {
                int index = allSteps.indexOf(stepResult);
                if (index + 1 < allSteps.size()) {
                    stepResult = allSteps.get(index + 1);
                }
            }
        }
        return stepResult;
    }

    /**
     * Finish is always the opposite of Next. Moving forward onto the last tab shows Finish, a
     * static tab shows Next, and a skipable tab shows Next only if some later tab is selected.
     * E.g. moving forward through [a static, b selected, c unselected] to b shows Finish.
     */
    private void handleNextButtonVisible(List<AbstractTab> steps, String nextStep, boolean movefoward) {
        boolean hasTabAfter = false;
        for (AbstractTab skipableTab : steps) {
            if (skipableTab.getTabId().equals(nextStep)) {
                boolean isLastTab = steps.indexOf(skipableTab) == steps.size() - 1 && movefoward;
                if (isLastTab || !skipableTab.isSkipable()) {
                    //last tab, normal tab
                    if (isLastTab) {
                        hasTabAfter = false;
                    }
                    else if(!skipableTab.isSkipable()){
                        hasTabAfter = true;
                    }
                    break;
                }
                else {
                    //skipable tab
                    hasTabAfter = checkTabSelectedAfter(steps, hasTabAfter, skipableTab);
                }
            }
        }
        showWizardNext = hasTabAfter;
        showWizardFinish = !hasTabAfter;
    }

    private boolean checkTabSelectedAfter(List<AbstractTab> steps, boolean hasTabAfter, AbstractTab skipableTab) {
        for (int i = steps.indexOf(skipableTab) + 1; i < steps.size(); i++) {
            AbstractTab tabAfter = steps.get(i);
            if (tabAfter.isSelected()) {
                return true;
            }
        }
        return hasTabAfter;
    }

    public boolean isShowWizardBack() {
        return showWizardBack;
    }

    public void setShowWizardBack(boolean showWizardBack) {
        this.showWizardBack = showWizardBack;
    }

    public boolean isShowWizardNext() {
        return showWizardNext;
    }

    public void setShowWizardNext(boolean showWizardNext) {
        this.showWizardNext = showWizardNext;
    }

    public boolean isShowWizardFinish() {
        return showWizardFinish;
    }

    public void setShowWizardFinish(boolean showWizardFinish) {
        this.showWizardFinish = showWizardFinish;
    }

    public boolean isWizardVisible() {
        return wizardVisible;
    }

    /**
     * Showing or hiding the wizard also turns Next on.
     */
    public void setWizardVisible(boolean wizardVisible) {
        this.wizardVisible = wizardVisible;
        this.showWizardNext = true;
    }

    public int getStepsActiveIndex() {
        return activeTabIndex;
    }
    

    /**
     * True once the active index is beyond the step: at index 2, passedStep(1) is true and
     * passedStep(2) is false.
     */
    public boolean passedStep(long step) {
        return activeTabIndex > step;
    }
}
