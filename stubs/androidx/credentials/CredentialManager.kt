// Stand-in for androidx.credentials (Credential Manager, a sign-in service that can't run here).
// getCredential answers a Google ID-token credential for a local account of this device.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import java.util.UUID
import org.json.JSONObject

/**
 * A class made by create here; the library's CredentialManager is an interface.
 */
class CredentialManager private constructor() {

    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
            ?: throw IllegalArgumentException("No supported credential option")
        val sub = UUID.nameUUIDFromBytes("${option.serverClientId}:${context.packageName}".toByteArray()).toString()
        val idToken = FirebaseAuth.unsignedJwt(
            JSONObject().put("sub", sub).put("email", "user-${sub.take(8)}@local.example").put("aud", option.serverClientId)
        )
        val data = Bundle().apply { putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, idToken) }
        return GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))
    }

    companion object {
        @JvmStatic
        fun create(context: Context): CredentialManager = CredentialManager()
    }
}

open class CredentialOption

open class Credential(val type: String, val data: Bundle)

class GetCredentialResponse(val credential: Credential)

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = mutableListOf<CredentialOption>()
        fun addCredentialOption(option: CredentialOption): Builder = apply { options += option }
        /**
         * build accepts an empty option list, unlike the library's GetCredentialRequest, which
         * throws IllegalArgumentException for it.
         */
        fun build(): GetCredentialRequest = GetCredentialRequest(options.toList())
    }
}
