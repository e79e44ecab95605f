// Stand-in for Realm's API (io.realm.annotations.PrimaryKey), written for this app because Realm
// cannot run off-device.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the field Realm.copyToRealmOrUpdate matches existing objects by. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
