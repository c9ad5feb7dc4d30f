/*
 * Places Thumbs.db at the top and three folders down next to a PDF, runs thumbs.delete on the top
 * folder, then checks that both caches are gone and the PDF remains.
 */
package human;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThumbsTest {

	@Test
	void deleteRemovesThumbsDbInNestedFoldersAndKeepsThePdfs(@TempDir Path sub) throws IOException {
		Path nested = Files.createDirectories(sub.resolve("m1/eu/11-forms"));
		File[] thumbsdb = { Files.createFile(sub.resolve("Thumbs.db")).toFile(),
				Files.createFile(nested.resolve("Thumbs.db")).toFile() };
		// The PDF shares a folder with a Thumbs.db, so only that exact file name may be deleted.
		File pdf = Files.createFile(nested.resolve("form.pdf")).toFile();
		thumbs.delete(sub.toFile());
		assertFalse(thumbsdb[0].exists());
		assertFalse(thumbsdb[1].exists());
		assertTrue(pdf.exists());
	}
}
