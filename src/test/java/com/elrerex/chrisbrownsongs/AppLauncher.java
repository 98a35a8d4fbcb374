package com.elrerex.chrisbrownsongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the Android host's part under Robolectric. It serves the placeholder tracks
 * (stubs/), opens Audio556984 and then Audio556987, runs the services they start or bind, fetches
 * the first track, prints what each screen shows and saves it as target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // Null when some server already listens on the port, so the finally block leaves that one
        // running.
        final Process server = isServing() ? null : new ProcessBuilder("python3", "-m",
            "http.server", "8765", "--bind", "127.0.0.1", "--directory", "stubs/tracks")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            for (int i = 0; i < 100 && !isServing(); i++) {
                Thread.sleep(50);
            }
            final Host host = new Host();
            host.service(AudioCacheService.class);
            show(host, Audio556984.class);
            show(host, Audio556987.class);
        } finally {
            if (server != null) {
                server.destroy();
            }
        }
    }

    /**
     * The port counts as served as soon as a TCP connection opens. The socket is closed again
     * straight away.
     */
    private static boolean isServing() {
        try (Socket socket = new Socket("127.0.0.1", 8765)) {
            return true;
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * Taking Class<? extends Audio556984> allows Audio556987 to be passed too, and both are read
     * through the same fields and views.
     */
    private static void show(final Host host, final Class<? extends Audio556984> cls)
            throws IOException {
        final Audio556984 screen = Robolectric.buildActivity(cls).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.tracks);
        host.runUntil(() -> list.getCount() > 0, 10000);
        if (list.getCount() > 0) {
            // Clicks position 0 with no view and id 0, then waits until the first track's file is
            // on disk or the screen has set a status message.
            list.performItemClick(null, 0, 0);
            host.runUntil(() -> Audio556984.isOnDisk(screen.tracks.get(0))
                || screen.statusMessage != null, 10000);
        }
        System.out.println(cls.getSimpleName() + ": " + screen.status.getText());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + String.valueOf(list.getItemAtPosition(i))
                .replace("\n", "\n    "));
        }
        final View root = screen.getWindow().getDecorView();
        // Lays the window out at exactly 480 by 800 and draws it into a bitmap of the same size.
        // The target directory has to exist, or FileOutputStream throws.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final String png = "target/" + cls.getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
