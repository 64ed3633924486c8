/*
 * Shows an about screen that is filled from a view-model result and has two lists: a three-column
 * grid of items and a horizontal row of social links. resetShowcase drives the work: it starts the
 * load, observes the LiveData, then attaches both adapters to their RecyclerViews. The adapters
 * and their item sources are fields, so items added before the adapters are attached still appear
 * once attached. A Success result binds the header, terms and footer text and refills both lists.
 * Taps on a list item or on the terms text are passed to the DeepLinkHandler taken from Koin, with
 * the host activity cast to MainActivity.
 */
package ir.welveto.app.app.about

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.scenarios.main.DeepLinkHandler
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JAboutUsItem
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import kotlinx.android.synthetic.main.fragment_about_us.*
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel

class AboutUsFragment : BaseFragment() {

    private val viewModel: AboutUsViewModel by viewModel()
    /**
     * Each add* method clears its source before adding, so a repeated Success replaces the rows
     * instead of appending to them.
     */
    private val socialItemsSource = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val socialAdapter = FastAdapter.with(socialItemsSource)
    private val gridItemsSource = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val gridAdapter = FastAdapter.with(gridItemsSource)

    private fun addGridItems(items: ArrayList<JAboutUsItem>) {
        gridItemsSource.clear()
        items.forEach { item ->
            gridItemsSource.add(AboutUsListItem(item))
        }
    }

    private fun addSocialItems(items: ArrayList<JAboutUsItem>) {
        socialItemsSource.clear()
        items.forEach { item ->
            socialItemsSource.add(AboutUsSocialItem(item))
        }
    }

    private fun setupGridView() {
        rv_items.apply {
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(activity, 3)
            adapter = gridAdapter
        }
        // Returns true for every AboutUsListItem, so FastAdapter treats the click as consumed even
        // when the deeplink is blank and nothing opens.
        gridAdapter.onClickListener = { _, _, item, _ ->
            if (item is AboutUsListItem && item.data.deeplink.isNotBlank()) {
                // The cast throws ClassCastException if this fragment is hosted by any activity
                // other than MainActivity.
                getKoin().get<DeepLinkHandler>().openUrl(activity as MainActivity, item.data.deeplink)
            }
            item is AboutUsListItem
        }
    }

    private fun setupSocialView() {
        rv_social_items.apply {
            val layoutManager = LinearLayoutManager(activity)
            layoutManager.orientation = RecyclerView.HORIZONTAL
            this.layoutManager = layoutManager
            adapter = socialAdapter
        }
        // Same rule as the grid: a social item always consumes the click, and only a non-blank
        // deeplink opens anything.
        socialAdapter.onClickListener = { _, _, item, _ ->
            if (item is AboutUsSocialItem && item.data.deeplink.isNotBlank()) {
                getKoin().get<DeepLinkHandler>().openUrl(activity as MainActivity, item.data.deeplink)
            }
            item is AboutUsSocialItem
        }
    }

    private fun observeAboutUs() {
        // If aboutUsLiveData is null, nothing is observed and the progress layout keeps whatever
        // visibility the layout gives it.
        viewModel.aboutUsLiveData?.observe(this, {
            when (it) {
                is ApiResult.Success -> {
                    progress_layout_container.gone()

                    val aboutUs = it.response.result
                    // A Success with a null result hides the progress but binds nothing.
                    if (aboutUs != null) {
                        bindHeader(aboutUs.title, aboutUs.description, aboutUs.email)
                        bindTerms(aboutUs.terms, aboutUs.termsLink)
                        bindFooter(aboutUs.footer, aboutUs.version)
                        // A null or empty list skips the add* call, so any rows left from an
                        // earlier result stay on screen.
                        if (!aboutUs.items.isNullOrEmpty()) {
                            addGridItems(aboutUs.items!!)
                        }
                        if (!aboutUs.socials.isNullOrEmpty()) {
                            addSocialItems(aboutUs.socials!!)
                        }
                    }
                }
                is ApiResult.Loading -> {
                    progress_layout_container.makeVisible()
                }
                is ApiResult.Error -> {
                    progress_layout_container.gone()
                }
            }
        })
    }

    private fun bindFooter(footer: String?, version: String?) {
        tv_footer_title.text = footer
        // Any "%@" in the version text is replaced with a fixed literal, and a null version shows
        // as empty text.
        tv_version.text = version?.replace("%@", "1.12").orEmpty()
    }

    private fun bindHeader(title: String?, description: String?, email: String?) {
        tv_header_title.text = title
        tv_header_description.text = description
        tv_header_email.text = email.orEmpty()
    }

    private fun bindTerms(title: String?, link: String?) {
        // The terms view is shown and made clickable only when both title and link are non-blank;
        // otherwise it keeps its layout visibility.
        if (!title.isNullOrBlank() && !link.isNullOrBlank()) {
            tv_terms?.apply {
                text = title
                makeVisible()
                setOnClickListener {
                    getKoin().get<DeepLinkHandler>().openUrl(activity as MainActivity, link)
                }
                // The OR keeps the paint flags already set and adds only the underline.
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }
        }
    }

    override fun getScreenNameRes(): Int =
        R.string.screen_about_welveto

    override fun getLayoutId(): Int = R.layout.fragment_about_us

    override fun initViews(view: View, savedInstanceState: Bundle?) {
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {
            ir.welveto.app.helpers.MessageType.POP_SINGLE -> {
            }
            else -> {
            }
        }
    }

    override fun resetShowcase() {
        super.resetShowcase()
        // The load starts before the observer is added; a LiveData replays its latest value to a
        // new observer, so a fast result is not lost.
        viewModel.loadAboutUs()
        observeAboutUs()
        setupSocialView()
        setupGridView()
    }
}
