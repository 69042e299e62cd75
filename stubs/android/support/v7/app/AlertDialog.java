// Stand-in for the support library's AlertDialog and its Builder; hands on to the framework's AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Extends the framework AlertDialog, unlike the support library's, which extends AppCompatDialog.
 * The builder records each setter as a step, and create() replays the steps in call order on a new
 * dialog.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private final Context context;
        private final int themeResId;
        private final List<Consumer<AlertDialog>> steps = new ArrayList<>();

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        private Builder step(Consumer<AlertDialog> step) {
            steps.add(step);
            return this;
        }

        public Builder setTitle(int titleId) {
            return step(d -> d.setTitle(titleId));
        }

        public Builder setTitle(CharSequence title) {
            return step(d -> d.setTitle(title));
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            return step(d -> d.setMessage(message));
        }

        public Builder setView(View view) {
            return step(d -> d.setView(view));
        }

        public Builder setCustomTitle(View view) {
            return step(d -> d.setCustomTitle(view));
        }

        public Builder setCancelable(boolean cancelable) {
            return step(d -> d.setCancelable(cancelable));
        }

        private Builder button(int which, int textId, DialogInterface.OnClickListener listener) {
            return step(d -> d.setButton(which, context.getText(textId), listener));
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return button(BUTTON_POSITIVE, textId, listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return button(BUTTON_NEGATIVE, textId, listener);
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return button(BUTTON_NEUTRAL, textId, listener);
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context, themeResId);
            for (Consumer<AlertDialog> step : steps) {
                step.accept(dialog);
            }
            return dialog;
        }
    }
}
