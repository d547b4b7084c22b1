/*
 * Runs the Compose screen and signs the member out when the app leaves the foreground. The
 * exception is when DocumentTransition.allowed() is true at stop; then the sign-out waits for a
 * two-minute check on return. onStop records the time and that flag, and onStart uses them and
 * resets them before super.onStart. Compose then shows SecurityGate or ValvavioApp.
 */
package com.valvavio.app

import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.fragment.app.FragmentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

class MainActivity : FragmentActivity() {
    private var backgroundAt = 0L
    private var pickerTransition = false

    override fun onStop() {
        super.onStop()
        // Rotation and other configuration changes also stop the activity; skipping them keeps the
        // session alive across a recreate.
        if (!isChangingConfigurations) {
            backgroundAt = SystemClock.elapsedRealtime()
            pickerTransition = DocumentTransition.allowed()
            if (!pickerTransition && AppSecurity.configured(this)) {
                MemberSession.clear()
            }
        }
    }

    override fun onStart() {
        if (backgroundAt != 0L) {
            val elapsed = SystemClock.elapsedRealtime() - backgroundAt
            // The limit is 120000 ms; coming back 150000 ms after the stop clears the session,
            // 90000 ms keeps it.
            if (pickerTransition && elapsed >= 2L * 60L * 1_000L && AppSecurity.configured(this)) {
                MemberSession.clear()
                DocumentTransition.finish()
            }
            // Resetting means a later start without a fresh stop does not repeat the check.
            backgroundAt = 0L
            pickerTransition = false
        }
        super.onStart()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        CrashDiagnostics.install(applicationContext)
        super.onCreate(savedInstanceState)
        // Keeps screen content out of screenshots and the recent-apps preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        enableEdgeToEdge()
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Blue,
                    background = Porcelain,
                    surface = Color.White,
                    onSurface = Ink,
                ),
            ) {
                CrashReportDialog()
                SignatureEntrance {
                    // email is Compose state and is read first, so this branch always observes it
                    // and MemberSession.clear() switches back to SecurityGate on the next
                    // recomposition.
                    if (MemberSession.email == null && AppSecurity.configured(this)) {
                        SecurityGate()
                    } else {
                        ValvavioApp()
                    }
                }
            }
        }
    }
}

/*
 * Builds the app shell: a Scaffold with a logo top bar, a six-tab bottom bar and a vertically
 * scrolling content area, plus the building blocks the section screens are made from. Two saved
 * values, `selected` and `delivery`, drive the highlighted tab, the Social styling and the page
 * index given to SignaturePageMotion. Every navigation click writes both values, and content is
 * drawn by ValvavioAppSignatureContent from the same pair. A coroutine tied to the composition also
 * checks MemberSession once a second. SectionHeader, ServiceCard and PreviewNotice emit into the
 * caller's Column, and the four screen functions only stack them.
 */
/**
 * Shared palette; these four are public top-level values, while Border stays private to this
 * file's cards and divider.
 */
val Blue = Color(0xFF245CFF)
val Porcelain = Color(0xFFFAFBFF)
val Ink = Color(0xFF172033)
val Muted = Color(0xFF788396)
private val Border = Color(0xFFE5EAF3)

@Composable
fun ValvavioApp() {
    // Index into `tabs` (0 to 5). rememberSaveable keeps it in saved instance state, so the tab
    // survives rotation and activity recreation.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    // When true this overrides `selected`: no tab is highlighted, Social styling is off, and the
    // page index becomes 6. Every tab or profile click resets it to false.
    var delivery by rememberSaveable { mutableStateOf(false) }

    // Clears a half-finished sign-in every second.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts this loop once and cancels it when ValvavioApp leaves
        // composition; `delay` is the suspension point where cancellation lands. An authenticated
        // session and a null email are both left alone. For example, an email set at 0.3 s without
        // authentication is cleared at the next one-second tick.
        while (true) {
            delay(1000)
            if (MemberSession.email != null && !MemberSession.authenticated) {
                MemberSession.clear()
            }
        }
    }

    // Rebuilt on each recomposition. The positions matter: index 3 is Social (drives socialActive)
    // and index 4 is Account (target of the profile button).
    val tabs = listOf(
        ValvavioTab("Home", Icons.Outlined.Home),
        ValvavioTab("Mail", Icons.Outlined.Email),
        ValvavioTab("Vault", Icons.Outlined.Folder),
        ValvavioTab("Social", Icons.Outlined.Forum),
        ValvavioTab("Account", Icons.Outlined.Person),
        ValvavioTab("Secure", Icons.Outlined.Lock)
    )
    // Social only counts as active while `delivery` is false, so a delivery page never gets the
    // paper styling.
    val socialActive = selected == 3 && !delivery

    // The padding lambda argument keeps the scrolling content clear of both bars.
    Scaffold(
        containerColor = if (socialActive) Color(0xFFF4F0E8) else Porcelain,
        topBar = {
            // Top bar: white in the usual theme; on Social, a paper background with SocialBrandMark beside the logo.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (socialActive) Color(0xFFF5F2EB) else Color.White)
                    .statusBarsPadding()
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(70.dp).padding(horizontal = 22.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Fixed 145 by 54 dp box for the logo; the row is 70 dp high, so it fits with
                    // room to spare.
                    Image(
                        painter = painterResource(R.drawable.valvavio_logo),
                        contentDescription = "VALVAVIO",
                        modifier = Modifier
                            .width(145.dp)
                            .height(54.dp)
                    )
                    // The mark sits directly after the logo, before the spacer, so it stays on the
                    // left.
                    if (socialActive) {
                        SocialBrandMark()
                    }
                    // Weighted spacer takes the leftover width and pushes the profile button to
                    // the row's end.
                    Spacer(Modifier.weight(1f))
                    // Shortcut to the Account tab. `delivery` is cleared first so the Account item
                    // becomes highlighted.
                    IconButton(onClick = { delivery = false; selected = 4 }) {
                        Icon(Icons.Outlined.Person, null, tint = Muted)
                    }
                }
                // Thin separator under the top bar in both themes.
                HorizontalDivider(color = Border)
            }
        },
        bottomBar = {
            NavigationBar(containerColor = Color.White, tonalElevation = 0.dp) {
                // The loop index is the value written to `selected`, so the tab order here must
                // match the indices used elsewhere. The indicator is transparent, so only the Blue
                // icon and label colour mark the selected tab.
                tabs.forEachIndexed { index, tab ->
                    NavigationBarItem(
                        selected = !delivery && selected == index,
                        onClick = { delivery = false; selected = index },
                        icon = { Icon(tab.icon, null, modifier = Modifier.size(21.dp)) },
                        label = { Text(tab.title, fontSize = 9.sp, maxLines = 1) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Blue, selectedTextColor = Blue,
                            indicatorColor = Color.Transparent, unselectedIconColor = Muted,
                            unselectedTextColor = Muted
                        )
                    )
                }
            }
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(22.dp)) {
            // Delivery maps to 6, one past the last tab index, so it never collides with a tab's
            // page index.
            SignaturePageMotion(key = if (delivery) 6 else selected) {
                ValvavioAppSignatureContent(selected = selected, delivery = delivery) { page -> delivery = page == 6; if (page < 6) selected = page }
            }
            // Trailing space so the last card is not flush with the bottom bar.
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * Emits its texts and spacers straight into the caller's layout without a container, so it must be
 * called inside a Column. The 30 dp spacer at the end separates the header from what follows.
 */
@Composable
fun SectionHeader(eyebrow: String, title: String, subtitle: String) {
    Text(eyebrow, color = Blue, fontSize = 10.sp, fontWeight = FontWeight.Medium, letterSpacing = 3.sp)
    Spacer(Modifier.height(18.dp)); Text(title, color = Ink, fontSize = 35.sp, fontFamily = FontFamily.Serif, lineHeight = 42.sp)
    Spacer(Modifier.height(10.dp)); Text(subtitle, color = Muted, fontSize = 14.sp, lineHeight = 22.sp); Spacer(Modifier.height(30.dp))
}

/**
 * Clickable behaviour and the trailing chevron both appear only when onClick is non-null. Only
 * the Home cards pass one; the preview screens' cards render without a chevron.
 */
@Composable
fun ServiceCard(title: String, subtitle: String, icon: ImageVector, onClick: (() -> Unit)? = null) {
    // `then` adds `clickable` only when a handler exists, so cards without one get no ripple or
    // click semantics.
    OutlinedCard(Modifier.fillMaxWidth().then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick)), RoundedCornerShape(17.dp), CardDefaults.outlinedCardColors(containerColor = Color.White), border = BorderStroke(1.dp, Border)) {
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            // 48 dp tinted tile that centres the icon.
            Box(Modifier.size(48.dp).background(Color(0xFFF0F4FF), RoundedCornerShape(13.dp)), Alignment.Center) { Icon(icon, null, tint = Blue) }
            // The weighted text column takes the remaining width, which keeps the chevron pinned
            // to the right edge.
            Spacer(Modifier.width(15.dp)); Column(Modifier.weight(1f)) { Text(title, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Medium); Spacer(Modifier.height(5.dp)); Text(subtitle, color = Muted, fontSize = 12.sp, lineHeight = 17.sp) }
            if (onClick != null) Icon(Icons.Outlined.ChevronRight, null, tint = Blue)
        }
    }; Spacer(Modifier.height(12.dp))
}

/**
 * The page under the bars: the live screen of the selected tab, or LiveDeliveryScreen while
 * `delivery` is set, stacked in a Column since the screens emit into their caller. Home lists the
 * sections as cards that open them through [open] (6 is delivery).
 */
@Composable
fun ValvavioAppSignatureContent(selected: Int, delivery: Boolean, open: (Int) -> Unit = {}) = Column(Modifier.fillMaxWidth()) {
    when {
        delivery -> LiveDeliveryScreen()
        selected == 1 -> PrivateMailScreen()
        selected == 2 -> LiveVaultScreen()
        selected == 3 -> LiveSocialScreen()
        selected == 4 -> LiveAccountScreen()
        selected == 5 -> SecureMailScreen()
        else -> {
            SectionHeader("PRIVATE MEMBERSHIP", "Welcome.", "Exclusively yours.")
            ServiceCard("Private Mail", "Received messages", Icons.Outlined.Email) { open(1) }
            ServiceCard("Private Vault", "Your private documents", Icons.Outlined.Folder) { open(2) }
            ServiceCard("Social", "Discover the lives of our members", Icons.Outlined.Forum) { open(3) }
            ServiceCard("Delivery links", "Share vault files privately", Icons.AutoMirrored.Outlined.Send) { open(6) }
            ServiceCard("Secure Mail", "Protect your private world", Icons.Outlined.Lock) { open(5) }
        }
    }
}

/**
 * Shared disclaimer placed between the header and the cards on every screen below.
 */
@Composable
fun PreviewNotice() {
    Text("Interface preview — service not connected yet.", color = Muted, fontSize = 12.sp); Spacer(Modifier.height(18.dp))
}

/**
 * Like the other screens, this is a flat sequence that relies on the caller's Column for layout
 * and scrolling.
 */
@Composable
fun MailScreen() {
    SectionHeader("PRIVATE CORRESPONDENCE", "Private Mail.", "A more personal way to communicate.")
    PreviewNotice()
    ServiceCard("Inbox", "Received messages", Icons.Outlined.Inbox)
    ServiceCard("Sent", "Sent correspondence", Icons.AutoMirrored.Outlined.Send)
    ServiceCard("Compose", "Write a new message", Icons.Outlined.Edit)
}

/**
 * Six static cards, the longest screen, so it depends on the parent's vertical scroll.
 */
@Composable
fun VaultScreen() {
    SectionHeader("YOUR PERSONAL SPACE", "Private Vault.", "Your files. Your privacy. Your choice.")
    PreviewNotice()
    ServiceCard("Storage overview", "Private storage", Icons.Outlined.Storage)
    ServiceCard("Documents", "Your private documents", Icons.Outlined.Description)
    ServiceCard("Photos", "Your personal photographs", Icons.Outlined.Image)
    ServiceCard("Videos", "Your private videos", Icons.Outlined.VideoLibrary)
    ServiceCard("Folders", "Organize your files", Icons.Outlined.Folder)
    ServiceCard("Upload", "Add files to your vault", Icons.Outlined.CloudUpload)
}

/**
 * Content for the Social section.
 */
@Composable
fun SocialScreen() {
    SectionHeader("FROM THE PRIVATE JOURNAL", "Social.", "Read freely. Publish selectively.")
    PreviewNotice()
    ServiceCard("Explore", "Discover the lives of our members", Icons.Outlined.Explore)
    ServiceCard("Private Journal", "Your own words", Icons.Outlined.EditNote)
    ServiceCard("About Social", "The VALVAVIO difference", Icons.Outlined.Info)
}

/**
 * The sign-in and membership cards have no handlers here, so they are display-only.
 */
@Composable
fun AccountScreen() {
    SectionHeader("PRIVATE MEMBERSHIP", "Your account.", "Exclusively yours.")
    PreviewNotice()
    ServiceCard("Member sign in", "Access your private membership", Icons.AutoMirrored.Outlined.Login)
    ServiceCard("Request membership", "Become a VALVAVIO member", Icons.Outlined.PersonAdd)
    ServiceCard("Profile", "Your personal identity", Icons.Outlined.Person)
    ServiceCard("Security", "Protect your private world", Icons.Outlined.Security)
    ServiceCard("Settings", "Your preferences", Icons.Outlined.Settings)
}
