/*
 * Builds the Compose UI of a settings screen: a header row with a back arrow and a title, and a
 * scrollable body of elevated cards for temperature unit, demo mode and version and license
 * details, or a license view in place of that body. State comes in through settings objects and
 * LiveData, and user choices leave through callback lambdas supplied by the caller. The one
 * exception is the license row, which writes the shared isLicenseViewVisible LiveData directly.
 * That LiveData drives both Header's title and MainContent's choice between the cards and
 * LicenseView. Each card is a list of SettingsRowItem values that SettingsCard renders with
 * dividers between the rows.
 */
package ch.evvarix.display.ui.activities

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.DeviceFontFamilyName
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import ch.evvarix.display.R
import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.Unit as ProfileUnit
import app.display.Dimens
import components.DropDownMenuConfig
import app.display.SettingsRow as SettingsRowItem
import license.LicenseView

/**
 * Bold and regular variants of the device's condensed sans-serif font, built once at file level
 * and used by every text composable here.
 */
private val boldFontFamily = FontFamily(Font(DeviceFontFamilyName("sans-serif-condensed"), FontWeight.Bold))

private val contentFontFamily = FontFamily(Font(DeviceFontFamilyName("sans-serif-condensed")))

/**
 * Draws the up-arrow drawable turned 270 degrees so it points back, inside a circular 1 dp outline
 * that is orange when isPressed is true and black otherwise.
 */
@Composable
fun BackButton(isPressed: Boolean) {
    val color = colorResource(if (isPressed) R.color.evvarixOrange else R.color.evvarixBlack)
    Image(
        painter = painterResource(R.drawable.ic_arrow_up),
        contentDescription = stringResource(R.string.settings_screen_navigation_header_title),
        modifier = Modifier
            .padding(end = Dimens.itemSpacing)
            .rotate(270f)
            .size(Dimens.iconSize)
            .clip(CircleShape)
            .border(1.dp, color, CircleShape)
    )
}

/**
 * Regular body text in the app's black colour at the shared text size; the positional arguments
 * map to the text, modifier and color parameters of Material3 Text.
 */
@Composable
private fun EvvarixContentText(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, colorResource(R.color.evvarixBlack), fontSize = Dimens.textSize, fontFamily = contentFontFamily)

/**
 * Same as EvvarixContentText but with the bold condensed family, used for row titles and section
 * titles.
 */
@Composable
private fun EvvarixContentTextBold(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, colorResource(R.color.evvarixBlack), fontSize = Dimens.textSize, fontFamily = boldFontFamily)

/**
 * Shows a switch row for demo mode and, only while the switch is on, a second row with a dropdown
 * of simulated profiles. The switch state is seeded once from demoModeSettings and then kept
 * locally, so later changes to demoModeEnabled do not reach this card. Each tap flips the local
 * state and reports the new value through onDemoModeSettingsChanged.
 */
@Composable
private fun DemoModeCard(
    demoModeSettings: DemoModeSettings,
    onDemoModeSettingsChanged: (Boolean) -> Unit,
    onDemoProfileSelected: (SettingsActivity.ProfileOption) -> Unit
) {
    var isDemoModeEnabled by remember { mutableStateOf(demoModeSettings.demoModeEnabled) }

    val demoModeRow = SettingsRowItem(
        stringResource(R.string.settings_demo_mode_title),
        content = {
            Image(
                painter = painterResource(if (isDemoModeEnabled) R.drawable.ic_switch_on else R.drawable.ic_switch_off),
                contentDescription = stringResource(R.string.settings_screen_navigation_header_title) +
                        (if (isDemoModeEnabled) "_on" else "_off"),
                modifier = Modifier
                    .padding(end = Dimens.itemSpacing)
                    .clickable {
                        isDemoModeEnabled = !isDemoModeEnabled
                        onDemoModeSettingsChanged(isDemoModeEnabled)
                    }
            )
        }
    )

    // Profiles come from LiveData and start as an empty list until the first value arrives.
    val profiles by demoModeSettings.profiles.observeAsState(ArrayList())
    var selectedProfile by remember { mutableStateOf(demoModeSettings.currentProfile) }

    // Fall back to the first profile when the stored one is no longer offered
    val selectedIndex = if (profiles.indexOf(selectedProfile) == -1) {
        // With profiles [A, B, C] and a stored profile D, indexOf gives -1, so A becomes the
        // selection and the dropdown starts at index 0; with a stored C the else branch yields 2.
        selectedProfile = profiles.first()
        0
    } else {
        profiles.indexOf(selectedProfile)
    }

    val profileRow = SettingsRowItem(
        stringResource(R.string.settings_demo_mode_simulated_profile_title),
        content = {
            DropDownMenu(
                DropDownMenuConfig(
                    selectedIndex,
                    profiles,
                    { index -> profiles.getOrElse(index) { profiles[selectedIndex] }.toString() },
                    { index ->
                        selectedProfile = profiles[index]
                        onDemoProfileSelected(profiles[index])
                    },
                    180
                )
            )
        }
    )

    // While demo mode is off, the profile row is left out of the card entirely, so the selection
    // is neither shown nor changeable.
    SettingsCard(if (isDemoModeEnabled) listOf(demoModeRow, profileRow) else listOf(demoModeRow))
}

/**
 * Renders a read-only TextField as the anchor of an exposed Material3 dropdown whose items are
 * labelled through config.itemLabel. Choosing an item closes the menu and passes its index to
 * config.onItemSelected. The shown selection is read from config.selectedIndex on each
 * recomposition, so callers keep the selected index in their own state and pass it back in, as
 * TemperatureCard and DemoModeCard do.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DropDownMenu(config: DropDownMenuConfig) {
    // Expansion is the only state the dropdown keeps: tapping the anchor toggles it, and
    // dismissing the menu or picking an item sets it to false.
    var expanded by remember { mutableStateOf(false) }
    var selectedIndex = config.selectedIndex
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = !expanded }
    ) {
        val text = config.itemLabel(selectedIndex)
        val textStyle = LocalTextStyle.current.copy(
            fontSize = Dimens.textSize,
            fontFamily = contentFontFamily,
            textAlign = TextAlign.End,
            lineHeight = 1.0.em
        )
        // menuAnchor with PrimaryNotEditable ties the field to the menu's position and makes a tap
        // open the menu instead of starting text input. The width comes from config.width in dp:
        // 90 for temperature and 180 for profiles.
        val modifier = Modifier
            .menuAnchor(MenuAnchorType.PrimaryNotEditable, true)
            .width(config.width.dp)
        // White indicator colours hide the underline of the filled TextField against the card's
        // white background.
        val colors = TextFieldDefaults.colors(
            focusedIndicatorColor = colorResource(R.color.evvarixWhite),
            unfocusedIndicatorColor = colorResource(R.color.evvarixWhite)
        )
        // maxLines of 3 lets a long label wrap onto up to three lines, right-aligned by the text
        // style with a line height of 1 em.
        TextField(
            value = text,
            onValueChange = {},
            modifier = modifier,
            readOnly = true,
            textStyle = textStyle,
            trailingIcon = {
                Image(painterResource(R.drawable.ic_right_arrow), "", Modifier.size(Dimens.arrowIconSize))
            },
            maxLines = 3,
            colors = colors
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.background(colorResource(R.color.evvarixWhite))
        ) {
            // Adds one item per entry in config.items. Only the index is used, and each label is
            // fetched through itemLabel, so the menu and the anchor show the same text.
            config.items.forEachIndexed { index, _ ->
                DropdownMenuItem(
                    text = { EvvarixContentText(config.itemLabel(index)) },
                    onClick = {
                        selectedIndex = index
                        expanded = false
                        config.onItemSelected(index)
                    }
                )
            }
        }
    }
}

/**
 * Draws the back arrow and the title in one padded row and calls onClick when anywhere in the row
 * is tapped, without a ripple. The title follows the license visibility LiveData and treats a
 * value that is not yet set as false, so the settings title shows.
 */
@Composable
fun Header(isLicenseViewVisible: LiveData<Boolean>, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val isLicenseViewVisibleState by isLicenseViewVisible.observeAsState()

    Row(
        modifier = Modifier
            .noRippleClickable { onClick() }
            .padding(start = Dimens.paddingStart, top = 23.dp, end = Dimens.paddingEnd, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BackButton(isPressed)
        Title(isLicenseViewVisibleState ?: false)
    }
}

/**
 * Thin light-grey rule placed between rows inside a SettingsCard; the fully qualified call reaches
 * the Material3 divider rather than this private function of the same name.
 */
@Composable
private fun HorizontalDivider() {
    val color = colorResource(R.color.evvarixLightGray)
    androidx.compose.material3.HorizontalDivider(thickness = 1.dp, color = color)
}

/**
 * When isLicenseViewVisible holds anything but true, including null before a value is set, shows a
 * vertically scrolling column of section titles, the three cards and a support footer. Otherwise
 * LicenseView replaces the whole column. The license row flips the LiveData's value, which
 * recomposes this content and Header's title.
 */
@Composable
fun MainContent(
    temperatureSettings: TemperatureSettings,
    isLicenseViewVisible: MutableLiveData<Boolean>,
    demoModeSettings: DemoModeSettings,
    versionSettings: VersionSettings,
    onSupportClicked: () -> Unit,
    onTemperatureSettingChanged: (ProfileUnit) -> Unit,
    onDemoModeSettingsChanged: (Boolean) -> Unit,
    onDemoProfileSelected: (SettingsActivity.ProfileOption) -> Unit,
    onVersionClicked: () -> Unit,
    onICPNumberClicked: () -> Unit
) {
    val isLicenseViewVisibleState by isLicenseViewVisible.observeAsState()
    if (isLicenseViewVisibleState != true) {
        // Padding in dp for the section titles and the footer; the first title uses a 16 dp top
        // gap, while later titles get 32 dp above them.
        val outerPadding = 32
        val cardTitleModifier = Modifier.padding(start = outerPadding.dp, top = outerPadding.dp, end = outerPadding.dp)
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            EvvarixContentTextBold(
                stringResource(R.string.settings_screen_header_display_settings),
                Modifier.padding(start = outerPadding.dp, top = 16.dp, end = outerPadding.dp)
            )
            TemperatureCard(temperatureSettings, onTemperatureSettingChanged)
            EvvarixContentTextBold(stringResource(R.string.settings_demo_mode_title), cardTitleModifier)
            DemoModeCard(demoModeSettings, onDemoModeSettingsChanged, onDemoProfileSelected)
            EvvarixContentTextBold(
                stringResource(R.string.settings_screen_header_version_and_license_agreement),
                cardTitleModifier
            )
            // The toggle reads the current value with !!, so the LiveData is expected to hold a
            // value by the time the license row is tapped.
            VersionAndLicenseCard(versionSettings, onVersionClicked, onICPNumberClicked, {
                isLicenseViewVisible.value = !isLicenseViewVisible.value!!
            })

            // The footer is the leading text and a space, then the support address in bold, then
            // the trailing text. The whole paragraph is one ripple-free click target that reports
            // to onSupportClicked and carries a test tag.
            val supportText = buildAnnotatedString {
                append(stringResource(R.string.settings_screen_contact_support_footer_leading) + " ")
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    append(stringResource(R.string.settings_screen_contact_support_url))
                }
                append(stringResource(R.string.settings_screen_contact_support_footer_trailing))
            }
            Text(
                supportText,
                Modifier
                    .noRippleClickable { onSupportClicked() }
                    .padding(start = outerPadding.dp, top = outerPadding.dp, end = outerPadding.dp)
                    .testTag("ContactSupportTag"),
                fontSize = Dimens.textSize,
                fontFamily = contentFontFamily
            )
        }
    } else {
        LicenseView()
    }
}

/**
 * Wraps rows in a white elevated card at least one row height tall and draws a divider after every
 * row except the last, so three rows get two dividers and a single row gets none.
 */
@Composable
private fun SettingsCard(settingsRows: List<SettingsRowItem>) {
    ElevatedCard(
        modifier = Modifier
            .padding(start = Dimens.paddingStart, top = 16.dp, end = Dimens.paddingEnd)
            .defaultMinSize(minHeight = Dimens.rowHeight),
        colors = CardDefaults.elevatedCardColors(containerColor = colorResource(R.color.evvarixWhite)),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 6.dp)
    ) {
        settingsRows.forEachIndexed { i, it ->
            SettingsRow(it.title, it.rowClickHandler, it.content)
            if (i < settingsRows.size - 1) {
                HorizontalDivider()
            }
        }
    }
}

/**
 * Lays out a bold title that takes the remaining width through weight 1, with the row's content at
 * the end. Rows without a handler are still clickable, but the null-safe invoke makes their taps
 * do nothing.
 */
@Composable
private fun SettingsRow(title: String, rowClickHandler: (() -> Unit)?, content: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            // leave room for the divider below the row
            .defaultMinSize(minHeight = Dimens.rowHeight - 1.dp)
            .padding(start = Dimens.paddingStart, end = Dimens.itemSpacing)
            .noRippleClickable { rowClickHandler?.invoke() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        EvvarixContentTextBold(title, Modifier.weight(1f))
        content()
    }
}

/**
 * One-row card with a dropdown over temperatureSettings.values. The selected index is remembered
 * from the position of currentUnit in that list and updated on each pick.
 */
@Composable
private fun TemperatureCard(temperatureSettings: TemperatureSettings, onTemperatureSettingChanged: (ProfileUnit) -> Unit) {
    var selectedIndex by remember {
        mutableIntStateOf(temperatureSettings.values.indexOf(temperatureSettings.currentUnit))
    }

    SettingsCard(listOf(
        SettingsRowItem(
            stringResource(R.string.settings_screen_value_label_temperature),
            content = {
                DropDownMenu(
                    DropDownMenuConfig(
                        selectedIndex,
                        temperatureSettings.values,
                        { index -> temperatureSettings.values[index].toString() },
                        { index ->
                            selectedIndex = index
                            // The callback receives the chosen entry's unit field, not the entry
                            // itself, whose toString is the label shown in the menu.
                            onTemperatureSettingChanged(temperatureSettings.values[index].unit)
                        },
                        90
                    )
                )
            }
        )
    ))
}

/**
 * Orange bold heading that shows the license title while the license view is visible and the
 * settings title otherwise.
 */
@Composable
fun Title(isLicenseViewVisible: Boolean) {
    val text = stringResource(
        if (isLicenseViewVisible) R.string.license_screen_navigation_header_title
        else R.string.settings_screen_navigation_header_title
    )
    Text(
        text,
        Modifier.padding(end = Dimens.itemSpacing),
        colorResource(R.color.evvarixOrange),
        fontSize = Dimens.titleTextSize,
        fontFamily = boldFontFamily
    )
}

/**
 * Builds the version, sensor info and license rows, plus an ICP row. The debug flag comes from
 * versionSettings LiveData; when it is on, " DEBUG" is added to the version and a storage source
 * suffix is added to the sensor label.
 */
@Composable
private fun VersionAndLicenseCard(
    versionSettings: VersionSettings,
    onVersionClicked: () -> Unit,
    onICPNumberClicked: () -> Unit,
    onLicenseClicked: () -> Unit
) {
    // Counts taps on the version row and goes back to zero once the fifth tap fires
    // onVersionClicked, so another five taps are needed to fire it again.
    var clickCount = 0
    val isDebugEnabled by versionSettings.debugModeEnabled.observeAsState()

    // Five taps on the version row trigger onVersionClicked
    val versionRow = SettingsRowItem(
        stringResource(R.string.settings_screen_value_label_app_version),
        {
            if (++clickCount == 5) {
                onVersionClicked()
                clickCount = 0
            }
        }
    ) {
        // formatVersion splits "1.3.0-0-g7a8119fbb" at the dashes into three parts and keeps the
        // first two, giving "1.3.0-0", or "1.3.0-0 DEBUG" when debug mode is on.
        EvvarixContentText(
            "1.3.0-0-g7a8119fbb".formatVersion() + (if (isDebugEnabled == true) " DEBUG" else ""),
            Modifier.padding(end = Dimens.paddingEnd)
        )
    }

    // Shows "-" when there is no sensor information at all, and buildSettingLabel also yields "-"
    // when only the sensor version is null.
    val sensorInfoRow = SettingsRowItem(
        stringResource(R.string.settings_screen_value_label_room_sensor_info),
        content = {
            EvvarixContentText(
                versionSettings.sensorVersionInformation?.buildSettingLabel(isDebugEnabled == true) ?: "-",
                Modifier.padding(end = Dimens.paddingEnd)
            )
        }
    )

    val licenseRow = SettingsRowItem(
        stringResource(R.string.settings_screen_value_label_license_agreement),
        onLicenseClicked
    ) {
        Image(painterResource(R.drawable.ic_right_arrow), "", Modifier.size(Dimens.arrowIconSize))
    }

    val icpNumber = stringResource(R.string.icp_number_value_display_app)
    val icpRow = SettingsRowItem(
        stringResource(R.string.settings_icp_number),
        onICPNumberClicked
    ) {
        EvvarixContentText(icpNumber, Modifier.padding(end = Dimens.paddingEnd))
        Image(painterResource(R.drawable.ic_right_arrow), "", Modifier.size(Dimens.arrowIconSize))
    }

    // Row order is fixed, and the ICP row is appended last only when its number resource is
    // non-empty, so the card has either three or four rows.
    SettingsCard(
        if (icpNumber.isEmpty()) listOf(versionRow, sensorInfoRow, licenseRow)
        else listOf(versionRow, sensorInfoRow, licenseRow, icpRow)
    )
}

/**
 * Click modifier with no visual indication; composed gives each use site its own remembered
 * MutableInteractionSource, which is passed to clickable together with a null indication.
 */
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }
    clickable(interactionSource = interactionSource, indication = null) { onClick() }
}

/**
 * Produces the suffix shown after the sensor version in debug mode, such as " (external)" for
 * EXTERNAL_STORAGE and " (internal)" for BUILT_IN. The when expression has no else branch, so any
 * further Source value would need its own branch here.
 */
fun DeviceProfile.Source.storageSuffix(): String =
    " (" + when (this) {
        DeviceProfile.Source.EXTERNAL_STORAGE -> "external"
        DeviceProfile.Source.BUILT_IN -> "internal"
    } + ")"

// Keeps only the first two dash-separated parts of the version
private fun String.formatVersion(): String =
    split('-').take(2).joinToString("-")

/**
 * For a sensor version "2.1" from BUILT_IN, debug mode gives "2.1 (internal)" and normal mode
 * gives "2.1". A null sensorVersion skips the let and gives "-".
 */
private fun SettingsActivity.SensorVersionInformation.buildSettingLabel(isDebugModeEnabled: Boolean): String =
    sensorVersion?.let { name ->
        name + if (isDebugModeEnabled) source?.storageSuffix() else ""
    } ?: "-"
