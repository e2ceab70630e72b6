/*
 * Loads the person list through RelationViewModel and renders it from the view model's state flow
 * s. The add button and each row navigate through onNavigate to the form routes. The body shows
 * exactly one of a spinner, a load failure, an empty hint or the list, and each row draws a
 * coloured initial avatar.
 */
package com.ixvono.device.ui.pages.social

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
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
import com.ixvono.device.data.api.Person

/** The persons list: add opens "person_form", a row opens "person_form/{id}". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RelationScreen(onNavigate: (String) -> Unit, vm: RelationViewModel = viewModel()) {
    // Loaded each time the page opens, so a person saved in the form shows on return.
    LaunchedEffect(Unit) { vm.load() }
    val s by vm.s.collectAsState()
    Scaffold(
        topBar = { CenterAlignedTopAppBar(title = { Text("社会关系") }) },
        floatingActionButton = {
            FloatingActionButton(onClick = { onNavigate("person_form") }) { Icon(Icons.Default.Add, contentDescription = "添加联系人") }
        },
    ) { padding ->
        val m = Modifier.padding(padding).fillMaxSize()
        // The branches are checked in order, so the empty hint shows only after a load that is
        // neither running nor failed.
        when {
            s.isLoading -> Box(m, Alignment.Center) { CircularProgressIndicator() }
            s.loadFailed -> Box(m, Alignment.Center) { Text("联系人加载失败", color = Color.Gray) }
            s.persons.isEmpty() -> Box(m, Alignment.Center) { Text("暂无联系人", color = Color.Gray) }
            else -> LazyColumn(m) {
                // The subtitle joins the relation label (else the relation) and the phone with " ·
                // ", skipping nulls: label null, relation "朋友" and phone null give "朋友". A row
                // whose id is null does nothing on tap.
                items(s.persons) { p ->
                    ListItem(
                        headlineContent = { Text(p.name ?: "") },
                        supportingContent = { Text(listOfNotNull(p.relationLabel ?: p.relation, p.phone).joinToString(" · "), color = Color.Gray) },
                        leadingContent = { Avatar(p) },
                        modifier = Modifier.clickable { p.id?.let { onNavigate("person_form/$it") } },
                    )
                }
            }
        }
    }
}

/** A circle in the person's colour with the first character of the name. */
@Composable
private fun Avatar(p: Person) {
    // A null colour uses the default string; an unparsable one makes parseColor throw, which
    // runCatching turns into the same default blue.
    val c = runCatching { Color(android.graphics.Color.parseColor(p.avatarColor ?: "#1976D2")) }.getOrDefault(Color(0xFF1976D2))
    Box(Modifier.size(40.dp).background(c, CircleShape), Alignment.Center) {
        // Shows the first character of the name, or nothing when the name is null.
        Text(p.name?.take(1) ?: "", color = Color.White)
    }
}
