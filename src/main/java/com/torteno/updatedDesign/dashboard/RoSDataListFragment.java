/*
 * Contract for list pages: apply a search filter, handle the fab click and give a tab title.
 */
package com.torteno.updatedDesign.dashboard;

public interface RoSDataListFragment {

    void setFilter(String newText);
    void onFabClicked();
    CharSequence getPageTitle();
}
