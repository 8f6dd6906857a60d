// Stand-in for Firebase Auth (sign-in service; not served by any registry here).
// Keeps the signed-in user in memory and signs in local accounts derived from the input.
package com.google.firebase.auth

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import org.json.JSONObject

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = mutableListOf<AuthStateListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Called once at once (posted to the main looper), then after every sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(listeners) { listeners += listener }
        mainHandler.post { listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(listeners) { listeners -= listener }
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        // The token's signature is never checked and the uid is taken straight from its sub claim;
        // real Firebase verifies the credential with its server and issues its own uid.
        val claims = decodeJwtClaims(credential.idToken)
            ?: return Tasks.forException(IllegalArgumentException("Malformed ID token"))
        val uid = claims.optString("sub").ifEmpty {
            return Tasks.forException(IllegalArgumentException("ID token has no subject"))
        }
        return Tasks.forResult(AuthResult(signIn(uid, credential.providerId, claims.optString("email").ifEmpty { null })))
    }

    fun signInWithCustomToken(token: String): Task<AuthResult> {
        if (token.isBlank()) return Tasks.forException(IllegalArgumentException("Empty custom token"))
        // Accepts an unsigned token and, if it has no uid claim, uses the whole token as the uid;
        // the real call needs a server-signed token.
        val uid = decodeJwtClaims(token)?.optString("uid")?.ifEmpty { null } ?: token
        return Tasks.forResult(AuthResult(signIn(uid, "custom", null)))
    }

    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> {
        // Signs in at once with a uid derived from provider and package, with no browser flow as
        // in the real call.
        val uid = UUID.nameUUIDFromBytes("${provider.providerId}:${activity.packageName}".toByteArray()).toString()
        return Tasks.forResult(AuthResult(signIn(uid, provider.providerId, null)))
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    private fun signIn(uid: String, providerId: String, email: String?): FirebaseUser {
        val user = FirebaseUser(uid, email, null, null, listOf(UserInfo(providerId)))
        currentUser = user
        notifyListeners()
        return user
    }

    private fun notifyListeners() {
        val snapshot = synchronized(listeners) { listeners.toList() }
        mainHandler.post { snapshot.forEach { it.onAuthStateChanged(this) } }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        internal fun decodeJwtClaims(token: String): JSONObject? = try {
            JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
        } catch (_: Exception) {
            null
        }

        /** An unsigned JWT (`header.payload.`) carrying the given claims. */
        internal fun unsignedJwt(claims: JSONObject): String {
            val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            val header = Base64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray(), flags)
            return "$header.${Base64.encodeToString(claims.toString().toByteArray(), flags)}."
        }
    }
}

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri?,
    val providerData: List<UserInfo>,
) {
    /** Issues a fresh unsigned ID token that expires in one hour. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val claims = JSONObject()
            .put("sub", uid)
            .put("iat", System.currentTimeMillis() / 1000)
            .put("exp", System.currentTimeMillis() / 1000 + 3600)
        email?.let { claims.put("email", it) }
        return Tasks.forResult(GetTokenResult(FirebaseAuth.unsignedJwt(claims)))
    }
}

class UserInfo internal constructor(val providerId: String)

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

class AuthCredential internal constructor(val providerId: String, internal val idToken: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com", idToken.orEmpty())
}

class OAuthProvider private constructor(val providerId: String) {
    class Builder internal constructor(private val providerId: String) {
        fun addCustomParameter(name: String, value: String): Builder = this
        fun setScopes(scopes: List<String>): Builder = this
        fun build(): OAuthProvider = OAuthProvider(providerId)
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String): Builder = Builder(providerId)
    }
}
