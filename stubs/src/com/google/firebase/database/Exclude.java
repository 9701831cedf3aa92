// Stand-in for com.google.firebase.database.Exclude (Firebase Realtime Database, not served by the registry):
// a getter, setter or field marked with it is left out of the mapping to and from the tree.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
