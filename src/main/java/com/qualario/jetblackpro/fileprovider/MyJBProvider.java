/*
 * A FileProvider subclass whose only constructor calls the parent's.
 */
package com.qualario.jetblackpro.fileprovider;

import androidx.core.content.FileProvider;

public class MyJBProvider extends FileProvider {
    public MyJBProvider() {
        super();
    }
}
