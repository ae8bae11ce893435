/*
 * Deletes a queue of iRODS files one by one with the force option, logging each result in a
 * non-modal console dialog, then reports how many failed to a single listener. remove() builds and
 * shows the dialog, then next() pops the head of the queue and remove(IRODSFile) deletes it and
 * calls next() again, so the run is a chain of nested calls ending in terminate().
 * addRemoveCompleteListener must be called before remove(), since terminate() calls the listener
 * directly.
 */
package fr.obdenia.fiji.plugins.importer.IRODSExplorer;

import fiji.util.gui.GenericDialogPlus;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.TextArea;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.irods.jargon.core.pub.DataTransferOperations;
import org.irods.jargon.core.pub.io.IRODSFile;

public class IRODSRemoveManager {

    private DataTransferOperations dto;
    private ArrayList<IRODSFile> files = new ArrayList<IRODSFile>();
    private GenericDialogPlus gdp;
    private TextArea console;
    /**
     * Counts failed deletions; it is never reset, so running remove() twice on one manager adds
     * both runs' failures.
     */
    private int notDeleted = 0;
    IRODSFile workingFile;
    
    RemoveCompleteListener removeCompleteListener;
    
    public IRODSRemoveManager(DataTransferOperations dto, IRODSFile file) {
        files.add(file);
        this.dto = dto;
    }
    
    public IRODSRemoveManager(DataTransferOperations dto, IRODSFile[] files) {
        this.files.addAll(Arrays.asList(files));
        this.dto = dto;
    }
    
    public void addFileToRemove(IRODSFile file) {
        files.add(file);
    }
    
    public void addFilesToRemove(IRODSFile[] files) {
        this.files.addAll(Arrays.asList(files));
    }
    
    public void remove() throws IOException {
        
        gdp = new GenericDialogPlus("Removing...");
        gdp.setModal(false);
        gdp.setUndecorated(true);
        console = new TextArea();
        console.setEditable(false);
        console.setBackground(Color.BLACK);
        console.setForeground(Color.WHITE);
        console.setFont(new Font("Monospaced", Font.PLAIN, 12));
        
        gdp.addComponent(console, GridBagConstraints.HORIZONTAL, 0.0);
        gdp.hideCancelButton();
        gdp.showDialog();
        // Drops the dialog's last component once shown, leaving only the console.
        gdp.remove(gdp.getComponent(gdp.getComponentCount()-1));
        
        next();
    }
    
    private void remove(IRODSFile f) {
        
        console.append("Removing " + f.getName() + "... ");
        gdp.pack();
        
        if (!f.deleteWithForceOption()) {
            notDeleted++;
            console.append("FAILED\n");
        } else {
            console.append("OK\n");
        }
        
        // Recursing here means each queued file adds nested calls until the queue is empty.
        next();
    }
    
    private void next() {
        if (files.isEmpty()) {
            terminate();
        } else {
            // Taking from the front consumes the queue, so files are deleted in the order they
            // were added and the list is empty after a run.
            workingFile = files.remove(0);
            remove(workingFile);
        }
    }
    
    private void terminate() {
        gdp.dispose();
        RemoveEvent rm = new RemoveEvent(this, RemoveEvent.ID);
        rm.setErrorNumber(notDeleted);
        removeCompleteListener.removeComplete(rm);
    }
    
    public void addRemoveCompleteListener(RemoveCompleteListener rcl) {
        removeCompleteListener = rcl;
    }
}
