// Stand-in for TuSDK's TuSdkHelperComponent (org.lasque.tusdk.modules.components): holds the
// activity that opens the editor; the photo editor is not rebuilt.
package org.lasque.tusdk.modules.components;

import android.app.Activity;

public class TuSdkHelperComponent {

    private final Activity activity;

    public TuSdkHelperComponent(Activity activity) {
        this.activity = activity;
    }

    public Activity activity() {
        return activity;
    }
}
