/*
 * Shows log entries from LogViewModel in a RecyclerView, split into date groups, with a
 * placeholder text when the list is empty and a themed toolbar on top. onCreateView inflates the
 * binding, caches the views, builds the adapter over one shared list and registers an adapter
 * observer that toggles the placeholder; onViewCreated then installs the toolbar as the action bar
 * and applies colors. Each LiveData delivery rewrites listLog in place and calls
 * notifyDataSetChanged, which reaches that observer and re-checks emptiness. The night flag comes
 * from Utils.getAppTheme, read once at setup and again in setTheme.
 */
package com.fenremex.msecurity.ui.fragment.log

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.StatusBarView
import com.fenremex.msecurity.common.appthemehelper.ToolbarContentTintHelper
import com.fenremex.msecurity.common.appthemehelper.util.ATHUtil
import com.fenremex.msecurity.databinding.FragmentLogBinding
import com.fenremex.msecurity.extension.gone
import com.fenremex.msecurity.extension.visible
import com.fenremex.msecurity.model.Log
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.activity.settings.SettingsActivity
import com.fenremex.msecurity.ui.fragment.DataBindingFragment
import com.fenremex.msecurity.ui.fragment.log.adapter.LogAdapter
import com.fenremex.msecurity.util.DensityUtil
import com.fenremex.msecurity.util.Utils
import org.koin.androidx.viewmodel.ext.android.viewModel

class LogFragment : DataBindingFragment() {
    private lateinit var binding: FragmentLogBinding
    private lateinit var parentLayout: ConstraintLayout
    private lateinit var statusBarView: StatusBarView
    private lateinit var toolbar: Toolbar
    private lateinit var upperLayout: ConstraintLayout
    private lateinit var belowLayout: ConstraintLayout
    private lateinit var relativeLog: RelativeLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var textLog: TextView
    private var adapterLog: LogAdapter? = null
    /**
     * Read once in setViews before the adapter is built, so the LogAdapter constructor gets it;
     * later theme changes reach the adapter only through setTheme.
     */
    private var isNight = false
    /**
     * Holds Log rows plus null separators, and is the same instance handed to LogAdapter, so it
     * must be mutated rather than reassigned after setAdapter.
     */
    private lateinit var listLog: MutableList<Log?>
    private var listTimeIndex: MutableList<Int> = ArrayList()
    private val viewModel: LogViewModel by viewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment returns the root and the fragment manager
        // attaches it.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_log, container, false)
        // Without this flag onCreateOptionsMenu is never called and the settings menu does not
        // appear.
        setHasOptionsMenu(true)
        // Must run before setDrawerOptions, which reads the lateinit toolbar assigned here; the
        // reverse order throws UninitializedPropertyAccessException.
        setViews()
        (activity as MainActivity).setDrawerOptions(toolbar)
        return binding.root
    }

    private fun setViews() {
        parentLayout = binding.parentLayout
        statusBarView = binding.statusBarView
        toolbar = binding.toolbar
        upperLayout = binding.upperLayout
        belowLayout = binding.belowLayout
        relativeLog = binding.relativeLog
        recyclerView = binding.recyclerView
        textLog = binding.textLog
        toolbar.setTitle(R.string.app_name)
        // Finds the title view by matching its text, so the title has to be set on the line
        // before.
        centerToolbarTitle()
        isNight = Utils.getAppTheme()
        // setAdapter must come before setRecyclerView and setListeners, since both read adapterLog
        // and would skip their work while it is null.
        setAdapter()
        setRecyclerView()
        setListeners()
    }

    private fun setListeners() {
        if (adapterLog != null) {
            // Only full changes and removals are watched; the notifyDataSetChanged from the
            // LiveData observer arrives as onChanged, while insertions reported item by item would
            // not update the placeholder.
            adapterLog!!.registerAdapterDataObserver(object :
                RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    super.onChanged()
                    checkIfListIsEmpty()
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    super.onItemRangeRemoved(positionStart, itemCount)
                    checkIfListIsEmpty()
                }
            })
        }
    }

    private fun checkIfListIsEmpty() {
        // The placeholder shows when no adapter exists yet or it reports zero items, and hides
        // otherwise.
        if (adapterLog == null || adapterLog != null && adapterLog!!.itemCount == 0) {
            textLog.visible()
        } else {
            textLog.gone()
        }
    }

    private fun setAdapter() {
        listLog = ArrayList()
        // The observer is registered before adapterLog exists, so the null check below covers a
        // delivery that arrives first. It ends with this view. listLog is refilled in place because the adapter holds this
        // same list.
        viewModel.logListLiveData.observe(viewLifecycleOwner, Observer<List<Log?>?> {
            listLog.clear()
            // The raw list goes through updateListWithDate, so listLog gains separator entries and
            // its size exceeds the log count whenever logs are present.
            listLog.addAll(updateListWithDate(it as List<Log>))
            if (adapterLog != null) {
                adapterLog!!.notifyDataSetChanged()
            }
        })
        adapterLog = LogAdapter(requireContext(), listLog, isNight)
    }

    // A null entry marks the start of a new date group.
    private fun updateListWithDate(logList: List<Log>): List<Log?> {
        val listWithDates: MutableList<Log?> = ArrayList()
        var previousDate = ""
        // Only consecutive entries are compared, so logs must arrive date-ordered to form one
        // group per day: dates D1, D1, D2 give [null, a, b, null, c], but D1, D2, D1 give [null,
        // a, null, b, null, c]. An empty input returns an empty list.
        for (i in logList.indices) {
            val log = logList[i]
            val currentDate = Utils.formatDateForLog(Utils.getApplicationContext(), log.time)
            if (currentDate != previousDate) {
                listWithDates.add(null)
                previousDate = currentDate
            }
            listWithDates.add(log)
        }
        return listWithDates
    }

    private fun setRecyclerView() {
        // LinearLayoutManager with default settings lays rows out vertically.
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapterLog
    }

    private fun centerToolbarTitle() {
        val text: CharSequence? = toolbar.getTitle()
        val children: ArrayList<View> = ArrayList<View>(1)
        // Only the first view whose text matches is used; if the title is empty or nothing
        // matches, the toolbar is left unchanged.
        toolbar.findViewsWithText(children, text, View.FIND_VIEWS_WITH_TEXT)
        if (!children.isEmpty()) {
            val titleTextView = children[0] as TextView
            titleTextView.gravity = Gravity.CENTER
            val layoutParams = titleTextView.layoutParams as Toolbar.LayoutParams
            // Stretching the title to full width lets CENTER gravity center it across the whole
            // toolbar; requestLayout applies the mutated params.
            layoutParams.width = Toolbar.LayoutParams.MATCH_PARENT
            toolbar.requestLayout()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Below API 21 the separate status bar view is hidden, and from API 19 the toolbar is
        // pushed down by a top margin equal to the status bar height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (statusBarView != null) {
                statusBarView.gone()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val statusBarHeight = DensityUtil.getStatusBarHeight(requireContext())
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                        val layoutParams = toolbar.layoutParams as ConstraintLayout.LayoutParams
                        layoutParams.setMargins(0, statusBarHeight, 0, 0)
                        toolbar.layoutParams = layoutParams
                    } else {
                        val layoutParams = toolbar.layoutParams as FrameLayout.LayoutParams
                        layoutParams.setMargins(0, statusBarHeight, 0, 0)
                        toolbar.layoutParams = layoutParams
                    }
                }
            }
        }
        (activity as AppCompatActivity?)!!.setSupportActionBar(toolbar)
        // Below API 23 only the menu drawable is set as the up indicator; from API 23 the up
        // button is enabled with its default icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            (activity as AppCompatActivity?)?.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_navigation_menu)
        } else {
            (activity as AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowHomeEnabled(true)
        // Runs last because setNavigationIconColor dereferences toolbar.navigationIcon with !!,
        // which throws if no icon has been set by this point.
        setTheme()
    }

    /**
     * Reads the theme again rather than using isNight, so calling it later re-applies colors to
     * the layouts and passes the current flag to the adapter.
     */
    fun setTheme() {
        val backgroundDarkColor = ContextCompat.getColor(requireContext(), R.color.black_dark)
        val belowLayoutDarkColor = ContextCompat.getColor(requireContext(), R.color.gray_dark_4)
        val belowLayoutLightColor = ContextCompat.getColor(requireContext(), R.color.below_layout_bg_light)
        val statusBarColor = ContextCompat.getColor(requireContext(), R.color.home_upper_background_color)
        // Window.statusBarColor is only available from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = requireActivity().window
            window.statusBarColor = statusBarColor
        }
        setStatusbarColor(statusBarColor, statusBarView)
        setNavigationIconColor(Color.WHITE)
        val appTheme = Utils.getAppTheme()
        if (appTheme) {
            belowLayout.setBackgroundColor(belowLayoutDarkColor)
            relativeLog.setBackgroundColor(backgroundDarkColor)
            textLog.setTextColor(Color.WHITE)
        } else {
            belowLayout.setBackgroundColor(belowLayoutLightColor)
            relativeLog.setBackgroundColor(Color.WHITE)
            textLog.setTextColor(Color.BLACK)
        }
        if (adapterLog != null) {
            adapterLog!!.setIsNight(appTheme)
        }
    }

    private fun setNavigationIconColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // BlendModeColorFilter needs API 29; older versions use the PorterDuff overload.
            // SRC_ATOP replaces the icon's colors while keeping its alpha shape.
            toolbar.navigationIcon!!
                .colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            toolbar.navigationIcon!!.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }

    fun setStatusbarColor(color: Int, statusBarView: StatusBarView?) {
        // Does nothing below API 19 or without a view; from API 21 MainActivity also adjusts the
        // status bar for the color before the view is painted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                (activity as MainActivity).setLightStatusbarAuto(color)
                statusBarView.setBackgroundColor(color)
            } else {
                statusBarView.setBackgroundColor(color)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)
        menuInflater.inflate(R.menu.menu_home, menu)
        // The toolbar's background color is passed so the helper can tint the menu items against
        // it.
        ToolbarContentTintHelper.handleOnCreateOptionsMenu(
            requireActivity(),
            toolbar,
            menu,
            ATHUtil.getToolbarBackgroundColor(toolbar)
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Opens SettingsActivity but still returns the superclass result, so the selection is not
        // reported as handled here.
        if (item.itemId == R.id.menu_settings) {
            startActivity(Intent(activity, SettingsActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }
}
