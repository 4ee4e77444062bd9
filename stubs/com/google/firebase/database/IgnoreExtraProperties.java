// Stand-in for the Firebase Realtime Database's @IgnoreExtraProperties (see FirebaseDatabase):
// the stand-in ignores stored children that a class has no field for.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
