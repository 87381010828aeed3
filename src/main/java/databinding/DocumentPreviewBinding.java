/*
 * Binding for document_preview with one boolean variable. setReadOnly stores the value and calls
 * changed, which marks the binding dirty and requests a rebind. The next executeBindings then
 * hides or shows the external edit button through applyVariables.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import de.ixdaren.myrbox.R;

/** Binding of document_preview: a read-only document hides "open with". */
public class DocumentPreviewBinding extends BaseBinding {
    private final View buttonEditExternal;

    private boolean readOnly;

    /**
     * readOnly starts false, so the first pass requested by the base constructor shows the button.
     */
    DocumentPreviewBinding(DataBindingComponent component, View root) {
        super(component, root);
        buttonEditExternal = root.findViewById(R.id.button_edit_external);
    }

    public static DocumentPreviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.document_preview, parent, attachToParent);
    }

    @Override
    protected void applyVariables() {
        // GONE rather than INVISIBLE, so the button also gives up its space in the layout.
        buttonEditExternal.setVisibility(readOnly ? View.GONE : View.VISIBLE);
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        changed();
    }
}
