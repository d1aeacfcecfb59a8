// Stand-in for the header hook of the HTTP client wrapper the app was built with (not served):
// the headers that every request to the app's server carries.
package header

interface HeaderProvider {
    fun buildHeaders(): Map<String, String>
}
