/*
 * Serves one folder on disk as a DocumentsProvider and answers the app's CREATE_DOCUMENT and
 * OPEN_DOCUMENT_TREE intents immediately with RESULT_OK, whereas a system picker waits for the
 * user and can be cancelled.
 */
package app.zalvario.codes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's storage and the system pickers: a DocumentsProvider over one folder
 * on disk, and the pickers' answers in it.
 */
public final class FolderDocuments extends DocumentsProvider {

    static final String AUTHORITY = "app.zalvario.codes.stub.documents";
    private static final String ROOT = "root";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
    private static File folder;

    /** Registers the provider over that folder. */
    static void install(File folder) {
        folder.mkdirs();
        FolderDocuments.folder = folder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocuments.class).create(info);
    }

    /**
     * Answers a picker the app started, as the system's would: a new document named by
     * EXTRA_TITLE, or the folder's tree. Any other intent gets no answer and false.
     */
    static boolean answer(Activity activity, Intent started) throws IOException {
        Uri picked;
        if (Intent.ACTION_CREATE_DOCUMENT.equals(started.getAction())) {
            picked = DocumentsContract.buildDocumentUri(AUTHORITY,
                    create(started.getStringExtra(Intent.EXTRA_TITLE)));
        } else if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(started.getAction())) {
            picked = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
        } else {
            return false;
        }
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(picked));
        return true;
    }

    private static String create(String name) throws IOException {
        new File(folder, name).createNewFile();
        return ROOT + "/" + name;
    }

    private static File file(String id) throws FileNotFoundException {
        if (id.equals(ROOT)) return folder;
        if (!id.startsWith(ROOT + "/")) throw new FileNotFoundException(id);
        return new File(folder, id.substring(ROOT.length() + 1));
    }

    private static void row(MatrixCursor cursor, String id) throws FileNotFoundException {
        File f = file(id);
        if (!f.exists()) throw new FileNotFoundException(id);
        boolean dir = f.isDirectory();
        // Named columns, so that only those the caller asked for are filled.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, dir ? null : f.length())
                .add(Document.COLUMN_FLAGS, dir ? Document.FLAG_DIR_SUPPORTS_CREATE
                        : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE);
    }

    /**
     * Robolectric's resolver asks a provider in the pre-O query form, which DocumentsProvider
     * refuses; this shadow hands that form on to the current one, as a device's resolver asks.
     */
    @Implements(DocumentsProvider.class)
    public static final class Query {
        @RealObject private DocumentsProvider real;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection, its arguments and the sort order are dropped; the real DocumentsProvider
            // throws UnsupportedOperationException for this query form.
            return real.query(uri, projection, (Bundle) null, null);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor roots = new MatrixCursor(new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID,
                Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
        // The projection is ignored, and the root always has these four columns.
        roots.newRow().add(ROOT).add(ROOT).add(folder.getName()).add(Root.FLAG_SUPPORTS_CREATE);
        return roots;
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        row(cursor, id);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        String[] names = file(parentId).list();
        for (String name : names == null ? new String[0] : names) row(cursor, parentId + "/" + name);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentId, String mimeType, String displayName)
            throws FileNotFoundException {
        try {
            // parentId and mimeType are ignored: every document goes straight into the folder, and
            // files always report application/octet-stream.
            return create(displayName);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public void deleteDocument(String id) throws FileNotFoundException {
        if (!file(id).delete()) throw new FileNotFoundException(id);
    }

    @Override
    public boolean isChildDocument(String parentId, String id) {
        return id.startsWith(parentId + "/");
    }
}
