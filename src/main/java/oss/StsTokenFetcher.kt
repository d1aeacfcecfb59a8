/*
 * Supplies temporary OSS credentials by calling a token service with the current user id and the
 * stored access token as query parameters. The response text goes through decoder when one is set
 * and is then parsed as JSON. A StatusCode of 200 yields a federation token built from four
 * fields; any other code raises a ClientException carrying the service's error code and message.
 */
package oss

import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import com.alibaba.sdk.android.oss.ClientException
import com.blankj.utilcode.util.SPStaticUtils
import com.belnerel.bk.BkApp
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import com.alibaba.sdk.android.oss.common.utils.IOUtils

class StsTokenFetcher(private val url: String) : OSSAuthCredentialsProvider(url) {
    /**
     * When this is null, the raw response text is parsed as JSON unchanged.
     */
    private var decoder: OSSAuthCredentialsProvider.AuthDecoder? = null

    @Throws(ClientException::class)
    override fun getFederationToken(): OSSFederationToken {
        try {
            val tokenUrl = URL("$url?userId=${BkApp.currUserId()}&token=${SPStaticUtils.getString("SP_KEY_ACCESS_TOKEN")}")
            val conn = tokenUrl.openConnection() as HttpURLConnection
            // Only the connect timeout, 10000 ms, is set here; reading the body uses the
            // connection's default read timeout.
            conn.connectTimeout = 10000

            var content = IOUtils.readStreamAsString(conn.inputStream, "utf-8")
            decoder?.let {
                content = it.decode(content)
            }

            val jsonObject = JSONObject(content)
            // getInt throws if StatusCode is missing or not numeric, and that failure ends in the
            // catch below.
            val statusCode = jsonObject.getInt("StatusCode")
            if (statusCode == 200) {
                val ak = jsonObject.getString("AccessKeyId")
                val sk = jsonObject.getString("AccessKeySecret")
                val token = jsonObject.getString("SecurityToken")
                val expiration = jsonObject.getString("Expiration")
                return OSSFederationToken(ak, sk, token, expiration)
            } else {
                val errorCode = jsonObject.getString("ErrorCode")
                val errorMessage = jsonObject.getString("ErrorMessage")
                throw ClientException("ErrorCode: $errorCode| ErrorMessage: $errorMessage")
            }

        } catch (e: Exception) {
            // Every failure, including the ClientException thrown above, is wrapped again as a
            // ClientException with the original as its cause.
            throw ClientException(e)
        }
    }
}
