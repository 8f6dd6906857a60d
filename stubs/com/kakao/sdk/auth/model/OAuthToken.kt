// Stand-in for the Kakao SDK's token model (a sign-in service; not served by any registry here).
package com.kakao.sdk.auth.model

/**
 * The SDK's token also carries refresh and expiry fields.
 */
class OAuthToken(val accessToken: String)
