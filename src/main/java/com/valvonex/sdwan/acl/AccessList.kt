/*
 * Wraps a copy-on-write list of address and mask entries.
 */
package com.valvonex.sdwan.acl

import java.util.concurrent.CopyOnWriteArrayList

data class AccessList(
    var list: CopyOnWriteArrayList<AccessListBean>
)
