/*
 * Shows the stored white list of file paths as a RecyclerView of entries, each with an app icon,
 * file name and package name, and removes one entry, the checked entries or all of them after a
 * yes/no dialog. onCreate runs setViews first, which binds views, sets up the toolbar, loads the
 * WhiteList singleton from file, turns its paths into WhiteListEntry objects for the adapter and
 * registers listeners. Only then is the theme applied, because theming needs the toolbar icon and
 * the adapter. Each removal updates the WhiteList store and logs an event per entry, then drops
 * rows from the adapter. An adapter data observer re-checks for an empty list so that the
 * empty-state text and buttons follow.
 */
package com.fenremex.msecurity.ui.activity.whitelist

import android.content.Intent
import android.content.res.Configuration
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.StatusBarView
import com.fenremex.msecurity.common.appthemehelper.ToolbarContentTintHelper
import com.fenremex.msecurity.common.appthemehelper.util.ATHUtil
import com.fenremex.msecurity.databinding.ActivityWhiteListBinding
import com.fenremex.msecurity.extension.gone
import com.fenremex.msecurity.extension.visible
import com.fenremex.msecurity.model.AppInfo
import com.fenremex.msecurity.model.WhiteListEntry
import com.fenremex.msecurity.service.core.WhiteList
import com.fenremex.msecurity.ui.activity.BaseSlidableActivity
import com.fenremex.msecurity.ui.activity.settings.SettingsActivity
import com.fenremex.msecurity.ui.activity.whitelist.adapter.WhiteListEntryAdapter
import com.fenremex.msecurity.ui.activity.whitelist.adapter.WhiteListEntryAdapterListener
import com.fenremex.msecurity.util.Utils

import org.koin.androidx.viewmodel.ext.android.viewModel

class WhiteListEntryActivity() : BaseSlidableActivity(), WhiteListEntryAdapterListener {

    private val binding: ActivityWhiteListBinding by binding(R.layout.activity_white_list)

    private lateinit var statusBarView: StatusBarView

    private lateinit var toolbar: Toolbar

    private lateinit var relativeWhiteList: RelativeLayout

    private lateinit var recyclerView: RecyclerView

    private lateinit var textWhiteList: TextView

    private lateinit var belowLayout: ConstraintLayout

    private var adapterWhiteListEntry: WhiteListEntryAdapter? = null

    /**
     * The same list object is handed to the adapter, and its indexes are the positions used by the
     * click, check and remove callbacks; isChecked flags are written here by
     * updateWhiteListIsChecked.
     */
    private lateinit var listWhiteList: MutableList<WhiteListEntry>

    private lateinit var whiteList: WhiteList

    /**
     * Resolved lazily through Koin's viewModel delegate, so nothing is created until the property
     * is first read.
     */
    val viewModel by viewModel<WhiteListViewModel>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // setViews must run before setThemeHandle: setTheme colors the toolbar navigation icon,
        // which exists only after home-as-up is enabled, and it passes the theme to the adapter
        // built in setWhiteList.
        setViews()

        setThemeHandle(true)


    }

    private fun setViews() {

        statusBarView = binding.statusBarView
        toolbar = binding.toolbar
        relativeWhiteList = binding.relativeWhiteList
        recyclerView = binding.recyclerView
        textWhiteList = binding.textWhiteList
        belowLayout = binding.belowLayout

        toolbar.setTitle(R.string.app_name)
        centerToolbarTitle()

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        setWhiteList()

        setRecyclerView()

        setListeners()

    }


    /**
     * With isInit true it applies colors directly. Otherwise, on Android P and later, it reads the
     * night bits of the current uiMode, stores them as "is_night" and reapplies the colors. Below
     * P, or for an undefined night mode, nothing happens.
     */
    private fun setThemeHandle(isInit: Boolean) {

        if (isInit) {
            setTheme(isInit)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        Utils.setBoolean("is_night", false)
                        setTheme(isInit)
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        Utils.setBoolean("is_night", true)
                        setTheme(isInit)
                    }


                }
            }
        }

    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The theme is only re-evaluated when colorMode equals 5 on Android O and later; other
        // configuration changes leave the colors as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && newConfig.colorMode == 5) {
            setThemeHandle(false)
        }

    }

    private fun setListeners() {

        // The non-null assertion depends on setWhiteList having created the adapter earlier in
        // setViews. Both a full change and a range removal re-run the empty check, so the list
        // emptying by either path shows the empty text and hides the buttons.
        adapterWhiteListEntry!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                checkIfListIsEmpty()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                checkIfListIsEmpty()
            }
        })

        binding.buttonRemoveAll.setOnClickListener {

            MaterialDialog(this).message(R.string.remove_whitelist_all).negativeButton(
                    R.string.no
            ).positiveButton(
                R.string.yes
            ) { dialog ->
                removeAllFromListWhiteList()
            }.show()

        }

        binding.buttonRemoveSelected.setOnClickListener {

            MaterialDialog(this).message(R.string.remove_whitelist_selected).negativeButton(
                R.string.no
            ).positiveButton(
                R.string.yes
            ) { dialog ->
                removeSelectedFromListWhiteList()
            }.show()
        }
    }


    /**
     * The bound check keeps a stale position from throwing when the store is updated, but the
     * adapter row and the event are still handled for that position.
     */
    private fun removeFromListWhiteList(position: Int) {
        if (position < listWhiteList.size) {
            whiteList.removeFromWhiteList(listWhiteList[position].pathName)
        }

        adapterWhiteListEntry?.remove(position)

        sendRemoveEvent(position)

    }

    /**
     * The event carries file and package name only when the position is still inside
     * listWhiteList; otherwise an event with an empty bundle is sent.
     */
    private fun sendRemoveEvent(position: Int) {
        val bundle = Bundle()
        if (position < listWhiteList.size) {
            bundle.putString("FileName", listWhiteList[position].fileName)
            bundle.putString("PackageName", listWhiteList[position].packageName)
        }
        App.sendEvent("WhiteList", "Remove", bundle)
    }

    /**
     * Every entry is first removed from the WhiteList store with one event each. Then the adapter
     * is cleared, and the item range is notified so the observer's onItemRangeRemoved triggers the
     * empty-state check.
     */
    fun removeAllFromListWhiteList() {
        val length = listWhiteList.size

        for (i in 0 until length) {
            whiteList.removeFromWhiteList(listWhiteList[i].pathName)
            sendRemoveEvent(i)
        }
        // The size is read before removeAll so that the notified range covers all the rows that
        // were shown before clearing.
        val size = listWhiteList.size
        adapterWhiteListEntry?.removeAll()
        adapterWhiteListEntry?.notifyItemRangeRemoved(0, size)

    }




    /**
     * The first pass removes checked entries from the store and logs events by their index, while
     * the list is still unchanged, so each index matches its entry.
     */
    fun removeSelectedFromListWhiteList() {

        var iterator = 0
        for (whiteListEntry in listWhiteList) {
            if (whiteListEntry.isChecked) {
                whiteList.removeFromWhiteList(listWhiteList[iterator].pathName)
                sendRemoveEvent(iterator)
            }
            iterator++
        }

        // Remove checked entries from the adapter one at a time, rescanning after each removal
        loop@ while (true) {
            // The scan restarts from index 0 after every removal, because each removal shifts
            // later rows down and changes the list being iterated. For example, with rows 1 and 3
            // checked out of 4, the first scan removes index 1, the next finds the old row 3 at
            // index 2, and a third scan finds nothing and returns.
            iterator = 0

            for (whiteListEntry in adapterWhiteListEntry?.getListWhiteList()!!) {
                if (whiteListEntry.isChecked) {
                    adapterWhiteListEntry?.remove(iterator)
                    continue@loop
                }

                ++iterator
            }
            return
        }
    }

    private fun setWhiteList() {
        // loadFromFile runs before rebuildArray so that the entries reflect the stored white list;
        // the adapter gets the current app theme and this activity as its listener.
        whiteList = WhiteList.getInstance()
        whiteList.loadFromFile()

        listWhiteList = rebuildArray()

        adapterWhiteListEntry = WhiteListEntryAdapter(this, listWhiteList, Utils.getAppTheme(), this)
        checkIfListIsEmpty()
    }


    /**
     * Each stored path gives a package name, an icon looked up through an AppInfo and a base file
     * name. A null icon or file name throws through the assertions. Every entry starts unchecked,
     * and since i always equals the current size, entries keep the store's iteration order.
     */
    private fun rebuildArray(): MutableList<WhiteListEntry> {
        val list: MutableList<WhiteListEntry> = ArrayList(whiteList.size())
        var i = 0

        for (pathName in whiteList) {
            val packageName = Utils.getPackageNameFromFilePathOrName(pathName)
            val app = AppInfo(pathName, packageName)
            var drawable = Utils.getApplicationIcon(this, app)
            var fileName = Utils.getBaseFileName(pathName)

            list.add(i, WhiteListEntry(drawable!!, pathName, fileName!!, packageName, false))
            i++
        }

        return list
    }

    private fun setRecyclerView() {
        val layoutManager = LinearLayoutManager(applicationContext)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapterWhiteListEntry
    }


    /**
     * A missing adapter counts as empty. The non-empty case only hides the empty text and leaves
     * the buttons' visibility as it was.
     */
    private fun checkIfListIsEmpty() {
        val isEmpty = adapterWhiteListEntry == null || adapterWhiteListEntry!!.itemCount == 0

        if (isEmpty) {
            textWhiteList.visible()
            displayRemoveSelected(false)
            displayRemoveAll(false)
        } else {
            textWhiteList.gone()
        }
    }

    /**
     * This Boolean overload is separate from Activity.setTheme(Int), which the calls with style
     * resources reach. The window flag and status bar color are set only on the first call; the
     * toolbar's title and icon are white in both themes.
     */
    private fun setTheme(isInit : Boolean) {

        val blackDark = ContextCompat.getColor(this, R.color.black_dark)
        val belowLayoutLightColor = ContextCompat.getColor(this, R.color.below_layout_bg_light)
        val grayDark = ContextCompat.getColor(this, R.color.gray_dark)
        val belowLayoutDarkColor = ContextCompat.getColor(this, R.color.gray_dark_4)
        val statusBarColor = ContextCompat.getColor(this, R.color.home_upper_background_color)

        if (isInit && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = statusBarColor

        }

        setStatusbarColor(statusBarColor, statusBarView)

        toolbar.setTitleTextColor(Color.WHITE)
        setNavigationIconColor(Color.WHITE)

        val appTheme = Utils.getAppTheme()
        // True selects the dark colors. Its systemUiVisibility assignment replaces all flags,
        // which clears the light navigation bar flag that the light branch may have set.
        when (Utils.getAppTheme()) {
            true -> {
                setTheme(R.style.AppThemeSliderDarkEmptyToolbarMenu)


                relativeWhiteList.setBackgroundColor(blackDark)

                textWhiteList.setTextColor(Color.WHITE)

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.navigationBarColor = blackDark
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }

                belowLayout.setBackgroundColor(belowLayoutDarkColor)

            }
            else -> {
                setTheme(R.style.AppThemeSliderEmptyToolbarMenu)

                relativeWhiteList.setBackgroundColor(Color.WHITE)

                textWhiteList.setTextColor(Color.BLACK)

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // The light navigation bar flag exists from Android O, so only there can the
                    // bar be white with dark icons; older versions get a dark gray bar instead.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            window.navigationBarColor = Color.WHITE
                            window.decorView.systemUiVisibility =
                                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR

                    }
                    else {
                        window.navigationBarColor = grayDark

                    }
                }



                belowLayout.setBackgroundColor(belowLayoutLightColor)

            }
        }

        // The adapter is told the theme so its rows can match; on the first call it already exists
        // because setViews ran first.
        if (adapterWhiteListEntry != null) {
            adapterWhiteListEntry!!.setIsNight(appTheme)

        }
    }

    /**
     * Android Q and later use BlendModeColorFilter, and older versions use the PorterDuff
     * overload; both tint with SRC_ATOP. A missing navigation icon throws.
     */
    private fun setNavigationIconColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            toolbar.navigationIcon!!.colorFilter = BlendModeColorFilter(
                color,
                BlendMode.SRC_ATOP
            )
        } else {
            toolbar.navigationIcon!!.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }


    /**
     * It finds the toolbar's title view by matching its text, centers its gravity and stretches it
     * to the toolbar's width so the title sits in the middle. If no view matches, nothing changes.
     */
    private fun centerToolbarTitle() {
        val title = toolbar.title
        val outViews = ArrayList<View>(1)
        toolbar.findViewsWithText(outViews, title, View.FIND_VIEWS_WITH_TEXT)
        if (!outViews.isEmpty()) {
            val titleView = outViews[0] as TextView
            titleView.gravity = Gravity.CENTER
            val layoutParams = titleView.layoutParams as Toolbar.LayoutParams
            layoutParams.width = Toolbar.LayoutParams.MATCH_PARENT
            toolbar.requestLayout()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    override fun clickRecyclerViewItem(position: Int) {
        val removeString = resources.getString(R.string.remove_whitelist_entry)

        // The position is used when the dialog is built to format the message, and again on
        // confirmation to remove that row.
        MaterialDialog(this).message(text = String.format(
            removeString,
            listWhiteList[position].fileName
        )).negativeButton(R.string.no).positiveButton(
            R.string.yes
        ) { dialog ->
            removeFromListWhiteList(position)
        }.show()
    }

    override fun updateWhiteListIsChecked(position: Int, isChecked: Boolean) {
        listWhiteList[position].isChecked = isChecked

    }

    /**
     * Exposed to the adapter through the listener interface so that checking rows can show or hide
     * this button.
     */
    override fun displayRemoveSelected(isVisible: Boolean) {
        val button = findViewById<Button>(R.id.button_remove_selected)
        button.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun displayRemoveAll(isVisible: Boolean) {
        val button = findViewById<Button>(R.id.button_remove_all)
        button.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * The menu items are tinted through the helper against the toolbar's current background color.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_home, menu)

        ToolbarContentTintHelper.handleOnCreateOptionsMenu(
            this,
            toolbar,
            menu,
            ATHUtil.getToolbarBackgroundColor(toolbar)
        )

        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The settings item opens SettingsActivity, and the event is still passed to the
        // superclass, whose result is returned.
        if (item.itemId == R.id.menu_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        return super.onOptionsItemSelected(item)
    }

}
