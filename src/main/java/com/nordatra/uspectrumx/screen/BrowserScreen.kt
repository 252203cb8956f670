package com.nordatra.uspectrumx.screen

import android.support.constraint.ConstraintLayout
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import com.gigamole.navigationtabstrip.NavigationTabStrip
import com.nordatra.ios.ui.BaseViewController
import com.nordatra.ios.ui.ViewControllerActivity
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.screen.module.CustomViewPager
import com.nordatra.uspectrumx.screen.module.MeasureMode
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen
import com.nordatra.uspectrumx.util.UiUtils

/**
 * Browser screen, composed of browse tabs
 *
 */
class BrowserScreen(viewControllerActivity: ViewControllerActivity) :
        MeasureResultScreen(viewControllerActivity) {

    lateinit var screen: ConstraintLayout
    lateinit var mActivity: MainActivity

    // measure tab bar
    lateinit var vcTabStrip: NavigationTabStrip

    // tab view pager
    lateinit var vcViewPager: CustomViewPager
    lateinit var vcList: ArrayList<BaseViewController>
    lateinit var vcPagerAdapter: BrowserPagerAdapter

    init {
        title = "BROWSER"        // this is title of titleLabel on toolbar
    }

    /**
     * select specific tab
     */
    fun selectTab(index: Int) {
        var index = index
        // Indexes above 1 are clamped to 1: page 0 lists spectrum files, page 1 flicker files.
        if (index > 1) {
            index = 1
        }
        val tabIndex = index
        // Posted so the tab strip switches only after the view pager has been laid out and
        // attached.
        vcViewPager.post {
            vcTabStrip.setTabIndex(tabIndex, true)
        }
    }


    /**
     * viewDidAppear
     */
    override fun viewDidAppear() {
        super.viewDidAppear()
    }


    /**
     * viewDidLoad
     */
    override fun viewDidLoad() {
        super.viewDidLoad()

        mActivity = activity as MainActivity

        // if in this screen do not need menu, then disable it
        menu.visibility = View.GONE

        screen = activity.layoutInflater.inflate(R.layout.scn_browser, body, true) as ConstraintLayout

        // tab strip
        vcTabStrip = (screen.findViewById<View>(R.id.scnBrowserTabStrip) as NavigationTabStrip)
        // The strip stays hidden (the pages have no titles), yet it is still bound to the pager
        // below.
        vcTabStrip.visibility = View.GONE

        vcTabStrip.setTitleSize(UiUtils.converter.spToPxFloat(context, fontSpSize.textSize))

        vcList = ArrayList()

        vcList.add(FileBrowserScreen(activity, MeasureMode.Spectrometer))
        vcList.add(FileBrowserScreen(activity, MeasureMode.Flicker))

        //  spectrometer and flicker tabs : 2 view pages.

        // view pager
        vcViewPager = (screen.findViewById<View>(R.id.scnBrowserViewPager) as CustomViewPager)
        vcPagerAdapter = BrowserPagerAdapter(vcList)
        vcViewPager.adapter = vcPagerAdapter
        // Swiping between pages is off; pages change only through selectTab.
        vcViewPager.setPagingEnabled(false)

        vcTabStrip.setViewPager(vcViewPager, 0)
    }


    /**
     * viewWillAppear
     */
    override fun viewWillAppear() {
        super.viewWillAppear()

        // Because getItemPosition returns POSITION_NONE, this rebuilds the pages and re-fires the
        // page controllers' viewWillAppear and viewDidAppear each time this screen appears.
        vcPagerAdapter.notifyDataSetChanged()

        // change header label
        mActivity.setToolbarText(title, null)

    }


    class BrowserPagerAdapter(private val vcList: ArrayList<BaseViewController>) : PagerAdapter() {

        override fun getCount(): Int {
            return vcList.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // The page object returned by instantiateItem is the controller's view itself, so
            // identity comparison matches a page to its view.
            return view == obj
        }

        override fun getItemPosition(`object`: Any): Int {
            // Always reporting POSITION_NONE makes notifyDataSetChanged destroy and re-create
            // every page, so each page's appear/disappear callbacks run again on refresh.
            return PagerAdapter.POSITION_NONE
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val vc = vcList[position]
            // The page controller gets its appear callbacks before its view is added to the
            // container.
            vc.viewWillAppear()
            vc.viewDidAppear()
            container.addView(vc.rootView)
            return vc.rootView
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val vc = vcList[position]
            vc.viewWillDisappear()
            vc.viewDidDisappear()
            container.removeView(obj as View)
        }

    }
}
