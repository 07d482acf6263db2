// Stand-in for TuSDK's TuFragment (org.lasque.tusdk.impl.activity), the editor's last screen as
// its delegate names it; the photo editor is not rebuilt, so there is none (null is passed).
package org.lasque.tusdk.impl.activity;

public class TuFragment {
}
