package com.welvivo.swshaiwu.view;

import android.content.Context;

/**
 * A 1px divide_line line under each row of a vertical list.
 */
public class SimpleDividerItemDecoration extends DividerItemDecoration {

    public SimpleDividerItemDecoration(Context context) {
        super(context, VERTICAL_LIST);
    }
}
