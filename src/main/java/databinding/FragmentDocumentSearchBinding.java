/*
 * Binding for fragment_document_search with no variables. bind goes through DataBindingUtil, which
 * finds this class through the mapper after the root tag check.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

/** Binding of fragment_document_search (no variables). */
public class FragmentDocumentSearchBinding extends BaseBinding {

    FragmentDocumentSearchBinding(DataBindingComponent component, View root) {
        super(component, root);
    }

    public static FragmentDocumentSearchBinding bind(View view) {
        return DataBindingUtil.bind(view);
    }

    /**
     * With nothing to apply, a rebind only clears the dirty flag.
     */
    @Override
    protected void applyVariables() {
    }
}
