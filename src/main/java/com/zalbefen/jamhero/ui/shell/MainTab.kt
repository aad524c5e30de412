/*
 * Lists the app's main tabs in a fixed order, each pairing a label with a Material icon.
 * Declaration order sets each tab's ordinal and its place in the enum's list of entries.
 */
package com.zalbefen.jamhero.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Work
import androidx.compose.ui.graphics.vector.ImageVector

enum class MainTab(val label: String, val icon: ImageVector) {
    Discover("Discover", Icons.Default.Map),
    Friends("Friends", Icons.Default.People),
    Jams("Jams", Icons.Default.MusicNote),
    Gigs("Gigs", Icons.Default.Work),
    Profile("Profile", Icons.Default.Person),
}
