/*
 * Receives next_report by name; it stays "0" when absent.
 */
package com.valvonex.sdwan.res

class ZtnaReportResponse : BaseResponse() {
    @JvmField var next_report:String? = "0"

    override fun toString(): String {
        return "ZtnaReportResponse(next_report=$next_report)"
    }


}
