/*
 * Builds the TLS pieces for HTTPS connections: a socket factory, a trust manager and a hostname
 * verifier. The socket factory is initialised with the trust manager, so every handshake on its
 * sockets runs checkServerTrusted. That check accepts a server only if its leaf certificate is
 * within its validity dates and is signed by the CA certificate bundled in the app assets. When
 * the server also sends a second certificate, that certificate's key must match the bundled CA.
 * The hostname verifier then requires the requested host to match the accepted certificate.
 */
package com.valvonex.sdwan.http

import android.annotation.SuppressLint
import com.valvonex.sdwan.App
import com.valvonex.sdwan.DebugUtils
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.OkHostnameVerifier

class SslClientHelper {

    companion object SslConfig {

        /**
         * 获取主机名验证器
         *
         * @return 主机名验证器实例
         */
        fun hostnameVerifier(): HostnameVerifier {
            return CertificateHostnameVerifier
        }

        /**
         * 获取 SSL 套接字工厂
         *
         * @return SSLSocketFactory SSL 套接字工厂实例
         */
        fun sslSocketFactory(): SSLSocketFactory {
            // Passing null key managers means no client certificate is offered during the
            // handshake.
            val sslContext = SSLContext.getInstance("TLS")
            // Each call builds a new context with a new trust manager instance, which holds no
            // state.
            sslContext.init(
                null,
                arrayOf(trustManager()),
                SecureRandom()
            )
            return sslContext.socketFactory
        }

        /**
         * 获取信任管理器
         *
         * @return X509 信任管理器实例
         */
        fun trustManager(): X509TrustManager {
            return PemTrustManager()
        }

        /**
         * 使用内置 CA 证书校验服务端证书的信任管理器
         */
        class PemTrustManager : X509TrustManager {

            @SuppressLint("TrustAllX509TrustManager")
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                // 只对服务器进行认证，不校验客户端证书
            }

            @SuppressLint("TrustAllX509TrustManager")
            @Throws(CertificateException::class)
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                // 该方法用于验证服务器的证书是否合法，客户端需要验证服务器证书是否正确
                DebugUtils.logger.log("SSLSocketClient","checkServerTrusted, chain.size=${chain?.size}, authType == $authType")
                // A null or empty chain is rejected before the asset is read, so a certificate is
                // always present at index 0 below.
                if (chain == null) {
                    val errMsg = "checkServerTrusted: X509Certificate array is null"
                    DebugUtils.logger.log("SSLSocketClient", errMsg)
                    throw CertificateException(errMsg)
                }
                if (chain.isEmpty()) {
                    val errMsg = "checkServerTrusted: X509Certificate is empty"
                    DebugUtils.logger.log("SSLSocketClient", errMsg)
                    throw CertificateException(errMsg)
                }
                // The CA certificate is parsed from the assets on every check, so the app context
                // from App must be available whenever a handshake runs.
                val cf = CertificateFactory.getInstance("X.509")
                val caCert = cf.generateCertificate(App.getAppContext().assets.open("sslvpn_sdwan.pem"))
                try {
                    // Dates are checked before the signature, so an expired or not-yet-valid leaf
                    // raises its own exception type rather than a signature failure.
                    chain[0].checkValidity()
                    // 使用 CA 公钥验证服务端证书签名
                    if (chain.size == 1) {
                        DebugUtils.logger.log("SSLSocketClient","verify ca.publicKey")
                        chain[0].verify(caCert.publicKey)
                    } else {
                        DebugUtils.logger.log("SSLSocketClient","chain size is more: ${chain.size}")
                        chain[0].verify(caCert.publicKey)
                    }
                } catch (e: CertificateExpiredException) {
                    val errMsg = "checkServerTrusted: CertificateExpiredException"
                    DebugUtils.logger.log("SSLSocketClient", errMsg)
                    throw CertificateExpiredException("checkServerTrusted:CertificateExpired")
                } catch (e: CertificateNotYetValidException) {
                    val errMsg = "checkServerTrusted: CertificateNotYetValidException"
                    DebugUtils.logger.log("SSLSocketClient", errMsg)
                    throw CertificateNotYetValidException("checkServerTrusted:CertificateNotYetValid")
                } catch (e: CertificateException) {
                    val errMsg = "checkServerTrusted: CertificateException"
                    DebugUtils.logger.log("SSLSocketClient", errMsg)
                    throw CertificateException("checkServerTrusted:CertificateException")
                } catch (e: Exception) {
                    val errMsg = "checkServerTrusted: GeneralException"
                    DebugUtils.logger.log("SSLSocketClient", errMsg)
                    // 签名校验失败等错误同样拒绝该证书
                    throw CertificateException("checkServerTrusted:GeneralException")
                }
                // The second certificate must carry the same public key as the bundled CA,
                // compared with PublicKey.equals. For example, a chain of leaf then bundled CA
                // passes, but leaf then any other certificate is rejected even though the leaf
                // signature already verified.
                if (chain.size > 1) {
                    if (caCert.publicKey != chain[1].publicKey) {
                        val errMsg = "checkServerTrusted: cacert not match"
                        DebugUtils.logger.log("SSLSocketClient", errMsg)
                        throw CertificateException("checkServerTrusted:cacert not match")
                    }
                    DebugUtils.logger.log("SSLSocketClient","checkServerTrusted: chain[1] is pass")
                }
            }

            /**
             * Returning an empty array advertises no issuers to the peer.
             */
            override fun getAcceptedIssuers(): Array<X509Certificate> {
                // 不提供受信任的颁发者列表，返回空数组
                return emptyArray()
            }
        }

        /**
         * 主机名验证器实现
         */
        private object CertificateHostnameVerifier : HostnameVerifier {
            /**
             * A null host or session returns false without calling OkHostnameVerifier.
             */
            override fun verify(hostname: String?, session: SSLSession?): Boolean {
                // 主机名须与服务端证书中的名称或 IP 地址一致
                return hostname != null && session != null && OkHostnameVerifier.verify(hostname, session)
            }
        }
    }

}
