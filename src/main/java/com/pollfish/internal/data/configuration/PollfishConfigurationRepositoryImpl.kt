/*
 * Fulfils the domain repository contract by passing each configuration fetch straight to the
 * injected data store and returning its result, success or error, unchanged, with no caching or
 * transformation at this layer.
 */
package com.pollfish.internal.data.configuration

import com.pollfish.internal.core.Result
import com.pollfish.internal.domain.configuration.PollfishConfigurationRepository
import com.pollfish.internal.model.PollfishConfiguration
import com.pollfish.internal.model.PollfishConfigurationRequestParams

internal class PollfishConfigurationRepositoryImpl(
    private val pollfishConfigurationDataSource: PollfishConfigurationDataStore
) : PollfishConfigurationRepository {

    override fun fetchPollfishConfiguration(
        params: PollfishConfigurationRequestParams
    ): Result<PollfishConfiguration> {
        return pollfishConfigurationDataSource.fetchPollfishConfiguration(params)
    }
}
