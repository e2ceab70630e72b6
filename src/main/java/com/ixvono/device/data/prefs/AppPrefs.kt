package com.ixvono.device.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one Preferences DataStore. */
val Context.appPrefs: DataStore<Preferences> by preferencesDataStore(name = "ixvono_prefs")
