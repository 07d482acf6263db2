// Stand-in for TuSDK's TuEditMultipleComponentOption (org.lasque.tusdk.impl.components): the
// options of the multiple-edit component; the photo editor is not rebuilt.
package org.lasque.tusdk.impl.components;

import org.lasque.tusdk.impl.components.edit.TuEditMultipleOption;

public class TuEditMultipleComponentOption {

    private final TuEditMultipleOption editMultipleOption = new TuEditMultipleOption();

    public TuEditMultipleOption editMultipleOption() {
        return editMultipleOption;
    }
}
