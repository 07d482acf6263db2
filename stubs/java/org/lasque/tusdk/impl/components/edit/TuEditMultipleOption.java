// Stand-in for TuSDK's multiple-edit option (TuEditMultipleOption): the tools turned off; the
// photo editor is not rebuilt, so the list changes nothing.
package org.lasque.tusdk.impl.components.edit;

import org.lasque.tusdk.modules.components.edit.TuEditActionType;

import java.util.ArrayList;
import java.util.List;

public class TuEditMultipleOption {

    private final List<TuEditActionType> disabledModules = new ArrayList<>();

    public void disableModule(TuEditActionType type) {
        if (!disabledModules.contains(type)) disabledModules.add(type);
    }
}
