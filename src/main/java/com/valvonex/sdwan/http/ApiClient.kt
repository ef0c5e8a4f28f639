/*
 * Sends XML-RPC requests as HTTPS POSTs to the configured host's /service endpoint through one
 * shared OkHttp client and turns the replies into BaseResponse objects. sendRequest builds the
 * request with buildRequest and enqueues it. ResponseCallback then runs on an OkHttp worker
 * thread: it reads the body, gunzipping it when needed, creates an instance of the requested
 * response class and has it parseXml the text. Either outcome reaches the caller through onSuccess
 * or onError, posted to the UI thread with AppUtils.runOnUI.
 */
package com.valvonex.sdwan.http

import com.valvonex.sdwan.DebugUtils
import com.valvonex.sdwan.SdwanSettings
import com.valvonex.sdwan.request.XmlRpcRequest
import com.valvonex.sdwan.res.BaseResponse
import com.valvonex.sdwan.utils.AppUtils
import com.valvonex.sdwan.utils.NetworkUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

class ApiClient private constructor() {
    private val client: OkHttpClient

    init {
        // Only MODERN_TLS is allowed, so plain http URLs are refused. Certificate and hostname
        // checks come from SslClientHelper. Connects wait up to 20 s, and reads or writes up to 10
        // s.
        client = OkHttpClient.Builder()
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .sslSocketFactory(
                SslClientHelper.sslSocketFactory(),
                SslClientHelper.trustManager()
            )
            .hostnameVerifier(SslClientHelper.hostnameVerifier())
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Any exception while building is printed and turned into null. In that case sendRequest
     * enqueues nothing and neither callback runs.
     */
    private fun <R : XmlRpcRequest> buildRequest(request: R): Request? {
        return runCatching {
            val builder = Request.Builder()
            // 动态填充headers
            builder.header("POST", "/service HTTP/1.1")
            builder.header(
                "User-Agent",
                NetworkUtils.getDeviceInfo()
            )
            // IPv6 literals are bracketed, e.g. host fe80::1 with port 8443 gives
            // "[fe80::1]:8443".
            builder.header(
                "Host",
                (if (NetworkUtils.isIpv6Address(SdwanSettings.host)) "[${SdwanSettings.host}]" else SdwanSettings.host) + ":" + SdwanSettings.post
            )
            builder.header("Accept", "*/*")
            // The Cookie header is always present, but it carries the stored session id only for
            // requests whose isAuthRequired is true.
            builder.header(
                "Cookie",
                "_SessionId_=" + (if (request.isAuthRequired()) SdwanSettings.sessionIdOrEmpty else "")
            )
            // Asks the server to close the connection after this exchange instead of keeping it
            // for reuse.
            builder.header("Connection", "close")
            // Because Accept-Encoding is set by hand, OkHttp does not decompress the reply itself.
            // This is why onResponse gunzips the body when the server answers with gzip.
            builder.header("Accept-Encoding", "gzip")

            // 填充body
            val xmlText = request.toXml()
            val authority = if (NetworkUtils.isIpv6Address(SdwanSettings.host)) "https://[${SdwanSettings.host}]:${SdwanSettings.post}/service"
                                else "https://" + SdwanSettings.host + ":" + SdwanSettings.post + "/service"
            builder.post(xmlText.toRequestBody("text/xml".toMediaType()))

            builder.url(authority)
            val request = builder.build()
            // 日志中不输出会话 Cookie
            DebugUtils.log(
                "请求网络", "Request-> " + authority
                        + "\nheader->\n" + request.headers.newBuilder().removeAll("Cookie").build()
                        + "\ncontent->\n" + xmlText
            )
            request
        }.onFailure {
            it.printStackTrace()
        }.getOrNull()
    }

    /**
     * 发起网络请求
     */
    fun <T : BaseResponse, R : XmlRpcRequest> sendRequest(
        request: R,
        resClass: Class<out T>,
        onSuccess: (T) -> Unit = {},
        onError: (String) -> Unit = {}
    ): Call? {
        return runCatching {
            // Returns the enqueued Call so the caller can cancel it, or null when building or
            // enqueuing failed.
            buildRequest(request)?.let {
                client.newCall(it).apply {
                    enqueue(ResponseCallback(onSuccess, onError, resClass))
                }
            }
        }.onFailure {
            it.printStackTrace()
        }.getOrNull()
    }

    private class ResponseCallback<T : BaseResponse>(
        private val onSuccess: (T) -> Unit,
        private val onError: (String) -> Unit,
        private val clazz: Class<out T>
    ) : Callback {
        /**
         * Lines are joined without separators, so line breaks in the reply are dropped. The bytes
         * are decoded with the platform default charset.
         */
        private fun readBody(body: ResponseBody?): String? {
            body ?: return null
            val gzin = GZIPInputStream(body.byteStream() ?: return null)
            val reader = BufferedReader(InputStreamReader(gzin))
            val result = StringBuilder()
            var line = reader.readLine()
            while (line != null) {
                result.append(line)
                line = reader.readLine()
            }
            reader.close()
            return result.toString()
        }

        private fun notifyFailure(msg: String, e: Throwable?) {
            AppUtils.runOnUI {
                onError(msg)
            }
            DebugUtils.log(
                "请求网络",
                "notifyFailure-> \n" + e?.message + " \n" + msg
            )
        }

        /**
         * Only the direct cause is checked for an expired or not-yet-valid server certificate;
         * every other IO failure gets the generic message.
         */
        override fun onFailure(call: Call, e: IOException) {
            val msg = when {
                e.cause is CertificateExpiredException -> "服务器证书过期"
                e.cause is CertificateNotYetValidException -> "服务器证书未生效"
                else -> "网络请求失败"
            }
            DebugUtils.log("请求网络", "net request error: onFailure")
            notifyFailure(msg, e)
        }

        override fun onResponse(call: Call, response: Response) {
            runCatching {
                val body = response.body
                val contentEncoding = response.header("Content-Encoding")
                // The body is read before the status is checked. A missing body leaves the content
                // null, and that null is still passed to parseXml for successful replies.
                val bodyContent =
                    if (contentEncoding != null && contentEncoding.equals("gzip", ignoreCase = true)) {
                        //gzip
                        readBody(body)
                    } else {
                        body?.source()?.readString(Charsets.UTF_8)
                    }
                val currentCode = response.code
                val url = call.request().url

                // Non-2xx replies report the HTTP status message through onError. The return
                // leaves onResponse itself because runCatching is inline.
                if (!response.isSuccessful) {
                    val errMsg = response.message
                    DebugUtils.log(
                        "请求网络",
                        "net request error:" + url
                                + "\nError, Code->" + currentCode
                                + ", Msg->" + errMsg
                    )
                    notifyFailure(errMsg ?: "网络请求失败", null)
                    return
                }

                DebugUtils.log(
                    "请求网络",
                    "Reponse-> " + url
                            + "\nEncoding->" + contentEncoding
                            + "\nResponse->\n" + bodyContent
                )
                // resClass needs a public no-argument constructor. Any exception from creating or
                // parsing the response ends in the onFailure branch below with the generic
                // message.
                val result: T = clazz.newInstance().apply {
                    parseXml(bodyContent)
                }
                // 切回主线程回调
                AppUtils.runOnUI {
                    onSuccess(result)
                }
            }.onFailure {
                DebugUtils.log("请求网络", "net request error: throwable")
                notifyFailure("网络请求失败", it)
            }
        }

    }

    companion object {
        private var instance: ApiClient? = null

        /**
         * Creates the single client lazily. The second null check inside the lock on
         * ApiClient::class stops a thread that waited for the lock from building another instance.
         */
        fun getInstance(): ApiClient {
            if (instance == null) {
                synchronized(ApiClient::class.java) {
                    if (instance == null) {
                        instance = ApiClient()
                    }
                }
            }
            return instance!!
        }
    }
}
