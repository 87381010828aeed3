/*
 * Binds the fragment_info layout, which needs no view lookups and has no variables. inflate hands
 * the layout resource to DataBindingUtil, and applyVariables stays empty because there is nothing
 * to copy into views.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import de.ixdaren.myrbox.R;

/** Binding of fragment_info (no variables). */
public class FragmentInfoBinding extends BaseBinding {

    FragmentInfoBinding(DataBindingComponent component, View root) {
        super(component, root);
    }

    public static FragmentInfoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_info, parent, attachToParent);
    }

    @Override
    protected void applyVariables() {
    }
}
