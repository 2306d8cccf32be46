/*
 * Base dialog with no title bar, a transparent window background and no cancel on outside touch.
 * It passes itself to an optional OnDialogCreateListener from its constructor.
 */
package com.elmefen;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

public class CustomDialog extends Dialog {
    public CustomDialog(Context context, final AdControl.OnDialogCreateListener onDialogCreateListener) {
        super(context);
        this.context = context;
        this.onDialogCreateListener = onDialogCreateListener;
        if (onDialogCreateListener != null) {
            onDialogCreateListener.onDialogCreate(this);
        }
        init();
    }

    protected AdControl.OnDialogCreateListener onDialogCreateListener;
    protected Context context;

    private void init() {
        // Has to run before any content view is set, which is why it is called from the
        // constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCanceledOnTouchOutside(false);
    }

}
