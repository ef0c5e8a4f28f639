package com.valvonex.sdwan

/**
 * The app's view ids: ViewIds.x is R.id.x.
 */
typealias ViewIds = com.sdwan.sslvpn.R.id
