// Stand-in for Firebase's FirebaseApp (the Firebase AARs are not served here): one default app that
// always exists, as the real one does once its init provider has run at start-up.
package com.google.firebase

class FirebaseApp private constructor() {
    companion object {
        private val defaultApp = FirebaseApp()

        @JvmStatic
        fun getInstance(): FirebaseApp = defaultApp
    }
}
