package kairo.android.ui;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

import kairo.android.view.ScreenView;

/**
 * Stands in for the engine's message box: an Android AlertDialog with the title and message.
 * Type 3 asks yes or no; the other types only have OK. show() waits for the answer and gives 4
 * for yes or OK, 0 otherwise. Called on the main thread it cannot wait, so it shows the dialog
 * and gives 0; with no screen view it shows nothing and gives 0.
 */
public class Dialog {
    private final int type;
    private final String title;
    private String message;

    public Dialog(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int show() {
        ScreenView v = UiLayer.getInstance().getView();
        if (v == null)
            return 0;
        int[] result = {0};
        CountDownLatch done = new CountDownLatch(1);
        Runnable open = () -> {
            AlertDialog.Builder b = new AlertDialog.Builder(v.getContext()).setTitle(title).setMessage(message)
                    .setOnDismissListener(d -> done.countDown());
            b.setPositiveButton(type == 3 ? android.R.string.yes : android.R.string.ok, (d, w) -> result[0] = 4);
            if (type == 3)
                b.setNegativeButton(android.R.string.no, null);
            b.show();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            open.run();
            return 0;
        }
        v.post(open);
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }
}
