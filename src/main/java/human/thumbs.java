package human;

import java.io.File;

// Removes the Thumbs.db thumbnail caches that Windows leaves in folders
public class thumbs {

	// Deletes every Thumbs.db in dir and in all folders below it; everything else stays
	public static void delete(File dir) {
		File[] listFile = dir.listFiles();
		// listFiles gives null when dir is no folder or cannot be read, so that case does nothing.
		if (listFile != null) {
			for (int i = 0; i < listFile.length; i++) {
				if (listFile[i].isDirectory())
					delete(listFile[i]);
				else if (listFile[i].getName().equals("Thumbs.db"))
					listFile[i].delete();
			}
		}
	}
}
