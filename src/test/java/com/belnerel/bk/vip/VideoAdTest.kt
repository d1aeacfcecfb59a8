package com.belnerel.bk.vip

import android.view.View
import com.belnerel.bk.*
import com.belnerel.bk.page.AboutUsActivity
import com.belnerel.bk.page.VideoAdActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoAdTest {

    /** Ten taps on the logo in About turn on the ad mode; the Mine tab then shows the video entries, which open the ad. */
    @Test
    fun adModeShowsTheVideoEntryThatOpensTheAd() {
        val main = startMainAsVisitor()
        val about = openFromMine(main, R.id.about_us_layout) as AboutUsActivity
        repeat(10) { about.findViewById<View>(R.id.app_logo).performClick() }
        settle { main.findViewById<View>(R.id.video_gdt_layout).visibility == View.VISIBLE }

        main.findViewById<View>(R.id.video_gdt_layout).performClick()
        val toAd = nextStarted(main)
        assertEquals(VideoAdActivity::class.java.name, toAd.component!!.className)
        open<VideoAdActivity>(toAd)
        settle { ShadowToast.getTextOfLatestToast() != null }
    }
}
