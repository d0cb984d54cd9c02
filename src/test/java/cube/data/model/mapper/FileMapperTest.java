/*
 * Checks the merge rule on one pair of FileInfo objects: fields the server copy sets overwrite the
 * local ones, while the fields it never assigns, and its zero progress, leave the local values in
 * place.
 */
package cube.data.model.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cube.service.file.model.FileInfo;

/**
 * FileManagerImpl merges what the server answers into the local FileInfo with this rule.
 */
@RunWith(RobolectricTestRunner.class)
public class FileMapperTest {

    @Test
    public void mergeOverwritesOnlyPresentValues() {
        FileInfo server = new FileInfo();
        server.fileId = "f1";
        server.url = "http://files/f1";
        server.progress = 0;
        server.size = 2048;

        FileInfo local = new FileInfo();
        local.name = "7_a.txt";
        local.path = "/sdcard/a.txt";
        local.progress = 50;
        local.pause = true;

        // The server copy is the source and local is the target; the target object itself is
        // changed and returned, as the assertSame below requires.
        FileInfo merged = FileMapper.copyExistValueAToB(server, local);

        assertSame(local, merged);
        assertEquals("f1", merged.fileId);
        assertEquals("http://files/f1", merged.url);
        assertEquals(2048, merged.size);
        assertEquals("7_a.txt", merged.name);
        assertEquals("/sdcard/a.txt", merged.path);
        // Local progress 50 survives the server's 0, so a zero counts as absent here, just like
        // the name and path the server copy never assigns.
        assertEquals(50, merged.progress);
        assertTrue(merged.pause);
    }
}
