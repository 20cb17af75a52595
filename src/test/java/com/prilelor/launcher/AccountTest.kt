/*
 * Robolectric tests of the account screen, each starting on screen index 3, which is the account
 * list. The helpers drive the UI as a user would: add types a name and presses the offline button,
 * delete confirms the prompt, and signIn opens the login dialog and hands the WebView client a
 * redirect address. Microsoft sign-in uses SignInService.issueCode for a code the sign-in chain
 * accepts, and waitUntil covers work that finishes off the main thread.
 */
package com.prilelor.launcher

import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.prilelor.launcher.core.MicrosoftAuth
import com.prilelor.launcher.data.AccountManager
import com.prilelor.launcher.data.Prefs
import com.prilelor.launcher.stubs.SignInService
import com.prilelor.launcher.ui.account.AccountFragment
import com.prilelor.launcher.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {
    private lateinit var activity: MainActivity
    private lateinit var accounts: AccountFragment

    @Before
    fun openAccounts() {
        activity = startOn(3)
        accounts = activity.screen()
    }

    /**
     * Finds the list row whose accountName text equals name.
     */
    private fun row(name: String): View = row(accounts.view<RecyclerView>(R.id.recyclerView), R.id.accountName, name)

    private fun type(name: String) = row(name).findViewById<TextView>(R.id.accountType).text.toString()

    /**
     * Reads only the rows the RecyclerView has laid out as children.
     */
    private fun names(): List<String> = accounts.view<RecyclerView>(R.id.recyclerView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.accountName).text.toString() }
    }

    private fun add(name: String): String? {
        accounts.view<EditText>(R.id.usernameEdit).setText(name)
        accounts.view<MaterialButton>(R.id.addOfflineBtn).performClick()
        idle()
        // Returns the latest toast, which is from an earlier action if this one showed none.
        return ShadowToast.getTextOfLatestToast()
    }

    private fun delete(name: String) {
        row(name).findViewById<MaterialButton>(R.id.deleteBtn).performClick()
        // Deleting asks for confirmation; the positive button of that AlertDialog confirms it.
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Signs in through the login button's dialog, whose page goes to the redirect address. */
    private fun signIn(redirect: String) {
        accounts.view<MaterialButton>(R.id.microsoftLoginBtn).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        val webView = dialog.findViewById<WebView>(R.id.webView)
        assertEquals(MicrosoftAuth.LOGIN_URL, shadowOf(webView).lastLoadedUrl)
        // The page never navigates here, so the redirect is delivered by calling the client's hook
        // directly with a hand-built request.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(redirect)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // The dialog must close on the redirect whether or not a code came with it.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun offlineAccountsAreCheckedAddedSelectedAndDeleted() {
        // Each name is refused for its own reason: empty, 17 characters, containing a space, and
        // the already present default account.
        val refusals = mapOf("" to R.string.account_empty, "abcdefghijklmnopq" to R.string.account_too_long,
            "a b" to R.string.account_invalid, "NebulaPlayer" to R.string.account_exists)
        for ((name, message) in refusals) assertEquals(activity.getString(message), add(name))
        // After all four refusals only the default account is stored.
        assertEquals(listOf("NebulaPlayer"), AccountManager.listAll(activity).map { it.username })

        // Adding an account also selects it, which the home screen shows as well.
        assertEquals(activity.getString(R.string.account_added), add("Steve_01"))
        assertEquals("Steve_01", Prefs.currentAccount)
        assertEquals("离线账户 · 当前", type("Steve_01"))
        assertEquals("离线账户", type("NebulaPlayer"))
        assertEquals("Steve_01", activity.screen<HomeFragment>().view<TextView>(R.id.statAccount).text)

        row("NebulaPlayer").performClick()
        idle()
        assertEquals("NebulaPlayer", Prefs.currentAccount)
        assertEquals("离线账户 · 当前", type("NebulaPlayer"))

        delete("NebulaPlayer")
        // Deleting the selected account clears the selection instead of moving it to the remaining
        // one.
        assertEquals("", Prefs.currentAccount)
        assertEquals(listOf("Steve_01"), names())
        delete("Steve_01")
        assertEquals(View.VISIBLE, accounts.view<TextView>(R.id.emptyText).visibility)
    }

    @Test
    fun microsoftSignInAddsTheAccountAndSelectingItRefreshesIt() {
        // The extra lc parameter checks that the code is read by name and other parameters are
        // ignored.
        signIn("${MicrosoftAuth.REDIRECT_URI}?code=${SignInService.issueCode("Alex_MS")}&lc=1033")
        waitUntil { ShadowToast.getTextOfLatestToast() == "登录成功！欢迎 Alex_MS" }
        idle()
        assertEquals("微软正版", type("Alex_MS"))
        val stored = AccountManager.get(activity, "Alex_MS")!!
        assertEquals("microsoft", stored.type)

        row("Alex_MS").performClick()
        // Selecting a Microsoft account refreshes it: both the access token and the refresh token
        // must change.
        waitUntil { AccountManager.get(activity, "Alex_MS")!!.accessToken != stored.accessToken }
        assertNotEquals(stored.refreshToken, AccountManager.get(activity, "Alex_MS")!!.refreshToken)
        assertEquals("Alex_MS", Prefs.currentAccount)

        install(activity, "1.20.1")
        val log = launchFromHome(activity)
        val token = AccountManager.get(activity, "Alex_MS")!!.accessToken
        // The launch arguments must carry the refreshed token, not the one stored at sign-in.
        assertTrue(log, log.contains("arg: Alex_MS") && log.contains("arg: $token"))
    }

    @Test
    fun anUnknownCodeFailsTheSignIn() {
        // An unknown code must end in a failure toast and leave only the default account stored.
        signIn("${MicrosoftAuth.REDIRECT_URI}?code=M.unknown")
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("登录失败: ") == true }
        assertEquals(listOf("NebulaPlayer"), AccountManager.listAll(activity).map { it.username })
    }
}
