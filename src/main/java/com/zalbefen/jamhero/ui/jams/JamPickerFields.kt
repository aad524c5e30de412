package com.zalbefen.jamhero.ui.jams

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.zalbefen.jamhero.location.LatLng
import com.zalbefen.jamhero.location.LocationHelper
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/** The form's date-time format; the server reads "2025-06-01 19:30". */
private val JAM_DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** Tomorrow at 19:00 local time, the form's starting point for a new session. */
fun defaultJamDateTime(): String =
    LocalDate.now().plusDays(1).atTime(19, 0).format(JAM_DATE_TIME)

/**
 * A read-only field that picks a date, then a time, and reports them in [defaultJamDateTime]'s
 * format. The dialogs open on [value], or on the default when [value] does not parse.
 */
@Composable
fun JamDateTimePickerField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
) {
    val context = LocalContext.current
    val open = {
        val current = runCatching { LocalDateTime.parse(value, JAM_DATE_TIME) }
            .getOrElse { LocalDateTime.parse(defaultJamDateTime(), JAM_DATE_TIME) }
        DatePickerDialog(
            context,
            { _, year, month, day ->
                TimePickerDialog(
                    context,
                    { _, hour, minute ->
                        val picked = LocalDate.of(year, month + 1, day).atTime(LocalTime.of(hour, minute))
                        onValueChange(picked.format(JAM_DATE_TIME))
                    },
                    current.hour,
                    current.minute,
                    true,
                ).show()
            },
            // DatePickerDialog counts months from 0.
            current.year,
            current.monthValue - 1,
            current.dayOfMonth,
        ).show()
    }
    // The overlay takes the taps: a read-only text field would otherwise swallow them.
    Box {
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            modifier = Modifier.fillMaxWidth(),
        )
        Box(Modifier.matchParentSize().clickable(onClick = open))
    }
}

/**
 * The venue's name, typed, plus an optional pin at the phone's current location. Typing keeps the
 * pin, so a pinned venue can still be named; clearing the pin sends the name without coordinates.
 */
@Composable
fun JamLocationPickerField(
    label: String,
    value: String,
    onValueChange: (String, Double?, Double?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf<LatLng?>(null) }
    var locating by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }

    val locate = {
        locating = true
        note = null
        scope.launch {
            val fix = runCatching { LocationHelper.getCurrentLocation(context) }.getOrNull()
            locating = false
            if (fix == null) {
                note = "Could not get your location. Type the venue instead."
            } else {
                pin = fix
                // An unnamed pin is named by its coordinates so the session still shows a place.
                val name = value.ifBlank { String.format(Locale.US, "%.5f, %.5f", fix.latitude, fix.longitude) }
                onValueChange(name, fix.latitude, fix.longitude)
            }
        }
    }
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) locate() else note = "Location permission denied. Type the venue instead."
    }

    Column {
        OutlinedTextField(
            value = value,
            onValueChange = { onValueChange(it, pin?.latitude, pin?.longitude) },
            label = { Text(label) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        val current = pin
        if (current == null) {
            OutlinedButton(
                onClick = {
                    val granted = ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED
                    if (granted) locate() else locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                },
                enabled = !locating,
            ) {
                Text(if (locating) "Locating…" else "Use my current location")
            }
        } else {
            Text(
                String.format(Locale.US, "Pinned at %.5f, %.5f", current.latitude, current.longitude),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedButton(
                onClick = {
                    pin = null
                    onValueChange(value, null, null)
                },
            ) {
                Text("Clear pin")
            }
        }
        note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
    }
}
