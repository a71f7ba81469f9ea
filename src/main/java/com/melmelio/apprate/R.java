package com.melmelio.apprate;

public final class R {
    private R() {
    }

    /**
     * Dialog string resource id.
     * Feel free to use it in your app.
     */
    public static final class string {
        private string() {
        }

        public static final int rate_dialog_title = 2131821409;
        public static final int rate_dialog_message = 2131821406;
        public static final int rate_dialog_cancel = 2131821405;
        public static final int rate_dialog_ok = 2131821408;
        public static final int rate_dialog_no = 2131821407;
    }

    public static final class style {
        private style() {
        }

        public static final int CustomButtonBarStyle = 2131886307;
        public static final int CustomLollipopDialogStyle = 2131886308;
        public static final int CustomButtonBarButtonStyle = 2131886306;
    }
}
