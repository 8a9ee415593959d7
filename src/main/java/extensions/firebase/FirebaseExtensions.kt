/*
 * Adds a `getFirebaseApp` extension on `Instances` that returns the default `FirebaseApp`.
 */
package extensions.firebase

import com.google.firebase.FirebaseApp

fun Instances.getFirebaseApp(): FirebaseApp {
    return FirebaseApp.getInstance()
}
