/*
 * Ceiling page count: 25 items at pageSize 10 gives 2 + 1 = 3 pages. pageSize must be nonzero.
 */
package ir.welveto.app.helpers.recycler

class PageCalculator(val pageSize: Int) {

    fun isPageInRange(itemCount: Int, page: Int) =
            page <= getPageCount(itemCount)

    fun getPageCount(itemCount: Int): Int =
            itemCount / pageSize + (if (itemCount % pageSize > 0) 1 else 0)


}
