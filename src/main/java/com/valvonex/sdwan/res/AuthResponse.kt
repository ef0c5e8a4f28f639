/*
 * BaseResponse's reflective lookup sets these fields from matching member names. Any member the
 * server omits keeps its initial value, and toString appends the base fields.
 */
package com.valvonex.sdwan.res

class AuthResponse :BaseResponse() {
    @JvmField var nextauth:String? = null
    @JvmField var canchangepwd:String? = null
    @JvmField var pwdexpire:String? = "0"
    @JvmField var firstlogin:String? = "0"

    @JvmField var telephone:String? = "123xxxx5678"
    @JvmField var service_type:String? = "0"


    override fun toString(): String {
        return "AuthResponse(nextauth=$nextauth, canchangepwd=$canchangepwd, pwdexpire=$pwdexpire, firstlogin=$firstlogin,telephone=$telephone, service_type=$service_type) ${super.toString()}"
    }
}
