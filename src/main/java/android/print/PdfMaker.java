package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;

/**
 * Writes the output of a {@link PrintDocumentAdapter} to a PDF file without any print UI.
 *
 * <p>Runs the adapter through its lifecycle (onStart → onLayout → onWrite → onFinish) and
 * sends the output to a {@link ParcelFileDescriptor} opened on the target file.
 *
 * <p>Lives in the {@code android.print} package so that it can subclass
 * {@link PrintDocumentAdapter.LayoutResultCallback} and
 * {@link PrintDocumentAdapter.WriteResultCallback}.
 */
public final class PdfMaker {

  /** Completion notification; {@code ok} means a non-empty PDF was written. */
  public interface Done {
    void done(boolean ok);
  }

  private PdfMaker() {}

  /**
   * Lays out and writes all pages of {@code target} into {@code out} using {@code attrs}, then
   * finishes the adapter and reports through {@code done} whether a non-empty file was written.
   * Any failure or cancellation along the way is reported as {@code false}.
   */
  public static void write(
      final PrintDocumentAdapter target,
      final PrintAttributes attrs,
      final File out,
      final Done done) {
    try {
      target.onStart();
      // No previous attributes and no extras.
      target.onLayout(
          null,
          attrs,
          new CancellationSignal(),
          new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
              ParcelFileDescriptor fd;
              try {
                // Truncating matters: without it, stale bytes from an earlier file would pass the
                // length check.
                fd =
                    ParcelFileDescriptor.open(
                        out,
                        ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE);
              } catch (Exception e) {
                // onWrite is never reached here, but the adapter is still finished.
                finish(target, done, false);
                return;
              }
              // The page count in info and the changed flag are ignored. All pages are always
              // requested.
              target.onWrite(
                  new PageRange[] {PageRange.ALL_PAGES},
                  fd,
                  new CancellationSignal(),
                  new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                      close(fd);
                      // Close before measuring, so the descriptor is released first. The file
                      // length alone decides success, so a write that reports finished but leaves
                      // zero bytes counts as false.
                      finish(target, done, out.length() > 0L);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                      close(fd);
                      finish(target, done, false);
                    }

                    @Override
                    public void onWriteCancelled() {
                      close(fd);
                      finish(target, done, false);
                    }
                  });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
              finish(target, done, false);
            }

            @Override
            public void onLayoutCancelled() {
              finish(target, done, false);
            }
          },
          null);
    } catch (final RuntimeException e) {
      // Covers exceptions thrown while onStart or onLayout is running.
      finish(target, done, false);
    }
  }

  private static void finish(PrintDocumentAdapter target, Done done, boolean ok) {
    try {
      // Exceptions from onFinish are swallowed so that done is still called.
      target.onFinish();
    } catch (final RuntimeException ignored) {
    }
    done.done(ok);
  }

  private static void close(ParcelFileDescriptor fd) {
    try {
      // A failed close is ignored, since only the file length decides the result.
      fd.close();
    } catch (final Exception ignored) {
    }
  }
}
