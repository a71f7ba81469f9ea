package com.melmelio.smart.control;

/**
 * Shown while the cloud can't be reached; going back returns to the screen that needed it.
 */
public class InternetAccessActivity extends ToolbarActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_internet_access);
    }

    @Override
    public String[] onRegisterScanner() {
        return null;
    }
}
