// Replacement for Firebase Realtime Database's FirebaseDatabase, which the registry does not serve:
// one in-process JSON-like tree per app process, kept in <filesDir>/firebase-database.json when
// persistence is enabled. Listeners are called on the main thread after each write.
package com.google.firebase.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    /** Firebase key order: 32-bit integer keys first, numerically, then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = index(a), y = index(b);
        return x != null ? (y != null ? x.compareTo(y) : -1) : y != null ? 1 : a.compareTo(b);
    };
    private static FirebaseDatabase instance;

    private final Context app;
    final Handler main = new Handler(Looper.getMainLooper());
    private final List<Reg> regs = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final int[] pushRandom = new int[12];
    private long lastPush;
    /** Never mutated: a write copies the maps along its path, so snapshots can share nodes. */
    private volatile Object root;
    private File file;

    private FirebaseDatabase(Context app) {
        this.app = app;
    }

    /** One instance per Application (a new process, or a new app under Robolectric). */
    public static synchronized FirebaseDatabase getInstance() {
        Context app;
        try {
            app = (Context) Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (instance == null || instance.app != app) instance = new FirebaseDatabase(app);
        return instance;
    }

    /** Every database URL reaches the same local tree. */
    public static FirebaseDatabase getInstance(String url) {
        return getInstance();
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Loads the tree saved by an earlier run of the app; every later write saves it again. */
    public synchronized void setPersistenceEnabled(boolean isEnabled) {
        file = isEnabled ? new File(app.getFilesDir(), "firebase-database.json") : null;
        if (file == null || !file.exists()) return;
        try {
            root = fromJson(new JSONTokener(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).nextValue());
        } catch (Exception e) {
            throw new DatabaseException("Can't read " + file + ": " + e);
        }
    }

    static Integer index(String key) {
        if (key.isEmpty() || key.length() > 11) return null;
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Object at(Object node, String path) {
        for (String key : path.isEmpty() ? new String[0] : path.split("/"))
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    /** A copy of node with value at path p[i..]; empty maps collapse to null, as in Firebase. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] p, int i, Object value) {
        if (i == p.length) return value;
        TreeMap<String, Object> m = node instanceof TreeMap ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>(KEYS);
        Object child = put(m.get(p[i]), p, i + 1, value);
        if (child == null) m.remove(p[i]);
        else m.put(p[i], child);
        return m.isEmpty() ? null : m;
    }

    private static Object fromJson(Object json) throws Exception {
        if (!(json instanceof JSONObject)) return json instanceof Integer ? Long.valueOf((Integer) json) : json;
        JSONObject o = (JSONObject) json;
        TreeMap<String, Object> m = new TreeMap<>(KEYS);
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String key = it.next();
            m.put(key, fromJson(o.get(key)));
        }
        return m.isEmpty() ? null : m;
    }

    /** Applies the write at once; listeners hear about it through the main looper. */
    synchronized void write(String path, Object value) {
        root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, value);
        if (file != null) {
            try {
                File tmp = new File(file.getPath() + ".tmp");
                FileUtils.writeStringToFile(tmp, root == null ? "{}" : new JSONObject((Map<?, ?>) root).toString(), StandardCharsets.UTF_8);
                if (!tmp.renameTo(file)) throw new IOException("can't rename " + tmp);
            } catch (IOException e) {
                throw new DatabaseException("Can't save the database: " + e);
            }
        }
        main.post(this::dispatch);
    }

    /** 8 characters of creation time, then 12 random ones (incremented within the same ms). */
    synchronized String pushId() {
        long now = System.currentTimeMillis();
        if (now == lastPush) {
            int i = 11;
            while (i > 0 && pushRandom[i] == 63) pushRandom[i--] = 0;
            pushRandom[i]++;
        } else {
            lastPush = now;
            for (int i = 0; i < 12; i++) pushRandom[i] = random.nextInt(64);
        }
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) id[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(pushRandom[i]);
        return new String(id);
    }

    void listen(Query query, Object listener, boolean child, boolean once) {
        regs.add(new Reg(query, listener, child, once));
        main.post(this::dispatch);
    }

    /** Removes the listener from every query on the path, ordered or not. */
    void unlisten(String path, Object listener, boolean child) {
        for (Reg r : regs) if (r.listener == listener && r.child == child && r.query.path.equals(path)) regs.remove(r);
    }

    /** Runs on the main thread: compares each registration's last value with the current one. */
    private void dispatch() {
        List<Runnable> calls = new ArrayList<>();
        for (Reg r : regs) {
            Object now = at(root, r.query.path);
            if (r.fired && Objects.equals(now, r.last)) continue;
            DataSnapshot snapshot = new DataSnapshot(r.query.getRef(), now, r.query.orderBy);
            if (r.child) childEvents(r, new DataSnapshot(r.query.getRef(), r.last, r.query.orderBy), snapshot, calls);
            else calls.add(() -> {
                if (r.once ? regs.remove(r) : regs.contains(r)) ((ValueEventListener) r.listener).onDataChange(snapshot);
            });
            r.last = now;
            r.fired = true;
        }
        for (Runnable call : calls) call.run();
    }

    /**
     * Emits removed, then added/changed/moved events in the new order, each with the key of the
     * child before it: a list that puts each added or moved child right after that key ends up in
     * the new order. Only changed children can move, since the order is by value, then key.
     */
    private void childEvents(Reg r, DataSnapshot before, DataSnapshot after, List<Runnable> calls) {
        ChildEventListener l = (ChildEventListener) r.listener;
        List<DataSnapshot> now = after.children();
        Map<String, Object> was = new HashMap<>();
        List<String> order = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (DataSnapshot c : now) keys.add(c.getKey());
        for (DataSnapshot c : before.children()) {
            if (keys.contains(c.getKey())) {
                was.put(c.getKey(), c.value);
                order.add(c.getKey());
            } else calls.add(() -> { if (regs.contains(r)) l.onChildRemoved(c); });
        }
        for (int i = 0; i < now.size(); i++) {
            DataSnapshot c = now.get(i);
            String key = c.getKey(), previous = i == 0 ? null : now.get(i - 1).getKey();
            boolean added = !was.containsKey(key);
            if (!added && Objects.equals(was.get(key), c.value)) continue;
            int from = order.indexOf(key);
            if (!added) order.remove(from);
            int to = previous == null ? 0 : order.indexOf(previous) + 1;
            order.add(to, key);
            if (added) calls.add(() -> { if (regs.contains(r)) l.onChildAdded(c, previous); });
            else calls.add(() -> { if (regs.contains(r)) l.onChildChanged(c, previous); });
            if (!added && from != to) calls.add(() -> { if (regs.contains(r)) l.onChildMoved(c, previous); });
        }
    }

    private static final class Reg {
        final Query query;
        final Object listener;
        final boolean child, once;
        Object last;
        boolean fired;

        Reg(Query query, Object listener, boolean child, boolean once) {
            this.query = query;
            this.listener = listener;
            this.child = child;
            this.once = once;
        }
    }
}
