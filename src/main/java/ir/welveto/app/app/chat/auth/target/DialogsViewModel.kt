/*
 * Holds the state of the chat dialog list: the dialogs themselves, the paging cursor, the active
 * filter and the filter tags. Network work goes through chatRepo, and its results come back on the
 * exposed LiveData fields. Callers then feed those results into applyDialogResponse,
 * mergeReceivedDialog/upsertDialog, pin/unpin or removeSelectedDialog. Most mutators finish with
 * sortDialogs, which keeps pinned dialogs ahead of unpinned ones, each group newest lastAt first.
 * Deletion takes two steps: deleteDialog records selectedDialogId, and removeSelectedDialog later
 * drops that entry locally.
 */
package ir.welveto.app.app.chat.auth.target

import android.app.Application
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.app.components.widgets.MyTagView
import ir.welveto.app.models.JDialog
import ir.welveto.app.models.response.JResDialogArray
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.DialogRepository
import ir.welveto.app.viewmodel.DialogViewModel
import java.util.Date

class DialogsViewModel(
    app: Application,
    val chatRepo: DialogViewModel,
    val userRepo: AppRepository,
    val globalRepo: DialogRepository
) : BaseViewModel(app), org.koin.core.KoinComponent {
    /**
     * Ordered pinned-first by the mutators that call sortDialogs. applyDialogResponse only
     * appends, pinned entries before data entries.
     */
    val dialogs = arrayListOf<JDialog>()
    private var application: Application = app
    var selectedDialogId: String? = null
    /**
     * "-1" means no filter. loadDialogs then sends null instead of an id.
     */
    var filterId = "-1"
    val filterTags = arrayListOf<MyTagView.TagItem>()
    /**
     * Paging cursor. While it is null, applyDialogResponse treats the response as the first page
     * and replaces the list.
     */
    var lastFetchedAt: Date? = null
    var reachedLastPage = false
    /**
     * Business id captured at construction. checkBusinessChanged compares against it and updates
     * it.
     */
    private var businessId: String? = globalRepo.business?.id
    val dialogsLiveData = chatRepo.dialogsLiveData
    val deleteResultLiveData = chatRepo.loadingLiveData
    val pinResultLiveData = chatRepo.pairLiveData

    var businessChanged = false
        private set

    private fun markAllPinned(pinnedDialogs: ArrayList<JDialog>) {
        pinnedDialogs.forEach { it.isPinned = true }
    }

    /**
     * Returns the index of the last entry in the leading run of pinned dialogs, or -1 when the
     * list is empty or starts unpinned. Example: [pinned, pinned, unpinned] gives 1. The result is
     * only meaningful while the list is pinned-first.
     */
    fun lastPinnedIndex(): Int {
        var pinnedIndex = -1
        val lastIndex = dialogs.lastIndex
        if (lastIndex >= 0) {
            for (index in 0..lastIndex) {
                if (dialogs[index].isPinned) {
                    pinnedIndex = index
                } else {
                    break
                }
            }
        }
        return pinnedIndex
    }

    class PinnedDialogComparator : Comparator<JDialog> {
        override fun compare(o1: JDialog, o2: JDialog): Int {
            // Newest lastAt first. compareValues puts a null below any value, so dialogs without
            // lastAt sink to the end. Example: lastAt 20 sorts before 10.
            return compareValues(o2.lastAt, o1.lastAt)
        }
    }

    class UnpinnedDialogComparator : Comparator<JDialog> {
        override fun compare(o1: JDialog, o2: JDialog): Int {
            return compareValues(o2.lastAt, o1.lastAt)
        }
    }

    /**
     * Splits the list into its pinned and unpinned groups, sorts each one and refills the list.
     * Kotlin's sortWith is stable, so ties keep their previous order.
     */
    private fun sortDialogs() {
        val pinnedList = dialogs.filter { it.isPinned }.toMutableList()
        val unpinnedList = dialogs.filter { it.isPinned.not() }.toMutableList()

        if (pinnedList.size > 1) {
            pinnedList.sortWith(PinnedDialogComparator())
        }
        if (unpinnedList.size > 1) {
            unpinnedList.sortWith(UnpinnedDialogComparator())
        }
        dialogs.clear()
        dialogs.addAll(pinnedList)
        dialogs.addAll(unpinnedList)
    }

    fun updatePinned(dialogId: String, isPinned: Boolean) {
        chatRepo.pinDialog(dialogId, isPinned)
    }

    fun pinDialogById(dialogId: String): Boolean {
        dialogs.forEach {
            if (it.id == dialogId) {
                it.isPinned = true
                sortDialogs()
                // Returning straight away matters, because sortDialogs has just cleared and
                // refilled the list being iterated.
                return true
            }
        }
        return false
    }

    fun insertDialog(dialog: JDialog) {
        val p = lastPinnedIndex()
        // Puts the new dialog just after the pinned block. sortDialogs then moves it to the place
        // its pinned flag and lastAt call for.
        dialogs.add(p + 1, dialog)
        sortDialogs()
    }

    fun upsertDialog(receivedDialog: JDialog) {
        if (mergeReceivedDialog(receivedDialog).not()) {
            insertDialog(receivedDialog)
        }
    }

    fun unpinDialogById(dialogId: String): Boolean {
        dialogs.forEach {
            if (it.id == dialogId) {
                it.isPinned = false
                sortDialogs()
                return true
            }
        }
        return false
    }

    fun deleteDialog(dialog: JDialog) {
        selectedDialogId = dialog.id
        // Only the server request is made here. The local list keeps the dialog until
        // removeSelectedDialog runs after the delete result.
        chatRepo.removeDialog(dialog.id, dialog.news, userRepo.selectedBusiness?.id)
    }

    /**
     * Removes the first dialog whose id matches selectedDialogId and clears the selection. It
     * returns false when nothing is selected or no entry matches, and then the selection is left
     * as it was.
     */
    fun removeSelectedDialog(): Boolean {
        if (selectedDialogId.isNullOrBlank().not()) {
            dialogs.forEach { item ->
                if (item.id == selectedDialogId) {
                    dialogs.remove(item)
                    selectedDialogId = null
                    // Returning right after remove ends the forEach before it can step through the
                    // list it has just changed.
                    return true
                }
            }
            return false
        } else {
            return false
        }
    }

    fun loadDialogs() {
        chatRepo.loadDialogs(lastFetchedAt, if (filterId == "-1") null else filterId)
    }

    /**
     * Marks every pinned entry with isPinned = true, clears the list on the first page, then
     * appends pinned before data. It neither sorts nor moves lastFetchedAt.
     */
    fun applyDialogResponse(dialogResponse: JResDialogArray) {
        if (dialogResponse.pinned.isNullOrEmpty().not()) {
            markAllPinned(dialogResponse.pinned!!)
        }
        if (lastFetchedAt == null) {
            dialogs.clear()
        }
        if (dialogResponse.pinned != null) {
            dialogs.addAll(dialogResponse.pinned!!)
        }
        if (dialogResponse.data != null) {
            dialogs.addAll(dialogResponse.data!!)
        }
    }

    // Updates the stored dialog with the same id and repositions it; returns false when there is none.
    fun mergeReceivedDialog(
        receivedDialog: JDialog,
        ignoreOlderMessage: Boolean = false,
    ): Boolean {
        // targetIndex ends up one past the last pinned dialog seen up to the match, or 0 when the
        // match is itself pinned. Example: [P a, P b, U c, U d] receiving d gives targetIndex 2,
        // so d moves to index 2, and then sortDialogs settles the final order.
        var targetIndex: Int = 0
        var targetDialog: JDialog? = null
        var foundIndex = -1
        val dialogsLastIndex = dialogs.lastIndex
        var isUpdated = false
        if (dialogsLastIndex >= 0) {
            targetIndex = 0
            for (index in 0..dialogsLastIndex) {
                val dialog = dialogs[index]
                targetDialog = dialog
                if (dialog.isPinned) {
                    targetIndex = index + 1
                }
                if (dialog.id == receivedDialog.id) {
                    // When the received dialog carries a request, only the request is copied, and
                    // lMsg and broadcast are left untouched.
                    if (receivedDialog.request != null) {
                        dialog.request = receivedDialog.request
                    } else {
                        var shouldMerge = false
                        if (receivedDialog.lMsg != null) {
                            // With ignoreOlderMessage, lMsg is replaced only when it is the same
                            // message id as the stored one. broadcast is copied only when lMsg was
                            // not merged.
                            if (ignoreOlderMessage && dialog.lMsg?.id == receivedDialog.lMsg!!.id) {
                                dialog.lMsg = receivedDialog.lMsg
                                shouldMerge = true
                            } else if (!ignoreOlderMessage) {
                                dialog.lMsg = receivedDialog.lMsg
                                shouldMerge = true
                            }
                        }
                        if (!shouldMerge && receivedDialog.broadcast != null) {
                            dialog.broadcast = receivedDialog.broadcast
                        }
                    }
                    if (receivedDialog.news != null) {
                        dialog.news = receivedDialog.news!!.toInt()
                    }
                    receivedDialog.lastAt?.let {
                        dialog.lastAt = it
                    }
                    if (receivedDialog.mu != null) {
                        dialog.mu = receivedDialog.mu!!
                    }
                    if (dialog.isPinned) {
                        targetIndex = 0
                    }
                    isUpdated = true
                    foundIndex = index
                    break
                }
                if (index == dialogsLastIndex) {
                    break
                }
            }
        }
        if (isUpdated) {
            // targetDialog is the matched dialog here, because the loop breaks on the match.
            dialogs.removeAt(foundIndex)
            dialogs.add(targetIndex, targetDialog!!)
            sortDialogs()
            return true
        } else {
            return false
        }
    }

    /**
     * Updates the stored id when it differs, so a second call with no business switch in between
     * reports false.
     */
    fun checkBusinessChanged() {
        if (businessId == globalRepo.business?.id) {
            businessChanged = false
        } else {
            businessId = globalRepo.business?.id
            businessChanged = true
        }
    }

    fun loadForBusiness(businessSlug: String) {
        chatRepo.findOrCreateDialog("", businessSlug)
    }

    /**
     * Builds tags from the parallel resource arrays of titles and ids, marking the first tag as
     * selected. The tag at index 3 is left out while userRepo.hasBusinessChanged() is false, and
     * if it was the active filter, the filter falls back to "-1".
     */
    fun loadFilterTags() {
        val filterTitles = application.resources.getStringArray(R.array.chat_main_filter_titles)
        val filterIds = application.resources.getIntArray(R.array.chat_main_filter_ids)
        filterTags.clear()
        if (businessChanged) {
            // checkBusinessChanged should run before this method so that a business switch resets
            // the filter here.
            filterId = "-1"
        }
        val tagsCount = filterTitles.size
        for (index in 0 until tagsCount) {
            if (index == 3 && userRepo.hasBusinessChanged().not()) {
                if (filterId == filterIds[index].toString()) {
                    filterId = "-1"
                }
            } else {
                filterTags.add(
                    MyTagView.TagItem(
                        id = filterIds[index].toString(),
                        icon = "",
                        name = filterTitles[index],
                        selected = index == 0,
                        hasChild = false,
                        data = null
                    )
                )
            }
        }
    }

}
