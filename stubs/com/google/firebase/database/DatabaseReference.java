// Stand-in for the Firebase Realtime Database's DatabaseReference (see FirebaseDatabase).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, null, null);
    }

    /**
     * Keys are not checked here; Firebase rejects paths containing '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(db, childPath);
    }

    public DatabaseReference push() {
        return child(db.nextPushKey());
    }

    public String getKey() {
        return key();
    }

    /** Writes each value at its path below this location, all at once. */
    public void updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> updates = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            updates.put(child(e.getKey()).path, e.getValue());
        }
        db.set(updates);
    }

    /** Runs the handler on the value here, stores what it returns and reports, on the main looper. */
    public void runTransaction(Transaction.Handler handler) {
        db.post(() -> {
            MutableData data = new MutableData(db.get(path));
            // The handler runs exactly once here; Firebase may call doTransaction several times.
            Transaction.Result result = handler.doTransaction(data);
            if (result.success) {
                Map<List<String>, Object> updates = new LinkedHashMap<>();
                updates.put(path, result.data.value);
                db.set(updates);
            }
            handler.onComplete(null, result.success, new DataSnapshot(getKey(), db.get(path)));
        });
    }
}
