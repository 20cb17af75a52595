package com.prilelor.launcher

import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prilelor.launcher.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsOnHome() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("NebulaPlayer", Prefs.currentAccount)
        assertEquals("bmcl", Prefs.downloadSource)
        assertEquals(activity.getString(R.string.nav_home), activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(5, activity.findViewById<BottomNavigationView>(R.id.bottomNav).menu.size())
    }
}
