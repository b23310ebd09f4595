/*
 * Draws a step-by-step setup wizard in Compose, driven by WizardViewModel. WizardApp collects the
 * model's UiState, picks the screen for state.step, and keeps a navigation bar below it. Every
 * screen reads the same UiState snapshot and passes edits and button presses to view-model
 * methods. The only screen-local state is the version dropdown's expanded flag. Shared widgets
 * give the screens a common layout, and most inputs and buttons are disabled while state.busy is
 * true.
 */
package com.talvinex.hegemonhelper.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talvinex.hegemonhelper.R
import com.talvinex.hegemonhelper.ui.theme.OnSuccessContainer
import com.talvinex.hegemonhelper.ui.theme.SuccessContainer

/**
 * Root composable of the wizard. Renders the current [Step] as a cross-faded page and owns the
 * bottom navigation bar. System back navigates to the previous screen ([WizardViewModel.back]).
 */
@Composable
fun WizardApp(model: WizardViewModel = viewModel()) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Each new
    // UiState emitted by the view model recomposes every place below that reads state.
    val state by model.state.collectAsStateWithLifecycle()

    // Intercept back for in-wizard navigation, except on the very first screen (let the OS handle
    // it). While a busy action such as pairing is in flight, back is swallowed: the step stays.
    BackHandler(enabled = state.step != Step.Welcome) {
        // The view model decides which step counts as previous; this handler only passes the
        // gesture on.
        model.back()
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Both padding modifiers consume the insets they apply, so imePadding adds only the part
        // of the keyboard height that is not already covered by the navigation-bar padding.
        Column(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
            // The step content scrolls when it doesn't fit; the nav bar stays pinned below.
            // imePadding lifts the nav bar above the keyboard.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Crossfade is keyed on the step value, so the fade runs only when the step
                // changes. The lambda uses its own step parameter rather than state.step, so the
                // outgoing page keeps drawing its old screen while it fades.
                Crossfade(targetState = state.step, label = "step") { step ->
                    // The screens emit their parts one after another, so they go into a Column.
                    Column {
                        when (step) {
                            Step.Welcome -> WelcomeStep()
                            Step.Version -> VersionStep(state, model)
                            Step.DevOptions -> InfoStep(state, R.string.dev_title, R.string.dev_body)
                            // Wireless text is shown only when a version is chosen and it requires
                            // pairing. A null version or requiresPairing false falls through to
                            // the USB text.
                            Step.Debugging -> if (state.version?.requiresPairing == true) {
                                InfoStep(state, R.string.debug_wifi_title, R.string.debug_wifi_body)
                            } else {
                                InfoStep(state, R.string.debug_usb_title, R.string.debug_usb_body)
                            }
                            Step.Pair -> PairStep(state, model)
                            Step.Connect -> ConnectStep(state, model)
                            Step.Launcher -> LauncherStep(state, model)
                        }
                    }
                }
            }
            // NavBar is drawn from the same state snapshot as the page above, so its enabled flags
            // match what the screen shows.
            NavBar(state, model)
        }
    }
}

@Composable
private fun NavBar(state: UiState, model: WizardViewModel) {
    // Each visible button takes weight(1f), so two buttons split the width equally and a lone
    // button fills the row. Welcome shows only Next; Connect and Launcher show only Back.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (state.step != Step.Welcome) {
            OutlinedButton(
                onClick = model::back,
                enabled = !state.busy,
                modifier = Modifier.weight(1f).height(52.dp),
            ) { Text(stringResource(R.string.btn_back)) }
        }
        // Connect and Launcher have their own in-screen actions, so only show Next elsewhere.
        if (state.step != Step.Connect && state.step != Step.Launcher) {
            // Next needs both the view model's canGoNext flag and an idle state. This prevents
            // advancing past an unfinished step or during a running action.
            Button(
                onClick = model::next,
                enabled = state.canGoNext && !state.busy,
                modifier = Modifier.weight(1f).height(52.dp),
            ) { Text(stringResource(R.string.btn_next)) }
        }
    }
}

// region — Screens

@Composable
private fun WelcomeStep() {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(24.dp))
        Surface(
            modifier = Modifier.size(104.dp),
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF94A3CC),
        ) { HexagonIcon() }
        Spacer(Modifier.height(24.dp))
        Text(
            text = stringResource(R.string.welcome_title),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        // Body and note are separate Text children, so InfoCard's 12dp spacing separates them.
        InfoCard {
            Text(
                text = stringResource(R.string.welcome_body),
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = stringResource(R.string.welcome_note),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * The opt-in is required because ExposedDropdownMenuBox and its menu are marked experimental in
 * Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VersionStep(state: UiState, vm: WizardViewModel) {
    StepCounter(state)
    ScreenTitle(stringResource(R.string.version_title))
    // expanded is remembered only while VersionStep is composed, so the menu is closed again
    // whenever the user returns to this step.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // The field shows the selected version's label, or nothing while no version is chosen. It
        // is read-only with an empty onValueChange, so only the menu can change the value.
        OutlinedTextField(
            value = state.version?.label.orEmpty(),
            onValueChange = {},
            readOnly = true,
            label = { Text(stringResource(R.string.version_label)) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Lists every TvVersion.all entry in its stored order. A tap hands the choice to
            // selectVersion and closes the menu. The field updates only when the view model emits
            // a state with the new version.
            TvVersion.all.forEach { v ->
                DropdownMenuItem(
                    text = { Text(v.label) },
                    onClick = {
                        vm.selectVersion(v)
                        expanded = false
                    },
                )
            }
        }
    }
}

@Composable
private fun InfoStep(state: UiState, titleRes: Int, bodyRes: Int) {
    StepCounter(state)
    ScreenTitle(stringResource(titleRes))
    InfoCard {
        Text(text = stringResource(bodyRes), style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun PairStep(state: UiState, vm: WizardViewModel) {
    StepCounter(state)
    ScreenTitle(stringResource(R.string.pair_title))
    InfoCard {
        Text(text = stringResource(R.string.pair_body), style = MaterialTheme.typography.bodyLarge)
        // Each keystroke goes straight to the view-model setter, and the shown text comes back
        // through state. The view model therefore holds the only copy of the input. Fields lock
        // while busy, so values cannot change during pairing.
        Field(state.pairHost, vm::setPairHost, stringResource(R.string.pair_ip), KeyboardType.Uri, !state.busy)
        Field(state.pairPort, vm::setPairPort, stringResource(R.string.pair_port), KeyboardType.Number, !state.busy)
        // NumberPassword only requests a numeric keyboard here; no visual transformation is set on
        // the field.
        Field(state.pairCode, vm::setPairCode, stringResource(R.string.pair_code), KeyboardType.NumberPassword, !state.busy)
        Button(
            onClick = vm::pair,
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) { Text(stringResource(R.string.btn_pair)) }
    }
    // Below the card, BusyRow appears only while busy and Banner only when a message exists. Both
    // can show at once.
    BusyRow(state)
    Banner(state.message)
}

@Composable
private fun ConnectStep(state: UiState, vm: WizardViewModel) {
    StepCounter(state)
    ScreenTitle(stringResource(R.string.connect_title))
    InfoCard {
        Text(
            text = stringResource(
                if (state.version?.requiresPairing == true) R.string.connect_hint_pairing
                else R.string.connect_hint_usb,
            ),
            style = MaterialTheme.typography.bodyLarge,
        )
        Field(state.connectHost, vm::setConnectHost, stringResource(R.string.connect_ip), KeyboardType.Uri, !state.busy)
        Field(state.connectPort, vm::setConnectPort, stringResource(R.string.connect_port), KeyboardType.Number, !state.busy)
        Text(
            text = stringResource(R.string.connect_allow_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Connect is the step's only forward action, since NavBar hides Next on this step.
        Button(
            onClick = vm::connect,
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) { Text(stringResource(R.string.btn_connect)) }
    }
    BusyRow(state)
    Banner(state.message)
}

@Composable
private fun LauncherStep(state: UiState, vm: WizardViewModel) {
    // No StepCounter is drawn here, so this final screen carries no position label.
    ScreenTitle(stringResource(R.string.launcher_title))
    InfoCard {
        Text(text = stringResource(R.string.launcher_body), style = MaterialTheme.typography.bodyLarge)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = stringResource(R.string.launcher_current),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = when {
                    // Loading is checked first, so any earlier home is hidden until the
                    // refresh ends.
                    state.refreshing -> stringResource(R.string.launcher_loading)
                    // A known home is shown only when no refresh is running; with no home and no
                    // refresh, the unknown text appears.
                    state.home != null -> state.home
                    else -> stringResource(R.string.launcher_unknown)
                },
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
    Spacer(Modifier.height(16.dp))
    InfoCard {
        Text(text = stringResource(R.string.make_default_info), style = MaterialTheme.typography.bodyMedium)
        // The make-default and remove-default buttons share the busy lock, so only one launcher
        // action can be started at a time.
        Button(
            onClick = vm::makeDefault,
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) { Text(stringResource(R.string.btn_make_default)) }
    }
    Spacer(Modifier.height(16.dp))
    InfoCard {
        Text(text = stringResource(R.string.remove_default_info), style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(
            onClick = vm::removeDefault,
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) { Text(stringResource(R.string.btn_remove_default)) }
    }
    BusyRow(state)
    Banner(state.message)
}

// endregion

// region — Shared widgets

@Composable
private fun StepCounter(state: UiState) {
    // Position is the 1-based index in numberedSteps. For example, if the current step is fourth
    // in a list of five, indexOf gives 3, position is 4, and the counter reads 4 of 5. A step
    // missing from the list gives -1, so position is 0.
    val numbered = state.numberedSteps
    val position = numbered.indexOf(state.step) + 1
    if (position <= 0) return // hide the counter for steps that aren't in the numbered list
    // Show the total only once a version has been chosen.
    val text = if (state.version == null) {
        // Before a version is chosen, only the position is passed, since the list length can still
        // change with the version.
        stringResource(R.string.step_counter_open, position)
    } else {
        stringResource(R.string.step_counter, position, numbered.size)
    }
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun ScreenTitle(title: String) {
    // The title is always followed by a 16dp gap, so screens add no spacing between the title and
    // their first card.
    Text(
        text = title,
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onBackground,
    )
    Spacer(Modifier.height(16.dp))
}

@Composable
private fun InfoCard(content: @Composable () -> Unit) {
    // The card uses the theme's surface colour rather than the Card default, so it matches the
    // page Surface's palette.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        // The 20dp inner padding and 12dp spacing between children mean that screens put no
        // Spacers inside cards.
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            content()
        }
    }
}

@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType,
    enabled: Boolean,
) {
    // singleLine keeps Enter from inserting a newline. keyboardType only hints the soft keyboard
    // and does not filter what is typed.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun BusyRow(state: UiState) {
    // When idle, nothing is drawn, not even the spacer, and progress is not read.
    if (!state.busy) return
    Spacer(Modifier.height(16.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The indicator has no progress value, so it spins without showing how far the action has
        // got.
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.5.dp)
        Spacer(Modifier.size(12.dp))
        Text(
            text = stringResource(state.progress),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun Banner(message: UiMessage?) {
    // A null message draws nothing, including the spacer, so screens without a result keep their
    // layout tight.
    if (message == null) return
    Spacer(Modifier.height(16.dp))
    // An error uses the theme's error container colours; anything else uses the app's
    // SuccessContainer pair.
    val isError = message.isError
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isError) MaterialTheme.colorScheme.errorContainer
            else SuccessContainer,
            contentColor = if (isError) MaterialTheme.colorScheme.onErrorContainer
            else OnSuccessContainer,
        ),
    ) {
        Text(
            text = stringResource(message.text),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(16.dp),
        )
    }
}

/** Placeholder art for the Welcome tile: one solid shape that stands out from the tile. */
@Composable
private fun HexagonIcon() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // A 56dp filled circle is centred inside the 104dp Welcome tile.
        Box(Modifier.size(56.dp).background(MaterialTheme.colorScheme.onPrimary, CircleShape))
    }
}

// endregion
