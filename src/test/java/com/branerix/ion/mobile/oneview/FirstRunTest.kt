package com.branerix.ion.mobile.oneview

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {

    @Test
    fun freshInstallAsksForAnalyticsFirst() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(AnalyticsActivity::class.java.name, nextStarted().component!!.className)
    }
}
