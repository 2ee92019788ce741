/*
 * Runs the intro as a ViewPager of pages that report back through IntroPageListener. The page list
 * has a start page, then one page for each configured permission that is not yet granted, then a
 * finish page. A permission page asks this activity to request the permission with request code 0,
 * and any result for that code moves to the next page, whether it was granted or not. Finishing
 * stores a completion preference, may enable trip auto start, and opens the main activity.
 */
package com.veldevan.aftermarket.app.intro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.AbsBaseActivity
import com.veldevan.aftermarket.app.MainActivity
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.utils.ConfigurationHelper
import com.veldevan.aftermarket.utils.SmartDriveHelper
import java.util.ArrayList

class IntroActivity : AbsBaseActivity(), IntroPageListener {

    private var viewPager: ViewPager? = null
    private var pagerAdapter: PagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        viewPager = findViewById(R.id.pager)
        pagerAdapter = IntroPagerAdapter(supportFragmentManager, this, getScreensList())
        viewPager?.adapter = pagerAdapter
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Moves on whether or not the user granted the permission; the result arrays are not read.
        if (requestCode == 0) {
            onNextClicked()
        }
    }

    // returns list of screens which must be shown to the user;
    // a permission screen is added for each configured permission that is not granted yet
    private fun getScreensList(): List<IntroPagerFragment.PageType> {
        val output: MutableList<IntroPagerFragment.PageType> = ArrayList()
        output.add(IntroPagerFragment.PageType.TYPE_START)

        val configurationHelper = ConfigurationHelper.getInstance(this)
        val requiredPermissions = configurationHelper.introScreenRequiredPermissionsList

        for (perm in requiredPermissions) {
            // Configuration entries other than these two names add no page, and permission pages
            // follow the order of the configured list.
            when (perm) {
                "PERM_ACCESS_FINE_LOCATION" -> if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
                    output.add(IntroPagerFragment.PageType.TYPE_PERM_ACCESS_FINE_LOCATION)
                }
                "PERM_RECORD_AUDIO" -> if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                        PackageManager.PERMISSION_GRANTED) {
                    output.add(IntroPagerFragment.PageType.TYPE_PERM_RECORD_AUDIO)
                }
            }
        }

        output.add(IntroPagerFragment.PageType.TYPE_FINISH)
        return output
    }

    override fun onNextClicked() {
        viewPager?.let {
            // Moves one page forward; with 4 pages and the current item at 1, the pager goes to 2.
            it.currentItem = Math.min(it.currentItem + 1, pagerAdapter?.count ?: 0)
        }
    }

    override fun onFinishClicked() {
        MyApplication.getInstance().setIntPreference("PREF_INTRO_SCREEN_COMPLETED_ON_VERSION",
                11)

        // Trip auto start is enabled only when smart drive is turned on in the configuration.
        if (ConfigurationHelper.getInstance(this).isSmartDriveEnabled) {
            SmartDriveHelper.enableTripAutoStart(this)
        }

        val i = Intent(this, MainActivity::class.java)
        // CLEAR_TOP together with finish keeps the intro off the back stack, so Back from the main
        // screen does not return to it.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(i)
        finish()
    }

    override fun onPermissionRequested(permission: String) {
        ActivityCompat.requestPermissions(this, arrayOf(permission), 0)
    }
}
