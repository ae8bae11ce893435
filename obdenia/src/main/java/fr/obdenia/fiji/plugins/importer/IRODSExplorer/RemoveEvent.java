/*
 * AWT event that carries the number of files that failed to delete, set by setErrorNumber; errors
 * starts at zero and ID is the event id IRODSRemoveManager uses.
 */
package fr.obdenia.fiji.plugins.importer.IRODSExplorer;

import java.awt.AWTEvent;
import java.awt.Event;

public class RemoveEvent extends AWTEvent {
    
    public static final int ID = 2001;

    public RemoveEvent(Event e) {
        super(e);
    }
    
    public RemoveEvent(Object source, int id) {
        super(source, id);
    }

    private int errors = 0;
    
    public void setErrorNumber(int errors) {
        this.errors = errors;
    }

    public int getErrorNumber() {
        return errors;
    }
}
