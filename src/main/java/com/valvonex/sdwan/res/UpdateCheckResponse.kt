/*
 * BaseResponse's reflection fills each field when a member with the same name arrives.
 */
package com.valvonex.sdwan.res

class UpdateCheckResponse : BaseResponse() {
    @JvmField var needupdate:String? = null
    @JvmField var version:String? = null  //需要升级到的版本
    @JvmField var length:String? = null   //需要下载的长度
    @JvmField var md5:String? = null  //下载文件的md5值
    @JvmField var url:String? = null  //下载的url
    @JvmField var service_type:String? = "0"
}
