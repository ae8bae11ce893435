/*
 * Asks whether to overwrite, with per-file and for-all choices. Four extra buttons and the
 * relabelled OK button all send their clicks to actionPerformed, which maps the clicked label to
 * one of the answer constants and closes the dialog. A caller runs showCompleteYesNoDialog() and
 * then reads getAnswer().
 */
package fr.obdenia.fiji.plugins.importer.IRODSExplorer;

import fiji.util.gui.GenericDialogPlus;

import java.awt.Button;
import java.awt.GridBagConstraints;
import java.awt.Panel;
import java.awt.event.ActionEvent;

public class OverwriteDialog extends GenericDialogPlus {
    
    public static final int YES_THIS_FILE = 0;
    public static final int YES_ALL = 1;
    public static final int NO_THIS_FILE = 2;
    public static final int NO_ALL = 3;
    public static final int CANCEL = 4;
    
    public static final String YES_LABEL = "Yes";
    public static final String NO_LABEL = "No";
    public static final String YES_ALL_LABEL = "Yes for all";
    public static final String NO_ALL_LABEL = "No for all";
    public static final String CANCEL_LABEL = "Cancel";
    
    /**
     * Stays CANCEL if the dialog closes without any labelled button being clicked.
     */
    private int answer = CANCEL;

    public OverwriteDialog(String title) {
        super(title);
    }
    
    public void showCompleteYesNoDialog() {
        hideCancelButton();
        Panel p = new Panel();
        
        ((Button)p.add(new Button(YES_LABEL))).addActionListener(this);
        ((Button)p.add(new Button(YES_ALL_LABEL))).addActionListener(this);
        ((Button)p.add(new Button(NO_LABEL))).addActionListener(this);
        ((Button)p.add(new Button(NO_ALL_LABEL))).addActionListener(this);
        
        addComponent(p, GridBagConstraints.HORIZONTAL, 0.0);
        // The OK button now reads "Cancel", so clicking it maps to CANCEL below.
        setOKLabel(CANCEL_LABEL);
        showDialog();
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The answer is chosen by comparing the button's label text, so labels must match the
        // constants above exactly.
        String button = ((Button)e.getSource()).getLabel();
        if (button.equals(YES_LABEL)) {
            answer = YES_THIS_FILE;
        } else if (button.equals(YES_ALL_LABEL)) {
            answer = YES_ALL;
        } else if (button.equals(NO_LABEL)) {
            answer = NO_THIS_FILE;
        } else if (button.equals(NO_ALL_LABEL)) {
            answer = NO_ALL;
        } else if (button.equals(CANCEL_LABEL)) {
            answer = CANCEL;
        }
        // The dialog is closed for any button; an unmatched label leaves the previous answer in
        // place.
        dispose();
    }
    
    public int getAnswer() {
        return answer;
    }
}
