package fr.obdenia.fiji.plugins.importer.IRODSExplorer;

/**
 * Callback that receives a RemoveEvent carrying the failure count when a removal run finishes.
 */
public interface RemoveCompleteListener {
    public void removeComplete(RemoveEvent re);
}
