/*
 * Room database holding document types, attributes, keys, contacts, both document models and
 * folder summaries, with DAO accessors and one shared instance per process. Room supplies the
 * abstract getters; only the document type DAO is built by hand and cached. getInstance creates
 * the database on its first call and returns the same object afterwards.
 */
package de.galdaren.ixdaren.room;

import android.content.Context;

import app.dao.ContactDao;
import app.dao.DocumentKeyDao;
import app.document.EntryDao;

import app.dao.DocumentDao;
import app.document.DocumentTypeDao;
import app.document.DocumentTypeDaoImpl;
import app.dao.FolderDao;
import app.dao.MessageAttachmentDao;
import app.dao.MessageDao;

import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Wrap access to diffrent dao´s
 */
@androidx.room.Database(entities = {document.DocumentType.class, document.DocumentAttribute.class, document.DocumentKey.class, app.contact.Contact.class, document.Document.class, app.folder.Document.class, app.folder.DocumentSummary.class}, version = 1, exportSchema = false)
@androidx.room.TypeConverters(Converters.class)
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;

    // Returns DocumentDao; getDocumentDao returns EntryDao and getEntryDao returns FolderDao, so
    // choose the getter by its return type.
    public abstract DocumentDao getFolderDao();

    public abstract EntryDao getDocumentDao();

    public abstract DocumentKeyDao getDocumentKeyDao();

    private DocumentTypeDao documentTypeDao;

    // Synchronized so concurrent callers on one database share a single DocumentTypeDaoImpl built
    // around this database.
    public synchronized DocumentTypeDao getDocumentTypeDao() {
        if (documentTypeDao == null) {
            documentTypeDao = new DocumentTypeDaoImpl(this);
        }
        return documentTypeDao;
    }

    public abstract ContactDao getContactDao();

    public abstract MessageAttachmentDao getMessageAttachmentDao();

    public abstract MessageDao getMessageDao();

    public abstract FolderDao getEntryDao();

    /**
     * Returns the lazily created database instance.
     */
    public static AppDatabase getInstance(final Context context) {
        if (instance == null) {
            // Uses the application context so the database does not keep an activity alive.
            // allowMainThreadQueries lets DAO calls run on the UI thread without Room's check
            // throwing.
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "room-ixdaren-db")
                            .allowMainThreadQueries()
                            .build();
        }
        return instance;
    }

}
