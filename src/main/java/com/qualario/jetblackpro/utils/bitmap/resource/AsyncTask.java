package com.qualario.jetblackpro.utils.bitmap.resource;

/**
 * The platform AsyncTask under the name the app's tasks import.
 */
public abstract class AsyncTask<P, Pr, R> extends android.os.AsyncTask<P, Pr, R> {
}
