/*
 * Takes over a toolbar's navigation icon, description and click handling so that tapping the
 * navigation button opens the drawer's start-side panel.
 */
package com.melmelio.smart.control;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

class ToolbarDrawerToggle extends DrawerLayout.SimpleDrawerListener implements View.OnClickListener {

    private DrawerLayout mDrawerLayout;

    /**
     * Only the drawer is kept; the toolbar is configured once here.
     */
    ToolbarDrawerToggle(Toolbar toolbar, DrawerLayout drawer, int resId, int contentDescription) {
        toolbar.setNavigationIcon(resId);
        toolbar.setNavigationContentDescription(contentDescription);
        toolbar.setNavigationOnClickListener(this);
        mDrawerLayout = drawer;
    }

    @Override
    public void onClick(View v) {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }
}
