/*
 * Stand-in for the Firebase Realtime Database SDK (see FirebaseDatabase): a path in the one
 * in-memory tree.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> names = new ArrayList<>(Arrays.asList(path));
        for (String name : pathString.split("/")) {
            if (name.matches(".*[.#$\\[\\]].*")) {
                throw new IllegalArgumentException("Invalid path: a key may not contain '.', '#', '$', '[' or ']': " + pathString);
            }
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return new DatabaseReference(database, names.toArray(new String[0]));
    }

    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /**
     * Each key of update is stored as one child name, so a key holding '/' is not split into a
     * deeper path as the SDK's updateChildren does. The returned task is already complete, while
     * the SDK's completes once the server accepts the write.
     */
    public Task<Void> updateChildren(Map<String, ?> update) {
        database.update(path, update);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        if (path.length == 0) {
            throw new UnsupportedOperationException("the app never removes the root");
        }
        database.update(Arrays.copyOf(path, path.length - 1), Collections.singletonMap(getKey(), null));
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.register(path, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(path, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unregister(listener);
    }
}
