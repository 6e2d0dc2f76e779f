// Stands in for the Android Support Library's AlertDialog and its Builder under their shrunk names
// (no served artifact has them): builds a framework AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable;

        public a(Context context) {
            this.context = context;
        }

        /** Message text. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Content view. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** Positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** Negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Makes the dialog cancelable. */
        public a a() {
            cancelable = true;
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            c dialog = new c(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
