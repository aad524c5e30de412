/*
 * Lists the friends section's routes: List, Detail and Chat.
 */
package com.zalbefen.jamhero.ui.matches

enum class FriendsRoute {
    List, Detail, Chat,
}
