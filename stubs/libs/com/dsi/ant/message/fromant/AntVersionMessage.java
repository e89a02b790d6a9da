// Stand-in for the ANT radio SDK class AntVersionMessage.
package com.dsi.ant.message.fromant;

/** The radio's firmware version. */
public class AntVersionMessage {

    private final String versionString;

    public AntVersionMessage(String versionString) {
        this.versionString = versionString;
    }

    public String getVersionString() {
        return versionString;
    }
}
