/*
 * Builds JavaScript snippets, as strings, for a WebView page. Most wrap their work in a function
 * pushed onto window.vfQ, creating that array if it is missing, so when it runs is up to the page;
 * viewportScript runs at once instead. CSS and script bodies go through private helpers that
 * Base64-encode the text and have the page decode it with atob and append a style or script
 * element.
 */
package app.webscripts

import android.util.Base64
import org.json.JSONObject

object WebViewScripts {
    /**
     * NO_WRAP keeps the Base64 on one line, so it fits inside the double-quoted JS literal; the
     * Base64 alphabet contains no quote characters.
     */
    private fun injectCss(cssString: String): String {
        val bytes = cssString.toByteArray(Charsets.UTF_8)
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        
        return """
window.vfQ = window.vfQ || [];
window.vfQ.push(() => {
    var parent = document.getElementsByTagName('head').item(0);
    var style = document.createElement('style');
    style.type = 'text/css';
    style.innerHTML = window.atob("$base64");
    parent.appendChild(style);
});
 """.trimIndent()
    }

    /**
     * Same encoding as injectCss, but the decoded text becomes a script element appended to the
     * body rather than a style in the head.
     */
    private fun injectJs(jsString: String): String {
        val bytes = jsString.toByteArray(Charsets.UTF_8)
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        
        return """
window.vfQ = window.vfQ || [];
window.vfQ.push(() => {
    var parent = document.getElementsByTagName('body').item(0);
    var script = document.createElement('script');
    script.innerHTML = window.atob("$base64");
    parent.appendChild(script);
});
""".trimIndent()
    }

    /**
     * The login call is chained after logout() resolves, so it runs against a signed-out session;
     * a rejection from either step shows the alert.
     */
    fun buildLoginScript(token: String): String {
        // The token is written as a quoted, escaped JS string literal
        return """
window.vfQ = window.vfQ || [];
window.vfQ.push(() => {
   window.vf.session.logout()
       .then(() => window.vf.session.login.loginRadius(${JSONObject.quote(token)}))
       .catch(e => alert('We are unable to log you in so you can comment. Please try again, or continue reading the posts.'));
});
        """.trimIndent()
    }

    /**
     * The Base64 image goes into a data URL unchanged and is drawn at 12 by 12 pixels over
     * .vf-icon_chevron-up, with its fill made transparent.
     */
    fun buildThumbsUpIconCss(thumbsUpIconBase64: String): String {
        return injectCss("""
.vf-icon_chevron-up {
    background: url('data:image/png;base64,$thumbsUpIconBase64') no-repeat center center;
    background-size: 12px 12px;
    fill: transparent !important;
}
        """.trimIndent())
    }

    private fun darkThemeCss(): String {
        return """body {
    background-color: #000000;
}
.vf3-comments {
    --background-color: #000000!important;
    --light-text-on-background-color: #828282!important;
    --dark-text-on-background-color: #ffffff!important;
}"""
    }

    private fun hideFooterCss(): String {
        return """.vf3-conversations-footer {
    display: none !important;
}
.vf-share-menu {
    display: none !important;
}
.vf-tray-trigger {
    display: none !important;
}"""
    }


    fun darkThemeScript(): String {
        return injectCss(darkThemeCss())
    }

    fun authEventScript(): String {
        return injectJs("""window.vf.${'$'}subscribe('authentication', 'signup', () => { window.location.replace( 'internalnotification://signup'); });
window.vf.${'$'}subscribe('authentication', 'login', () => { window.location.replace( 'internalnotification://login'); });
window.vf.${'$'}subscribe('authentication', 'required', () => { window.location.replace( 'internalnotification://required'); });
window.vf.${'$'}subscribe('authentication', 'needed', () => { window.location.replace( 'internalnotification://required'); });
window.vf.${'$'}subscribe('authentication', 'logout', () => { window.location.replace( 'internalnotification://logout'); });
window.vf.${'$'}subscribe('commenting', 'loaded', () => { window.location.replace( 'internalnotification://loaded'); });""")
    }

    fun viewportScript(): String {
        return """var meta = document.createElement('meta');
meta.name = 'viewport';
meta.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';
var head = document.getElementsByTagName('head')[0];
head.appendChild(meta);"""
    }

    fun logoutScript(): String {
        return """window.vfQ = window.vfQ || [];
window.vfQ.push(() => {
    window.vf.session.logout();
});"""
    }

    fun hideElementsScript(): String {
        return injectCss(hideFooterCss())
    }
}
