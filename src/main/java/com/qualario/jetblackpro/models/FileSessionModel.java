/*
 * Pairs a File with a checked flag so it can back a list row through Android's Checkable; the flag
 * starts false and only setChecked and toggle change it.
 */
package com.qualario.jetblackpro.models;

import android.widget.Checkable;

import java.io.File;

public class FileSessionModel implements Checkable{

    private File file;
    private boolean selected;

    public FileSessionModel(File file){
        this.file = file;
        this.selected = false;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public void setChecked(boolean b) {
        this.selected = b;
    }

    @Override
    public boolean isChecked() {
        return this.selected;
    }

    @Override
    public void toggle() {
        this.selected = !this.selected;
    }

    /**
     * Empty string when no file is set.
     */
    public String getName(){
        return this.file != null ? this.file.getName() : "";
    }
}
