// Stand-in for the code scanner library's CodeScannerView (the library is not served here):
// a plain FrameLayout that the layout inflates; it draws no camera preview.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
