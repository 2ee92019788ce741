/*
 * Receives the suggestion a user taps in the search list.
 */
package com.veldevan.aftermarket.app.location

interface SearchListClickListener {
    fun onSuggestionClicked(item: LocationItem)
}
