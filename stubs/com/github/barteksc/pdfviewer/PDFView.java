// Stand-in for com.github.barteksc.pdfviewer.PDFView (the native PDF renderer, which cannot run on
// this host). fromAsset(name)...load() opens that asset from the app's assets and shows its name
// (or an error when the asset is missing); it renders no pages.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class PDFView extends RelativeLayout {
    private final TextView label;
    private String loadedAsset;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(16f);
        label.setPadding(24, 24, 24, 24);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    /** The asset that the last load() opened, or null when none could be opened. */
    public String getLoadedAsset() {
        return loadedAsset;
    }

    private void open(String assetName) {
        InputStream in = null;
        try {
            in = getContext().getAssets().open(assetName);
            loadedAsset = assetName;
            label.setText(assetName);
        } catch (IOException e) {
            loadedAsset = null;
            label.setText("Cannot open " + assetName);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public class Configurator {
        private final String assetName;

        Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public void load() {
            open(assetName);
        }
    }
}
