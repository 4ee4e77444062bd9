// Stand-in for Firebase Auth, a sign-in service that is not rebuilt here. Nobody is signed in
// until a caller of its own (the start example or a test) hands a user to updateCurrentUser.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void updateCurrentUser(FirebaseUser user) {
        // This stub sets the user at once and returns nothing; Firebase's updateCurrentUser
        // returns a Task.
        currentUser = user;
    }
}
