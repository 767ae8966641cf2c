/*
 * Shows the threats found by one scan in a list and lets the user whitelist, report as a false
 * positive, or delete each one. onCreate reads the scan extras and builds the views. A coroutine
 * then collects the view model's threat flow into one shared list that the adapter also holds. The
 * adapter gets this activity as its listener, and the listener methods update the whitelist, the
 * repository and the stored "threats_left" count. Deleting a file may need a storage-tree grant
 * from the system picker. Uninstalling an app is only confirmed after the user returns, in
 * onResume.
 */
package com.fenremex.msecurity.ui.activity.threatlist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.StatusBarView
import com.fenremex.msecurity.common.appthemehelper.ToolbarContentTintHelper
import com.fenremex.msecurity.common.appthemehelper.util.ATHUtil
import com.fenremex.msecurity.databinding.ActivityThreatListBinding
import com.fenremex.msecurity.extension.gone
import com.fenremex.msecurity.extension.visible
import com.fenremex.msecurity.model.ThreatInfo
import com.fenremex.msecurity.repository.ThreatInfoRepository
import com.fenremex.msecurity.service.core.WhiteList
import com.fenremex.msecurity.ui.activity.BaseSlidableActivity
import com.fenremex.msecurity.ui.activity.settings.SettingsActivity
import com.fenremex.msecurity.ui.activity.threatlist.adapter.ThreatInfoAdapter
import com.fenremex.msecurity.ui.activity.threatlist.adapter.ThreatInfoAdapterListener
import com.fenremex.msecurity.util.SAFUtil
import com.fenremex.msecurity.util.Utils

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

@Suppress("DEPRECATION")
class ThreatListActivity : BaseSlidableActivity(), ThreatInfoAdapterListener {

    /**
     * Every view that setViews stores in the lateinit fields below is read from this binding.
     */
    private val binding: ActivityThreatListBinding by binding(R.layout.activity_threat_list)

    /**
     * Koin's lazy viewModel delegate, so the instance is shared across configuration changes of
     * this activity.
     */
    val viewModel by viewModel<ThreatListViewModel>()

    private lateinit var statusBarView: StatusBarView
    private lateinit var toolbar: Toolbar
    private lateinit var relativeThreatList: RelativeLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var belowLayout: ConstraintLayout
    private lateinit var textThreatList: TextView

    /**
     * This is the same instance the adapter was built with, and the collector clears and refills
     * it in place. updateThreatCount stores its size at the moment of the call.
     */
    private lateinit var listThreatInfo: MutableList<ThreatInfo>

    private lateinit var adapterThreatInfo: ThreatInfoAdapter

    //scan_date, scan_id are supplied by intents
    private var scanDate: String? = ""
    /**
     * Null when the intent has no "scan_id" extra. It is passed to getLastThreats and copied into
     * every analytics bundle.
     */
    private var scanId: String? = null

    //the "Removed all" text is shown only once the list was initialized
    private var listInitialized = false

    //safUri request for external sdcard delete operations
    private val REQUEST_SAF_ACCESS = 42
    /**
     * Kept in memory only and not saved with instance state, so a recreated activity opens the
     * picker again even though the grant was persisted.
     */
    private var safTreeUri: Uri? = null
    /**
     * Set when the picker is launched and cleared in onActivityResult. While it is set, a file
     * delete returns early, before any deletion or analytics event.
     */
    private val waitSAF = AtomicBoolean(false)

    //tried to uninstall an app, just now. So when we get focus, check.
    private var currentThreat: ThreatInfo? = null

    /**
     * The extras must be read before setViews, because setThreatInfoList passes scanDate to the
     * adapter and scanId to the flow.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scanDate = intent.getStringExtra("scan_date")
        scanId = intent.getStringExtra("scan_id")
        setViews()
        setThemeHandle(true)
    }

    /**
     * The title is set before centerToolbarTitle, which finds the title view by its text.
     * setThreatInfoList must run before setRecyclerView and setListeners, which read the lateinit
     * adapter and would throw if it were unassigned.
     */
    private fun setViews() {
        statusBarView = binding.statusBarView
        toolbar = binding.toolbar
        relativeThreatList = binding.relativeThreatList
        recyclerView = binding.recyclerView
        belowLayout = binding.belowLayout
        textThreatList = binding.textThreatList
        toolbar.setTitle(R.string.app_name)
        centerToolbarTitle()
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        setThreatInfoList()
        setRecyclerView()
        setListeners()
    }

    private fun setListeners() {
        // Only full refreshes and range removals are observed, so the empty text and the button
        // keep their layout state until the first change.
        adapterThreatInfo.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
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
            // The list is cleared only after the user confirms with the positive button. The
            // negative button just closes the dialog.
            MaterialDialog(this@ThreatListActivity).apply {
                message(R.string.remove_threatlist_all)
                negativeButton(R.string.no)
                positiveButton(R.string.yes) {
                    removeAllFromThreatList()
                }
                show()
            }
        }
    }

    /**
     * The size is read before the adapter's removeAll, so the range covers the items shown before
     * the call. For example, 3 items give notifyItemRangeRemoved(0, 3), which reaches the
     * observer. This method touches neither the repository nor threats_left.
     */
    private fun removeAllFromThreatList() {
        val size = this.listThreatInfo.size
        this.adapterThreatInfo.removeAll()
        this.adapterThreatInfo.notifyItemRangeRemoved(0, size)
    }

    /**
     * With 0 items, the button is hidden and the text is shown. The text changes to "removed all"
     * only after a non-empty emission has filled the list. An empty first result keeps the
     * layout's own text.
     */
    private fun checkIfListIsEmpty() {
        if (adapterThreatInfo.itemCount == 0) {
            textThreatList.visible()
            displayRemoveAll(false)
            if (listInitialized) {
                textThreatList.text = getString(R.string.removed_all)
            }
        } else {
            textThreatList.gone()
            displayRemoveAll(true)
        }
    }

    private fun displayRemoveAll(visible: Boolean) {
        findViewById<Button>(R.id.buttonRemoveAll).visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setThreatInfoList() {
        listThreatInfo = ArrayList()
        // The collector below calls adapterThreatInfo and may get its first emission before launch
        // returns, so the adapter is assigned first. The adapter gets the same list instance that
        // the collector clears and refills.
        adapterThreatInfo = ThreatInfoAdapter(this, listThreatInfo, scanDate, Utils.getAppTheme(), this)
        //collect the threats of this scan asynchronously and show them in the recycler view.
        lifecycleScope.launch {
            // Collection runs until lifecycleScope is cancelled when the activity is destroyed.
            viewModel.getLastThreats(scanId).collect {
                // An empty emission leaves the current list as it is, so rows already shown are
                // not cleared by it.
                if (it.isNotEmpty()) {
                    listThreatInfo.clear()
                    listThreatInfo.addAll(it)
                    adapterThreatInfo.notifyDataSetChanged()
                    listInitialized = true
                }
                // This runs on every emission, so a flow that emits the same threats twice sends
                // their Detect events twice.
                for (threat: ThreatInfo in it) {
                    val bundle = Bundle()
                    bundle.putString("ScanID", scanId)
                    bundle.putString("FileName", threat.fileName)
                    bundle.putString("PackageName", threat.packageName)
                    bundle.putString("ThreatName", threat.threat)
                    App.sendEvent("Threat", "Detect", bundle)
                }
            }
        }
    }

    private fun setRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(this.applicationContext)
        recyclerView.adapter = adapterThreatInfo
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        //color mode 5: no wide color gamut, no HDR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && newConfig.colorMode == 5) {
            setThemeHandle(false)
        }
    }

    /**
     * Any night mode other than NO or YES, or an API level below P, leaves the theme unchanged on
     * refresh.
     */
    private fun setThemeHandle(init: Boolean) {
        if (init) {
            // The first pass uses the stored Utils.getAppTheme() and does not read the system night
            // mode.
            setTheme(init)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                when (this.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        // The stored flag follows the system setting before setTheme reads
                        // Utils.getAppTheme.
                        Utils.setBoolean("is_night", false)
                        setTheme(init)
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        Utils.setBoolean("is_night", true)
                        setTheme(init)
                    }
                }
            }
        }
    }

    /**
     * This overload takes a Boolean. The setTheme(R.style...) calls inside it resolve to the
     * Activity's Int version. The status bar background is set only on the first pass, while the
     * colors below are applied on every pass.
     */
    private fun setTheme(init: Boolean) {
        if (init) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val color = ContextCompat.getColor(this,
                    R.color.home_upper_background_color)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = color
            }
        }
        val blackDark = ContextCompat.getColor(this, R.color.black_dark)
        val belowLayoutLightColor = ContextCompat.getColor(this, R.color.below_layout_bg_light)
        val grayDark = ContextCompat.getColor(this, R.color.gray_dark)
        val belowLayoutDarkColor = ContextCompat.getColor(this, R.color.gray_dark_4)
        val colorHomeUpperBackground = ContextCompat.getColor(this,
            R.color.home_upper_background_color)

        setStatusbarColor(colorHomeUpperBackground, statusBarView)
        toolbar.setTitleTextColor(Color.WHITE)
        setNavigationIconColor(toolbar, Color.WHITE)

        val appTheme = Utils.getAppTheme()
        if (appTheme) {
            //night mode
            setTheme(R.style.AppThemeSliderDarkEmptyToolbarMenu)
            relativeThreatList.setBackgroundColor(blackDark)
            textThreatList.setTextColor(Color.WHITE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.navigationBarColor = blackDark
                //remove light icons for status bar
                val decorView = window.decorView
                val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                // Assigning systemUiVisibility replaces all previous flags, so only LAYOUT_STABLE
                // remains.
                decorView.systemUiVisibility = uiOptions
            }
            belowLayout.setBackgroundColor(belowLayoutDarkColor)
        } else {
            //day mode
            setTheme(R.style.AppThemeSliderEmptyToolbarMenu)
            relativeThreatList.setBackgroundColor(Color.WHITE)
            textThreatList.setTextColor(Color.BLACK)

            //set navigation bar contrasting color if we can
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //on >=Oreo the navigation bar can be white with dark icons
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.navigationBarColor = Color.WHITE
                    //dark navigation bar icons
                    val decorView = window.decorView
                    val uiOptions = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    // This assignment likewise replaces every earlier flag with the light
                    // navigation bar flag alone.
                    decorView.systemUiVisibility = uiOptions
                } else {
                    window.navigationBarColor = grayDark
                }
            }
            belowLayout.setBackgroundColor(belowLayoutLightColor)
        }
        // The adapter gets the same theme flag that chose the colors above, so rows match the
        // screen.
        adapterThreatInfo.setIsNight(appTheme)
    }

    /**
     * Takes the first toolbar child whose text matches the title and stretches it to full width
     * with centered gravity. If nothing matches, the toolbar is left unchanged.
     */
    private fun centerToolbarTitle() {
        val title: CharSequence = toolbar.title
        val outViews: ArrayList<View> = ArrayList(1)
        toolbar.findViewsWithText(outViews, title, View.FIND_VIEWS_WITH_TEXT)
        if (!outViews.isEmpty()) {
            val titleView: TextView = outViews[0] as TextView
            titleView.gravity = Gravity.CENTER
            val layoutParams : Toolbar.LayoutParams = titleView.layoutParams as Toolbar.LayoutParams
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            toolbar.requestLayout()
        }
    }

    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        return super.onCreateView(parent, name, context, attrs)
    }

    /**
     * The Up arrow behaves exactly like Back, and returning true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        // The tint helper receives the toolbar's background color so the menu icons are tinted
        // against it.
        ToolbarContentTintHelper.handleOnCreateOptionsMenu(this, toolbar, menu, ATHUtil.getToolbarBackgroundColor(toolbar))
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Every item, including settings, is still passed to super after handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun updateThreatCount() {
        Utils.setLong("threats_left", listThreatInfo.size.toLong())
    }

    /**
     * Reporting runs on a new thread so the main thread is not blocked. The count is stored before
     * the repository delete, so its value comes from the list as it stands when this is called.
     */
    override fun saveToWhiteList(threatInfo: ThreatInfo) {
        //save to whitelist
        WhiteList.getInstance().addToWhiteList(threatInfo.fileName)
        Thread { Utils.reportWhiteList(threatInfo) }.start()
        //update threat count
        updateThreatCount()
        //remove from db
        inject<ThreatInfoRepository>().value.delete(threatInfo)
        val bundle = Bundle()
        bundle.putString("ScanID", scanId)
        bundle.putString("FileName", threatInfo.fileName)
        bundle.putString("PackageName", threatInfo.packageName)
        bundle.putString("ThreatName", threatInfo.threat)
        App.sendEvent("Threat", "WhiteList", bundle)
    }

    /**
     * The steps match saveToWhiteList except that a false-positive report is sent instead of a
     * whitelist report, and the event action is "FalsePositive".
     */
    override fun setAsFalsePositive(threatInfo: ThreatInfo) {
        //report false positive
        Thread { Utils.reportFalsePositive(threatInfo) }.start()
        //add to whitelist
        WhiteList.getInstance().addToWhiteList(threatInfo.fileName)
        //update threat count
        updateThreatCount()
        //remove from db
        inject<ThreatInfoRepository>().value.delete(threatInfo)
        val bundle = Bundle()
        bundle.putString("ScanID", scanId)
        bundle.putString("FileName", threatInfo.fileName)
        bundle.putString("PackageName", threatInfo.packageName)
        bundle.putString("ThreatName", threatInfo.threat)
        App.sendEvent("Threat", "FalsePositive", bundle)
    }

    /**
     * A threat with no package name is handled as a file, and any other threat is handled as an
     * app to uninstall.
     */
    override fun deleteThreat(threatInfo: ThreatInfo) {
        //delete file
        if (threatInfo.packageName == "") {
            if (waitSAF.get()) {
                Log.e("ThreatListActivity", "SAF is busy")
                return
            }
            val path = threatInfo.fileName
            // Below Lollipop the record is removed even if File.delete returned false.
            if (File(path).delete() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //remove from db.
                inject<ThreatInfoRepository>().value.delete(threatInfo)
                //update threat count
                updateThreatCount()
            } else {
                // request SAF access
                if (safTreeUri == null) {
                    // This call only opens the picker. The file is not deleted until the user
                    // triggers delete again after a folder has been granted.
                    waitSAF.set(true)
                    val safIntent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    safIntent.flags = (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivityForResult(safIntent, REQUEST_SAF_ACCESS)
                    Toast.makeText(this, getString(R.string.please_select_root_external_sd_card), Toast.LENGTH_SHORT).show()
                } else {
                    // safTreeUri is non-null here because of the check above. del_result is 1 on
                    // success and 0 on failure.
                    val saf = SAFUtil(applicationContext, safTreeUri!!)
                    val res = saf.deleteFile(File(threatInfo.fileName))
                    val bundle = Bundle()
                    bundle.putInt("del_result", if (res) 1 else 0)
                    App.sendEvent("SAF", "Used", bundle)
                    if (res) {
                        inject<ThreatInfoRepository>().value.delete(threatInfo)
                        updateThreatCount()
                    } else {
                        Toast.makeText(this, getString(R.string.couldnt_delete_file), Toast.LENGTH_LONG).show()
                    }
                }
            }
        } else {
            //delete app
            currentThreat = threatInfo
            val packageUri = Uri.parse("package:" + threatInfo.packageName)
            val uninstallIntent: Intent =
                    Intent(Intent.ACTION_DELETE, packageUri)
            uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(uninstallIntent)
        }
        // This event is sent on every path except the busy return, including failed deletes and
        // picker launches.
        val bundle = Bundle()
        bundle.putString("ScanID", scanId)
        bundle.putString("FileName", threatInfo.fileName)
        bundle.putString("PackageName", threatInfo.packageName)
        bundle.putString("ThreatName", threatInfo.threat)
        App.sendEvent("Threat", "Delete", bundle)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker result arrives here with any result code, so the busy flag is always cleared
        // before the result is checked.
        if (requestCode == REQUEST_SAF_ACCESS) {
            //stop waiting even if no folder was picked
            waitSAF.set(false)
            if (resultCode == Activity.RESULT_OK) {
                // With no URI returned there is nothing to persist, and safTreeUri stays null, so
                // the next delete opens the picker again.
                safTreeUri = data?.data
                if (safTreeUri == null) {
                    return
                }
                // The flags asked for must be among those the picker granted, which is why the
                // launch intent requested read, write and persistable access.
                contentResolver.takePersistableUriPermission(safTreeUri!!, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The field is cleared so later resumes do not check the same package again.
        currentThreat?.let {
            checkUninstallSuccess(it)
            currentThreat = null
        }
    }

    //check with a delay if the app was uninstalled
    private fun checkUninstallSuccess(threatInfo: ThreatInfo) {
        // Runs on the main thread 3000 ms after resuming. If getPackageInfo succeeds, the package
        // is still installed and only a log is written. NameNotFoundException counts as a
        // successful uninstall.
        Handler().postDelayed(object: Runnable {
            override fun run() {
                try {
                    packageManager.getPackageInfo(threatInfo.packageName, 0)
                    Log.e("TLA", "Uninstall unsuccessful: " + threatInfo.packageName)
                } catch (e: PackageManager.NameNotFoundException) {
                    //not installed anymore -> uninstall success
                    updateThreatCount()
                    Log.e("TLA", "Uninstall succ: " + threatInfo.packageName)
                    //remove from db.
                    inject<ThreatInfoRepository>().value.delete(threatInfo)
                }
            }
        }, 3000)
    }

}
