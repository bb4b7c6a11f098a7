/*
 * Stand-in for the Firebase Storage SDK, whose server can't be had here: each bucket is a folder
 * on this machine, under java.io.tmpdir, and a download URL is the file:// URI of the kept bytes.
 */
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReferenceFromUrl(String url) {
        File folder = new File(System.getProperty("java.io.tmpdir"), "chittrchattr-storage");
        return new StorageReference(new File(folder, Uri.parse(url).getHost()));
    }
}
