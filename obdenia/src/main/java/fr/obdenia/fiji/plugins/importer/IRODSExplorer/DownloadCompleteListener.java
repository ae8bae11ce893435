/*
 * Receives the single DownloadEvent that IRODSDownloadManager sends when its queue ends.
 */
package fr.obdenia.fiji.plugins.importer.IRODSExplorer;

public interface DownloadCompleteListener{
  public void downloadComplete(DownloadEvent e);
}
