// Stand-in for AndroidX Activity's ComponentDialog, which no registry here serves: a plain
// platform Dialog.
package androidx.activity;

import android.app.Dialog;
import android.content.Context;

/**
 * Unlike AndroidX, owns no lifecycle or back-press dispatcher.
 */
public class ComponentDialog extends Dialog {
    public ComponentDialog(Context context) {
        super(context);
    }
}
