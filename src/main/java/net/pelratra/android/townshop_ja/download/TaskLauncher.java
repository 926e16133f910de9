package net.pelratra.android.townshop_ja.download;

import android.content.Context;

/**
 * Lazily created singleton whose startRequest runs a new ItemRequestTask on each call, passing the
 * context and the two values that form its record.
 */
public class TaskLauncher {
    private static TaskLauncher instance = null;

    private TaskLauncher() {
    }

    public static TaskLauncher getInstance() {
        if (instance == null) {
            instance = new TaskLauncher();
        }
        return instance;
    }

    public void startRequest(Context context, int first, int second) {
        new ItemRequestTask(this, context, first, second).execute(new Void[0]);
    }
}
