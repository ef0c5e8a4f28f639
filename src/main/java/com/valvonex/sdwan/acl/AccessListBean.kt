/*
 * One access list entry: an address paired with its mask.
 */
package com.valvonex.sdwan.acl

data class AccessListBean(
    var addr: String,
    var mask: String,
)
