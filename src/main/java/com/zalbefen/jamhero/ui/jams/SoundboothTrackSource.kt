/*
 * Tells tracks held on the phone apart from tracks held on the server.
 */
package com.zalbefen.jamhero.ui.jams

enum class SoundboothTrackSource { PHONE, SERVER }
