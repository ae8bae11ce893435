package fr.obdenia.fiji.plugins.importer;

import fiji.util.gui.GenericDialogPlus;

import fr.obdenia.fiji.plugins.importer.IRODSExplorer.DownloadCompleteListener;
import fr.obdenia.fiji.plugins.importer.IRODSExplorer.DownloadEvent;
import fr.obdenia.fiji.plugins.importer.IRODSExplorer.IRODSDownloadManager;
import fr.obdenia.fiji.plugins.importer.IRODSExplorer.IRODSExplorerHelp;
import fr.obdenia.fiji.plugins.importer.IRODSExplorer.IRODSRemoveManager;
import fr.obdenia.fiji.plugins.importer.IRODSExplorer.RemoveCompleteListener;
import fr.obdenia.fiji.plugins.importer.IRODSExplorer.RemoveEvent;
import fr.obdenia.shared.MD5;
import fr.obdenia.shared.Prompt;
import fr.obdenia.shared.StringComparator;
import fr.obdenia.shared.Utils;

import ij.IJ;
import ij.Prefs;
import ij.plugin.PlugIn;

import java.awt.Button;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.irods.jargon.core.connection.IRODSAccount;
import org.irods.jargon.core.exception.AuthenticationException;
import org.irods.jargon.core.exception.InvalidUserException;
import org.irods.jargon.core.exception.JargonException;
import org.irods.jargon.core.pub.DataTransferOperations;
import org.irods.jargon.core.pub.IRODSFileSystem;
import org.irods.jargon.core.pub.io.IRODSFile;
import org.irods.jargon.core.pub.io.IRODSFileFactory;

/**
 * ImageJ plugin that browses iRODS by year, in either the raw or the processed data tree.
 * Double-clicking opens a folder, or downloads a file to "temp" and opens it.
 */
public class IRODS_Explorer
    extends MouseAdapter
    implements PlugIn, ActionListener
{
    // Display a list with filtering options. Not implemented.
    private static final boolean SHOW_REGEXP_FILTERING_OPTIONS = false;
    // Identifiers of the parameters returned by getParameter
    private static final int HOST = 0, USERNAME = 2, PASSWORD = 3, HOME = 4,
            DATAHOME = 5, CENTERHOME = 6, ZONE = 7, STORAGE = 8;

    // iRODS Connection variables
    private String irodsUsername = "", irodsPassword = "";
    // These values are not stored anywhere but are within the code for the moment.
    private String ROOT_DIRECTORY = "__root__";
    /**
     * Appended to the list label of a folder that holds processed data. It is cut from its first
     * occurrence before a path is built, so a real name containing it would be shortened.
     */
    protected static String CENTER_ON_IRODS_TAG = "__irods__";

    // Main variables including the UI and the list of data
    private int year = 2012, firstYear = 2004, lastYear = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()));
    private GenericDialogPlus gdp;
    private JList listComponent;
    private DefaultListModel defaultListModel;
    private Button searchComponent, downloadComponent, deleteComponent, switchDataType, updateListComponent, helpComponent;
    private TextField datasetComponent, regexpComponent;
    private GenericDialogPlus loadingGdp;
    private IRODSFileSystem irodsFS;
    private IRODSAccount irodsA;
    private DataTransferOperations dto;
    private IRODSFileFactory workingFileFactory;
    private File[] workingFiles;

    // Working variables
    private ArrayList<String> workingDirectory = new ArrayList<String>();
    private boolean processDataShown = false;
    private static final String switchToRawData = "See raw data", switchToProcessData = "See processed data";

    // More constants
    public static final String defaultTitle = "IRODS Explorer", titleSeparator = " - ";
    public static final String parentDirectoryLabel = "..";
    // And for the user
    private final String usernameFrameTitle = "Login...", irodsFrameTitle = "Connection to iRODS...";
    private final String usernameLabel = "BioEmergences username: ", passwordLabel = "BioEmergences password: ";
    private final String irodsUsernameLabel = "iRODS username: ", irodsPasswordLabel = "iRODS password: ";
    private final char passwordCharacter = '¤';
    private static final String VERSION = "2.0";

    /*
     * Starts the plugin. Initialization of the Prompt Credential Dialog
     *
     * @param arg
     */
    public void run(String arg)
    {
        Prompt.setLoginLabel(irodsUsernameLabel); // Prompt allows connection like gmail (one text field and one password field)
        Prompt.setPasswordLabel(irodsPasswordLabel);
        Prompt.setPasswordCharacter(passwordCharacter);

        // Load preferences
        if ( Prefs.get("irods.explorer.irodsusername", "NA").equals("NA")
                || Prefs.get("irods.explorer.irodspassword", "NA").equals("NA"))
        {
            Prompt.setDefaultLoginValue(Prefs.get("irods.explorer.irodsusername", irodsUsername));
            String[] lp = Prompt.getLoginAndPassword(irodsFrameTitle);
            if (!Prompt.lastPromptWasOk()) return;
            irodsUsername = lp[0];
            irodsPassword = lp[1];
        }
        else
        {
            irodsUsername = Prefs.get("irods.explorer.irodsusername", "NA");
            irodsPassword = Prefs.get("irods.explorer.irodspassword", "NA");
        }

        // If login details exists...
        if (!"".equals(irodsUsername) && !"".equals(irodsPassword))
        {
            boolean redo = false;
            try
            {
                // ... use them to run the plugin. Displays a basic Loading... GDP that is removed afterwards
                loadingGdp = new GenericDialogPlus("Connection...");
                loadingGdp.addMessage("Connecting to IRODS, please wait...");
                loadingGdp.setModal(false);
                loadingGdp.setResizable(false);
                loadingGdp.hideCancelButton();
                loadingGdp.showDialog();
                // Removes the button row of the non-modal loading dialog. It must come after
                // showDialog, which builds that row.
                loadingGdp.remove(loadingGdp.getComponent(loadingGdp.getComponentCount() - 1));
                loadingGdp.pack();

                // Runs the plugin
                runWithExceptions();

                // Exception-free comes with... Storing of the username; the password is not kept
                // on disk, and one kept by an earlier version is erased
                Prefs.set("irods.explorer.irodsusername", irodsUsername);
                Prefs.set("irods.explorer.irodspassword", "NA");
            }
            catch (InvalidUserException e)
            {
                // Message that the username is invalid and/or unknown
                redo = IJ.showMessageWithCancel("Login error",
                        "iRODS does not know " + irodsUsername + ". Try again?");
            }
            catch (AuthenticationException e)
            {
                // Message that the password is wrong and/or unknown
                redo = IJ.showMessageWithCancel("Login error",
                        "Invalid username and/or password. Try again?");
            }
            catch (Exception e)
            {
                // Message for a general exception
                redo = IJ.showMessageWithCancel("IRODS Explorer error",
                        "The PlugIn has encountered an error. Try again?\nError: " + e.getMessage() + ".");
            }
            // Whatever happens, erase previous GDPs
            try
            {
                loadingGdp.dispose();
            }
            catch (Exception e) {}

            if (redo)
            {
                // Erase the username and password from preferences if it wouldn't have been done yet
                Prefs.set("irods.explorer.irodsusername", "NA");
                Prefs.set("irods.explorer.irodspassword", "NA");
                // Redo the plugin from the beginning
                gdp.dispose();
                // A retry starts over with both iRODS preferences reset to "NA", so the login
                // prompt is shown again.
                run(arg);
            }
        }
        else
        {
            // Empty credentials: ask again
            IJ.showMessage("You have to specify username and password to explore IRODS");
            run(arg);
        }
    }

    /*
     * Run the plugin by listing contents
     */
    public void runWithExceptions()
            throws JargonException
    {
        // Create a temporary directory if none was existing
        new File("temp").mkdirs();

        // Main dialog variables initialization
        gdp = new GenericDialogPlus(defaultTitle);
        gdp.setModal(false);
        gdp.setResizable(false);
        gdp.hideCancelButton();

        // List content and appearance
        listComponent = new JList();
        listComponent.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        defaultListModel = new DefaultListModel();
        listComponent.setVisibleRowCount(15);
        listComponent.setCellRenderer(new ListRenderer()); // Renders differently the displayed list
        listComponent.setModel(defaultListModel); // Model of the list

        // Download and switch buttons
        downloadComponent = new Button("Download selected elements");
        deleteComponent = new Button("Delete selected elements");
        switchDataType = new Button(switchToProcessData);
        // ///// Panel to add the behavior of these buttons
        Panel p1 = new Panel();
        p1.add(downloadComponent);
        p1.add(deleteComponent);
        p1.add(switchDataType);

        // ///// Panel to add the filter for directories (added below the list)
        Panel p2 = new Panel();
        p2.add(new Label("Filename filter: "));
        regexpComponent = new TextField(15);
        p2.add(regexpComponent);
        // Update button
        updateListComponent = new Button("Update");
        ((Button) p2.add(updateListComponent)).addActionListener(this);
        // Help button
        helpComponent = new Button("?");
        ((Button) p2.add(helpComponent)).addActionListener(this);

        // ///// Search engine panel
        Panel p3 = new Panel();
        p3.add(new Label("Search dataset: "));
        datasetComponent = new TextField(15);
        p3.add(datasetComponent);
        // And button
        searchComponent = new Button("Search");
        ((Button) p3.add(searchComponent)).addActionListener(this);

        // Add them to the dialog
        gdp.addComponent(new JScrollPane(listComponent), 2, 0.0);
        gdp.addComponent(p2, 2, 0.0);
        gdp.addComponent(p3, 2, 0.0);
        gdp.addComponent(p1, 2, 0.0);

        // Associate listeners to these components (run when value has changed)
        listComponent.addMouseListener(this);
        updateListComponent.addActionListener(this);
        downloadComponent.addActionListener(this);
        deleteComponent.addActionListener(this);
        switchDataType.addActionListener(this);

        // When window closing, close the IRODS filesystem too
        gdp.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                irodsFS.closeAndEatExceptions();
            }
        });

        // ///// Connect to iRODS
        irodsFS = new IRODSFileSystem();
        // Argument order: host, port, user, password, home, zone, default storage resource.
        irodsA = new IRODSAccount(getParameter(HOST), getPort(), getParameter(USERNAME),
                getParameter(PASSWORD), getParameter(HOME), getParameter(ZONE), getParameter(STORAGE));
        try
        {
            workingFileFactory = irodsFS.getIRODSFileFactory(irodsA);
            dto = irodsFS.getIRODSAccessObjectFactory().getDataTransferOperations(irodsA);
        }
        catch (JargonException e)
        {
            // A refused login leaves no file system open
            irodsFS.closeAndEatExceptions();
            throw e;
        }

        // Anything that fails inside this runnable never reaches the catch blocks in run().
        // runWithExceptions has already returned, so run() stores the username before the dataset
        // login is checked.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // ///// Load the datasets the user may see; -1 asks again, 0 stops
                    int ret = loadAvailableDataset();
                    // The explorer won't show with this file system: close it before any new one
                    if (ret <= 0) irodsFS.closeAndEatExceptions();
                    // Asking again builds a new dialog and a new file system. Its JargonException
                    // is caught below.
                    if (ret == -1) runWithExceptions();
                    if (ret <= 0) return;


                    // // Walk across folders
                    // The following call show the basic contents of the list
                    showSubDirectory(ROOT_DIRECTORY);

                    gdp.showDialog();
                    // Remove the button row of the dialog and repack
                    gdp.remove(gdp.getComponent(gdp.getComponentCount() - 1));
                    gdp.pack();
                }
                catch (JargonException ex)
                {
                    IJ.showMessage("Can't initiate IRODS Explorer. Try to close and reopen Fiji.");
                    return;
                }
                finally
                {
                    // loadAvailableDataset replaces loadingGdp, so this closes the most recently
                    // made loading dialog. Its early returns rely on this block.
                    loadingGdp.dispose();
                }
            }
        });
    }

    /*
     * Show contents of an iRODS directory
     * Different cases contents ; methods to browse folders ; update directory contents ; etc.
     */
    /**
     * Show sub-directory.
     *
     * @param name Name of the sub-directory. Root can be identified with the ROOT_DIRECTORY String.
     * @throws JargonException
     */
    public void showSubDirectory(String name)
            throws JargonException
    {
        // First of all, add the folder... The one that is being opened
        if (!ROOT_DIRECTORY.equals(name)) workingDirectory.add(name);

        if (workingDirectory.isEmpty())
        {
            // Show years list instead of default "empty" message
            defaultListModel.clear();
            for (int i = firstYear; i <= lastYear; i++)
            {
                // Years are stored as Integers. listDoubleClick reads only the row index at this
                // level.
                defaultListModel.addElement(i);
            }
            gdp.setTitle(defaultTitle + " " + VERSION);
        }
        else
        {
            // Test for existence
            String path = getIRODSPath();
            IRODSFile workingFile = workingFileFactory.instanceIRODSFile(path);

            if (workingFile.exists())
            {
                if (workingFile.isDirectory())
                    updateDirectoryContent(workingFile);
                else
                {
                    // Remove last element from the directory list since the file is downloaded
                    workingDirectory.remove(workingDirectory.size() - 1);
                    // We know the current file is a file
                    downloadIRODSFile(workingFile, true);
                }
            }
            else
            {
                // Report the error and go back to the parent directory
                IJ.error("Unable to find " + workingFile.getAbsolutePath());
                // showParentDirectory pops the missing name first, then reloads the folder that
                // contains it.
                setBusyMode(true);
                showParentDirectory();
            }
        }
    }


    /**
     * Refresh the directory content to update contents.
     * Does not refresh the "loading" years.
     */
    private void refreshDirectory()
    {
        // Busy mode on
        setBusyMode(true);

        // Update list content
        String path = getIRODSPath();
        try
        {
            IRODSFile workingFile = workingFileFactory.instanceIRODSFile(path);
            updateDirectoryContent(workingFile);
        }
        catch (JargonException ex)
        {
            IJ.showMessage("Unable to refresh the directory. Connection may have been closed.");
        }
        // Busy mode off
        setBusyMode(false);
    }

    /**
     * Update the content of a directory based on a IRODSFile parameter.
     *
     * @param dir IRODS File (a directory is awaited)
     */
    private void updateDirectoryContent(IRODSFile dir)
    {
        // Re-list the items, checking for each directory whether processed data exists
        defaultListModel.clear();
        defaultListModel.addElement(parentDirectoryLabel);

        // Filter the listed files
        IRODSExplorerFileFilter ff = new IRODSExplorerFileFilter(regexpComponent.getText());
        // Only names accepted by the filter for the text in the filename field are listed.
        workingFiles = dir.listFiles(ff);

        // List all files
        int l = workingFiles.length;
        for (int i = 0; i < l; i++)
        {
            String suffix = "";
            String name = workingFiles[i].getName();

            // Add a label to detected folders. The String appended is + CENTER_ON_IRODS_TAG
            if (workingFiles[i].isDirectory())
            {
                try
                {
                    // The processed-data check always uses the processed tree, whichever tree is
                    // shown.
                    String irodspath = getIRODSPath(true);
                    String[] processDataPaths = new String[] {
                            irodspath + "/" + name + "/Center_Detection/CenterDetect",
                            irodspath + "/" + name + "/ALGO_80" };

                    for (String path : processDataPaths)
                    {
                        if (workingFileFactory.instanceIRODSFile(path).exists())
                        {
                            suffix = CENTER_ON_IRODS_TAG;
                            break;
                        }
                    }
                }
                catch (JargonException ex) {}
            }

            // Add it to the list
            defaultListModel.addElement(name + suffix);
        }
        gdp.setTitle(defaultTitle + " " + VERSION + titleSeparator + dir.getName());
    }

    /*
     * IRODS Path management
     */
    /**
     * Returns the iRODS path for the current working directory
     *
     * @return iRODS path from the current working directory
     */
    private String getIRODSPath()
    {
        return getIRODSPath(processDataShown);
    }

    /**
     * Returns the iRODS path for the current working directory
     *
     * @param processdata True if you want the "processed data" path (and not the raw data path)
     * @return iRODS path from the current working directory
     */
    private String getIRODSPath(boolean processdata)
    {
        String path = getIRODSBasePath(processdata);
        Iterator<String> i = workingDirectory.iterator();
        while (i.hasNext())
            path += "/" + i.next();
        return path;
    }

    /**
     * Returns the iRODS base path, that is within a directory corresponding to a year
     *
     * @return iRODS path of the very base of the iRODS directories, in the year directory
     */
    private String getIRODSBasePath()
    {
        return getIRODSBasePath(processDataShown);
    }

    /**
     * Returns the iRODS base path, that is within a directory corresponding to a year
     *
     * @param processdata True if you want the "processed data" path (and not the raw data path)
     * @return iRODS path of the very base of the iRODS directories, in the year directory
     */
    private String getIRODSBasePath(boolean processdata)
    {
        return getParameter(HOME) + (processdata ? getParameter(CENTERHOME) : getParameter(DATAHOME)) + year;
    }

    /*
     * List action managements
     */
    /**
     * Returns the IRODSFile selected in the list, if any
     *
     * @return Array of IRODSFile included in the JList selection
     */
    public IRODSFile[] getSelectedFiles()
    {
        int[] si = listComponent.getSelectedIndices();
        int n = si.length;
        if (n > 0)
        {
            // Detection of the parent directory
            int first = 0;
            // Row 0 is the ".." entry. Selected indices come back ascending, so it can only be the
            // first one.
            if (si[0] == 0)
            {
                n--;
                first = 1;
            }
            // Selecting only ".." gives an empty array rather than null.
            IRODSFile[] lfs = new IRODSFile[n];
            int errors = 0;
            for (int i = 0; i < n; i++)
            {
                // Replaces File by IRODSFile
                try
                {
                    String name = "" + defaultListModel.get(si[i + first]);
                    // Strip the tag added to directories with processed data
                    if (name.endsWith(CENTER_ON_IRODS_TAG))
                        name = name.substring(0, name.indexOf(CENTER_ON_IRODS_TAG));
                    lfs[i] = workingFileFactory.instanceIRODSFile(getIRODSPath() + "/" + name);
                }
                catch (JargonException ex)
                {
                    // A name that fails stays null in the returned array.
                    errors++;
                }
            }
            if (errors > 0) IJ.showMessage("Unable to find " + errors + " file" + (errors > 1 ? "s" : ""));
            return lfs;
        }
        // null means nothing is selected, and callers check for it.
        return null;
    }

    /**
     * Downloads the files selected in the list.
     */
    public void downloadSelectedFiles()
    {
        IRODSFile[] lfs = getSelectedFiles();
        if (lfs != null) downloadIRODSFiles(lfs, false);
    }

    /**
     * Removes selected file(s) from iRODS. Requires confirmation.
     */
    public void deleteSelectedFiles()
    {
        // Gets the selected file, if any
        IRODSFile[] lfs = getSelectedFiles();
        if (lfs != null)
        {
            int n = lfs.length;

            if (IJ.showMessageWithCancel("Confirm", n + " file" + (n > 1 ? "s" : "") + " will be removed from IRODS. Continue?"))
            {
                // Generate remove manager
                IRODSRemoveManager irm = new IRODSRemoveManager(dto, lfs);
                irm.addRemoveCompleteListener(new RemoveCompleteListener()
                {
                    // Update the list at the end, report errors if they exists
                    @Override
                    public void removeComplete(RemoveEvent e)
                    {
                        if (e.getErrorNumber() > 0)
                        {
                            String plural = e.getErrorNumber() > 1 ? "s" : "";
                            IJ.showMessage(e.getErrorNumber() + " file" + plural + " or collection"
                                + plural + " of files has not been deleted");
                        }
                        refreshDirectory();
                    }
                });
                // Start the removal
                try
                {
                    irm.remove();
                }
                catch (IOException ex)
                {
                    IJ.showMessage("Unable to remove files: " + ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Action performed when the user double-click on the list.
     * Depends on the content of the list.
     */
    public void listDoubleClick()
    {
        // Busy mode on
        setBusyMode(true);

        // When double-clicking, do
        if (workingDirectory.isEmpty())
        {
            // If year has been selected, load the year directory
            year = listComponent.getSelectedIndex() + firstYear;
            try
            {
                showSubDirectory("");
            }
            catch (JargonException ex)
            {
                IJ.showMessage("Could not load the " + year + "th year.\nError: " + ex.getMessage());
                setBusyMode(false);
            }
        }
        else
        {
            // In any other case, get and show the content of the directory
            String dir = (String) defaultListModel.get(listComponent.getSelectedIndex());
            // Strip the tag added to directories with processed data
            if (dir.endsWith(CENTER_ON_IRODS_TAG))
                dir = dir.substring(0, dir.indexOf(CENTER_ON_IRODS_TAG));

            if (dir.equals(parentDirectoryLabel))
            {
                // Go into the parent folder
                showParentDirectory();
            }
            else
            {
                // Go into a sub-folder
                try
                {
                    showSubDirectory(dir);
                }
                catch (JargonException ex)
                {
                    IJ.showMessage("Could not load \"" + dir + "\".\nError: " + ex.getMessage());
                    setBusyMode(false);
                }
            }
        }
        // Busy mode off
        setBusyMode(false);
    }

    /**
     * Show the parent directory.
     */
    public void showParentDirectory()
    {
        // Remove the last element of the workingDirectory list (current directory)
        workingDirectory.remove(workingDirectory.size() - 1);
        // Show the parent directory by displaying the last element
        String loadThisDirPlease = ROOT_DIRECTORY;
        if (!workingDirectory.isEmpty())
            loadThisDirPlease = workingDirectory.remove(workingDirectory.size() - 1);

        try
        {
            showSubDirectory(loadThisDirPlease);
        }
        catch (JargonException ex)
        {
            IJ.error("Could not load the parent directory.\nError: " + ex.getMessage());
            setBusyMode(false);
        }
    }

    /*
     * IRODS Download
     */
    /**
     * Download a file from iRODS server.
     *
     * @param f IRODS file to download
     * @param temp True if this picture is just being browsed (load it in ImageJ) or not (store it in an image repository)
     */
    public void downloadIRODSFile(IRODSFile f, boolean temp)
    {
        downloadIRODSFiles(new IRODSFile[] { f }, temp);
    }

    /**
     * Download files from iRODS server.
     *
     * @param f IRODS files to download
     * @param temp True if these pictures are just being browsed (load them in ImageJ) or not (store them in an image repository)
     */
    public void downloadIRODSFiles(IRODSFile[] f, boolean temp)
    {
        final IRODSDownloadManager irodsdm = new IRODSDownloadManager(dto, f);
        irodsdm.setTempStatus(temp);
        // Browsed files are opened as soon as each one finishes. Files downloaded to a chosen
        // folder are not opened.
        irodsdm.setOpenAtTheEnd(temp);
        irodsdm.addDownloadCompleteListener(new DownloadCompleteListener()
        {
            @Override
            public void downloadComplete(DownloadEvent e)
            {
                if (e.getExitStatus() == DownloadEvent.OK)
                    IJ.showStatus("Downloaded");
                else if (e.getExitStatus() == DownloadEvent.CANCEL)
                    IJ.showStatus("Download cancelled");
            }
        });

        // Download in a separate thread
        new Thread(new Runnable() {
            public void run() {
                try
                {
                    irodsdm.download();
                }
                catch (IOException ex)
                {
                    IJ.showMessage("I can't download this file...\nError: " + ex.getMessage());
                }
            }
        }).start();
    }

    /*
     * Begining of the search methods
     */
    /**
     * Search for a dataset. The algorithm is based on the first two characters (because it's a year) and then on the dataset name.
     *
     * @param text Text "entered" in the search bar.
     */
    private void searchFor(String text)
    {
        // Busy mode on
        setBusyMode(true);

        // The search has to start with two digits
        if (Pattern.compile("^[0-9]{2}.*$").matcher(text).find())
        {
            year = Integer.parseInt(text.substring(0, 2)) + 2000; // Unsafe years for the 1900-1999 time range !
            IRODSFile mostSimilarDirectory = null;
            String fileToSelect = parentDirectoryLabel;
            double maximalValue = -1;

            // Loops through the four trims to find the closest dataset to the text entered by the user
            for (int trim = 1; trim <= 4; trim++)
            {
                // Always searches Trim1 to Trim4 of the raw tree, even when processed data is
                // shown.
                String path = getParameter(HOME) + getParameter(DATAHOME) + year + "/Trim" + trim;
                try
                {
                    IRODSFile workingTrim = workingFileFactory.instanceIRODSFile(path);
                    // With no better match the search falls back to the first trim that could be
                    // opened.
                    if (mostSimilarDirectory == null)
                        mostSimilarDirectory = workingTrim;
                    File[] dataset = workingTrim.listFiles();
                    for (int f = 0; f < dataset.length; f++)
                    {
                        // Calculates a "trigram" similarity (the highest is the best match)
                        double trigram = StringComparator.getTrigramValue(dataset[f].getName(), text);
                        // Strict comparison, so on equal scores the earliest name is kept.
                        if (maximalValue < trigram)
                        {
                            maximalValue = trigram;
                            mostSimilarDirectory = workingTrim;
                            fileToSelect = dataset[f].getName();
                        }
                        // Example: trim 2, item 5 of 10 gives 0.25 + 0.125 = 0.375. Integer
                        // division of the rounded value shows it as 37%.
                        double p = (trim-1)/4.0 + (f*.25/dataset.length);
                        gdp.setTitle(defaultTitle + " " + VERSION + titleSeparator + "Searching (" + Math.round(p*10000)/100+"%)");
                    }
                }
                catch (JargonException ex) {}
            }

            gdp.setTitle(defaultTitle + " " + VERSION + titleSeparator + "Loading...");

            // Display the list at the best match
            workingDirectory.clear();
            // The remainder starts with "/", so the first segment is empty, as after picking a
            // year. The segments come from the raw base but are listed in whichever tree is shown.
            workingDirectory.addAll(Arrays.asList(mostSimilarDirectory.getAbsolutePath().substring(getIRODSBasePath(false).length()).split("/")));
            refreshDirectory();

            // Select the dataset. Check also for directory (sub-directory)
            listComponent.setSelectedValue(fileToSelect, true);
            // A folder with processed data carries the tag in its label, so it is tried a second
            // time with the tag.
            if (listComponent.getSelectedIndex() == -1)
                listComponent.setSelectedValue(fileToSelect + CENTER_ON_IRODS_TAG, true);
        }
        else
        {
            IJ.showMessage("Your search must start with two digits (dataset year)");
        }

        // Busy mode off
        setBusyMode(false);
    }

    /*
     * ActionListener
     */
    /**
     * Listen to the "different" actions. The download button launch a composite download, the switch button rebuild the list; the update
     * button rebuild the list and the search button trigger the research method. Others will be ignored
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource().equals(downloadComponent))
        {
            downloadSelectedFiles();
        }
        else if (e.getSource().equals(deleteComponent))
        {
            deleteSelectedFiles();
        }
        else if (e.getSource().equals(switchDataType))
        {
            // Change the value of the raw / processed data
            processDataShown = !processDataShown;

            // Refreshes the list
            if (!workingDirectory.isEmpty()) refreshDirectory();

            // Update button label
            if (processDataShown)
                switchDataType.setLabel(switchToRawData);
            else
                switchDataType.setLabel(switchToProcessData);
        }
        else if (e.getSource().equals(updateListComponent))
        {
            refreshDirectory();
        }
        else if (e.getSource().equals(helpComponent))
        {
            IRODSExplorerHelp.show();
        }
        else if (e.getSource().equals(searchComponent))
        {
            searchFor(datasetComponent.getText());
        }
    }

    /*
     * MouseListener
     */
    /**
     * Listen to the clicking actions. A double-click opens a directory or downloads a file.
     */
    @Override
    public void mouseClicked(MouseEvent e)
    {
        if (e.getClickCount() == 2) listDoubleClick();
        else if (e.getClickCount() == 1) {}
    }

    /*
     * Utils
     */
    /**
     * A technical graphical method used to lock all interface when downloading a file
     *
     * @param busy True if all buttons have to be disabled
     */
    private void setBusyMode(boolean busy)
    {
        listComponent.setEnabled(!busy);
        searchComponent.setEnabled(!busy);
        downloadComponent.setEnabled(!busy);
        switchDataType.setEnabled(!busy);
        updateListComponent.setEnabled(!busy);
        helpComponent.setEnabled(!busy);
        datasetComponent.setEnabled(!busy);
        regexpComponent.setEnabled(!busy);
    }

    /**
     * Returns the value of a connection parameter.
     *
     * @param index ID of the parameter, set as a constant
     * @return Value corresponding to the parameter, or null if unknown
     */
    private String getParameter(int index)
    {
        switch (index)
        {
            case HOST:
                return "203.0.113.10";
            case USERNAME:
                // Username : given by the user earlier
                return irodsUsername;
            case PASSWORD:
                // Password : given by the user earlier
                return irodsPassword;
            case HOME:
                return "/bioemerg/groups";
            case DATAHOME:
                // Raw data is located here
                return "/rawdata/Im";
            case CENTERHOME:
                // CenterDetection Data is located here
                return "/processdata/WKF/Im";
            case ZONE:
                return "bioemerg";
            case STORAGE:
                // Storage resource
                return "inaf-disk-1";
            // Index 1 has no entry, so it returns null.
            default:
                // Don't know that parameter
                return null;
        }
    }

    /**
     * Returns the default port used to reach the central iRODS server
     *
     * @return 5531
     */
    private int getPort()
    {
        return 5531;
    }

    /**
     * Load the datasets allowed to show for the user. Some conditions have to be checked in order to display the dataset name in the list
     *
     * @return 1 on success, 0 if the user has clicked cancel or the server could not be reached, -1 if the login has to be asked again
     */
    private int loadAvailableDataset()
    {
        Prompt.setLoginLabel(usernameLabel); // Prompt allows connection like gmail (one text field and one password field)
        Prompt.setPasswordLabel(passwordLabel);
        Prompt.setPasswordCharacter(passwordCharacter);
        // Uses a different preference key from the iRODS username.
        Prompt.setDefaultLoginValue(Prefs.get("irods.explorer.username", ""));
        String[] lp = Prompt.getLoginAndPassword(usernameFrameTitle);
        if (!Prompt.lastPromptWasOk()) return 0;

        // Loading dialog while the datasets are fetched
        loadingGdp = new GenericDialogPlus("Connection...");
        loadingGdp.addMessage("Fetching available datasets, please wait...");
        loadingGdp.setModal(false);
        loadingGdp.setResizable(false);
        loadingGdp.hideCancelButton();
        loadingGdp.showDialog();
        loadingGdp.remove(loadingGdp.getComponent(loadingGdp.getComponentCount() - 1));
        loadingGdp.pack();

        String username = lp[0];
        String password = lp[1];

        // If login details exists...
        if (!"".equals(username) && !"".equals(password))
        {
            try
            {
                // Connect to the Bioemergences Workflow server
                String allowedDataset = Utils.loadURL(Prefs.get("irods.explorer.datasetservice", "http://datasets.example/workflow") + "/services/list_user_experiments.php?token=" + MD5.md5sumSilent(username + MD5.md5sumSilent(password)));
                // A reply starting with "Error" is a refusal. Any other reply is a list of dataset
                // names separated by "/".
                if (allowedDataset.startsWith("Error"))
                {
                    IJ.showMessage(allowedDataset);
                    return -1;
                }
                Prefs.set("irods.explorer.username", username);

                // Updates the allowed files
                IRODSExplorerFileFilter.setAllowedFiles(allowedDataset.split("/"));
            }
            catch (IOException ex)
            {
                IJ.showMessage("Unable to reach workflow data. Please try again later (Error: " + ex.getMessage() + ")");
                // These early returns leave the loading dialog open. The caller's finally block
                // closes it.
                return 0;
            }
            try
            {
                loadingGdp.dispose();
            }
            catch (Exception e)
            {}
            return 1;
        }
        IJ.showMessage("You have to specify username and password to explore IRODS");
        // Empty credentials also return -1, so the caller asks again.
        return -1;
    }
}
