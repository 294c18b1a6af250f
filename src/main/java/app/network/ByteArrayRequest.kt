/*
 * Sends a Volley request and passes the successful response body to the listener as a raw byte
 * array. Volley calls parseNetworkResponse first and then deliverResponse, which goes through
 * deliver.
 */
package app.network

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

open class ByteArrayRequest(method: Int, url: String,
                            private val listener: Response.Listener<ByteArray>,
                            errorListener: Response.ErrorListener,
                            private val params: HashMap<String, String>) : Request<ByteArray>(method, url, errorListener) {
    private var responseHeaders: Map<String, String>? = null

    init
    {
        // Caching is turned off, so the cache entry built from the response headers below is not
        // stored.
        setShouldCache(false)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
        responseHeaders = response.headers
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))
    }

    protected fun deliver(bytes: ByteArray)
    {
        listener.onResponse(bytes)
    }

    override fun deliverResponse(response: ByteArray) {
        deliver(response)
    }

    /**
     * Volley encodes this map as the body of POST or PUT requests. The caller's map is returned as
     * it is.
     */
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
