/*
 * Builds the password change call, with the credentials Base64-encoded and the session id taken
 * from SdwanSettings.
 */
package com.valvonex.sdwan.request

import android.text.TextUtils
import com.valvonex.sdwan.SdwanSettings

class ChangePasswordRequest(private val oldPassword: String, private val newPassword: String) : XmlRpcRequest() {
    override val methodName = "ssl_change_password_request"
    private fun sessionIdParam()
        = xmlMember("sessionid", stringValue(SdwanSettings.sessionId))

    /**
     * An empty or null stored username leaves this member out of the struct entirely.
     */
    private fun usernameParam()
        = if (!TextUtils.isEmpty(SdwanSettings.username)) {
        xmlMember("username", base64Value(SdwanSettings.username!!))
    } else {
        ""
    }

    /**
     * Empty passwords are omitted rather than sent as empty Base64 members.
     */
    private fun oldPasswordParam()
        = if (!TextUtils.isEmpty(oldPassword)) xmlMember("oldpassword", base64Value(oldPassword)) else ""

    private fun newPasswordParam()
        = if (!TextUtils.isEmpty(newPassword)) xmlMember("newpassword", base64Value(newPassword)) else ""

    override fun structBody()
        = sessionIdParam() + usernameParam() + oldPasswordParam() + newPasswordParam()
}
