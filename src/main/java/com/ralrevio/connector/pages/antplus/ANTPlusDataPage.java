/*
 * Base for ANT+ pages: once the payload is checked and stored, it sorts the page number into a
 * category, which toString puts in front of the hex payload.
 */
package com.ralrevio.connector.pages.antplus;

import com.ralrevio.connector.pages.ANTDataPage;

/**
 * ANT Plus ANTPlusDataPage
 */
public abstract class ANTPlusDataPage extends ANTDataPage {

    protected final ANTPlusDataPageCategory mPageCategory;
    
    protected ANTPlusDataPage(byte[] payload) {
        super(payload);
        // This runs after super, so the payload has already been checked and stored and its first
        // byte can be read.
        mPageCategory = ANTPlusDataPageCategory.fromPageNumber(this.getPageNumber());
    }

    @Override
    public String toString() {
        return mPageCategory + ":" + getPayloadAsString(); //$NON-NLS-1$
    }
    
}
