package oss

import auth.CredentialProvider
import auth.StsToken
import com.alibaba.sdk.android.oss.ClientException
import com.blankj.utilcode.util.u_2
import com.belnerel.bk.BkApp
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import stream.StreamUtils

class StsTokenFetcher(private val url: String) : CredentialProvider(url) {
    private var decoder: CredentialProvider.Decoder? = null

    @Throws(ClientException::class)
    override fun fetchToken(): StsToken {
        try {
            // The current user id and the stored access token go in as query parameters.
            val tokenUrl = URL("$url?userId=${BkApp.currUserId()}&token=${u_2.j("SP_KEY_ACCESS_TOKEN")}")
            val conn = tokenUrl.openConnection() as HttpURLConnection
            // 10000 ms, i.e. a 10 second connect limit.
            conn.connectTimeout = 10000

            var content = StreamUtils.readStreamAsString(conn.inputStream, "utf-8")
            // An optional decoder turns the response into plain JSON before parsing.
            decoder?.let {
                content = it.decode(content)
            }

            val jsonObject = JSONObject(content)
            val statusCode = jsonObject.getInt("StatusCode")
            // Any missing key throws a JSONException, which ends up wrapped below.
            if (statusCode == 200) {
                val ak = jsonObject.getString("AccessKeyId")
                val sk = jsonObject.getString("AccessKeySecret")
                val token = jsonObject.getString("SecurityToken")
                val expiration = jsonObject.getString("Expiration")
                return StsToken(ak, sk, token, expiration)
            } else {
                val errorCode = jsonObject.getString("ErrorCode")
                val errorMessage = jsonObject.getString("ErrorMessage")
                throw ClientException("ErrorCode: $errorCode| ErrorMessage: $errorMessage")
            }

        } catch (e: Exception) {
            throw ClientException(e)
        }
    }
}
