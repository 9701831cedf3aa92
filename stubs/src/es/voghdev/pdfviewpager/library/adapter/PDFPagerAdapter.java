// Stand-in for es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter (PDFViewPager library, not served by
// the registry): one page per PDF page, each drawn by android.graphics.pdf.PdfRenderer into an ImageView bitmap.
// Where PdfRenderer cannot run (Robolectric has no pdfium), the pages are counted from the file's
// "/Type /Page" objects and shown blank.
package es.voghdev.pdfviewpager.library.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFPagerAdapter extends PagerAdapter {
    private static final String TAG = "PDFPagerAdapter";

    private final Context mContext;
    private ParcelFileDescriptor mFileDescriptor;
    private PdfRenderer mRenderer;
    private int mPageCount;

    public PDFPagerAdapter(Context context, String pdfPath) {
        mContext = context;
        try {
            mFileDescriptor = ParcelFileDescriptor.open(new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mFileDescriptor);
            mPageCount = mRenderer.getPageCount();
        } catch (IOException | RuntimeException | LinkageError e) {
            Log.w(TAG, "PdfRenderer cannot open " + pdfPath + ": " + e);
            mRenderer = null;
            mPageCount = countPages(pdfPath);
        }
    }

    private static int countPages(String pdfPath) {
        try {
            byte[] bytes = new byte[(int) new File(pdfPath).length()];
            DataInputStream in = new DataInputStream(new FileInputStream(pdfPath));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
            // The \b stops /Type /Pages tree nodes from matching, so a file with two /Type /Page
            // objects and one /Type /Pages counts 2; page objects inside compressed object streams
            // are not seen, so such files may count 0.
            Matcher matcher = Pattern.compile("/Type\\s*/Page\\b").matcher(new String(bytes, "ISO-8859-1"));
            int count = 0;
            while (matcher.find())
                count++;
            return count;
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + pdfPath, e);
            return 0;
        }
    }

    @Override
    public int getCount() {
        return mPageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        Bitmap bitmap;
        if (mRenderer != null) {
            PdfRenderer.Page page = mRenderer.openPage(position);
            bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
        } else {
            // Fallback pages are a fixed 210 by 297 pixel white bitmap, whatever the PDF's own
            // page size.
            bitmap = Bitmap.createBitmap(210, 297, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
        }
        imageView.setImageBitmap(bitmap);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void close() {
        try {
            if (mRenderer != null)
                mRenderer.close();
            if (mFileDescriptor != null)
                mFileDescriptor.close();
        } catch (IOException e) {
            Log.e(TAG, "close", e);
        }
        mRenderer = null;
        mFileDescriptor = null;
    }
}
