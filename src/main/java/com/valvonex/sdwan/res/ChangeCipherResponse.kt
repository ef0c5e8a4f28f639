/*
 * Declares values that BaseResponse's reflective readField fills by member name. Each field must
 * stay a public String for getField and set to succeed, and any field with no matching member
 * stays null.
 */
package com.valvonex.sdwan.res

class ChangeCipherResponse : BaseResponse() {
    @JvmField var peer_c:String? = null
    @JvmField var spi_s:String? = null
    @JvmField var keepalive_timeout:String? = null
    @JvmField var compress:String? = null
    @JvmField var encypto:String? = null
    @JvmField var encypto_block_len:String? = null
    @JvmField var encypto_iv_len:String? = null
    @JvmField var encypto_key_len:String? = null
    @JvmField var key:String? = null
    @JvmField var hash:String? = null
    @JvmField var hash_key_len:String? = null
    @JvmField var username:String? = null
}
