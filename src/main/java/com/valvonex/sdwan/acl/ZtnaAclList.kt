/*
 * Wraps a copy-on-write list of ZtnaAclBean rules.
 */
package com.valvonex.sdwan.acl

import java.util.concurrent.CopyOnWriteArrayList

class ZtnaAclList(
    var list: CopyOnWriteArrayList<ZtnaAclBean>
)
