/*
 * Renders an add-or-edit form for one person, driven by the state flow s of PersonFormViewModel.
 * loadForEdit runs with personId when the screen opens or the id changes. Each text field reads
 * its value from state and sends every edit back through updateField by its key. Save and delete
 * are handed onDone, and every input and button is disabled while isSaving is true.
 */
package com.ixvono.device.ui.pages.social

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/** Create (personId null) or edit one person; onDone runs after save or delete. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonFormScreen(personId: String?, onDone: () -> Unit, vm: PersonFormViewModel = viewModel()) {
    LaunchedEffect(personId) { vm.loadForEdit(personId) }
    val s by vm.s.collectAsState()
    // The list is rebuilt on each recomposition from the current form, so it always holds the
    // latest values; each entry is a key, a label and a value.
    val f = s.form
    // The field names are the ones updateField takes.
    val fields = listOf(
        Triple("name", "称呼", f.name), Triple("realName", "真实姓名", f.realName),
        Triple("relation", "关系", f.relation), Triple("relationLabel", "关系说明", f.relationLabel),
        Triple("gender", "性别", f.gender), Triple("avatarColor", "头像颜色", f.avatarColor),
        Triple("birthday", "生日", f.birthday), Triple("phone", "电话", f.phone),
        Triple("occupation", "职业", f.occupation), Triple("workplace", "工作单位", f.workplace),
        Triple("address", "地址", f.address), Triple("notes", "备注", f.notes),
    )
    // The title follows isEdit from state, not personId directly.
    Scaffold(topBar = { CenterAlignedTopAppBar(title = { Text(if (s.isEdit) "编辑联系人" else "添加联系人") }) }) { padding ->
        if (s.isLoading) {
            Box(Modifier.padding(padding).fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            // While loading, only the spinner shows; return@Scaffold skips the form.
            return@Scaffold
        }
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((key, label, value) in fields) {
                // The fields are controlled: the shown text changes only after updateField updates
                // state. notes is the one multi-line field.
                OutlinedTextField(value = value, onValueChange = { vm.updateField(key, it) }, label = { Text(label) },
                    singleLine = key != "notes", enabled = !s.isSaving, modifier = Modifier.fillMaxWidth())
            }
            s.error?.let { Text(it, color = Color(0xFFE53935)) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Delete appears only when editing. Both buttons take weight 1, so they split the
                // row, and save fills it alone when adding.
                if (s.isEdit) OutlinedButton(onClick = { vm.delete(onDone) }, enabled = !s.isSaving,
                    modifier = Modifier.weight(1f)) { Text("删除") }
                Button(onClick = { vm.save(onDone) }, enabled = !s.isSaving, modifier = Modifier.weight(1f)) {
                    Text(if (s.isSaving) "保存中..." else "保存")
                }
            }
        }
    }
}
