package com.zalbefen.jamhero.ui.register

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalbefen.jamhero.data.MusicianOptions
import com.zalbefen.jamhero.ui.components.DropdownField
import com.zalbefen.jamhero.ui.login.AuthField
import com.zalbefen.jamhero.ui.theme.AppScreen

/**
 * The sign-up form. A successful register() has already saved the login, so [onRegistered] only
 * tidies the caller's navigation; the shell appears through isLoggedIn.
 */
@Composable
fun RegisterScreen(
    onRegistered: () -> Unit,
    onLogin: () -> Unit,
    viewModel: RegisterViewModel = viewModel(),
) {
    val state by viewModel.uiState.collectAsState()

    AppScreen(scrollable = true) {
        Text("Create your account", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        AuthField("First name", state.firstName, viewModel::setFirstName)
        AuthField("Last name", state.lastName, viewModel::setLastName)
        AuthField("Nickname (shown to others)", state.nickname, viewModel::setNickname)
        AuthField("Username", state.username, viewModel::setUsername)
        AuthField("Email", state.email, viewModel::setEmail, KeyboardType.Email)
        AuthField("Password", state.password, viewModel::setPassword, KeyboardType.Password)
        DropdownField(
            label = "Primary instrument",
            value = state.primaryInstrument,
            options = MusicianOptions.instrumentDropdownOptions(),
            onValueChange = viewModel::setPrimaryInstrument,
        )
        DropdownField(
            label = "Preferred genre",
            value = state.preferredGenre,
            options = MusicianOptions.genreChoices,
            onValueChange = viewModel::setPreferredGenre,
        )
        Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = state.acceptTerms, onCheckedChange = viewModel::setAcceptTerms)
            Text("I accept the JamHero User Agreement.", style = MaterialTheme.typography.bodySmall)
        }
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
        Button(
            onClick = { viewModel.register(onRegistered) },
            enabled = !state.isSubmitting,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
        ) {
            Text(if (state.isSubmitting) "Creating account…" else "Create account")
        }
        TextButton(onClick = onLogin, modifier = Modifier.fillMaxWidth()) {
            Text("Already have an account? Log in")
        }
    }
}
