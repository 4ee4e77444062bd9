// Stand-in for the Firebase Realtime Database (client and server), which is not served: a small
// working in-memory database with only the members this app calls. It lives as long as the app
// process and starts holding the server's content, the /pokemon list of stubs/pokemon.txt.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {

    /** Objects map to and from their public fields; @Exclude leaves a field out. */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
                @Override
                public boolean hasIgnoreMarker(AnnotatedMember m) {
                    // Only public fields are mapped here; Firebase's own mapper also reads public
                    // getters and setters.
                    return m.hasAnnotation(Exclude.class) || super.hasIgnoreMarker(m);
                }
            });

    /** Keys that are whole numbers come first, in numeric order, then the others as text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return Integer.compare(x, y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private final Application app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    /** The whole tree: nested maps sorted by KEY_ORDER, never changed in place. */
    private volatile Object root;
    private long lastPushTime;

    private FirebaseDatabase(Application app) {
        this.app = app;
        Map<String, Object> pokemon = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                FirebaseDatabase.class.getResourceAsStream("/pokemon.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.startsWith("#") && !line.isEmpty()) {
                    String[] numberName = line.split(" ", 2);
                    pokemon.put(numberName[0], Map.of("nombre", numberName[1]));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        root = normalize(Map.of("pokemon", pokemon));
    }

    public static synchronized FirebaseDatabase getInstance() {
        Application current = ActivityThread.currentApplication();
        // A new Application gets a fresh database holding only pokemon.txt, so writes do not
        // outlive it; Firebase's data lives on its server.
        if (instance == null || instance.app != current) {
            instance = new FirebaseDatabase(current);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Writes each value at its path, then tells the listeners what changed. */
    synchronized void set(Map<List<String>, Object> updates) {
        for (Map.Entry<List<String>, Object> e : updates.entrySet()) {
            root = with(root, e.getKey(), 0, normalize(e.getValue()));
        }
        post(() -> {
            // Child events come before value events, as with the real client.
            for (Registration r : registrations) if (!r.isValue()) r.deliver();
            for (Registration r : registrations) if (r.isValue()) r.deliver();
        });
    }

    void listen(Query query, Object listener) {
        Registration r = new Registration(query, listener);
        registrations.add(r);
        post(r::deliver);
    }

    /** A removed listener hears nothing more, not even what was already on its way. */
    void unlisten(Object listener) {
        // The listener is dropped from every query it was added to, whichever query this is called
        // on; Firebase removes it only from the query that removeEventListener is called on.
        registrations.removeIf(r -> r.listener == listener);
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** A new key that sorts after every key made before it. */
    synchronized String nextPushKey() {
        // Keys here are nine characters of time only; Firebase push keys have twenty characters,
        // eight of time and twelve random.
        long time = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        lastPushTime = time;
        char[] key = new char[9];
        for (int i = key.length - 1; i >= 0; i--, time /= 64) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
        }
        return new String(key);
    }

    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) copy.putAll(castMap(node));
        Object child = with(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i)); else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    /** Plain values stay, objects become maps of their fields; empty maps and nulls vanish. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean) {
            return value;
        }
        if (!(value instanceof Map)) return normalize(MAPPER.convertValue(value, Map.class));
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            Object child = normalize(e.getValue());
            if (child != null) map.put(String.valueOf(e.getKey()), child);
        }
        return map.isEmpty() ? null : map;
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>(Arrays.asList(path.split("/")));
        keys.removeIf(String::isEmpty);
        return keys;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object node) {
        return (Map<String, Object>) node;
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** One listener on one query, with what it was last told. */
    private class Registration {
        final Query query;
        final Object listener;
        Object last;
        boolean told;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        boolean isValue() {
            return listener instanceof ValueEventListener;
        }

        void deliver() {
            if (!registrations.contains(this)) return;
            Object now = query.value();
            if (isValue()) {
                if (!told || !Objects.equals(now, last)) {
                    ((ValueEventListener) listener).onDataChange(new DataSnapshot(query.key(), now));
                }
            } else {
                // onChildMoved is never called here, though Firebase calls it when a write changes
                // a child's place in the order.
                ChildEventListener children = (ChildEventListener) listener;
                Map<String, Object> before = last instanceof Map ? castMap(last) : Map.of();
                Map<String, Object> after = now instanceof Map ? castMap(now) : new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : before.entrySet()) {
                    if (!after.containsKey(e.getKey())) {
                        children.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue()));
                    }
                }
                String previous = null;
                for (Map.Entry<String, Object> e : after.entrySet()) {
                    DataSnapshot child = new DataSnapshot(e.getKey(), e.getValue());
                    if (!before.containsKey(e.getKey())) {
                        children.onChildAdded(child, previous);
                    } else if (!Objects.equals(before.get(e.getKey()), e.getValue())) {
                        children.onChildChanged(child, previous);
                    }
                    previous = e.getKey();
                }
            }
            last = now;
            told = true;
        }
    }
}
