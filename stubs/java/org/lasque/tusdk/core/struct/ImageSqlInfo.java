// Stand-in for TuSDK's image info (ImageSqlInfo): where an image file is; the photo editor is not
// rebuilt.
package org.lasque.tusdk.core.struct;

public class ImageSqlInfo {

    public String path;
}
