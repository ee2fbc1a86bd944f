/*
 * Fetches the configuration by encoding the request params to JSON, sending them through the
 * service's register request, then parsing the reply and mapping it with the params' position.
 * Exceptions while encoding or sending become encode errors, and exceptions while parsing or
 * mapping become parse errors. Error results returned by the service pass through unchanged.
 */
package com.pollfish.internal.data.configuration

import com.pollfish.internal.core.Result
import com.pollfish.internal.data.api.ApiService
import com.pollfish.internal.data.api.schema.RegisterRequestParamsSchema
import com.pollfish.internal.data.api.schema.RegisterResponseSchema
import com.pollfish.internal.model.PollfishConfiguration
import com.pollfish.internal.model.PollfishConfigurationRequestParams

internal class PollfishConfigurationApiDataStore(
    private var apiService: ApiService
) : PollfishConfigurationDataStore {

    override fun fetchPollfishConfiguration(
        params: PollfishConfigurationRequestParams
    ): Result<PollfishConfiguration> {
        // An exception thrown by registerRequest is also caught here, so a failed send is reported
        // as an encode error and the method returns early.
        val requestPayloadResult = try {
            val request = RegisterRequestParamsSchema(params).toJsonObject().toString(0)
            apiService.registerRequest(request)
        } catch (error: Exception) {
            return Result.Error.RegisterRequestEncode(error)
        }

        return try {
            when (requestPayloadResult) {
                is Result.Success -> {
                    val configuration = RegisterResponseSchema
                        .parse(requestPayloadResult.data)
                        .map(params.position)
                    Result.Success(data = configuration)
                }

                else -> requestPayloadResult as Result.Error
            }
        } catch (error: Exception) {
            // The raw reply goes into the parse error only when the service succeeded; otherwise
            // the field is left blank.
            val originalResponse = if (requestPayloadResult is Result.Success) {
                requestPayloadResult.data
            } else {
                ""
            }
            Result.Error.RegisterResponseParse(error, originalResponse)
        }
    }
}
