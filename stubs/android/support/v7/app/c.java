package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A small stand-in for the support library's AlertDialog, built by its builder c.a.
 */
public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    public static class a {

        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** Lets the user cancel the dialog. */
        public a a() {
            dialog.setCancelable(true);
            return this;
        }

        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        /** The positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** The negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public a b(String message) {
            dialog.setMessage(message);
            return this;
        }

        public c b() {
            return dialog;
        }
    }
}
