package app.document;

import androidx.lifecycle.LiveData;

import java.util.List;

import document.DocumentType;
import relation.DocumentTypeWithAttributes;

/**
 * Implemented by hand in DocumentTypeDaoImpl, which AppDatabase hands out; Room does not generate it.
 */
public interface DocumentTypeDao {

    /**
     * INSERT OR IGNORE: a type whose id is stored already is left as it is.
     */
    void insert(DocumentType type);

    void update(DocumentType type);

    DocumentType findById(String id);

    /**
     * The type stored under this alias as its id, or null.
     */
    DocumentType findByAlias(String alias);

    LiveData<DocumentType> observeById(String id);

    LiveData<DocumentType> observeFirst();

    LiveData<List<DocumentType>> getAll();

    LiveData<DocumentTypeWithAttributes> observeWithAttributes(String id);
}
