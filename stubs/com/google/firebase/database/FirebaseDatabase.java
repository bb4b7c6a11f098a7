/*
 * Stand-in for the Firebase Realtime Database SDK, whose server can't be had here: one tree of
 * data in memory for the whole app. Writes change the tree at once; listeners are told on the main
 * looper, never inside the call that registers or writes. Only the members the app calls.
 */
package com.google.firebase.database;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** The root node; a node is a TreeMap, a leaf a String, Boolean, Long or Double. */
    private final TreeMap<String, Object> root = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long lastPushTime;
    private int pushCount;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    /** The host names no other database: every URL is this one, its path the node. */
    public DatabaseReference getReferenceFromUrl(String url) {
        return getReference().child(Uri.parse(url).getPath());
    }

    /** A key that sorts after every key pushed before it: the time, then a count within it. */
    synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCount = now == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = now;
        return String.format("-%013d%06d", now, pushCount);
    }

    synchronized Object valueAt(String[] path) {
        Object node = root;
        for (String name : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(name);
        }
        return copy(node);
    }

    /** Sets each given key under path (null deletes it), then tells the listeners what changed. */
    synchronized void update(String[] path, Map<String, ?> values) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            write(root, path, 0, entry.getKey(), toNode(entry.getValue()));
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            registration.check();
        }
    }

    private static boolean write(TreeMap<String, Object> node, String[] path, int depth, String key, Object value) {
        if (depth == path.length) {
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
        } else {
            Object child = node.get(path[depth]);
            if (!(child instanceof TreeMap)) {
                if (value == null) {
                    return node.isEmpty();
                }
                child = new TreeMap<String, Object>();
                node.put(path[depth], child);
            }
            @SuppressWarnings("unchecked")
            TreeMap<String, Object> childNode = (TreeMap<String, Object>) child;
            if (write(childNode, path, depth + 1, key, value)) {
                node.remove(path[depth]);
            }
        }
        return node.isEmpty();
    }

    /** Whole numbers are kept as Long, maps as nodes; an empty map is no data. */
    private static Object toNode(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toNode(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return value;
    }

    /** Nodes come out as fresh HashMaps, as the SDK gives them. */
    static Object copy(Object node) {
        if (node instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                map.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        return node;
    }

    synchronized void register(String[] path, Object listener, boolean once) {
        Registration registration = new Registration(path, listener, once);
        registrations.add(registration);
        registration.start();
    }

    synchronized void unregister(Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener) {
                registrations.remove(registration);
            }
        }
    }

    private synchronized boolean isRegistered(Registration registration) {
        return registrations.contains(registration);
    }

    /** One listener at one node, with the value it was last told of. */
    private class Registration {
        final String[] path;
        final Object listener;
        final boolean once;
        Object last;

        Registration(String[] path, Object listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }

        void start() {
            last = valueAt(path);
            if (listener instanceof ValueEventListener) {
                final DataSnapshot snapshot = snapshot(last);
                if (once) {
                    registrations.remove(this);
                }
                post(() -> ((ValueEventListener) listener).onDataChange(snapshot));
            } else {
                String previous = null;
                for (DataSnapshot child : snapshot(last).getChildren()) {
                    childAdded(child, previous);
                    previous = child.getKey();
                }
            }
        }

        void check() {
            Object now = valueAt(path);
            if (Objects.equals(now, last)) {
                return;
            }
            Object before = last;
            last = now;
            if (listener instanceof ValueEventListener) {
                final DataSnapshot snapshot = snapshot(now);
                post(() -> ((ValueEventListener) listener).onDataChange(snapshot));
                return;
            }
            Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : new HashMap<>();
            String previous = null;
            for (DataSnapshot child : snapshot(now).getChildren()) {
                Object oldValue = old.get(child.getKey());
                if (oldValue == null) {
                    childAdded(child, previous);
                } else if (!oldValue.equals(child.getValue())) {
                    final String previousKey = previous;
                    post(() -> ((ChildEventListener) listener).onChildChanged(child, previousKey));
                }
                previous = child.getKey();
            }
            Map<?, ?> current = now instanceof Map ? (Map<?, ?>) now : new HashMap<>();
            for (DataSnapshot child : snapshot(before).getChildren()) {
                if (!current.containsKey(child.getKey())) {
                    post(() -> ((ChildEventListener) listener).onChildRemoved(child));
                }
            }
        }

        private void childAdded(DataSnapshot child, String previous) {
            post(() -> ((ChildEventListener) listener).onChildAdded(child, previous));
        }

        private DataSnapshot snapshot(Object value) {
            return new DataSnapshot(path.length == 0 ? null : path[path.length - 1], copy(value));
        }

        private void post(Runnable callback) {
            mainHandler.post(() -> {
                if (once || isRegistered(this)) {
                    callback.run();
                }
            });
        }
    }
}
