/*
 * A ConstraintLayout Group that can take some of its referenced views out of the group's control,
 * so their visibility can be set on their own. Excluded ids are kept in managedIds and removed
 * from the referenced list. getAllReferencedIds reports both sets together. Setting the referenced
 * ids directly resets the excluded set.
 */
package ir.welveto.app.app.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.Group;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ManagedGroup extends Group {
    private final Set<Integer> managedIds = new HashSet<>();

    public ManagedGroup(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    private int[] toIntArray(Set<Integer> ids) {
        int[] result = new int[ids.size()];
        final Iterator<Integer> iterator = ids.iterator();
        for (int i = 0; i < result.length; i++) {
            // The array length equals the set size, so next() is called exactly once per element.
            result[i] = iterator.next();
        }
        return result;
    }

    private int[] concatIds(int[] ids1, int[] ids2) {
        int[] concatIds = new int[ids1.length + ids2.length];
        System.arraycopy(ids1, 0, concatIds, 0, ids1.length);
        System.arraycopy(ids2, 0, concatIds, ids1.length, ids2.length);
        return concatIds;
    }

    public int[] getAllReferencedIds() {
        // For example, with referenced {1,3} and managed {2}, this returns [1,3,2]. Referenced ids
        // come first, while order within each set follows HashSet order.
        return concatIds(getReferencedIds(), toIntArray(managedIds));
    }

    public void addExcludedIds(int... ids) {
        for(int id : ids) {
            managedIds.add(id);
        }

        final int[] referencedIds = getReferencedIds();
        final Set<Integer> filteredReferencedIdsSet = new HashSet<>();
        // Filtering through a set also drops duplicate ids and may reorder the remaining ones.
        for(int referencedId : referencedIds) {
            if(!managedIds.contains(referencedId)) {
                filteredReferencedIdsSet.add(referencedId);
            }
        }

        // This calls super so the override below does not clear the managedIds just filled.
        super.setReferencedIds(toIntArray(filteredReferencedIdsSet));
    }

    public void addManagedView(View managedView, int visibility){
        addExcludedIds(managedView.getId());
        managedView.setVisibility(visibility);
    }

    @Override
    public void setReferencedIds(int[] ids) {
        super.setReferencedIds(ids);
        // A fresh list replaces any earlier exclusions.
        managedIds.clear();
    }
}
