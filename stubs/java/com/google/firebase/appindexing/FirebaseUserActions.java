// Stand-in for Firebase App Indexing's user-action log: keeps the actions in progress in memory.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();
    private final List<Action> started = new ArrayList<>();

    public static synchronized FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> start(Action action) {
        started.add(action);
        // The Task is already complete; Firebase would log the action through Play services.
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> end(Action action) {
        started.remove(action);
        return Tasks.forResult(null);
    }
}
