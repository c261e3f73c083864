// Stand-in for Cloud Firestore's Source: the stand-in has one store, so every source reads it.
package com.google.firebase.firestore;

public enum Source {
    DEFAULT, SERVER, CACHE
}
