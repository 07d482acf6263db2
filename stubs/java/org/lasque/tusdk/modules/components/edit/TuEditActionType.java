// Stand-in for TuSDK's TuEditActionType (org.lasque.tusdk.modules.components.edit): the editor
// tools that can be turned off; the photo editor is not rebuilt.
package org.lasque.tusdk.modules.components.edit;

public enum TuEditActionType {
    TypeSticker, TypeSkin, TypeSharpness
}
