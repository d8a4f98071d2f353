/*
 * Shows a rename prompt as soon as it is constructed: an alert dialog holding an EditText filled
 * with the current name, plus OK and Cancel buttons. Both buttons go through onClick, which hides
 * the soft keyboard and passes the typed text to the subclass's onNameEntered only for OK.
 * Subclasses also supply onDismiss, which runs whenever the dialog closes, including after either
 * button.
 */
package app.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dalvelor.videodownload.R;

public abstract class NameInputDialog implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {
    private final Context context;
    private final AlertDialog dialog;
    private final EditText input;

    protected NameInputDialog(Context context, String currentName) {
        this.context = context;

        input = new EditText(context);
        input.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        input.setText(currentName);
        input.setTextColor(ContextCompat.getColor(context, android.R.color.white));

        dialog = new AlertDialog.Builder(context)
                .setView(input)
                .setTitle(context.getString(R.string.novo_nome))
                .setPositiveButton(context.getString(android.R.string.ok), this)
                .setNegativeButton(context.getString(android.R.string.cancel), this)
                .setOnDismissListener(this)
                .create();
        // Shown during construction, so creating an instance is enough to display it.
        dialog.show();
    }

    public abstract void onNameEntered(String newName);

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The context must be an AppCompatActivity, or this cast throws when a button is pressed.
        AppUtils.hideSoftInput((AppCompatActivity)
                        context,
                input.getWindowToken());
        if (which == DialogInterface.BUTTON_POSITIVE)
            onNameEntered(input.getText().toString());
    }
}
