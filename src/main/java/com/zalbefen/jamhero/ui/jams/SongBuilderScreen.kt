/*
 * Draws the song plan of one session and lets its conductor drive it. SongBuilderScreen gets a
 * view model keyed by session id and collects its UI state. It wraps each user action in a
 * remembered action object over that view model, and the screen redraws from the state that comes
 * back. The plan is drawn by PlanSummary, then split into slots, each passed to SlotTakes with its
 * assigned takes and the session's available takes. Editing controls depend on state.isConductor,
 * and while state.busy is set the generate, apply and save buttons and take editing are disabled.
 */
package com.zalbefen.jamhero.ui.jams

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalbefen.jamhero.data.remote.SongBuilderAvailableTakePayload
import com.zalbefen.jamhero.data.remote.SongBuilderPlanPayload
import com.zalbefen.jamhero.data.remote.SongBuilderSectionTakePayload
import com.zalbefen.jamhero.ui.components.DropdownField
import com.zalbefen.jamhero.ui.theme.AppScreen

/** One place in the song that takes can be assigned to: a recipe step, or a plain section. */
private data class SongSlot(val name: String, val letter: String?, val index: Int)

/**
 * The session's song plan: the conductor generates it from an idea, applies its tempo and key to
 * the session, sets the section recipe and assigns recorded takes to each part. Members read it.
 */
@Composable
fun SongBuilderScreen(sessionId: Int, onBack: () -> Unit) {
    /**
     * The factory is given the Application rather than the activity, so nothing passed to it here
     * ties the view model to an activity that may be recreated.
     */
    val app = LocalContext.current.applicationContext as Application
    /**
     * The key includes the session id, so opening another session gets its own view model instead
     * of reusing this one's state.
     */
    val viewModel: SongBuilderViewModel = viewModel(
        key = "song_builder_$sessionId",
        factory = SongBuilderViewModel.provideFactory(app, sessionId),
    )
    val state by viewModel.uiState.collectAsState()
    /**
     * System back goes to the same onBack as the arrow button.
     */
    BackHandler(onBack = onBack)

    /**
     * Each action object is remembered per view model, so callbacks keep their identity across
     * recompositions instead of being rebuilt each time.
     */
    val generate = remember(viewModel) { GenerateAction(viewModel) }
    val applyPlan = remember(viewModel) { ApplyPlanAction(viewModel) }
    val saveRecipe = remember(viewModel) { SaveRecipeAction(viewModel) }
    val setIdeaPrompt = remember(viewModel) { SetIdeaPromptAction(viewModel) }
    val setRecipePatternDraft = remember(viewModel) { SetRecipePatternDraftAction(viewModel) }
    val assignTake = remember(viewModel) { AssignTakeAction(viewModel) }
    val unassignTake = remember(viewModel) { UnassignTakeAction(viewModel) }

    AppScreen(scrollable = true) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text(
                "Song Builder",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Refresh is blocked while a load runs so loads don't stack, but it stays enabled
            // while an action is busy.
            TextButton(onClick = viewModel::refresh, enabled = !state.isLoading) { Text("Refresh") }
        }
        // This line shows the title, tempo and key of the session, skipping absent ones; for
        // example, title "Blues", tempo 90 and no key gives "Blues · 90 BPM".
        state.session?.let { session ->
            Text(
                listOfNotNull(session.title, session.tempoBpm?.let { "$it BPM" }, session.musicalKey).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
        state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 8.dp)) }
        // One spinner covers both a load and a running action.
        if (state.isLoading || state.busy) {
            CircularProgressIndicator(modifier = Modifier.padding(16.dp).align(Alignment.CenterHorizontally))
        }

        if (state.isConductor) {
            OutlinedTextField(
                value = state.ideaPrompt,
                onValueChange = setIdeaPrompt,
                label = { Text("Song idea (optional)") },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                minLines = 2,
            )
            // The note about templates shows only when AI is not available.
            if (!state.aiAvailable) {
                Text(
                    "Plans come from templates shaped by your idea, tempo, key and band.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Button(onClick = generate, enabled = !state.busy, modifier = Modifier.weight(1f)) {
                    // The label says Regenerate once a plan exists, but the same generate action
                    // runs either way.
                    Text(if (state.plan == null) "Generate plan" else "Regenerate")
                }
                // Apply appears only with a plan, since there is nothing to apply without one.
                if (state.plan != null) {
                    OutlinedButton(onClick = applyPlan, enabled = !state.busy, modifier = Modifier.weight(1f)) {
                        Text("Apply to session")
                    }
                }
            }
        }

        val plan = state.plan
        if (plan == null) {
            // While loading, the empty message is held back so it does not show before the first
            // load finishes.
            if (!state.isLoading) {
                Text(
                    if (state.isConductor) "No plan yet. Describe the song and generate one." else "The conductor hasn't made a plan yet.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
        } else {
            PlanSummary(plan)
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            Text("Song recipe", fontWeight = FontWeight.Bold)
            // Only the conductor edits the pattern draft. Members see the saved recipePattern, and
            // nothing at all if it is null.
            if (state.isConductor) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = state.recipePatternDraft,
                        onValueChange = setRecipePatternDraft,
                        label = { Text("Pattern, e.g. ABABCB") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    Button(onClick = saveRecipe, enabled = !state.busy) { Text("Save") }
                }
            } else {
                plan.recipePattern?.let { Text(it) }
            }
            // Takes go to recipe steps ("Verse 2") when the plan has a recipe, else to sections.
            val slots = plan.recipeMap?.mapIndexedNotNull { i, step ->
                step.label?.let { SongSlot(it, step.letter, i) }
            }?.takeIf { it.isNotEmpty() }
                ?: plan.sections.orEmpty().mapIndexedNotNull { i, section ->
                    section.name?.let { SongSlot(it, section.letter, i) }
                }
            // A slot's index is its position in the recipe or section list before unlabelled
            // entries were dropped, so the recipe [Verse 1, unlabelled, Chorus] gives indices 0
            // and 2. Assigned takes are looked up by slot name, so two slots with the same name
            // show the same takes. Editing is off for members, and for everyone while an action is
            // running.
            slots.forEach { slot ->
                SlotTakes(
                    slot = slot,
                    assigned = plan.sectionTakes?.get(slot.name).orEmpty(),
                    available = state.availableTakes,
                    canEdit = state.isConductor && !state.busy,
                    onAssign = { recordingId -> assignTake(slot.name, slot.letter, slot.index, recordingId) },
                    onUnassign = { recordingId -> unassignTake(slot.name, slot.letter, slot.index, recordingId) },
                )
            }
        }
    }
}

/**
 * Lays out the plan read-only: title, a joined line of mood, tempo, key and time signature, then
 * section cards, member parts and conductor cues. Null fields are skipped, so mood "Calm", tempo
 * 80, no key and "3/4" gives "Calm · 80 BPM · 3/4".
 */
@Composable
private fun PlanSummary(plan: SongBuilderPlanPayload) {
    plan.titleSuggestion?.let {
        Text(it, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
    }
    Text(
        listOfNotNull(plan.mood, plan.tempoBpm?.let { "$it BPM" }, plan.musicalKey, plan.timeSignature).joinToString(" · "),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    plan.styleNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    // This line shows only after the plan has been applied, and appliedAt is printed as received.
    plan.appliedAt?.let {
        Text("Applied to the session $it", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
    }
    // A plan with null sections draws no section cards.
    plan.sections.orEmpty().forEach { section ->
        Card(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
            Column(Modifier.padding(12.dp)) {
                Text(
                    listOfNotNull(section.letter, section.name, section.bars?.let { "$it bars" }).joinToString(" · "),
                    fontWeight = FontWeight.SemiBold,
                )
                // Chords are separated by two spaces so each one stands apart on the line.
                section.chords?.let { Text(it.joinToString("  ")) }
                section.notes?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
    // The Parts heading appears only when at least one role exists.
    val roles = plan.memberRoles.orEmpty()
    if (roles.isNotEmpty()) {
        Text("Parts", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
        roles.forEach { role ->
            Text(
                listOfNotNull(role.nickname, role.instrument).joinToString(" · "),
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 4.dp),
            )
            role.overview?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // Each name and part pair in the role's sections prints as "name: part".
            role.sections?.forEach { (name, part) ->
                Text("$name: $part", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
    // Cues follow the same rule as parts: there is no heading when the list is null or empty.
    val cues = plan.conductorCues.orEmpty()
    if (cues.isNotEmpty()) {
        Text("Conductor cues", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
        cues.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
    }
}

/** One slot's assigned takes, with remove buttons and a picker for another take. */
@Composable
private fun SlotTakes(
    slot: SongSlot,
    assigned: List<SongBuilderSectionTakePayload>,
    available: List<SongBuilderAvailableTakePayload>,
    canEdit: Boolean,
    onAssign: (Int) -> Unit,
    onUnassign: (Int) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(slot.name, fontWeight = FontWeight.SemiBold)
            // An empty list shows a placeholder. Otherwise each take is listed, with a Remove
            // button for editors.
            if (assigned.isEmpty()) {
                Text("No take assigned", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            assigned.forEach { take ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(takeName(take.nickname, take.takeLabel, take.instrumentLabel), modifier = Modifier.weight(1f))
                    if (canEdit) {
                        // Remove passes the recording id, not the row position, so the take is
                        // identified by id.
                        TextButton(onClick = { onUnassign(take.recordingId) }) { Text("Remove") }
                    }
                }
            }
            // Takes already in this slot are left out of the picker, so a take can't be added to
            // the same slot twice. A take assigned to a different slot is still offered.
            val choices = available.filter { take -> assigned.none { it.recordingId == take.recordingId } }
            // The picker is hidden for non-editors and when every available take is already in
            // this slot.
            if (canEdit && choices.isNotEmpty()) {
                // Options are the takes' names; a name picked maps back to its take.
                val names = choices.map { "${takeName(it.nickname, it.takeLabel, it.instrumentLabel)} #${it.recordingId}" }
                // indexOf finds the picked name's position in names, which lines up with choices.
                // The #recordingId suffix keeps names distinct, so two takes both called "Guitar"
                // become "Guitar #7" and "Guitar #9". An unknown name gives -1, getOrNull returns
                // null and nothing is assigned.
                DropdownField("Assign a take", "", names) { picked ->
                    choices.getOrNull(names.indexOf(picked))?.let { onAssign(it.recordingId) }
                }
            }
        }
    }
}

/**
 * Joins the parts that are present with " · ". When all three are null the join is blank and
 * "Take" is used instead; for example, (null, "Take 2", "Bass") gives "Take 2 · Bass".
 */
private fun takeName(nickname: String?, takeLabel: String?, instrument: String?): String =
    listOfNotNull(nickname, takeLabel, instrument).joinToString(" · ").ifBlank { "Take" }
