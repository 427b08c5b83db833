/*
 * Wraps an address lookup for one query string as a suspend call run with a coroutine scope
 * receiver.
 */
package com.solrilix.ui.screen

import com.solrilix.navigation.AddressSearchClient
import com.solrilix.navigation.AddressSearchResult
import kotlinx.coroutines.CoroutineScope

internal class SearchAddressAction(
    private val addressSearchClient: AddressSearchClient,
    private val address: String
) {
    /**
     * The query is fixed when the action is built, so a different address needs a new instance.
     */
    suspend operator fun CoroutineScope.invoke(): AddressSearchResult =
        addressSearchClient.searchAddress(address)
}
