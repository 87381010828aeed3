/*
 * Maps layout ids to this package's binding classes, and layout tags back to layout ids.
 * getDataBinder passes the root view through checkTag, which resolves the tag with getLayoutId and
 * compares the result. A wrong or missing tag throws instead of binding. Unlisted layouts,
 * multi-root binds and BR id names all yield null.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import de.ixdaren.myrbox.R;

/**
 * The app's mapper from layout id to binding class, written by hand (generated in a Gradle build).
 * Each layout root carries the tag "layout/&lt;name&gt;_0".
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.document_preview) {
            return new DocumentPreviewBinding(component, checkTag(view, layoutId));
        } else if (layoutId == R.layout.fragment_document_search) {
            return new FragmentDocumentSearchBinding(component, checkTag(view, layoutId));
        } else if (layoutId == R.layout.fragment_info) {
            return new FragmentInfoBinding(component, checkTag(view, layoutId));
        } else if (layoutId == R.layout.login) {
            return new LoginBinding(component, checkTag(view, layoutId));
        } else if (layoutId == R.layout.password_dialog) {
            return new PasswordDialogBinding(component, checkTag(view, layoutId));
        } else if (layoutId == R.layout.row_choose_document_type) {
            return new RowChooseDocumentTypeBinding(component, checkTag(view, layoutId));
        } else if (layoutId == R.layout.row_document_list) {
            // row_document_list is bound by RowBinding, whose name does not follow the layout
            // name.
            return new RowBinding(component, checkTag(view, layoutId));
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Bindings over several root views are not mapped, so this returns null for every layout.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            // A null tag maps to 0, which matches no layout id, so checkTag rejects it.
            return 0;
        }
        switch (tag) {
            case "layout/document_preview_0": return R.layout.document_preview;
            case "layout/fragment_document_search_0": return R.layout.fragment_document_search;
            case "layout/fragment_info_0": return R.layout.fragment_info;
            case "layout/login_0": return R.layout.login;
            case "layout/password_dialog_0": return R.layout.password_dialog;
            case "layout/row_choose_document_type_0": return R.layout.row_choose_document_type;
            case "layout/row_document_list_0": return R.layout.row_document_list;
            // Unknown tags map to 0, including a known layout name with a suffix other than _0.
            default: return 0;
        }
    }

    @Override
    public String convertBrIdToString(int id) {
        // No BR id is given a name here, and BaseBinding's setVariable refuses every variable.
        return null;
    }

    private View checkTag(View view, int layoutId) {
        Object tag = view.getTag();
        // A non-String tag fails, as does a tag for another layout. For example, a
        // row_document_list root passed for fragment_info carries layout/row_document_list_0,
        // which maps to a different id.
        if (!(tag instanceof String) || getLayoutId((String) tag) != layoutId) {
            // getResourceEntryName turns the layout id back into its name for the message.
            throw new IllegalArgumentException("The tag for " + view.getResources().getResourceEntryName(layoutId)
                    + " is invalid. Received: " + tag);
        }
        return view;
    }
}
