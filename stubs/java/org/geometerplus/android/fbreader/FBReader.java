// Stand-in for FBReader's reader screen (org.geometerplus.android.fbreader.FBReader): it opens the
// book at the URI it is given and shows its name and size; no EPUB rendering.
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;

public class FBReader extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        long size = 0;
        try (InputStream in = uri.getScheme() == null || "file".equals(uri.getScheme())
                ? new java.io.FileInputStream(uri.getPath()) : getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) size += n;
        } catch (Exception e) {
            Toast.makeText(this, "无法打开 " + uri, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        TextView view = new TextView(this);
        view.setText(new File(uri.getPath()).getName() + " (" + size + " B)");
        setContentView(view);
    }
}
