/*
 * One ZTNA rule: host, mask, ports, protocol code, address type and domain.
 */
package com.valvonex.sdwan.acl

data class ZtnaAclBean(
    var host: String,
    var mask: String,
    var port: Array<String>,
    val protocal: String,
    val addrType: String,
    var domainName: String = ""
)
