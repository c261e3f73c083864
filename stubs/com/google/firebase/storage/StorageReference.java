// Stand-in for Cloud Storage's StorageReference: a path under the stand-in's storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** The files directly in this folder, by name. */
    public Task<ListResult> listAll() {
        // Subfolders are left out; Cloud Storage's listAll reports them through getPrefixes, which
        // this stub's ListResult does not offer.
        File[] files = new File(storage.root(), path).listFiles(File::isFile);
        List<StorageReference> items = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) items.add(child(file.getName()));
        }
        return Tasks.forResult(new ListResult(items));
    }

    public Task<Uri> getDownloadUrl() {
        if (!new File(storage.root(), path).isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        try {
            return Tasks.forResult(Uri.parse(storage.baseUrl() + "/o/" + Uri.encode(path) + "?alt=media"));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
