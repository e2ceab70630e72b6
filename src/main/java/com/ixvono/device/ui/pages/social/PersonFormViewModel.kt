/*
 * Backs a contact form screen. loadForEdit stores the target id and, for an existing contact,
 * fetches the full person list from the backend and fills the form from the matching entry.
 * updateField changes one form field at a time in the UiState flow that the UI observes through s.
 * save rejects a blank name, then creates or updates the contact depending on isEdit, and delete
 * removes the contact by the stored id. loadForEdit must run before save or delete so that
 * personId and isEdit are set.
 */
package com.ixvono.device.ui.pages.social

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.CreatePersonReq
import com.ixvono.device.data.api.Person
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 联系人表单。
 * personId == null → 新增；否则 → 编辑（加载已有数据）。
 */
class PersonFormViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * isEdit stays true even when loading fails, so the screen remains in edit mode; saved becomes
     * true only after a backend call succeeds.
     */
    data class UiState(
        val isEdit: Boolean = false,
        val isLoading: Boolean = false,
        val isSaving: Boolean = false,
        val error: String? = null,
        val saved: Boolean = false,
        val form: FormData = FormData(),
    )

    /**
     * Empty strings stand for absent values; toReq turns them back into null, except avatarColor,
     * which is always sent.
     */
    data class FormData(
        val name: String = "",
        val realName: String = "",
        val relation: String = "",
        val relationLabel: String = "",
        val gender: String = "",
        val avatarColor: String = "#1976D2",
        val birthday: String = "",
        val phone: String = "",
        val occupation: String = "",
        val workplace: String = "",
        val address: String = "",
        val notes: String = "",
    )

    private val _s = MutableStateFlow(UiState())
    val s: StateFlow<UiState> = _s

    /** The person being edited; save updates it and delete removes it. */
    private var personId: String? = null

    fun loadForEdit(personId: String?) {
        this.personId = personId
        if (personId == null) return
        viewModelScope.launch {
            // Replaces the whole state before loading, discarding any earlier error or form edits.
            _s.value = UiState(isEdit = true, isLoading = true)
            try {
                val api = getApplication<IxvonoApp>().backendApi
                val list = api.listPersons().data ?: emptyList()
                // Looks up the contact by comparing each id's string form with personId; a person
                // whose id is null never matches.
                val p = list.firstOrNull { it.id?.toString() == personId }
                if (p != null) {
                    _s.value = _s.value.copy(isLoading = false, form = p.toForm())
                } else {
                    _s.value = UiState(isEdit = true, error = "未找到联系人")
                }
            } catch (e: Exception) {
                _s.value = UiState(isEdit = true, error = e.message)
            }
        }
    }

    /**
     * An unknown field name falls through to else and leaves the form unchanged, e.g.
     * updateField("email", "x") reassigns an equal form.
     */
    fun updateField(field: String, value: String) {
        val f = _s.value.form
        val newForm = when (field) {
            "name" -> f.copy(name = value)
            "realName" -> f.copy(realName = value)
            "relation" -> f.copy(relation = value)
            "relationLabel" -> f.copy(relationLabel = value)
            "gender" -> f.copy(gender = value)
            "avatarColor" -> f.copy(avatarColor = value)
            "birthday" -> f.copy(birthday = value)
            "phone" -> f.copy(phone = value)
            "occupation" -> f.copy(occupation = value)
            "workplace" -> f.copy(workplace = value)
            "address" -> f.copy(address = value)
            "notes" -> f.copy(notes = value)
            else -> f
        }
        _s.value = _s.value.copy(form = newForm)
    }

    fun save(onSuccess: () -> Unit) {
        // The request is built from this snapshot, so edits made after save is called are not
        // sent.
        val s = _s.value
        if (s.form.name.isBlank()) {
            _s.value = s.copy(error = "称呼不能为空")
            return
        }
        viewModelScope.launch {
            _s.value = s.copy(isSaving = true, error = null)
            try {
                val api = getApplication<IxvonoApp>().backendApi
                val req = s.form.toReq()
                if (s.isEdit) {
                    // isEdit is only set by loadForEdit after it has stored a non-null id, so
                    // personId holds a value here.
                    api.updatePerson(personId!!, req)
                } else {
                    api.createPerson(req)
                }
                // Copies from the current value rather than the snapshot, so any state written
                // since the launch is kept.
                _s.value = _s.value.copy(isSaving = false, saved = true)
                onSuccess()
            } catch (e: Exception) {
                _s.value = _s.value.copy(isSaving = false, error = e.message)
            }
        }
    }

    fun delete(onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                // With no personId the coroutine returns without calling the backend or onSuccess;
                // exceptions are swallowed, so onSuccess runs only after a successful delete.
                getApplication<IxvonoApp>().backendApi.deletePerson(personId ?: return@launch)
                onSuccess()
            } catch (_: Exception) {}
        }
    }

    /**
     * Null fields become empty strings, and a null avatarColor falls back to the same default as
     * FormData.
     */
    private fun Person.toForm() = FormData(
        name = name ?: "", realName = realName ?: "",
        relation = relation ?: "", relationLabel = relationLabel ?: "",
        gender = gender ?: "", avatarColor = avatarColor ?: "#1976D2",
        birthday = birthday ?: "", phone = phone ?: "",
        occupation = occupation ?: "", workplace = workplace ?: "",
        address = address ?: "", notes = notes ?: "",
    )

    /**
     * ifEmpty only maps "" to null, so a field holding only spaces is sent as is.
     */
    private fun FormData.toReq() = CreatePersonReq(
        name = name.ifEmpty { null },
        realName = realName.ifEmpty { null },
        relation = relation.ifEmpty { null },
        relationLabel = relationLabel.ifEmpty { null },
        gender = gender.ifEmpty { null },
        avatarColor = avatarColor,
        birthday = birthday.ifEmpty { null },
        phone = phone.ifEmpty { null },
        occupation = occupation.ifEmpty { null },
        workplace = workplace.ifEmpty { null },
        address = address.ifEmpty { null },
        notes = notes.ifEmpty { null },
    )
}
