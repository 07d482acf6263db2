// Stand-in for TuSDK's TuSdkGeeV1 (org.lasque.tusdk): the photo editor is not rebuilt; its
// component hands the given image back as the edited result (see TuEditMultipleComponent).
package org.lasque.tusdk;

import android.app.Activity;

import org.lasque.tusdk.impl.components.TuEditMultipleComponent;
import org.lasque.tusdk.modules.components.TuSdkComponent;

public class TuSdkGeeV1 {

    public static TuEditMultipleComponent editMultipleCommponent(Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate) {
        return new TuEditMultipleComponent(activity, delegate);
    }
}
