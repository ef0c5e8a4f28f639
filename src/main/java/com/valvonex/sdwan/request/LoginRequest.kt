/*
 * Builds the login call. Which credential members are sent depends on the authType string in
 * SdwanSettings: "3" sends the username and password, "4" sends the client id, and "5" sends the
 * stored authcode.
 */
package com.valvonex.sdwan.request

import android.text.TextUtils
import com.valvonex.sdwan.SdwanSettings

class LoginRequest(
    private val username:String? = null,
    private val password:String? = null,
    private val clientId:String? = null,
) : XmlRpcRequest() {
    override val methodName = "ssl_user_auth_request"

    /**
     * Only sent for authType "3" with a non-empty username. Any other type drops it even when one
     * was passed in.
     */
    private fun usernameParam()
        = if(SdwanSettings.authType == "3" &&
            !TextUtils.isEmpty(this.username)) {
                xmlMember("username", base64Value(this.username!!))
            } else {
                ""
            }

    private fun passwordParam()
        = if(SdwanSettings.authType == "3" &&
            !TextUtils.isEmpty(this.password)) {
                xmlMember("password", base64Value(this.password!!))
            } else {
                ""
            }

    /**
     * A missing or non-numeric authType renders as <i4>null</i4>, because i4Value interpolates the
     * null.
     */
    private fun authTypeParam()
        = xmlMember("authtype", i4Value(SdwanSettings.authType?.toIntOrNull()))

    /**
     * Unlike the other members, the authcode is read from SdwanSettings and not from a constructor
     * argument.
     */
    private fun authCodeParam()
        = if(SdwanSettings.authType == "5" &&
            !TextUtils.isEmpty(SdwanSettings.authcode)) {
                xmlMember("authcode", base64Value(SdwanSettings.authcode!!))
            } else {
                ""
            }

    /**
     * The id is sent as an escaped string and not as Base64.
     */
    private fun clientIdParam()
        = if(SdwanSettings.authType == "4" &&
            !TextUtils.isEmpty(this.clientId)) {
                xmlMember("id", stringValue(this.clientId))
            } else {
                ""
            }

    /**
     * authtype is always the first member, and the members that do not apply contribute empty
     * strings.
     */
    override fun structBody() = authTypeParam() + usernameParam() +
            passwordParam() + clientIdParam() + authCodeParam()

    /**
     * This returns true for authType "5", or for "4" with a client id, and false otherwise. For
     * example, authType "3" gives false, as does "4" with an empty id.
     */
    override fun isAuthRequired()
        : Boolean = SdwanSettings.authType == "5" ||
            (SdwanSettings.authType == "4" &&
            !TextUtils.isEmpty(this.clientId))
}
