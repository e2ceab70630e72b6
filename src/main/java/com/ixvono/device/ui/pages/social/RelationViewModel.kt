/*
 * Loads a person list from the backend and works out whether any active subscription is for a
 * cloud_host product, publishing both through one observable UI state. load() first resets the
 * state to loading and fills in persons, then checks subscriptions; if the person fetch fails, the
 * state is replaced with a failed one, while a failed subscription check just leaves isPro false.
 */
package com.ixvono.device.ui.pages.social

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.Person
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RelationViewModel(app: Application) : AndroidViewModel(app) {

    data class UiState(
        val persons: List<Person> = emptyList(),
        val isLoading: Boolean = true,
        val isPro: Boolean = false,
        val loadFailed: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val s: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            // Replacing the whole state clears persons and isPro left over from an earlier load.
            _state.value = UiState(isLoading = true)
            try {
                val api = getApplication<IxvonoApp>().backendApi
                val list = api.listPersons()
                _state.value = _state.value.copy(persons = list.data ?: emptyList(), isLoading = false)

                // Fetch membership status
                try {
                    val subs = api.listSubscriptions().data?.subscriptions ?: emptyList()
                    // A null remainingDays counts as 0, so an "active" subscription with no day
                    // count is excluded.
                    val active = subs.filter { it.status == "active" && (it.remainingDays ?: 0) > 0 }
                    val isPro = active.any { sub ->
                        sub.product?.type == "cloud_host"
                    }
                    _state.value = _state.value.copy(isPro = isPro)
                } catch (e: Exception) { /* subscription check failed, treat as non-pro */ }
            } catch (e: Exception) {
                // This drops any persons already set, so the screen shows only the failure.
                _state.value = UiState(isLoading = false, loadFailed = true)
            }
        }
    }
}
