/*
 * Checks three small helpers: the WebView script builders, the lifecycle callback setter and the
 * placeholder factory. Several scripts carry their CSS or JS as a base64 string passed to
 * window.atob. decodedPayload extracts that string and decodes it, so the content checks can look
 * inside the payload.
 */
package app.webscripts

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Base64
import app.placeholder.PlaceholderFactory
import app.resources.CallbackHolder
import app.resources.LifecycleCallbackSetter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import placeholderimpl.DefaultPlaceholder
import placeholderimpl.DefaultPlaceholderSizeEstimation
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebViewScriptsTest {

    private fun decodedPayload(script: String): String {
        // The regex captures the first window.atob("...") argument; the !! makes the test fail if
        // a script has none.
        val base64 = Regex("window.atob\\(\"([^\"]*)\"\\)").find(script)!!.groupValues[1]
        return String(Base64.decode(base64, Base64.NO_WRAP))
    }

    @Test
    fun scriptsQuoteTheTokenAndWrapCssAndJsInBase64() {
        // The double quote in the token must be escaped with a backslash inside the loginRadius
        // call, so it cannot end the JS string early.
        val login = WebViewScripts.buildLoginScript("to\"ken")
        assertTrue(login.contains("loginRadius(\"to\\\"ken\")"))

        // The icon data goes unchanged into a data url inside the decoded CSS, while the code that
        // appends to the head element stays outside the base64.
        val css = WebViewScripts.buildThumbsUpIconCss("QUJD")
        assertTrue(decodedPayload(css).contains("url('data:image/png;base64,QUJD')"))
        assertTrue(css.contains("getElementsByTagName('head')"))
        assertTrue(decodedPayload(WebViewScripts.darkThemeScript()).contains("background-color: #000000"))
        assertTrue(decodedPayload(WebViewScripts.hideElementsScript()).contains(".vf3-conversations-footer"))

        // The code that attaches to body is plain text, and the logout notification url is inside
        // the encoded payload.
        val js = WebViewScripts.authEventScript()
        assertTrue(js.contains("getElementsByTagName('body')"))
        assertTrue(decodedPayload(js).contains("internalnotification://logout"))
        assertTrue(WebViewScripts.logoutScript().contains("window.vf.session.logout()"))
        assertTrue(WebViewScripts.viewportScript().contains("user-scalable=no"))
    }

    @Test
    fun lifecycleCallbacksAreStoredInTheHolder() {
        val holder = CallbackHolder()
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        }
        LifecycleCallbackSetter.setLifecycleCallbacks(holder, callbacks)
        // The setter must store the very same instance, not a copy or a wrapper.
        assertSame(callbacks, holder.callback)
    }

    @Test
    fun placeholderFactoryBuildsAPlaceholderOnTheGivenEstimation() {
        val estimation = PlaceholderFactory.createSizeEstimation()
        assertTrue(estimation is DefaultPlaceholderSizeEstimation)
        val placeholder = PlaceholderFactory.createPlaceholder(estimation)
        assertTrue(placeholder is DefaultPlaceholder)
        // The placeholder keeps the exact estimation passed in, and the exact class check rules
        // out subclasses.
        assertSame(estimation, placeholder.sizeEstimation)
        assertEquals(DefaultPlaceholder::class, placeholder::class)
    }
}
