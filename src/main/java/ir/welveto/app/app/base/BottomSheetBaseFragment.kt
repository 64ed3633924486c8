/*
 * Base for bottom sheet dialogs that inflate a layout chosen by the subclass and fill in a shared
 * navigation bar. onCreate applies the bottom sheet theme and onCreateView inflates
 * getLayoutResId. onViewCreated then optionally logs the concrete class name, sets the title and
 * subtitle from overridable resource ids, hands off to setupViews, and wires the close icon to
 * dismiss. The nav bar views are looked up by id and may be missing, so layouts without them still
 * work.
 */
package ir.welveto.app.app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.logLongMessage

abstract class BottomSheetBaseFragment : BottomSheetDialogFragment() {

    @LayoutRes
    abstract fun getLayoutResId(): Int

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(getLayoutResId(), container, false)
    }

    abstract fun setupViews(view: View, savedInstanceState: Bundle?)


    @StringRes
    open fun getSubtitleResId(): Int {
        return R.string.empty_string
    }

    @StringRes
    open fun getTitleResId(): Int {
        return R.string.empty_string
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val className = this::class.java.simpleName
        if (ApiEndpoints.isLogEnabled()) logLongMessage("PageDetector: ::" + BottomSheetBaseFragment::class.java.simpleName, className)

        // The title is set before setupViews, so a subclass can overwrite it by calling
        // setFragmentTitle from setupViews.
        setFragmentTitle(getResolvedString(getTitleResId()), getResolvedString(getSubtitleResId()))
        setupViews(view, savedInstanceState)
        // The ?. means a layout without a close icon simply gets no close handler.
        view.findViewById<MyIconTextView>(ResourceIds.bottom_sheet_nav_bar_close_text)
            ?.setOnClickListener {
                dismiss()
            }
    }

    fun getResolvedString(@StringRes resId: Int): String {
        // Returns an empty string when the fragment is not attached, because context is then null.
        return context?.let { getDynamicString(it, resId) } ?: ""
    }

    /**
     * Each view is updated only if it exists in the layout. The subtitle view is touched only for
     * a non-empty subtitle and is never hidden here, so an empty subtitle leaves the visibility
     * the layout gave it.
     */
    fun setFragmentTitle(title: String = "", popupSubtitle: String = "") {
        if (view?.findViewById<MyMediumTextView>(ResourceIds.bottom_sheet_nav_bar_title_text) != null) {
            val tv = requireView().findViewById<MyMediumTextView>(ResourceIds.bottom_sheet_nav_bar_title_text)
            tv.text = title
        }

        if (view?.findViewById<MyLightTextView>(ResourceIds.bottom_sheet_nav_bar_sub_title_text) != null) {
            if (popupSubtitle.length > 0) {
                val tv = requireView().findViewById<MyLightTextView>(ResourceIds.bottom_sheet_nav_bar_sub_title_text)
                tv.text = popupSubtitle
                requireView().findViewById<MyLightTextView>(ResourceIds.bottom_sheet_nav_bar_sub_title_text).visibility = View.VISIBLE
            }
        }
    }


    /**
     * The style must be set here, before the dialog is built, for the theme to apply.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NORMAL,
            R.style.MyBottomSheetDialogTheme
        )
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
