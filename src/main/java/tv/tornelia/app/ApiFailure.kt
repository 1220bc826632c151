/*
 * Carries the numeric status and the string code of a failed request.
 */
package tv.tornelia.app

class ApiFailure(val status: Int, val code: String) : Exception("TorneLia request failed")
