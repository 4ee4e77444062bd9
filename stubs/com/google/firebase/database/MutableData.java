// Stand-in for the Firebase Realtime Database's MutableData (see FirebaseDatabase).
package com.google.firebase.database;

public class MutableData {

    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return new DataSnapshot(null, value).getValue(valueType);
    }

    public void setValue(Object value) {
        this.value = FirebaseDatabase.normalize(value);
    }
}
