/*
 * Base for the Robolectric UI tests. Each test gets a new API server from accounts.json, and its
 * URL goes into indra.api.base.url before MainActivity launches. Helpers find Compose nodes by
 * text or tag. Tests usually call activate, then connect, and call runServices after the app sends
 * the VPN service an intent, because Robolectric only queues started services. The service field
 * keeps one IndraVpnService across calls, so its tun and engine state last from start to stop.
 */
package ru.calteto.vpn

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import ru.calteto.vpn.data.DeviceStore
import ru.calteto.vpn.stub.StubApiServer
import ru.calteto.vpn.vpn.IndraVpnService

/** MainActivity under Robolectric against a fresh API stand-in for each test. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    /**
     * An empty rule attaches to whatever activity is launched, so launch can run more than once in
     * a test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var stub: StubApiServer
    lateinit var scenario: ActivityScenario<MainActivity>
    private var service: ServiceController<IndraVpnService>? = null
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Built fresh on each access over the application context, so it reads whatever the app has
     * saved.
     */
    val store get() = DeviceStore(app)

    @Before
    fun startStub() {
        stub = StubApiServer(File("stubs/server/accounts.json"))
        System.setProperty("indra.api.base.url", stub.url)
    }

    @After
    fun stopStub() {
        // Tests that never launch leave scenario uninitialized.
        if (::scenario.isInitialized) scenario.close()
        stub.stop()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Scrolling first lets the helper reach nodes below the fold. It fails unless exactly one node
     * matches.
     */
    fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    fun input(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    fun clickTag(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /**
     * Substring match that returns false instead of failing, so it can be used inside waitUntil.
     */
    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The texts of the nodes whose text contains [text]. */
    fun ComposeTestRule.onAllNodesWithTextList(text: String) =
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    /**
     * Throws if the text has not appeared within 10 seconds.
     */
    fun await(text: String) = compose.waitUntil(10_000) { shows(text) }

    fun activate(code: String = "DEMO-2026") {
        launch()
        click("Ввести код")
        input("Код", code)
        click("Активировать")
        // The "Тариф:" prefix appears on Home once activation succeeds.
        await("Тариф:")
    }

    /** The host's part: Android runs the VPN service for each intent the app sends it. */
    fun runServices() {
        val shadow = shadowOf(app)
        // Drains the queue in order. Each intent goes to the same controller, which is created
        // only once.
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(IndraVpnService::class.java).create().also { service = it }
            controller.withIntent(intent).startCommand(0, 1)
        }
        // Idling the main looper delivers the service's status broadcasts; waitForIdle then lets
        // Compose recompose.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /** Swipes the Home slider past its end with the VPN permission already granted. */
    fun connect() {
        // A null prepare result means the permission is granted, so no dialog is shown.
        ShadowVpnService.setPrepareResult(null)
        compose.onNodeWithTag("slider").performTouchInput {
            down(centerLeft)
            // Ending 20% of the width past the right edge ensures the swipe goes past the slider's
            // end.
            moveTo(centerRight + Offset(width * 0.2f, 0f))
            up()
        }
        // Waits until the start intent is queued before running it.
        compose.waitUntil(5_000) { shadowOf(app).peekNextStartedService() != null }
        runServices()
        await("VPN включён")
    }
}
