/*
 * Carries either a value or a FirmwareChecking error out of a task; each constructor sets one
 * field and leaves the other null, so callers test which getter is non-null.
 */
package com.qualario.jetblackpro.utils;

import com.qualario.jetblackpro.utils.sensor.dfu.FirmwareChecking;

public class AsyncTaskResult<T> {
    private T result;
    private FirmwareChecking.ERROR_CHECKING error;

    public T getResult() {
        return result;
    }

    public FirmwareChecking.ERROR_CHECKING getError() {
        return error;
    }

    public AsyncTaskResult(T result) {
        this.result = result;
    }

    public AsyncTaskResult(FirmwareChecking.ERROR_CHECKING error) {
        this.error = error;
    }

    @Override
    public String toString() {
        // A null field prints as "No".
        return String.format("Result: %s, Error: %s", (result != null ? result.toString() : "No"), (error != null ? error.toString() : "No"));
    }
}
