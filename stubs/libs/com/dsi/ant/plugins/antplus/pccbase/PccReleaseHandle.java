// Stand-in for the ANT radio SDK class PccReleaseHandle.
package com.dsi.ant.plugins.antplus.pccbase;

/** Handle on a pending or granted access request; closing it releases the access. */
public class PccReleaseHandle<T extends AntPluginPcc> {

    private final T pcc;

    public PccReleaseHandle(T pcc) {
        this.pcc = pcc;
    }

    public void close() {
        pcc.releaseAccess();
    }
}
