/*
 * Binds one row of row_document_list, which shows either a contact or a document item. The
 * constructor resolves seven views once: the two containers are public for the caller to fill, and
 * the rest are set only from the six variables. Each setter stores its value and calls the
 * inherited changed(). applyVariables derives every view state from all stored values together, so
 * a row's look depends on their combination, such as action mode hiding the more button.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import app.contact.Contact;
import app.contact.ContactDetails;
import de.ixdaren.myrbox.R;

/** Binding of row_document_list: a document, folder or contact row. */
public class RowBinding extends BaseBinding {
    public final FrameLayout avatarContainer;
    public final LinearLayout detailsContainer;
    private final TextView name;
    private final TextView modified;
    private final CheckBox actionModeCheckBox;
    private final View addBottomSheetButton;
    private final View imageThumb;

    /**
     * When both contact and item are set, contact supplies the name, while the more button and the
     * dimming still follow item.
     */
    private Contact contact;
    private ContactDetails item;
    private String modifiedText;
    private boolean actionMode;
    private boolean selected;
    private boolean previewAvailable;

    RowBinding(DataBindingComponent component, View root) {
        super(component, root);
        avatarContainer = root.findViewById(R.id.avatarContainer);
        detailsContainer = root.findViewById(R.id.detailsContainer);
        name = root.findViewById(R.id.name);
        modified = root.findViewById(R.id.modified);
        actionModeCheckBox = root.findViewById(R.id.actionModeCheckBox);
        addBottomSheetButton = root.findViewById(R.id.addBottomSheetButton);
        imageThumb = root.findViewById(R.id.imageThumb);
    }

    public static RowBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.row_document_list, parent, attachToParent);
    }

    @Override
    protected void applyVariables() {
        // If both are null, neither branch runs and the name keeps its previous text.
        if (contact != null) {
            name.setText(contact.getName());
        } else if (item != null) {
            name.setText(item.getName());
        }
        modified.setText(modifiedText);
        actionModeCheckBox.setVisibility(actionMode ? View.VISIBLE : View.GONE);
        // The checked state is set even while the box is GONE, so it is already right when action
        // mode turns on.
        actionModeCheckBox.setChecked(selected);
        // Only document rows (item) have the "more" button and a preview to dim.
        addBottomSheetButton.setVisibility(item != null && !actionMode ? View.VISIBLE : View.GONE);
        // Example: an item row with previewAvailable false draws the thumbnail at half opacity,
        // while a contact row (item null) always draws it at full opacity.
        imageThumb.setAlpha(item != null && !previewAvailable ? 0.5f : 1f);
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
        changed();
    }

    public ContactDetails getItem() {
        return item;
    }

    public void setItem(ContactDetails item) {
        this.item = item;
        changed();
    }

    public String getModifiedText() {
        return modifiedText;
    }

    public void setModifiedText(String modifiedText) {
        this.modifiedText = modifiedText;
        changed();
    }

    public boolean getActionMode() {
        return actionMode;
    }

    public void setActionMode(boolean actionMode) {
        this.actionMode = actionMode;
        changed();
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        changed();
    }

    public boolean getPreviewAvailable() {
        return previewAvailable;
    }

    public void setPreviewAvailable(boolean previewAvailable) {
        this.previewAvailable = previewAvailable;
        changed();
    }
}
