// Stand-in for com.ncapdevi.fragnav.FragNavController (FragNav 3.x, not served by any registry here).
// Keeps one fragment stack per tab (as fragment tags) and shows the top fragment of the current stack in
// the container through the FragmentManager: push adds, pop removes and re-shows the one below, switching
// tabs detaches/hides the current top and re-attaches/shows the other tab's top (creating its root
// fragment on first use). Pops follow the current-tab strategy. State survives onSaveInstanceState/initialize.
package com.ncapdevi.fragnav

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import org.json.JSONArray
import java.lang.ref.WeakReference
import java.util.Stack

/**
 * FragNav's navigationStrategy with its tab histories and its dialog-fragment helpers are absent
 * here, so no tab history is kept or saved.
 */
class FragNavController(private val fragmentManager: FragmentManager, @IdRes private val containerId: Int) {

    var rootFragmentListener: RootFragmentListener? = null
    var transactionListener: TransactionListener? = null
    var defaultTransactionOptions: FragNavTransactionOptions? = null
    var fragmentHideStrategy = DETACH
    var createEager = false

    var currentStackIndex: Int = TAB1
        private set

    private val fragmentStacksTags: MutableList<Stack<String>> = ArrayList()
    private val fragmentCache = mutableMapOf<String, WeakReference<Fragment>>()
    private var tagCount: Int = 0
    private var mCurrentFrag: Fragment? = null

    private val fragNavPopController = object : FragNavPopController {
        override fun tryPopFragments(popDepth: Int, transactionOptions: FragNavTransactionOptions?): Int =
            tryPopFragmentsFromCurrentStack(popDepth, transactionOptions)
    }

    val currentFrag: Fragment?
        get() {
            mCurrentFrag?.let { if (it.isAdded && !it.isDetached) return it }
            if (currentStackIndex == NO_TAB) return null
            val stack = fragmentStacksTags.getOrNull(currentStackIndex) ?: return null
            if (stack.isNotEmpty()) {
                getFragment(stack.peek())?.let { mCurrentFrag = it }
            }
            return mCurrentFrag
        }

    val currentStack: Stack<Fragment>?
        get() = getStack(currentStackIndex)

    val isRootFragment: Boolean
        get() = fragmentStacksTags.getOrNull(currentStackIndex)?.size == 1

    fun initialize(index: Int = TAB1, savedInstanceState: Bundle? = null) {
        // Root fragments can only come from rootFragmentListener in this stub; FragNav also
        // accepts a rootFragments list, which is absent here, so a missing listener always throws.
        val listener = rootFragmentListener
            ?: throw IndexOutOfBoundsException("Either a root fragment(s) needs to be set, or a fragment listener")
        if (restoreFromBundle(savedInstanceState)) return

        fragmentStacksTags.clear()
        repeat(listener.numberOfRootFragments) { fragmentStacksTags.add(Stack()) }
        if (index > fragmentStacksTags.size) {
            throw IndexOutOfBoundsException("Starting index cannot be larger than the number of stacks")
        }
        currentStackIndex = index
        clearFragmentManager()
        if (index == NO_TAB) return

        val ft = createTransaction(defaultTransactionOptions, isPopping = false, animated = false)
        val range = if (createEager) 0 until fragmentStacksTags.size else index..index
        for (i in range) {
            val fragment = getRootFragment(i)
            val tag = generateTag(fragment)
            fragmentStacksTags[i].push(tag)
            ft.addSafe(fragment, tag)
            if (i != index) {
                when (fragmentHideStrategy) {
                    DETACH -> ft.detach(fragment)
                    REMOVE -> ft.remove(fragment)
                    else -> ft.hide(fragment)
                }
            } else {
                mCurrentFrag = fragment
            }
        }
        commit(ft, defaultTransactionOptions)
        transactionListener?.onTabTransaction(currentFrag, currentStackIndex)
    }

    @JvmOverloads
    fun switchTab(index: Int, transactionOptions: FragNavTransactionOptions? = defaultTransactionOptions) {
        if (index >= fragmentStacksTags.size) {
            throw IndexOutOfBoundsException("Can't switch to a tab that hasn't been initialized, Index : $index, " +
                    "current stack size : ${fragmentStacksTags.size}.")
        }
        if (currentStackIndex == index) return
        val ft = createTransaction(transactionOptions, isPopping = index < currentStackIndex)
        val detach = fragmentHideStrategy == DETACH
        val remove = fragmentHideStrategy == REMOVE
        removeCurrentFragment(ft, detach, remove)
        currentStackIndex = index
        var fragment: Fragment? = null
        if (index != NO_TAB) {
            fragment = showPreviousFragment(ft, detach || remove)
        }
        commit(ft, transactionOptions)
        mCurrentFrag = fragment
        transactionListener?.onTabTransaction(currentFrag, currentStackIndex)
    }

    @JvmOverloads
    fun pushFragment(fragment: Fragment?, transactionOptions: FragNavTransactionOptions? = defaultTransactionOptions) {
        if (fragment == null || currentStackIndex == NO_TAB) return
        val ft = createTransaction(transactionOptions, isPopping = false)
        removeCurrentFragment(ft, fragmentHideStrategy != HIDE, fragmentHideStrategy == REMOVE)
        val tag = generateTag(fragment)
        fragmentStacksTags[currentStackIndex].push(tag)
        ft.addSafe(fragment, tag)
        commit(ft, transactionOptions)
        mCurrentFrag = fragment
        transactionListener?.onFragmentTransaction(currentFrag, TransactionType.PUSH)
    }

    @JvmOverloads
    fun popFragment(transactionOptions: FragNavTransactionOptions? = defaultTransactionOptions): Boolean =
        popFragments(1, transactionOptions)

    @JvmOverloads
    fun popFragments(popDepth: Int, transactionOptions: FragNavTransactionOptions? = defaultTransactionOptions): Boolean =
        fragNavPopController.tryPopFragments(popDepth, transactionOptions) > 0

    private fun tryPopFragmentsFromCurrentStack(popDepth: Int, transactionOptions: FragNavTransactionOptions?): Int {
        if (isRootFragment) {
            throw UnsupportedOperationException("You can not popFragment the rootFragment. If you need to change this fragment, use replaceFragment(fragment)")
        } else if (popDepth < 1) {
            throw UnsupportedOperationException("popFragments parameter needs to be greater than 0")
        } else if (currentStackIndex == NO_TAB) {
            throw UnsupportedOperationException("You can not pop fragments when no tab is selected")
        }
        val stack = fragmentStacksTags[currentStackIndex]
        val poppable = stack.size - 1
        if (popDepth >= poppable) {
            clearStack(transactionOptions)
            return poppable
        }
        val ft = createTransaction(transactionOptions, isPopping = true)
        repeat(popDepth) { getFragment(stack.pop())?.let { ft.removeSafe(it) } }
        val fragment = showPreviousFragment(ft, fragmentHideStrategy != HIDE)
        commit(ft, transactionOptions)
        mCurrentFrag = fragment
        transactionListener?.onFragmentTransaction(currentFrag, TransactionType.POP)
        return popDepth
    }

    @JvmOverloads
    fun clearStack(transactionOptions: FragNavTransactionOptions? = defaultTransactionOptions) {
        if (currentStackIndex == NO_TAB) return
        val stack = fragmentStacksTags[currentStackIndex]
        if (stack.size <= 1) return
        val ft = createTransaction(transactionOptions, isPopping = true)
        while (stack.size > 1) {
            getFragment(stack.pop())?.let { ft.removeSafe(it) }
        }
        val fragment = showPreviousFragment(ft, fragmentHideStrategy != HIDE)
        commit(ft, transactionOptions)
        mCurrentFrag = fragment
        transactionListener?.onFragmentTransaction(currentFrag, TransactionType.POP)
    }

    @JvmOverloads
    fun replaceFragment(fragment: Fragment, transactionOptions: FragNavTransactionOptions? = defaultTransactionOptions) {
        if (currentFrag == null) return
        val ft = createTransaction(transactionOptions, isPopping = false)
        val tag = generateTag(fragment)
        fragmentCache[tag] = WeakReference(fragment)
        ft.replace(containerId, fragment, tag)
        commit(ft, transactionOptions)
        fragmentStacksTags[currentStackIndex].apply {
            if (isNotEmpty()) pop()
            push(tag)
        }
        mCurrentFrag = fragment
        transactionListener?.onFragmentTransaction(currentFrag, TransactionType.REPLACE)
    }

    fun getStack(index: Int): Stack<Fragment>? {
        if (index == NO_TAB) return null
        return fragmentStacksTags[index].mapNotNullTo(Stack()) { getFragment(it) }
    }

    fun onSaveInstanceState(outState: Bundle?) {
        if (outState == null) return
        outState.putInt(EXTRA_TAG_COUNT, tagCount)
        outState.putInt(EXTRA_SELECTED_TAB_INDEX, currentStackIndex)
        currentFrag?.let { outState.putString(EXTRA_CURRENT_FRAGMENT, it.tag) }
        val stacks = JSONArray()
        fragmentStacksTags.forEach { stack -> stacks.put(JSONArray().apply { stack.forEach { put(it) } }) }
        outState.putString(EXTRA_FRAGMENT_STACK, stacks.toString())
    }

    private fun restoreFromBundle(savedInstanceState: Bundle?): Boolean {
        val saved = savedInstanceState?.getString(EXTRA_FRAGMENT_STACK) ?: return false
        return try {
            fragmentStacksTags.clear()
            tagCount = savedInstanceState.getInt(EXTRA_TAG_COUNT, 0)
            savedInstanceState.getString(EXTRA_CURRENT_FRAGMENT)?.let { mCurrentFrag = getFragment(it) }
            val stacks = JSONArray(saved)
            for (i in 0 until stacks.length()) {
                val array = stacks.getJSONArray(i)
                val stack = Stack<String>()
                for (j in 0 until array.length()) {
                    val tag = array.getString(j)
                    if (tag.isNotEmpty() && !tag.equals("null", ignoreCase = true)) stack.add(tag)
                }
                fragmentStacksTags.add(stack)
            }
            val selected = savedInstanceState.getInt(EXTRA_SELECTED_TAB_INDEX)
            if (selected in 0 until fragmentStacksTags.size) {
                currentStackIndex = selected
                transactionListener?.onTabTransaction(mCurrentFrag, selected)
            }
            true
        } catch (t: Throwable) {
            tagCount = 0
            mCurrentFrag = null
            fragmentStacksTags.clear()
            false
        }
    }

    private fun getRootFragment(index: Int): Fragment =
        rootFragmentListener?.getRootFragment(index)
            ?: throw IllegalStateException("No root fragment for index $index")

    private fun FragmentTransaction.addSafe(fragment: Fragment, tag: String) {
        fragmentCache[tag] = WeakReference(fragment)
        add(containerId, fragment, tag)
    }

    private fun FragmentTransaction.removeSafe(fragment: Fragment) {
        fragment.tag?.let { fragmentCache.remove(it) }
        remove(fragment)
    }

    /** Re-shows the top of the current stack, or starts the stack with its root fragment when it is empty. */
    private fun showPreviousFragment(ft: FragmentTransaction, isAttach: Boolean): Fragment {
        val stack = fragmentStacksTags[currentStackIndex]
        var fragment: Fragment? = null
        var tag: String? = null
        while (fragment == null && stack.isNotEmpty()) {
            tag = stack.pop()
            fragment = getFragment(tag)
        }
        return if (fragment != null) {
            stack.push(tag)
            if (isAttach) ft.attach(fragment) else ft.show(fragment)
            fragment
        } else {
            val root = getRootFragment(currentStackIndex)
            val rootTag = generateTag(root)
            stack.push(rootTag)
            ft.addSafe(root, rootTag)
            root
        }
    }

    private fun removeCurrentFragment(ft: FragmentTransaction, isDetach: Boolean, isRemove: Boolean) {
        currentFrag?.let {
            when {
                isDetach -> ft.detach(it)
                isRemove -> ft.remove(it)
                else -> ft.hide(it)
            }
        }
    }

    private fun generateTag(fragment: Fragment): String = fragment.javaClass.name + ++tagCount

    private fun getFragment(tag: String): Fragment? {
        fragmentCache[tag]?.get()?.let { return it }
        fragmentCache.remove(tag)
        return fragmentManager.findFragmentByTag(tag)
    }

    private fun clearFragmentManager() {
        val fragments = fragmentManager.fragments.filterNotNull()
        if (fragments.isNotEmpty()) {
            val ft = createTransaction(defaultTransactionOptions, isPopping = false)
            fragments.forEach { ft.removeSafe(it) }
            commit(ft, defaultTransactionOptions)
        }
    }

    /**
     * Besides the animations, FragNav also applies the options' transition, transition style and
     * shared elements when it begins a transaction; this stub sets none of those.
     */
    private fun createTransaction(options: FragNavTransactionOptions?, isPopping: Boolean, animated: Boolean = true): FragmentTransaction =
        fragmentManager.beginTransaction().apply {
            if (options != null && animated) {
                if (isPopping) setCustomAnimations(options.popEnterAnimation, options.popExitAnimation)
                else setCustomAnimations(options.enterAnimation, options.exitAnimation)
            }
        }

    private fun commit(ft: FragmentTransaction, options: FragNavTransactionOptions?) {
        if (options?.allowStateLoss == true) ft.commitAllowingStateLoss() else ft.commit()
    }

    enum class TransactionType {
        PUSH,
        POP,
        REPLACE
    }

    interface RootFragmentListener {
        val numberOfRootFragments: Int

        fun getRootFragment(index: Int): Fragment
    }

    interface TransactionListener {
        fun onTabTransaction(fragment: Fragment?, index: Int)

        fun onFragmentTransaction(fragment: Fragment?, transactionType: TransactionType)
    }

    companion object {
        const val NO_TAB = -1
        /**
         * Only TAB1 is defined here, while FragNav defines TAB1 through TAB20; other tab indexes
         * are plain integers.
         */
        const val TAB1 = 0

        /** Attach/detach the fragments when navigating and switching tabs. */
        const val DETACH = 0
        /** Show/hide the fragments. */
        const val HIDE = 1
        /** Attach/detach inside a tab, show/hide when switching tabs. */
        const val DETACH_ON_NAVIGATE_HIDE_ON_SWITCH = 2
        /** Remove the fragments and create them again. */
        const val REMOVE = 3

        private val EXTRA_TAG_COUNT = FragNavController::class.java.name + ":EXTRA_TAG_COUNT"
        private val EXTRA_SELECTED_TAB_INDEX = FragNavController::class.java.name + ":EXTRA_SELECTED_TAB_INDEX"
        private val EXTRA_CURRENT_FRAGMENT = FragNavController::class.java.name + ":EXTRA_CURRENT_FRAGMENT"
        private val EXTRA_FRAGMENT_STACK = FragNavController::class.java.name + ":EXTRA_FRAGMENT_STACK"
    }
}
