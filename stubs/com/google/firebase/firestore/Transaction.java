// Stand-in for Cloud Firestore's Transaction: reads, sets and updates go straight to the
// in-memory store while FirebaseFirestore.runTransaction holds its lock.
package com.google.firebase.firestore;

public class Transaction {

    public interface Function<TResult> {
        TResult apply(Transaction transaction);
    }

    Transaction() {
    }

    public DocumentSnapshot get(DocumentReference documentRef) {
        return documentRef.snapshot();
    }

    public Transaction set(DocumentReference documentRef, java.util.Map<String, Object> data) {
        documentRef.set(data);
        return this;
    }

    public Transaction update(DocumentReference documentRef, String field, Object value) {
        java.util.Map<String, Object> data = documentRef.live();
        if (data == null) {
            throw new IllegalStateException("No document to update: " + documentRef.getId());
        }
        // Dots make no nested path here, unlike Firestore.
        data.put(field, FirebaseFirestore.normalize(value));
        return this;
    }
}
