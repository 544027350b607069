/*
 * Starts the azurite-blob emulator on a free local port, creates an uploads container and a shared
 * access signature for it. MAzureUploader then uploads a text file, a PNG with a resize request
 * and a missing file in mode 0. The blobs are read back through the storage client to check the
 * text bytes, the resized size and that no blob exists for the missing file. The emulator process
 * is destroyed in the finally block on every outcome.
 */
package com.zalrevio.plugin;

import static com.zalrevio.plugin.DataServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.SharedAccessBlobPermissions;
import com.microsoft.azure.storage.blob.SharedAccessBlobPolicy;
import com.zalrevio.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MAzureUploaderTest {
    /** Azurite's well-known development account. */
    private static final String DEV_KEY =
            "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

    @Test
    public void uploadFileSendsEachFileAndAResizedCopy() throws Exception {
        int port;
        // Binding port 0 finds a free port; the socket is closed again so the emulator can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The binary path is relative, so the test must run from the directory that holds
        // node_modules.
        Process azurite = new ProcessBuilder("node_modules/.bin/azurite-blob", "--blobHost", "127.0.0.1",
                "--blobPort", String.valueOf(port), "--inMemoryPersistence", "--skipApiVersionCheck", "--silent")
                .redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(azurite.getInputStream()));
            // Blocks until the emulator reports it is listening; the loop also ends if its output
            // closes.
            for (String line; (line = out.readLine()) != null && !line.contains("successfully listens"); ) {
            }
            CloudBlobContainer container = CloudStorageAccount.parse("DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;"
                    + "AccountKey=" + DEV_KEY + ";BlobEndpoint=http://127.0.0.1:" + port + "/devstoreaccount1")
                    .createCloudBlobClient().getContainerReference("uploads");
            container.create();
            SharedAccessBlobPolicy policy = new SharedAccessBlobPolicy();
            // The signature only allows creating and writing blobs, and it expires after 600000
            // ms, ten minutes.
            policy.setPermissions(EnumSet.of(SharedAccessBlobPermissions.CREATE, SharedAccessBlobPermissions.WRITE));
            policy.setSharedAccessExpiryTime(new Date(System.currentTimeMillis() + 600000));
            String sas = container.getUri() + "?" + container.generateSharedAccessSignature(policy, null);

            Page page = new Page();
            File text = new File(page.app.getFilesDir(), "a.txt");
            try (FileOutputStream file = new FileOutputStream(text)) {
                file.write("质检".getBytes("UTF-8"));
            }
            // A 40x30 source and a 10x5 request differ in aspect ratio, so the size checks show
            // the copy is scaled to exactly the requested width and height.
            Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            try (FileOutputStream file = new FileOutputStream(new File(page.app.getFilesDir(), "pic.png"))) {
                red.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
            String id = page.exec("MAzureUploader", "uploadFile", "[[{\"blobName\":\"a.txt\",\"sas\":\"" + sas + "\",\"path\":\"a.txt\"},"
                    + "{\"blobName\":\"pic.png\",\"sas\":\"" + sas + "\",\"path\":\"pic.png\",\"processInfo\":{\"width\":10,\"height\":5}},"
                    + "{\"blobName\":\"gone.txt\",\"sas\":\"" + sas + "\",\"path\":\"gone.txt\"}],{\"mode\":0}]");
            List<Page.Result> results = until(page, id, "[2]");
            // Mode 0 goes on after the missing file fails: there are five results in all, the
            // fourth being the failure that names gone.txt and the last the completion.
            assertEquals(5, results.size());
            assertTrue(results.get(3).payload, results.get(3).payload.matches("\\[3,.*gone.txt.*上传失败.*"));

            assertEquals("质检", container.getBlockBlobReference("a.txt").downloadText());
            ByteArrayOutputStream pic = new ByteArrayOutputStream();
            container.getBlockBlobReference("pic.png").download(pic);
            Bitmap small = BitmapFactory.decodeByteArray(pic.toByteArray(), 0, pic.size());
            assertEquals(10, small.getWidth());
            assertEquals(5, small.getHeight());
            assertTrue(!container.getBlockBlobReference("gone.txt").exists());
        } finally {
            azurite.destroy();
        }
    }
}
