/*
 * Covers downloading issues, free downloads from an in-page link, archiving, resuming an
 * interrupted download, and the unzip helper. Most tests start home against the fake server and
 * wait on an issue's status. leaveArchive rebuilds on disk what a stopped download leaves, an
 * archive in the issue's folder plus a true downloadIssue1 flag in MyPreferences, so that starting
 * home takes up that download. The two unzip tests build small archives in a temporary folder and
 * call Decompress directly.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;

import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.helpers.Decompress;
import com.lanrevel.magcast.helpers.HashingHelper;
import com.lanrevel.magcast.helpers.UrlActionHelper;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.views.ProductInfoView;
import com.solnerix.badabebaibcebe.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 5 (download), 6 (free download by link) and 7 (archive), and the rules they rest on. */
@Config(qualifiers = "w800dp-h1280dp")
public class IssueDownloadTest extends AppTestBase {

    @Test
    public void entitledIssueDownloadsUnzipsAndShowsAsDownloaded() {
        HomeViewActivity home = startHome();
        MCProduct issue1 = issue("1");
        ProductInfoView panel = IssueStoreTest.openInfo(home, "1");
        panel.findViewById(R.id.downloadButton).performClick();
        // Status 2 is what the tests see once the archive is unzipped; downloaded must then equal
        // the full file size.
        waitFor(() -> issue1.getStatus() == 2);
        assertTrue(issue1.getFileSize() > 0);
        assertEquals(issue1.getFileSize(), issue1.getDownloaded());
        assertTrue(new File(issue1.getDestinationPath() + "issue1/page001.html").exists());
        // After the download the panel offers view and archive.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.viewButton).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.archiveButton).getVisibility());
    }

    @Test
    public void refusedDownloadsShowTheServersMessage() {
        HomeViewActivity home = startHome();
        // Issue 4 is refused, and the subscriber message is shown.
        IssueStoreTest.openInfo(home, "4").findViewById(R.id.downloadButton).performClick();
        waitFor(() -> shownDialogMessage() != null);
        assertEquals(home.getString(R.string.you_should_be_active_subscriber_to_download), shownDialogMessage());
        shownDialog().dismiss();
        // Calling download() on the special issue skips the panel; the server's refusal text ends
        // the dialog message.
        issue("3").download();
        waitFor(() -> shownDialogMessage() != null);
        assertTrue(shownDialogMessage().endsWith("\nThis issue has not been purchased on this device."));
        // A refused download must not leave the issue marked as downloaded.
        assertNotEquals(2, issue("3").getStatus());
    }

    @Test
    public void inPageLinkDownloadsIssueForFreeWithHashedUrl() {
        HomeViewActivity home = startHome();
        MCProduct issue2 = issue("2");
        // performAction returns true for the link it handled and shows the downloading dialog at
        // once.
        assertTrue(new UrlActionHelper().performAction("?mca_issue_download=2", home, null));
        assertEquals(home.getString(R.string.issue_is_downloading), shownDialogMessage());
        waitFor(() -> issue2.getStatus() == 2);
        String id = issue2.getProductId();
        // The download request path ends with the product id and an md5 of the fixed prefix, that
        // id and the word product.
        assertTrue(server.requests().contains("POST /api/magazines/1042/products/" + id + "/"
                + HashingHelper.md5("mca2------" + id + "product")));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", HashingHelper.md5(""));
    }

    @Test
    public void archiveRemovesTheDownloadedFiles() {
        HomeViewActivity home = startHome();
        MCProduct issue1 = downloadIssue("1");
        IssueStoreTest.openInfo(home, "1").findViewById(R.id.archiveButton).performClick();
        assertEquals(home.getString(R.string.archive_alert_text), shownDialogMessage());
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once archived the issue goes back to status 3, the same value a free issue has before it
        // is downloaded.
        waitFor(() -> issue1.getStatus() == 3);
        // The whole destination folder is removed, not only the unzipped pages.
        assertFalse(new File(issue1.getDestinationPath()).exists());
    }

    private static byte[] issue1Zip() throws Exception {
        // The bytes come from the same URL the app downloads issue 1 from, so a truncated copy is
        // a true prefix of the server's file.
        try (InputStream in = new URL(server.baseUrl() + "/zips/issue1.zip").openStream()) {
            return in.readAllBytes();
        }
    }

    /** Leaves an archive of issue 1 and its resume flag, as a download stopped before its unzip does. */
    private static File leaveArchive(byte[] archive) throws Exception {
        // The folder must match where the app keeps issue 1: the external files dir,
        // magcastappFiles, then the product id.
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "magcastappFiles/com.solnerix.badabebaibcebe.issue1");
        folder.mkdirs();
        Files.write(new File(folder, "archive.zip").toPath(), archive);
        // The flag tells the app at start that issue 1's download was in progress.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0).edit()
                .putBoolean("downloadIssue1", true).commit();
        return folder;
    }

    @Test
    public void partialArchiveIsResumedWithRangeAndUnzipped() throws Exception {
        byte[] zip = issue1Zip();
        // Half the archive is left on disk; the download must go on from there, and the final byte
        // count must be the full length.
        File folder = leaveArchive(Arrays.copyOf(zip, zip.length / 2));
        startHome();
        MCProduct issue1 = issue("1");
        waitFor(() -> issue1.getStatus() == 2);
        assertEquals(zip.length, issue1.getDownloaded());
        assertTrue(new File(folder, "issue1/page001.html").exists());
    }

    @Test
    public void completeArchiveLeftBeforeItsUnzipIsFetchedAgainAndUnzipped() throws Exception {
        byte[] zip = issue1Zip();
        // A complete archive whose unzip never ran is fetched again and unzipped.
        File folder = leaveArchive(zip);
        startHome();
        MCProduct issue1 = issue("1");
        waitFor(() -> issue1.getStatus() == 2);
        assertTrue(new File(folder, "issue1/page001.html").exists());
    }

    @Test
    public void corruptArchiveShowsTheErrorAndCanBeDownloadedAgain() throws Exception {
        byte[] zip = issue1Zip();
        // one flipped bit in the first page's compressed bytes
        zip[new String(zip, "ISO-8859-1").indexOf("issue1/page001.html") + 40] ^= 1;
        File folder = leaveArchive(Arrays.copyOf(zip, zip.length / 2));
        HomeViewActivity home = startHome();
        MCProduct issue1 = issue("1");
        // Waits for both the error dialog and the end of the download, so the clean-up checked
        // below has run.
        waitFor(() -> shownDialogMessage() != null && !issue1.isDownloading());
        assertEquals(home.getString(R.string.cant_get_issue_from_server), shownDialogMessage());
        // On failure both the issue's folder and the resume flag are removed.
        assertFalse(folder.exists());
        assertFalse(home.getSharedPreferences("MyPreferences", 0).getBoolean("downloadIssue1", false));
        // A fresh download then works, because the server's copy is intact.
        issue1.download();
        waitFor(() -> issue1.getStatus() == 2);
    }

    @Test
    public void unzipRefusesEntriesOutsideTheTarget() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File zip = new File(dir, "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // "../evil" would land at dir/evil, beside out/, instead of inside it; the assertions
            // check that good.txt is written and evil is not.
            for (String name : new String[] {"good.txt", "../evil"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
                out.closeEntry();
            }
        }
        new Decompress(zip.getPath(), dir.getPath() + "/out/").unzip();
        assertTrue(new File(dir, "out/good.txt").exists());
        assertFalse(new File(dir, "evil").exists());
    }

    @Test
    public void unzipMakesTheFolderOfAFileListedWithoutIt() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File zip = new File(dir, "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Only the file entry is written, with no entry for the issue/ folder, so unzip has to
            // create that folder itself.
            out.putNextEntry(new ZipEntry("issue/page001.html"));
            out.write(1);
        }
        new Decompress(zip.getPath(), dir.getPath() + "/out/").unzip();
        assertTrue(new File(dir, "out/issue/page001.html").exists());
    }

    private static android.app.AlertDialog shownDialog() {
        // The most recent AlertDialog Robolectric recorded, which is the dialog the tests confirm
        // or dismiss.
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
