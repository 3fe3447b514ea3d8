/*
 * Keeps the latest screen state in a StateFlow that starts as ScreenState(false, null).
 */
package app.language

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cylerex.lib.language.util.ScreenState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ScreenStateViewModel(application: Application): AndroidViewModel(application) {

    private val screenState = MutableStateFlow(ScreenState(false, null))

    fun updateScreenState(screenState: ScreenState) {
        // Launched so callers need no coroutine; each newer state replaces the previous one.
        viewModelScope.launch {
            this@ScreenStateViewModel.screenState.emit(screenState)
        }
    }
}
