package util.misc;

/**
 * Callbacks of a DiscreteManager download, called on the main thread.
 */
public interface DiscreteListener
{
	/**
	 * data is the Bitmap, or null when the download failed; state is 1 on success, -1 on failure.
	 */
	public void DiscreteFinished( DiscreteManager queue, Object data, int hDownload, Object param, int state );

	public void queue_upload_progress( DiscreteManager queue, int hDownload, Object param, int current_pos, int total_size );

	public void queue_download_progress( DiscreteManager queue, int hDownload, Object param, int current_pos, int total_size );
}
