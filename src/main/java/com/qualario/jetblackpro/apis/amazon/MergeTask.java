/*
 * Syncs local objects with a remote list through the supplied S3MergeData hooks. Remote items
 * matched locally are merged and updated, unmatched remote items are created, and local items
 * absent remotely are deleted.
 */
package com.qualario.jetblackpro.apis.amazon;

import java.util.List;

public class MergeTask<T> {
    public boolean merge(S3MergeRemoteAndLocalData.S3MergeData<T> mergeData) {
        List<T> remoteObjects = mergeData.parseRemoteData();
        // A null remote or local list aborts before any change and returns false.
        if (remoteObjects == null) {
            return false;
        }

        List<T> localObjects = mergeData.readLocalData();
        if (localObjects == null) {
            return false;
        }

        //Update or insert
        boolean success = true;
        for (T remoteObject : remoteObjects) {
            T localObject = mergeData.findInList(remoteObject, localObjects);
            if (localObject != null) {
                // The non-short-circuit &= keeps processing after a failure. For example, remote
                // A,B and local B,C give update B, create A and delete C.
                success &= mergeData.update(mergeData.mergeData(localObject, remoteObject));
            } else {
                success &= mergeData.create(remoteObject);
            }
        }

        //Delete
        for (T localObject : localObjects) {
            boolean exist = mergeData.findInList(localObject, remoteObjects) != null;
            if (!exist) {
                success &= mergeData.delete(localObject);
            }
        }
        return success;
    }
}
