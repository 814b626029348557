package com.dornefen.speedview.free;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): runs the app in Robolectric from LauncherActivity as the
 * launcher does on a first run, and saves what shows to target/start.png. An example, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    View screen = Robolectric.buildActivity(LauncherActivity.class).setup().get()
        .getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(shot);
    screen.draw(canvas);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null) {
      View d = dialog.getWindow().getDecorView();
      canvas.translate((shot.getWidth() - d.getWidth()) / 2f, (shot.getHeight() - d.getHeight()) / 2f);
      d.draw(canvas);
    }
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Saved target/start.png");
  }
}
